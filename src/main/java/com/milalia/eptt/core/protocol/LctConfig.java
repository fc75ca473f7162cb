/*
 * Holds an enabled flag and two periods, a sample period and a report period. All three are fixed
 * at construction, which logs them, and are exposed only through getters.
 */
package com.milalia.eptt.core.protocol;

import com.milalia.eptt.core.platform.Debug;

public final class LctConfig {

        private boolean enabled;
        private int samplePeriod;
        private int reportPeriod;

        public LctConfig(boolean enabled, int samplePeriod, int reportPeriod) {
            // Logs every new configuration at DEBUG so each config received can be traced. The
            // values are stored as given, with no range check.
            Debug.debug1(Debug.DEBUG, "LCT", " new, enabled: " + enabled + ", samplePeriod:" +
                            Integer.toString(samplePeriod) + " reportPeriod:" +
                            Integer.toString(reportPeriod));
            this.enabled = enabled;
            this.samplePeriod = samplePeriod;
            this.reportPeriod = reportPeriod;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public int getSamplePeriod() {
            return samplePeriod;
        }

        public int getReportPeriod() {
            return reportPeriod;
        }
    }
