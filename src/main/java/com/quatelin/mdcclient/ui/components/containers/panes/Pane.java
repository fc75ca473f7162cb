package com.quatelin.mdcclient.ui.components.containers.panes;

import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.containers.DisplayContainer;

/**
 * Base class for screens shown and dismissed through the UIController,
 * either full screen or not.
 */
public abstract class Pane extends DisplayContainer {
	
	/**
	 * true if full screen
	 */
	protected boolean m_isFullScreen = false;
	
	/**
	 * Constructor to set if pane should be full screen
	 *
	 */
	public Pane(boolean isFullScreen) {
		this.m_isFullScreen =isFullScreen;
	}
	
	/**
	 * Test used to determine if the pane is full screen
	 * @return true if full screen
	 */
	public boolean isFullScreen() {return this.m_isFullScreen;}
	
	@Override
	public void dismiss() {
		// Showing and dismissing go through the UIController singleton.
		UIController.getInstance().setDismissed(this);
	}
	
	@Override
	public void show() {
		UIController.getInstance().show(this);
	}
	
	@Override
	public void removeAll()
	{
		// Detaches the pane from its parent before clearing its children, so clearing also takes
		// the pane out of its parent.
		this.removeFromParent();
		super.removeAll();
	}
	
}
