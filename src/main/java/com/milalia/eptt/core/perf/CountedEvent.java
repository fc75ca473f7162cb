/*
 * Performance-monitor event of type PM_IDLE_GROUP_PRESENCE that owns a set of counters. Its CSV
 * row is the base fields, then attempts, successes, failures and bytes, then the value from
 * getDuration.
 */
package com.milalia.eptt.core.perf;

import com.milalia.eptt.core.common.PerformanceMonitorEvent;
import com.milalia.eptt.core.common.PerformanceMonitorType;

public final class CountedEvent extends PerformanceMonitorEvent {
    
    private EventCounters counters;
    
    public CountedEvent() {
        super(PerformanceMonitorType.PM_IDLE_GROUP_PRESENCE);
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
