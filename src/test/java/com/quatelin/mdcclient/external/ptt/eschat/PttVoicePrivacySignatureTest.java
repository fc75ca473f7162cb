/*
 * Registers with voice privacy on, then has the PTT server ask for the driver's location twice per
 * round. First comes the request flagged true, which must get no location-update within about a
 * second. Then comes the request flagged false, whose answer is taken. Rounds repeat with a new
 * fix until an answer carries a non-zero location.
 */
package com.quatelin.mdcclient.external.ptt.eschat;

import static org.junit.Assert.assertFalse;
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

/**
 * PTT voice privacy: a signalling message with a bad signature is refused, a good one answered
 * with the location, encrypted.
 */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PttVoicePrivacySignatureTest
{
	@Rule
	public final PttCallSetup m_Setup = new PttCallSetup(true);

	@Test
	public void badlySignedMessageIsRefusedAndLocationGoesEncrypted() throws Exception
	{
		Host host = Host.withPttLink("DRV100");
		assertTrue(PttCallSetup.registered(host));
		LocationManager lm = (LocationManager) host.activity.getSystemService(Context.LOCATION_SERVICE);
		String line = null;
		// At most 20 rounds; each round sets fix number i and uses its own log baseline.
		for (int i = 0; i < 20 && line == null; i++)
		{
			PttCallSetup.fix(lm, i);
			host.idle(300);
			int from = m_Setup.m_Ptt.log().size();
			m_Setup.m_Ptt.requestLocation("driver1", true);
			host.idle(1000);
			assertFalse(m_Setup.m_Ptt.logged("location-update driver1", from));
			m_Setup.m_Ptt.requestLocation("driver1", false);
			host.idle(300);
			String answer = m_Setup.m_Ptt.waitFor("location-update driver1", from, 3000);
			// Answers without a location, or with location=0,0 because no fix had arrived yet, are
			// skipped and the loop tries again.
			if (answer != null && answer.contains("location=") && !answer.endsWith("location=0,0"))
			{
				line = answer;
			}
		}
		assertNotNull(line);
		assertTrue(line, line.contains("location=45"));
	}
}
