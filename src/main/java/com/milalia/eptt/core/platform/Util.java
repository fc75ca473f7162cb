/*
 * Supplies a millisecond clock and timers: a Timer subclass is scheduled with a delay in
 * milliseconds, can be queried or cancelled, and reports expiry through its expired method or the
 * registered Observer.
 */
package com.milalia.eptt.core.platform;

public interface Util {
    long getTimeMs();

    /**
     * Timer is the abstract class for a timer
     * scheduled through scheduleTimer
     */
    abstract class Timer {
        /**
         * Returned by toString; stays "Timer" unless a subclass sets it.
         */
        protected String name = "Timer";

        public abstract void expired();

        public String toString() {
            return name;
        }
    }

    interface Observer {
        void timerExpired(Timer timer);
    }

    void registerObserver(Observer observer);

    boolean scheduleTimer(Timer timer, long timeoutMs);

    boolean isTimerRunning(Timer timer);

    void cancelTimer(Timer timer);
}
