package com.quatelin.mdcclient.peripherals.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.framework.BluetoothSPPListener;
import com.quatelin.mdcclient.framework.listitem.PaymentTypeListItem;
import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.start.LwuitRunner;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyviViaCardSwipeReaderTest
{
    /** J45: a card swiped on the paired reader reaches the registered listener with its track. */
    @Test
    public void swipedTrackReachesListener() throws Exception
    {
        // a device with Bluetooth on and the reader paired
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(reader).setName("SyviVia eDynamo");
        shadowOf(adapter).setBondedDevices(Collections.singleton(reader));

        Host host = new Host();
        assertTrue(host.waitFor("Disclaimer", 20000));
        final List<String> swipes = new CopyOnWriteArrayList<>();
        final List<Boolean> connected = new CopyOnWriteArrayList<>();
        BluetoothSPPListener listener = new BluetoothSPPListener()
        {
            public void onConnectionStatusChanged(boolean isConnected)
            {
                connected.add(isConnected);
            }

            public void onSwipeReceived(String swipe)
            {
                swipes.add(swipe);
            }

            public void swipeResult(int result)
            {
            }

            public void readerAction(String text)
            {
            }
        };
        PaymentTypeListItem card = new PaymentTypeListItem(MainAnchorPoint.getAnchor(),
                "3" + PaymentTypeListItem.SEPARATOR + "Card" + PaymentTypeListItem.SEPARATOR + "1018" + PaymentTypeListItem.SEPARATOR + "0\t1\tA(\\d+)B.*\t{@1}");
        SyviViaCardSwipeReader swipeReader = MainAnchorPoint.getAnchor().getSyviViaReader();
        swipeReader.registerListener(listener, card);
        for (int i = 0; i < 50 && !connected.contains(Boolean.TRUE); i++)
        {
            host.idle(100);
        }
        assertTrue(swipeReader.isReaderConnected());

        BluetoothSocket socket = reader.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        OutputStream wire = shadowOf(socket).getInputStreamFeeder();
        String track1 = "%B6011000990139424^CARDHOLDER/TEST^2512101?";
        wire.write(("%B6011XXXXXXXX9424^CARDHOLDER/TEST^2512?|0|" + track1 + "|E2|E3|00|MP|SN|SID|KSN|CRC|0|0001\r")
                .getBytes(StandardCharsets.US_ASCII));
        wire.flush();
        for (int i = 0; i < 50 && swipes.isEmpty(); i++)
        {
            host.idle(100);
        }
        assertEquals(track1, swipes.get(0));
        swipeReader.unregisterListener();
    }
}
