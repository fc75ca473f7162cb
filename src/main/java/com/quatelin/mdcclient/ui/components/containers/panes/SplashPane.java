/*
 * Full-screen loading pane that sizes itself to the display and uses a classpath image as its
 * background. If the image cannot be read, build logs the IOException with its stack trace and
 * leaves the pane without a background. It offers no following screen when dismissed.
 */
package com.quatelin.mdcclient.ui.components.containers.panes;

import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.resources.TitlesText;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.ui.components.containers.DisplayContainer;
import com.sun.lwuit.Display;
import com.sun.lwuit.Image;
import com.sun.lwuit.layouts.FlowLayout;

import java.io.IOException;

public class SplashPane extends Pane
{
	public SplashPane()
	{
		super(true);
	}

	@Override
	public void build()
	{
		setPreferredW(Display.getInstance().getDisplayWidth());
		setPreferredH(Display.getInstance().getDisplayHeight());

		try
		{
			final Image bgImage = Image.createImage("/RMMobile_Loading.png");
			
			this.setLayout(new FlowLayout());
			this.getStyle().setBgImage(bgImage);
			
			// The message is logged only when the flow category bit is set in the logger's flags.
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L)
				RMLogger.getInstance().log(this, "Displaying RMMobile Loading screen...", RMLogger.DEBUG_CAT_FLOW);
		}
		catch (IOException e)
		{
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0L)
				RMLogger.getInstance().log(this, "IO Exception " + e.toString() + "\n" + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
		}
	}

	@Override
	public DisplayContainer onDismiss()
	{
		// There is no following screen.
		return null;
	}

	@Override
	public String getTitle()
	{
		return TitlesText.rmmobile();
	}
}
