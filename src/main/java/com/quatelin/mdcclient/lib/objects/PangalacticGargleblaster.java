/*
 * Static handlers that turn a driver's arrive, no-show, depart or perform action on one endpoint
 * of a manifest unit of work (MUW) into either the next screen or an outbound manifest action
 * message. Each public method first rejects a null MUW, then works on a copy built from the anchor
 * and the given MUW, so status and event-kind changes land on the copy. doArrive's no-prompt path
 * and doAutoArriveForHHV share one send sequence: mark the endpoint, build an ARRIVE event, tag
 * the geofence result, attach any saved auto-arrive time, enqueue a ManifestActionMessage, then
 * store the copy in MUW_RecordManager. The other paths only set the copy's event kind and return a
 * pane built around it. All of them read shared state through the MainAnchorPoint singleton.
 */
package com.quatelin.mdcclient.lib.objects;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.gps.analysis.AutoArriveDepartAnalyzer;
import com.quatelin.mdcclient.gps.analysis.AutoDepartItem;
import com.quatelin.mdcclient.gps.process.GPSManager;
import com.quatelin.mdcclient.lib.resources.AlertsText;
import com.quatelin.mdcclient.lib.resources.StringsText;
import com.quatelin.mdcclient.lib.utils.AppClock;
import com.quatelin.mdcclient.lib.utils.MathFunctions;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.protocol.messages.ManifestActionMessage;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;
import com.quatelin.mdcclient.protocol.sections.EventTimeInfo;
import com.quatelin.mdcclient.protocol.sections.GPSInfo;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;
import com.quatelin.mdcclient.protocol.sections.LogonResponseInfo;
import com.quatelin.mdcclient.protocol.sections.ManifestUnitOfWorkEvent;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.containers.DisplayContainer;
import com.quatelin.mdcclient.ui.components.containers.panes.DeparturePane;
import com.quatelin.mdcclient.ui.components.containers.panes.ManifestPane;
import com.quatelin.mdcclient.ui.components.containers.panes.MultiFarePaneV2;
import com.quatelin.mdcclient.ui.components.containers.panes.MultiFarePaneV3;
import com.quatelin.mdcclient.ui.components.containers.panes.NoShowReasonPane;
import com.quatelin.mdcclient.ui.components.containers.panes.PaymentTypePane;
import com.quatelin.mdcclient.ui.components.containers.panes.PromptPane;
import com.quatelin.mdcclient.ui.components.containers.panes.RouteStatusPane;

import java.util.Date;

public class PangalacticGargleblaster 
{

	/**
	 * Executes the ARRIVE functionality.
	 * First, create a copy of the supplied {@link ManifestUnitOfWorkDO}.
	 * Then we obtain the correct {@link AddressDO}, and set its status to be
	 * "Arrived."
	 * If arrive prompts exist, a {@link PromptPane} (or a {@link DeparturePane})
	 * is returned; otherwise the arrive message is sent and the
	 * {@link ManifestPane} is returned.
	 * 
	 * @param aAddress2Arrive
	 * @param aMUW
	 * @return DisplayContainer
	 */
	public static DisplayContainer doArrive(AddressDO aAddress2Arrive, ManifestUnitOfWorkDO aMUW)
	{
		// Both are process-wide singletons; every method here fetches them afresh rather than
		// holding them in fields.
		MainAnchorPoint anchor = MainAnchorPoint.getAnchor();
		RMLogger logger = RMLogger.getInstance();
		
		// A null MUW means the caller's record lookup found nothing; the id and key are read from
		// the address, so aAddress2Arrive must be non-null even here, and the method shows an
		// error dialog and returns null instead of a pane.
		if(aMUW == null)
		{
			int muwId = aAddress2Arrive.getMUWID();
			int muwKey = aAddress2Arrive.getMUWkey();
			logger.e(PangalacticGargleblaster.class, "Error while processing Arrive - Unable to find muwId " + muwId + " with key: " + muwKey + " in data-store.");
			UIController.getInstance().showException(AlertsText.error(), String.format(StringsText.muwMissingArrive(), aAddress2Arrive.getMUWID()));
			return null;
		}
		
		// All edits below go to this copy; on the no-prompt path the copy is what gets stored by
		// addMUW, and on the prompt path it is what the PromptPane receives.
		ManifestUnitOfWorkDO muwCopy = new ManifestUnitOfWorkDO(anchor, aMUW);
		AddressDO endPoint = null;

		// A pickup arrives at address one and a drop-off at address two; status 1 is set on the
		// copy's address before the device id check, so an early return below discards the marked
		// copy.
		if (aAddress2Arrive.isPickup())
		{
			endPoint = muwCopy.getAddressOneDO();
			endPoint.setStatus(1);
		}
		else
		{
			endPoint = muwCopy.getAddressTwoDO();
			endPoint.setStatus(1);
		}
		
		// The device id goes into the message header built further down; it is checked before the
		// prompt decision, so even the prompt path fails without it.
		String deviceId = anchor.getConfigData().getDeviceID();
		if (deviceId == null || deviceId.length() < 1)
		{
			logger.e(PangalacticGargleblaster.class,
					"Error while processing Arrive - deviceId is "
							+ "null; configData has not been initialized.");
			UIController.getInstance().showException(AlertsText.error(),
					StringsText.configUninitializedArrive());
			return null;
		}
		
		String promptsString;
		// The prompt string comes from the same side as the endpoint chosen above, so a drop-off
		// never shows pickup prompts.
		if(aAddress2Arrive.isPickup())
		{
			promptsString = muwCopy.getPickUpArrivePromptsString();
		}
		else
		{
			promptsString = muwCopy.getDropoffArrivePromptsString();
		}

		// With no prompts the arrive is sent right away and the manifest pane returned; otherwise
		// the else branch hands the copy to a prompt screen and sends nothing here.
		if ((promptsString == null) || (promptsString.length() < 1))
		{
			logger.i(PangalacticGargleblaster.class, "Fare prompts will not be displayed from doArrive");
		
			// The event carries the MUW's kind and id, kind ARRIVE, and six empty string fields.
			ManifestUnitOfWorkEvent manUnitOfWork = new ManifestUnitOfWorkEvent(
					muwCopy.m_MUWkind, muwCopy.getId(),
					ManifestUnitOfWorkEvent.EVENT_KIND_ARRIVE, "", "", "", "", "", "");
			
			// Set whether the event pertains to the first or second manifest line.
			boolean pertainsToSecondLine = !aAddress2Arrive.isPickup();
			manUnitOfWork.setPertainsToSecondManifestLine(pertainsToSecondLine);
			
			// The latest fix may be null; it is still passed to the radius check and into the
			// message unchanged.
			GPSInfo gpsInfo = GPSManager.getLatestGPS();
			if(gpsInfo != null) {
				logger.g(PangalacticGargleblaster.class, "executePressed - gpsInfo: " + gpsInfo.toString());
				
			} else {
				logger.g(PangalacticGargleblaster.class, "executePressed - gpsInfo is null");
			}
			
			// Set whether FARES are deferred to drop-off.
			boolean feesDeferredToDropoff = false;
			// An arrive event never defers payment; that decision belongs to doDepart.
			manUnitOfWork.setPaymentDeferredToDropoff(feesDeferredToDropoff);
			// The geofence test runs only when the address has a non-empty radius; 0 marks the
			// event inside the circle, 1 outside, and any other result leaves neither flag set.
			if(aAddress2Arrive.getRadius() != null && aAddress2Arrive.getRadius().length() > 0) {
				int isIn = MathFunctions.isCurrentLocatonWithInRadiusDestination(gpsInfo,aAddress2Arrive.getLatitude(), aAddress2Arrive.getLongitude(), aAddress2Arrive.getRadius());
				
				switch(isIn) {
				case 0:
					logger.f(PangalacticGargleblaster.class, "Button pressed within the circle.");
					manUnitOfWork.setEventOccuredInsideCircle();
					break;
				case 1:
					logger.f(PangalacticGargleblaster.class, "Button pressed outside the circle.");
					manUnitOfWork.setEventOccuredOutsideCircle();
					break;
				default:
					logger.f(PangalacticGargleblaster.class, "Don't know if the button was pressed inside or outside the circle.");
					break;
				}
				
			}
			
			EventTimeInfo autoArriveEvent = null;
			// The saved auto-arrive time is read from the stored record found by the endpoint's
			// MUW key, not from the copy; endpoint type 0 reads address one and any other type
			// address two. Any exception, such as a missing record, is logged and treated as no
			// saved event.
			try {								

				if (anchor.getConfigData().getLogonResponse().isAutoArriveEnabled() || anchor.isFleetAutoArriveDepartEnabled()) 
				{
					// Fetch the auto arrive event for the endpoint...
					if(endPoint.getEndPointType()== 0){
						autoArriveEvent = MUW_RecordManager.getInstance().getMUW(endPoint.getMUWkey()).getAddressOneDO().getAutoArriveEvent();
					}else{
						autoArriveEvent = MUW_RecordManager.getInstance().getMUW(endPoint.getMUWkey()).getAddressTwoDO().getAutoArriveEvent();
					}															
				}			
			} catch (Exception ex) {
				String muwString = muwCopy.toString();
				String stackTrace = UsefulTools.getExceptionStackTrace(ex);
				logger.g(PangalacticGargleblaster.class, "Auto arrive was never set for muw: " + muwString  + "\n" + stackTrace);
				autoArriveEvent = null;
			}

			// A missing event is replaced by an empty EventTimeInfo so the message always has an
			// auto-arrive section; the warning is logged only when auto arrive is enabled.
			if (autoArriveEvent == null) {
				if (anchor.getConfigData().getLogonResponse().isAutoArriveEnabled() || anchor.isFleetAutoArriveDepartEnabled()) {
					String stopName = aAddress2Arrive.zString();
					logger.i(PangalacticGargleblaster.class, "Arrive is pressed for stop: " + stopName + " but there is no auto arrive event saved for the stop.");
				}
				autoArriveEvent = new EventTimeInfo();
			}  else {
		
				logger.f(PangalacticGargleblaster.class, "Auto arrive event to be sent with Arrive: " + autoArriveEvent.toString());
			}
		
			// If Depart is just pressed put MUW_DO into the list.
			if (muwCopy.getEventKind() == ManifestUnitOfWorkEvent.EVENT_KIND_DEPART){
				logger.i(PangalacticGargleblaster.class, "Send -- Depart is event kind depart");
				
				if (anchor.isFleetAutoArriveDepartEnabled()) {
					String commonName = endPoint.getCommonName();
					logger.i(PangalacticGargleblaster.class, "Saving enpoint of para trip for auto depart with common name: " + commonName);
					AutoArriveDepartAnalyzer.radiusCheck(endPoint, GPSManager.getLatestGPS());
					anchor.getAutoDepartList().add(new AutoDepartItem(muwCopy,endPoint));
				}
			}
				
			
			EventTimeInfo eventTimeInfo;
			// The event time uses AppClock when the clock has been synchronized with the server,
			// otherwise the device clock.
			if(anchor.isTimeSynchronizedWithServer()){
				eventTimeInfo = new EventTimeInfo(new Date(AppClock.getCurrentMiliseconds()), "");
			} else {
				eventTimeInfo = new EventTimeInfo(new Date(), "");
			}
			// Each message takes the next tag from MessageFormatter, so building a message
			// consumes a tag even if the enqueue fails.
			ManifestActionMessage manifestMessage = new ManifestActionMessage(
					new HeaderInfo(deviceId, MessageFormatter.MANIFESTACTIONMSG, MessageFormatter.getNextMessageTag(), true),
					eventTimeInfo,
					autoArriveEvent,
					manUnitOfWork,
					gpsInfo);

			// Enqueue the message.
			try {
				// A failed enqueue is only logged; the copy is still stored below, so the local
				// record shows the arrival even when no message was queued.
				anchor.getOutboundMsgMgr().enqueueOutboundMsg(
						manifestMessage, false);
			} catch (WirelessClientException e) {
				logger.e(PangalacticGargleblaster.class, "WirelessClientExcpetion occurred when sending manifest message.");
			}
			
			// Update the data collection with the new manifest unit of work.
			MUW_RecordManager.getInstance().addMUW(muwCopy);
			
			// The shared ManifestPane instance is returned, not a new pane.
			return ManifestPane.getInstance();
		}
		
		else
		{
			// Reaching here means promptsString is non-empty; a pickup with pickup prompts gets
			// those, and any other case falls back to the drop-off arrive prompts.
			if (aAddress2Arrive.isPickup() && !muwCopy.getPickUpArrivePromptsString().equals(""))
			{
				logger.i(PangalacticGargleblaster.class, "Fair prompts are about to be displayed from doArrive");
				// The event kind is set to ARRIVE so the prompt screen receives a copy tagged with
				// the action that started it.
				muwCopy.setEventKind(ManifestUnitOfWorkEvent.EVENT_KIND_ARRIVE);
				return new PromptPane(muwCopy, muwCopy.getPickUpArrivePromptsString(), aAddress2Arrive);
				
			}
			else if (!muwCopy.getDropoffArrivePromptsString().equals(""))
			{
				logger.i(PangalacticGargleblaster.class, "Fair prompts are about to be displayed from doArrive");
				muwCopy.setEventKind(ManifestUnitOfWorkEvent.EVENT_KIND_ARRIVE);
				return new PromptPane(muwCopy, muwCopy.getDropoffArrivePromptsString(), aAddress2Arrive);
			}		
			else {
				return new DeparturePane(muwCopy, aAddress2Arrive);
			}

		}
	}
	
	/**
	 * Executes the NO_SHOW functionality.
	 * Creates a copy of the supplied {@link ManifestUnitOfWorkDO} and
	 * returns a {@link NoShowReasonPane} for it.
	 * @param aEndPoint
	 * @param aMUW
	 * @return NoShowReasonPane
	 */
	public static DisplayContainer doNoShow(AddressDO aEndPoint, ManifestUnitOfWorkDO aMUW)
	{
		// Unlike doArrive, no data is sent and no address status is changed; the copy is handed to
		// the reason screen unchanged.
		MainAnchorPoint anchor = MainAnchorPoint.getAnchor();
		RMLogger logger = RMLogger.getInstance();	
		logger.i(PangalacticGargleblaster.class, "doNowShow");
		// A missing MUW is only logged here; no error dialog is shown, and null is returned.
		if(aMUW == null)
		{
			int muwId = aEndPoint.getMUWID();
			int muwKey = aEndPoint.getMUWkey();
			logger.e(PangalacticGargleblaster.class, "Error while processing Noshow - Unable to find muwId " + muwId + " with key: " + muwKey + " in data-store.");
			return null;
		}
		ManifestUnitOfWorkDO muwCopy = new ManifestUnitOfWorkDO(anchor,  aMUW);
		return new NoShowReasonPane(muwCopy, aEndPoint);	
	}

	/**
	 * Performs the arrive for the HHV auto arrive, without displaying any prompts.
	 * @param aMUW
	 * @param aAddress2Arrive
	 */
	public static void doAutoArriveForHHV(ManifestUnitOfWorkDO aMUW, AddressDO aAddress2Arrive)
	{
		// Runs the same send sequence as doArrive's no-prompt path but skips prompts and returns
		// nothing, so the caller gets no screen to show.
		MainAnchorPoint anchor = MainAnchorPoint.getAnchor();

		RMLogger logger = RMLogger.getInstance();
		
		if(aMUW == null)
		{
			int muwId = aAddress2Arrive.getMUWID();
			int muwKey = aAddress2Arrive.getMUWkey();
			logger.e(PangalacticGargleblaster.class, "Error while processing Arrive - Unable to find muwId " + muwId + " with key: " + muwKey + " in data-store.");
			UIController.getInstance().showException(AlertsText.error(), String.format(StringsText.muwMissingArrive(), aAddress2Arrive.getMUWID()));
			return;
		}
		
		ManifestUnitOfWorkDO muwCopy = new ManifestUnitOfWorkDO(anchor, aMUW);
		String deviceId = anchor.getConfigData().getDeviceID();
		// Here the device id is checked before the endpoint is marked, so a missing id leaves the
		// copy untouched.
		if (deviceId == null || deviceId.length() < 1)
		{
			logger.e(PangalacticGargleblaster.class,
					"Error while processing Arrive - deviceId is "
							+ "null; configData has not been initialized.");
			UIController.getInstance().showException(AlertsText.error(),
					StringsText.configUninitializedArrive());
			return;
		}
		
		// Status 1 is set on address one for a pickup, otherwise on address two, as in doArrive.
		AddressDO endPoint = null;
		// The arrived address, pickup or drop-off, is marked as arrived here.
		if (aAddress2Arrive.isPickup())
		{
			endPoint = muwCopy.getAddressOneDO();
			endPoint.setStatus(1);
		}
		else
		{
			endPoint = muwCopy.getAddressTwoDO();
			endPoint.setStatus(1);
		}
		
		logger.i(PangalacticGargleblaster.class, "Fare prompts will not be displayed from doArrive");
	
		// From here to the end the steps match doArrive's send sequence: event, geofence tag,
		// saved auto-arrive time, message, enqueue, store.
		ManifestUnitOfWorkEvent manUnitOfWork = new ManifestUnitOfWorkEvent(
				muwCopy.m_MUWkind, muwCopy.getId(),
				ManifestUnitOfWorkEvent.EVENT_KIND_ARRIVE, "", "", "", "", "", "");
		
		// Set whether the event pertains to the first or second manifest line.
		boolean pertainsToSecondLine = !aAddress2Arrive.isPickup();
		manUnitOfWork.setPertainsToSecondManifestLine(pertainsToSecondLine);
		
		GPSInfo gpsInfo = GPSManager.getLatestGPS();
		if(gpsInfo != null) {
			logger.g(PangalacticGargleblaster.class, "executePressed - gpsInfo: " + gpsInfo.toString());
			
		} else {
			logger.g(PangalacticGargleblaster.class, "executePressed - gpsInfo is null");
		}
		
		// Set whether FARES are deferred to drop-off.
		boolean feesDeferredToDropoff = false;
		manUnitOfWork.setPaymentDeferredToDropoff(feesDeferredToDropoff);
		// The circle test uses the same result codes as doArrive: 0 inside, 1 outside, anything
		// else left unflagged.
		if(aAddress2Arrive.getRadius() != null && aAddress2Arrive.getRadius().length() > 0) {
			int isIn = MathFunctions.isCurrentLocatonWithInRadiusDestination(gpsInfo,aAddress2Arrive.getLatitude(), aAddress2Arrive.getLongitude(), aAddress2Arrive.getRadius());
			
			switch(isIn) {
			case 0:
				logger.f(PangalacticGargleblaster.class, "Button pressed within the circle.");
				manUnitOfWork.setEventOccuredInsideCircle();
				break;
			case 1:
				logger.f(PangalacticGargleblaster.class, "Button pressed outside the circle.");
				manUnitOfWork.setEventOccuredOutsideCircle();
				break;
			default:
				logger.f(PangalacticGargleblaster.class, "Don't know if the button was pressed inside or outside the circle.");
				break;
			}
			
		}
		
		EventTimeInfo autoArriveEvent = null;
		try {								

			// Lookup failures, including a missing stored record, fall into the catch and leave no
			// saved event.
			if (anchor.getConfigData().getLogonResponse().isAutoArriveEnabled() || anchor.isFleetAutoArriveDepartEnabled()) 
			{
				// Fetch the auto arrive event for the endpoint...
				if(endPoint.getEndPointType()== 0){
					autoArriveEvent = MUW_RecordManager.getInstance().getMUW(endPoint.getMUWkey()).getAddressOneDO().getAutoArriveEvent();
				}else{
					autoArriveEvent = MUW_RecordManager.getInstance().getMUW(endPoint.getMUWkey()).getAddressTwoDO().getAutoArriveEvent();
				}															
			}			
		} catch (Exception ex) {
			String muwString = muwCopy.toString();
			String stackTrace = UsefulTools.getExceptionStackTrace(ex);
			logger.g(PangalacticGargleblaster.class, "Auto arrive was never set for muw: " + muwString  + "\n" + stackTrace);
			autoArriveEvent = null;
		}

		if (autoArriveEvent == null) {
			if (anchor.getConfigData().getLogonResponse().isAutoArriveEnabled() || anchor.isFleetAutoArriveDepartEnabled()) {
				String stopName = aAddress2Arrive.zString();
				logger.i(PangalacticGargleblaster.class, "Arrive is pressed for stop: " + stopName + " but there is no auto arrive event saved for the stop.");
			}
			autoArriveEvent = new EventTimeInfo();
		}  else {
	
			logger.f(PangalacticGargleblaster.class, "Auto arrive event to be sent with Arrive: " + autoArriveEvent.toString());
		}
	
		// If Depart is just pressed put MUW_DO into the list.
		if (muwCopy.getEventKind() == ManifestUnitOfWorkEvent.EVENT_KIND_DEPART){
			logger.i(PangalacticGargleblaster.class, "Send -- Depart is event kind depart");
			
			if (anchor.isFleetAutoArriveDepartEnabled()) {
				String commonName = endPoint.getCommonName();
				logger.i(PangalacticGargleblaster.class, "Saving enpoint of para trip for auto depart with common name: " + commonName);
				AutoArriveDepartAnalyzer.radiusCheck(endPoint, GPSManager.getLatestGPS());
				anchor.getAutoDepartList().add(new AutoDepartItem(muwCopy,endPoint));
			}
		}
			
		
		EventTimeInfo eventTimeInfo;
		if(anchor.isTimeSynchronizedWithServer()){
			eventTimeInfo = new EventTimeInfo(new Date(AppClock.getCurrentMiliseconds()), "");
		} else {
			eventTimeInfo = new EventTimeInfo(new Date(), "");
		}
		ManifestActionMessage manifestMessage = new ManifestActionMessage(
				new HeaderInfo(deviceId, MessageFormatter.MANIFESTACTIONMSG, MessageFormatter.getNextMessageTag(), true),
				eventTimeInfo,
				autoArriveEvent,
				manUnitOfWork,
				gpsInfo);

		// Enqueue the message.
		try {
			// An enqueue failure is logged and the copy is still stored below.
			anchor.getOutboundMsgMgr().enqueueOutboundMsg(
					manifestMessage, false);
		} catch (WirelessClientException e) {
			logger.e(PangalacticGargleblaster.class, "WirelessClientExcpetion occurred when sending manifest message.");
		}
		
		// Update the data collection with the new manifest unit of work.
		MUW_RecordManager.getInstance().addMUW(muwCopy);
		
	}
	
	/**
	 * Executes the DEPART functionality.
	 * First, create a copy of the supplied {@link ManifestUnitOfWorkDO}.
	 * Then, depending on the endpoint type and whether payment is deferred
	 * to the dropoff, return the matching fare, prompt or departure pane.
	 * @param aEndPoint
	 * @param aMUW
	 * @return DisplayContainer
	 */
	public static DisplayContainer doDepart(AddressDO aEndPoint, ManifestUnitOfWorkDO aMUW)
	{
		// The depart path sends nothing itself; it only chooses the fare, prompt or departure
		// screen for the copy.
		MainAnchorPoint anchor = MainAnchorPoint.getAnchor();
		RMLogger logger = RMLogger.getInstance();
		if(aMUW == null)
		{
			int muwId = aEndPoint.getMUWID();
			int muwKey = aEndPoint.getMUWkey();
			logger.e(PangalacticGargleblaster.class, "Error while processing Depart - Unable to find muwId " + muwId + " with key: " + muwKey + " in data-store.");
			return null;
		}
		
		ManifestUnitOfWorkDO muwCopy = new ManifestUnitOfWorkDO(anchor, aMUW);
		// The logon response supplies the fleet-wide rule for deferring fares to drop-off; without
		// it no fare decision can be made, so an error dialog is shown and null returned.
		LogonResponseInfo logonResponseInfo = anchor.getConfigData().getLogonResponse();
		if (logonResponseInfo == null)
		{
			logger.e(PangalacticGargleblaster.class,
					"Error while processing Depart - logonResponseInfo is "
					+ "null; configData has not been initialized.");
			UIController.getInstance().showException(AlertsText.manifestError(),
					StringsText.configUninitializedDepart());
			return null;
		}
		
		// Endpoint type 0 is the side doArrive's lookup pairs with address one; the fare is
		// collected here unless it is deferred.
		if (aEndPoint.isEndPointType(0))
		{
			// The fare is taken at this depart only when neither the MUW nor the fleet-wide rule
			// defers it.
			if ( !muwCopy.isPaymentDeferredToDropoff() 
					&& !logonResponseInfo.isFareAlwaysDeferredToDropOffDeparture() 
					)
			{
				logger.f(PangalacticGargleblaster.class, "TODO  payment type list form");
				muwCopy.setEventKind(ManifestUnitOfWorkEvent.EVENT_KIND_DEPART);
				
				// Pane choice: V2 fares go to MultiFarePaneV2; V3 fares go to a PromptPane only
				// when expected-fare editing is enabled and pickup depart prompts are non-empty,
				// else to MultiFarePaneV3; anything else goes to PaymentTypePane.
				if (muwCopy.isMultiFareV2()) 
				{
					return new MultiFarePaneV2(muwCopy, aEndPoint);
				}else if(muwCopy.isMultiFareV3()){
					if ( MainAnchorPoint.getAnchor().getConfigData().isEditExpectedFareEnabled() && muwCopy.getPickUpDepartPromptsString() != null && ! "".equals(muwCopy.getPickUpDepartPromptsString()) ){
						return new PromptPane(muwCopy, muwCopy.getPickUpDepartPromptsString(), aEndPoint);
					}else{
						return new MultiFarePaneV3(aEndPoint, muwCopy);
					}
					
				} else {
					return new PaymentTypePane(aEndPoint, muwCopy);
				}
			}
			else
			{
				// Either flag alone sends the MUW down this branch, e.g. thisMUW=false with
				// allMUWs=true.
				boolean deferredForThisMUW = muwCopy.isPaymentDeferredToDropoff();
				boolean deferredForAllMUWs = logonResponseInfo.isFareAlwaysDeferredToDropOffDeparture();
				
				logger.f(PangalacticGargleblaster.class, "MUW Payment is deferred to dropoff.  (thisMUW=" + deferredForThisMUW + ", allMUWs=" + deferredForAllMUWs + ").");			
				// The copy is marked deferred even when only the fleet-wide rule applied, so its
				// own flag records the deferral for the drop-off depart.
				muwCopy.setPaymentDeferredToDropoff(true);

				// Pickup depart prompts are shown only when both the protocol string and the
				// prompts string are non-empty; otherwise the departure screen is shown.
				if (muwCopy.getProtocolString() != null && 
						muwCopy.getProtocolString().length() > 0  
							&& muwCopy.getPickUpDepartPromptsString() != null && muwCopy.getPickUpDepartPromptsString().length() > 0  ){

					logger.i(PangalacticGargleblaster.class, "Fare prompts are about to be displayed from doDepart (pickup)");
					muwCopy.setEventKind(ManifestUnitOfWorkEvent.EVENT_KIND_DEPART);  
					return new PromptPane(muwCopy, muwCopy.getPickUpDepartPromptsString(), aEndPoint);
				}else{
					logger.i(PangalacticGargleblaster.class, "Fare prompts will not be displayed from doDepart (pickup)");
					muwCopy.setEventKind(ManifestUnitOfWorkEvent.EVENT_KIND_DEPART);					
					return new DeparturePane(muwCopy, aEndPoint);	
				}												
			}			
		}
		else if (aEndPoint.isEndPointType(1))
		{			
			// The pane choice mirrors the type 0 fare branch but checks the drop-off depart
			// prompts for the V3 prompt case.
			if (muwCopy.isPaymentDeferredToDropoff()){
				muwCopy.setEventKind(ManifestUnitOfWorkEvent.EVENT_KIND_DEPART);
				
				if (muwCopy.isMultiFareV2()) 
				{
					return new MultiFarePaneV2(muwCopy, aEndPoint);
				}else if(muwCopy.isMultiFareV3()){
					
					if (MainAnchorPoint.getAnchor().getConfigData().isEditExpectedFareEnabled() && ! "".equals(muwCopy.getDropOffDepartPromptsString())){
						return new PromptPane(muwCopy, muwCopy.getDropOffDepartPromptsString(), aEndPoint);
					}else{
						return new MultiFarePaneV3(aEndPoint, muwCopy);
					}
				} else {
					return new PaymentTypePane(aEndPoint, muwCopy);
				}				
			} else {
				// With no deferred fare, the drop-off depart shows its prompts when present,
				// otherwise the departure screen.
				if(muwCopy.getDropOffDepartPromptsString()!= null && !muwCopy.getDropOffDepartPromptsString().equals("")){
					logger.i(PangalacticGargleblaster.class, "Fare prompts are about to be displayed from doDepart (dropoff)");
					muwCopy.setEventKind(ManifestUnitOfWorkEvent.EVENT_KIND_DEPART);
					return new PromptPane(muwCopy, muwCopy.getDropOffDepartPromptsString(), aEndPoint);
				}else {
					logger.i(PangalacticGargleblaster.class, "Fare prompts will not be displayed from doDepart (dropoff)");
					muwCopy.setEventKind(ManifestUnitOfWorkEvent.EVENT_KIND_DEPART);					
					return new DeparturePane(muwCopy, aEndPoint);	
				}				
			}			
		}
		else
		{
			// Any other endpoint type gets no screen.
			return null;
		}
	}
	
	 /**
     * Executes the PERFORM functionality.
     * First, create a copy of the supplied {@link ManifestUnitOfWorkDO}.
     * Then, create a {@link RouteStatusPane} for a non-pickup endpoint of a
     * stored MUW of kind 1 while MUWs of kind 2 are present,
     * or simply create a {@link DeparturePane}.
     * @param aEndPoint
     * @param aMUW
     * @return DisplayContainer
     */
    public static DisplayContainer doPerform(AddressDO aEndPoint, ManifestUnitOfWorkDO aMUW) {
            // Perform always returns a departure-type screen unless the MUW is missing.
            MainAnchorPoint anchor = MainAnchorPoint.getAnchor();
            RMLogger logger = RMLogger.getInstance();
            // A missing MUW logs the id and key, shows an error dialog and returns null.
            if(aMUW == null) {
                    int muwId = aEndPoint.getMUWID();
                    int muwKey = aEndPoint.getMUWkey();
                    logger.e(PangalacticGargleblaster.class, "Error while processing Perform - Unable to find muwId " + muwId + "with key: " + muwKey + " in data-store.");
                    UIController.getInstance().showException(AlertsText.error(), String.format(StringsText.muwMissingPerform(), aEndPoint.getMUWID()));
                    return null;
            }
            
            ManifestUnitOfWorkDO muwCopy = new ManifestUnitOfWorkDO(anchor, aMUW);
            // The copy is tagged DEPART before any screen is chosen, so every pane returned here
            // receives a DEPART copy.
            muwCopy.setEventKind(ManifestUnitOfWorkEvent.EVENT_KIND_DEPART);

            // The stored MUW is of kind 1 and at least one MUW of kind 2 matches the given flag mask.
            if (MUW_RecordManager.getInstance().getMUW(aEndPoint.getMUWkey()).m_MUWkind == 1
                    && MUW_RecordManager.getInstance().getNumMUWofMUWKIND(2, MUW_RecordManager.SEARCH_HISTORY) > 0)
            {
                    // Only a non-pickup endpoint gets the route status screen; a pickup endpoint
                    // falls through to the departure screen.
                    if (!aEndPoint.isPickup())
                    {
                            return new RouteStatusPane(muwCopy, aEndPoint);
                    }
                    return new DeparturePane(muwCopy, aEndPoint);
            }
            // Either failed condition leads to the same DeparturePane as a pickup endpoint.
            return new DeparturePane(muwCopy, aEndPoint);
    }

}
