/*
 * Waits until the core binder holds both a non-empty contact list and a non-empty group list. It
 * then compares their names, in order, with the lists the PTT server sends. filled decides when a
 * list has arrived, and names renders a list as a string such as "[Drivers, Depot]".
 */
package com.quatelin.mdcclient.external.ptt.eschat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milalia.eptt.android.service.CoreBinder;
import com.milalia.eptt.android.service.CoreObserver;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;

import java.util.ArrayList;

import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.start.LwuitRunner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The contact and group lists come from the PTT stand-in through ListCache and ContactListSync. */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PttListsTest
{
	@Rule
	public final PttOnline m_Setup = new PttOnline();

	@Test
	public void contactAndGroupListsArrive() throws Exception
	{
		Host host = m_Setup.online();
		CoreBinder binder = host.activity.getCoreBinderService();
		// The stored (empty) lists come first; the fetched ones replace them.
		assertTrue(host.waitUntil(() -> filled(binder, CoreObserver.CONTACT_LIST) && filled(binder, CoreObserver.GROUP_LIST), 10000));
		// The order must match exactly: entries are read in array order.
		assertEquals("[driver1, dispatch, driver2]", names(binder.getList(CoreObserver.CONTACT_LIST)));
		assertEquals("[Drivers, Depot]", names(binder.getList(CoreObserver.GROUP_LIST)));
	}

	/**
	 * A null list, null entries or a zero-length array all count as not filled, so empty stored
	 * lists never pass.
	 */
	private static boolean filled(CoreBinder binder, int which)
	{
		List list = binder.getList(which);
		return list != null && list.entries != null && list.entries.length > 0;
	}

	/**
	 * Contact entries give their username; every other entry is read as a group entry's name.
	 */
	private static String names(List list)
	{
		ArrayList<String> out = new ArrayList<>();
		for (List.Entry e : list.entries)
		{
			out.add(e instanceof ContactList.Entry ? ((ContactList.Entry) e).username : ((GroupList.Entry) e).name);
		}
		return out.toString();
	}

}
