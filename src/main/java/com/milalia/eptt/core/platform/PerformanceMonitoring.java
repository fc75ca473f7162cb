/*
 * Gives the core a single call, event, for passing each PerformanceMonitorEvent to the platform.
 */
package com.milalia.eptt.core.platform;

import com.milalia.eptt.core.common.PerformanceMonitorEvent;

public interface PerformanceMonitoring {
    void event(PerformanceMonitorEvent event);
}
