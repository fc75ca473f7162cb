package com.milalia.eptt.core.perf;

import com.milalia.eptt.core.common.PerformanceMonitorEvent;

public final class CountedResponseEvent extends PerformanceMonitorEvent {
    
    private EventCounters counters;
    
    public CountedResponseEvent() {
        super(1);
        this.counters = new EventCounters();
    }
    
    public final EventCounters getCounters() {
        return counters;
    }
    
    @Override
    public final String getCsvString() {
        // Same column layout as the type 2 event: base fields, four counters, then the duration.
        return (super.getCsvString() + ","
                    + counters.toCsvString() + ","
                    + Long.toString(getDuration()));
    }
}
