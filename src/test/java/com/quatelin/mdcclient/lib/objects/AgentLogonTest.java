/*
 * Puts the vehicle agent into the logging-in state, then logs in the driver. No 0x1 message may go
 * out until the agent reports logged in; after that, the manifest, the 0x1 message and the agent
 * icon on the status bar must all follow.
 */
package com.quatelin.mdcclient.lib.objects;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;
import com.quatelin.mdcclient.ui.TabScreen;
import com.quatelin.mdcclient.ui.UIController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AgentLogonTest
{
    /** With the vehicle agent logging in (0x900 from the stand-in) the driver's login waits; once
     *  the agent reports logged in, the login goes out and the status bar shows the agent icon. */
    @Test
    public void loginWaitsForTheAgent() throws Exception
    {
        Session s = Session.online("T1");
        SystemNodeProcessor.RMwAgentStateProcessor agent = SystemNodeProcessor.getInstance().getAgentProcessor();
        s.server.sendFromData("agent-logging-in");
        // Polls for up to 3 s until the agent processor shows the logging-in state.
        for (int i = 0; i < 30 && !agent.isLogonStateLoggingIn(); i++)
        {
            s.host.idle(100);
        }
        assertTrue(agent.isLogonStateLoggingIn());
        s.login("100", "1234", "1000", "V1");
        // After 1.5 s, none of the messages the server has received may have code 0x1.
        s.host.idle(1500);
        assertTrue(s.server.received().stream().noneMatch(r -> r.code == 0x1));
        s.server.sendFromData("agent-logged-in");
        assertTrue(s.host.waitFor("Manifest", 20000));
        // The 0x1 message must by now be among those the server has received.
        assertNotNull(s.server.waitFor(0x1, 0));
        s.host.idle(500);
        // The status bar must show the image UIController gives for a VLU connection.
        assertTrue(Host.showsIcon(TabScreen.getInstance().getStatusBarContainer(), UIController.getInstance().getVLUConnectedImage()));
        s.server.stop();
    }
}
