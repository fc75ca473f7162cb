/*
 * Turns Sonim PTT key-down and key-up broadcasts into buttonPress and buttonRelease calls on the
 * inherited listener. getIntentFilter hands out the filter built in the constructor, which matches
 * just these two actions.
 */
package com.milalia.eptt.android.common.sonim;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milalia.eptt.android.common.GenericButtonReceiver;
import com.milalia.eptt.jcommon.Debugger;

/**
 * Receives PTT button Sonim intents.
 */
public class SonimButtonReceiver extends GenericButtonReceiver {
    private static final String TAG = "SBR";

    private IntentFilter intentFilter = new IntentFilter();

    public SonimButtonReceiver() {
        intentFilter.addAction("com.sonim.intent.action.PTT_KEY_DOWN");
        intentFilter.addAction("com.sonim.intent.action.PTT_KEY_UP");

    }
    @Override
    public IntentFilter getIntentFilter() {
        return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Debugger.i(TAG, "Broadcast recieved: " + intent.getAction());
        // With no listener set, the broadcast is only logged and dropped.
        if (listener == null) {
            return;
        }

        // Strip the "com.sonim.intent.action." prefix
        String command = intent.getAction().substring(24);

        // Cutting the 24-character prefix turns com.sonim.intent.action.PTT_KEY_UP into
        // PTT_KEY_UP. Any other suffix triggers no call.
        if (command.equalsIgnoreCase("PTT_KEY_DOWN")) {
            listener.buttonPress();
        } else if (command.equalsIgnoreCase("PTT_KEY_UP")) {
            listener.buttonRelease();
        }

    }

    @Override
    public boolean debounceEvents() {
        return true;
    }
}
