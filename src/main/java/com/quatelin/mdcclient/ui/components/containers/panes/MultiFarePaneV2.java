package com.quatelin.mdcclient.ui.components.containers.panes;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.framework.listitem.PaymentTypeListItem;
import com.quatelin.mdcclient.lib.objects.AddressDO;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.lib.resources.AlertsText;
import com.quatelin.mdcclient.lib.resources.ButtonText;
import com.quatelin.mdcclient.lib.resources.LabelsText;
import com.quatelin.mdcclient.lib.resources.StringsText;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.ui.TabScreen;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.containers.CentralContainer;
import com.quatelin.mdcclient.ui.components.containers.DisplayContainer;
import com.quatelin.mdcclient.ui.components.containers.LeftContainer;
import com.quatelin.mdcclient.ui.components.textareas.MediumTextField;
import com.sun.lwuit.events.ActionEvent;

import java.util.ArrayList;

/**
 * Fare collection for a unit of work paid with several payment types at once: one amount field
 * per configured payment type, under the expected fare. Done writes the types and amounts
 * collected to the unit of work (setPaymentTypeIDs / setAmountedColl, as read by the depart
 * message and the route totals) and goes on to the departure screen; with nothing collected the
 * single "no fare" entry (type Integer.MAX_VALUE) is written. Back leaves without departing.
 */
public class MultiFarePaneV2 extends LeftButtonPane
{
	private ManifestUnitOfWorkDO	m_MUW;
	private AddressDO				m_EndPoint;
	private DisplayContainer		m_NextScreen;
	/** One amount field per payment type, in list order */
	private MediumTextField[]		m_Amounts;

	public MultiFarePaneV2(ManifestUnitOfWorkDO muw, AddressDO endPoint)
	{
		super(false);
		m_MUW = muw;
		m_EndPoint = endPoint;
		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0L)
		{
			RMLogger.getInstance().log(this, "Multi-fare collection for MUW " + muw.getId() + ", expected amount '" + muw.getPaymentAmount() + "'", RMLogger.DEBUG_CAT_INFO);
		}
		setCentralContainer(new MultiFareCentralContainer());
		setLeftContainer(new MultiFareLeftContainer());
	}

	@Override
	public void actionPerformed(ActionEvent evt)
	{
		if (evt.getSource().equals(getLeftContainer().getButton0()))
		{
			if (!donePressed())
			{
				return;
			}
			m_NextScreen = new DeparturePane(m_MUW, m_EndPoint);
		}
		else if (evt.getSource().equals(getLeftContainer().getButton4()))
		{
			if (TabScreen.getInstance().isCurrentTabWhatsNext())
			{
				m_NextScreen = WhatsNextPane.getInstance();
			}
			else
			{
				m_NextScreen = ManifestPane.getInstance();
			}
		}
		else
		{
			return;
		}
		dismiss();
	}

	/**
	 * Collects the non-zero amounts by payment type (the type's index in the list).
	 * @return false, with an error shown, when an amount is not valid
	 */
	private boolean donePressed()
	{
		PaymentTypeListItem[] types = MainAnchorPoint.getAnchor().getConfigData().getPaymentTypeList();
		ArrayList<Integer> ids = new ArrayList<Integer>();
		ArrayList<String> amounts = new ArrayList<String>();

		if (types != null && m_Amounts != null)
		{
			for (int i = 0; i < types.length && i < m_Amounts.length; i++)
			{
				String text = m_Amounts[i].getText().trim();
				if (text.length() == 0)
				{
					continue;
				}
				int cents;
				try
				{
					cents = UsefulTools.convertCurrencyStringToCents(text);
				}
				catch (NumberFormatException e)
				{
					UIController.getInstance().showException(AlertsText.error(), StringsText.invalidFareEntry() + " (" + types[i].getTypeString() + ")");
					return false;
				}
				if (cents < 0)
				{
					UIController.getInstance().showException(AlertsText.error(), StringsText.invalidFareEntry() + " (" + types[i].getTypeString() + ")");
					return false;
				}
				if (cents == 0 && !types[i].isFreeType())
				{
					continue;
				}
				ids.add(Integer.valueOf(i));
				amounts.add(Integer.toString(cents));
			}
		}

		int[] paymentTypeIDs;
		String[] amountedColl;
		if (ids.isEmpty())
		{
			paymentTypeIDs = new int[] { Integer.MAX_VALUE };
			amountedColl = new String[] { "0" };
		}
		else
		{
			paymentTypeIDs = new int[ids.size()];
			for (int i = 0; i < paymentTypeIDs.length; i++)
			{
				paymentTypeIDs[i] = ids.get(i).intValue();
			}
			amountedColl = amounts.toArray(new String[amounts.size()]);
		}
		m_MUW.setPaymentTypeIDs(paymentTypeIDs);
		m_MUW.setAmountedColl(amountedColl);
		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0L)
		{
			RMLogger.getInstance().log(this, "Multi-fare collected for MUW " + m_MUW.getId() + ": " + ids + " / " + amounts, RMLogger.DEBUG_CAT_INFO);
		}
		return true;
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
		return "Fare Collection";
	}

	/**
	 * The expected fare, then an amount field per payment type.
	 */
	public class MultiFareCentralContainer extends CentralContainer
	{
		@Override
		public void build()
		{
			String expected = m_MUW.getPaymentAmount();
			int cents = 0;
			try
			{
				cents = (expected == null || expected.length() == 0) ? 0 : Integer.parseInt(expected);
			}
			catch (NumberFormatException e)
			{
				cents = 0;
			}
			addComponent(UsefulTools.createPair(LabelsText.expected() + ":", String.format("$%1$.2f", cents / 100.0)));

			PaymentTypeListItem[] types = MainAnchorPoint.getAnchor().getConfigData().getPaymentTypeList();
			if (types == null)
			{
				return;
			}
			if (m_Amounts == null || m_Amounts.length != types.length)
			{
				m_Amounts = new MediumTextField[types.length];
				for (int i = 0; i < types.length; i++)
				{
					m_Amounts[i] = new MediumTextField(types[i].getTypeString(), "", 10, 6);
				}
			}
			for (int i = 0; i < types.length; i++)
			{
				m_Amounts[i].removeFromParent();
				addComponent(UsefulTools.createPairScaled(types[i].getTypeString(), m_Amounts[i]));
			}
		}
	}

	/**
	 * Done (button0) and Back (button4).
	 */
	public class MultiFareLeftContainer extends LeftContainer
	{
		@Override
		public void build()
		{
			resetButtons();
			setButton0Text(ButtonText.done());
			getButton0().setDefaultAttributes();
			setButton4Text(ButtonText.back());
			getButton4().setDefaultAttributes();
		}
	}
}
