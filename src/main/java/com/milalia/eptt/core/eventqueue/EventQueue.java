/*
 * Runs a single-consumer event loop. Any thread calls enqueue, which timestamps the event, appends
 * it to the shared events Vector and wakes the thread executing run. run removes events in FIFO
 * order and calls process on each outside the lock. Timer expiries from Util are wrapped in
 * TimerEvents by the observer registered in the constructor, so timer work also runs on the queue
 * thread. In test mode enqueue processes the event at once on the caller's thread. A
 * KeyInvalidException thrown by process stops the loop, goes to the ErrorHandler with code 1 and
 * sets DIED, after which enqueue drops events.
 */
package com.milalia.eptt.core.eventqueue;

import com.milalia.eptt.core.control.CoreMain;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.voiceprivacy.KeyInvalidException;

import java.util.Vector;

/*****************************************************************************************
 * EventQueue.java
 * 
 * This class handles the queueing and processing of events for the system.
 * 
 ****************************************************************************************/

public final class EventQueue implements Runnable {
    
    // The current state of the event queue
    enum State {
        /**
         * STARTUP until run begins, RUNNING while the loop runs, DIED after an interrupted wait or
         * a KeyInvalidException; only DIED makes enqueue drop events.
         */
        STARTUP,
        RUNNING,
        DIED,
    }

    // The current state of the queue
    private State                     state;
    
    // When set, events are processed immediately on the caller's thread
    private boolean                   testMode;
    // Handler for fatal errors associated with this queue
    private ErrorHandler              handler = null;
    // All events are queued in here
    private Vector                    events = new Vector();
    // Observer for timer events
    private TimerObserver             timerObserver = new TimerObserver();
    
    /**
     * Clock for the enqueue timestamps and the delay check in run, and the source of timer
     * callbacks.
     */
    private Util util = null;
    
    /**
     * Listener for handling fatal error for the Event Queue
     */
    public interface ErrorHandler {
        public void onError(int code, String msg);
    }
    
    // Queued event that fires an expired timer
    final class TimerEvent extends QueuedEvent {

        private Util.Timer timer;

        public TimerEvent(Util.Timer timer) {
            this.timer = timer;
        }
        
        public final void process() {
            timer.expired();
        }
    }
    
    public abstract static class QueuedEvent {
        /**
         * Stamped by enqueue from util.getTimeMs. run subtracts it from the dequeue time and logs
         * events that waited over 1000 ms; an event enqueued at 5000 and dequeued at 6200 logs
         * 1200 ms. It is not set in test mode.
         */
        public long enqueueTimeMs;
        public abstract void process();
        
        public QueuedEvent() {
        }
    }
    
    final class TimerObserver implements Util.Observer {
        
        private EventQueue queue;
        
        private TimerObserver() {
            queue = EventQueue.this;
        }
        
        public final void timerExpired(Util.Timer timer) {
            Debug.debug1(Debug.DEBUG, "EQ: timerExpired: ", timer);
            // Defers timer.expired() to the queue thread instead of running it inside this
            // callback.
            queue.enqueue(queue.new TimerEvent(timer));
        }
    }

    public EventQueue(Util util, boolean testMode) {
        state = State.STARTUP;
        this.util = util;
        util.registerObserver(timerObserver);
        this.testMode = testMode;
    }

    public final void setHandler(ErrorHandler handler) {
        this.handler = handler;
    }

    public final void enqueue(QueuedEvent event) {
        // Test mode skips the state check, the timestamp and the queue entirely.
        if (testMode) {
            event.process();
            return;
        }
        if (state == State.DIED) {
            Debug.debug0(Debug.ERROR, "EQ: EventQueue died");
            return;
        }
        synchronized (events) {
            // Timestamp, append and notifyAll share the lock, so a run loop waiting on events
            // wakes and sees the new element.
            event.enqueueTimeMs = util.getTimeMs();
            events.addElement(event);
            events.notifyAll();
        }
    }

    /**
     * Drops every queued event except a CoreMain.StartTask. If several are queued, only the last
     * one found is kept; it is re-added and run is woken.
     */
    public final void pruneQueue(boolean isLoginCancel) {
        synchronized (events) {
            QueuedEvent startTask = null;
                while (!events.isEmpty()) {
                    QueuedEvent event = (QueuedEvent) events.firstElement();
                    if (event instanceof CoreMain.StartTask)
                        startTask = event;
                    events.remove(event);
                }

                if (startTask != null) {
                    events.addElement(startTask);
                    events.notifyAll();
                }
        }
    }

    /**
     * Rows are name/value pairs: a header row with a null value, then State, TestMode and
     * QueueSize, then one row per queued event in queue order. Two queued events give six rows.
     */
    public final String[][] dumpState() {
        synchronized (events) {
        int queue_size = events.size();
        String[][] res = new String[queue_size + 4][2];
        
        res[0][0] = "EventQueue";
        res[0][1] = null;
        res[1][0] = "State";
        res[1][1] = state + "";
        res[2][0] = "TestMode";
        res[2][1] = testMode + "";
        res[3][0] = "QueueSize";
        res[3][1] = Integer.toString(queue_size);
        for (int i = 0; i < queue_size; i++) {
            QueuedEvent e = (QueuedEvent) events.elementAt(i);
            res[i + 4][0] = "Event " + i;
            res[i + 4][1] = e.toString();  
        }
        
        return res;
        }
    }

    public final void run() 
    {
	    Debug.debug0(Debug.DEBUG, "EQ: start"); 
	    state = State.RUNNING;
        QueuedEvent event = null;
        try {
            while (state == State.RUNNING) {
                while (events.isEmpty()) {
                    synchronized (events) {
                        // Rechecking under the lock avoids waiting after an event was added
                        // between the unlocked isEmpty and taking the lock. It also leaves once
                        // the state is no longer RUNNING.
                        if (state != State.RUNNING || !events.isEmpty())
                           break;
                        try {
                            events.wait();
                        } catch (InterruptedException ie) {
                            Debug.debug1(Debug.ERROR, "EQ: ", ie.toString());
                            // DIED ends both the inner wait loop and the outer loop, so run
                            // returns.
                            state = State.DIED;
                        }
                    }
                }
                while (!events.isEmpty()) {
                    synchronized (events) {
                        // Only removal holds the lock; process runs outside it, so other threads
                        // can keep enqueueing meanwhile.
                        event = (QueuedEvent) events.firstElement();
                        events.removeElement(event);
                    }
                    long stuckTimeMs = util.getTimeMs() - event.enqueueTimeMs;
                    if (stuckTimeMs > 1000) {
                        Debug.debug3(Debug.ERROR, "EQ: took ", stuckTimeMs, "ms to call process on event ", event);
                    }
                    event.process();
                }
            } 
        } catch (KeyInvalidException keyEx) {
            // event is the last one dequeued, which is the one whose process threw.
            String eventStr = event != null ? event.toString() : "";
            Debug.debug3(Debug.ERROR, "EQ: run KIE: ", keyEx.toString()," for ", eventStr);
            keyEx.printStackTrace();
            handler.onError(1, keyEx.toString());
            state = State.DIED;
        }
	    Debug.debug0(Debug.DEBUG, "EQ: Exiting");
    }
}
