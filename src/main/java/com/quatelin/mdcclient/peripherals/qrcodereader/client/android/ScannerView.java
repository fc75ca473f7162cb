package com.quatelin.mdcclient.peripherals.qrcodereader.client.android;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Transparent overlay laid over the camera preview surface. It owns the handler that decodes the
 * preview frames and, once the camera resolution is known, outlines the scanned image area,
 * fitted to the camera's aspect ratio inside the preview.
 */
public class ScannerView extends View {
  private static final float FRAME_STROKE_WIDTH = 4f;

  private final ScannerViewHandler mScannerViewHandler;
  private final Paint mFramePaint;
  private int mCameraWidth;
  private int mCameraHeight;

  public ScannerView(Activity activity) {
    super(activity);
    mScannerViewHandler = new ScannerViewHandler(activity);
    // Same place and size as the camera surfaces: half the display, bottom-right.
    setLayoutParams(new FrameLayout.LayoutParams(activity.getWindowManager().getDefaultDisplay().getWidth() / 2,
        activity.getWindowManager().getDefaultDisplay().getHeight() / 2, Gravity.RIGHT | Gravity.BOTTOM));
    mFramePaint = new Paint();
    mFramePaint.setColor(Color.GREEN);
    mFramePaint.setStyle(Paint.Style.STROKE);
    mFramePaint.setStrokeWidth(FRAME_STROKE_WIDTH);
  }

  public ScannerViewHandler getScannerViewHandler() {
    return mScannerViewHandler;
  }

  /**
   * Called from the camera surface once it has chosen its preview size. May be called off the UI
   * thread.
   */
  public void setCameraResolution(int width, int height) {
    mCameraWidth = width;
    mCameraHeight = height;
    postInvalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Nothing is outlined until a usable resolution has been set.
    if (mCameraWidth <= 0 || mCameraHeight <= 0 || getWidth() == 0 || getHeight() == 0) {
      return;
    }
    float scale = Math.min(getWidth() / (float) mCameraWidth, getHeight() / (float) mCameraHeight);
    float frameWidth = mCameraWidth * scale;
    float frameHeight = mCameraHeight * scale;
    float left = (getWidth() - frameWidth) / 2f;
    float top = (getHeight() - frameHeight) / 2f;
    float inset = FRAME_STROKE_WIDTH / 2f;
    canvas.drawRect(left + inset, top + inset, left + frameWidth - inset, top + frameHeight - inset, mFramePaint);
  }
}
