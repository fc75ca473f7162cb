/*
 * Performance-monitor event of type PM_IDLE_PRESENCE holding its own EventCounters, which callers
 * update through getCounters. getCsvString appends the four counter values and then the duration
 * to the base CSV fields.
 */
package com.milalia.eptt.core.perf;

import com.milalia.eptt.core.common.PerformanceMonitorEvent;
import com.milalia.eptt.core.common.PerformanceMonitorType;

public final class CountedResponseEvent extends PerformanceMonitorEvent {
    
    private EventCounters counters;
    
    public CountedResponseEvent() {
        super(PerformanceMonitorType.PM_IDLE_PRESENCE);
        this.counters = new EventCounters();
    }
    
    public final EventCounters getCounters() {
        return counters;
    }
    
    @Override
    public final String getCsvString() {
        return (super.getCsvString() + ","
                    + counters.toCsvString() + ","
                    + Long.toString(getDuration()));
    }
}
