package com.quatelin.mdcclient.peripherals.usb;

import java.nio.ByteBuffer;

/**
 * Callback interface used when an extern USB camera delivers a Frame for further processing 
 */
public interface IFrameCallback {
	 /**
	  * PreviewCallback treats the buffer's remaining bytes as one whole frame.
	  */
	 public void onFrame(ByteBuffer frame);
}
