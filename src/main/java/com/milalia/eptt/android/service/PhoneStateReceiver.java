/*
 * Turns phone call state into callbacks on the inherited listener. The first broadcast registers
 * one PhoneStateListener with the TelephonyManager, and later broadcasts return at once. That
 * listener maps OFFHOOK to answeredCall, RINGING to incomingCall and IDLE to callIdle, reporting
 * each state only when it differs from the previous one.
 */
package com.milalia.eptt.android.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.milalia.eptt.android.common.GenericPhoneStateReceiver;
import com.milalia.eptt.jcommon.Debugger;

public class PhoneStateReceiver extends GenericPhoneStateReceiver {
	private final static String TAG = "PSR";
	/**
	 * Starts at -1, which matches none of the call states, so the first reported state is always
	 * forwarded.
	 */
	private int lastState = -1;
	private PhoneStateListener callStateListener;

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
    }

    @Override
    public void onReceive(Context c, Intent i) {
        // Registration happens once per receiver instance, using the Context of the first
        // broadcast.
        if (callStateListener != null) {
            return;
        }
        TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        // lastState is kept across call state changes, so a state already reported is
        // not reported again.
        callStateListener = new PhoneStateListener() {

            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);
                if(state != lastState) {
                    Debugger.i(TAG,"CallStateChange: " + state);
                    if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                        Debugger.i(TAG,"incomingNumber : " + incomingNumber);
                        listener.answeredCall(incomingNumber);
                    } else if(state == TelephonyManager.CALL_STATE_RINGING) {
                        Debugger.i(TAG,"incomingNumber : " + incomingNumber);
                        listener.incomingCall(incomingNumber);
                    } else if(state == TelephonyManager.CALL_STATE_IDLE) {
                        listener.callIdle();
                    }
                    // Updated even for a state value matched by none of the branches, which then
                    // produces no callback.
                    lastState = state;
                }
            }
        };
        tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }
}
