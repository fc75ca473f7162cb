/*
 * Collects a driver ID and PIN and runs a swap login with them. Pressing Login builds a LoginTask
 * from the two fields plus the anchor's last odometer reading, authorised vehicle and latest GPS
 * fix, marks it as a swap and registers this dialog as its login listener before executing it.
 * Results come back through onLoggedIn, which closes the dialog and refreshes the what's-next
 * panel and the info pane, or onError, which only rebuilds the panel and leaves the dialog open.
 * An exception while starting the login is logged, shown in an OK dialog and then routed to
 * onError.
 */
package com.quatelin.mdcclient.ui.components.dialogs;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.gps.process.GPSManager;
import com.quatelin.mdcclient.lib.interfaces.LoginListener;
import com.quatelin.mdcclient.lib.resources.ButtonText;
import com.quatelin.mdcclient.lib.resources.TitlesText;
import com.quatelin.mdcclient.lib.tasks.LoginTask;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.ui.TabScreen;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.buttons.MediumButton;
import com.quatelin.mdcclient.ui.components.containers.panes.WhatsNextPane;
import com.quatelin.mdcclient.ui.components.labels.MediumLabel;
import com.quatelin.mdcclient.ui.components.textareas.MediumTextField;
import com.sun.lwuit.Container;
import com.sun.lwuit.Dialog;
import com.sun.lwuit.TextArea;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.GridLayout;

public class DriverSwapDialog
	extends Dialog
	implements ActionListener, LoginListener
{
	private MediumLabel		m_ID;
	private MediumTextField	m_IDField;
	private Container		m_IDLayout;
	
	private MediumLabel		m_PIN;
	private MediumTextField m_PINField;
	private Container		m_PINLayout;
	
	private MediumButton	m_Login;
	private MediumButton	m_Cancel;
	private Container		m_Buttons;
	
	private RMLogger m_RMLogger;
	
	public DriverSwapDialog()
	{
		super();
		
		setTitle(TitlesText.login());
		
		// Set up ID components
		m_ID = new MediumLabel("ID");
		// Both inputs use the numeric constraint.
		m_IDField = new MediumTextField(null, null, 10,
			TextArea.NUMERIC);
		m_IDLayout = new Container(new BorderLayout());
		m_IDLayout.addComponent(BorderLayout.WEST, m_ID);
		m_IDLayout.addComponent(BorderLayout.EAST, m_IDField);
		
		// Set up PIN components
		m_PIN = new MediumLabel("PIN");
		m_PINField = new MediumTextField(null, null, 10,
			TextArea.NUMERIC);
		m_PINLayout = new Container(new BorderLayout());
		m_PINLayout.addComponent(BorderLayout.WEST, m_PIN);
		m_PINLayout.addComponent(BorderLayout.EAST, m_PINField);
		
		// Set up buttons
		m_Login = new MediumButton(ButtonText.login());
		m_Login.addActionListener(this);
		m_Cancel = new MediumButton(ButtonText.cancel());
		m_Cancel.addActionListener(this);
		
		m_Buttons = new Container(new BorderLayout());
		m_Buttons.addComponent(BorderLayout.WEST, m_Login);
		m_Buttons.addComponent(BorderLayout.EAST, m_Cancel);
		
		setLayout(new GridLayout(2, 1));
		setScrollable(false);
		addComponent(m_IDLayout);
		addComponent(m_PINLayout);
		addComponent(m_Buttons);
		
		// Cached for the error path in actionPerformed; loginPressed fetches the logger directly.
		m_RMLogger = RMLogger.getInstance();
	}
	
	public void actionPerformed(ActionEvent evt)
	{		
		// Only exceptions thrown while building or starting the task are caught here; onError is
		// called by hand so the panel rebuilds as it does for a reported error.
		if (evt.getSource().equals(m_Login))
		{
			try
			{
				loginPressed();
			}
			catch (Exception e)
			{
				if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
				{
					m_RMLogger.log(this, "Driver swap login failed: " +
						UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
				}
				UIController.getInstance().showOKDialog(TitlesText.login(), "Driver swap login failed");
				onError();
			}
		}
		else if (evt.getSource().equals(m_Cancel))
		{
			cancelPressed();
		}
	}
	
	private void loginPressed()
	{	
		// Read once so the same ID goes into the task and the log line.
		String id = m_IDField.getText();
		
		// Perform login
		LoginTask swapLoginTask = new LoginTask().
										initialize(
											id, 
											m_PINField.getText(), 
											MainAnchorPoint.getAnchor().getLastOdometerString(),
											MainAnchorPoint.getAnchor().getAuthVehicle(),
											GPSManager.getLatestGPS(),
											false);
		// Flagged as a swap and given this dialog as listener before execute, so the swap flag and
		// callbacks are in place when the task starts.
		swapLoginTask.isSwap(true);
		swapLoginTask.addLoginListener(this);
		swapLoginTask.execute();
		// Only the ID is logged, not the PIN.
		RMLogger.getInstance().f(getClass(), "Driver swap attempted with id: " + id);
	}
	
	/**
	 * Same task setup as loginPressed, but with the given credentials and without the log line.
	 */
	private void autoLogin(String driverID, String pin)
	{
		// Perform login
		LoginTask swapLoginTask = new LoginTask().
										initialize(
											driverID, 
											pin,
											MainAnchorPoint.getAnchor().getLastOdometerString(),
											MainAnchorPoint.getAnchor().getAuthVehicle(),
											GPSManager.getLatestGPS(),
											false);
		swapLoginTask.isSwap(true);
		swapLoginTask.addLoginListener(this);
		swapLoginTask.execute();
	}
	
	private void cancelPressed()
	{
		dispose();
	}

	/**
	 * The dialog is disposed before the panel and info pane are refreshed.
	 */
	public void onLoggedIn()
	{
		dispose();
		WhatsNextPane.getInstance().getCentralContainer().build();
		TabScreen.getInstance().getInfoPane().refresh();
	}

	/**
	 * The dialog stays open so the driver can try again; only the what's-next panel is rebuilt.
	 */
	public void onError()
	{
		WhatsNextPane.getInstance().getCentralContainer().build();
	}
}
