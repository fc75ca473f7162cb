package com.quatelin.mdcclient.ui.components.tabs;

import com.quatelin.mdcclient.lib.interfaces.Buildable;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.containers.BaseContainer;
import com.quatelin.mdcclient.ui.components.containers.panes.Pane;
import com.sun.lwuit.layouts.FlowLayout;

/**
 * Provides the ability to change container content
 */
public abstract class Tab extends BaseContainer implements Buildable
{
	/**
	 * Pane shown in this Tab. It is null until build(Pane) runs, and build() throws while it is
	 * null.
	 */
	private Pane           m_Container;

	/**
	 * Default Constructor
	 */
	public Tab()
	{
		// set the layout of this component to be flow columns
		// this will allow the Container to be added to the end
		// of the 'column'
		this.setLayout( new FlowLayout());

		this.setScrollableY( false );
	}

	/**
	 * Build new Tab Panes
	 * 
	 * @param container
	 *            the Pane to show in this Tab
	 */
	public void build( Pane container )
	{
		// Null is rejected before removeAll, so a bad call leaves the current content in place.
		if( container == null )
		{
			throw new IllegalArgumentException( "can't build a Tab with a 'null' Container" );
		}

		// remove all content
		this.removeAll();

		// Stored before rebuilding so that a later build() rebuilds this same pane.
		m_Container = container;

		// remove all contents
		m_Container.removeAll();

		// also have the container build all of its content
		m_Container.build();

		// re-add the Container
		this.addComponent( m_Container );

		// add this Panel to the prompt history
		UIController.getInstance().addToPromptHistory( m_Container );
	}

	/**
	 * Rebuilds the current Pane of this Tab
	 */
	@Override
	public void build()
	{
		// Only works after build(Pane) has set a pane. Unlike build(Pane), this does not add the
		// pane to the prompt history again.
		if( m_Container == null )
		{
			throw new IllegalStateException( "can't build a Tab with a 'null' Container" );
		}

		// remove all content
		this.removeAll();
		
		// remove all contents of the Container
		m_Container.removeAll();

		// also have the container build all of its content
		m_Container.build();

		// re-add the Container
		this.addComponent( m_Container );
	}

	/**
	 * 
	 * @return the Pane shown in this Tab
	 */
	public Pane getContainer()
	{
		return m_Container;
	}
	
	/**
	 * Remove all components
	 */
	@Override
	public void removeAll()
	{
		// Only delegates, so it behaves exactly like the base removeAll.
		super.removeAll();
	}
}
