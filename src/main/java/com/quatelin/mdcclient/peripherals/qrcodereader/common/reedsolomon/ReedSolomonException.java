package com.quatelin.mdcclient.peripherals.qrcodereader.common.reedsolomon;

/**
 * <p>Thrown when an exception occurs during Reed-Solomon decoding.</p>
 *
 */
@SuppressWarnings("serial")
public final class ReedSolomonException extends Exception {

  /**
   * The message text is the only detail kept; there is no cause.
   */
  public ReedSolomonException(String message) {
    super(message);
  }

}
