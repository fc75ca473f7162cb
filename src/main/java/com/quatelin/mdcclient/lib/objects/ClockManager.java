package com.quatelin.mdcclient.lib.objects;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.interfaces.ClockListener;
import com.quatelin.mdcclient.lib.utils.AppClock;

import java.util.Date;

/**
 * A discrete class to update in 1 second intervals several clocks
 * in the respective screen classes
 *
 */
public class ClockManager {
    /**
     * Whichever register method runs first creates the instance. The constructor starts the clock
     * thread, so ticking begins at the first registration.
     */
    static private ClockManager     m_Instance;
    private ClockListener           m_LeftPanelClock = null;
	private ClockListener           m_StatusBarClock = null;
	private ClockListener           m_VIMAClock = null;
	private ClockListener           m_NextStopClock = null;
	private Date                    m_CurrentDateTime;
	private boolean                 m_Kill = false;
	private Thread                  m_ClockThread;

	private ClockManager() {
        // Uses the server-synchronized clock when the time has been synchronized and the device
        // clock otherwise. run() makes the same choice on every tick.
        if (MainAnchorPoint.getAnchor().isTimeSynchronizedWithServer()) {
            m_CurrentDateTime = new Date(AppClock.getCurrentMiliseconds());
        }
        else {
            m_CurrentDateTime = new Date(System.currentTimeMillis());
        }
        
		m_ClockThread = new ClockThread();
		m_ClockThread.start();
    }

    /**
     * Register a left panel clock with the clock manager
     * 
     * @param listener
     *            ClockListener to update once per second
     * @return boolean - true if it was able to register the clock
     *         successfully
     */
    static public boolean registerLeftPanelClock(ClockListener listener) {
        if (m_Instance == null) {
            m_Instance = new ClockManager();
        }
        // Each slot holds one listener, so registering again replaces the previous one. This
        // method always returns true.
        m_Instance.m_LeftPanelClock = listener;
        return true;
    }

	/**
	 * Register a status bar clock with the clock manager
	 * 
	 * @param listener
	 *            ClockListener to update once per second
	 * @return boolean - true if it was able to register the clock
	 *         successfully
	 */
	static public boolean registerStatusBarClock(ClockListener listener) {
		// If there is no clock manager created yet
		if (m_Instance == null) {
			m_Instance = new ClockManager();
		}
		m_Instance.m_StatusBarClock = listener;
		return true;
	}

	/**
	 * Register a vima  clock with the clock manager
	 * 
	 * @param listener
	 *            ClockListener to update once per second
	 * @return boolean - true if it was able to register the clock
	 *         successfully
	 */
	static public boolean registerVIMAClock(ClockListener listener) {
		// If there is no clock manager created yet
		if (m_Instance == null) {
			m_Instance = new ClockManager();
		}
		m_Instance.m_VIMAClock = listener;
		return true;
	}

	
	
	/**
	 * Register a next stop clock with the clock manager
	 * 
	 * @param listener
	 *            ClockListener to update once per second
	 * @return boolean - true if it was able to register the clock
	 *         successfully
	 */
	static public boolean registerNextStopClock(ClockListener listener) {
		// If there is no clock manager created yet
		if (m_Instance == null) {
			m_Instance = new ClockManager();
		}
		m_Instance.m_NextStopClock = listener;
		return true;
	}

	
	
	
	/**
	 * Thread class for the clock manager
	 * 
	 *
	 */
	private class ClockThread extends Thread {
		// Update each clock, then sleep one second
		public void run() {
			Thread.currentThread().setName("ClockManager");
			while (m_Kill == false) {
				// Refresh the current time, then call onClockUpdate() for each registered clock
				if (MainAnchorPoint.getAnchor().isTimeSynchronizedWithServer()) {
                    // The same Date object is updated in place and passed to every listener. A
                    // listener that keeps the reference will see it change on the next tick.
                    m_CurrentDateTime.setTime(AppClock.getCurrentMiliseconds());
				}
				else {
                    m_CurrentDateTime.setTime(System.currentTimeMillis());
				}
				
				// Empty slots are skipped. Listeners are called in this fixed order on the clock
				// thread.
				if (m_LeftPanelClock != null) {
					m_LeftPanelClock.onClockUpdate(m_CurrentDateTime);
				}
				if (m_StatusBarClock != null) {
					m_StatusBarClock.onClockUpdate(m_CurrentDateTime);
				}
				if (m_VIMAClock != null) {
					m_VIMAClock.onClockUpdate(m_CurrentDateTime);
				}
				if (m_NextStopClock != null) {
					m_NextStopClock.onClockUpdate(m_CurrentDateTime);
				}
				
				try {
					// The sleep comes after the listener calls, so a slow listener stretches each
					// cycle beyond one second.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// Just mark that the sleep operation was interrupted
					if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0) {
						RMLogger.getInstance().log(this, "clock sleep interrupted!",
								RMLogger.DEBUG_CAT_WARN);
					}
				}
			}
		}
	}
}
