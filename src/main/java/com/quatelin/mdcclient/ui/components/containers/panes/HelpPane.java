/*
 * Shows a full-screen help page whose text is chosen by the screen code given to the constructor.
 * The constructor stores that code and installs a left container and a central container. When the
 * central container is built, it calls getHelpContent, which maps the stored code to a HelpText
 * string and adds a read-only bold TextArea. The left container labels only button 4, and every
 * action event on the pane dismisses it.
 */
package com.quatelin.mdcclient.ui.components.containers.panes;

import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.resources.ButtonText;
import com.quatelin.mdcclient.lib.resources.HelpText;
import com.quatelin.mdcclient.ui.components.containers.CentralContainer;
import com.quatelin.mdcclient.ui.components.containers.DisplayContainer;
import com.quatelin.mdcclient.ui.components.containers.LeftContainer;
import com.sun.lwuit.Container;
import com.sun.lwuit.Font;
import com.sun.lwuit.TextArea;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.plaf.Border;

/**
 * Left-Button Pane for Help Screen.
 */
public class HelpPane extends LeftButtonPane {
	// screen identifiers
	public final static int LOGIN_SCREEN = 1;
	/**
	 * Each code from 1 to 14 is a switch label in getHelpContent, so a new help screen needs both
	 * a constant here and a matching case there.
	 */
	public final static int MAINIFEST_SCREEN= 2;
	public final static int CONFIGURATION_SCREEN= 3;
	public final static int MUWACTION_SCREEN= 4;
	public final static int DEPARTURE_DATA_SCREEN= 5;
	public final static int PAYMENT_TYPE_SCREEN= 6;
	public final static int MAILBOX_SCREEN= 7;
	public final static int SEND_MESSAGE_SCREEN= 8;
	public final static int DRIVER_BREAK_SCREEN= 9;
	public final static int EMERGENCY_SCREEN= 10;
	public final static int MANIFEST_HISTORY_SCREEN= 11;
	public final static int SYSTEM_INFO_SCREEN= 12;
	public final static int MUWDETAIL_SCREEN= 13;
	public final static int SETTINGS_SCREEN= 14;

	// data
	private TextArea m_helpText;	// Text for help screen
	/**
	 * Set once in the constructor and read only when the central container builds, so changing it
	 * later has no effect until the next build.
	 */
	private int m_currentScr;		// what screen we come from

	/*
	 * (non-Javadoc)
	 * @see com.quatelin.mdcclient.ui.components.containers.panes.Pane#onDismiss()
	 */
	public DisplayContainer onDismiss() {

		// No destination is ever stored, so every dismissal returns null.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.quatelin.mdcclient.ui.components.containers.panes.Pane#getTitle()
	 */
	public String getTitle() {
		return "Help";
	}

	/**
	 * Constructor - show help from currentScreen.
	 * @param currentScreen any one of the constants defined here
	 */
	public HelpPane( int currentScreen ) {
		// Passing true marks the pane full screen, which LeftButtonPane.build uses to size the
		// left container.
		super( true );
		// Assigned before the containers are installed so that getHelpContent finds it whenever
		// the central container is built.
		m_currentScr = currentScreen;
		setLeftContainer( new HelpLeftContainer() );
		setCentralContainer( new HelpCentralContainer() );
	}

	/**
	 * lookup approprite screen and fill with text.
	 * @param container
	 */
	private void getHelpContent( Container container ) {
		// The flag mask is tested before log is called, so nothing is logged when the INFO
		// category is off.
		if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0L ) {
			RMLogger.getInstance().log( this, "in getHelpContent", RMLogger.DEBUG_CAT_INFO );
		}

		// A code outside 1 to 14 matches no case and leaves this empty, so an empty text area is
		// shown rather than an error.
		String text= "";

		// For example, new HelpPane(EMERGENCY_SCREEN) stores 10, which selects
		// HelpText.emergency() below.
		switch( m_currentScr ) {
		case LOGIN_SCREEN:
			if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L ) {
				RMLogger.getInstance().log( this, "case LOGIN_SCREEN", RMLogger.DEBUG_CAT_FLOW );
			}
			text= HelpText.login();
			break;
		case MAINIFEST_SCREEN:
			if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L ) {
				RMLogger.getInstance().log( this, "case MANIFEST_SCREEN", RMLogger.DEBUG_CAT_FLOW );
			}
			text= HelpText.manifest();
			break;
		case CONFIGURATION_SCREEN:
			if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L ) {
				RMLogger.getInstance().log( this, "case CONFIGURATION_SCREEN", RMLogger.DEBUG_CAT_FLOW );
			}
			text= HelpText.config();
			break;
		case MUWACTION_SCREEN:
			if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L ) {
				RMLogger.getInstance().log( this, "case MUWACTION_SCREEN", RMLogger.DEBUG_CAT_FLOW );
			}
			text= HelpText.muw();
			break;
		case DEPARTURE_DATA_SCREEN:
			if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L ) {
				RMLogger.getInstance().log( this, "case DEPARTURE_DATA_SCREEN", RMLogger.DEBUG_CAT_FLOW );
			}
			text= HelpText.depart();
			break;
		case PAYMENT_TYPE_SCREEN:
			if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L ) {
				RMLogger.getInstance().log( this, "case PAYMENT_TYPE_SCREEN", RMLogger.DEBUG_CAT_FLOW );
			}
			text= HelpText.payment();
			break;
		case MAILBOX_SCREEN:
			if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L ) {
				RMLogger.getInstance().log( this, "case MAILBOX_SCREEN", RMLogger.DEBUG_CAT_FLOW );
			}
			text= HelpText.mailbox();
			break;
		case SEND_MESSAGE_SCREEN:
			if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L ) {
				RMLogger.getInstance().log( this, "case SEND_MESSAGE_SCREEN", RMLogger.DEBUG_CAT_FLOW );
			}
			text= HelpText.send();
			break;
		case DRIVER_BREAK_SCREEN:
			if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L ) {
				RMLogger.getInstance().log( this, "case DRIVER_BREAK_SCREEN", RMLogger.DEBUG_CAT_FLOW );
			}
			text= HelpText.breakScreen();
			break;
		case EMERGENCY_SCREEN:
			if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L ) {
				RMLogger.getInstance().log( this, "case EMERGENCY_SCREEN", RMLogger.DEBUG_CAT_FLOW );
			}
			text= HelpText.emergency();
			break;
		case MANIFEST_HISTORY_SCREEN:
			if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L ) {
				RMLogger.getInstance().log( this, "case MANIFEST_HISTORY_SCREEN", RMLogger.DEBUG_CAT_FLOW );
			}
			text= HelpText.history();
			break;
		case SYSTEM_INFO_SCREEN:
			if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L ) {
				RMLogger.getInstance().log( this, "case SYSTEM_INFO_SCREEN", RMLogger.DEBUG_CAT_FLOW );
			}
			text= HelpText.sys();
			break;
		case MUWDETAIL_SCREEN:
			if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L ) {
				RMLogger.getInstance().log( this, "case MUWDETAIL_SCREEN", RMLogger.DEBUG_CAT_FLOW );
			}
			text= HelpText.detail();
			break;
		case SETTINGS_SCREEN:
			if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L ) {
				RMLogger.getInstance().log( this, "case SETTINGS_SCREEN", RMLogger.DEBUG_CAT_FLOW );
			}
			text= HelpText.settings();
			break;
		}

		// Per the LWUIT TextArea constructor this asks for 5 rows and 250 columns. A fresh area
		// replaces m_helpText on each build. LeftButtonPane.build empties the central container
		// first, so areas do not pile up.
		m_helpText = new TextArea( text, 5, 250 );
		m_helpText.setEditable( false );
		// The same bold medium system font is set on the selected, default and unselected styles,
		// so the text keeps its look when focus moves.
		Font font= Font.createSystemFontScaled( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
		m_helpText.getSelectedStyle().setFont( font, false );
		m_helpText.getStyle().setFont( font, false );
		m_helpText.getUnselectedStyle().setFont( font, false );
		// Empty borders in all three styles keep the area from drawing a frame around the help
		// text.
		m_helpText.getStyle().setBorder( Border.createEmpty(), false );
		m_helpText.getUnselectedStyle().setBorder( Border.createEmpty(), false );
		m_helpText.getSelectedStyle().setBorder( Border.createEmpty(), false );

		container.addComponent( m_helpText );
	}

	/**
	 * Central container holding the help text.
	 */
	public class HelpCentralContainer extends CentralContainer {
		/* (non-Javadoc)
		 * Fill the container with the help text.
		 */
		public void build() {
			// Fills the pane's installed central container, which is this instance, with the help
			// text.
			getHelpContent( getCentralContainer() );
		}
	}

	/**
	 * Left container with only the back button.
	 */
	public class HelpLeftContainer extends LeftContainer {
		public void build() {
			// Clearing first leaves button 4 as the only labelled button.
			getLeftContainer().resetButtons();
			getLeftContainer().setButton4Text( ButtonText.back() );
			getLeftContainer().getButton4().setDefaultAttributes();

		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.sun.lwuit.events.ActionListener#actionPerformed(com.sun.lwuit.events.ActionEvent)
	 */
	public void actionPerformed( ActionEvent evt ) {
		// The source is not checked, so any event, from whichever button, dismisses the pane.
		dismiss();
	}
}
