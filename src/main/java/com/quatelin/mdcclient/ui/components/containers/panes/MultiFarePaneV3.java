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
import com.quatelin.mdcclient.ui.components.buttons.MediumRadioButton;
import com.quatelin.mdcclient.ui.components.containers.CentralContainer;
import com.quatelin.mdcclient.ui.components.containers.DisplayContainer;
import com.quatelin.mdcclient.ui.components.containers.LeftContainer;
import com.quatelin.mdcclient.ui.components.dialogs.PaymentEntryDialog;
import com.sun.lwuit.ButtonGroup;
import com.sun.lwuit.events.ActionEvent;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fare collection for a unit of work paid with several payments, each entered in a
 * PaymentEntryDialog (payment type, amount or count, account number typed, swiped or read over
 * NFC). The pane lists the entries against the expected fare and the remaining balance.
 * <br>Add (button1) opens the dialog for a new payment, Edit (button2) for the selected entry,
 * Remove (button3) drops the selected entry. Done (button0) writes the entries to the unit of work
 * (types, amounts in cents, account numbers, swipe codes) and goes on to the departure screen.
 * Back (button4) leaves without departing.
 */
public class MultiFarePaneV3 extends LeftButtonPane
{
	/**
	 * Receives the payment entered (or edited in place) in a PaymentEntryDialog.
	 */
	public interface PaymentHandler
	{
		public void handleMessage(PaymentItem item);
	}

	/**
	 * One payment: its type, the account number (description), the amount (cents, or the number of
	 * tokens for a count type) and the code telling how the account number was entered
	 * (PaymentTypeListItem.SwipeCodes).
	 */
	public static class PaymentItem
	{
		private PaymentTypeListItem	m_Type;
		private String				m_Description;
		private int					m_Amount;
		private Integer				m_SwipeCode;

		public PaymentItem(PaymentTypeListItem type, String description, int amount, Integer swipeCode)
		{
			m_Type = type;
			m_Description = description;
			m_Amount = amount;
			m_SwipeCode = swipeCode;
		}

		public PaymentTypeListItem getType()
		{
			return m_Type;
		}

		public String getDescription()
		{
			return m_Description;
		}

		public void setDescription(String description)
		{
			m_Description = description;
		}

		public int getAmount()
		{
			return m_Amount;
		}

		public void setAmount(int amount)
		{
			m_Amount = amount;
		}

		public Integer getSwipeCode()
		{
			return m_SwipeCode;
		}

		public void setSwipeCode(Integer swipeCode)
		{
			m_SwipeCode = swipeCode;
		}
	}

	private static final String		REMAINING_LABEL = "Remaining:";
	private static final String		EDIT_LABEL = "Edit";

	private ManifestUnitOfWorkDO		m_MUW;
	private AddressDO					m_EndPoint;
	private DisplayContainer			m_NextScreen;
	private ArrayList<PaymentItem>		m_PaymentEntries = new ArrayList<PaymentItem>();
	private PaymentEntryDialog			m_PaymentEntryDialog;
	/** Radio buttons of the entries, in entry order */
	private ButtonGroup					m_EntryGroup;
	private NumberFormat				m_CurrencyFormat = NumberFormat.getCurrencyInstance(Locale.US);

	/**
	 * A new entry is added to the list; an edited entry is already in it.
	 */
	private PaymentHandler m_Handler = new PaymentHandler()
	{
		public void handleMessage(PaymentItem item)
		{
			if (!m_PaymentEntries.contains(item))
			{
				m_PaymentEntries.add(item);
			}
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0L)
			{
				RMLogger.getInstance().log(MultiFarePaneV3.this, "Payment entry: " + item.getType().toString() + ", amount " + item.getAmount()
						+ ", swipe code " + item.getSwipeCode() + "; remaining " + getRemainingBalance(), RMLogger.DEBUG_CAT_INFO);
			}
		}
	};

	public MultiFarePaneV3(AddressDO endPoint, ManifestUnitOfWorkDO muw)
	{
		super(false);
		m_EndPoint = endPoint;
		m_MUW = muw;
		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0L)
		{
			RMLogger.getInstance().log(this, "Multi-fare (V3) collection for MUW " + muw.getId() + ", expected amount '" + muw.getPaymentAmount() + "'", RMLogger.DEBUG_CAT_INFO);
		}
		setCentralContainer(new MultiFareV3CentralContainer());
		setLeftContainer(new MultiFareV3LeftContainer());
	}

	public ManifestUnitOfWorkDO getMUW()
	{
		return m_MUW;
	}

	/**
	 * @return the configured payment types; a type's id is its index
	 */
	public PaymentTypeListItem[] getPaymentTypeItems()
	{
		PaymentTypeListItem[] types = MainAnchorPoint.getAnchor().getConfigData().getPaymentTypeList();
		return (types == null) ? new PaymentTypeListItem[0] : types;
	}

	public List<PaymentItem> getPaymentEntries()
	{
		return m_PaymentEntries;
	}

	/**
	 * @return the last dialog opened from this pane
	 */
	public PaymentEntryDialog getPaymentEntryDialog()
	{
		return m_PaymentEntryDialog;
	}

	public NumberFormat getCurrencyFormat()
	{
		return m_CurrencyFormat;
	}

	/**
	 * @return the expected fare of the unit of work in cents (0 when none is given)
	 */
	public int getPaymentAmount()
	{
		String amount = m_MUW.getPaymentAmount();
		try
		{
			return (amount == null || amount.length() == 0) ? 0 : Integer.parseInt(amount);
		}
		catch (NumberFormatException e)
		{
			RMLogger.getInstance().w(this, "Expected fare '" + amount + "' is not a number of cents; taken as 0.");
			return 0;
		}
	}

	/**
	 * The numeric value of the type's amount attribute (for a count type, the cents one token is
	 * worth).
	 * @throws NumberFormatException when the attribute is missing or not a number
	 */
	public int getAttrValueAsInt(PaymentTypeListItem type)
	{
		return Integer.parseInt(type.getAttrAmount());
	}

	/**
	 * @see #getAttrValueAsInt(PaymentTypeListItem)
	 */
	public long getAttrValueAsLong(PaymentTypeListItem type)
	{
		return Long.parseLong(type.getAttrAmount());
	}

	/**
	 * The value of an entry in cents: a count type's tokens times the token value.
	 */
	private int getEntryValue(PaymentItem item)
	{
		if (item.getType().isCount())
		{
			try
			{
				return item.getAmount() * getAttrValueAsInt(item.getType());
			}
			catch (NumberFormatException e)
			{
				return 0;
			}
		}
		return item.getAmount();
	}

	/**
	 * @return the expected fare less the entries, in cents (negative when overpaid)
	 */
	public int getRemainingBalance()
	{
		int paid = 0;
		for (PaymentItem item : m_PaymentEntries)
		{
			paid += getEntryValue(item);
		}
		return getPaymentAmount() - paid;
	}

	/**
	 * @param rate the cents one token is worth
	 * @return the number of tokens that covers the remaining balance (rounded up; 0 for a rate
	 *         that is not positive)
	 */
	public Integer getRemainingBalanceAs(int rate)
	{
		if (rate <= 0)
		{
			return Integer.valueOf(0);
		}
		int remaining = getRemainingBalance();
		if (remaining <= 0)
		{
			return Integer.valueOf(remaining / rate);
		}
		return Integer.valueOf((remaining + rate - 1) / rate);
	}

	/**
	 * @param flag a PaymentTypeListItem flag bit
	 * @return true when an entry's payment type has the flag
	 */
	public boolean exists(int flag)
	{
		for (PaymentItem item : m_PaymentEntries)
		{
			if ((item.getType().getFlags() & flag) != 0)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * @param flag a PaymentTypeListItem flag bit
	 * @return true when a configured payment type has the flag
	 */
	public boolean isPayTypeAvailable(int flag)
	{
		for (PaymentTypeListItem type : getPaymentTypeItems())
		{
			if (type != null && (type.getFlags() & flag) != 0)
			{
				return true;
			}
		}
		return false;
	}

	private PaymentItem getSelectedEntry()
	{
		if (m_EntryGroup == null)
		{
			return null;
		}
		int index = m_EntryGroup.getSelectedIndex();
		if (index < 0 || index >= m_PaymentEntries.size())
		{
			return null;
		}
		return m_PaymentEntries.get(index);
	}

	/**
	 * The dialog rebuilds this pane's containers when it closes.
	 */
	private void openDialog(PaymentItem item)
	{
		if (item == null)
		{
			m_PaymentEntryDialog = new PaymentEntryDialog(this, m_Handler);
		}
		else
		{
			m_PaymentEntryDialog = new PaymentEntryDialog(this, m_Handler, item);
		}
		m_PaymentEntryDialog.show();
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
			dismiss();
		}
		else if (evt.getSource().equals(getLeftContainer().getButton1()))
		{
			openDialog(null);
		}
		else if (evt.getSource().equals(getLeftContainer().getButton2()))
		{
			PaymentItem item = getSelectedEntry();
			if (item != null)
			{
				openDialog(item);
			}
		}
		else if (evt.getSource().equals(getLeftContainer().getButton3()))
		{
			PaymentItem item = getSelectedEntry();
			if (item != null)
			{
				m_PaymentEntries.remove(item);
				getCentralContainer().removeAll();
				getCentralContainer().build();
				getLeftContainer().build();
				revalidate();
				repaint();
			}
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
			dismiss();
		}
	}

	/**
	 * Writes the entries to the unit of work; without entries, the single "no fare" entry (type
	 * Integer.MAX_VALUE) is written when no fare is expected.
	 * @return false, with an error shown, when a fare is expected and nothing was entered
	 */
	private boolean donePressed()
	{
		int count = m_PaymentEntries.size();
		if (count == 0)
		{
			if (getPaymentAmount() > 0)
			{
				UIController.getInstance().showException(AlertsText.error(), StringsText.invalidFareEntry());
				return false;
			}
			m_MUW.setPaymentTypeIDs(new int[] { Integer.MAX_VALUE });
			m_MUW.setAmountedColl(new String[] { "0" });
			m_MUW.setAccountNumbers(new String[] { null });
			m_MUW.setSwipeCodes(new String[] { null });
			return true;
		}

		int[] paymentTypeIDs = new int[count];
		String[] amountedColl = new String[count];
		String[] accountNumbers = new String[count];
		String[] swipeCodes = new String[count];
		for (int i = 0; i < count; i++)
		{
			PaymentItem item = m_PaymentEntries.get(i);
			paymentTypeIDs[i] = item.getType().getTypeId();
			amountedColl[i] = Integer.toString(getEntryValue(item));
			if (item.getType().isAccountNumberRequired() && item.getDescription() != null && item.getDescription().length() > 0)
			{
				accountNumbers[i] = item.getDescription();
				swipeCodes[i] = (item.getSwipeCode() == null) ? null : item.getSwipeCode().toString();
			}
		}
		m_MUW.setPaymentTypeIDs(paymentTypeIDs);
		m_MUW.setAmountedColl(amountedColl);
		m_MUW.setAccountNumbers(accountNumbers);
		m_MUW.setSwipeCodes(swipeCodes);
		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0L)
		{
			RMLogger.getInstance().log(this, "Multi-fare (V3) collected for MUW " + m_MUW.getId() + ": " + count + " payment(s), remaining " + getRemainingBalance(), RMLogger.DEBUG_CAT_INFO);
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
	 * Expected fare and remaining balance, then one radio button per entry.
	 */
	public class MultiFareV3CentralContainer extends CentralContainer
	{
		@Override
		public void build()
		{
			removeAll();
			addComponent(UsefulTools.createPair(LabelsText.expected() + ":", m_CurrencyFormat.format(getPaymentAmount() / 100.0)));
			int remaining = getRemainingBalance();
			addComponent(UsefulTools.createPair(LabelsText.total() + ":", m_CurrencyFormat.format((getPaymentAmount() - remaining) / 100.0)));
			addComponent(UsefulTools.createPair(REMAINING_LABEL, m_CurrencyFormat.format(remaining / 100.0)));

			m_EntryGroup = new ButtonGroup();
			for (PaymentItem item : m_PaymentEntries)
			{
				StringBuffer text = new StringBuffer(item.getType().getTypeString());
				text.append("  ").append(m_CurrencyFormat.format(getEntryValue(item) / 100.0));
				if (item.getType().isCount())
				{
					text.append(" (").append(item.getAmount()).append(')');
				}
				if (item.getDescription() != null && item.getDescription().length() > 0 && item.getType().isAccountNumberRequired())
				{
					text.append("  #").append(item.getDescription());
				}
				MediumRadioButton radioBtn = new MediumRadioButton(text.toString());
				m_EntryGroup.add(radioBtn);
				addComponent(radioBtn);
			}
			if (m_EntryGroup.getButtonCount() > 0)
			{
				m_EntryGroup.setSelected(m_EntryGroup.getButtonCount() - 1);
			}
		}
	}

	/**
	 * Done (button0), Add (button1), Edit (button2) and Remove (button3) while there are entries,
	 * Back (button4).
	 */
	public class MultiFareV3LeftContainer extends LeftContainer
	{
		@Override
		public void build()
		{
			resetButtons();
			setButton0Text(ButtonText.done());
			getButton0().setDefaultAttributes();
			setButton1Text(ButtonText.plus());
			getButton1().setDefaultAttributes();
			if (m_PaymentEntries.isEmpty())
			{
				getButton2().setGreyedOutBtnAttributes();
				getButton3().setGreyedOutBtnAttributes();
			}
			else
			{
				setButton2Text(EDIT_LABEL);
				getButton2().setDefaultAttributes();
				setButton3Text(ButtonText.remove());
				getButton3().setDefaultAttributes();
			}
			setButton4Text(ButtonText.back());
			getButton4().setDefaultAttributes();
		}
	}
}
