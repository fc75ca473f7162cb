/*
 * Scans a QR code twice: first through a plugged-in USB camera chosen in the camera dialog, then,
 * once it is unplugged, through the internal camera. Each time, the decoded text must appear in a
 * dialog. shownText polls Robolectric's latest dialog for that text.
 */
package com.quatelin.mdcclient.peripherals.qrcodereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.quatelin.mdcclient.R;
import com.quatelin.mdcclient.start.Devices;
import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.start.LwuitRunner;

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
    /** A frame holding a QR code, from the USB camera and then from the internal one, is decoded and its text shown. */
    @Test
    public void cameraFrameWithQRCodeIsShown() throws Exception
    {
        Host host = new Host();
        assertTrue(host.waitFor("Disclaimer", 20000));
        // The camera is plugged in before selectCamera, so the chooser can list its device path.
        Devices.plugUsbCamera(host.activity);

        QRScanViewHandler scan = QRScanViewHandler.getInstance();
        scan.selectCamera();
        assertTrue(Devices.dialogTexts().toString(), Devices.dialogTexts().contains("(USB: /dev/bus/usb/001/002)"));
        assertTrue(Devices.chooseCamera("USB: /dev/bus/usb/001/002"));
        // Creates the surfaces the scan draws on before a frame is shown.
        Devices.surfaces(host.activity);
        assertTrue(Devices.showQrCode(host.activity, "PASS 4711"));
        assertEquals("PASS 4711", shownText(host));
        // Dismissing the first result dialog stops shownText from returning it again, because the
        // dialog is no longer showing. removeViews clears the scan views before the second round.
        ShadowDialog.getLatestDialog().dismiss();
        scan.removeViews();

        // With the USB camera gone, selectCamera goes straight to the internal camera with no
        // choice step.
        Devices.unplugUsbCamera(host.activity);
        scan.selectCamera();
        Devices.surfaces(host.activity);
        assertTrue(Devices.showQrCode(host.activity, "PASS 815"));
        assertEquals("PASS 815", shownText(host));
    }

    /**
     * Polls 50 × 100 ms for the latest dialog with a body view that is showing, and returns its
     * text. After about 5 s it returns null, which the caller's assertEquals rejects.
     */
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
