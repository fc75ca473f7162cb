package com.quatelin.mdcclient.peripherals.qrcodereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.hardware.Camera;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.quatelin.mdcclient.R;
import com.quatelin.mdcclient.peripherals.usb.UVCCamera;
import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.start.LwuitRunner;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRScanViewHandlerTest
{
    /** J47: a frame holding a QR code, from the USB camera and then from the internal one, is decoded and its text shown. */
    @Test
    public void cameraFrameWithQRCodeIsShown() throws Exception
    {
        Host host = new Host();
        assertTrue(host.waitFor("Disclaimer", 20000));
        UsbDevice usbCamera = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 239, 2, 1, "maker", "camera",
                "1.0", new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Stub()
                {
                    @Override
                    public String getSerial(String packageName)
                    {
                        return "1";
                    }
                });
        shadowOf(host.activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(usbCamera, true);

        QRScanViewHandler scan = QRScanViewHandler.getInstance();
        scan.selectCamera();
        Dialog choose = ShadowDialog.getLatestDialog();
        Spinner cameras = (Spinner) choose.findViewById(R.id.spinner);
        assertEquals("USB: /dev/bus/usb/001/002", cameras.getItemAtPosition(1));
        cameras.setSelection(1);
        choose.findViewById(R.id.spinner_button3).performClick();
        surfaceCreated(scan.getExternalCameraSurface());
        assertTrue(UVCCamera.feedFrame(frame("PASS 4711", 1280, 720)));
        assertEquals("PASS 4711", shownText(host));
        ShadowDialog.getLatestDialog().dismiss();
        scan.removeViews();

        shadowOf(host.activity.getSystemService(UsbManager.class)).removeUsbDevice(usbCamera);
        scan.selectCamera();
        surfaceCreated(scan.getInternalCameraSurface());
        Field f = InternalCameraSurface.class.getDeclaredField("mCamera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(scan.getInternalCameraSurface());
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame("PASS 815", size.width, size.height));
        assertEquals("PASS 815", shownText(host));
    }

    /** Android's part: the view's surface is made once it is in the window. */
    private static void surfaceCreated(SurfaceView view)
    {
        assertNotNull(view);
        SurfaceHolder holder = view.getHolder();
        for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
        {
            c.surfaceCreated(holder);
        }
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

    private static String shownText(Host host)
    {
        for (int i = 0; i < 50; i++)
        {
            host.idle(100);
            Dialog d = ShadowDialog.getLatestDialog();
            TextView body = d == null ? null : (TextView) d.findViewById(R.id.body);
            if (body != null && d.isShowing())
            {
                return body.getText().toString();
            }
        }
        return null;
    }
}
