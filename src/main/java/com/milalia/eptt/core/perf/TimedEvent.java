/*
 * Performance-monitor event of type PM_DOWNTIME that measures its own interval with the supplied
 * timer instead of using the base duration. start records the current time and sets stopTime to
 * the same value, so a row written while the event is still running reports 0. stop records the
 * end time, and the CSV row appends stopTime minus startTime.
 */
package com.milalia.eptt.core.perf;

import com.milalia.eptt.core.common.PerformanceMonitorEvent;
import com.milalia.eptt.core.common.PerformanceMonitorType;
import com.milalia.eptt.core.platform.Util;

public final class TimedEvent extends PerformanceMonitorEvent {

    private long startTime;
    private long stopTime;
    private Util timer;
    private boolean running;
    
    public TimedEvent(Util timer) {
        super(PerformanceMonitorType.PM_DOWNTIME);
        
        this.timer = timer;
        this.startTime = 0;
        this.stopTime = 0;
    }
    
    public final void start() {
        running = true;
        
        startTime = timer.getTimeMs();
        
        stopTime = startTime;
    }
    
    public final void stop() {
        stopTime = timer.getTimeMs();
        running = false;
    }
    
    public final boolean isRunning() {
        return running;
    }
    
    @Override
    public final String getCsvString() {
        return (super.getCsvString() + ","
                    + Long.toString(stopTime - startTime));
    }
}
