/*
 * Keeps a serial Bluetooth link to a push-to-talk accessory alive and forwards every read chunk to
 * the caller's Handler. A three-state machine (DISABLED, CONNECTING, CONNECTED) uses one reused
 * object per state. Each state object decides how to react to start, stop and the events its
 * worker threads report. setState is synchronized and cancels the thread owned by the outgoing
 * state before switching. From DISABLED, start launches a ConnectingThread. A successful connect
 * moves to CONNECTED and starts a reading thread. Failed connects are retried after one-second
 * sleeps, up to ten attempts, and a lost link sends the machine back to CONNECTING.
 */
package com.milalia.eptt.android.common.savox;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.milalia.eptt.jcommon.Debugger;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * The SavoxPTTService does 2 things: it connects to the Savox PTT device
 * and listens for when the PTT button is pressed and released. This
 * runs in its own threads and sends messages back to a handler
 * which must be passed in.
 */
@TargetApi(10)
public class SavoxPTTService {

    private static final String TAG = "SPTTServ";

    // UUID for the SPP Bluetooth profile
    private static final UUID MY_UUID_INSECURE = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    // try to connect 10 times
    private static final int SPIN_COUNT_MAX = 10;

    private enum State {
        DISABLED,
        CONNECTING,
        CONNECTED
    }

    /**
     * Written by start before the state's start runs, so the connecting thread reads the requested
     * device. name is filled in by the connecting thread once the device is looked up.
     */
    private String address = null;
    private String name = "Unknown";
    private DisabledState disabledState = new DisabledState();
    private ConnectingState connectingState = new ConnectingState();
    private ConnectedState connectedState = new ConnectedState();
    /**
     * Selects which state object receives start, stop and the worker-thread events. It changes
     * only inside setState.
     */
    private BaseState currentState = disabledState;

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    /**
     * setState cancels and clears whichever of these belongs to the state being left.
     */
    private ConnectingThread mConnectingThread;
    private ConnectedThread mConnectedThread;

    public SavoxPTTService(Context context, Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = handler;
    }

    /**
     * The default handlers ignore events that do not apply to a state. For example, a
     * connectionFailed arriving after stop has moved to DISABLED is ignored. stop moves to
     * DISABLED from any state.
     */
    private abstract class BaseState {
        public abstract State getState();
        public void start() {};
        public void stop() {
            setState(State.DISABLED);
        };
        public void connected(BluetoothSocket socket) {};
        public void connectionFailed() {};
        public void connectionLost() {};
    }

    private final class DisabledState extends BaseState {

        @Override
        public State getState() {
            return State.DISABLED;
        }

        @Override
        public void start() {
            setState(State.CONNECTING);
            mConnectingThread = new ConnectingThread();
            mConnectingThread.start();
        }
    }

    private final class ConnectingState extends BaseState {
        /**
         * Counts consecutive failed attempts. It is zeroed on success and whenever setState leaves
         * DISABLED.
         */
        private int spinCount = 0;

        @Override
        public State getState() {
            return State.CONNECTING;
        }

        public void resetSpinCount() {
            spinCount = 0;
        }

        @Override
        public void connected(BluetoothSocket socket) {
            Debugger.i(TAG, "connected to " + name + " (" + address + ")");
            spinCount = 0;

            // The thread that completed the connection is done
            mConnectingThread = null;

            // mConnectingThread was cleared just before, so setState does not cancel that thread
            // and close the socket being handed to ConnectedThread.
            setState(State.CONNECTED);

            // Start the thread to manage the connection and perform transmissions
            mConnectedThread = new ConnectedThread(socket);
            mConnectedThread.start();

            // Send the name of the connected device back to the handler
            Message msg = mHandler.obtainMessage(SavoxPTT.MESSAGE_DEVICE_NAME);
            Bundle bundle = new Bundle();
            bundle.putString(SavoxPTT.DEVICE_NAME, name);
            msg.setData(bundle);
            mHandler.sendMessage(msg);

        }

        @Override
        public void connectionFailed() {
            // Runs on the ConnectingThread that just failed, which sleeps here before starting its
            // replacement.
            spinCount++;
            Debugger.e(TAG, "Failed to connect to " + name + ". Spin=" + spinCount);

            // The first failure makes spinCount 1. Retries continue while it is below 10, so the
            // tenth failure gives up after ten attempts in all.
            if (spinCount < SPIN_COUNT_MAX) {
                // Retry connecting a bit later
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {}

                // Checked again under the service lock, because stop may have moved to DISABLED
                // during the sleep. In that case no new thread starts.
                synchronized (SavoxPTTService.this) {
                    if (currentState.getState() == State.CONNECTING) {
                        mConnectingThread = new ConnectingThread();
                        mConnectingThread.start();
                    }
                }
            } else {
                // too many connection failures, disable service.
                Debugger.e(TAG, "Giving up connecting");
                // Cleared before setState so the thread that is finishing here is not cancelled as
                // part of leaving CONNECTING.
                mConnectingThread = null;
                setState(State.DISABLED);
            }
        }
    }

    private final class ConnectedState extends BaseState {

        @Override
        public State getState() {
            return State.CONNECTED;
        }

        @Override
        public void connectionLost() {
            Debugger.e(TAG, "Connection lost to " + name + ". Try again.");

            // Runs on the ConnectedThread that hit the error. Clearing it first keeps setState
            // from cancelling that thread. The move to CONNECTING leaves spinCount as connected
            // set it, at zero.
            mConnectedThread = null;

            setState(State.CONNECTING);

            // try waiting for a bit before reconnecting
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {}

            synchronized (SavoxPTTService.this) {
                if (currentState.getState() == State.CONNECTING) {
                    mConnectingThread = new ConnectingThread();
                    mConnectingThread.start();
                }
            }
        }
    }

    /**
     * From DISABLED, this begins connecting. In CONNECTING or CONNECTED, it only updates the
     * address, which the next connection attempt reads.
     */
    public void start(String address) {
        this.address = address;
        currentState.start();
    }

    public void stop() {
        currentState.stop();
    }

    /**
     * Synchronized so that transitions from callers and worker threads do not interleave. It first
     * tears down what belongs to the outgoing state, then switches.
     */
    private synchronized void setState(State state) {
        switch (currentState.getState()) {
        case DISABLED:
            // Leaving DISABLED, including a repeated stop that goes from DISABLED to DISABLED,
            // restores the full retry budget.
            connectingState.resetSpinCount();
            break;
        case CONNECTING:
            if (mConnectingThread != null) {
                mConnectingThread.cancel();
                mConnectingThread = null;
            }
            break;
        case CONNECTED:
            if (mConnectedThread != null) {
                mConnectedThread.cancel();
                mConnectedThread = null;
            }
            break;
        }

        switch (state) {
        case DISABLED:
            currentState = disabledState;
            break;
        case CONNECTING:
            currentState = connectingState;
            break;
        case CONNECTED:
            currentState = connectedState;
            break;
        }
    }

    /**
     * Thread for connecting to the bluetooth socket.
     */
    private class ConnectingThread extends Thread {

        /**
         * Guarded by this thread object's lock together with mmCancelled, so cancel and socket
         * creation cannot interleave.
         */
        private BluetoothSocket mmSocket = null;
        private boolean mmCancelled = false;

        @Override
        public void run() {
            Debugger.i(TAG, "connecting start");
            setName("SavoxConnectThread");

            // Make a connection to the BluetoothSocket
            try {
                // Cancel discovery before connecting
                mAdapter.cancelDiscovery();

                // Get a Bluetooth socket for a connection with the
                // given Bluetooth Device and MY_UUID_INSECURE
                BluetoothDevice device = mAdapter.getRemoteDevice(address);
                // getRemoteDevice throws for a malformed address. That exception is caught below
                // and counted as a failed attempt.
                name = device.getName();

                // If cancel ran first, the thread returns without reporting anything. If cancel
                // runs after the socket exists, it closes the socket and connect below throws.
                synchronized (this) {
                    if (mmCancelled) {
                        return;
                    }
                    mmSocket = device.createInsecureRfcommSocketToServiceRecord(MY_UUID_INSECURE);
                }

                mmSocket.connect();

            } catch (Exception e) {
                Debugger.e(TAG, "Failed to connect to Savox");
                Debugger.exception(e);

                try {
                    // mmSocket may still be null if an earlier step threw. The resulting exception
                    // is swallowed.
                    mmSocket.close();
                } catch (Exception e2) {}

                // Reported to whatever state is current. After stop, that is DISABLED, which
                // ignores it.
                currentState.connectionFailed();
                return;
            }

            // Only ConnectingState acts on this. Any other current state ignores it.
            currentState.connected(mmSocket);
        }

        public synchronized void cancel() {
            mmCancelled = true;
            try {
                if (mmSocket != null) {
                    mmSocket.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Thread for actually reading PTT button presses
     */
    private class ConnectedThread extends Thread {

        private BluetoothSocket mmSocket = null;
        private InputStream mmInStream = null;

        public ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
        }

        @Override
        public void run() {
            // One buffer is reused for every read. Each message carries a clone, so a later read
            // never overwrites data the handler has not yet processed.
            byte[] buffer = new byte[1024];

            // Get the BluetoothSocket input stream
            try {
                mmInStream = mmSocket.getInputStream();
            } catch (Exception e) {
                Debugger.e(TAG, "Failed to get socket input stream for Savox");
                Debugger.exception(e);

                currentState.connectionLost();
                return;
            }

            /**
             * Keep listening to the InputStream while connected
             */

            Debugger.i(TAG, "start connected run loop");
            while (true) {
                try {
                    // This read blocks
                    mmInStream.read(buffer);

                    // Send the obtained bytes to the handler
                    Message msg = mHandler.obtainMessage(SavoxPTT.MESSAGE_READ);
                    // The full buffer is sent whatever count read returned. SavoxPTT looks only at
                    // index 5.
                    Bundle bundle = new Bundle();
                    bundle.putByteArray(SavoxPTT.MESSAGE_DATA, buffer.clone());
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);

                } catch (IOException ioe) {
                    Debugger.exception(ioe);

                    try {
                        mmInStream.close();
                    } catch (Exception e) {}

                    try {
                        mmSocket.close();
                    } catch (Exception e) {}

                    // This is also how cancel ends the loop: closing the stream makes the blocked
                    // read throw. The current state is then DISABLED or CONNECTING, and neither
                    // acts on connectionLost.
                    currentState.connectionLost();
                    break;
                }
            }
        }

        /**
         * Closing the stream and socket is what unblocks the read in run. If run has not fetched
         * the stream yet, mmInStream is null and the resulting exception is swallowed.
         */
        public void cancel() {
            try {
                mmInStream.close();
            } catch (Exception e) {}

            try {
                mmSocket.close();
            } catch (Exception e) {}
        }
    }
}
