package com.quatelin.mdcclient.ui;

import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;
import com.quatelin.mdcclient.ui.components.containers.panes.LeftButtonPane;
import com.sun.lwuit.Container;
import com.sun.lwuit.Label;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(LwuitRunner.class)
@Config(sdk = 35, qualifiers = "w1024dp-h600dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StatusBarTest
{
    /** The tab screen's status bar: server and PTT icons, unread mail, adherence, odometer, stops
     *  left as the stand-in's messages arrive, and the clock; on the in-vehicle display each reads whole. */
    @Test
    public void statusBarShowsTheStateOfTheShift() throws Exception
    {
        Session s = Session.online("T1");
        s.login("100", "1234", "1000", "V1");
        assertTrue(s.host.waitFor("Manifest", 20000));
        s.server.sendFromData("text");
        s.server.sendFromData("performance");
        assertTrue(s.host.texts().toString(), s.host.waitFor("Mail: (1 Unread/1 Total)", 5000));
        assertTrue(s.host.texts().toString(), s.host.waitFor(" at ", 5000));
        assertTrue(s.host.find("ODM: 1000 mi") != null);
        assertTrue(s.host.find(": 0") != null);
        // the clock ticks with the time of day (12 h unless the 24 h bit is set)
        assertTrue(s.host.texts().toString(), s.host.waitUntil(() -> s.host.texts().stream().anyMatch(t -> t.matches("\\d\\d:\\d\\d[AP]M")), 3000));
        // and so does the left-panel clock of the first tab shown
        LeftButtonPane first = (LeftButtonPane) TabScreen.getCurrentTab().getContainer();
        assertTrue(s.host.waitUntil(() -> !"00:00".equals(first.getLeftContainer().getClock().getText()), 3000));
        Container bar = TabScreen.getInstance().getStatusBarContainer();
        assertTrue(Host.showsIcon(bar, UIController.getInstance().getRMConnectionStatusImageResource().getImage("RMConnected.png")));
        assertTrue(Host.showsIcon(bar, UIController.getInstance().getPTTDisconnectedImage()));
        // each label of the bar is as wide as its text (the first label shows "MUWs" until a stop is selected)
        for (int i = 0; i < bar.getComponentCount(); i++)
        {
            Container side = (Container) bar.getComponentAt(i);
            for (int j = 0; j < side.getComponentCount(); j++)
            {
                Label shown = (Label) side.getComponentAt(j);
                Label whole = new Label(shown.getText());
                whole.setUnselectedStyle(shown.getStyle());
                assertTrue(shown.getText(), whole.getPreferredW() <= shown.getWidth());
            }
        }
        s.server.stop();
    }
}
