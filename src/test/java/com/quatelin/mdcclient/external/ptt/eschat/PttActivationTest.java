package com.quatelin.mdcclient.external.ptt.eschat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.start.LwuitRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import pttserver.PttServer;

@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PttActivationTest
{
	@Test
	public void activateLinkProvisionsRegistersAndGoesOnline() throws Exception
	{
		org.robolectric.shadows.ShadowLog.stream = System.out;
		PttServer server = Host.startPttServer(0);
		try
		{
			Host host = new Host(new Intent(Intent.ACTION_VIEW, Uri.parse("eschat://activate/DRV100")));
			assertTrue(host.waitFor("Disclaimer", 20000));
			host.tap("OK");
			long end = System.currentTimeMillis() + 20000;
			while (!ESChatBridge.getInstance().isActivated() && System.currentTimeMillis() < end)
			{
				host.idle(200);
			}
			System.out.println("LOG " + server.log() + " core " + ESChatBridge.getInstance().getCore() + " intent " + host.activity.getIntent() + " svc " + host.activity.getCoreBinderService());
			assertTrue(ESChatBridge.getInstance().isActivated());
			assertNotNull(server.waitFor("configUpdateConsumer code DRV100 -> driver1", 1000));
			assertNotNull(server.waitFor("auth driver1 ok", 1000));
		}
		finally
		{
			server.stop();
		}
	}
}
