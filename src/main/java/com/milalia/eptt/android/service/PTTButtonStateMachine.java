/*
 * Keeps the logical PTT button state and turns button events into floor requests and releases on
 * call 0 of the CallManager. pressed and released do not act on the call directly: each schedules
 * one of two reusable Runnables on a Handler and cancels the other one still pending, so only the
 * most recent button event reaches the call. Floor events reported back (grant, deny, revoke,
 * idle, taken) update hasFloor and requestingFloor, and the Runnables check these flags so that a
 * request or release already in the desired state is not sent again. When the toggle setting is
 * active, one press-and-release latches the button, and a second release or a floor deny or revoke
 * unlatches it.
 */
package com.milalia.eptt.android.service;

import android.os.Handler;

import com.milalia.eptt.android.common.AndroidDevice;
import com.milalia.eptt.android.common.RealVoice;
import com.milalia.eptt.core.api.Call;
import com.milalia.eptt.core.api.CallManager;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.jcommon.Debugger;

/**
 * Tracks the PTT button state and turns presses and releases into
 * debounced floor requests and releases on the current call.
 */
public class PTTButtonStateMachine {

	private final static String TAG = "PTTBSM";

	/**
	 * How long the button must be held while an emergency call is not yet
	 * delivered before the listener is told about the hold.
	 */
	private static final long FLOOR_REQ_DEBOUNCE_EMERGENCY_DELAY = 2000L;

	/**
	 * Default delay for floor requests
	 */
	private static final long FLOOR_REQ_DEBOUNCE_DELAY = 100L;
	
	/**
	 * A press within this window cancels the pending release, so the floor is kept without being
	 * released and requested again.
	 */
	private static final long FLOOR_REL_DEBOUNCE_DELAY = 500L;
	
	public enum PTTButtonState {
		PRESSED,
		RELEASED
	};
	
	private PTTButtonState state = PTTButtonState.RELEASED;
	private CoreService serv = null;
	/**
	 * Used only in toggle mode: it is true once the first release has been absorbed while the
	 * state stays PRESSED, and the next release, deny or revoke clears it and releases the button.
	 */
	private boolean lockActionTriggered = false;

	private Listener listener = null;
	
	/**
	 * Each Runnable instance is reused, which lets handler.removeCallbacks cancel exactly the
	 * pending request or release.
	 */
	private FloorDebouncer floorRequester = new FloorDebouncer(true);
	private FloorDebouncer floorReleaser = new FloorDebouncer(false);
	/**
	 * new Handler() binds to the Looper of the thread that builds this object, so both Runnables
	 * run on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * 0 means no press has been seen since the last release. It is set only on the first pressed
	 * call, so repeated pressed calls during one hold can measure how long the button has been
	 * held.
	 */
	private long keyDownTime;
	private RealVoice voice;
	private boolean hasFloor = false;
	private boolean requestingFloor = false;
	private CallManager cm;
	
	/**
	 * setListener must be called before any button or call event, since those paths call the
	 * listener.
	 */
	PTTButtonStateMachine(CoreService serv, CallManager cm, RealVoice voice) {
		this.serv = serv;
		this.cm = cm;
		this.voice = voice;
	}
	
	void setListener(Listener l) {
		this.listener = l;
	}
	
	public PTTButtonState getState() {
		return state;
	}
	
	/**
	 * Only while inCall is true does a press schedule a floor request; the listener is told about
	 * the press either way.
	 */
	private boolean inCall = false;
	void callStart() {
		inCall = true;
	}

	/**
	 * Pending request and release Runnables are cancelled so that neither acts on the call that
	 * just ended. In toggle mode a latched button is forced back to RELEASED and the listener is
	 * told; otherwise state is left as it is.
	 */
	void callEnded() {
		Configuration config = serv.getConfig();
		// lock is true only when the device check returns false, a configuration exists and
		// pttToggle.use is set.
		boolean lock = (!AndroidDevice.isSonim() && config != null) ? config.pttToggle.use : false;
		inCall = false;
		handler.removeCallbacks(floorRequester);
        handler.removeCallbacks(floorReleaser);
		if (lock && state == PTTButtonState.PRESSED) {
            hasFloor = false;
            requestingFloor = false;
			lockActionTriggered = false;
            state = PTTButtonState.RELEASED;
            listener.pttButtonReleased();
		}
	}
	
	public void floorRequest() {
		requestingFloor = true;
	}
	
	void floorGrant() {
		hasFloor = true;
		requestingFloor = false;
	}
	
	void floorTaken() {
		hasFloor = false;
	}
	
	void floorIdle() {
		hasFloor = false;
		voice.playFloorIdle();
	}
	
	/**
	 * In toggle mode with the button latched, the first deny only arms lockActionTriggered; the
	 * next release or deny then unlatches. For example, press, then deny, then release returns the
	 * state to RELEASED on that release.
	 */
	void floorDeny() {
		hasFloor = false;
		requestingFloor = false;
		voice.playFloorDeny();
		Configuration config = serv.getConfig();
        boolean lock = (!AndroidDevice.isSonim() && config != null) ? config.pttToggle.use : false;
		if (lock && state == PTTButtonState.PRESSED) {
		    if (lockActionTriggered) {
		    	lockActionTriggered = false;
		    	state = PTTButtonState.RELEASED;
		    	Debugger.i(TAG, "unlock change detected");
		    	listener.pttButtonReleased();
		    } else {
		    	lockActionTriggered = true;
		    }
		}
	}
	
	void floorRevoke() {
		hasFloor = false;
		requestingFloor = false;
		voice.playFloorRevoke();
		Configuration config = serv.getConfig();
		boolean lock = (!AndroidDevice.isSonim() && config != null) ? config.pttToggle.use : false;
		if (lock && state == PTTButtonState.PRESSED) {
		    if (lockActionTriggered) {
		    	lockActionTriggered = false;
		    	state = PTTButtonState.RELEASED;
		    	Debugger.i(TAG, "unlock change detected");
		    	listener.pttButtonReleased();
		    } else {
		    	lockActionTriggered = true;
		    }
		}
	}
	
	public void pressed() {
		pressed(true);
	}
	
	public void pressed(boolean debounce) {
		boolean change = state != PTTButtonState.PRESSED;
		boolean isEmergencyCallDeliveryComplete = serv.isEmergencyCallDeliveryComplete();

		// Reset by released and resetKeyDownTime, so the hold time always counts from the first
		// pressed call of the current hold.
		if (keyDownTime <= 0) {
		    keyDownTime = System.currentTimeMillis();
		}

		Debugger.i(TAG, "PTT key pressed"
				+ " debounce=" + debounce
				+ ", change=" + change
				+ ", " + isEmergencyCallDeliveryComplete
				+ ", " + keyDownTime);
		
		// While emergency call delivery is incomplete the state stays RELEASED, so every repeated
		// pressed call reaches here. With keyDownTime at 0 ms, a call at 1500 ms does nothing, and
		// calls at 2100 ms and later each fire pttButtonHeldInEmergency.
		if (change) {
			if (isEmergencyCallDeliveryComplete) {
			    Debugger.i(TAG, "change detected");
				this.state = PTTButtonState.PRESSED;
				
				if (inCall) {
					Debugger.i(TAG, "inCall floorRequest");
					// Cancelling the pending release means a release followed quickly by a press
					// keeps the floor and sends no release.
					handler.removeCallbacks(floorReleaser);
					if (debounce) {
	                    // Without debounce the request is still posted, so it runs asynchronously
	                    // on the handler thread rather than inside this call.
	                    handler.postDelayed(floorRequester, FLOOR_REQ_DEBOUNCE_DELAY);
					} else {
					    handler.post(floorRequester);
				    }
				}
				
				listener.pttButtonPressed();
			} else if(!isEmergencyCallDeliveryComplete && keyDownTime > 0 &&
			        (System.currentTimeMillis() - keyDownTime) > FLOOR_REQ_DEBOUNCE_EMERGENCY_DELAY)
			    listener.pttButtonHeldInEmergency();
		}
	}
	
	public void released() {
		released(true);
	}
	
	/**
	 * keyDownTime is cleared on every release, even when the state does not change.
	 */
	public void released(boolean debounce) {
		Debugger.i(TAG, "PTT key released, debounce=" + debounce);
		Configuration config = serv.getConfig();
		boolean lock = (!AndroidDevice.isSonim() && config != null) ? config.pttToggle.use : false;
		boolean change = state != PTTButtonState.RELEASED;
		boolean doCore = false;

		keyDownTime = 0;
		
		if (change) {
			// In toggle mode the first release leaves the state PRESSED and only arms the latch. A
			// second press changes nothing, because state is already PRESSED, and the second
			// release unlatches and schedules the floor release.
			if (lock) {
				if (!lockActionTriggered) {
					lockActionTriggered = true;
				} else {
					lockActionTriggered = false;
					state = PTTButtonState.RELEASED;
					doCore = true;
					Debugger.i(TAG, "unlock change detected");
					listener.pttButtonReleased();
				}
			} else {
			    Debugger.i(TAG, "change detected");
				state = PTTButtonState.RELEASED;
		        doCore = true;
				listener.pttButtonReleased();
			}
		} 
		
		// Runs only when the state actually became RELEASED: it cancels any pending request before
		// the release is scheduled.
		if (doCore) {
			handler.removeCallbacks(floorRequester);
			if (debounce) {
			    handler.postDelayed(floorReleaser, FLOOR_REL_DEBOUNCE_DELAY);
			} else {
			    handler.post(floorReleaser);
		    }
		}
	}
	
	private class FloorDebouncer implements Runnable {
	    private boolean request;
	    
	    public FloorDebouncer(boolean request) {
	        this.request = request;
	    }
	    
        @Override
        public void run() {
            Call call = null;
            // Sends a request only when the floor is not already held. requestingFloor is set only
            // if call 0 exists.
            if (request && !hasFloor) {
                Debugger.i(TAG, "Requesting Floor");
                call = cm.getCall(0);
    			if (call != null) {
    			    requestingFloor = true;
    				call.floorRequest();
    			}
    		} else if (!request && (hasFloor || requestingFloor)) {
                Debugger.i(TAG, "Releasing Floor");
                requestingFloor = false;
    			call = cm.getCall(0);
    			if (call != null) {
    				call.floorRelease();
    			}
    		} else {
                Debugger.i(TAG, "Floor already in desired state " + request + "==" + hasFloor + "/" + requestingFloor);
    		}
        }
	}
	
	/**
	 * Clearing keyDownTime makes the next press restart the emergency hold timer.
	 */
	void resetKeyDownTime() {
		keyDownTime = 0;
	}
	
	interface Listener {
		boolean pttButtonPressed();
		void pttButtonHeldInEmergency();
		void pttButtonReleased();
	}
}
