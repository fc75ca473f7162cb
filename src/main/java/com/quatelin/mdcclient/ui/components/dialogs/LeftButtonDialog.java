/*
 * Lays out a dialog as a title row above a horizontal row that holds a fixed column of four
 * buttons on the left and a content area on the right. Subclasses supply both areas through
 * setLeftContainer and setCentralContainer. Both must be called before build, because both fields
 * start null and build uses them directly. Each build clears and rebuilds the whole tree: the left
 * column recreates its buttons and then lets the subclass label them, and the dialog registers
 * itself as their action listener. The title container is emptied on every build, so callers
 * refill it after build returns.
 */
package com.quatelin.mdcclient.ui.components.dialogs;

import com.quatelin.mdcclient.lib.interfaces.Buildable;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.buttons.LeftContainerButton;
import com.quatelin.mdcclient.ui.components.containers.BaseContainer;
import com.sun.lwuit.Container;
import com.sun.lwuit.Dialog;
import com.sun.lwuit.Display;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.layouts.GridLayout;

public abstract class LeftButtonDialog extends Dialog implements Buildable, ActionListener
{
	private DialogCentralContainer m_CentralContainer;
	private DialogLeftContainer m_LeftContainer;
	private Container m_TitleContainer;
	
	public LeftButtonDialog()
	{
		super();
		m_TitleContainer = new Container( new BorderLayout() );
		this.setLayout( new BoxLayout( BoxLayout.Y_AXIS ) );
	}
	
	public void build()
	{
		// Detach everything first so that rebuilding does not add the same components twice or
		// leave them under an old parent.
		this.removeAll();
		this.removeFromParent();
		this.getCentralContainer().removeAll();
		this.getCentralContainer().removeFromParent();
		this.getCentralContainer().build();
		// resetButtons replaces all four buttons with fresh greyed-out ones, so it must run before
		// the subclass build two lines below sets labels and attributes; the reverse order would
		// wipe them.
		this.getLeftContainer().resetButtons();
		this.getLeftContainer().removeFromParent();
		this.getLeftContainer().build();
		// Any listener set through setActionListener before this point is replaced, so clicks on
		// the four buttons reach this dialog's actionPerformed.
		this.getLeftContainer().setActionListener( this );
		this.getLeftContainer().setScrollable( false );
		
		m_TitleContainer.removeAll();
		
		this.addComponent( m_TitleContainer );
	
		Container c = new Container( new BoxLayout( BoxLayout.X_AXIS ) );
		c.addComponent( this.getLeftContainer() );
		c.addComponent( this.getCentralContainer() );
		
		this.addComponent( c );
	}
	
	public Container getTitleContainer()
	{
		return m_TitleContainer;
	}

	/**
	 * Only lasts until the next build, which registers this dialog as the listener again.
	 */
	public void setActionListener( ActionListener al )
	{
		this.removeActionListener();
		this.getLeftContainer().setActionListener( al );
	}
	
	public void removeActionListener()
	{
		this.getLeftContainer().removeActionListener();
	}

	public DialogLeftContainer getLeftContainer()
	{
		return m_LeftContainer;
	}

	/**
	 * Rejects null; the new container's buttons are reset at once, so they start greyed out with
	 * the container's current listener attached.
	 */
	public void setLeftContainer( DialogLeftContainer m_LeftContainer )
	{
		if( m_LeftContainer == null )
		{
			throw new IllegalArgumentException( "can't have a null left container" );
		}
		
		this.m_LeftContainer = m_LeftContainer;
		this.m_LeftContainer.resetButtons();
	}

	public DialogCentralContainer getCentralContainer()
	{
		return m_CentralContainer;
	}

	public void setCentralContainer( DialogCentralContainer m_CentralContainer )
	{
		if( m_CentralContainer == null )
		{
			throw new IllegalArgumentException( "can't have a null central container" );
		}
		
		this.m_CentralContainer = m_CentralContainer;
	}
	
	/**
	 * Four stacked buttons in a 4-by-1 grid, each a seventh of the display height: on a 700-pixel
	 * display each button is 100 high and the column asks for 700 / 7 * 4 = 400. It keeps one
	 * listener and attaches it to whichever four button objects are current.
	 */
	public abstract class DialogLeftContainer extends BaseContainer
	{
		private ActionListener m_ActionListener;
		private LeftContainerButton m_Button0;
		private LeftContainerButton m_Button1;
		private LeftContainerButton m_Button2;
		private LeftContainerButton m_Button3;
		
		public DialogLeftContainer()
		{
			super();
			m_Button0 = new LeftContainerButton( "" );
			m_Button1 = new LeftContainerButton( "" );
			m_Button2 = new LeftContainerButton( "" );
			m_Button3 = new LeftContainerButton( "" );
			this.setup();
		}
		
		/**
		 * Clears the container and builds four new blank, greyed-out buttons, then moves the
		 * stored listener onto them; the earlier button objects and any text set on them are
		 * dropped.
		 */
		public void resetButtons()
		{
			removeAll();
			m_Button0 = new LeftContainerButton( "" );
			m_Button1 = new LeftContainerButton( "" );
			m_Button2 = new LeftContainerButton( "" );
			m_Button3 = new LeftContainerButton( "" );
			//Lets make sure all are the right itemHeight
			m_Button0.setPreferredH( Display.getInstance().getDisplayHeight() / 7 );
			m_Button1.setPreferredH( Display.getInstance().getDisplayHeight() / 7 );
			m_Button2.setPreferredH( Display.getInstance().getDisplayHeight() / 7 );
			m_Button3.setPreferredH( Display.getInstance().getDisplayHeight() / 7 );
			m_Button0.setGreyedOutBtnAttributes();
			m_Button1.setGreyedOutBtnAttributes();
			m_Button2.setGreyedOutBtnAttributes();
			m_Button3.setGreyedOutBtnAttributes();
			addComponent( m_Button0 );
			addComponent( m_Button1 );
			addComponent( m_Button2 );
			addComponent( m_Button3 );
			setActionListener( m_ActionListener );
		}

		/**
		 * Called from the constructor, at a point where m_ActionListener has not been set yet.
		 */
		public void setup()
		{
			this.setLayout( new GridLayout( 4, 1 ) );
			this.setPreferredW( UIController.ScreenSize.getLeftContainerWidth() );
			this.setPreferredH( Display.getInstance().getDisplayHeight() / 7 * 4 );
			m_Button0.addActionListener( m_ActionListener );
			m_Button1.addActionListener( m_ActionListener );
			m_Button2.addActionListener( m_ActionListener );
			m_Button3.addActionListener( m_ActionListener );
		}
		
		/**
		 * Each getter creates a blank button if its field is null; such a button is not added to
		 * the container until resetButtons runs.
		 */
		public LeftContainerButton getButton0()
		{
			if( m_Button0 == null )
			{				
				m_Button0 = new LeftContainerButton( "" );
			}
			
			return m_Button0;
		}

		public LeftContainerButton getButton1()
		{
			if( m_Button1 == null )
			{			
				m_Button1 = new LeftContainerButton( "" );
			}
			
			return m_Button1;
		}

		public LeftContainerButton getButton2()
		{
			if( m_Button2 == null )
			{
				m_Button2 = new LeftContainerButton( "" );
			}
			
			return m_Button2;
		}

		public LeftContainerButton getButton3()
		{
			if( m_Button3 == null )
			{
				m_Button3 = new LeftContainerButton( "" );
			}
			
			return m_Button3;
		}

		/**
		 * Detaches the previous listener from the current buttons before storing and attaching the
		 * new one, so setting the same listener twice leaves it registered once per button.
		 */
		public void setActionListener( ActionListener al )
		{
			this.removeActionListener();
			this.m_ActionListener = al;
			m_Button0.addActionListener( m_ActionListener );
			m_Button1.addActionListener( m_ActionListener );
			m_Button2.addActionListener( m_ActionListener );
			m_Button3.addActionListener( m_ActionListener );
		}
		
		public void removeActionListener()
		{
			m_Button0.removeActionListener( m_ActionListener );
			m_Button1.removeActionListener( m_ActionListener );
			m_Button2.removeActionListener( m_ActionListener );
			m_Button3.removeActionListener( m_ActionListener );		
		}

	}
	
	/**
	 * Stacks its children vertically; subclasses add them in build.
	 */
	public abstract class DialogCentralContainer extends BaseContainer
	{
		public DialogCentralContainer()
		{
			super();
			this.setLayout( new BoxLayout( BoxLayout.Y_AXIS ) );
		}
		
	}

}
