// Stand-in for the card-reader SDK's InsecureBluetooth helper: makes the RFCOMM (serial port)
// socket to the Bluetooth reader, here through the platform's
// BluetoothDevice.createRfcommSocketToServiceRecord.
package com.syvivia.mobile.android.scra;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

public final class InsecureBluetooth {

    private InsecureBluetooth() {
    }

    /**
     * @param encrypt the caller asks for an encrypted link, which the platform's secure RFCOMM
     *                socket gives
     */
    public static BluetoothSocket createRfcommSocketToServiceRecord(BluetoothDevice device, UUID uuid,
                                                                    boolean encrypt) throws IOException {
        return device.createRfcommSocketToServiceRecord(uuid);
    }
}
