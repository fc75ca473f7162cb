/*
 * Routes alarm broadcasts: when the inherited util is set it handles the intent; otherwise, if
 * CoreServiceStates.running is set, CoreService is started instead, and if neither holds the alarm
 * is only logged.
 */
package com.milalia.eptt.android.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiver extends com.milalia.eptt.android.common.AlarmReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        Log.w("ESCHAT", "AR: onReceive: " + ctx + ", " + intent + ", " +
                CoreServiceStates.running);
        if (util != null) util.handleAlarmIntent(intent);
        else if (CoreServiceStates.running) {
            Log.w("ESCHAT", "AR: alarm received with NULL util, starting CoreService");
            Intent coreServiceIntent = new Intent(ctx, CoreService.class);
            ctx.startService(coreServiceIntent);
        }
    }
}
