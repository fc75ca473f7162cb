/*
 * Adapts Android camera preview frames and USB camera frames to the scanner's decode call, using
 * the resolution fixed at construction.
 */
package com.quatelin.mdcclient.peripherals.qrcodereader.client.android.camera;

import android.hardware.Camera;
import android.util.Log;

import com.quatelin.mdcclient.peripherals.qrcodereader.QRScanViewHandler;
import com.quatelin.mdcclient.peripherals.usb.IFrameCallback;

import java.nio.ByteBuffer;

public class PreviewCallback implements Camera.PreviewCallback, IFrameCallback {
    private int width;
    private int height;
	public PreviewCallback(int width, int height){
    this.width = width;
    this.height = height;
	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera camera) {
		// Without a resolution the frame cannot be interpreted, so it is dropped.
		if (width == 0 || height == 0) {
      Log.d("PreviewCallback", "Got preview callback, but no handler or resolution available");
			return;
		}
		// Each frame decodes on its own thread; ScannerViewHandler drops frames while one is in
		// progress.
		new Thread(new Runnable() {
			public void run() {
				QRScanViewHandler.getInstance().getScannerView().getScannerViewHandler().decode(data, width, height);
			}
		}).start();
	}

	@Override
	public void onFrame(ByteBuffer frame) {
		// Copies from the buffer's position to its limit, advancing the position; the camera
		// argument becomes null.
		byte[] frameAsByteArray = new byte[frame.remaining()];
		frame.get(frameAsByteArray);
		onPreviewFrame(frameAsByteArray, null);
	}

}
