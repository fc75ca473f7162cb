/*
 * Performance-monitor event of type PM_NETWORK_FAILURE carrying three integers, each 0 until its
 * setter is called. The CSV row appends first, second and third, in that order, to the base
 * fields, with no counters or duration.
 */
package com.milalia.eptt.core.perf;

import com.milalia.eptt.core.common.PerformanceMonitorEvent;
import com.milalia.eptt.core.common.PerformanceMonitorType;

public final class TripleValueEvent extends PerformanceMonitorEvent {

    private int first;
    private int second;
    private int third;
    
    public TripleValueEvent () {
        super(PerformanceMonitorType.PM_NETWORK_FAILURE);
        
        this.first = 0;
        this.second = 0;
        this.third = 0;
    }
    
    public final void setFirst(int first) {
        this.first = first;
    }
    
    public final void setSecond(int second) {
        this.second = second;
    }
    
    public final void setThird(int third) {
        this.third = third;
    }
    
    @Override
    public final String getCsvString() {
        return (super.getCsvString() + ","
                    + Integer.toString(first) + ","
                    + Integer.toString(second) + ","
                    + Integer.toString(third));
    }
}
