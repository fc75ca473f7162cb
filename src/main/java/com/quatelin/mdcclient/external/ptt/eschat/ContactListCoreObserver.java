package com.quatelin.mdcclient.external.ptt.eschat;

import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.ui.TabScreen;
import com.quatelin.mdcclient.ui.components.buttons.PTTButton;
import com.quatelin.mdcclient.ui.components.containers.panes.PTTPane;
import com.milalia.eptt.android.service.CoreObserver;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.core.common.Protocol;
import com.sun.lwuit.Display;
import com.sun.lwuit.impl.android.LWUITActivity;

/**
 * Control listener of the PTT core for the terminal's UI. Call and floor events arrive on
 * the core's thread; the default bookkeeping of ControlAdapter runs there, and the bridge and PTT
 * pane are then updated on the toolkit's thread.
 */
public class ContactListCoreObserver extends CoreObserver.ControlAdapter
{
	private RMLogger m_RMLogger = RMLogger.getInstance();

	public ContactListCoreObserver(LWUITActivity activity)
	{
		super(activity);
	}

	private void log(String text)
	{
		if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
		{
			m_RMLogger.log(this, text, RMLogger.DEBUG_CAT_FLOW);
		}
	}

	/**
	 * The PTT button of the PTT pane, or null while the tab screen or pane is not built.
	 */
	private PTTButton getPTTButton()
	{
		TabScreen tabScreen = TabScreen.getInstance();
		if (tabScreen == null)
		{
			return null;
		}
		PTTPane pane = tabScreen.getPTTPane();
		return (pane != null) ? pane.getPTTButton() : null;
	}

	/**
	 * A call has started: the bridge marks the call and shows the PTT tab, the status icon shows a
	 * call (a broadcast for a broadcast group) and the PTT pane names the call.
	 */
	@Override
	public void callStart(final int type, final String title, final boolean mobileOriginated, final Participant[] participants)
	{
		super.callStart(type, title, mobileOriginated, participants);
		log("callStart: " + type + ", " + title + ", " + mobileOriginated);

		final boolean broadcast = (type == Protocol.GROUP_TYPE_V2_BROADCAST);
		Display.getInstance().callSerially(new Runnable()
		{
			public void run()
			{
				ESChatBridge bridge = ESChatBridge.getInstance();
				if (bridge == null)
				{
					return;
				}
				bridge.startCall(type, title, mobileOriginated, participants);
				bridge.setInBroadcastCall(broadcast);
				bridge.setPTTStatusIcon(broadcast ? "broadcast" : "ptt");
				if (title != null)
				{
					bridge.setMostRecentContact(title);
				}
				TabScreen tabScreen = TabScreen.getInstance();
				if (tabScreen != null && tabScreen.getPTTPane() != null)
				{
					tabScreen.getPTTPane().startCall(title);
				}
			}
		});
	}

	/**
	 * The call has ended: the bridge reports it (as ended by dispatch unless the driver ended it),
	 * then its call flags and the status icon are cleared.
	 */
	@Override
	public void callEnded(final int reason)
	{
		super.callEnded(reason);
		log("callEnded: " + reason);

		Display.getInstance().callSerially(new Runnable()
		{
			public void run()
			{
				ESChatBridge bridge = ESChatBridge.getInstance();
				if (bridge == null)
				{
					return;
				}
				bridge.setInCall(false);
				bridge.endCall(bridge.didDispatchEndCall() ? "DISPATCH" : null);
				bridge.setInCovertCall(false);
				bridge.setInBroadcastCall(false);
				bridge.setFloorGranted(false);
				bridge.setPTTStatusIcon("");
			}
		});
	}

	@Override
	public void floorGrant(int n)
	{
		super.floorGrant(n);
		log("floorGrant: " + n);

		Display.getInstance().callSerially(new Runnable()
		{
			public void run()
			{
				PTTButton button = getPTTButton();
				if (button != null)
				{
					button.floorGranted();
				}
			}
		});
	}

	@Override
	public void floorTaken(final Participant participant, boolean overridePossible)
	{
		super.floorTaken(participant, overridePossible);
		final String talker = (participant != null && participant.name != null) ? participant.name : "";
		log("floorTaken: " + talker);

		Display.getInstance().callSerially(new Runnable()
		{
			public void run()
			{
				PTTButton button = getPTTButton();
				if (button != null)
				{
					button.floorTaken(talker);
				}
			}
		});
	}

	@Override
	public void floorIdle()
	{
		super.floorIdle();
		log("floorIdle");

		Display.getInstance().callSerially(new Runnable()
		{
			public void run()
			{
				PTTButton button = getPTTButton();
				if (button != null)
				{
					button.floorIdled();
				}
			}
		});
	}

	@Override
	public void floorRevoke()
	{
		super.floorRevoke();
		log("floorRevoke");

		Display.getInstance().callSerially(new Runnable()
		{
			public void run()
			{
				PTTButton button = getPTTButton();
				if (button != null)
				{
					button.floorRevoked();
				}
			}
		});
	}

	/**
	 * A denied request leaves the floor with whoever holds it; only the grant is taken back.
	 */
	@Override
	public void floorDeny()
	{
		super.floorDeny();
		log("floorDeny");

		Display.getInstance().callSerially(new Runnable()
		{
			public void run()
			{
				PTTButton button = getPTTButton();
				if (button != null)
				{
					button.setFloorGranted(false);
				}
			}
		});
	}

	/**
	 * The adapter keeps the last error, which the bridge checks when it starts.
	 */
	@Override
	public void error(int error, String details)
	{
		super.error(error, details);
		if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
		{
			m_RMLogger.log(this, "error: " + error + ", " + details, RMLogger.DEBUG_CAT_ERROR);
		}
	}
}
