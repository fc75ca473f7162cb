/*
 * Declares package-private EnumSet groups of ZXing barcode formats as constants, so a caller can
 * pick a whole group rather than list formats one by one.
 */
package com.quatelin.mdcclient.peripherals.qrcodereader.client.android;

import com.google.zxing.BarcodeFormat;

import java.util.EnumSet;
import java.util.Set;

/**
 * Groups the barcode formats the scanner can be asked to look for.
 */
final class DecodeFormatManager {

  static final Set<BarcodeFormat> PRODUCT_FORMATS = EnumSet.of(BarcodeFormat.UPC_A,
      BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.RSS_14,
      BarcodeFormat.RSS_EXPANDED);
  /**
   * Linear formats outside the product group; no format appears both here and in PRODUCT_FORMATS.
   */
  static final Set<BarcodeFormat> INDUSTRIAL_FORMATS = EnumSet.of(BarcodeFormat.CODE_39,
      BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR);
  /**
   * Each of these four sets holds exactly one two-dimensional format.
   */
  static final Set<BarcodeFormat> QR_CODE_FORMATS = EnumSet.of(BarcodeFormat.QR_CODE);
  static final Set<BarcodeFormat> DATA_MATRIX_FORMATS = EnumSet.of(BarcodeFormat.DATA_MATRIX);
  static final Set<BarcodeFormat> AZTEC_FORMATS = EnumSet.of(BarcodeFormat.AZTEC);
  static final Set<BarcodeFormat> PDF417_FORMATS = EnumSet.of(BarcodeFormat.PDF_417);

  /**
   * The private constructor means the class is never instantiated; it is used only through its
   * static fields.
   */
  private DecodeFormatManager() {
  }

}
