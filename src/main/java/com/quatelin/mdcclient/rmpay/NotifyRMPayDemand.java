package com.quatelin.mdcclient.rmpay;

import java.math.BigDecimal;

import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.interfaces.NotifyOthers;
import com.quatelin.mdcclient.lib.objects.AddressDO;
import com.quatelin.mdcclient.lib.objects.MUW_RecordManager;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.lib.objects.WirelessClientException;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.containers.panes.DeparturePane;
import com.quatelin.mdcclient.ui.components.containers.panes.PromptPane;

/**
 * NotifyRMPayDemand is the demand-response variant of {@link NotifyRMPay}.
 *
 * @see com.quatelin.mdcclient.lib.objects.MUW_RecordManager
 */
public class NotifyRMPayDemand extends NotifyRMPay implements NotifyOthers {

	//================[ LOGGING ITEMS ]============================
	RMLogger logger = RMLogger.getInstance();

	//================[ MEMBER FIELDS ]============================


	/** Creates an instance without a record manager. */
	public NotifyRMPayDemand()  throws WirelessClientException {
	}

	/**
	 * A constructor that passes the MUW_RecordManager on to {@link NotifyRMPay#NotifyRMPay(MUW_RecordManager)}.
	 *
	 * @param oMgr The record manager used to look up the trips whose driver/trip and fare information is passed on
	 * to the RMPay app.
	 */
	public NotifyRMPayDemand(MUW_RecordManager oMgr) {
		// Runs the pay-package search when no flavor is known yet, which the no-argument
		// constructor does not do.
		super(oMgr);
	}

	//================[ OPERATIONS ]===============================
	////////////////////////////////////////////////////////////////

	private static void showNextScreen(ManifestUnitOfWorkDO muw,
			AddressDO endpt) {
		// Shows the endpoint's prompts for its current status (1 arrive, 2 depart)
		// if it has any, otherwise the departure pane.
		if (endpt.isPickup()) {
			// Any status other than 1 or 2 shows nothing. An empty prompt string falls back to the
			// departure pane.
			if (endpt.getStatus() == 2) {
				if (!muw.getPickUpDepartPromptsString().equals("")) {
					UIController.getInstance().show(new PromptPane(muw,
							muw.getPickUpDepartPromptsString(), endpt));
				} else {
					UIController.getInstance().show(
							new DeparturePane(muw, endpt));
				}
			} else if (endpt.getStatus() == 1) {
				if (!muw.getPickUpArrivePromptsString().equals("")) {
					UIController.getInstance().show(new PromptPane(muw,
							muw.getPickUpArrivePromptsString(), endpt));
				} else {
					UIController.getInstance().show(
							new DeparturePane(muw, endpt));
				}
			}
		} else { // do dropoff prompts
			if (endpt.getStatus() == 2) {
				if (!muw.getDropOffDepartPromptsString().equals("")) {
					UIController.getInstance().show(new PromptPane(muw,
							muw.getDropOffDepartPromptsString(), endpt));
				} else {
					UIController.getInstance().show(
							new DeparturePane(muw, endpt));
				}
			} else if (endpt.getStatus() == 1) {
				if (!muw.getDropoffArrivePromptsString().equals("")) {
					UIController.getInstance().show(new PromptPane(muw,
							muw.getDropoffArrivePromptsString(), endpt));
				} else {
					UIController.getInstance().show(
							new DeparturePane(muw, endpt));
				}
			}
		}

	}

	
	/**
	 * Needs at least three comma-separated fields, the third a decimal amount, or it throws. Only
	 * that field changes, to whole hundredths truncated toward zero: "12.345" becomes "1234".
	 */
	private static String[] translateFareMessage(String message) {
		String[] fareInfo = message.split(",");
		String amount = fareInfo[2];
		BigDecimal d = new BigDecimal(Double.toString(Double.parseDouble(amount))).movePointRight(2);
		fareInfo[2] = Integer.toString(d.intValue());
		return fareInfo;
	}
	
	
}
