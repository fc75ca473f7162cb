/*
 * Receives callbacks from the PTT core service and acts only on status updates; every other
 * callback here does nothing. statusUpdate turns the status and duty flag into a status text, logs
 * under the info category, and activates the ESChat bridge singleton only when that text is
 * exactly "Online".
 */
package com.quatelin.mdcclient.external.ptt.eschat;

import com.quatelin.mdcclient.debug.RMLogger;
import com.milalia.eptt.android.service.CoreService;
import com.milalia.eptt.android.service.ServiceNotification;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.platform.CallHist;

import java.util.List;

public class ServiceNotificationReal implements ServiceNotification {

    private RMLogger m_RMLogger = RMLogger.getInstance();

    @Override
    public void setCoreService(CoreService bCore) {
    }

    @Override
    public void missedCallNotify(CallHist.Entry entry) {
    }

    public void messageNotify(int newMessageCount, int unopenedMessages, List<MessageMetaData> metaList, boolean force) {
    }

    public void softwareUpdateNotify(int currentVersion, boolean critical) {
    }

    public void subscriptionTimeoutNotify(boolean recovery) {
    }

    public void statusUpdate(final ServiceNotification.Status bStatus, int dutyInfo) {
        // Each log call first tests the DEBUG_CAT_INFO bit in the logger's flags, so the message
        // string is built only when that category is enabled.
        if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0) {
            m_RMLogger.log(this, "statusUpdate, status: " + bStatus.name(), RMLogger.DEBUG_CAT_INFO);
        }

        // Any status other than ERROR or DND keeps this default text.
        String text = "Online";

        if (bStatus == ServiceNotification.Status.ERROR) {
            if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0) {
                m_RMLogger.log(this, "set error status icon", RMLogger.DEBUG_CAT_INFO);
            }
            ServiceNotification.Status iconStatus = ServiceNotification.Status.ERROR;
            text = "Offline";
        } else if (bStatus == ServiceNotification.Status.DND) {
            if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0) {
                m_RMLogger.log(this, "set dnd status icon", RMLogger.DEBUG_CAT_INFO);
            }
            ServiceNotification.Status iconStatus = ServiceNotification.Status.DND;
            text = "Do Not Disturb";
        }

        // A dutyInfo of 0 appends the suffix, so the text no longer equals "Online" and the bridge
        // below is not activated. For example, a normal status with dutyInfo 0 gives "Online (Off
        // Duty)" and no activation, while dutyInfo 1 leaves "Online" and activates the bridge. DND
        // with dutyInfo 0 gives "Do Not Disturb (Off Duty)".
        if (dutyInfo == 0) {
            text = text + " (Off Duty)";
        }

        // Activate the bridge once the status reports online.
        if (text.equals("Online") && ESChatBridge.getInstance() != null) {
            if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0) {
                m_RMLogger.log(this, "setActivated: " + true, RMLogger.DEBUG_CAT_INFO);
            }
            ESChatBridge.getInstance().setActivated(true);
        }
    }


}
