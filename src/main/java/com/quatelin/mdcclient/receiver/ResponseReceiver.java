/*
 * Android ResultReceiver that shows a toast for every result, then passes the result code and
 * Bundle on to whichever Receiver was set last; when none is set, the result is dropped after the
 * toast.
 */
package com.quatelin.mdcclient.receiver;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;

/**
 * implementation of a listener for service action.
 *
 */
@SuppressLint("ParcelCreator")
public class ResponseReceiver extends ResultReceiver {

	private static final int RUNNING = 0;
	private static final int FINISHED = 1;
	private static final int ERROR = -1;

	private Receiver m_Receiver;

	public ResponseReceiver(Handler handler) {
		super(handler);

	}
	public void setReceiver(Receiver receiver) {
		m_Receiver = receiver;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		// The toast runs for each result, whether or not a receiver has been set.
		MainAnchorPoint.getAnchor().getRMMobileActivity().makeToast("onReceiveResult called in ResponseReceiver");
		// setReceiver may not have been called yet, so results arriving before it are only
		// toasted.
		if (m_Receiver != null) {
			m_Receiver.onReceiveResult(resultCode, resultData);
		}
	}
}
