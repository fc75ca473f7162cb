// Stand-in for the card-reader SDK's DebugMessage: the SDK's debug log, written to the Android log.
package com.syvivia.mobile.android.scra;

import android.util.Log;

public final class DebugMessage {

    private DebugMessage() {
    }

    public static void debugMsg(String tag, String message) {
        Log.d(tag, message);
    }
}
