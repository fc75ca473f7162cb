/*
 * Shows one trip's status as label/value rows: its id, latest stop event and event time, and
 * counts of attendants, guests and service animals. The event is chosen from the drop-off address
 * first and then the pickup address. Any button action dismisses the pane, and onDismiss returns a
 * new ManifestHistoryPane. The trip and end point are public fields set by the constructor, and
 * build adds nothing unless both are non-null.
 */
package com.quatelin.mdcclient.ui.components.containers.panes;

import com.quatelin.mdcclient.lib.objects.AddressDO;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.lib.resources.ButtonText;
import com.quatelin.mdcclient.lib.resources.LabelsText;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.ui.components.containers.CentralContainer;
import com.quatelin.mdcclient.ui.components.containers.DisplayContainer;
import com.quatelin.mdcclient.ui.components.containers.LeftContainer;
import com.sun.lwuit.events.ActionEvent;

public class TripStatusPane extends LeftButtonPane
{
	/**
	 * These public fields are read at build time, so a change made after construction shows on the
	 * next build.
	 */
	public ManifestUnitOfWorkDO m_MUWDO;
	public AddressDO m_EndPoint;

	public TripStatusPane(ManifestUnitOfWorkDO muw, AddressDO endpoint)
	{
		super(false);

		this.m_MUWDO = muw;
		this.m_EndPoint = endpoint;

		setLeftContainer(new TripStatusLeftContainer());
		setCentralContainer(new TripStatusCentralContainer());
	}

	@Override
	public void actionPerformed(ActionEvent evt)
	{
		// Every action dismisses the pane, whatever its source.
		dismiss();
	}

	@Override
	public DisplayContainer onDismiss()
	{
		// A fresh history pane is created on each dismiss.
		return new ManifestHistoryPane();
	}

	@Override
	public String getTitle()
	{
		return "Trip Status";
	}

	public class TripStatusCentralContainer extends CentralContainer
	{
		@Override
		public void build()
		{
			// If either object is null, the central container is left as it was.
			if (m_MUWDO != null && m_EndPoint != null)
			{
				String muwStatus;
				String muwEventTime;

				// Status codes: 1 = arrived, 2 = departed, 3 = no show
				if (m_MUWDO.getAddressTwoDO().getStatus() == 2)
				{
					muwStatus = "Departed D/O";
					muwEventTime = m_MUWDO.getAddressTwoDO().getFormattedStopTime();
				}
				else if (m_MUWDO.getAddressTwoDO().getStatus() == 1)
				{
					muwStatus = "Arrived D/O";
					muwEventTime = m_MUWDO.getAddressTwoDO().getFormattedStopTime();
				}
				else if (m_MUWDO.getAddressOneDO().getStatus() == 2)
				{
					muwStatus = "Departed P/U";
					muwEventTime = m_MUWDO.getAddressOneDO().getFormattedStopTime();
				}
				else if (m_MUWDO.getAddressOneDO().getStatus() == 1)
				{
					muwStatus = "Arrived P/U";
					muwEventTime = m_MUWDO.getAddressOneDO().getFormattedStopTime();
				}
				else if (m_MUWDO.getAddressOneDO().getStatus() == 3)
				{
					muwStatus = "No Show";
					muwEventTime = m_MUWDO.getAddressOneDO().getFormattedStopTime();
				}
				else
				{
					// Empty strings keep the status and time rows present even when no status
					// matches.
					muwStatus = "";
					muwEventTime = "";
				}

				// The pane's central container is cleared before the rows are added, so each
				// build call shows a single set. Numbers are turned into text by concatenation with
				// "".
				TripStatusPane.this.getCentralContainer().removeAll();
				TripStatusPane.this.getCentralContainer().addComponent(UsefulTools.createPair(LabelsText.tripID(), "" + m_MUWDO.getId()));
				TripStatusPane.this.getCentralContainer().addComponent(UsefulTools.createPair(LabelsText.status(), muwStatus));
				TripStatusPane.this.getCentralContainer().addComponent(UsefulTools.createPair(LabelsText.eventTime(), muwEventTime));

				TripStatusPane.this.getCentralContainer().addComponent(UsefulTools.createPair(LabelsText.attendants() + ":", "" + m_MUWDO.getNumAttendants()));
				TripStatusPane.this.getCentralContainer().addComponent(UsefulTools.createPair(LabelsText.guests() + ":", "" + m_MUWDO.getNumGuests()));
				TripStatusPane.this.getCentralContainer().addComponent(UsefulTools.createPair(LabelsText.animals(), "" + m_MUWDO.getNumSvcAnimals()));
			}
		}
	}

	public class TripStatusLeftContainer extends LeftContainer
	{
		@Override
		public void build()
		{
			// Only button 4 is labeled, as Back.
			TripStatusPane.this.getLeftContainer().setButton4Text(ButtonText.back());
			getButton4().setDefaultAttributes();
		}
	}
}
