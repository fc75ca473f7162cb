/*
 * Owns, as one shared instance, an overlay that stacks a camera preview surface (built-in or USB)
 * under a ScannerView inside a FrameLayout on the current LWUIT activity's decor view. Each view
 * change is posted through runOnUiThread, while the calling thread blocks on the public lock until
 * the created flag reaches the wanted state. Add and remove calls therefore return only once the
 * overlay is in place or gone. selectCamera offers a choice when USB video devices exist and
 * otherwise goes straight to the built-in camera. The constructor calls checkQRMode to set the QR
 * mode flag from the prompt configuration.
 */
package com.quatelin.mdcclient.peripherals.qrcodereader;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.quatelin.mdcclient.R;
import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.framework.listitem.PromptsListItem;
import com.quatelin.mdcclient.lib.objects.prompts.PromptItem;
import com.quatelin.mdcclient.lib.objects.prompts.PromptItemPickPay;
import com.quatelin.mdcclient.peripherals.qrcodereader.client.android.ScannerView;
import com.quatelin.mdcclient.peripherals.usb.ExternalCameraSurface;
import com.quatelin.mdcclient.peripherals.usb.UsbMonitor;
import com.sun.lwuit.Display;
import com.sun.lwuit.impl.android.LWUITActivity;

import java.util.ArrayList;

public class QRScanViewHandler {

    private InternalCameraSurface mCameraSurface;
    private ExternalCameraSurface mExternalCameraSurface;
    private ScannerView mScannerView;
    private ViewGroup mDecorView;
    private Activity mActivity;
    /**
     * Created lazily by getInstance and never reset here, so the activity and decor view captured
     * by the constructor are those current at the first call.
     */
    private static QRScanViewHandler INSTANCE;
    /**
     * Container reused across cycles: each add attaches it to the decor view with the preview
     * surface first and the ScannerView second, and removeViews detaches it again.
     */
    private FrameLayout fl;
    private boolean created = false;
    /**
     * Every change to created is followed by notifyAll on this lock, which is how a waiting caller
     * learns the UI thread has finished its work.
     */
    public final Object lock = new Object();
    /**
     * Only ever set to true; checkQRMode never clears it.
     */
    private boolean QRMode;

    //popup options
    private ArrayList<String> spinnerArray;
    private ArrayAdapter<String> spinnerArrayAdapter;
    private Spinner mSpinner;
    private TextView mTextView;
    private Button mButton1, mButton2, mButton3;
    private View mPopup;
    private Dialog dialog;
    private int selected;
    /**
     * USB video devices shown in the popup; spinner position i+1 maps to entry i because position
     * 0 is the built-in camera.
     */
    private ArrayList<UsbDevice> deviceList;

    private QRScanViewHandler() {
        mActivity = LWUITActivity.currentActivity;
        mDecorView = (ViewGroup) mActivity.getWindow().getDecorView();
        fl = new FrameLayout(mActivity);
        checkQRMode();
    }

    public void checkQRMode() {
        PromptsListItem[] prompts = MainAnchorPoint.getAnchor().getConfigData().getPromptsList();
        if (prompts != null) {
            for (PromptsListItem pLI : prompts) {
                PromptItem temp = PromptItem.createPromptItem(pLI);
                // Relies on createPromptItem returning a PromptItemPickPay for any prompt with
                // flags 10, otherwise the cast throws ClassCastException; one matching prompt with
                // options 1 is enough.
                if (pLI.getFlags() == 10 && ((PromptItemPickPay)temp).getOptions() == 1) {
                    QRMode = true;
                    Log.e("QRScanViewHandler", "qr mode enabled");
                }
            }
        }
    }

    /**
     * The first call builds the handler, which needs LWUITActivity.currentActivity and the
     * anchor's config data to be available by then.
     */
    public static QRScanViewHandler getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new QRScanViewHandler();
        }

        return INSTANCE;
    }


    public ViewGroup getDecorView() {
        return mDecorView;
    }

    public ExternalCameraSurface getExternalCameraSurface() {
        return mExternalCameraSurface;
    }

    public InternalCameraSurface getInternalCameraSurface() {
        return mCameraSurface;
    }

    public ScannerView getScannerView() {
        return mScannerView;
    }


    public void addExternalCameraSurface(final UsbDevice device, final UsbDeviceConnection connection) {
        RMLogger.getInstance().f(this, "calling on on UiThread");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If an overlay already exists nothing is rebuilt and created is already true, so
                // the waiting caller returns at once.
                if (!isCreated()) {
                    mDecorView.addView(fl);
                    mScannerView = new ScannerView(mActivity);
                    mExternalCameraSurface = new ExternalCameraSurface(mActivity, device, connection);
                    fl.addView(mExternalCameraSurface);
                    fl.addView(mScannerView);
                    // Moves the ScannerView to the end of the child list, so it draws over the
                    // camera surface.
                    mScannerView.bringToFront();
                    synchronized (lock) {
                        created = true;
                        lock.notifyAll();
                    }
                }
            }
        });
        // Blocks until the UI thread has built the overlay. When called on the UI thread,
        // runOnUiThread runs the Runnable at once, so created is already true and the loop never
        // waits. An interrupted wait is logged and waiting resumes.
        synchronized (lock) {
            while (!isCreated()) {
                try {
                    lock.wait();
                }catch (Exception e) {
                    Log.e("QRScanViewHandler", "external camera addition " + e.toString());
                }
            }
        }
    }

    public void addInternalCameraSurface() {
        RMLogger.getInstance().f(this, "calling on on UiThread");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isCreated()) {
                    mDecorView.addView(fl);
                    mScannerView = new ScannerView(mActivity);
                    mCameraSurface = new InternalCameraSurface(mActivity);
                    fl.addView(mCameraSurface);
                    fl.addView(mScannerView);
                    mScannerView.bringToFront();
                }
                // Set outside the check, so a call made while an overlay already exists still
                // releases the waiting caller.
                synchronized (lock) {
                    created = true;
                    lock.notifyAll();
                }
            }
        });
        synchronized (lock) {
            while (!isCreated()) {
                try {
                    lock.wait();
                }catch (Exception e) {
                    Log.e("QRScanViewHandler", "add loop broken: " + e.toString());
                }
            }
        }
    }

    public void removeViews() {
        RMLogger.getInstance().f(this.getClass(), "calling removeViews() on on UiThread");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The USB surface is removed in preference to the built-in one. Detaching a
                // SurfaceView destroys its surface, which for InternalCameraSurface runs
                // surfaceDestroyed and releases the camera.
                if (mExternalCameraSurface != null) {
                    fl.removeView(mExternalCameraSurface);
                    fl.removeView(mScannerView);
                    mDecorView.removeView(fl);
                    mExternalCameraSurface = null;
                    mScannerView = null;
                }else if(mCameraSurface != null) {
                    fl.removeView(mCameraSurface);
                    fl.removeView(mScannerView);
                    mDecorView.removeView(fl);
                    mCameraSurface = null;
                    mScannerView = null;
                    created = false;
                }
                // Cleared under the lock in every branch, so the caller's wait ends even when
                // there was nothing to remove.
                synchronized (lock) {
                    created = false;
                    lock.notifyAll();
                }
            }
        });
        synchronized (lock) {
            while (isCreated()) {
                try {
                    lock.wait();
                }catch (Exception e) {
                    Log.e("QRScanViewHandler", "remove loop broken: " + e.toString());
                }
            }
        }
    }

    public boolean isCreated() {
        return created;
    }

    public void selectCamera() {
        // With no USB video devices the popup is skipped and the built-in camera is added
        // directly.
        deviceList = UsbMonitor.getInstance().getUVCDevices();
        if (!deviceList.isEmpty()) {
            RMLogger.getInstance().f(this.getClass(), "calling selectCamera on on UiThread");
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    spinnerArray = new ArrayList<>();
                    spinnerArray.add("Internal Camera");
                    for (UsbDevice device : deviceList) {
                        spinnerArray.add("USB: " + device.getDeviceName());
                    }
                    dialog = new Dialog(mActivity, R.style.CustomDialog);
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    mPopup = View.inflate(mActivity, R.layout.spinner_base, null);
                    mSpinner = (Spinner) mPopup.findViewById(R.id.spinner);
                    // Width is 75% of the LWUIT display width, e.g. 810 pixels on a
                    // 1080-pixel-wide display.
                    mSpinner.setLayoutParams(new LinearLayout.LayoutParams((int) (Display.getInstance().getDisplayWidth() * 0.75), LinearLayout.LayoutParams.WRAP_CONTENT));
                    spinnerArrayAdapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_item, spinnerArray);
                    mSpinner.setAdapter(spinnerArrayAdapter);
                    mTextView = (TextView) mPopup.findViewById(R.id.spinner_title);
                    mTextView.setText("Select Camera to Open:");
                    mTextView.setTextSize(40);
                    mButton1 = (Button) mPopup.findViewById(R.id.spinner_button1);
                    mButton1.setText("Cancel");
                    mButton1.setTextSize(20);
                    mButton1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    mButton2 = (Button) mPopup.findViewById(R.id.spinner_button2);
                    mButton2.setText("Refresh");
                    mButton2.setTextSize(20);
                    mButton2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Refresh replaces deviceList together with the adapter, so positions
                            // picked afterwards index the same list the OK handler reads.
                            deviceList = UsbMonitor.getInstance().getUVCDevices();
                            spinnerArray = new ArrayList<>();
                            spinnerArray.add("Internal Camera");
                            for (UsbDevice device : deviceList) {
                                spinnerArray.add("USB: " + device.getDeviceName());
                            }
                            spinnerArrayAdapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_item, spinnerArray);
                            mSpinner.setAdapter(spinnerArrayAdapter);
                        }
                    });
                    mButton3 = (Button) mPopup.findViewById(R.id.spinner_button3);
                    mButton3.setText("Ok");
                    mButton3.setTextSize(20);
                    mButton3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Position 0 is the built-in camera; position p opens deviceList entry
                            // p-1, e.g. position 2 opens deviceList.get(1). This handler runs on
                            // the UI thread, so addInternalCameraSurface's posted Runnable runs
                            // immediately and its wait returns without blocking.
                            selected = mSpinner.getSelectedItemPosition();
                            if (selected == 0) {
                                addInternalCameraSurface();
                            } else {
                                UsbMonitor.getInstance().requestPermissionAndOpen(deviceList.get(selected - 1));
                            }
                            dialog.dismiss();
                        }
                    });
                    dialog.setContentView(mPopup);
                    dialog.show();
                    // Any dismissal (Cancel, OK, back or an outside touch) detaches the popup and
                    // drops the view references, so the next selectCamera inflates a fresh layout.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            ((ViewGroup) mPopup.getParent()).removeView(mPopup);
                            mPopup = null;
                            dialog = null;
                            mButton1 = null;
                            mButton2 = null;
                            mButton3 = null;
                            dialog = null;
                        }
                    });
                }
            });
        } else {
            addInternalCameraSurface();
        }
    }

    public boolean isQRMode() {
        return QRMode;
    }
}
