/*
 * Callback that ResponseReceiver hands each forwarded result code and Bundle to.
 */
package com.quatelin.mdcclient.receiver;

import android.os.Bundle;

public interface Receiver {

	public void onReceiveResult(int resultCode, Bundle resultData);
}
