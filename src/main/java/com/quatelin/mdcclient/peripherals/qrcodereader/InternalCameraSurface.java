/*
 * Shows the built-in camera preview in a half-screen surface anchored bottom-right and feeds its
 * frames to a PreviewCallback sized to the chosen preview resolution. The SurfaceHolder callbacks
 * drive the camera's lifecycle. surfaceCreated opens the camera, picks a preview size, hands that
 * size to the callback and the scanner view, then starts an orientation listener. surfaceDestroyed
 * stops the listener and releases the camera. The rotation field, shared by the listener and
 * surfaceCreated, records whether the preview is currently flipped by 180 degrees.
 */
package com.quatelin.mdcclient.peripherals.qrcodereader;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.quatelin.mdcclient.peripherals.qrcodereader.client.android.camera.PreviewCallback;
import com.sun.lwuit.impl.android.LWUITActivity;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class InternalCameraSurface extends SurfaceView implements SurfaceHolder.Callback {

    // Camera
    private Camera mCamera;
    private Activity mActivity;
    /**
     * 0 means the preview is shown upright and 1 that it is flipped 180 degrees; it is reset to 0
     * each time a surface is created.
     */
    private int rotation;
    private List<Camera.Size> previewSizes;
    private Iterator<Camera.Size> iterator;
    /**
     * Preview resolution picked in surfaceCreated, also given to the PreviewCallback and the
     * scanner view so all three agree on frame dimensions.
     */
    private Point largestSize;
    private PreviewCallback mPreviewCallback;
    private OrientationEventListener mOrientationEventListener;

    private final SurfaceHolder surfaceHolder;

    /**
     * The view is sized to half the display in each direction, e.g. 540x960 on a 1080x1920
     * display, at the bottom-right of its FrameLayout parent; registering as holder callback is
     * what later triggers surfaceCreated.
     */
    public InternalCameraSurface(Activity activity) {
        super(activity);
        this.rotation = 0;
        this.mActivity = activity;
        // set surface parameters
        this.setLayoutParams(new FrameLayout.LayoutParams(mActivity.getWindowManager().getDefaultDisplay().getWidth() / 2, mActivity.getWindowManager().getDefaultDisplay().getHeight() / 2, Gravity.RIGHT | Gravity.BOTTOM));
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.setEnabled(true);
        this.setClickable(false);
        this.setLongClickable(false);
        // Layers this surface above other regular SurfaceViews in the window while staying behind
        // the window's own content.
        this.setZOrderMediaOverlay(true);
        this.setWillNotCacheDrawing(false);
        this.setScrollContainer(true);
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
    }

    @Override
    public boolean isOpaque() {
        return true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Log.e("CameraViewSurface", "cameraview changed");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mCamera = Camera.open();
        rotation = 0;
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        previewSizes = mCamera.getParameters().getSupportedPreviewSizes();
        iterator = previewSizes.iterator();
        largestSize = new Point();
        // Keeps the largest size no taller than 720 rows, replacing the current pick only when
        // both dimensions are at least as large. With 1920x1080, 640x480 and 1280x720 listed,
        // 1920x1080 is skipped, 640x480 is taken and then replaced by 1280x720. When neither of
        // two sizes dominates the other, list order decides which stays.
        while (iterator.hasNext()) {
            Camera.Size s = iterator.next();
            int sizeHori = s.width;
            int sizeVert = s.height;
            Log.e("CameraSurface", "camera size: " + sizeHori + "x" + sizeVert);
            if (sizeVert <= 720 && sizeHori >= largestSize.x && sizeVert >= largestSize.y) {
                largestSize.x = sizeHori;
                largestSize.y = sizeVert;
            }
        }
        Log.e("CameraSurface", "largest camera size: " + largestSize.x + "x" + largestSize.y);
        Camera.Parameters mParams = mCamera.getParameters();
        mParams.setPreviewSize(largestSize.x, largestSize.y);
        // If the camera rejects the parameters, the failure is logged and largestSize is set to
        // the preview size the camera actually uses before it is given to the callback and scanner view.
        try {
            mCamera.setParameters(mParams);
        }catch (Exception e) {
            Log.e("CameraSurface", "failed to set parameters: " + e.toString());
            Camera.Size actualSize = mCamera.getParameters().getPreviewSize();
            largestSize.x = actualSize.width;
            largestSize.y = actualSize.height;
        }
        // Built after the fallback above, so the callback gets the size the camera really uses
        // even when setParameters failed.
        mPreviewCallback = new PreviewCallback(largestSize.x, largestSize.y);
        QRScanViewHandler.getInstance().getScannerView().setCameraResolution(largestSize.x, largestSize.y);
        mCamera.startPreview();
        Log.e("ScannerView", "preview resolution: " + mCamera.getParameters().getPreviewSize().width + "x" + mCamera.getParameters().getPreviewSize().height);
        mCamera.setPreviewCallback(mPreviewCallback);
        try {
            mCamera.setPreviewDisplay(holder);
        }catch (IOException e) {
            Log.e("CameraSurface", e.toString());
        }

        // implement OrientationEventListener
        mOrientationEventListener = new OrientationEventListener(LWUITActivity.currentActivity, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // the camera is released once the surface is destroyed
                if (mCamera == null) {
                    return;
                }
                // Large and extra-large screens flip near 180 degrees and restore near 0; smaller
                // screens flip near 90 and restore near 270. The rotation flag lets each band act
                // only once, so repeated readings inside a band don't restart the preview. For
                // example, on a phone a reading of 90 with rotation 0 flips to 180.
                if ((LWUITActivity.currentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                    if (orientation > 150 && orientation < 210 && rotation == 0) {
                        rotation = 1;
                        mCamera.stopPreview();
                        mCamera.setDisplayOrientation(180);
                        mCamera.startPreview();
                    } else if ((orientation > 330 || orientation < 30) && rotation == 1) {
                        rotation = 0;
                        mCamera.stopPreview();
                        mCamera.setDisplayOrientation(0);
                        mCamera.startPreview();
                    }
                }else {
                    if (orientation > 60 && orientation < 120 && rotation == 0) {
                        rotation = 1;
                        mCamera.stopPreview();
                        mCamera.setDisplayOrientation(180);
                        mCamera.startPreview();
                    } else if (orientation > 240 && orientation < 300 && rotation == 1) {
                        rotation = 0;
                        mCamera.stopPreview();
                        mCamera.setDisplayOrientation(0);
                        mCamera.startPreview();
                    }
                }
            }
        };
        // Without an orientation sensor the listener stays disabled and the preview keeps 0
        // degrees.
        if(mOrientationEventListener.canDetectOrientation()){
            mOrientationEventListener.enable();
        }
        Log.e("CameraViewSurface", "cameraview created");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
        }
        if (mCamera != null) {
            // The callback is cleared before stopping and releasing so no frame reaches it for a
            // released camera; nulling mCamera makes late orientation events return early.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        Log.e("CameraViewSurface", "cameraview destroyed");
    }
}
