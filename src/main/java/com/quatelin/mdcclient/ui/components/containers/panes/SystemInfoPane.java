/*
 * Full-screen, read-only pane that lists the application name, platform and version numbers from
 * ConfigData, with a single Cancel button. Pressing button 4 stores a new ConfigPane in
 * m_NextScreen and then dismisses, and onDismiss returns that stored pane. Until then onDismiss
 * returns null. The escape key triggers backPressed after the normal key handling.
 */
package com.quatelin.mdcclient.ui.components.containers.panes;

import com.quatelin.mdcclient.lib.resources.ButtonText;
import com.quatelin.mdcclient.lib.resources.LabelsText;
import com.quatelin.mdcclient.permanentstorage.ConfigData;
import com.quatelin.mdcclient.ui.components.containers.CentralContainer;
import com.quatelin.mdcclient.ui.components.containers.DisplayContainer;
import com.quatelin.mdcclient.ui.components.containers.LeftContainer;
import com.quatelin.mdcclient.ui.components.labels.MediumLabel;
import com.sun.lwuit.Font;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.layouts.BoxLayout;

public class SystemInfoPane extends LeftButtonPane implements ActionListener
{
	/**
	 * Stays null until Cancel is pressed. onDismiss returns whatever it holds.
	 */
	private DisplayContainer m_NextScreen = null;

	public SystemInfoPane()
	{
		super(true);
		
		this.setCentralContainer(new SystemInfoCentralContainer());
		this.setLeftContainer(new SystemInfoLeftContainer());
	}

	public void actionPerformed(ActionEvent evt)
	{
		// Only button 4 is handled; events from any other source are ignored.
		if (evt.getSource().equals(getLeftContainer().getButton4()))
		{
			// The next screen is assigned before dismiss() so the value is already in place
			// whenever onDismiss is asked.
			m_NextScreen = new ConfigPane();
			this.dismiss();
		}
	}

	@Override
	public void keyPressed(int keycode)
	{
		// The superclass runs first so that default key handling still happens for every key.
		super.keyPressed(keycode);

		// 27 is the escape/back key code
		if (keycode == 27)
			backPressed();
	}

	@Override
	public DisplayContainer onDismiss()
	{
		return m_NextScreen;
	}

	@Override
	public String getTitle()
	{
		return "SysInfo";
	}

	public class SystemInfoCentralContainer extends CentralContainer
	{
		@Override
		public void build()
		{
			// The container is cleared first so repeated builds do not duplicate the labels.
			removeAll();
			setLayout(new BoxLayout(BoxLayout.Y_AXIS));
			setScrollableY(true);
			// Each label text is a format string, and String.format fills its placeholder with the
			// given value.
			addComponent(new MediumLabel(String.format(LabelsText.application(), "RMMobile"), Font.STYLE_BOLD));
			addComponent(new MediumLabel(String.format(LabelsText.platform(), "Android"), Font.STYLE_BOLD));
			addComponent(new MediumLabel(String.format(LabelsText.appVer(), ConfigData.getAppVersionNum()), Font.STYLE_BOLD));
			addComponent(new MediumLabel(String.format(LabelsText.codeVer(), ConfigData.getCodeVersion()), Font.STYLE_BOLD));
			addComponent(new MediumLabel(String.format(LabelsText.revisionNum(), ConfigData.getRevisionNum()), Font.STYLE_BOLD));
		}
	}

	public class SystemInfoLeftContainer extends LeftContainer
	{
		@Override
		public void build()
		{
			// This works on the pane's left container through the outer reference. It clears all
			// buttons, then labels only button 4.
			SystemInfoPane.this.getLeftContainer().resetButtons();
			SystemInfoPane.this.getLeftContainer().setButton4Text(ButtonText.cancel());
			SystemInfoPane.this.getLeftContainer().getButton4().setDefaultAttributes();
		}
	}
}
