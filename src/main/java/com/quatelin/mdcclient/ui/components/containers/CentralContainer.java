package com.quatelin.mdcclient.ui.components.containers;

import com.quatelin.mdcclient.ui.UIController;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.layouts.BoxLayout;

/**
 * The CentralContainer is the squished-in Container with an implied BoxLayout with preferred width of
 * {@code UIController.ScreenSize.getCentralContainerWidth()}.
 */
public abstract class CentralContainer extends BaseContainer {

	// ---------------------------
	// Constructors
	// ---------------------------
        
        /**
         * Default constructor.
         */
	public CentralContainer() {
		// init() can be overridden and runs from the constructor, before any subclass field
		// initializers have run.
		this.init();
	}

	/**
	 * Constructor that requires a non-null ActionListener, then sets the appropriate layout and preferred width.
	 * @param listener
	 */
	public CentralContainer( ActionListener listener ){
		// The listener is only checked for null; after that, setup is the same as in the default
		// constructor.
		if(listener == null){
			throw new IllegalArgumentException("ActionListener cannot be null");
		}
		this.init();
	}

	/**
	 * Initializes the Container with the BoxLayout, preferred width for the middle panel, and scrollable y.
	 */
	protected void init(){
		this.setLayout(new BoxLayout(BoxLayout.Y_AXIS));
		this.setPreferredW(UIController.ScreenSize.getCentralContainerWidth());
		// Lets a column of components taller than the screen scroll vertically.
		this.setScrollableY(true);
	}


	// ---------------------------
	// ActionListener Registers
	// ---------------------------

	/**
	 * Does nothing by default; subclasses may override.
	 */
	public void removeActionListener(){}

	/**
	 * Does nothing by default; subclasses may override.
	 * @param  al the new listener
	 */
	public void setActionListener(ActionListener al){}
}
