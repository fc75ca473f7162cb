/*
 * Performance-monitor event of type PM_CALL_START with counters and a boolean flag that defaults
 * to false. Its CSV row appends the four counter values, then the flag, then the duration, to the
 * base fields.
 */
package com.milalia.eptt.core.perf;

import com.milalia.eptt.core.common.PerformanceMonitorEvent;
import com.milalia.eptt.core.common.PerformanceMonitorType;

public final class FlaggedCounterEvent extends PerformanceMonitorEvent {

    private EventCounters counters;
    private boolean flag;
    
    public FlaggedCounterEvent() {
        super(PerformanceMonitorType.PM_CALL_START);
        
        this.counters = new EventCounters();
    }
    
    public final EventCounters getCounters() {
        return counters;
    }
    
    public final void setFlag(boolean flag) {
        this.flag = flag;
    }
    
    @Override
    public final String getCsvString() {
        return (super.getCsvString() + ","
                    + counters.toCsvString() + ","
                    + Boolean.toString(flag) + ","
                    + Long.toString(getDuration()));
    }
}
