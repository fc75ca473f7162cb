package com.quatelin.mdcclient.lib.utils;

/**
 * A bridge to define the programmatic presets that identify a set of user 
 * interactions pulled from a BB Qwerty Trackball key pad
 * 
 */
public class BBQwertyTrackBallKeyPad 
    {
        /**
         * Plain constants. Changing a value changes which key the matching code reacts to.
         */
        public final static int FIRE_KEY_CODE = -90;
        public final static int BACK_KEY_CODE = 27;
        public final static int MENU_KEY_CODE = 4098;
    }
