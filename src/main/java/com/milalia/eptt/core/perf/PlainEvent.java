package com.milalia.eptt.core.perf;

import com.milalia.eptt.core.common.PerformanceMonitorEvent;

/**
 * Type 6 event whose CSV holds only the base fields.
 */
public final class PlainEvent extends PerformanceMonitorEvent {

    public PlainEvent() {
        super(6);
    }
    
    @Override
    public final String getCsvString() {
        return super.getCsvString();
    }
}
