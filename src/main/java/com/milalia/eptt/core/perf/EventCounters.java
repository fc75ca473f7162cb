/*
 * Holds four int tallies (attempts, successes, failures, bytes), each starting at zero and changed
 * only through the methods below. toCsvString emits them comma-separated in that fixed order, and
 * the events' CSV column layout depends on that order.
 */
package com.milalia.eptt.core.perf;

public final class EventCounters {
    
    private int attempts;
    private int successes;
    private int failures;
    private int bytes;
    
    public EventCounters() {
        attempts = 0;
        successes = 0;
        failures = 0;
        bytes = 0;
    }
    
    public final String toCsvString() {
        return (Integer.toString(attempts) + ","
                    + Integer.toString(successes) + ","
                    + Integer.toString(failures) + ","
                    + Integer.toString(bytes));
    }
    
    public final void addBytes(int val) {
        bytes += val;
    }
    
    public final void incrementAttempts() {
        attempts++;
    }
    
    public final void incrementSuccesses() {
        successes++;
    }
    
    public final void incrementFailures() {
        failures++;
    }
    
    public final void incrementBytes() {
        bytes++;
    }

}
