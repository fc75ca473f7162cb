package com.quatelin.mdcclient.lib.tasks;

import com.quatelin.mdcclient.external.ptt.eschat.ESChatBridge;
import com.quatelin.mdcclient.media.MediaManager;

/**
 * This task places a silent covert PTT call to a contact and
 * keeps requesting the floor for as long as the call lasts.
 * 
 *
 */
public class PTTCovertAlarmTask extends AsyncTaskImpl  {
	
	private String m_Contact;
	
	/**
	 * Creates a covert alert task for a particular
	 * PTT group.  
	 * @param contact PTT group to call
	 */
	public PTTCovertAlarmTask(String contact) {
		this.m_Contact = contact;
	}

	@Override
	public void onPreExecute() {
		
		// The microphone is opened and audio muted before the call starts. onPostExecute reverses
		// both.
		MediaManager.getInstance().openMicrophone();
		MediaManager.getInstance().muteAudio();
		
		//Force PTT into the first transmit mode on entry to 
		//covert alarm
		ESChatBridge.getInstance().setFloorGranted(false);
		ESChatBridge.getInstance().startCovertCall( new String[]{m_Contact} );
	}
	
	@Override
	public void run() throws Exception {

		// The loop ends as soon as isInCovertCall() is false, so the first check is delayed 500 ms
		// after startCovertCall().
		Thread.sleep(500);
		while(ESChatBridge.getInstance().isInCovertCall()) {
			
			// Request the floor whenever it is not granted
			if(!ESChatBridge.getInstance().isFloorGranted()) {
				ESChatBridge.getInstance().getCall().floorRequest();
			}
			// The floor state is polled every 200 ms while the call lasts.
			Thread.sleep(200);
		}
	}
	
	@Override
	public void onPostExecute(Void result) {
		
		MediaManager.getInstance().closeMicrophone();
		MediaManager.getInstance().unmuteAudio();
	}

}
