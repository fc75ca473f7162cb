/*
 * Builds the screen for acting on one manifest unit of work endpoint and runs the chosen action
 * when Execute is pressed. The central container shows one action radio button (Perform, Depart or
 * Arrive) above a scrollable list made of the endpoint followed by its nearby endpoints, and fills
 * m_Nearby and m_Containers in step. On Execute, actionPerformed reads the ticked endpoints
 * through getArrivalSelections. It then either hands the pickups to the record manager and sends a
 * demand, or runs legacyAction for each one. Handlers store the follow-on screen in m_NextScreen,
 * which onDismiss hands out once after dismiss(). The central build must run before Execute,
 * because legacyAction reads the button group it creates.
 */
package com.quatelin.mdcclient.ui.components.containers.panes;

import android.util.Log;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.objects.AddressDO;
import com.quatelin.mdcclient.lib.objects.MUW_RecordManager;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.lib.objects.PangalacticGargleblaster;
import com.quatelin.mdcclient.lib.resources.AlertsText;
import com.quatelin.mdcclient.lib.resources.ButtonText;
import com.quatelin.mdcclient.lib.resources.StringsText;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.protocol.sections.ManifestUnitOfWorkEvent;
import com.quatelin.mdcclient.ui.ManifestTable;
import com.quatelin.mdcclient.ui.TabScreen;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.buttons.MediumRadioButton;
import com.quatelin.mdcclient.ui.components.containers.CentralContainer;
import com.quatelin.mdcclient.ui.components.containers.DisplayContainer;
import com.quatelin.mdcclient.ui.components.containers.LeftContainer;
import com.quatelin.mdcclient.ui.components.containers.SelectableEndPointStopContainer;
import com.quatelin.mdcclient.ui.components.labels.MediumLabel;
import com.sun.lwuit.ButtonGroup;
import com.sun.lwuit.Container;
import com.sun.lwuit.Font;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.layouts.BoxLayout;

import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Left button pane whose outcome is the screen kept in m_NextScreen; a null result means no
 * follow-on screen was chosen.
 */
public class ManifestActionPane extends LeftButtonPane {

	/**
	 * Created anew by each central build; legacyAction reads its selected index and button text to
	 * pick the action.
	 */
	private ButtonGroup m_ButtonGroup;
	/**
	 * Holds only the last radio button created in build.
	 */
	private MediumRadioButton m_RadioButton;
	private MediumLabel m_StopActionDescription;
	/**
	 * Built by the central build with a single label in each of its branches.
	 */
	private String[] m_MUW_Actions;
	/**
	 * Written by the action handlers and cleared by onDismiss, so each choice is returned once.
	 */
	private DisplayContainer m_NextScreen;
	private AddressDO m_EndPoint;
	private ManifestUnitOfWorkDO m_MUW;
	/**
	 * Filled by the central build with the endpoint first and its nearby endpoints after it, in
	 * the same order as m_Containers.
	 */
	private CopyOnWriteArrayList<AddressDO> m_Nearby = new CopyOnWriteArrayList<AddressDO>();
	/**
	 * One selectable container per m_Nearby entry, added in the same loop, so positions match as
	 * built.
	 */
	private CopyOnWriteArrayList<SelectableEndPointStopContainer> m_Containers = new CopyOnWriteArrayList<SelectableEndPointStopContainer>();

	/**
	 * Rejects a null unit of work or endpoint with IllegalStateException; the error is logged only
	 * when the error category flag is set.
	 */
	public ManifestActionPane(ManifestUnitOfWorkDO muw,AddressDO endpoint) {
		super(false);
		if (muw ==null || endpoint==null){
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
				RMLogger.getInstance().log(ManifestActionPane.class, "can't get instance with invalid data.", RMLogger.DEBUG_CAT_ERROR);
			throw new IllegalStateException("can't get instance with invalid data.");
		}
		m_MUW = muw;
		m_EndPoint = endpoint;
		// Both containers are installed here, but their build methods fill them, and m_Nearby and
		// m_Containers stay empty until the central build runs.
		setLeftContainer(new ManifestActionLeftContainer());
		setCentralContainer(new ManifestActionCentralContainer());
	}
	
	/**
	 * Returns the endpoints whose containers are ticked, matched by position. When HHV is enabled,
	 * m_Nearby is first rebuilt as the endpoint followed by a fresh nearby lookup. For example,
	 * with containers [selected, not, selected] and m_Nearby [E, N1, N2], the result is [E, N2].
	 */
	public CopyOnWriteArrayList<AddressDO> getArrivalSelections(){
		if (MainAnchorPoint.getAnchor().getConfigData().isHHVEnabled()){
			m_Nearby.clear();
			Vector<AddressDO> nearby = ManifestTable.getInstance().getNearbyEndPoints(m_EndPoint, m_MUW);
			m_Nearby.add(m_EndPoint);
			for (AddressDO address : nearby) {
				m_Nearby.add(address);
			}
		}
		// Both lists are left whole, so entry i of m_Nearby always belongs to container i on
		// every call. The endpoints of the selected containers are collected into a new list.
		CopyOnWriteArrayList<AddressDO> selections = new CopyOnWriteArrayList<AddressDO>();
		for (int index = 0; index < m_Containers.size(); index++) {
			if (m_Containers.get(index).isSelected()) {
				selections.add(m_Nearby.get(index));
			}
		}
		return selections;
	}

	public class ManifestActionCentralContainer extends CentralContainer {

		public ManifestActionCentralContainer() {
		}

		/**
		 * Clears both lists first, so rebuilding the container does not append a second copy of
		 * every endpoint and container.
		 */
		public void build() {

			if (m_Nearby !=null && !m_Nearby.isEmpty())
				m_Nearby.clear();
			if (m_Containers!= null && !m_Containers.isEmpty())
				m_Containers.clear();

			boolean bSingleBtnPerform = false;
			m_StopActionDescription = new MediumLabel("", Font.STYLE_BOLD);
			m_StopActionDescription.setFocusable(true);
			
			// Fetched whatever the endpoint type; the pickup check below only decides what is
			// logged.
			Vector<AddressDO> nearby = ManifestTable.getInstance().getNearbyEndPoints(m_EndPoint, m_MUW);

			if (m_EndPoint.isPickup()) {
				if (nearby.size()<1){
					RMLogger.getInstance().i(this, "There are no addresses near by. ");
				}
			}
			else{
				RMLogger.getInstance().i(this, "End point/stop is not pickup so need need to find nearby addresses. ");
			}
			
			// The endpoint itself is always entry 0, so the list holds at least one element before
			// the nearby endpoints are appended.
			m_Nearby.add(m_EndPoint);
			for (AddressDO address : nearby) {
				m_Nearby.add(address);
			}
			
			RMLogger.getInstance().f(this, "this created");
			m_ButtonGroup = new ButtonGroup();
			addComponent(m_StopActionDescription);
			RMLogger.getInstance().f(this, "m_StopActionDescription added");
			if ( (m_EndPoint.getAddrLine1().length() > 0) && (m_EndPoint.getCommonName().length() <= 0) ) {
				m_StopActionDescription.setText(m_EndPoint.getAddrLine1());
			} else if ( (m_EndPoint.getCommonName().length() > 0)  && (m_EndPoint.getAddrLine1().length() <= 0)) {
				m_StopActionDescription.setText(m_EndPoint.getCommonName());
			} else if ( (m_EndPoint.getCommonName().length() > 0)  && (m_EndPoint.getAddrLine1().length() > 0)) {
				// use address when both are given
				m_StopActionDescription.setText(m_EndPoint.getAddrLine1());
			}
			RMLogger.getInstance().f(this, "m_StopActionDescription text set");

			// Taken when the unit of work is not one without part 1. The unit of work is looked up
			// again in the record manager by the endpoint's key to read its single-button setting.
			if (m_MUW == null || !m_MUW.isMUWNoPart1()) {
				// can't tell for sure if we should use a single-button perform - look up the MUW again.
				ManifestUnitOfWorkDO muw = MUW_RecordManager.getInstance().getMUW(m_EndPoint.getMUWkey());
				if (muw == null) {
					RMLogger.getInstance().e(this,
							"Cannot determine if we should provide single button perform; missing MUW " + m_EndPoint.getMUWkey()
							+ ".");

					UIController.getInstance().showException(AlertsText.error(),
					String.format(StringsText.missingMUWID(), m_EndPoint.getMUWID()));
					// Returns before any radio button or endpoint container is added, so
					// m_Containers stays empty and Execute selects nothing.
					return;
				}
				// Action choice: single-button perform gives Perform; otherwise status 1 gives
				// Depart, whether the endpoint is a pickup or not; any other status gives Arrive.
				// For example, status 1 without single-button perform gives Depart.
				bSingleBtnPerform = muw.isSingleButtonPerform();
				if (bSingleBtnPerform) {
					m_MUW_Actions = new String[] { ButtonText.perform() };
				} else if (m_EndPoint.getStatus() == 1) {
					m_MUW_Actions = (m_EndPoint.isPickup()) ? new String[] { ButtonText.depart() }
							: new String[] { ButtonText.depart() };
				} else {
					m_MUW_Actions = new String[] { ButtonText.arrive() };
				}
				for (int i = 0; i < m_MUW_Actions.length; i++) {
					m_RadioButton = new MediumRadioButton(m_MUW_Actions[i]);
					m_ButtonGroup.add(m_RadioButton);
					addComponent(m_RadioButton);
				}
				// Preselects the button so that legacyAction finds a selected index of 0 rather
				// than a negative one.
				if (m_ButtonGroup.getButtonCount() > 0)
					m_ButtonGroup.setSelected(0);

			} else {
				if (m_MUW == null) {
					if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
						RMLogger.getInstance().log(
								this,
								"Cannot determine if we should provide single button perform; missing MUW key "
										+ m_EndPoint.getMUWkey() + "muwID: " + m_EndPoint.getMUWID(), RMLogger.DEBUG_CAT_ERROR);
					}
					UIController.getInstance().showException(AlertsText.error(),
							String.format(StringsText.missingMUWID(), m_EndPoint.getMUWID()));
					return;
				}

				// This branch uses the unit of work passed to the constructor directly instead of
				// looking it up again.
				bSingleBtnPerform = m_MUW.isSingleButtonPerform();
				if (bSingleBtnPerform) {
					m_MUW_Actions = new String[] { ButtonText.perform() };
				} else if (m_EndPoint.getStatus() == 1) {
					m_MUW_Actions = (m_EndPoint.isPickup()) ? new String[] { ButtonText.depart() }
							: new String[] { ButtonText.depart() };
				} else {
					m_MUW_Actions = new String[] { ButtonText.arrive() };
				}
				for (int i = 0; i < m_MUW_Actions.length; i++) {
					m_RadioButton = new MediumRadioButton(m_MUW_Actions[i]);
					m_ButtonGroup.add(m_RadioButton);
					addComponent(m_RadioButton);
				}
				if (m_ButtonGroup.getButtonCount() > 0)
					m_ButtonGroup.setSelected(0);
			}
			// Vertical scrollable holder, so a long nearby list can scroll inside the pane.
			Container nearbyHolder = new Container(new BoxLayout(BoxLayout.Y_AXIS));
			nearbyHolder.setScrollableY(true);
			for (AddressDO endpoint : m_Nearby) {
				SelectableEndPointStopContainer container = null;
				// The third constructor argument is true only when the list holds more than one
				// endpoint.
				if (m_Nearby.size()>1)
					container = new SelectableEndPointStopContainer(endpoint, true, true);
				else
					container = new SelectableEndPointStopContainer(endpoint, true, false);
				// Added in the same order as m_Nearby, which getArrivalSelections relies on to map
				// container index to endpoint.
				m_Containers.add(container);
				nearbyHolder.addComponent(container);
			}
			addComponent(nearbyHolder);
		}
	}

	public class ManifestActionLeftContainer extends LeftContainer {

		public ManifestActionLeftContainer() {
		}

		/**
		 * Clears the buttons, then labels button 0 as Execute and button 4 as Back;
		 * actionPerformed matches events against these two buttons.
		 */
		public void build() {

			resetButtons();

			getButton0().setText(ButtonText.execute());
			getButton0().setDefaultAttributes();
			getButton4().setText(ButtonText.back());
			getButton4().setDefaultAttributes();

		}

	}

	/**
	 * Runs one endpoint's action. A non-null unit of work without part 1 skips the radio dispatch
	 * and goes straight to the departure block below. Otherwise the selected button's text is
	 * compared with the ButtonText strings. Each match fetches the unit of work again by the
	 * endpoint's key and stores the screen from PangalacticGargleblaster.
	 */
	private void legacyAction(ManifestUnitOfWorkDO muw, AddressDO endPoint) {

		// see if we're a fixed route first
		if (muw != null && muw.isMUWNoPart1()) {
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
				RMLogger.getInstance().log(this, "Executing FixedRoute MUW", RMLogger.DEBUG_CAT_FLOW);
		} else {
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
				RMLogger.getInstance().log(this,
						"execturePressed - group.getSelectedIndex() : " + m_ButtonGroup.getSelectedIndex()
								+ " group.getButtonCount() :" + m_ButtonGroup.getButtonCount(), RMLogger.DEBUG_CAT_FLOW);
			// Without a selection nothing is set, and the caller still dismisses with a null next
			// screen.
			if (m_ButtonGroup.getSelectedIndex() < 0)
				return;

			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
				RMLogger.getInstance().log(
						this,
						"execturePressed - group.getRadioButton(group.getSelectedIndex()).getText(): "
								+ m_ButtonGroup.getRadioButton(m_ButtonGroup.getSelectedIndex()).getText(),
						RMLogger.DEBUG_CAT_FLOW);

			if (m_ButtonGroup.getRadioButton(m_ButtonGroup.getSelectedIndex()).getText().equals(ButtonText.arrive())) {

				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
					RMLogger.getInstance().log(this,
							"Processing Arrive Action on endpointType=" + endPoint.getEndPointType() + ".",
							RMLogger.DEBUG_CAT_FLOW);

				ManifestUnitOfWorkDO o_muw = MUW_RecordManager.getInstance().getMUW(endPoint.getMUWkey());

				m_NextScreen = PangalacticGargleblaster.doArrive(endPoint, o_muw);
				return;

			} else if (m_ButtonGroup.getRadioButton(m_ButtonGroup.getSelectedIndex()).getText().equals(ButtonText.noShow())) {

				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
					RMLogger.getInstance().log(this,
							"Processing No Show Action on endpointType=" + endPoint.getEndPointType() + ".",
							RMLogger.DEBUG_CAT_FLOW);

				ManifestUnitOfWorkDO o_muw = MUW_RecordManager.getInstance().getMUW(endPoint.getMUWkey());

				m_NextScreen = PangalacticGargleblaster.doNoShow(endPoint, o_muw);
				return;

			} else if (m_ButtonGroup.getRadioButton(m_ButtonGroup.getSelectedIndex()).getText().equals(ButtonText.cancel())) {
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
					RMLogger.getInstance().log(this,
							"Cancelling No Show Action on endpointType=" + endPoint.getEndPointType() + ".",
							RMLogger.DEBUG_CAT_FLOW);

				// Cancel sets no next screen and does not return. It falls through to the part-1
				// check below, which is false on this path.
				MainAnchorPoint.getAnchor().cancelRequest(String.valueOf(endPoint.getMUWkey())); 
				
			} else if (m_ButtonGroup.getRadioButton(m_ButtonGroup.getSelectedIndex()).getText().equals(ButtonText.depart())) {

				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
					RMLogger.getInstance().log(this,
							"Processing Depart Action on endpointType=" + endPoint.getEndPointType() + ".",
							RMLogger.DEBUG_CAT_FLOW);

				ManifestUnitOfWorkDO o_muw = MUW_RecordManager.getInstance().getMUW(endPoint.getMUWkey());
				m_NextScreen = PangalacticGargleblaster.doDepart(endPoint, o_muw);
				return;

			} else if (m_ButtonGroup.getRadioButton(m_ButtonGroup.getSelectedIndex()).getText().equals(ButtonText.perform())) {

				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
					RMLogger.getInstance().log(this,
							"Processing Perform Action on endpointType=" + endPoint.getEndPointType() + ".",
							RMLogger.DEBUG_CAT_FLOW);
				ManifestUnitOfWorkDO o_muw = MUW_RecordManager.getInstance().getMUW(endPoint.getMUWkey());
				// When the demand notification is enabled, Perform sends notification 33 with the
				// unit of work key and returns without a next screen.
				if (MainAnchorPoint.getAnchor().getConfigData().isNotifyRMDPDemandEnabled())
				{
					// The fare is taken in the payment app; its answer shows the departure.
					MainAnchorPoint.getAnchor().notify(33, endPoint.getMUWkey());
					return;
				}
				m_NextScreen = PangalacticGargleblaster.doPerform(endPoint, o_muw);
				return;
			}
		}

		// Reached directly for a unit of work without part 1. It wraps the fetched record in a new
		// ManifestUnitOfWorkDO and produces a prompt or departure screen.
		if (muw!= null && muw.isMUWNoPart1()) {

			// If the departure prompts are present (and non-empty),
			// then a "prompts" screen is presented to the driver.
			// The prompts are on part-2 of a 2-part MUW.
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
				RMLogger.getInstance().log(this,
						"Processing Depart Action on endpointType=" + endPoint.getEndPointType() + ".", RMLogger.DEBUG_CAT_FLOW);

			ManifestUnitOfWorkDO o_muw = MUW_RecordManager.getInstance().getMUW(endPoint.getMUWkey());
			o_muw = new ManifestUnitOfWorkDO(MainAnchorPoint.getAnchor(), o_muw);

			// Without a logon response, the method returns after logging, leaving no next screen.
			if (MainAnchorPoint.getAnchor().getConfigData().getLogonResponse() == null) {
				// missing login response info;
				String errMsg = "Error while processing Depart - logonResponseInfo is null; configData has not been initialized.";

				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
					RMLogger.getInstance().log(this, errMsg, RMLogger.DEBUG_CAT_ERROR);
				return;
			}

			// An endpoint of type 0 is only logged here; no screen is chosen.
			if (endPoint.isEndPointType(0)) {

				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
					RMLogger.getInstance().log(
							this,
							"something horribly went wrong!! Processing a PickUp End Point in an MUW that should not not have part 1",
							RMLogger.DEBUG_CAT_ERROR);

			} else {

				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
					RMLogger.getInstance().log(this, "Processing Part 2 of MUW - when MUW only has  part 2", RMLogger.DEBUG_CAT_FLOW);

				String dropOffDepartPromptsString = o_muw.getDropOffDepartPromptsString();
				// A non-null, non-empty prompt string leads to PromptPane; null or empty leads
				// straight to DeparturePane. Both set the event kind to depart first.
				if (dropOffDepartPromptsString != null && dropOffDepartPromptsString.length() >= 1) {
					if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
						RMLogger.getInstance().log(this,
								"Fare prompts are about to be displayed from manifestActionScrExecutePressed",
								RMLogger.DEBUG_CAT_INFO);
					o_muw.setEventKind(ManifestUnitOfWorkEvent.EVENT_KIND_DEPART);
					m_NextScreen = new PromptPane(o_muw, o_muw.getDropOffDepartPromptsString(), endPoint);
					return;
				} else {
					if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
						RMLogger.getInstance().log(this, "No prompts to display", RMLogger.DEBUG_CAT_INFO);
					o_muw.setEventKind(ManifestUnitOfWorkEvent.EVENT_KIND_DEPART);
					m_NextScreen = new DeparturePane(o_muw, endPoint);
					return;
				}
			}
		}

	}

	/**
	 * Handles Execute and Back, then dismisses on every event, even when no next screen was set.
	 */
	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource().equals(getLeftContainer().getButton0())) {			
			// For an HHV pickup, only the ticked pickups are stored in the record manager and
			// demand 257 is sent. A failure there is logged to the Android log and not rethrown,
			// and no next screen is set.
			if (MainAnchorPoint.getAnchor().getConfigData().isHHVEnabled() && m_EndPoint.isPickup()){
				ArrayList<AddressDO> nearbyEndpoints = new ArrayList<AddressDO>();
				for (AddressDO endpoints : getArrivalSelections()) {
					if (endpoints.isPickup()){
						nearbyEndpoints.add(endpoints);
					}
				}
				MUW_RecordManager.getInstance().setNearbyEndpoints(nearbyEndpoints);
				try {
					MainAnchorPoint.getAnchor().notifyDemandRmpay(257);
				} catch (Exception e) {
					Log.e("NotifyOthers", "notifyDemandRmpay for group arrive failed to implement: "+UsefulTools.getExceptionStackTrace(e));
				}
			}else{
				// Each ticked endpoint runs legacyAction with the unit of work looked up by the
				// pane endpoint's key. Each call may overwrite m_NextScreen, so the last one wins:
				// ticking A and B with Arrive keeps B's arrive screen.
				for (AddressDO endpoint : getArrivalSelections()) {				
					ManifestUnitOfWorkDO o_MUW = MUW_RecordManager.getInstance().getMUW(m_EndPoint.getMUWkey());
					legacyAction(o_MUW, endpoint);
				}
			}
		}
		
		if (evt.getSource().equals(getLeftContainer().getButton4())) {			

			// Back returns to the What's Next pane when that tab is current, otherwise to the
			// manifest pane.
			if (TabScreen.getInstance().isCurrentTabWhatsNext()) {
				m_NextScreen = WhatsNextPane.getInstance();
			} else {
				m_NextScreen = ManifestPane.getInstance();
			}
		
		}
		
		dismiss();
	}

	public String getTitle() {
		return "Manifest Action";
	}

	/**
	 * Hands out the stored screen and clears the field, so a second call returns null.
	 */
	public DisplayContainer onDismiss() {
		DisplayContainer retVal = m_NextScreen;
		m_NextScreen = null;
		return retVal;

	}


}
