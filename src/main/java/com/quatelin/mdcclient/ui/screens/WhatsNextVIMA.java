/*
 * Builds the form shown while the vehicle is moving and the screen is locked, and rebuilds it when
 * ETA, schedule adherence or the manifest store changes. The constructor registers the form with
 * those models and with the manifest list's selection, registers the clock and sets up the
 * NextStopHandler. build fills the form with one of two layouts. In the legacy layout it holds one
 * text area filled by getVIMAtext. In the new layout it holds a header, a central clock and
 * adherence label, and a southern table for the next stop. getCentralContainer sets m_EndPoint,
 * which getSouthernContainer then reads, and the listener callbacks refresh shared fields before
 * calling build and revalidate.
 */
package com.quatelin.mdcclient.ui.screens;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.interfaces.MUWChangeListener;
import com.quatelin.mdcclient.lib.objects.AddressDO;
import com.quatelin.mdcclient.lib.objects.ClockManager;
import com.quatelin.mdcclient.lib.objects.ETAModel;
import com.quatelin.mdcclient.lib.objects.MUW_RecordManager;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.lib.objects.NextStopHandler;
import com.quatelin.mdcclient.lib.objects.SAModel;
import com.quatelin.mdcclient.lib.tasks.ManifestUpdateTask;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.ui.ManifestTable;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.labels.LargeLabel;
import com.quatelin.mdcclient.ui.components.labels.MediumLabel;
import com.quatelin.mdcclient.ui.components.labels.SizeableClockLabel;
import com.quatelin.mdcclient.ui.components.labels.UltraClockLabel;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.Font;
import com.sun.lwuit.Form;
import com.sun.lwuit.List;
import com.sun.lwuit.TextArea;
import com.sun.lwuit.events.DataChangedListener;
import com.sun.lwuit.events.SelectionListener;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.plaf.Border;
import com.sun.lwuit.table.TableLayout;

import java.util.Vector;

/**
 * This is the screen that is displayed on the MDC when the screen is locked
 * while the vehicle is in motion.
 */
public class WhatsNextVIMA extends Form implements MUWChangeListener, SelectionListener
{
	//definitions to get the formatting
	private static final int TABLE_WIDTH  = 3, TABLE_HEIGHT = 3, TABLE_SIZE = TABLE_WIDTH * TABLE_HEIGHT;
	
	/**
	 * Padding around the next-stop table; LEFT_PAD and RIGHT_PAD also narrow the stop column width
	 * computed in the constructor.
	 */
	private static final int TOP_PAD = 0;
	private static final int RIGHT_PAD = 40;
	private static final int BOT_PAD = 40;
	private static final int LEFT_PAD = 40;

	private TableLayout              m_table;
	/**
	 * The stop shown in the southern table. It is set by getCentralContainer and by manifest
	 * changes, and when it is null the table is left out.
	 */
	private AddressDO                m_EndPoint = null;
	
	/**
	 * A snapshot of schedule adherence, replaced by m_SAListener before each rebuild.
	 */
	private SAModel.ScheduleAdherenceDO  m_SA            = SAModel.getInstance().getScheduleAdherence();
	
	private UltraClockLabel          m_clock   = null;
	private SizeableClockLabel 		 m_sClock = null;
	
	private MediumLabel      m_lockedText;
	private ManifestUnitOfWorkDO     m_muwDO;
	
	private static final String LOCKED_TEXT = "Vehicle is in Motion - Screen is Locked";
	
	/**
	 * Created once and reused across builds, which is why the legacy view detaches it from its old
	 * parent before adding it again.
	 */
	private VIMATextArea m_LockedScrnTxtArea = new VIMATextArea( 250, 250, TextArea.ANY );
	
	/**
	 * constructor
	 */
	public WhatsNextVIMA()
	{
		removeAll();
		setLayout( new BorderLayout() );

		ManifestUpdateTask.recreateInstance();
		// m_ETAListener and m_SAListener are field initializers, which run before this constructor
		// body, so they are already set here.
		ETAModel.getInstance().addDataChangedListener( m_ETAListener );
		SAModel.getInstance().addDataChangedListener( m_SAListener );
		// If getManifestList returns null at this point, the constructor throws
		// NullPointerException.
		ManifestTable.getInstance().getManifestList().getModel().addSelectionListener( this );
		MUW_RecordManager.getInstance().registerChangeListener( this );
		
		m_clock = new UltraClockLabel( 0xFF000000 );
		
		//register the clock with the vima manager
		ClockManager.registerVIMAClock( m_clock );
		
		//resizable clock
		m_sClock = new SizeableClockLabel( 0xFF000000, Font.STYLE_PLAIN, 0.0f );

		// Must exist before the column width is set on it below.
		m_Handler = new NextStopHandler();
		
		// Example: an 800-pixel-wide display gives 800 - 40 - 40 = 720 for the stop column.
		m_stopColumnWidth = UIController.ScreenSize.getDisplayWidth() - LEFT_PAD - RIGHT_PAD;
		m_Handler.setStopColumnWidth( m_stopColumnWidth );
		
		  if ((RMLogger.getInstance().getLogFlags()& RMLogger.DEBUG_CAT_INFO) != 0){
		        RMLogger.getInstance().log(this, " VIMA Screen Width: " + m_stopColumnWidth, RMLogger.DEBUG_CAT_INFO);
		  }
	}

	public void build()
	{

		try
		{
			RMLogger.getInstance().w( this, "Begin building VIMA" );

			// Clears the previous build so that repeated rebuilds from the listeners do not stack
			// components.
			removeAll();

			m_lockedText = new MediumLabel( LOCKED_TEXT );
			m_lockedText.getStyle().setAlignment( Component.CENTER );

			ManifestTable.getInstance().getSelectedMUW();

			// uses the legacy text view unless the new VIMA layout is enabled
			
			if ( !( MainAnchorPoint.getAnchor().getConfigData().getLogonResponse().isNewVIMAEnabled() ) )
			{
				// The legacy layout puts only the text area in the center; the header and the
				// southern table appear only in the new layout.
				addComponent( BorderLayout.CENTER, getCentralContainerLegacyTextView() );
			}
			else
			{
				if ( ( (MainAnchorPoint.getAnchor().getConfigData().getDebugBits())& 0x4000L) == 0x4000L )
				{
					RMLogger.getInstance().w( this, "Build full VIMA screen" );
				}
				
				// The order matters: getCentralContainer sets m_EndPoint, which
				// getSouthernContainer reads right after.
				addComponent( BorderLayout.NORTH, m_lockedText );
				addComponent( BorderLayout.CENTER, getCentralContainer() );
				addComponent( BorderLayout.SOUTH, getSouthernContainer() );
			}
		}
		catch ( Exception e )
		{
			// Exceptions are swallowed here, so the form keeps whatever was added before the
			// failure; they are logged only when that log flag is set.
			if ( ( (RMLogger.getInstance().getLogFlags())& 2L) != 0 )
			{
				RMLogger.getInstance().e( this, " Error building What's Next VIMA" + UsefulTools.getExceptionStackTrace(e) );
			}
		}

		// Logged even after a failure, because it sits outside the try.
		RMLogger.getInstance().w( this, "Complete building VIMA" );
	}

	/* ==========================================================================
	 Note: This is getCentralContainerLegacyTextView() 	
	 The old VIMA screen just displays a textarea.
	 This method is here now to preserve the old text display.
	 ========================================================================== */
	
	private Container getCentralContainerLegacyTextView()
	{
		Container central = new Container( new BoxLayout( BoxLayout.Y_AXIS ) );

		// Every style gets a transparent background, an empty border and a bold system font; the
		// selected style uses size 8 and the others use size 0.
		m_LockedScrnTxtArea.setEditable( false );
		m_LockedScrnTxtArea.getStyle().setBgTransparency( 0 );
		m_LockedScrnTxtArea.getSelectedStyle().setBgTransparency( 0 );
		m_LockedScrnTxtArea.getStyle().setBorder( Border.createEmpty() );

		m_LockedScrnTxtArea.getSelectedStyle().setFont( Font.createSystemFontSize( Font.FACE_SYSTEM, Font.STYLE_BOLD, 8.0f ) );
		m_LockedScrnTxtArea.getSelectedStyle().setBorder( Border.createEmpty() );

		m_LockedScrnTxtArea.getStyle().setFont( Font.createSystemFontSize( Font.FACE_SYSTEM, Font.STYLE_BOLD, 0.0f ) );
		m_LockedScrnTxtArea.getUnselectedStyle().setFont( Font.createSystemFontSize( Font.FACE_SYSTEM, Font.STYLE_BOLD, 0.0f ) );
		m_LockedScrnTxtArea.getUnselectedStyle().setBorder( Border.createEmpty() );

		String vimaText = getVIMAtext();

		if ( vimaText != null )
		{
			m_LockedScrnTxtArea.setText( vimaText );
		}
		else
		{
			m_LockedScrnTxtArea.setText( "Vehicle in Motion!" );
		}
		
		RMLogger.getInstance().w( this, "removing and re-adding the locked screen text area." );
		
		// Detaches the reused text area from the previous build's container, because LWUIT refuses
		// to add a component that still has a parent.
		m_LockedScrnTxtArea.removeFromParent();
		
		central.addComponent( m_LockedScrnTxtArea );
		
		return central;
	}

	/* ==========================================================================
	 				Note: This is the new (current) getCentralContainer()
	 This displays the clock and the schedule adherence label.
	 * ==========================================================================
	 */
	private Container getCentralContainer()
	{
		Container central = new Container( new BoxLayout( BoxLayout.Y_AXIS ) );

		try
		{
			// These calls set the preferred width and vertical scrolling of this form, not of the
			// central container.
			setPreferredW( UIController.ScreenSize.getCentralContainerWidth() ) ;
			setScrollableY( false );
			
			if ( !( MainAnchorPoint.getAnchor().getConfigData().getLogonResponse().isManifestPerformedInOrder() ) )
			{
				ManifestTable.getInstance().getSelectedIndex();
			}

			// In the new layout, this replaces on every build the end point that onMUWStoreChanged
			// took from the selection.
			m_EndPoint = getNextStopToDisplay();
			
			// The clock is one long-lived label, so it is detached from the previous build before
			// it is styled. When the clock setting is off, it stays detached.
			m_clock.removeFromParent();
			m_clock.getStyle().setAlignment( Component.CENTER );	

			if ( MainAnchorPoint.getAnchor().getConfigData().getLogonResponse().displaySystemClockVIMA() )
			{
				//go ahead and remove the m_clock from whatever it currently has as a parent.
				
				if ( m_clock.getParent() != null )
				{
					m_clock.removeFromParent();
				}
				
				central.addComponent( m_clock );
			}

			if ( MainAnchorPoint.getAnchor().getConfigData().getLogonResponse().displayScheduleAdherenceVIMA() )
			{
				// Locks the shared handler while it makes the adherence label from m_SA.
				synchronized ( m_Handler )
				{
					LargeLabel label_SA = m_Handler.getSALabel( m_SA );

					// A label returned by the handler may still sit in the last build's container,
					// so it is detached first. A null label is replaced by an empty LargeLabel, so
					// a label is always added.
					if ( label_SA != null && label_SA.getParent() != null )
					{
						label_SA.removeFromParent();
					}
					else if( label_SA == null )
					{
						label_SA = new LargeLabel();
					}
					
					central.addComponent( label_SA );
				}
			}
		}
		catch ( Exception e )
		{
			if ( ( (RMLogger.getInstance().getLogFlags())& 2L) != 0 )
			{
				RMLogger.getInstance().log( this, " Error building Central Container "  + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_INFO );
			}
		}

		return central;
	}

	/**
	 * get the next stop to display.
	 * @return the selected stop if it matches the What's Next control bits,
	 *         otherwise the first matching active stop, or the last active stop
	 *         if none matches
	 */
	private AddressDO getNextStopToDisplay()
	{
		// The manifest selection is tried first only when the What's Next tab is off.
		if ( MainAnchorPoint.getAnchor().getConfigData().isWhatsNextTabOn() == false )
		{
			AddressDO next = ManifestTable.getInstance().getSelectedEndPt();

			// A stop matches when the bit returned by checkMuwKind overlaps the control bits.
			// Example: kind 0 gives 4, so control bits 5 match (4 & 5 = 4) and control bits 3 do
			// not (4 & 3 = 0).
			if ( next != null && ( checkMuwKind( next ) & MainAnchorPoint.getAnchor().getConfigData().getLogonResponse().getWhatsNextControlBits() ) != 0 )
			{
				return next;
			}
		}

		AddressDO nextStop = null;
		// Walks the active stops in the order given by the record manager.
		Vector<Object> allActiveStops = MUW_RecordManager.getInstance().getOrderedActiveEndPoints();
		for ( int i = 0; i < ( allActiveStops ).size(); i++ )
		{
			nextStop = (AddressDO)allActiveStops.elementAt( i );

			//check the stop's MUW kind against the control bits from the logon response
			if ( ( checkMuwKind( nextStop ) & MainAnchorPoint.getAnchor().getConfigData().getLogonResponse().getWhatsNextControlBits() ) != 0 )
			{
				//return the first stop thats good.
				return nextStop;
			}
		}

		// Reached when no stop matched. It returns the last stop checked, or null for an empty
		// list, and null makes getSouthernContainer leave out the table.
		return nextStop;
	}

	/**
	 * Maps the MUW kind of the given stop to its What's Next control bit.
	 * 
	 * @param nextStop
	 *            is the stop whose MUW is checked
	 * @return the control bit for the kind of MUW of the stop.
	 */
	private int checkMuwKind( AddressDO nextStop )
	{
		//find the corresponding muw
		ManifestUnitOfWorkDO muw = MUW_RecordManager.getInstance().getMUW( nextStop.getMUWkey() );

		int currentStopMUWKind = muw.getMUWKindInt();

		// Each kind yields one bit. Kinds 0 and 14 give 4. Kinds 4, 13 and 15 give 1 when schedule
		// adherence is provided and 2 when it is not. Any other kind gives 8. Example: kind 15
		// without adherence gives 2.
		switch ( currentStopMUWKind )
		{
			case 0:
			case 14:
			{
				return 4;
			}
			case 4:
			case 13:
			case 15:
			{
				if( muw.isScheduleAdherenceProvided() )
				{
					return 1;
				}
				else
				{
					return 2;
				}
			}
			default:
			{
				return 8;
			}
		}
	}

	public Container getSouthernContainer()
	{
		boolean isExtraVIMADetails = false;
		
		// This debug bit turns on the log of the table's label texts below.
		if ( ( (MainAnchorPoint.getAnchor().getConfigData().getDebugBits())& 0x4000L) == 0x4000L )
		{
			isExtraVIMADetails = true;
			RMLogger.getInstance().w( this, "Build southern VIMA screen" );
		}

		Container southernContainer = new Container( new BoxLayout( BoxLayout.Y_AXIS ) );
		
		southernContainer.getStyle().setAlignment( Component.CENTER );

		try
		{
			if ( MainAnchorPoint.getAnchor().getConfigData().getLogonResponse().displayNextStopVIMA() )
			{

				Container routeTable = new Container();
				m_table = new TableLayout( TABLE_WIDTH, TABLE_HEIGHT );
				routeTable.setLayout( m_table );
				routeTable.getStyle().setAlignment( Component.CENTER );

				routeTable.getStyle().setPadding( TOP_PAD, BOT_PAD, RIGHT_PAD, LEFT_PAD );

				if ( m_EndPoint != null )
				{
					// Pre-filled with blank labels so that every cell has an object. The handler
					// may return a different array, and the returned array is the one added to the
					// table.
					MediumLabel[] table_label = new MediumLabel[TABLE_SIZE];

					for ( int j = 0; j < TABLE_SIZE; j++ ) // fill the array with blank labels
						table_label[j] = new MediumLabel();

					//create the labels
					table_label = m_Handler.getTableLabel( table_label, m_EndPoint, m_ETATimeOf );

					// Detaching first allows the handler to return labels reused from an earlier
					// build.
					for ( MediumLabel labels : table_label )
					{
						if ( labels.getParent() != null )
						{
							labels.removeFromParent();
						}
						
						routeTable.addComponent( labels );
					}

					southernContainer.addComponent( routeTable );

					if ( isExtraVIMADetails )
					{
						String labelsMsg = "VIMA Endpoint Labels = ";
						
						// Indexes up to TABLE_SIZE, so the handler's array must hold at least nine
						// labels.
						for ( int j = 0; j < TABLE_SIZE; j++ )
						{
							labelsMsg += table_label[ j ].getText() + ", ";
						}
						
						RMLogger.getInstance().w( this, labelsMsg );
					}
				}
			}
			
		}
		catch ( Exception e )
		{
			if ( ( (RMLogger.getInstance().getLogFlags())& 8L) != 0 )
			{
				RMLogger.getInstance().e( this, " Error building southern container: " + UsefulTools.getExceptionStackTrace(e) );
			}
		}

		return southernContainer;
	}

	/**
	 * A fixed title; because this overrides Form.getTitle, setTitle does not change what it
	 * returns.
	 */
	public String getTitle()
	{
		return "VIMA Screen";
	}

	private NextStopHandler  m_Handler;
	/**
	 * The ETA as-of time passed to the table labels. It is 0 until the first ETA change and is
	 * updated by m_ETAListener before each rebuild.
	 */
	private long             m_ETATimeOf;
	private int              m_stopColumnWidth = 0;

	/**
	 * An ETA Data Listener that detects when the ETA has changed
	 */
	DataChangedListener m_ETAListener = new DataChangedListener()
	{
		public void dataChanged( int type, int index )
		{
			try
			{
				// Any exception from the ETA read, the rebuild or revalidate is caught and logged
				// as an ETA failure.
				m_ETATimeOf = ETAModel.getInstance().getETAAsOfTimeAsLong();
				build();
				revalidate();
			}
			catch ( Exception e )
			{
				RMLogger.getInstance().log( this, "Could not resolve ETA!", RMLogger.DEBUG_CAT_ERROR );
			}
		}
	};

	/**
	 * A Schedule Adherence Data Listener that detects Schedule Adherence
	 * changes.
	 */
	DataChangedListener m_SAListener  = new DataChangedListener()
	{

		public void dataChanged( int type, int index )
		{
			// Unlike the ETA listener, this listener catches nothing.
			m_SA = SAModel.getInstance().getScheduleAdherence();
			build();
			revalidate();
		}
	};

	@Override
	public void onMUWStoreChanged( final Vector<AddressDO> active, Vector<AddressDO> history )
	{
		// Ignored while the screen is unlocked. When it is locked, the rebuild is queued onto the
		// LWUIT event thread with callSerially, which is why active is final.
		if ( UIController.getInstance().getLockController().isLocked() )
		{
			Display.getInstance().callSerially( new Runnable()
			{
				public void run()
				{
					//build a list from the active stops when the manifest list doesn't exist.
					if ( ManifestTable.getInstance().getManifestList() == null )
					{
						// When no manifest list exists, one is created from the active stops, so
						// the focus request below has a list.
						ManifestTable.getInstance().setList( new List( active ) );
					}
					
					// pick up the currently selected end point and MUW
					try
					{
						// A failure here is only logged, and the rebuild below still runs.
						m_EndPoint = ManifestTable.getInstance().getSelectedEndPt();
						m_muwDO = ManifestTable.getInstance().getSelectedMUW();

						if ( ( (MainAnchorPoint.getAnchor().getConfigData().getDebugBits())& 0x4000L) == 0x4000L )
						{
							RMLogger.getInstance().w( this, "Manifest Selection changed in WhatsNextVIMA pane" );
						}
					}
					catch ( Exception e )
					{
						if ( ( (RMLogger.getInstance().getLogFlags())& 0x100L) != 0 )
						{
							RMLogger.getInstance().log( this, "m_DropOff isn't assigned: " + e, RMLogger.DEBUG_CAT_FLOW );
						}
					}

					buildAndRevalidate();
					// Focus returns to the manifest list after each rebuild.
					ManifestTable.getInstance().getManifestList().requestFocus();
				}
			} );
		}
	}
	
	/**
	 * build the form and revalidate it
	 */
	private void buildAndRevalidate()
	{
		build();
		revalidate();
	}

	@Override
	public void selectionChanged( int oldSelected, int newSelected )
	{
		//put focus back on the manifest list when the selection state changes
		ManifestTable.getInstance().getManifestList().requestFocus();
	}
	
	/**
	 * 
	 * @return A formatted String representing the VIMA/locked text.
	 */
	private String getVIMAtext()
	{
		String body = "Vehicle in Motion - Screen is Locked";
		String additionalBodyContents;
		
		// Stays 0, so the first entry is described, when the manifest is performed in order;
		// otherwise the list's selected index is used.
		int index = 0;
		if ( !( MainAnchorPoint.getAnchor().getConfigData().getLogonResponse().isManifestPerformedInOrder() ) )
		{
			index = ManifestTable.getInstance().getSelectedIndex();
		}
		
		additionalBodyContents = "";
		
		// Example: render state 8 appends Cancelled! on its own line, and the stop's detail string
		// then follows after another newline.
		ManifestUnitOfWorkDO muw = ManifestTable.getInstance().getMUWFromSelectedIndex( index );
		
		if( muw != null )
		{
			// render state 8 is cancelled, 4 is changed
			if( muw.getRenderState() == 8 )
			{
				body += "\nCancelled!";
			}
			else if( muw.getRenderState() == 4 )
			{
				body += "\nChanged!";
			}
			
			AddressDO endPoint = ManifestTable.getInstance().getEndPointFromSelectedIndex( index );
		
			additionalBodyContents = muw.getDetailString( endPoint );
		}
		else
		{
			RMLogger.getInstance().i( this, "Somehow, the MUW from the selected index is null.  this should never happen." );
		}
		
		// The detail text is joined on a new line. With a null MUW the detail is empty, so the
		// text ends in a newline.
		if ( body.length() > 0 )
		{
			body += "\n" + additionalBodyContents; 
		}
		else
		{
			body =  additionalBodyContents;
		}
		
		return body;
	}
	
	/**
	 * Text area used for the legacy locked screen text.
	 */
	private class VIMATextArea extends TextArea
	{
		/**
		 * The constructors only forward to TextArea; the rows, columns and constraint form is the
		 * only one used, for m_LockedScrnTxtArea.
		 */
		private VIMATextArea( int rows, int columns )
		{
			super( rows, columns );
		}

		private VIMATextArea( int rows, int columns, int constraint )
		{
			super( rows, columns, constraint );
		}

		private VIMATextArea( String text, int rows, int columns )
		{
			super( text, rows, columns );
		}

		private VIMATextArea( String text, int rows, int columns, int constraint )
		{
			super( text, rows, columns, constraint );
		}

		private VIMATextArea( String text, int maxSize )
		{
			super( text, maxSize );
		}

		private VIMATextArea( String text )
		{
			super( text );
		}

		private VIMATextArea()
		{
			super();
		}
	}
}
