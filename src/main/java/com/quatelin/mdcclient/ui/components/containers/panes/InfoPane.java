package com.quatelin.mdcclient.ui.components.containers.panes;

import android.util.Log;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.interfaces.MUWChangeListener;
import com.quatelin.mdcclient.lib.interfaces.ResponseListener;
import com.quatelin.mdcclient.lib.objects.AddressDO;
import com.quatelin.mdcclient.lib.objects.MUW_RecordManager;
import com.quatelin.mdcclient.lib.resources.AlertsText;
import com.quatelin.mdcclient.lib.resources.ButtonText;
import com.quatelin.mdcclient.lib.resources.CommandsText;
import com.quatelin.mdcclient.lib.resources.LabelsText;
import com.quatelin.mdcclient.lib.resources.StringsText;
import com.quatelin.mdcclient.lib.tasks.ProcessCancelTripTask;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.permanentstorage.ConfigData;
import com.quatelin.mdcclient.ui.ManifestActionButton;
import com.quatelin.mdcclient.ui.ManifestTable;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.containers.CentralContainer;
import com.quatelin.mdcclient.ui.components.containers.DisplayContainer;
import com.quatelin.mdcclient.ui.components.containers.LeftContainer;
import com.quatelin.mdcclient.ui.components.dialogs.YesNoDialog;
import com.quatelin.mdcclient.ui.components.labels.MediumLabel;
import com.quatelin.mdcclient.ui.components.labels.SmallLabel;
import com.sun.lwuit.Display;
import com.sun.lwuit.Font;
import com.sun.lwuit.events.ActionEvent;

import java.util.Vector;

/**
 * Provide information about version, login details, current beacon, etc.
 * Provide buttons for breaks, emergency, swap, exit.
 */
public class InfoPane extends LeftButtonPane implements ResponseListener, MUWChangeListener {
	
	
	/** Where we go from here upon receiving a dismiss() call */
	private DisplayContainer m_NextScreen;
	/** Driver ID, static text to display */
	private MediumLabel m_driverIdLabel;
	/** BeaconID, set after pane is built, could be delayed following login */
	private SmallLabel m_beaconIDLabel;

	/**
	 * This is evaluated once at construction; checkSwapButton recomputes it before each left
	 * build, so the swap and short turn buttons follow the current manifest.
	 */
	private boolean m_showSwapNCancelButtons= MUW_RecordManager.getInstance().doesAnyMuwContainFixedType() && MUW_RecordManager.getInstance().isFixRunPerformed();
	
	/**
	 * This is set on the first call and never cleared, so the config lookup runs at most once per
	 * pane.
	 */
	private Thread setLogoffButton;
	/**
	 * The logged-in driver's logoff-only setting, read on each left build: button 4 reads Log Off
	 * or Exit accordingly.
	 */
	private boolean m_logoffButton = false;

	/**
	 * Constuctor
	 */
	public InfoPane() {
		// False: not full screen, which sets the left container height.
		super( false );
		setCentralContainer( new InfoCentralContainer() );
		setLeftContainer( new InfoLeftContainer() );
		// Manifest store changes call onMUWStoreChanged, which rebuilds both containers.
		MUW_RecordManager.getInstance().registerChangeListener( this );
		
		UIController.getInstance().setInfoPane( this );

	}

	@Override
	public void onResponseReceived() {
		determineLogoffButton();
	}
	
	public void determineLogoffButton() {
		String tag = "testing123";
		Log.i(tag, "you are within infopane thread at least");
		if (setLogoffButton == null) {
			try {
				// The config read runs on a new thread; the left rebuild, which reads
				// m_logoffButton to label button 4, runs on the EDT after the pane's other builds.
				final Runnable setLogoffButtonRunnable = () -> {
					Log.i(tag, "you are within the thread for infopane");
					m_logoffButton = MainAnchorPoint.getAnchor().getConfigData().isLogoffOnly();
					Log.i(tag, "logoff button is: " + m_logoffButton);
					Display.getInstance().callSerially(() -> getLeftContainer().build());
				};

				setLogoffButton = new Thread(setLogoffButtonRunnable);
				setLogoffButton.start();
				Log.i(tag, "the thread for infopane should be started");

			} catch (Exception ex) {
				// Any failure to start the thread is rethrown unchecked, carrying the cause's
				// text.
				throw new RuntimeException("Failure to start setLogoffButton thread: " + ex);
			}
		}
	}
	
	@Override
	public void onMUWStoreChanged(Vector<AddressDO> activeStorage, Vector<AddressDO> historyStorage)
	{
		checkSwapAndRebuild();
	}
	
	@Override
	public void show()
	{
		UIController.getInstance().show( this );
	}

	/* (non-Javadoc)
	 * @see com.quatelin.mdcclient.ui.components.containers.panes.LeftButtonPane#backPressed()
	 */
	public void backPressed() {
		// back key is ignored on this pane
	}

	@Override
	public void actionPerformed( ActionEvent evt ) {
		if( evt.getSource().equals( getLeftContainer().getButton0() ) ) {			//[0] Go onBreak (cancel)		
			// Button 0's label holds the state: cancel means a break request is pending, so
			// pressing it cancels all requests and restores the on-break label.
			if (getLeftContainer().getButton0().getText().equals(ButtonText.cancel())) {
				MainAnchorPoint.getAnchor().cancelAllBreakRequests();
				getLeftContainer().getButton0().setText(ButtonText.onBreak());
			} else if (getLeftContainer().getButton0().getText().equals(ButtonText.onBreak())) {
				// The next screen is stored before dismiss() so that onDismiss() can return it.
				m_NextScreen= new BreakTypePane();
				dismiss();
			}			
		}
		else if( evt.getSource().equals( getLeftContainer().getButton1()) ) {		//[1] Swap driver
			UIController.getInstance().showDriverSwapDialog( this );			
		}
		else if( evt.getSource().equals( getLeftContainer().getButton2()) ) {		//[2] Emergency
			m_NextScreen= new EmergencyPane();
			// Emergency mode is entered before the pane is dismissed.
			EmergencyPane.enterEmergencyMode(true);
			dismiss();
		}
		else if( evt.getSource().equals( getLeftContainer().getButton4() ) ) {		//[4] Exit
			RMLogger.getInstance().i(this, "Pressing exit button on InfoPane -> exitApplication" );
			MainAnchorPoint.getAnchor().exitApplication();
		}
		else if( evt.getSource().equals( getLeftContainer().getButton3()) ) {		//[3] Short turn
			// Remove the canceled manifest before asking to cancel trip stops
			if( ManifestTable.getInstance().getSelectedMUW().getRenderState() == 8 ){
				if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L ){
					RMLogger.getInstance().log( ManifestActionButton.class, "Removing manifest from list.", RMLogger.DEBUG_CAT_FLOW );
				}
				MUW_RecordManager.getInstance().removeCanceledMUWFromManifestList();
			}
			
			// The trip is cancelled only if the driver answers yes.
			YesNoDialog yesNoDlg = new YesNoDialog( MainAnchorPoint.getAnchor(), AlertsText.cancelTripStops(), StringsText.cancelTripStops(),false );
			try {
				// The method is found by name; renaming processCancelTrip makes this throw
				// NoSuchMethodException, which is only logged, and the dialog then has no yes
				// action.
				yesNoDlg.setYesAction(this, new Object[]{}, InfoPane.class.getDeclaredMethod("processCancelTrip") );
				yesNoDlg.setNoAction(this, null, null);
			} catch (SecurityException e) {
				if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0L ) {
					RMLogger.getInstance().log( this, "Security Exception "+e.toString()+"\n"+UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR );
				}
			} catch (NoSuchMethodException e) {
				if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0L ) {
					RMLogger.getInstance().log( this, "No Such Method "+e.toString()+"\n"+UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR );
				}
			}
		}
	}
	
	/**
	 * The record manager processes the cancel before the task is started.
	 */
	public void processCancelTrip(){
		MUW_RecordManager.getInstance().processCancelTrip();	
		new ProcessCancelTripTask().execute();
	}

	/*
	 * (non-Javadoc)
	 * @see com.quatelin.mdcclient.ui.components.containers.panes.Pane#onDismiss()
	 */
	public DisplayContainer onDismiss() {
		// This is null until a button handler stores a screen.
		return m_NextScreen;
	}

	/*
	 * (non-Javadoc)
	 * @see com.quatelin.mdcclient.ui.components.containers.panes.Pane#getTitle()
	 */
	public String getTitle() {
		return "Info";
	}

	/**
	 * Center Container for Info Pane. Display version/build information.
	 * 
	 * @see InfoLeftContainer
	 */
	public class InfoCentralContainer extends CentralContainer {		
		public void build() {	
			// Clearing first lets build run again without duplicating labels.
			removeAll();
			getCentralContainer().addComponent( new MediumLabel( "RMMobile", Font.STYLE_BOLD ) );
			getCentralContainer().addComponent( new MediumLabel( String.format( LabelsText.platform(), "Android" ), Font.STYLE_BOLD ) );			
			getCentralContainer().addComponent( new MediumLabel( String.format( LabelsText.appVer(), ConfigData.getAppVersionNum() ), Font.STYLE_BOLD ) );
			getCentralContainer().addComponent( new MediumLabel( String.format( LabelsText.codeVer(), ConfigData.getCodeVersion() ), Font.STYLE_BOLD ) );		
			getCentralContainer().addComponent( new MediumLabel( " " ) ); // blank space
			m_driverIdLabel= new MediumLabel( String.format(LabelsText.driverID(), MainAnchorPoint.getAnchor().getAuthUID() ), Font.STYLE_BOLD ); 
			getCentralContainer().addComponent( m_driverIdLabel );
			getCentralContainer().addComponent( new MediumLabel( " " ) );
			m_beaconIDLabel= new SmallLabel( " ", Font.STYLE_PLAIN );	// this does get filled in, but initial value needs to not be null
			getCentralContainer().addComponent( m_beaconIDLabel );
		}

	}// end InfoCentralContainer

	/**
	 * Left Container for Info Pane. Buttons for break, driver swap, emergency, short turn and exit.
	 * 
	 * @see InfoCentralContainer
	 */
	public class InfoLeftContainer extends LeftContainer {
		public void build() {
			// Reset first so that buttons 1 and 3 stay blank when their conditions below fail.
			resetButtons(); //reset to blank
			// The flag is refreshed before the swap and short turn checks read it.
			checkSwapButton();
			
			MainAnchorPoint anchor = MainAnchorPoint.getAnchor();

			// Button 0's label mirrors the anchor's break request state; actionPerformed relies on
			// this label to choose cancel or break.
			if(anchor.isBreakRequestActive()) {
				setButton0Text(ButtonText.cancel());
			} else {
				setButton0Text( ButtonText.onBreak() );
			}
			getButton0().setDefaultAttributes();
			
			setButton2Text( ButtonText.emergency() );
			getButton2().setDefaultAttributes();
			
			// the logged-in driver's setting, read on each build
			m_logoffButton = anchor.getConfigData().isLogoffOnly();
			if(m_logoffButton) {
				setButton4Text( ButtonText.logoff() );
			} else {
				setButton4Text( CommandsText.exit() );
			}
			
			getButton4().setDefaultAttributes();

			RMLogger.getInstance().f(getClass(), "Showing swap buttons: " + anchor.isDriverSwapEnabled() + " && " + m_showSwapNCancelButtons);

			// Only show Driver Swap if it is enabled AND a Fixed run was performed
			if ( anchor.isDriverSwapEnabled() && m_showSwapNCancelButtons ) {
				setButton1Text( ButtonText.driverSwap() );
				getButton1().setDefaultAttributes();
			}
			
			// Only show Short Turn if cancel stops is enabled AND a Fixed run was performed
			if ( anchor.isCancelStopsEnabled() && m_showSwapNCancelButtons ) {
				setButton3Text( ButtonText.shortTurn() );
				getButton3().setDefaultAttributes();
			}
		}
		
		public void disableShortTurn() {
			getButton3().setGreyedOutBtnAttributes();
		}

	}

	public void refresh() {
		getCentralContainer().removeAll();
		getCentralContainer().build();
	}
	
	private void checkSwapButton() {
		m_showSwapNCancelButtons= MUW_RecordManager.getInstance().doesAnyMuwContainFixedType() && MUW_RecordManager.getInstance().isFixRunPerformed();
	}
	
	public void checkSwapAndRebuild() {
		checkSwapButton();
		
		RMLogger.getInstance().f(this, "Contains a fixed stop: " + MUW_RecordManager.getInstance().doesAnyMuwContainFixedType() + " At least one Fixed Run was performed: " + MUW_RecordManager.getInstance().isFixRunPerformed());
		
		// Both containers are rebuilt so the buttons and the driver labels match the new store.
		getLeftContainer().removeAll();
		getLeftContainer().build();
		getCentralContainer().removeAll();
		getCentralContainer().build();
	}

	/**
	 * Set text for BeaconID
	 * @param info
	 */
	public void setBeaconLabelText( String info ) {
		// The label exists only after InfoCentralContainer.build has run; a call before that
		// throws NullPointerException.
		m_beaconIDLabel.setText( info );
	}

}
