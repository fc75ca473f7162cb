package com.quatelin.mdcclient.peripherals.qrcodereader;

/**
 * These are a set of hints that you may pass to Writers to specify their behavior.
 */
public enum EncodeHintType {

    /**
     * Specifies what degree of error correction to use, for example in QR Codes. 
     * Type depends on the encoder. For example for QR codes it's type
     * {@link com.google.zxing.qrcode.decoder.ErrorCorrectionLevel ErrorCorrectionLevel}.
     * For Aztec it is of type {@link Integer}, representing the minimal percentage of error correction words.
     * For PDF417 it is of type {@link Integer}, valid values being 0 to 8.
     * In all cases, it can also be a {@link String} representation of the desired value as well.
     * Note: an Aztec symbol should have a minimum of 25% EC words.
     */
    ERROR_CORRECTION,

    /**
     * Specifies what character encoding to use where applicable (type {@link String})
     */
    CHARACTER_SET,

    /**
    * Specifies what data matrix shape to use where applicable. (type {@link com.google.zxing.datamatrix.encoder.SymbolShapeHint SymbolShapeHint})
    */
    DATA_MATRIX_SHAPE,

    /**
    * Specifies minimal required size of generated bar code. (type {@link android.util.Size Dimension})
    */
    @Deprecated
    MIN_SIZE,

    /**
    * Specifies maximum size of generated bar code. (type {@link android.util.Size Dimension})
    */
    @Deprecated
    MAX_SIZE,

    /**
     * Specifies margin, in pixels, to use when generating the barcode. The meaning can vary
     * by format; for example it controls margin before and after the barcode horizontally for
     * most 1D formats. (type {@link Integer}, or {@link String} representation of the integer value).
     */
    MARGIN,

    /**
     * Specifies whether to use compact mode for PDF417 (type. Boolean, or "true" or "false"
     * {@link String} value).
     */
    PDF417_COMPACT,

    /**
     * Specifies what compaction mode to use for PDF417 (type. {@link com.google.zxing.pdf417.encoder.Compaction Compaction}
     * or {@link String} value of one of its enum values).
     */
    PDF417_COMPACTION,

    /**
     * Specifies the minimum and maximum number of rows and columns for PDF417 (type {@link com.google.zxing.pdf417.encoder.Dimensions Dimensions}).
     */
    PDF417_DIMENSIONS,

    /**
    * Specifies the required number of layers for an Aztec code:
    * A negative number (-1, -2, -3, -4) specifies a compact Aztec code
    * 0 indicates to use the minimum number of layers (the default)
    * A positive number (1, 2, .. 32) specifies a normal (non-compact) Aztec code (type {@link Integer}, or {@link String} representation of the integer value).
    */
    AZTEC_LAYERS
}
