package com.quatelin.mdcclient.ui.android;

/**
 * Key code compared against key events to detect Back on Android.
 */
public class AndroidSpecific {
    /** Key code for a back in Droid **/
    public static final int DROID_IMPL_KEY_BACK = -23452;
}
