/*
 * Performance-monitor event of type PM_FLOOR_GRANT carrying one boolean flag, which is false until
 * setFlag is called. Its CSV row appends the duration and then the flag, in that order, to the
 * base fields.
 */
package com.milalia.eptt.core.perf;

import com.milalia.eptt.core.common.PerformanceMonitorEvent;
import com.milalia.eptt.core.common.PerformanceMonitorType;

public final class DurationFlagEvent extends PerformanceMonitorEvent {

    private boolean flag;
    
    public DurationFlagEvent() {
        super(PerformanceMonitorType.PM_FLOOR_GRANT);
    }
    
    public final void setFlag(boolean flag) {
        this.flag = flag;
    }
    
    @Override
    public final String getCsvString() {
        return (super.getCsvString() + ","
                    + Long.toString(getDuration()) + ","
                    + Boolean.toString(flag));
    }
}
