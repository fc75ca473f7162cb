/*
 * Receives either an account string or an integer error code from NFC tag reads.
 */
package com.quatelin.mdcclient.peripherals.nfc;

public interface AccountCallback
{
    public void onAccountReceived(String account);
    public void onReadError(int errorCode);
}
