/*
 * Lets every subclass of this broadcast receiver share one RealUtil, which stays null until
 * setUtil is called.
 */
package com.milalia.eptt.android.common;

import android.content.BroadcastReceiver;

public abstract class AlarmReceiver extends BroadcastReceiver {

    protected static RealUtil util;

    public static void setUtil(RealUtil real) {
        util = real;
    }
}
