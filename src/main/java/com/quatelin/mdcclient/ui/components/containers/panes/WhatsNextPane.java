package com.quatelin.mdcclient.ui.components.containers.panes;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.interfaces.MUWChangeListener;
import com.quatelin.mdcclient.lib.objects.AddressDO;
import com.quatelin.mdcclient.lib.objects.ClockManager;
import com.quatelin.mdcclient.lib.objects.ETAModel;
import com.quatelin.mdcclient.lib.objects.MUW_RecordManager;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.lib.objects.NextStopHandler;
import com.quatelin.mdcclient.lib.objects.SAModel;
import com.quatelin.mdcclient.lib.resources.ButtonText;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.protocol.sections.LogonResponseInfo;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.containers.CentralContainer;
import com.quatelin.mdcclient.ui.components.containers.DisplayContainer;
import com.quatelin.mdcclient.ui.components.containers.LeftContainer;
import com.quatelin.mdcclient.ui.components.labels.LargeLabel;
import com.quatelin.mdcclient.ui.components.labels.MediumLabel;
import com.quatelin.mdcclient.ui.components.labels.UltraClockLabel;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.DataChangedListener;
import com.sun.lwuit.table.TableLayout;

import java.util.Vector;

/**
 * The "What's Next" tab: the next stop to serve (scheduled time, ETA and name, through
 * NextStopHandler), the schedule adherence and the clock, as the logon response's VIMA display
 * bits ask. The next stop is the first active stop whose kind matches the What's Next control bits.
 * The pane is rebuilt when the manifest, the ETA or the schedule adherence changes. Its action
 * button opens the stop action screen for the stop shown.
 */
public class WhatsNextPane extends LeftButtonPane implements MUWChangeListener
{
	private static final int TABLE_WIDTH = 3, TABLE_HEIGHT = 3, TABLE_SIZE = TABLE_WIDTH * TABLE_HEIGHT;

	private static WhatsNextPane m_Instance = null;

	private NextStopHandler			m_Handler = new NextStopHandler();
	private UltraClockLabel			m_Clock;
	private AddressDO				m_EndPoint;
	private long					m_ETATimeOf;
	private SAModel.ScheduleAdherenceDO m_SA = SAModel.getInstance().getScheduleAdherence();
	private DisplayContainer		m_NextScreen;

	/**
	 * Singleton: use getInstance().
	 */
	private WhatsNextPane()
	{
		super(false);
		m_Clock = new UltraClockLabel(0xFF000000);
		ClockManager.registerNextStopClock(m_Clock);
		m_Handler.setStopColumnWidth(UIController.ScreenSize.getCentralContainerWidth());
		setCentralContainer(new WhatsNextCentralContainer());
		setLeftContainer(new WhatsNextLeftContainer());
	}

	/**
	 * The one What's Next pane; created (and registered for manifest, ETA and schedule adherence
	 * changes) on first use.
	 */
	public static WhatsNextPane getInstance()
	{
		if (m_Instance == null)
		{
			m_Instance = new WhatsNextPane();
			MUW_RecordManager.getInstance().registerChangeListener(m_Instance);
			ETAModel.getInstance().addDataChangedListener(m_Instance.m_ETAListener);
			SAModel.getInstance().addDataChangedListener(m_Instance.m_SAListener);
		}
		return m_Instance;
	}

	/**
	 * Rebuilds both containers on the LWUIT thread.
	 */
	private void refreshLater()
	{
		Display.getInstance().callSerially(new Runnable()
		{
			public void run()
			{
				getCentralContainer().build();
				getLeftContainer().build();
				revalidate();
				repaint();
			}
		});
	}

	@Override
	public void onMUWStoreChanged(Vector<AddressDO> active, Vector<AddressDO> history)
	{
		refreshLater();
	}

	private DataChangedListener m_ETAListener = new DataChangedListener()
	{
		public void dataChanged(int type, int index)
		{
			try
			{
				m_ETATimeOf = ETAModel.getInstance().getETAAsOfTimeAsLong();
			}
			catch (Exception e)
			{
				RMLogger.getInstance().log(WhatsNextPane.this, "Could not resolve ETA!", RMLogger.DEBUG_CAT_ERROR);
			}
			refreshLater();
		}
	};

	private DataChangedListener m_SAListener = new DataChangedListener()
	{
		public void dataChanged(int type, int index)
		{
			m_SA = SAModel.getInstance().getScheduleAdherence();
			refreshLater();
		}
	};

	/**
	 * The first active stop whose unit of work kind matches the What's Next control bits; the last
	 * active stop when none matches, null without active stops.
	 */
	private AddressDO getNextStopToDisplay(LogonResponseInfo logonResponseInfo)
	{
		AddressDO nextStop = null;
		Vector<Object> allActiveStops = MUW_RecordManager.getInstance().getOrderedActiveEndPoints();
		for (int i = 0; i < allActiveStops.size(); i++)
		{
			nextStop = (AddressDO) allActiveStops.elementAt(i);
			if ((getMuwKindBit(nextStop) & logonResponseInfo.getWhatsNextControlBits()) != 0)
			{
				return nextStop;
			}
		}
		return nextStop;
	}

	/**
	 * The control bit of the stop's unit of work kind: 4 for trips (kinds 0, 14), 1 or 2 for
	 * route stops with or without schedule adherence (kinds 4, 13, 15), 8 for the rest.
	 */
	private int getMuwKindBit(AddressDO stop)
	{
		ManifestUnitOfWorkDO muw = MUW_RecordManager.getInstance().getMUW(stop.getMUWkey());
		if (muw == null)
		{
			return 0;
		}
		switch (muw.getMUWKindInt())
		{
			case 0:
			case 14:
				return 4;
			case 4:
			case 13:
			case 15:
				return muw.isScheduleAdherenceProvided() ? 1 : 2;
			default:
				return 8;
		}
	}

	@Override
	public void actionPerformed(ActionEvent evt)
	{
		if (evt.getSource().equals(getLeftContainer().getButton0()) && m_EndPoint != null)
		{
			ManifestUnitOfWorkDO muw = MUW_RecordManager.getInstance().getMUW(m_EndPoint.getMUWkey());
			if (muw != null)
			{
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0L)
				{
					RMLogger.getInstance().log(this, "Action pressed on next stop " + m_EndPoint.zString(), RMLogger.DEBUG_CAT_INFO);
				}
				m_NextScreen = new ManifestActionPane(muw, m_EndPoint);
				dismiss();
			}
		}
	}

	@Override
	public DisplayContainer onDismiss()
	{
		DisplayContainer retVal = m_NextScreen;
		m_NextScreen = null;
		return retVal;
	}

	@Override
	public String getTitle()
	{
		return "What's Next";
	}

	/**
	 * Clock, schedule adherence, then the next stop table.
	 */
	public class WhatsNextCentralContainer extends CentralContainer
	{
		@Override
		public void build()
		{
			removeAll();
			LogonResponseInfo logonResponseInfo = MainAnchorPoint.getAnchor().getConfigData().getLogonResponse();
			if (logonResponseInfo == null)
			{
				m_EndPoint = null;
				return;
			}

			try
			{
				m_EndPoint = getNextStopToDisplay(logonResponseInfo);

				if (logonResponseInfo.displaySystemClockVIMA())
				{
					if (m_Clock.getParent() != null)
					{
						m_Clock.getParent().removeComponent(m_Clock);
					}
					m_Clock.getStyle().setAlignment(Component.CENTER);
					addComponent(m_Clock);
				}

				if (logonResponseInfo.displayScheduleAdherenceVIMA())
				{
					LargeLabel labelSA = m_Handler.getSALabel(m_SA);
					addComponent(labelSA);
				}

				if (logonResponseInfo.displayNextStopVIMA())
				{
					if (m_EndPoint == null)
					{
						addComponent(new MediumLabel(""));
					}
					else
					{
						Container routeTable = new Container(new TableLayout(TABLE_WIDTH, TABLE_HEIGHT));
						routeTable.getStyle().setAlignment(Component.CENTER);
						MediumLabel[] tableLabels = new MediumLabel[TABLE_SIZE];
						tableLabels = m_Handler.getTableLabel(tableLabels, m_EndPoint, m_ETATimeOf);
						for (MediumLabel label : tableLabels)
						{
							if (label.getParent() != null)
							{
								label.getParent().removeComponent(label);
							}
							routeTable.addComponent(label);
						}
						addComponent(routeTable);
					}
				}
			}
			catch (Exception e)
			{
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0L)
				{
					RMLogger.getInstance().log(this, "Error building What's Next: " + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
				}
			}
		}
	}

	/**
	 * Button0 is the action on the stop shown (perform, depart or arrive, as the manifest offers
	 * it); greyed out without a stop.
	 */
	public class WhatsNextLeftContainer extends LeftContainer
	{
		@Override
		public void build()
		{
			resetButtons();
			ManifestUnitOfWorkDO muw = (m_EndPoint == null) ? null : MUW_RecordManager.getInstance().getMUW(m_EndPoint.getMUWkey());
			if (muw == null || muw.isManifestActionButtonHidden())
			{
				getButton0().setGreyedOutBtnAttributes();
				return;
			}
			if (muw.isSingleButtonPerform())
			{
				setButton0Text(ButtonText.perform());
			}
			else if (m_EndPoint.getStatus() == 1)
			{
				setButton0Text(ButtonText.depart());
			}
			else
			{
				setButton0Text(ButtonText.arrive());
			}
			getButton0().setDefaultAttributes();
		}
	}
}
