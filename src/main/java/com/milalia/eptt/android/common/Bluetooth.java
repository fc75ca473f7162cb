/*
 * Tracks whether a Bluetooth headset is connected and routes call audio over SCO. init fetches the
 * AudioManager and default adapter, requests the headset profile proxy (delivered later to
 * onServiceConnected), and registers this receiver for SCO, ACL and headset broadcasts.
 * bluetoothAvailable means a connected audio headset was found, through a proxy scan or a
 * connection broadcast; bluetoothReady means the SCO link reported connected, and isReady also
 * checks AudioManager's SCO flag. setupAudio saves the audio mode, switches to in-call mode and
 * starts SCO, and cleanup restores the mode and stops SCO. A one-shot usage timer reports
 * deviceNotReady unless stopped in time, and quit undoes init. init must run before any method
 * that uses audioManager.
 */
package com.milalia.eptt.android.common;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.jcommon.Debugger;

import java.util.List;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class Bluetooth extends BroadcastReceiver implements BluetoothProfile.ServiceListener
{
    private static final String TAG = "BT";

    /**
     * btuState stores one of these values, but the timer's expiry always reports
     * BTU_STATE_CALL_START regardless of it.
     */
    public static final int BTU_STATE_IDLE = 0;
    public static final int BTU_STATE_CALL_START = 1;
    public static final int BTU_STATE_START_PLAYER = 2;
    /**
     * Passed as the delay to util.scheduleTimer.
     */
    public static final int BTU_TIMEOUT = 1000;
    
    private Context ctx;
    private Util util;
    /**
     * Null until init runs; the audio methods dereference these fields without checking.
     */
    private AudioManager audioManager = null;
    private BluetoothAdapter adapter = null;
    private BluetoothHeadset bluetoothHeadset = null;
    private boolean bluetoothAvailable = false;
    private boolean bluetoothReady = false;
    private Listener listener = null;
    /**
     * -1 means no saved mode. setupAudio saves the mode before the first switch, and cleanup
     * restores it and clears the saved value.
     */
    private int oldMode = -1;
    /**
     * Non-null while a usage timer is pending; at most one is scheduled at a time.
     */
    private Util.Timer btuTimer;
    private int btuState = BTU_STATE_IDLE;

    public Bluetooth(Context ctx, Util util)
    {
        this.ctx = ctx;
        this.util = util;
    }
    
    public void init()
    {
        audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null)
        {
            int bluetoothState = adapter.getProfileConnectionState(BluetoothHeadset.HEADSET);
            Debugger.i(TAG, "BluetoothAdapter state: " + bluetoothState);
            // The proxy arrives asynchronously in onServiceConnected; until then bluetoothHeadset
            // is null, so the scan at the end of init finds no connected headset.
            adapter.getProfileProxy(ctx, this, BluetoothHeadset.HEADSET);
        }
        
        try
        {
            // The same receiver is registered once for each action, and the single
            // unregisterReceiver in quit removes all of these registrations. A failure here skips
            // any registrations not yet made, but init still scans.
            ctx.registerReceiver(this, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
            ctx.registerReceiver(this, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
            ctx.registerReceiver(this, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
            ctx.registerReceiver(this, new IntentFilter(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED));
            ctx.registerReceiver(this, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        scanBluetooth();
    }

    public boolean scanBluetooth()
    {
        Debugger.i(TAG, "scanBluetooth");

        // Only logs the paired devices; availability comes from the connected-device scan.
        scanForPairedBluetoothHeadsets();
        bluetoothAvailable = scanForConnectedBluetoothHeadset(true);
        return bluetoothAvailable;
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    public void quit()
    {
        Debugger.i(TAG, "quit");
        
        stopBluetoothUsageTimer();
        cleanup(false);

        try
        {
            ctx.unregisterReceiver(this);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        if (adapter != null && bluetoothHeadset != null)
        {
            adapter.closeProfileProxy(BluetoothHeadset.HEADSET, bluetoothHeadset);
        }
        
        bluetoothHeadset = null;
        bluetoothAvailable = false;
        bluetoothReady = false;
    }

    public boolean isAvailable()
    {
        return bluetoothAvailable;
    }

    public boolean isReady()
    {
        return (audioManager.isBluetoothScoOn() && bluetoothReady);
    }

    public void setupAudio()
    {
        // Saved only once, so a repeated setupAudio does not overwrite the original mode with
        // MODE_IN_CALL.
        if (oldMode == -1)
        {
            oldMode = audioManager.getMode();
        }

        Debugger.i(TAG, "setupAudio: available=" + bluetoothAvailable + ", ready=" + bluetoothReady + ", isBluetoothScoOn=" + audioManager.isBluetoothScoOn());

        // Does nothing when SCO is already on and its connection has been reported.
        if (!bluetoothReady || !audioManager.isBluetoothScoOn())
        {
            adapter.cancelDiscovery();
            audioManager.setMode(AudioManager.MODE_IN_CALL);

            if (!audioManager.isBluetoothScoOn())
            {
                Debugger.w(TAG, "Bluetooth SCO off");
            }
            
            // Registering a null receiver returns the last sticky SCO broadcast without
            // registering anything; handling it first brings bluetoothReady and the listener in
            // line with the current SCO state.
            final Intent intent = ctx.registerReceiver(null, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
            onActionScoAudioStateUpdated(intent);
            // Starting SCO completes asynchronously; the outcome arrives as an
            // ACTION_SCO_AUDIO_STATE_UPDATED broadcast in onReceive.
            audioManager.startBluetoothSco();
        }
    }

    public void cleanup(boolean descan)
    {
        Debugger.i(TAG, "cleanup: " + descan + ", " + oldMode);

        try
        {
            // Any exception from the AudioManager is printed and swallowed, so cleanup always
            // returns normally.
            if (oldMode != -1)
            {
                audioManager.setMode(oldMode);
                oldMode = -1;
            }
            audioManager.stopBluetoothSco();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy)
    {
        if (profile == BluetoothHeadset.HEADSET)
        {
            if (adapter != null && bluetoothHeadset != null)
            {
                // Close the previous proxy before taking the new one.
                Debugger.w(TAG, "Release old headset proxy");
                adapter.closeProfileProxy(BluetoothHeadset.HEADSET, bluetoothHeadset);
            }
            
            bluetoothHeadset = (BluetoothHeadset)proxy;
            // A new proxy says nothing about SCO, so readiness waits for the next SCO-connected
            // broadcast.
            bluetoothReady = false;
            // Notifies the listener of the first connected headset the new proxy reports.
            bluetoothAvailable = scanForConnectedBluetoothHeadset(true);

            Debugger.i(TAG, "onServiceConnected: " + bluetoothAvailable);
        }
    }

    @Override
    public void onServiceDisconnected(int profile)
    {
        if (profile == BluetoothHeadset.HEADSET)
        {
            Debugger.i(TAG, "onServiceDisconnected");

            if (adapter != null && bluetoothHeadset != null)
            {
                Debugger.w(TAG, "Release headset proxy");
                adapter.closeProfileProxy(BluetoothHeadset.HEADSET, bluetoothHeadset);
            }
            
            bluetoothHeadset = null;
            bluetoothAvailable = false;
            bluetoothReady = false;

            if (adapter != null)
            {
                // Asks for the proxy again, so onServiceConnected runs when the headset service
                // comes back.
                adapter.getProfileProxy(ctx, this, BluetoothHeadset.HEADSET);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        Debugger.i(TAG, "onReceive action=" + action);

        if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action))
        {
            onActionScoAudioStateUpdated(intent);
        }
        else if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(action))
        {
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            final int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
            final int oldState = intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE, -1);

            Debugger.i(TAG, "Audio state change for " + device.getName() + ": " + oldState  + " -> " + state);
        }
        else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action))
        {
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            final int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
            final int oldState = intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE, -1);

            Debugger.i(TAG, "Connection state change for " + device.getName() + ": " + oldState  + " -> " + state);

            if (state == BluetoothHeadset.STATE_CONNECTED)
            {
                Debugger.i(TAG, "bluetooth connect: " + device.getName());

                // If the proxy is not yet available, it is requested again, so later scans can see
                // connected devices.
                if (bluetoothHeadset == null && adapter != null)
                {
                    Debugger.w(TAG, "bluetoothHeadset is null. Try to re get it");
                    adapter.getProfileProxy(ctx, this, BluetoothHeadset.HEADSET);
                }

                final BluetoothClass bluetoothClass = device.getBluetoothClass();
                // Only devices whose class has the audio service mark Bluetooth available and
                // reach the listener.
                if (bluetoothClass.hasService(BluetoothClass.Service.AUDIO))
                {
                    bluetoothAvailable = true;
                    if (listener != null)
                    {
                        listener.deviceConnected(device.getAddress(), device.getName());
                    }
                }
            }
            else if (state == BluetoothHeadset.STATE_DISCONNECTED)
            {
                // Recomputed from the proxy without notifying, since another headset may still be
                // connected.
                bluetoothAvailable = scanForConnectedBluetoothHeadset(false);
                
                final BluetoothClass bluetoothClass = device.getBluetoothClass();
                if (bluetoothClass.hasService(BluetoothClass.Service.AUDIO))
                {
                    if (listener != null)
                    {
                        listener.deviceDisconnected(device.getAddress());
                    }
                }
            }
        }
        else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))
        {
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Debugger.i(TAG, "bluetooth acl connect: " + device.getName());
        }
        else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
        {
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Debugger.i(TAG, "bluetooth acl disconnect: " + device.getName());
        }
    }

    private void scanForPairedBluetoothHeadsets()
    {
        if (adapter != null)
        {
            Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
            if (pairedDevices != null)
            {
                for (BluetoothDevice device : pairedDevices)
                {
                    final BluetoothClass bluetoothClass = device.getBluetoothClass();
                    Debugger.i(TAG, "scanForPairedBluetoothHeadsets: " + device.getName() + ": " + bluetoothClass.hasService(BluetoothClass.Service.AUDIO));
                }
            }
        }
    }

    /**
     * Returns true on the first connected device, so one scan notifies at most one device; it
     * returns false when the proxy is null or the list is empty.
     */
    private boolean scanForConnectedBluetoothHeadset(boolean notifyOnFind)
    {
        if (bluetoothHeadset != null)
        {
            List<BluetoothDevice> devices = bluetoothHeadset.getConnectedDevices();
            for (BluetoothDevice device : devices)
            {
                Debugger.i(TAG, "scanForConnectedBluetoothHeadset: " + device.getName());
                
                if (notifyOnFind && listener != null)
                {
                    listener.deviceConnected(device.getAddress(), device.getName());
                }

                return true;
            }
        }
        else
        {
            Debugger.i(TAG, "bluetoothHeadset is null");
        }

        return false;
    }
    
    public void startBluetoothUsageTimer(int state)
    {
        btuState = state;
        Debugger.i(TAG, "startBluetoothUsageTimer: " + btuState + ", " + btuTimer);
        
        // A start while a timer is pending only updates btuState; the deadline still counts from
        // the first start.
        if (btuTimer == null)
        {
            btuTimer = new Util.Timer()
            {
                @Override
                public void expired()
                {
                    // Clears the field only if it still holds this timer, so an expiry never
                    // discards a newer timer set after a stop and restart.
                    if (btuTimer == this)
                    {
                        btuTimer = null;
                    }
                    // Availability is cleared only when a listener is set.
                    if (listener != null)
                    {
                        bluetoothAvailable = false;
                        listener.deviceNotReady(BTU_STATE_CALL_START);
                    }
                }
            };
            
            util.scheduleTimer(btuTimer, BTU_TIMEOUT);
        }
    }
    
    public void stopBluetoothUsageTimer()
    {
        Debugger.i(TAG, "stopBluetoothUsageTimer: " + btuState + ", " + btuTimer);
        // Resets the state even when no timer is pending.
        btuState = BTU_STATE_IDLE;
        
        if (btuTimer != null)
        {
            util.cancelTimer(btuTimer);
            btuTimer = null;
        }
    }

    public void onActionScoAudioStateUpdated(Intent intent)
    {
        // The sticky query in setupAudio returns null when no SCO broadcast exists yet.
        if (intent == null)
        {
            return;
        }
        
        final String action = intent.getAction();

        Debugger.i(TAG, "SCO action=" + action);

        if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action))
        {
            final int scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
            final int oldScoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -1);
            Debugger.i(TAG, "SCO Audio SCO state updated: " + oldScoState + " -> " + scoState);

            // Only the connected and disconnected states change the flags and reach the listener;
            // other SCO states are only logged.
            if (scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED)
            {
                Debugger.i(TAG, "SCO bluetooth audio sco connected: " + audioManager.isBluetoothScoOn());
                bluetoothReady = true;
                if (listener != null)
                {
                    listener.audioConnected();
                }
            }
            else if (scoState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED)
            {
                Debugger.i(TAG, "SCO bluetooth audio sco disconnected");
                bluetoothReady = false;
                // Losing SCO does not mean the headset left, so availability is rescanned rather
                // than cleared.
                bluetoothAvailable = scanForConnectedBluetoothHeadset(false);
                if (listener != null)
                {
                    listener.audioDisconnected(true);
                }
            }
        }
    }

    /**
     * Receives headset connection, SCO audio and usage-timeout events.
     */
    public interface Listener
    {
        void deviceConnected(String address, String name);
        void deviceDisconnected(String address);
        void audioConnected();
        void audioDisconnected(boolean restart);
        void deviceNotReady(int btuState);
    };
}
