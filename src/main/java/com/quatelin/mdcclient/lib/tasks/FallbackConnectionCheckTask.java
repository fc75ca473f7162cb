/*
 * Repeats a time sync request until one call completes without throwing. When the task finishes,
 * it tells the driver that connectivity is back, and the dialog's OK button exits the application
 * so a normal login can follow.
 */
package com.quatelin.mdcclient.lib.tasks;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.ui.components.dialogs.BasicLWUITDialog;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;

public class FallbackConnectionCheckTask extends Task
{

	@Override
	public void execute() throws Exception {
		
		boolean retry = true;
		// A failure is logged only when flow logging is on, and the loop then tries again, so
		// execute returns only after a successful time sync.
		while (retry) {
			try {
				new TimeSync().perform();
				retry = false;
			} catch (Exception exp) {
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {  
					RMLogger.getInstance().log(this, "failed to get TSR in fallback mode.  retrying...", RMLogger.DEBUG_CAT_FLOW);
				}
			}
		}
		
	}

	@Override
	public void onPreExecute() {}

	@Override
	public void onFinished() {
		// let the driver know that we have connectivity back.
		BasicLWUITDialog exitFallbackDialog = new BasicLWUITDialog("Connection Detected", true, 
				"Connectivity has been detected.  Would you like to exit fallback mode and login to resume normal operation?");
		exitFallbackDialog.getOKButton().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent eveData) {
				RMLogger.getInstance().i(this, "exiting application from FallbackConnectionCheckTask -> exitApplication");
				MainAnchorPoint.getAnchor().exitApplication();
			}
		});
		exitFallbackDialog.showPacked("Center", false);

	}

}
