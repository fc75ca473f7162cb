/*
 * Turns headset media-button broadcasts into buttonPress and buttonRelease calls on one registered
 * listener. All state is static, so the mode, listener, timer helper and click tracking carry over
 * between onReceive calls on any receiver instance. In the default mode, each key-up flips between
 * press and release. In the two-pulse mode, the first click sends a press and opens a timed
 * window. A second click inside that window sends the release. When the timer expires, the window
 * only closes. setUtil must be called before two-pulse or next-key events arrive, because util is
 * used there without a null check.
 */
package com.milalia.eptt.android.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.jcommon.Debugger;

public class RemoteControlReceiver extends BroadcastReceiver {

    public static final String TAG = "RCR";

    // how long of a delay until double-click action executes
    private static final int TWOPULSE_MEASURE_TIMEOUT = 550;

    // measure state machine
    private static final int MEASURE_STATE_IDLE = 0;
    private static final int MEASURE_STATE_BUSY = 1;

    /**
     * Shared by every instance in the process and changeable at any time through setHeadsetType,
     * so a mode switch applies to the very next event.
     */
    private static int type = Configuration.HEADSET_TYPE_DEFAULT;
    private static Listener listener = null;
    private static RealUtil util = null;

    /**
     * Records whether the listener was last told press. Press is sent only when this is false and
     * release only when it is true, so the two callbacks alternate.
     */
    private static boolean statePressed = false;
    private static MeasureTimer measureTimer = new MeasureTimer();
    private static int measureState = MEASURE_STATE_IDLE;
    /**
     * Time in ms from util.getTimeMs when the current double-click window opened. Both click
     * handling and timer expiry compare against it to catch a timer that fired late or early.
     */
    private static long measureTimerStart = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        Debugger.i(TAG, type + " onRecieve remote control stuff: " + intent.getAction());
        if (intent.getAction() == Intent.ACTION_MEDIA_BUTTON) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            int keyCode = event.getKeyCode();
            int action = event.getAction();
            long eventTime = event.getEventTime();
            long downTime = event.getDownTime();
            Debugger.i(TAG, type + " key event code=" + keyCode + ", action=" + action + ", ts=" + eventTime + ", dt=" + downTime);
            // Hook, play/pause and play keys all count as the talk button. Other key codes are
            // ignored, apart from next.
            switch (keyCode) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    processHeadsetButtonEvent(action, eventTime, downTime);
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    // for headset type 1, the next key ends a pending press
                    if (type == Configuration.HEADSET_TYPE_TWO_PULSE) {
                        // Dropping to idle and cancelling the timer here means the following click
                        // starts a fresh window instead of being read as a second click.
                        measureState = MEASURE_STATE_IDLE;
                        util.cancelTimer(measureTimer);
                        if (statePressed == true) {
                            statePressed = false;
                            listener.buttonRelease();
                        }
                    }
                    break;
            }
        }
    }

    public static void setHeadsetType(int t) {
        type = t;
        Debugger.i(TAG, "setHeadsetType=" + type);
    }

    public static int getHeadsetType() {
        return type;
    }

    public static void registerListener(Listener l) {
        listener = l;
    }

    public static void setUtil(RealUtil u) {
        util = u;
    }

    /**
     * Key-down is ignored, so each down/up pair counts as exactly one click. With no listener
     * registered, clicks leave the state untouched.
     */
    private void processHeadsetButtonEvent(int action, long eventTime, long downTime) {
        if (listener == null) {
            return;
        }

        if (action == KeyEvent.ACTION_UP) {
            Debugger.i(
                    TAG, type + " processHeadsetButtonEvent: ts=" + eventTime +
                    ", ms=" + measureState + ", bs=" + statePressed);

            if (type == Configuration.HEADSET_TYPE_TWO_PULSE) {
                // Example: the window opened at 0 ms and the timer never fired. A click at 700 ms
                // gives 700 > 550, so the stale window is dropped and this click is handled as a
                // first click below.
                if ((measureState == MEASURE_STATE_BUSY) &&
                        ((util.getTimeMs() - measureTimerStart) > TWOPULSE_MEASURE_TIMEOUT)) {
                    Debugger.w(TAG, "Forcing idle state because timer did " +
                            "not expire fast enough");
                    measureState = MEASURE_STATE_IDLE;
                    util.cancelTimer(measureTimer);
                }

                // measure double-click
                if (measureState == MEASURE_STATE_IDLE) {
                    measureState = MEASURE_STATE_BUSY;
                    measureTimerStart = util.getTimeMs();
                    util.scheduleTimer(measureTimer, TWOPULSE_MEASURE_TIMEOUT);

                    // notify press on first click
                    if (statePressed == false) {
                        statePressed = true;
                        listener.buttonPress();
                    }

                }
                else {
                    // notify release on second click
                    measureState = MEASURE_STATE_IDLE;
                    util.cancelTimer(measureTimer);
                    if (statePressed == true) {
                        statePressed = false;
                        listener.buttonRelease();
                    }
                }
            }
            else {
                // toggle between press and release on each click
                if (statePressed) {
                    Debugger.i(TAG, "Default button release");
                    listener.buttonRelease();
                } else {
                    Debugger.i(TAG, "Default button press");
                    listener.buttonPress();
                }
                statePressed = !statePressed;
            }
        }
    }

    /**
     * Expiry only closes the double-click window. It leaves statePressed set, so after a single
     * click the press stays active until another double click or a next key.
     */
    private static void processMeasureTimerExpired() {
        Debugger.i(TAG, type + " processMeasureTimerExpired: ms=" + measureState + ", bs=" + statePressed);

        if (type == Configuration.HEADSET_TYPE_TWO_PULSE && measureState == MEASURE_STATE_BUSY) {
            // Guards against a timer that fires early. At 500 ms elapsed, 500 < 550, so it checks
            // again 100 ms later instead of closing the window.
            if ((util.getTimeMs() - measureTimerStart) < TWOPULSE_MEASURE_TIMEOUT) {
                Debugger.w(TAG, type + " measure timer expired too early. wait");
                util.scheduleTimer(measureTimer, 100);
            } else {
                measureState = MEASURE_STATE_IDLE;
                util.cancelTimer(measureTimer);
            }
        }
    }

    public interface Listener {
        void buttonPress();
        void buttonRelease();
    }

    /**
     * One instance is reused for every schedule and cancel call. Its callback only forwards to the
     * static expiry handler.
     */
    private static final class MeasureTimer extends Util.Timer {
        @Override
        public void expired() {
            processMeasureTimerExpired();
        }
    }

}
