/*
 * Declares what a notification implementation must provide to the core service: status,
 * new-message, software-update, subscription-timeout and missed-call notifications. It also fixes
 * the ids those notifications use.
 */
package com.milalia.eptt.android.service;

import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.platform.CallHist;

import java.util.List;

public interface ServiceNotification {

	public static final int MAX_NOTIFICATION_NUMBER = 9999;

	// Notification id's
	public static final int ONGOING_NOTIFICATION = 1;
	public static final int NEW_MESSAGE_NOTIFICATION = 2;
	public static final int SWUP_NOTIFICATION = 3;
	public static final int	SUB_TIMEOUT_NOTIFICATION = 4;
	public static final int MISSED_CALL_NOTIFICATION = 5;

	/**
	 * Passed to statusUpdate together with a unit count.
	 */
	public enum Status { NORMAL, DND, ERROR };

	public void setCoreService(CoreService cs);

	public void statusUpdate(Status status, int units);

	public void messageNotify(int flags, int number, List<MessageMetaData> subjects, boolean sendEditTone);

	public void softwareUpdateNotify(int version, boolean bForce);

	public void subscriptionTimeoutNotify(boolean bSet);

	public void missedCallNotify(CallHist.Entry e);
}
