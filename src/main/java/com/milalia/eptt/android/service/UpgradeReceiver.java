/*
 * Starts CoreService when the broadcast's data string contains this app's package name, and
 * ignores broadcasts whose data names other packages.
 */
package com.milalia.eptt.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class UpgradeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent rxIntent) {
		if (rxIntent.getDataString()
				.contains(ctx.getApplicationContext().getPackageName())) {
			Log.i("ESCHAT", "UpgradeReceiver: onReceive");
			Intent i = new Intent(ctx, CoreService.class);
			ctx.startService(i);
		} 
	}
	
}
