/*
 * Shows a USB camera's preview in a surface view and feeds its frames to the barcode decoder.
 * Construction only sets up layout. When the surface is created, the camera is opened and a
 * preview size is picked from its supported-size text. That size goes to both PreviewCallback and
 * the scanner view before preview and frame delivery start. Destroying the surface destroys the
 * camera, so a new one is opened if the surface is created again.
 */
package com.quatelin.mdcclient.peripherals.usb;

import android.app.Activity;
import android.graphics.Point;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.quatelin.mdcclient.peripherals.qrcodereader.QRScanViewHandler;
import com.quatelin.mdcclient.peripherals.qrcodereader.client.android.camera.PreviewCallback;

public class ExternalCameraSurface extends SurfaceView implements SurfaceHolder.Callback{
  private PreviewCallback mPreviewCallback;
  private UVCCamera mUVCCamera;
  private Activity mActivity;
  private Point largestSize;
  private String formats;
  private String fulltext;
  private final SurfaceHolder surfaceHolder;
  private UsbDevice mDevice;
  private UsbDeviceConnection mConnection;
	
  public ExternalCameraSurface(Activity activity, UsbDevice cameraDevice, UsbDeviceConnection connection){
    super(activity);
    mActivity = activity;
    mDevice = cameraDevice;
    mConnection = connection;
    // Half the display in each direction, anchored bottom-right: a 1920x1080 display gives a
    // 960x540 view.
    setLayoutParams(new FrameLayout.LayoutParams(mActivity.getWindowManager().getDefaultDisplay().getWidth()/2,
                                                  mActivity.getWindowManager().getDefaultDisplay().getHeight()/2, Gravity.RIGHT | Gravity.BOTTOM)); 
    setFocusable(true);
    setFocusableInTouchMode(true);
    setEnabled(true);
    setClickable(false);
    setLongClickable(false);
    // Layers this surface over other media surfaces in the same window.
    setZOrderMediaOverlay(true);
    setWillNotCacheDrawing(false);
    setScrollContainer(true);
    surfaceHolder = getHolder();
    surfaceHolder.addCallback(this);
  }
  
  
  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    Log.e("ExternalCameraSurface", "ExternalCameraSurface changed");
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    mUVCCamera  = new UVCCamera(mDevice, mConnection);
    mUVCCamera.open(mDevice);
    fulltext = mUVCCamera.getSupportedSize();
    // Keeps the text after the second '[' up to the next ']', which is then split on commas into
    // size entries.
    formats = fulltext.split("\\[")[2].split("\\]")[0];
    Log.e("ExternalCameraSurface", "formats: " + formats);
    largestSize = new Point();
    String[] individualFormats = formats.split(",");
    int sizeVert;
    int sizeHori;
    // pick the largest supported size with a height of at most 720
    for(String format : individualFormats){
      // An entry such as "1280x720" with its quotes splits on 'x' into the width after the opening
      // quote and the height before the closing one.
      sizeVert = Integer.parseInt(format.split("x")[1].split("\"")[0]);
      sizeHori = Integer.parseInt(format.split("x")[0].split("\"")[1]);
      // Both dimensions must reach the current best, so order matters: after 1280x720, 960x720 is
      // skipped and 1920x1080 fails the height cap. If nothing qualifies the size stays 0x0, and
      // PreviewCallback then drops every frame.
      if((sizeVert <= 720) && (sizeVert >= largestSize.y) && (sizeHori >= largestSize.x)){
        largestSize.x = sizeHori;
        largestSize.y = sizeVert;
      }
    }
    try{
      mUVCCamera.setPreviewSize(largestSize.x, largestSize.y, 0);
    }catch(Exception e1){
      Log.e("ExternalCameraSurface", "can't set previewsize: " + e1.toString());
      // On failure the camera is released and nulled, which skips starting preview and frame
      // delivery below.
      mUVCCamera.destroy();
      mUVCCamera = null;
    }
    Log.e("ExternalCameraSurface", "Current camera resolution: " + largestSize.x + "x" + largestSize.y);
    try{
      mUVCCamera.setPreviewDisplay(holder);
    }catch(Exception e1){
      Log.e("ExternalCameraSurface", "failed to set display or start preview: " + e1.toString());
    }
    Log.e("ExternalCameraSurface", "ExternalCameraSurface created");
    mPreviewCallback = new PreviewCallback(largestSize.x, largestSize.y);
    QRScanViewHandler.getInstance().getScannerView().setCameraResolution(largestSize.x, largestSize.y);
    if(mUVCCamera != null){
      mUVCCamera.startPreview(mActivity);
      Log.e("ExternalCameraSurface", "started previewing");
    }
    if(mUVCCamera != null){
      mUVCCamera.setFrameCallback(mPreviewCallback, 5);
    }
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    Log.e("ExternalCameraSurface", "ExternalCameraSurface destroyed");
    if(mUVCCamera != null){
      mUVCCamera.destroy();
      mUVCCamera = null;
    }
  }
	
}
