/*
 * Asks Android's media scanner to rescan one file by broadcasting a scan intent that carries the
 * file's URI.
 */
package com.quatelin.mdcclient.lib.objects;

import android.content.Intent;
import android.net.Uri;

import com.quatelin.mdcclient.lib.interfaces.AbstractFileRefresher;
import com.sun.lwuit.impl.android.LWUITActivity;

import java.io.File;

public class AndroidFileRefresher implements AbstractFileRefresher {

	@Override
	public void refresh(File file) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri contentUri = Uri.fromFile(file);
		mediaScanIntent.setData(contentUri);
		// The broadcast goes through the static current LWUIT activity, so that activity must be
		// set before refresh is called.
		LWUITActivity.currentActivity.sendBroadcast(mediaScanIntent);

	}

}
