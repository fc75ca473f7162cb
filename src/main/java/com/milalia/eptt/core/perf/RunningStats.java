/*
 * Accumulates a sample count, a sum and a maximum that starts at 0. ElapsedStatsEvent reads the
 * package-private count, total and max directly to build its average and peak columns.
 */
package com.milalia.eptt.core.perf;

public final class RunningStats {
    
    int count;
    
    private long lastSample;
    private int lastIndex;
    
    long total;
    int max;
    
    public RunningStats() {
        count = 0;
        lastSample = 0;
        lastIndex = 0;
        total = 0;
        max = 0;
    }
    
    public final void addSample(int time) {
        if (time>max) {
            max=time;
        }

        count++;
        total += time;
    }
    
}
