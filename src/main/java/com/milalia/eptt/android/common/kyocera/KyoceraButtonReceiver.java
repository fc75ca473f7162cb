/*
 * Translates vendor push-to-talk broadcasts into press and release calls on the listener inherited
 * from GenericButtonReceiver. The constructor fills one IntentFilter with three talk-key actions
 * and two speaker-key actions, and getIntentFilter hands that filter to whoever registers this
 * receiver. debounceEvents reports true. onReceive acts only on intents that carry a KeyEvent
 * extra: talk-key down becomes buttonPress, talk-key up becomes buttonRelease, and speaker-key
 * events are only logged.
 */
package com.milalia.eptt.android.common.kyocera;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;

import com.milalia.eptt.android.common.GenericButtonReceiver;
import com.milalia.eptt.jcommon.Debugger;

/**
 * Generic broadcast receiver capable of intercepting the
 * push-to-talk button of the relative Kyocera product line.
 *
 */
public class KyoceraButtonReceiver extends GenericButtonReceiver {

    private final static String TAG = "KBR";

    private IntentFilter intentFilter = new IntentFilter();

    /**
     * These action strings must match the ones compared in onReceive. A registered action that is
     * not compared there falls through both branches and does nothing.
     */
    public KyoceraButtonReceiver() {
        intentFilter.addAction("android.intent.action.PHONE_DC_KEY");
        intentFilter.addAction("com.kyocera.android.intent.action.PHONE_PTT_KEY");
        intentFilter.addAction("com.kodiak.intent.action.PTT_BUTTON");
        intentFilter.addAction("android.intent.action.PHONE_SPEAKER_KEY");
        intentFilter.addAction("com.kyocera.android.intent.action.PHONE_SPEAKER_KEY");
    }

    @Override
    public boolean debounceEvents() {
        return true;
    }

    @Override
    public IntentFilter getIntentFilter() {
        return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
            KeyEvent event = null;
            Bundle extras = intent.getExtras();
            Debugger.i(TAG, "onReceive: " + context + ", " + intent);

            if (extras != null) {
                // The type is checked before the cast, so a missing or non-KeyEvent extra leaves
                // event null and the intent is ignored instead of throwing.
                Object extraObj = extras.get(Intent.EXTRA_KEY_EVENT);
                if (extraObj instanceof KeyEvent) {
                    event = (KeyEvent) extras.get(Intent.EXTRA_KEY_EVENT);
                }
            }

            // Actions are compared case-insensitively. Key actions other than down or up produce
            // no callback, and with no listener the event is dropped.
            if ((event != null)
                    && (action.equalsIgnoreCase("android.intent.action.PHONE_DC_KEY")
                            || action.equalsIgnoreCase("com.kyocera.android.intent.action.PHONE_PTT_KEY")
                            || action.equalsIgnoreCase("com.kodiak.intent.action.PTT_BUTTON"))) {
                if ((listener != null) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    listener.buttonPress();
                } else if ((listener != null) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    listener.buttonRelease();
                }
            } else if ((event != null)
                    && (action.equalsIgnoreCase("android.intent.action.PHONE_SPEAKER_KEY")
                            || action.equalsIgnoreCase("com.kyocera.android.intent.action.PHONE_SPEAKER_KEY"))) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    Debugger.i(TAG, "onReceive: TODO speaker button down");
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    Debugger.i(TAG, "onReceive: TODO speaker button up");
                }
            }
    }

}
