/*
 * Performance-monitor event of type PM_NETWORK_CHANGE whose CSV row adds a flag and then an index
 * to the base fields. The constructor starts them at false and -1.
 */
package com.milalia.eptt.core.perf;

import com.milalia.eptt.core.common.PerformanceMonitorEvent;
import com.milalia.eptt.core.common.PerformanceMonitorType;

public final class IndexedFlagEvent extends PerformanceMonitorEvent {

    private boolean flag;
    private int index;
    
    public IndexedFlagEvent() {
        super(PerformanceMonitorType.PM_NETWORK_CHANGE);
        
        this.flag = false;
        this.index = -1;
    }
    
    @Override
    public final String getCsvString() {
        return (super.getCsvString() + ","
                    + Boolean.toString(flag) + ","
                    + Integer.toString(index));
    }
}
