/*
 * Feeds location fixes and asks the PTT server to request driver1's location, for up to 20 rounds.
 * It keeps the first reply that carries a location other than "0,0". A fresh fix is given each
 * round so that the location source has a usable value.
 */
package com.quatelin.mdcclient.external.ptt.eschat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.LocationManager;

import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.start.LwuitRunner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** When the stand-in asks, the terminal answers with the location RealLocation has. */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PttLocationTest
{
	@Rule
	public final PttOnline m_Setup = new PttOnline();

	@Test
	public void locationIsReportedWhenTheServerAsks() throws Exception
	{
		Host host = m_Setup.online();
		LocationManager lm = (LocationManager) host.activity.getSystemService(Context.LOCATION_SERVICE);
		String line = null;
		// Stops at the first usable answer or after 20 rounds.
		for (int i = 0; i < 20 && line == null; i++)
		{
			// Each round's fix is dated later than the last one, so none is dropped as stale.
			PttCallSetup.fix(lm, i);
			host.idle(300);
			// Only replies logged after this request count.
			int from = m_Setup.m_Ptt.log().size();
			m_Setup.m_Ptt.requestLocation("driver1");
			host.idle(300);
			String answer = m_Setup.m_Ptt.waitFor("location-update driver1", from, 0);
			// Skips replies with no location and replies that end "location=0,0", which come back
			// before a fix is used.
			if (answer != null && answer.contains("location=") && !answer.endsWith("location=0,0"))
			{
				line = answer;
			}
		}
		assertNotNull(line);
	}

}
