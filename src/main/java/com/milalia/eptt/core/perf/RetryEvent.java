/*
 * Performance-monitor event of type PM_LIST_SYNC recording counters plus whether the operation
 * succeeded and whether it was retried. Both flags default to false. The CSV row appends the
 * counters, successful, retried and the duration, in that order, to the base fields.
 */
package com.milalia.eptt.core.perf;

import com.milalia.eptt.core.common.PerformanceMonitorEvent;
import com.milalia.eptt.core.common.PerformanceMonitorType;

public final class RetryEvent extends PerformanceMonitorEvent {

    private EventCounters counters;
    private boolean successful;
    private boolean retried;
    
    public RetryEvent() {
        super(PerformanceMonitorType.PM_LIST_SYNC);
        this.counters = new EventCounters();
    }
    
    public final EventCounters getCounters() {
        return counters;
    }
    
    public final void setSuccessful(boolean val) {
        this.successful = val;
    }
    
    public final void setRetried(boolean val) {
        this.retried = val;
    }
    
    @Override
    public final String getCsvString() {
        return (super.getCsvString() + ","
                    + counters.toCsvString() + ","
                    + Boolean.toString(successful) + ","
                    + Boolean.toString(retried) + ","
                    + Long.toString(getDuration()));
    }
}
