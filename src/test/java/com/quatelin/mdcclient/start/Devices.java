package com.quatelin.mdcclient.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.quatelin.mdcclient.R;
import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.lib.utils.RSAEncryptionUtil;
import com.quatelin.mdcclient.lib.utils.portal.fare.FareInfo;
import com.quatelin.mdcclient.peripherals.qrcodereader.InternalCameraSurface;
import com.quatelin.mdcclient.peripherals.usb.UVCCamera;
import com.sun.lwuit.impl.android.AndroidView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * The devices' part of a run, each delivering its input as the device would: the card reader paired
 * over Bluetooth, a phone with a fare record held to the NFC chip, a USB camera and the frames the
 * cameras see, the audio/panic box on the terminal's port 10001. Creates none of the program's classes.
 */
public class Devices
{
    private static final String READER = "00:11:22:33:44:55";
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** Bluetooth on, the card reader paired, and the app allowed to connect to it (Android's settings). */
    public static void pairCardReader()
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice reader = adapter.getRemoteDevice(READER);
        shadowOf(reader).setName("SyviVia eDynamo");
        shadowOf(adapter).setBondedDevices(Collections.singleton(reader));
    }

    /** The paired reader's report of a swipe over its serial link, track 1 in its third field. */
    public static void swipe(String track1) throws IOException
    {
        OutputStream wire = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(READER)
                .createRfcommSocketToServiceRecord(SERIAL_PORT)).getInputStreamFeeder();
        wire.write(("%B6011XXXXXXXX9424^CARDHOLDER/TEST^2512?|0|" + track1 + "|E2|E3|00|MP|SN|SID|KSN|CRC|0|0001\r")
                .getBytes(StandardCharsets.US_ASCII));
        wire.flush();
    }

    /** The device has an NFC chip. */
    public static void withNfcChip()
    {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    /** The phone held to the reader: it answers every command with its data and 90 00. */
    @Implements(IsoDep.class)
    public static class PhoneIsoDep extends ShadowIsoDep
    {
        static byte[] s_Answer;

        @Implementation
        @Override
        protected void __constructor__(Tag tag)
        {
            setTransceiveResponse(s_Answer);
        }
    }

    /**
     * A phone holding a fare record (the id, valid for a day, sealed with the agency's public key;
     * its checksum spoilt when bad) is held to the NFC chip; false when the chip is not reading.
     */
    public static boolean tapPhone(Activity activity, long fareId, boolean badChecksum) throws Exception
    {
        FareInfo fare = new FareInfo();
        fare.setDeviceSerialNumber(new char[] {'A', '1'});
        fare.setIssueDate(new Date());
        fare.setId(fareId);
        fare.setExpirationDate(new Date(System.currentTimeMillis() + 86400000L));
        byte[] data = fare.getBase64EncodedEncryptedString().getBytes(StandardCharsets.US_ASCII);
        if (badChecksum)
        {
            byte[] record = fare.getBytes();
            record[75] ^= 1;
            data = Base64.encode(RSAEncryptionUtil.getInstance().encryptBlocksWithPadding(record,
                    MainAnchorPoint.getAnchor().getConfigData().getPublicKey()), Base64.DEFAULT);
        }
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        if (!nfc.isInReaderMode())
        {
            return false;
        }
        PhoneIsoDep.s_Answer = Arrays.copyOf(data, data.length + 2);
        PhoneIsoDep.s_Answer[data.length] = (byte) 0x90;
        nfc.dispatchTagDiscovered(Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {3}, new Bundle[] {new Bundle()}, 0L));
        return true;
    }

    /** A USB video camera is plugged in, the app allowed to use it. */
    public static void plugUsbCamera(Activity activity)
    {
        UsbDevice camera = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 239, 2, 1, "maker", "camera",
                "1.0", new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Stub()
                {
                    @Override
                    public String getSerial(String packageName)
                    {
                        return "1";
                    }
                });
        shadowOf(activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(camera, true);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, camera));
    }

    /** The USB camera is unplugged. */
    public static void unplugUsbCamera(Activity activity)
    {
        UsbManager usb = activity.getSystemService(UsbManager.class);
        for (UsbDevice d : new ArrayList<>(usb.getDeviceList().values()))
        {
            shadowOf(usb).removeUsbDevice(d);
            activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, d));
        }
    }

    /** The Android dialog showing: its texts and its spinner's entries; empty when none shows. */
    public static List<String> dialogTexts()
    {
        List<String> out = new ArrayList<>();
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing() && d.getWindow() != null)
        {
            texts(d.getWindow().getDecorView(), out);
        }
        return out;
    }

    private static void texts(View v, List<String> out)
    {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
        {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof Spinner)
        {
            Spinner s = (Spinner) v;
            for (int i = 0; i < s.getCount(); i++)
            {
                out.add((i == s.getSelectedItemPosition() ? "[" : "(") + s.getItemAtPosition(i)
                        + (i == s.getSelectedItemPosition() ? "]" : ")"));
            }
            return;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
        {
            texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** In the camera chooser dialog, picks the entry containing the text and taps Ok; false when none. */
    public static boolean chooseCamera(String entry)
    {
        Dialog d = ShadowDialog.getLatestDialog();
        Spinner cameras = d == null || !d.isShowing() ? null : (Spinner) d.findViewById(R.id.spinner);
        for (int i = 0; cameras != null && i < cameras.getCount(); i++)
        {
            if (cameras.getItemAtPosition(i).toString().contains(entry))
            {
                cameras.setSelection(i);
                d.findViewById(R.id.spinner_button3).performClick();
                return true;
            }
        }
        return false;
    }

    /** Surfaces made, by view: Android makes a surface view's surface while it is in the window. */
    private static final Map<SurfaceView, Boolean> s_Surfaces = new WeakHashMap<>();

    /**
     * Android's part for the surface views in the window (not the toolkit's own view): a new one
     * gets its surface, one taken out of the window loses it.
     */
    public static void surfaces(Activity activity)
    {
        List<SurfaceView> shown = new ArrayList<>();
        surfaceViews(activity.getWindow().getDecorView(), shown);
        for (SurfaceView v : new ArrayList<>(s_Surfaces.keySet()))
        {
            if (!shown.contains(v))
            {
                s_Surfaces.remove(v);
                for (SurfaceHolder.Callback c : shadowOf(v).getFakeSurfaceHolder().getCallbacks())
                {
                    c.surfaceDestroyed(v.getHolder());
                }
            }
        }
        for (SurfaceView v : shown)
        {
            if (s_Surfaces.put(v, true) == null)
            {
                for (SurfaceHolder.Callback c : shadowOf(v).getFakeSurfaceHolder().getCallbacks())
                {
                    c.surfaceCreated(v.getHolder());
                }
            }
        }
    }

    private static void surfaceViews(View v, List<SurfaceView> out)
    {
        if (v instanceof SurfaceView && !(v instanceof AndroidView))
        {
            out.add((SurfaceView) v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
        {
            surfaceViews(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /**
     * The camera whose preview runs sees a frame holding the QR code of the text: the USB camera,
     * else the internal one; false when no camera runs.
     */
    public static boolean showQrCode(Activity activity, String text) throws Exception
    {
        if (UVCCamera.feedFrame(frame(text, 1280, 720)))
        {
            return true;
        }
        List<SurfaceView> shown = new ArrayList<>();
        surfaceViews(activity.getWindow().getDecorView(), shown);
        for (SurfaceView v : shown)
        {
            if (v instanceof InternalCameraSurface)
            {
                Field f = InternalCameraSurface.class.getDeclaredField("mCamera");
                f.setAccessible(true);
                Camera camera = (Camera) f.get(v);
                if (camera != null)
                {
                    Camera.Size size = camera.getParameters().getPreviewSize();
                    shadowOf(camera).invokePreviewCallback(frame(text, size.width, size.height));
                    return true;
                }
            }
        }
        return false;
    }

    /** A YUV 4:2:0 frame whose luminance plane shows the QR code of the text. */
    private static byte[] frame(String text, int width, int height) throws Exception
    {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height / 2, height / 2);
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        int left = (width - code.getWidth()) / 2;
        int top = (height - code.getHeight()) / 2;
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                int cx = x - left;
                int cy = y - top;
                boolean dark = cx >= 0 && cy >= 0 && cx < code.getWidth() && cy < code.getHeight() && code.get(cx, cy);
                frame[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }

    /**
     * The audio/panic box: connects to the terminal's port 10001 as the box does, sends its text lines
     * (CR LF ended) and keeps the lines the terminal sends it.
     */
    public static class AlcBox
    {
        private static AlcBox s_Connected;

        private final OutputStream m_Out;
        private final LinkedBlockingQueue<String> m_Received = new LinkedBlockingQueue<>();
        private final Thread m_Reader;
        private volatile boolean m_Closed;

        public AlcBox() throws IOException
        {
            Socket socket = new Socket("127.0.0.1", 10001);
            m_Out = socket.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            m_Reader = new Thread(() ->
            {
                try
                {
                    for (String line; (line = in.readLine()) != null; )
                    {
                        m_Received.add(line);
                    }
                }
                catch (IOException e)
                {
                    // the terminal closed the connection
                }
                m_Closed = true;
            }, "ALC box");
            m_Reader.setDaemon(true);
            m_Reader.start();
        }

        /** The box connected to the terminal, connecting (again) when it is not. */
        public static AlcBox connected() throws IOException
        {
            if (s_Connected == null || s_Connected.isClosed())
            {
                s_Connected = new AlcBox();
            }
            return s_Connected;
        }

        public void send(String line) throws IOException
        {
            m_Out.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
            m_Out.flush();
        }

        /** The lines received since the last call. */
        public List<String> received()
        {
            List<String> out = new ArrayList<>();
            m_Received.drainTo(out);
            return out;
        }

        /** Whether the terminal closed the connection (or a restart ended the box's reading). */
        public boolean isClosed()
        {
            return m_Closed || !m_Reader.isAlive();
        }
    }
}
