/*
 * Performance-monitor event of type PM_FLOOR_IDLE that combines counters with running sample
 * statistics. Callers feed samples through getStats and counts through getCounters. getCsvString
 * then writes the counters, three fixed values, and the average and maximum sample. The elapsed
 * value can be stored and read but is not part of the CSV row.
 */
package com.milalia.eptt.core.perf;

import com.milalia.eptt.core.common.PerformanceMonitorEvent;
import com.milalia.eptt.core.common.PerformanceMonitorType;

public final class ElapsedStatsEvent extends PerformanceMonitorEvent {

    private RunningStats stats;
    private EventCounters counters;
    private long elapsed;
    
    public ElapsedStatsEvent() {
        super(PerformanceMonitorType.PM_FLOOR_IDLE);
        this.stats = new RunningStats();
        this.counters = new EventCounters();
        this.elapsed = 0;
    }
    
    public final EventCounters getCounters() {
        return counters;
    }
    
    public final void setElapsed(long elapsed) {
        this.elapsed = elapsed;
    }
    
    public final RunningStats getStats() {
        return stats;
    }
    
    public final long getElapsed() {
        return elapsed;
    }
    
    @Override
    public final String getCsvString() {
        // The average is integer division of total by count, so a total of 250 over 3 samples
        // gives 83. With no samples the average stays -1 and the validity field is false.
        int average = -1;
        boolean avgValid = stats.count > 0;
        if (avgValid) {
            average = (int) (stats.total / stats.count);
        }
        
        return (super.getCsvString() + ","
                    + counters.toCsvString() + ","
                    + Boolean.toString(false) + ","
                    + Integer.toString(-1) + ","
                    + Integer.toString(0) + ","
                    + Boolean.toString(avgValid) + ","
                    + Integer.toString(average) + ","
                    + Integer.toString(stats.max));
    }
}
