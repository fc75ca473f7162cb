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
import com.quatelin.mdcclient.protocol.sections.LogonResponseInfo;
import com.quatelin.mdcclient.ui.TabScreen;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.buttons.MediumRadioButton;
import com.quatelin.mdcclient.ui.components.containers.CentralContainer;
import com.quatelin.mdcclient.ui.components.containers.DisplayContainer;
import com.quatelin.mdcclient.ui.components.containers.LeftContainer;
import com.quatelin.mdcclient.ui.components.textareas.MediumTextField;
import com.sun.lwuit.ButtonGroup;
import com.sun.lwuit.events.ActionEvent;

/**
 * Fare collection for a unit of work that takes a single payment: the driver picks the payment
 * type (from the configured payment type list) and the amount collected, prefilled with the
 * expected fare. Select stores both on the unit of work and goes on to the departure screen. Defer
 * (at a pickup, when the logon response allows it) moves the fare to the drop-off. Back leaves
 * without departing.
 */
public class PaymentTypePane extends LeftButtonPane
{
	private ManifestUnitOfWorkDO	m_MUW;
	private AddressDO				m_EndPoint;
	private DisplayContainer		m_NextScreen;
	/** One radio button per configured payment type, in list order */
	private ButtonGroup				m_ButtonGroup;
	private MediumTextField			m_Amount;

	public PaymentTypePane(AddressDO endPoint, ManifestUnitOfWorkDO muw)
	{
		super(false);
		m_EndPoint = endPoint;
		m_MUW = muw;
		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0L)
		{
			RMLogger.getInstance().log(this, "Fare collection for MUW " + muw.getId() + ", payment type '" + muw.getPaymentType()
					+ "', amount '" + muw.getPaymentAmount() + "'", RMLogger.DEBUG_CAT_INFO);
		}
		setCentralContainer(new PaymentTypeCentralContainer());
		setLeftContainer(new PaymentTypeLeftContainer());
	}

	/**
	 * Defer is offered at a pickup when the logon response allows fare deferral.
	 */
	private boolean isDeferAllowed()
	{
		LogonResponseInfo logonResponseInfo = MainAnchorPoint.getAnchor().getConfigData().getLogonResponse();
		return m_EndPoint.isEndPointType(0) && logonResponseInfo != null && logonResponseInfo.isFareDeferralAllowed();
	}

	@Override
	public void actionPerformed(ActionEvent evt)
	{
		if (evt.getSource().equals(getLeftContainer().getButton0()))
		{
			if (!selectPressed())
			{
				return;
			}
			m_NextScreen = new DeparturePane(m_MUW, m_EndPoint);
		}
		else if (evt.getSource().equals(getLeftContainer().getButton1()))
		{
			if (!isDeferAllowed())
			{
				return;
			}
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0L)
			{
				RMLogger.getInstance().log(this, "Fare of MUW " + m_MUW.getId() + " deferred to drop-off.", RMLogger.DEBUG_CAT_INFO);
			}
			m_MUW.setPaymentDeferredToDropoff(true);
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
	 * Stores the chosen payment type (its index in the payment type list) and the amount in cents.
	 * @return false, with an error shown, when the entry is not valid
	 */
	private boolean selectPressed()
	{
		PaymentTypeListItem[] types = MainAnchorPoint.getAnchor().getConfigData().getPaymentTypeList();
		if (types == null || m_ButtonGroup == null || m_ButtonGroup.getSelectedIndex() < 0 || m_ButtonGroup.getSelectedIndex() >= types.length)
		{
			UIController.getInstance().showException(AlertsText.error(), StringsText.invalidFareEntry());
			return false;
		}
		int typeIndex = m_ButtonGroup.getSelectedIndex();
		PaymentTypeListItem type = types[typeIndex];

		int cents;
		if (type.isFreeType())
		{
			cents = 0;
		}
		else
		{
			try
			{
				cents = UsefulTools.convertCurrencyStringToCents(m_Amount.getText());
			}
			catch (NumberFormatException e)
			{
				UIController.getInstance().showException(AlertsText.error(), StringsText.invalidFareEntry());
				return false;
			}
			if (cents < 0 || (type.isNonZeroFareEnforced() && cents == 0))
			{
				UIController.getInstance().showException(AlertsText.error(), StringsText.invalidFareEntry());
				return false;
			}
		}

		m_MUW.setPaymentType(Integer.toString(typeIndex));
		m_MUW.setPaymentAmount(Integer.toString(cents));
		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0L)
		{
			RMLogger.getInstance().log(this, "Fare collected: " + type.toString() + ", " + cents + " cents.", RMLogger.DEBUG_CAT_INFO);
		}
		return true;
	}

	/**
	 * The payment type of the unit of work as an index of the list; 0 when unset or not a valid
	 * index.
	 */
	private int getExpectedTypeIndex(int typeCount)
	{
		try
		{
			String type = m_MUW.getPaymentType();
			int index = (type == null || type.length() == 0) ? 0 : Integer.parseInt(type);
			return (index >= 0 && index < typeCount) ? index : 0;
		}
		catch (NumberFormatException e)
		{
			return 0;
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
		return "Fare Collection";
	}

	/**
	 * The amount field, then the payment types as radio buttons.
	 */
	public class PaymentTypeCentralContainer extends CentralContainer
	{
		@Override
		public void build()
		{
			if (m_Amount == null)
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
				m_Amount = new MediumTextField(LabelsText.money(), String.format("%1$.2f", cents / 100.0), 10, 6);
			}
			else
			{
				m_Amount.removeFromParent();
			}
			addComponent(UsefulTools.createPairScaled(LabelsText.money(), m_Amount));

			m_ButtonGroup = new ButtonGroup();
			PaymentTypeListItem[] types = MainAnchorPoint.getAnchor().getConfigData().getPaymentTypeList();
			if (types != null)
			{
				for (int i = 0; i < types.length; i++)
				{
					MediumRadioButton radioBtn = new MediumRadioButton(types[i].getTypeString());
					m_ButtonGroup.add(radioBtn);
					addComponent(radioBtn);
				}
				if (m_ButtonGroup.getButtonCount() > 0)
				{
					m_ButtonGroup.setSelected(getExpectedTypeIndex(types.length));
				}
			}
		}
	}

	/**
	 * Select (button0), Defer (button1) when allowed, Back (button4).
	 */
	public class PaymentTypeLeftContainer extends LeftContainer
	{
		@Override
		public void build()
		{
			resetButtons();
			setButton0Text(ButtonText.select());
			getButton0().setDefaultAttributes();

			if (isDeferAllowed())
			{
				setButton1Text(ButtonText.defer());
				getButton1().setDefaultAttributes();
			}
			else
			{
				getButton1().setGreyedOutBtnAttributes();
			}

			setButton4Text(ButtonText.back());
			getButton4().setDefaultAttributes();
		}
	}
}
