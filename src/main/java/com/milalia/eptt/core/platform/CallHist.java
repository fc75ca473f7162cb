/*
 * Defines how the core hands one call record to the platform: it fills a plain Entry, whose public
 * fields all start at zero, false or null, and passes it to addEntry, which returns a boolean.
 */
package com.milalia.eptt.core.platform;

public interface CallHist {
    boolean addEntry(Entry callHistEntry);

    final class Entry {
        public int callType = 0;
        public int callAnswerType = 0;
        public boolean mobileOriginated = false;
        public boolean missed = false;
        public int endReason = 0;
        public int duration = 0;
        public long timestamp = 0;

        //Call Participants
        public String[] participants=null;
        public String[] firstNames=null;
        public String[] lastNames=null;
        public String[] phoneNumbers=null;

        /**
         * Values for callType; the default of 0 equals ADHOC.
         */
        public static final class CallType {
            public static final int ADHOC = 0;
            public static final int GROUP = 1;
            public static final int ADHOC_BROADCAST = 2;

        }
    }
}
