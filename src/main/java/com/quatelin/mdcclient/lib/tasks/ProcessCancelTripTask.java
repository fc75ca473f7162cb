/*
 * Waits, after a trip cancel, for the client to show that a manifest update has taken effect.
 * run() recreates the ManifestUpdateTask instance and records the mail list size and the target
 * count. It then polls every 150 ms until an update is in progress, either count changes, or
 * TIMEOUT passes. It returns normally in every case, including the timeout.
 */
package com.quatelin.mdcclient.lib.tasks;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.objects.MailListModel;

public class ProcessCancelTripTask extends AsyncTaskImpl {

  /**
   * Upper bound on the wait in milliseconds: 60000 ms is 60 seconds.
   */
  private static final int TIMEOUT = 60000;

  public ProcessCancelTripTask() {
    super("Processing Short Turn", true);
  }

  @Override
  public void run() throws Exception {
    if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
      RMLogger.getInstance().log(this, "Processing Cancel Trip - Start", RMLogger.DEBUG_CAT_FLOW);
    }
    ManifestUpdateTask.recreateInstance();
    int initialMessageSize = MailListModel.getInstance().size();
    int initialTargetSize = MainAnchorPoint.getAnchor().getTargetMgr().targetsSize();
    long startTime = System.currentTimeMillis();
    // A first 150 ms pause before the loop's first check of the update flag and counts.
    Thread.sleep(150);
    // wait until an update starts, targets or messages change, or the timeout passes
    while(!ManifestUpdateTask.isUpdating() &&
        initialTargetSize == MainAnchorPoint.getAnchor().getTargetMgr().targetsSize() &&
        initialMessageSize == MailListModel.getInstance().size() &&
        (System.currentTimeMillis()-startTime < TIMEOUT)){
        Thread.sleep(150);
    }
    
    if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
      RMLogger.getInstance().log(this, "Processing Cancel Trip - Stop", RMLogger.DEBUG_CAT_FLOW);
    }
    
  }

}
