/*
 * Turns dispatch replies to no-show and break requests into record updates, screen changes and
 * dialogs. On success with a reply, the request is removed and the reply's response type picks the
 * branch. On failure, one request or all break requests are cancelled. Then a dialog shows the
 * exception message, if there is one.
 */
package com.quatelin.mdcclient.lib.tasks;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.interfaces.ResponseHandler;
import com.quatelin.mdcclient.lib.objects.MUW_RecordManager;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.lib.tasks.requests.RequestTask;
import com.quatelin.mdcclient.permanentstorage.mailmessages.DispatchResponseMessageDO;
import com.quatelin.mdcclient.protocol.messages.DispatchResponseMessage;
import com.quatelin.mdcclient.protocol.messages.DriverActionMessage;
import com.quatelin.mdcclient.protocol.sections.DriverActionInfo;
import com.quatelin.mdcclient.protocol.sections.EventTimeInfo;
import com.quatelin.mdcclient.rmpay.NotifyRMPay;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.containers.panes.LoginPane;

public class NoShowBreakResponseHandler implements ResponseHandler {

	/**
	 * isOK separates a received reply from a communication failure; oDispRespMsg may be null in
	 * either case.
	 */
	@Override
    public void handleMessage( final boolean isOK, final Exception exception, final DispatchResponseMessage oDispRespMsg, final EventTimeInfo oRespETI, final RequestTask reqTask ) {
		if ( isOK ) {
			if ( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L ) {RMLogger.getInstance().log(this, "response came back positive.", RMLogger.DEBUG_CAT_FLOW);}
			if ( oDispRespMsg != null ) {
				if ( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L ) {RMLogger.getInstance().log(this, "handling dispatch response...", RMLogger.DEBUG_CAT_FLOW);}
				// The request is removed before the switch, so it is removed even when the
				// response type matches neither case.
				MainAnchorPoint.getAnchor().removeRequest(reqTask);
				switch ( oDispRespMsg.getDispRespMsgDO().getResponseType() ) {
				case DispatchResponseMessageDO.NO_SHOW_RESP_TYPE: // no show
					if ( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L ) {RMLogger.getInstance().log(this, "received 'no show' response.", RMLogger.DEBUG_CAT_FLOW);}
					if ( oDispRespMsg.getDispRespMsgDO().isApproved() ) {
						// The record key is the reply's message ID times ten plus zero, so message
						// ID 42 looks up key 420.
						ManifestUnitOfWorkDO oMUWDO = MUW_RecordManager.getInstance().getMUW( oDispRespMsg.getDispRespMsgDO().getMessageIDAsInt() * 10 + 0 );
						oMUWDO.getAddressOneDO().setStatus( 3 );
						oMUWDO.getAddressOneDO().setStopTime( oRespETI.getEventTimeAsRawStopTime() );
						oMUWDO.getAddressTwoDO().setStatus( 3 );
						oMUWDO.getAddressTwoDO().setStopTime( oRespETI.getEventTimeAsRawStopTime() );
						// The changed record is passed back to the manager so that the new status
						// and stop times are stored.
						MUW_RecordManager.getInstance().addMUW( oMUWDO );
						
						//RMPay interface.  Status changes should be sent directly to RMPay.
						if (MainAnchorPoint.getAnchor().getConfigData().isHHVEnabled())
						    NotifyRMPay.broadcastNoshow(oMUWDO);
						
						if ( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L ) {RMLogger.getInstance().log(this, "processed 'no show' request and MUW has been updated.", RMLogger.DEBUG_CAT_FLOW);}
						UIController.getInstance().showOKDialog("No Show Request", "No-Show request was approved!");
					}
					// Approved, denied and proceed are tested one after another rather than with
					// else-if, so each flag that is set shows its own dialog.
					if ( oDispRespMsg.getDispRespMsgDO().isDenied() ) {
						UIController.getInstance().showOKDialog("No Show Request", "No-Show request was denied!");
					}
					if ( oDispRespMsg.getDispRespMsgDO().isProceed() ) {
						UIController.getInstance().showOKDialog("No Show Request", "Dispatch will handle the no show approval.  Please proceed.");
					}
					break;
				case DispatchResponseMessageDO.BREAK_RESP_TYPE: // driver action
					// An approved reply and a proceed reply both take the driver-action path.
					if ( oDispRespMsg.getDispRespMsgDO().isApproved() || oDispRespMsg.getDispRespMsgDO().isProceed() ) {
						DriverActionInfo dai = null;
						// The login screen is shown only when the original request carried a
						// DriverActionMessage, whose driver info is stored first.
						if (reqTask.getMessage() instanceof DriverActionMessage) {
							dai = ((DriverActionMessage)reqTask.getMessage()).getDriverInfo();
							MainAnchorPoint.getAnchor().setDriverActionInfo(dai);
							
							// After an approved driver action, show the login screen.
							UIController.getInstance().show(new LoginPane());

						}
						MainAnchorPoint.getAnchor().setDriverActionInfo(dai);
					}
					if ( oDispRespMsg.getDispRespMsgDO().isDenied() ) {
						UIController.getInstance().showOKDialog("Break Request", "Break request was denied!");
					}
					break;
				}
			} else {
				if ( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L ) {RMLogger.getInstance().log(this, "handler was called, but dispatch response was null.  failing...", RMLogger.DEBUG_CAT_FLOW);}
			}
		} else {
			// A failure with no reply cancels only this request.
			if ( oDispRespMsg == null ) {
				MainAnchorPoint.getAnchor().cancelRequest( reqTask );
			} else {
			switch ( oDispRespMsg.getDispRespMsgDO().getResponseType() ) {
			case DispatchResponseMessageDO.NO_SHOW_RESP_TYPE: // no show
				MainAnchorPoint.getAnchor().cancelRequest( reqTask );
				if ( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L ) {RMLogger.getInstance().log(this, "RMGate could not be reached.", RMLogger.DEBUG_CAT_FLOW);}
				break;
			case DispatchResponseMessageDO.BREAK_RESP_TYPE: // driver action
				// A failed break reply cancels every break request, not just reqTask.
				MainAnchorPoint.getAnchor().cancelAllBreakRequests();
				break;
			}
			}
			// A dialog appears only when the exception has a non-empty message; otherwise the
			// failure is only logged.
			if ( exception == null || exception.getMessage() == null || exception.getMessage().equals("") ) {
				if ( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L ) {RMLogger.getInstance().log(this, "handler was called with comm failure, but no exception was given.  failing silently...", RMLogger.DEBUG_CAT_FLOW);}
			} else {
				UIController.getInstance().showOKDialog("Request Failed", exception.getMessage());
			}
		}
	}

}
