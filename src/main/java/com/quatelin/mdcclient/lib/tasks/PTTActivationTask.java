package com.quatelin.mdcclient.lib.tasks;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.external.ptt.eschat.ESChatBridge;
import com.quatelin.mdcclient.ui.UIController;

/**
 * This task activates PTT with the given activation code. It is best to
 * start this task asynchronously so that other processing may continue
 * while it is activating. Activation is retried until the client reports
 * itself activated or the retry window expires.
 * 
 */
public class PTTActivationTask extends AsyncTaskImpl {
	
	private String m_ActivationCode;
	private long m_Time;
	
	/**
	 * Initializes the activation task with the
	 * activation code specific for the
	 * profile of this device. 
	 * @param activationCode activation code
	 */
	public PTTActivationTask(String activationCode) {
		super("Activating PTT...", true);
		
		m_ActivationCode = activationCode;
		m_Time = System.currentTimeMillis();
	}

	@Override
	public void run() throws Exception {

		// The window in ms is TTL × retry limit × 1000. For example, 30 × 3 × 1000 = 90000 ms.
		int ttl = MainAnchorPoint.getAnchor().getConfigData().getTTL() * 
		  MainAnchorPoint.getAnchor().getConfigData().getRetryLimit() * 1000;
		String activationCode = this.m_ActivationCode;

		// With a null or empty code, nothing is attempted and no dialog is shown.
		if(activationCode != null && !activationCode.equals("")) {
		
			// Keep trying until activated or the retry window has passed
			while(m_Time > System.currentTimeMillis() - ttl &&
			  !ESChatBridge.getInstance().isActivated())
			{
				ESChatBridge.getInstance().activate(this.m_ActivationCode);
				Thread.sleep(100);
			}
	
			if(ESChatBridge.getInstance().isActivated()) {
				UIController.getInstance().showOKDialog("PTT",
				  "PTT successfully activated.");
			} else {
				UIController.getInstance().showOKDialog("PTT" ,
				  "Unable to activate PTT. Please try again.");
			}
		}
	}
}
