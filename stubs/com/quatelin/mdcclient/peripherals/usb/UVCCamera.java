// Stand-in for the native USB Video Class camera wrapper (UVCCamera) the USB camera surface drives.
// It is a plain device: it reports a fixed set of preview sizes, accepts one of them, and once its
// preview is started it hands every frame it is given (feedFrame) to its frame callback.
package com.quatelin.mdcclient.peripherals.usb;

import android.app.Activity;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class UVCCamera {
  /** Preview sizes of the stand-in device, as "WxH". */
  private static final List<String> SUPPORTED_SIZES = Arrays.asList("640x480", "1280x720");

  /** The camera whose preview is running, which receives the frames fed in. */
  private static UVCCamera sPreviewing;

  private final UsbDeviceConnection mConnection;
  private UsbDevice mDevice;
  private int mPreviewWidth;
  private int mPreviewHeight;
  private int mFrameFormat;
  private SurfaceHolder mPreviewDisplay;
  private IFrameCallback mFrameCallback;
  private int mPixelFormat;

  public UVCCamera(UsbDevice device, UsbDeviceConnection connection) {
    mDevice = device;
    mConnection = connection;
  }

  public void open(UsbDevice device) {
    mDevice = device;
  }

  /**
   * The device's formats as JSON, e.g. {"formats":[{"size":["640x480","1280x720"]}]}.
   */
  public String getSupportedSize() {
    StringBuilder sizes = new StringBuilder();
    for (String size : SUPPORTED_SIZES) {
      if (sizes.length() > 0) {
        sizes.append(',');
      }
      sizes.append('"').append(size).append('"');
    }
    return "{\"formats\":[{\"size\":[" + sizes + "]}]}";
  }

  /**
   * @param frameFormat the USB frame format to stream in (0 = uncompressed)
   * @throws IllegalArgumentException if the device has no such size
   */
  public void setPreviewSize(int width, int height, int frameFormat) {
    if (!SUPPORTED_SIZES.contains(width + "x" + height)) {
      throw new IllegalArgumentException("unsupported preview size " + width + "x" + height);
    }
    mPreviewWidth = width;
    mPreviewHeight = height;
    mFrameFormat = frameFormat;
  }

  public void setPreviewDisplay(SurfaceHolder holder) {
    mPreviewDisplay = holder;
  }

  public void startPreview(Activity activity) {
    synchronized (UVCCamera.class) {
      sPreviewing = this;
    }
  }

  /**
   * @param pixelFormat the layout the frames are handed on in (5 = YUV420 semi-planar, as given)
   */
  public synchronized void setFrameCallback(IFrameCallback callback, int pixelFormat) {
    mFrameCallback = callback;
    mPixelFormat = pixelFormat;
  }

  /**
   * Gives the device one frame (for the previewing size, luminance plane first). It reaches the
   * frame callback of the camera whose preview is running.
   *
   * @return false when no camera is previewing with a frame callback
   */
  public static boolean feedFrame(byte[] frame) {
    UVCCamera camera;
    synchronized (UVCCamera.class) {
      camera = sPreviewing;
    }
    if (camera == null) {
      return false;
    }
    IFrameCallback callback;
    synchronized (camera) {
      callback = camera.mFrameCallback;
    }
    if (callback == null) {
      return false;
    }
    callback.onFrame(ByteBuffer.wrap(frame));
    return true;
  }

  /** Stops the preview and closes the device's USB connection. */
  public void destroy() {
    synchronized (UVCCamera.class) {
      if (sPreviewing == this) {
        sPreviewing = null;
      }
    }
    synchronized (this) {
      mFrameCallback = null;
      mPreviewDisplay = null;
    }
    if (mConnection != null) {
      mConnection.close();
    }
  }
}
