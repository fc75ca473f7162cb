/*
 * Marks an NFC scan result by installing a Painter as a form's glass pane, and removes it again
 * two seconds later. Both show methods set the flag that the painter reads. They take the form
 * from the component, or fall back to the root form, and remember it in m_OverlayForm. Each then
 * starts a fresh Timer whose task calls the private hideOverlay. Because the painter instance is
 * shared, a later show only changes the flag, and every timer that was started still clears the
 * pane at its own two-second mark.
 */
package com.quatelin.mdcclient.ui.glasspane;

import com.quatelin.mdcclient.ui.UIController;
import com.sun.lwuit.Component;
import com.sun.lwuit.Dialog;
import com.sun.lwuit.Form;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.Painter;
import com.sun.lwuit.geom.Rectangle;

import java.util.Timer;
import java.util.TimerTask;

/**
 *This is a glasspane overlay which shows the result from an NFCScan, either
 *the "success" icon or the "failure" icon.
 */
public class NFCSuccessFailOverlay extends Dialog
{
	private static NFCSuccessFailOverlay   m_Instance;
	/**
	 * Read when the painter paints, so the value at the next repaint decides which icon is drawn.
	 */
	private              boolean         m_isScanSuccess;
	private              Painter         m_ScanOverlay;
	private              Form            m_OverlayForm;
	private NFCSuccessFailOverlay()
	{
		m_isScanSuccess = false;
		
		// The painter ignores rect and draws the icon at the origin of the Graphics it is given.
		m_ScanOverlay = new Painter()
		{
			@Override
			public void paint( Graphics g, Rectangle rect)
			{
				if( m_isScanSuccess )
				{
					g.drawImage( UIController.getInstance().getNFCSuccessIcon(), 0, 0 );
				}
				else
				{
					g.drawImage( UIController.getInstance().getNFCFailIcon(), 0, 0 );
				}
			}
		};
	}
	
	public static NFCSuccessFailOverlay getInstance()
	{
		if ( m_Instance == null )
		{
			m_Instance = new NFCSuccessFailOverlay();
		}
		
		return m_Instance;
	}
	
	public void showSuccessOverlay( Component comp )
	{
		m_isScanSuccess = true;
		
		Form composite = comp.getComponentForm();
		// Falls back to the root form when comp is not on a form yet. If that is also null,
		// nothing is installed, but the timer is still started.
		if ( composite == null )
		{
			composite = UIController.getInstance().getRootForm();
		}
		
		if ( composite != null )
		{
			// Skips setGlassPane when this painter is already installed on that form.
			if ( composite.getGlassPane() != m_ScanOverlay )
				composite.setGlassPane( m_ScanOverlay );
		}
		
		// Remembered so that the timed hide clears the form used by the most recent show.
		m_OverlayForm = composite;
		(new Timer()).schedule( new RemoveOverlayTask(), 2000 );
	}
	
	public void showFailureOverlay( Component comp )
	{
		// Same steps as showSuccessOverlay, except that the flag is cleared so the fail icon is
		// drawn.
		m_isScanSuccess = false;
		
		Form composite = comp.getComponentForm();
		if ( composite == null )
		{
			composite = UIController.getInstance().getRootForm();
		}
		
		if ( composite != null )
		{
			if ( composite.getGlassPane() != m_ScanOverlay )
				composite.setGlassPane( m_ScanOverlay );
		}
		
		m_OverlayForm = composite;
		(new Timer()).schedule( new RemoveOverlayTask(), 2000 );
	}
	
	/**
	 * The timed hide clears the glass pane of the form the overlay was last placed on, or the
	 * root form if none; the Component overload clears comp's own form.
	 */
	private void hideOverlay()
	{
		Form composite = m_OverlayForm;
		if ( composite == null )
		{
			composite = UIController.getInstance().getRootForm();
		}
		if ( composite != null )
		{
			// Setting null removes the glass pane, so the painter no longer draws on that form.
			composite.setGlassPane( null );
		}
	}
	
	public void hideOverlay( Component comp )
	{
		Form composite = comp.getComponentForm();
		if ( composite == null )
		{
			composite = UIController.getInstance().getRootForm();
		}
		
		if ( composite != null )
		{
			composite.setGlassPane( null );
		}
	}
	
	/**
	 * Runs on the background thread of the Timer created for that show.
	 */
	public class RemoveOverlayTask extends TimerTask
	{
		@Override
		public void run()
		{
			NFCSuccessFailOverlay.this.hideOverlay();
		}
	}
}
