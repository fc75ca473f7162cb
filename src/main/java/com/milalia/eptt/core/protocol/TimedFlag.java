/*
 * Mutable holder pairing a flag with a count and a timestamp.
 */
package com.milalia.eptt.core.protocol;

import java.util.Date;

public final class TimedFlag {
        public boolean flag;
        public int count;
        public Date timestamp;
    }
