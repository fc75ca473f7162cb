package com.quatelin.mdcclient.peripherals.qrcodereader.multi;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;

import java.util.Map;

/**
 * <p>Implementations decode an image and return multiple {@link Result}s.</p>
 */
public interface MultipleBarcodeReader {

  /**
   * @see #decodeMultiple(BinaryBitmap, Map)
   */
  Result[] decodeMultiple(BinaryBitmap image) throws NotFoundException;

  /**
   * <p>Locates and decodes all barcodes in a bitmap image.</p>
   *
   * @param image image to decode
   * @param hints passed as a {@link Map} from {@link DecodeHintType}
   * to arbitrary data. The
   * meaning of the data depends upon the hint type. The implementation may or may not do
   * anything with these hints.
   * @return the contents of the image
   */
  Result[] decodeMultiple(BinaryBitmap image, Map<DecodeHintType,?> hints)
      throws NotFoundException, FormatException, ChecksumException;

}
