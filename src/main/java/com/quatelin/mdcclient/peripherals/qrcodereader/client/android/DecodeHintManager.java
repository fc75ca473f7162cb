/*
 * Non-instantiable class without members; the private constructor blocks construction.
 */
package com.quatelin.mdcclient.peripherals.qrcodereader.client.android;

final class DecodeHintManager {

  private DecodeHintManager() {
  }

}
