package com.milalia.eptt.core.perf;

import com.milalia.eptt.core.common.PerformanceMonitorEvent;

public final class IndexedFlagEvent extends PerformanceMonitorEvent {

    private boolean flag;
    private int index;
    
    public IndexedFlagEvent() {
        super(9);
        
        this.flag = false;
        this.index = -1;
    }
    
    @Override
    public final String getCsvString() {
        // Columns are the base fields, the flag, then the index; the defaults print false and -1.
        return (super.getCsvString() + ","
                    + Boolean.toString(flag) + ","
                    + Integer.toString(index));
    }
}
