/*
 * Forwards each of the debugger's info, warning, error and exception lines to the matching Android
 * Log level, passing tag and message unchanged and the Throwable along for exceptions.
 */
package com.milalia.eptt.android.common;

import android.util.Log;

import com.milalia.eptt.jcommon.Debugger;

/**
 * Writes the debugger's lines to the Android log.
 */
public class DebuggerObserver implements Debugger.Observer {

    @Override
    public void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    @Override
    public void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    @Override
    public void exception(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    @Override
    public void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
