/*
 * Performance-monitor event of type PM_CALL_END with counters and an integer index. getCsvString
 * appends the four counter values and then the index to the base fields, and writes no duration.
 */
package com.milalia.eptt.core.perf;

import com.milalia.eptt.core.common.PerformanceMonitorEvent;
import com.milalia.eptt.core.common.PerformanceMonitorType;

public final class IndexedCounterEvent extends PerformanceMonitorEvent {

    private EventCounters counters = new EventCounters();
    /**
     * -1 is the value written for the index when setIndex has not been called.
     */
    private int index = -1;
    
    public IndexedCounterEvent() {
        super(PerformanceMonitorType.PM_CALL_END);
    }
    
    public final EventCounters getCounters() {
        return counters;
    }
    
    public final void setIndex(int index) {
        this.index = index;
    }
    
    @Override
    public final String getCsvString() {
        return (super.getCsvString() + ","
                    + counters.toCsvString() + ","
                    + Integer.toString(index));
    }
}
