/*
 * Performance-monitor event of type PM_IDLE_REGISTER holding counters, a flag and an integer code.
 * The flag stays false and the code stays -1 until setFlagged and setCode run. The CSV row appends
 * the four counter values, the flag, the code and the duration to the base fields.
 */
package com.milalia.eptt.core.perf;

import com.milalia.eptt.core.common.PerformanceMonitorEvent;
import com.milalia.eptt.core.common.PerformanceMonitorType;

public final class StartupEvent extends PerformanceMonitorEvent {
    
    private EventCounters counters;
    private boolean flagged;
    private int code;
    
    public StartupEvent() {
        super(PerformanceMonitorType.PM_IDLE_REGISTER);
        this.counters = new EventCounters();
        this.flagged = false;
        this.code = -1;
    }
    
    public final EventCounters getCounters() {
        return counters;
    }
    
    public final void setCode(int code) {
        this.code = code;
    }
    
    public final void setFlagged(boolean b) {
        this.flagged = b;
    }
    
    @Override
    public final String getCsvString() {
        return (super.getCsvString() + ","
                    + counters.toCsvString() + ","
                    + Boolean.toString(flagged) + ","
                    + Integer.toString(code) + ","
                    + Long.toString(getDuration()));
    }
    
}
