/*
 * Performance-monitor event of type PM_FLOOR_TAKEN with no extra fields; its CSV row is exactly
 * the base class's row.
 */
package com.milalia.eptt.core.perf;

import com.milalia.eptt.core.common.PerformanceMonitorEvent;
import com.milalia.eptt.core.common.PerformanceMonitorType;

public final class PlainEvent extends PerformanceMonitorEvent {

    public PlainEvent() {
        super(PerformanceMonitorType.PM_FLOOR_TAKEN);
    }
    
    @Override
    public final String getCsvString() {
        return super.getCsvString();
    }
}
