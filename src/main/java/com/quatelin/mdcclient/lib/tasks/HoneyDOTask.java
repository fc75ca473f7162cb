/*
 * Handles a remote login or logout command, chosen by the section number given to the constructor.
 * Section 6 parses driver ID, PIN, PIN type and vehicle from the header text, section 5 requests a
 * logout, and any other value does nothing. run calls execute, which performs a logout at once but
 * only logs a login. The login itself happens in onPostExecute, which opens a login pane with the
 * parsed values.
 */
package com.quatelin.mdcclient.lib.tasks;

import android.os.Looper;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.containers.panes.LoginPane;


public class HoneyDOTask extends AsyncTaskImpl {
	
	private String m_PINData,
					m_PIN,
					m_PINType,
					m_ID,
					m_Vehicle;
	private boolean m_Login,
					m_Logout;
	/**
	 * Positions in the header text after it is split on the (char)7 separator. The ZUBFIELD values
	 * below are positions within the PIN data subfield after it is split on a tab.
	 */
	private static final int SUBFIELD_ID	 	  = 0;
	private static final int SUBFIELD_PIN_DATA 	  = 1;
	private static final int SUBFIELD_VEHICLE 	  = 2;
	private static final int ZUBFIELD_PIN 	  	  = 0;
	private static final int ZUBFIELD_PIN_TYPE 	  = 1;
	
	public HoneyDOTask(int honeyDoSection, String hdrSpecifics) {
		// section 6: remote login, section 5: remote logout
		if (honeyDoSection == 6) {
			RMLogger l = RMLogger.getInstance();
			String [] hdrSpecificsSubfields = StringHelpers.split(hdrSpecifics, (char)7, false);
			// Exactly three subfields, and then exactly two PIN data parts, are required. For
			// example, an ID, "1234\tA" and a vehicle yield PIN "1234" and type "A". Any other
			// count logs a format error and leaves m_Login false.
			if (hdrSpecificsSubfields.length == 3) {
				m_ID = hdrSpecificsSubfields[SUBFIELD_ID];
				m_PINData = hdrSpecificsSubfields[SUBFIELD_PIN_DATA];
				m_Vehicle = hdrSpecificsSubfields[SUBFIELD_VEHICLE];
				String [] pinDataZubfields = StringHelpers.split(m_PINData, '\t', false);
				if (pinDataZubfields.length == 2) {
					m_PIN = pinDataZubfields[ZUBFIELD_PIN];
					m_PINType = pinDataZubfields[ZUBFIELD_PIN_TYPE];
					// The PIN type is stored on the anchor already in the constructor, before the
					// task runs. The log line masks the PIN.
					MainAnchorPoint.getAnchor().setAuthPINType(m_PINType);
					l.f(this, "Driver ID= " + m_ID + "; Driver PIN/Type= ****/" + m_PINType + "; Vehicle ID= " + m_Vehicle);
					m_Login = true;
				} else {
					if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_CATASTROPHIC) != 0) {   
						RMLogger.getInstance().log(this, "Improper message format: " + pinDataZubfields.length + " PIN data subfields", Long.MIN_VALUE);
					}
					m_Login = false;
				}
			} else {
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_CATASTROPHIC) != 0) {   
					RMLogger.getInstance().log(this, "Improper message format: " + hdrSpecificsSubfields.length + " subfields", Long.MIN_VALUE);
				}
				m_Login = false;
			}
			
		} else if (honeyDoSection == 5) {
			m_Logout = true;
		}
	}
	
	private void execute() throws Exception {
		RMLogger l = RMLogger.getInstance();
		MainAnchorPoint anchor = MainAnchorPoint.getAnchor();
		
		//  Is this thread the mainThread?
		Boolean isMainThread = Looper.getMainLooper().getThread() == Thread.currentThread();
		l.f(this, "This thread is the mainThread: " + isMainThread);
				
		if (m_Login) {
			l.f(this, "Executing remote login: " + m_ID + " - ****/" + m_PINType + " - " + m_Vehicle);

		} else if (m_Logout) {
			l.f(this, "Executing remote logout.");
			anchor.setRemoteLogout(true);			
			anchor.exitApplication();
			// Cleared so that a later execute call on this object does not exit again.
			m_Logout = false;
		}
	}

	@Override
	public void run() throws Exception {
		execute();
	}
	
	@Override
	protected void onPostExecute(Void v) {
		super.onPostExecute(v);
		if (m_Login) {
			LoginPane loginPane = new LoginPane();
			UIController.getInstance().show(loginPane);
			loginPane.login(m_ID, m_PIN, m_Vehicle); 
			// Cleared after the login call so that a later onPostExecute does not open another
			// login pane.
			m_Login = false;
		}
	}

}
