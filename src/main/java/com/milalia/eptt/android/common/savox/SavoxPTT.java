/*
 * Adapts a Savox Bluetooth push-to-talk accessory to a GenericPttButton.Listener. setContext must
 * be called before start. start creates a SavoxPTTService once, giving it this object's handler,
 * and starts it on the given address when a Bluetooth adapter exists. The service's threads post
 * read chunks and the connected device name to SavoxPttHandler. The handler turns each chunk into
 * buttonPress or buttonRelease, or stores the name. debounceEvents returns false.
 */
package com.milalia.eptt.android.common.savox;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.milalia.eptt.android.common.GenericBluetoothButton;
import com.milalia.eptt.android.common.GenericPttButton;
import com.milalia.eptt.jcommon.Debugger;

/**
 * PTT button on a Savox Bluetooth accessory.
 */
public class SavoxPTT implements GenericBluetoothButton {

    private static final String TAG = "SPTT";

    // Message types sent from the SavoxPTTService Handler
    public static final int MESSAGE_DEVICE_NAME = 2;
    public static final int MESSAGE_READ = 1;

    // Key names received from the SavoxPTTService Handler
    public static final String MESSAGE_DATA = "mesg_data";
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    private String mConnectedDeviceName = null;
    private SavoxPTTService mPTTService = null;
    /**
     * Created without a Looper argument, so it binds to the Looper of the thread that constructs
     * SavoxPTT. Listener callbacks therefore run there, not on the service's reading thread.
     */
    private SavoxPttHandler mHandler = new SavoxPttHandler(this);

    private Context context = null;
    private GenericPttButton.Listener listener = null;

    private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    public SavoxPTT() {
        if (mBluetoothAdapter == null) {
            Debugger.e(TAG, "Bluetooth is not available");
        }
    }

    @Override
    public void setContext(Context c) {
        context = c;
    }

    @Override
    public void registerListener(GenericPttButton.Listener l) {
        listener = l;
    }

    @Override
    public void start(String address) {
        if (context == null) {
            Debugger.e(TAG, "No context!");
            return;
        }

        // The service is created once and reused, so repeated start and stop calls drive the same
        // state machine.
        if (mPTTService == null) {
            Debugger.i(TAG, "Create Savox PTT service");
            mPTTService = new SavoxPTTService(context, mHandler);
        }

        // Without a Bluetooth adapter, the service is created but never started, and no events
        // arrive.
        if (mPTTService != null && mBluetoothAdapter != null) {
            mPTTService.start(address);
        }
     }

    @Override
    public void stop() {
        if (mPTTService != null) {
            Debugger.i(TAG, "Stop Savox PTT Service");
            mPTTService.stop();
        }
    }

    @Override
    public boolean debounceEvents() {
        return false;
    }

    /**
     * Matches by a case-sensitive name prefix only. A null name is rejected.
     */
    @Override
    public boolean isDeviceSupported(String name) {
        return (name != null && name.startsWith("Savox"));
    }

    /**
     * @return false for button release, true for button press
     */
    private Boolean getSavoxPTT(byte[] pttdata) {
        // Only byte index 5 is examined. 'P' gives true, while 'R' or any other byte gives false.
        // The service sends a 1024-byte copy, so index 5 is always in range for its messages.
        Boolean status = false;

        status = (pttdata[5] == 'P') ? true : false;

        if (pttdata[5] == 'R') {
            status = false;
        }
        return status;
    }

    /**
     * A handler for reading in PTT button press info.
     */
    private static final class SavoxPttHandler extends Handler {

        /**
         * The class is static, so it holds the outer instance explicitly to reach that instance's
         * private listener and device-name field.
         */
        private SavoxPTT savoxPtt;

        public SavoxPttHandler(SavoxPTT concrete) {
            savoxPtt = concrete;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Every chunk produces a callback, even one that repeats the previous state. No
            // filtering happens here.
            case MESSAGE_READ:
                byte[] readBuf = msg.getData().getByteArray(MESSAGE_DATA);
                Boolean pressed = savoxPtt.getSavoxPTT(readBuf);
                Debugger.i(TAG, "PTT button pressed=" + pressed);
                if (savoxPtt.listener != null) {
                    if (pressed == true) {
                        savoxPtt.listener.buttonPress();
                    }
                    else {
                        savoxPtt.listener.buttonRelease();
                    }
                }
                break;
            case MESSAGE_DEVICE_NAME:
                savoxPtt.mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                Debugger.i(TAG, "Connected to " + savoxPtt.mConnectedDeviceName);
                break;
            }
        }
    }
}
