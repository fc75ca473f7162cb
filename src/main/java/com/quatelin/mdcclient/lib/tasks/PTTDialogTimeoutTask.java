package com.quatelin.mdcclient.lib.tasks;

import com.quatelin.mdcclient.media.MediaManager;
import com.quatelin.mdcclient.ui.components.dialogs.PTTDialog;

/**
 * The call timeout task waits for a given amount of time and then
 * disposes the PTT dialog if it has not been answered.
 *
 */

public class PTTDialogTimeoutTask extends AsyncTaskImpl {
	
	private PTTDialog m_Dialog;
	private long m_Time;
	private boolean m_IsInitialTask;
	
	/**
	 * time is in ms and passed straight to Thread.sleep. Only the initial task plays the ringtone.
	 */
	public PTTDialogTimeoutTask(PTTDialog dialog, long time, boolean isInitialTask) {
		m_IsInitialTask = isInitialTask;
		m_Dialog = dialog;
		m_Time = time;
	}
	
	@Override
	public void onPreExecute() {
		if (m_IsInitialTask) {
			MediaManager.getInstance().playRingtone();
		}
	}

	@Override
	public void run() throws Exception {
		
		Thread.sleep(m_Time);
		
		if(!m_Dialog.isAnswered()) {
			m_Dialog.dispose();
		}
	}
	
	@Override
	public void onPostExecute(Void result) {
		// The ringtone is stopped here only by the initial task, and only when the dialog went
		// unanswered.
		if (m_IsInitialTask && !(m_Dialog.isAnswered())) {		
			MediaManager.getInstance().stopRingtone();
		}
	}	
}
