package com.quatelin.mdcclient.ui.components.containers.panes;

import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.containers.CentralContainer;
import com.quatelin.mdcclient.ui.components.containers.DefaultCentralContainer;
import com.quatelin.mdcclient.ui.components.containers.DefaultLeftContainer;
import com.quatelin.mdcclient.ui.components.containers.LeftContainer;
import com.sun.lwuit.Container;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.table.TableLayout;

/**
 * Base class for Panes(Screens) that have a CentralContainer and a LeftContainer with buttons
 * to the left of the CentralContainer.
 * 
 * Pane contains: CentralContainer & Left Container
 * LeftContainer contains: the buttons & defines navigation
 * CentralContainer contains: display specific data items
 * 
 * Derived classes simply add their specific items to the display and modify the labels on
 * the LeftContainer's buttons, without having to repackage the LeftContainer's code ever time
 * they use it.
 * 
 * Derived Pane classes may set their own LeftContainer and CentralContainer; otherwise
 * default containers are used.
 */
public abstract class LeftButtonPane extends Pane implements ActionListener
	{
	/** Android 'back' key is not guaranteed to generate a 'Keyboard.KEY_BACKSPACE' 
	 * from a touchscreen; the negated value of this code is handled as 'back'. */
	public static final int ANDROID_BACK_KEY_CODE= 23452; 
		
    /** Draws the LeftContainer holding the left buttons */	
	private LeftContainer m_LeftContainer;
	/** Draws the center containing the data being displayed. */
	private CentralContainer m_CentralContainer;
	
	/**
	 * This is a 2 by 2 table holding the left container, the central container spanning two rows,
	 * and an empty filler.
	 */
	private TableLayout m_Layout = new TableLayout( 2, 2 );  
    /**
     * One constraint object is reused each time the central container is re-added.
     */
    TableLayout.Constraint m_CenterConstraint = m_Layout.createConstraint();

	/**
	 * Constructor
	 * @param isFullScreen Is this a full screen?
	 */
	public LeftButtonPane( boolean isFullScreen )
	{
		super( isFullScreen );
		
		//The container in the middle will span a min of two rows
		m_CenterConstraint.setVerticalSpan( 2 );
		
		// The layout is set here, but the children are only added later by build() or the
		// container setters.
		setLayout( m_Layout );
		setScrollable( false );
	}

	/**
	 * Since we don't know if we might derive this class and want to create the
	 * children containers of this root off this derived class, then we need to
	 * delay the construction.  This is the point when we do that.
	 * 
	 * Derived from: Container
	 */
	public void build() 
	{
		// remove everything up to this point
		removeAll();

		// set up the central container location
		getCentralContainer().removeAll();
		// The central container is built before its preferred height is taken, because the scroll
		// dimension depends on the components build adds.
		getCentralContainer().build();
		getCentralContainer().setActionListener( this );
		getCentralContainer().setPreferredH( getCentralContainer().getScrollDimension().getHeight() );

		// set up the left container, buttons, and label locations
		getLeftContainer().resetButtons();
		// After resetButtons, a subclass build labels only the buttons it uses, so the rest stay
		// blank.
		getLeftContainer().setActionListener( this );
		getLeftContainer().build();
		getLeftContainer().setScrollable( false );
		// The height depends on isFullScreen, fixed at construction.
		getLeftContainer().setPreferredH(UIController.ScreenSize.getLeftContainerHeight(isFullScreen()));

		// The order of addComponent decides the table cells: left, then the spanning centre, then
		// the filler.
		addComponent( getLeftContainer() );
		addComponent( m_CenterConstraint, getCentralContainer() );
		addComponent( new com.sun.lwuit.Container() );
	}

	/**
	 * 
	 * Due to lack of listener support in LWUIT every button and container 
	 * keeps a reference to the listener.  Use these to set or remove
	 * a listener on all children containers that are needed.
	 * 
	 * @param listener
	 */
	public void setActionListener( ActionListener listener )
	{
		// The current listener is cleared on both containers before the new one is set.
		removeActionListener();
		getLeftContainer().setActionListener( listener );
		getCentralContainer().setActionListener( listener );
	}

	/**
	 * Used to remove the current listener on the main container
	 * and all children containers.
	 */
	public void removeActionListener()
	{
		getLeftContainer().removeActionListener();
		getCentralContainer().removeActionListener();
	}

	/*
	 * (non-Javadoc)
	 * @see com.sun.lwuit.events.ActionListener#actionPerformed(com.sun.lwuit.events.ActionEvent)
	 */
	public void actionPerformed( ActionEvent evt ) 
	{
		m_LeftContainer = null;
	}

	/**
	 * Used primarily to configure the LeftContainer for derived Pages
	 * @return Creates the LeftContainer that will be used
	 */
	public LeftContainer getLeftContainer()
	{
		// A default is created lazily, so this never returns null.
		if (m_LeftContainer == null)
		{
			// none set, use the default
			m_LeftContainer = new DefaultLeftContainer();

			//If not, try it again
			if (m_LeftContainer == null)
			{
				m_LeftContainer = new DefaultLeftContainer();
			}

			//Still nothing
			if (m_LeftContainer == null)
			{
				throw new IllegalStateException("Left container was 'null' in LeftButtonPane, and setupLeftContainer does not properly instantiate it." +
												"There is no LeftContainer to draw for this LeftButtonPane.");
			}
		}

		return m_LeftContainer;
	}

	public void setLeftContainer( LeftContainer container )
	{
		if (m_LeftContainer != null){
			// The outgoing container's buttons are reset before it is replaced.
			m_LeftContainer.resetButtons();
		}
		
		m_LeftContainer = container;
		
		if (getLeftContainer() == null)
		{
			throw new IllegalArgumentException("can't have a null left container");
		}				

		// The children are re-added in the same three-cell order as build().
		if (getCentralContainer() != null)
		{
			removeAll();
			addComponent( m_LeftContainer );
			addComponent( m_CenterConstraint, getCentralContainer() );
			addComponent( new com.sun.lwuit.Container() );
		}
	}

	/**
	 * Used primarily to configure the CentralContainer for derived Pages
	 * @return Creates the CentralContainer that will be used
	 */
	public CentralContainer getCentralContainer()
	{
		if (m_CentralContainer == null)
		{
			// none set, use the default
			m_CentralContainer = new DefaultCentralContainer();

			//If not, try it again
			if (m_CentralContainer == null)
			{
				m_CentralContainer = new DefaultCentralContainer();
			}

			//Still nothing
			if (m_CentralContainer == null)
			{
				throw new IllegalStateException("Central container was 'null' in LeftButtonPane, and setupCentralContainer does not properly instantiate it." +
												"There is no CentralContainer to draw for this LeftButtonPane.");
			}
		}

		return m_CentralContainer;
	}

	public void setCentralContainer( CentralContainer container )
	{
		m_CentralContainer = container;
		
		if (m_CentralContainer == null)
		{
			throw new IllegalArgumentException("can't set a null central container");
		}		
		
		// This is the same three-cell order as build() and setLeftContainer.
		if (getLeftContainer() != null)
		{
			removeAll();
			addComponent( getLeftContainer() );
			addComponent( m_CenterConstraint, getCentralContainer() );
			addComponent( new com.sun.lwuit.Container() );
		}
	}

	/**
	 * Allows us to intercept the 'back' key on an Android device and call our
	 * handler.  Screens can override backPressed().  Default wraps dismiss().
	 *       
	 * Override LWUIT.
	 */
	public void keyPressed( int keycode ) {
		switch ( keycode ) {
		// The back key arrives as the negated ANDROID_BACK_KEY_CODE.
		case - ANDROID_BACK_KEY_CODE:		// Android BACK key
			backPressed();
			break;
		// Back and ESC both route to backPressed, so a subclass overrides one method to handle
		// either.
		case 27:	// ESC key
			backPressed();
			break;
		default:
			// All other keys fall through to LWUIT's default handling.
			super.keyPressed( keycode );
		}
	}

	/**
	 * Handle 'back' for panes.  Default is dismiss().
	 * @see #keyPressed(int)
	 */
	public void backPressed() {
		dismiss();
	}
}
