/*
 * Lets a payment choice be picked and collects NFC payments as a prompt answer. A button shows the
 * current choice, and pressing it opens a dialog with one button per choice; the pick sets
 * m_PayType for the next read only. Each account delivered to onAccountReceived either records a
 * payment in m_Payments or, for a restore choice, removes one, directly or through a refund
 * dialog. Linkage choices also step a counter answer that setPane collected by ID. getValue
 * serializes the recorded payments, and after every account read m_PayType returns to m_Default.
 */
package com.quatelin.mdcclient.ui.components.containers.prompts.answer;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.anchor.RMMobile;
import com.quatelin.mdcclient.anchor.RMMobileActivity;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.interfaces.AndroidResultReceiver;
import com.quatelin.mdcclient.lib.objects.payment.AFCPayment;
import com.quatelin.mdcclient.lib.objects.payment.AFCPayment_NFC;
import com.quatelin.mdcclient.lib.objects.prompts.PromptItemPickPay.PaymentChoice;
import com.quatelin.mdcclient.peripherals.nfc.APDUReaderCallback;
import com.quatelin.mdcclient.peripherals.nfc.AbstractNFCReadHandler;
import com.quatelin.mdcclient.peripherals.nfc.AccountCallback;
import com.quatelin.mdcclient.peripherals.qrcodereader.QRScanViewHandler;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.buttons.MediumButton;
import com.quatelin.mdcclient.ui.components.containers.panes.PromptPaneInterface;
import com.quatelin.mdcclient.ui.components.containers.prompts.PromptContainer;
import com.quatelin.mdcclient.ui.components.dialogs.BasicLWUITDialog;
import com.quatelin.mdcclient.ui.components.labels.MediumLabel;
import com.quatelin.mdcclient.ui.glasspane.NFCOverlay;
import com.sun.lwuit.CheckBox;
import com.sun.lwuit.ComboBox;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Dialog;
import com.sun.lwuit.Label;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.events.SelectionListener;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.layouts.FlowLayout;
import com.sun.lwuit.list.ListCellRenderer;
import com.sun.lwuit.table.TableLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PickPayAnswer extends AbstractAnswer implements AccountCallback, AndroidResultReceiver, CuriousPrompt {

    /**
     * Combo-box form of the override picker: picking an entry sets m_PayType and relabels
     * m_Button, and any action on the combo box closes the dialog.
     */
    public class PaymentSetupDialog extends com.sun.lwuit.Dialog {

	ComboBox m_PayTypes;

	protected Container m_Body;

	protected final MediumLabel m_Title;

	/**
	 * When the old and new indices are equal, the event is ignored, so picking the current entry
	 * again leaves the label as it is.
	 */
	SelectionListener m_PayTypeSelectionListener = new SelectionListener() {

	    public void selectionChanged(int oldSelected, int newSelected) {
		if (oldSelected != newSelected) {

		    m_PayType = newSelected;

		    m_Button.setText(getPrefixString() + m_Choices[m_PayType].getLabel());
		}
	    }
	};

	/**
	 * Renders each PaymentChoice by its label and shows "NO DATA" for a null entry; the focus
	 * component is an empty label.
	 */
	private class PayTypeListCellRenderer extends MediumLabel implements ListCellRenderer {

	    Label m_Focus = new Label("");

	    public Component getListCellRendererComponent(com.sun.lwuit.List list, Object value, int index,
		    boolean isSelected) {

		PaymentChoice choice = (PaymentChoice) value;

		if (choice == null) {
		    setText("NO DATA");
		    return this;
		}

		setText(choice.getLabel());

		return this;
	    }

	    public Component getListFocusComponent(com.sun.lwuit.List list) {
		return m_Focus;
	    }
	}

	public PaymentSetupDialog() {
	    super();

	    setLayout(new BorderLayout());

	    m_Title = new MediumLabel("One-Time Override");

	    m_Body = new Container();

	    TableLayout bodyTableLayout = new TableLayout(2, 2);

	    m_Body.setLayout(bodyTableLayout);

	    m_PayTypes = new ComboBox();

	    m_PayTypes.setRenderer(new PayTypeListCellRenderer());

	    // Entries are added only after setPane has stored a pane; before that the combo box stays
	    // empty.
	    if (m_PromptPane != null) {

		for (PaymentChoice choice : m_Choices) {

		    m_PayTypes.addItem(choice);
		}

		// Select the current default payment type.
		if (m_PayType < m_PayTypes.size()) {

		    m_PayTypes.setSelectedIndex(m_PayType);
		} else {
		    // When m_PayType is past the last entry, the combo box keeps its own default selection
		    // and only a warning is logged.
		    if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0L) {

			RMLogger.getInstance().log(this,
				"Could not choose default payment type.  Default is out of range!",
				RMLogger.DEBUG_CAT_WARN);
		    }
		}
	    }

	    m_PayTypes.addSelectionListener(m_PayTypeSelectionListener);

	    m_PayTypes.addActionListener(new com.sun.lwuit.events.ActionListener() {

		public void actionPerformed(com.sun.lwuit.events.ActionEvent evt) {

		    if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0L) {

			RMLogger.getInstance().log(this, "actionlistener evt: " + evt.getSource(),
				RMLogger.DEBUG_CAT_INFO);
		    }

		    dispose();
		}
	    });

	    m_Body.addComponent(m_PayTypes);

	    addComponent(BorderLayout.NORTH, m_Title);
	    addComponent(BorderLayout.CENTER, m_Body);
	}
    }

    /**
     * Shows one button per entry of m_Choices in a vertically scrolling body under a fixed title;
     * the dialog itself does not scroll.
     */
    public class PaymentChoiceDialog extends Dialog {
	protected final MediumLabel m_Title = new MediumLabel("One-Time Override");

	protected Container m_Body = new Container(new BoxLayout(BoxLayout.Y_AXIS));

	PaymentChoiceDialog() {
	    super();

	    m_Title.setEndsWith3Points(false);

	    setLayout(new BoxLayout(BoxLayout.Y_AXIS));
	    setScrollable(false);

	    addComponent(m_Title);
	    addComponent(m_Body);

	    m_Body.setScrollableY(true);

	    for (int i = 0; i < m_Choices.length; i++) {
		final PaymentChoice choice = m_Choices[i];

		// The loop index is stored on the button so the handler can map the press back to the same
		// slot of m_Choices.
		final PaymentSelectionButton button = new PaymentSelectionButton(choice, i);

		m_Body.addComponent(button);

		button.addActionListener(new ActionListener() {

		    public void actionPerformed(ActionEvent evt) {

			// The pick lasts only until the next account read, because onAccountReceived then
			// resets m_PayType to m_Default.
			m_PayType = button.getPaymentChoiceIndex();

			m_Button.setText(getPrefixString() + m_Choices[m_PayType].getLabel());

			// Use the payment type of the selected item.
			dispose();
		    }
		});
	    }
	}

	/**
	 * Button that carries its choice and that choice's index in m_Choices; every visual state gets
	 * the same background color.
	 */
	private class PaymentSelectionButton extends MediumButton {

	    private int m_PaymentChoiceIndex = 0;

	    private PaymentChoice m_PaymentChoice;

	    public PaymentSelectionButton(final PaymentChoice choice, final int paymentChoiceIndex) {
		super();

		m_PaymentChoiceIndex = paymentChoiceIndex;

		m_PaymentChoice = choice;

		setText(m_PaymentChoice.getLabel());

		// Use the same background color for every button state.

		getSelectedStyle().setBgColor(13232639);

		getPressedStyle().setBgColor(13232639);

		getDisabledStyle().setBgColor(13232639);

		getUnselectedStyle().setBgColor(13232639);

		getStyle().setBgColor(13232639);
	    }

	    public int getPaymentChoiceIndex() {
		return m_PaymentChoiceIndex;
	    }
	}
    }

    /**
     * Lets the user pick which NFC payments recorded for one device to take back, with one
     * checkbox per payment above OK and Cancel.
     */
    public class RefundDialog extends Dialog {

	protected final MediumLabel m_Title;

	protected final MediumButton m_OKButton;

	protected final MediumButton m_CancelButton;

	protected final Container m_Footer;

	protected final Container m_Body;

	protected final ArrayList<RefundSelectionContainer> m_RefundSelections;

	protected final String m_DeviceHash;

	public RefundDialog(final String deviceHash) {
	    super();

	    setLayout(new BorderLayout());

	    m_Title = new MediumLabel("Full Refund?");

	    m_OKButton = new MediumButton("OK");

	    m_CancelButton = new MediumButton("Cancel");

	    m_Footer = new Container(new FlowLayout(Component.CENTER));

	    m_Body = new Container();

	    m_Body.setLayout(new BoxLayout(BoxLayout.Y_AXIS));

	    m_RefundSelections = new ArrayList<RefundSelectionContainer>();

	    m_DeviceHash = deviceHash;

	    m_Footer.addComponent(m_OKButton);

	    m_Footer.addComponent(m_CancelButton);

	    addComponent(BorderLayout.NORTH, m_Title);

	    addComponent(BorderLayout.CENTER, m_Body);

	    addComponent(BorderLayout.SOUTH, m_Footer);

	    // Add a selection for each payment made with this device.
	    for (AFCPayment payment : m_Payments) {

		if (payment instanceof AFCPayment_NFC) {

		    AFCPayment_NFC nfcPayment = (AFCPayment_NFC) payment;

		    // Only NFC payments whose device ID equals the given hash are listed; other payments
		    // can't be refunded from this dialog.
		    if (nfcPayment.getDeviceID().equals(m_DeviceHash)) {

			RefundSelectionContainer container = new RefundSelectionContainer(nfcPayment);

			m_RefundSelections.add(container);

			m_Body.addComponent(container);
		    }
		}
	    }

	    m_OKButton.addActionListener(new ActionListener() {

		public void actionPerformed(ActionEvent evt) {

		    boolean somethingWasSelected = false;

		    // The loop walks m_RefundSelections, not m_Payments, so removing payments below does
		    // not disturb the iteration.
		    for (RefundSelectionContainer refundContainer : m_RefundSelections) {

			if (refundContainer.isSelected()) {

			    somethingWasSelected = true;

			    if (refundContainer.getPaymentItem() instanceof AFCPayment_NFC) {

				AFCPayment_NFC nfcPayment = (AFCPayment_NFC) refundContainer.getPaymentItem();

				if (nfcPayment.getDeviceID().equals(m_DeviceHash)) {

				    // The stored pay type is used as an index into m_Choices, so it must still be
				    // a valid index when the refund runs.
				    PaymentChoice choice = m_Choices[nfcPayment.getPayType()];

				    if (choice.isLinkage()) {

					// For a linkage choice, the attributes string is parsed as the counter ID.
					// With attributes "3", the counter collected under ID 3 is decremented once
					// for each refunded payment, and a missing counter is skipped.
					CounterAnswer fareClicker = m_FareClickers.get(Integer
						.parseInt(choice.getAttributes()));

					if (fareClicker != null) {

					    fareClicker.minusPressed();
					}
				    }

				    // Removal goes by the payment object held by the checkbox, so only that
				    // recorded entry leaves m_Payments.
				    m_Payments.remove(refundContainer.getPaymentItem());
				}
			    }
			}
		    }

		    // Successful because at least one thing was refunded.
		    if (somethingWasSelected) {

			NFCOverlay.getInstance().showSuccessOverlay(PickPayAnswer.this);
		    }

		    // The dialog closes whether or not anything was ticked; with nothing ticked, no
		    // overlay is shown and m_Payments is unchanged.
		    RefundDialog.this.dispose();
		}
	    });

	    // Cancel leaves m_Payments and all counters untouched and closes the dialog.
	    m_CancelButton.addActionListener(new ActionListener() {

		public void actionPerformed(ActionEvent evt) {

		    // Means a refund dialog cancellation happened and
		    // we're in 'auto pay' mode
		    if (MainAnchorPoint.getAnchor().getConfigData().isAutomaticPaymentDemoModeOn()
			    && (MainAnchorPoint.getAnchor().getNfcAdapter() != null)) {

			if (m_MainReaderCallback != null) {
			}
		    }

		    RefundDialog.this.dispose();
		}
	    });
	}

	private class RefundSelectionContainer extends CheckBox {

	    private AFCPayment m_Payment;

	    /**
	     * The checkbox text is the label of the payment's choice, looked up by pay type. Because
	     * each box starts ticked, pressing OK right away refunds every listed payment.
	     */
	    public RefundSelectionContainer(AFCPayment payment) {

		setText(m_Choices[payment.getPayType()].getLabel());

		getSelectedStyle().setBgColor(13232639);

		getPressedStyle().setBgColor(13232639);

		getDisabledStyle().setBgColor(13232639);

		getUnselectedStyle().setBgColor(13232639);

		getStyle().setBgColor(13232639);

		m_Payment = payment;

		// Default to selected.
		setSelected(true);
	    }

	    public AFCPayment getPaymentItem() {

		return m_Payment;
	    }
	}
    }

    /**
     * Set only in the constructor, when option 1 runs without an external ACS reader while demo
     * mode is on and the device has an NFC adapter; otherwise null.
     */
    private AbstractNFCReadHandler m_MainReaderCallback = null;

    /**
     * Set by setPane; PaymentSetupDialog fills its list only once this is non-null.
     */
    PromptPaneInterface m_PromptPane;

    /**
     * Bit flags read by getPrefixString. They are assigned only in the option 1 case, so with
     * option 2 this stays 0 and the prefix is empty.
     */
    private int m_Options = 0;

    ActionListener m_ChoiceActionListener = new ActionListener() {

	public void actionPerformed(ActionEvent evt) {

	    // Only presses of m_Button open the choice dialog, which is shown non-modal and centered.
	    if (evt.getSource().equals(m_Button)) {

		new PaymentChoiceDialog().showPacked(BorderLayout.CENTER, false);
	    }
	}
    };

    ActionListener m_QRActionListener = new ActionListener() {

	public void actionPerformed(ActionEvent evt) {

	    // The camera is selected only while the scanner is in QR mode and not yet created, so
	    // later presses do nothing once it exists.
	    if (QRScanViewHandler.getInstance().isQRMode() && !QRScanViewHandler.getInstance().isCreated()) {

		QRScanViewHandler.getInstance().selectCamera();
	    }
	}
    };

    /**
     * Index into m_Choices that m_PayType returns to after every account read.
     */
    final int m_Default;

    // Index of the chosen payment type.
    int m_PayType;

    // Fare clicker counters by ID.
    Map<Integer, CounterAnswer> m_FareClickers;

    /**
     * Recorded payments in the order they were read. getValue serializes them in that order, and
     * restores and refunds remove entries from it.
     */
    List<AFCPayment> m_Payments;

    /**
     * Indexed by pay type: the getPayType value of each recorded payment selects its entry here.
     */
    PaymentChoice[] m_Choices;

    /**
     * Labelled with getPrefixString plus the current choice's label, and relabelled whenever
     * m_PayType changes.
     */
    MediumButton m_Button;

    MediumButton m_QRButton;

    /**
     * options selects the build. A value of 1 builds the full payment setup and also gets the QR
     * button, 2 builds only the QR button, and any other value adds nothing.
     */
    public PickPayAnswer(final int defaultChoice, final PaymentChoice[] choices, int options) {
	super(10);

	m_Default = defaultChoice;

	switch (options) {

	case 1:
	    // Falls through to add the QR button.

	    setLayout(new BoxLayout(BoxLayout.X_AXIS));

	    System.out.println("PickPayAnswer");

	    RMLogger.getInstance().log(this, "PickPayAnswer with choices: " + choices.length, RMLogger.DEBUG_CAT_INFO);

	    // Choices, payments, counters and m_Button are created only in this case; with option 2
	    // they stay null.
	    m_PayType = m_Default;

	    m_FareClickers = new HashMap<Integer, CounterAnswer>();

	    m_Payments = new ArrayList<AFCPayment>();

	    m_Choices = choices;

	    m_Options = options;

	    // Use a button instead of a combo box.
	    m_Button = new MediumButton("NFC", UIController.getInstance().getTapToPayLogoImage());

	    // Integer arithmetic: on a display 480 pixels wide this is 480 * 3 / 7 = 205.
	    m_Button.setPreferredW(UIController.ScreenSize.getDisplayWidth() * 3 / 7);

	    // m_Default must be a valid index into choices; with options 1 the label reads "NFC - "
	    // followed by that choice's label.
	    m_Button.setText(getPrefixString() + m_Choices[m_PayType].getLabel());

	    m_Button.addActionListener(m_ChoiceActionListener);

	    addComponent(m_Button);

	    // Create the QR button.
	    m_QRButton = new MediumButton("QR");
	    m_QRButton.addActionListener(m_QRActionListener);

	    m_QRButton.setPreferredW(UIController.ScreenSize.getLeftContainerWidth() / 2);
	    // With an external ACS reader connected, on-device reader mode is not set up at all.
	    if (!MainAnchorPoint.getAnchor().getConfigData().isExternalACSReaderConnected()) {

		// Without an external ACS reader, check for demo mode and an
		// on-device NFC adapter.
		if (MainAnchorPoint.getAnchor().getConfigData().isAutomaticPaymentDemoModeOn()
			&& MainAnchorPoint.getAnchor().getNfcAdapter() != null) {

		    RMLogger.getInstance().log(this, "NFC through devcice chip.", RMLogger.DEBUG_CAT_INFO);
		    m_MainReaderCallback = new APDUReaderCallback(this);
		    // Reader mode polls only for NFC-A tags and skips the NDEF check. Tags go to the APDU
		    // reader callback, which was built with this answer as its argument.
		    MainAnchorPoint.getAnchor().getNfcAdapter().enableReaderMode(MainAnchorPoint.getAnchor().getRMMobileActivity(),
			    (NfcAdapter.ReaderCallback) m_MainReaderCallback, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
		} else {
		    RMLogger.getInstance().log(this, "NFC not supported by device..", RMLogger.DEBUG_CAT_INFO);
		}
	    }
	// Case 1 has no break and continues here, so the QR button actually added is the one built
	// below, labelled "QR" and sized like m_Button.
	case 2:
	    m_QRButton = new MediumButton("QRT");
	    m_QRButton.setPreferredW(UIController.ScreenSize.getDisplayWidth() * 3 / 7);
	    m_QRButton.setText("QR");
	    m_QRButton.addActionListener(m_QRActionListener);
	    addComponent(m_QRButton);
	    break;
	default:
	    break;

	}
    }

    @Override
    public void onPageTurned() {
    }

    /**
     * Examples: m_Options 1 gives "NFC - ", 2 gives "QR - ", 3 gives "NFC QR - ", and 0 gives an
     * empty prefix.
     */
    public String getPrefixString() {
	String prefixString = "";

	if ((m_Options & 1) != 0) {

	    prefixString = prefixString + "NFC ";
	}

	if ((m_Options & 2) != 0) {

	    prefixString = prefixString + "QR ";
	}

	if (prefixString.length() > 0) {

	    prefixString = prefixString + "- ";
	}

	return prefixString;
    }

    /**
     * Collects the counter answers of the pane's prompts by their ID.
     */
    public void setPane(PromptPaneInterface pane) {

	m_PromptPane = pane;

	// Counters are collected only when m_FareClickers exists, which is only when options is 1.
	// Counters without an ID are skipped. Of two counters with the same ID, the later one wins.
	List<PromptContainer> pages = m_PromptPane.getPromptHierarchy().getAllPrompts();

	// Only prompts already in the hierarchy when this runs are collected.
	for (PromptContainer container : pages) {

	    if (container.getAnswer() instanceof CounterAnswer) {

		final CounterAnswer answer = (CounterAnswer) container.getAnswer();

		if (answer.getID() != null && m_FareClickers != null) {
		    m_FareClickers.put(answer.getID(), answer);
		}
	    }
	}
    }

    @Override
    public void setValue(String value) {

	m_Value = value;
    }

    /**
     * Rebuilds the value from m_Payments on every call, which overwrites anything stored by
     * setValue.
     */
    @Override
    public String getValue() {

	// Form the line with all of the elements...
	m_Value = "";

	if (m_Payments != null && !m_Payments.isEmpty()) {

	    for (int i = 0; i < m_Payments.size(); i++) {

		AFCPayment afcPayment = m_Payments.get(i);

		// Each entry: delimiter, pay type, delimiter, payment ID; entries
		// are tab-separated.
		m_Value += Character.toString(m_Choices[afcPayment.getPayType()].getDelimiter());
		// For a payment of pay type 2 with ID "abc" whose choice delimiter is '|', the entry is
		// "|2|abc"; two such payments give "|2|abc\t|2|abc", and no payments give "".
		m_Value += afcPayment.getPayType() + Character.toString(m_Choices[afcPayment.getPayType()].getDelimiter())
			+ afcPayment.getID();

		if (i < m_Payments.size() - 1) {

		    m_Value += "\t";
		}
	    }
	}

	return m_Value;
    }

    @Override
    public boolean isEmptyOrZero() {

	// A payment answer never counts as empty or zero, whatever m_Payments holds.
	return false;
    }

    /**
     * Recorded payments and the chosen pay type are kept as they are.
     */
    @Override
    public void reset() {
    }

    @Override
    public void onReadError(int errorCode) {

	// Show failure.
	NFCOverlay.getInstance().showFailureOverlay(errorCode);
    }

    /**
     * A null account records nothing; it only logs and then resets the pay type below.
     */
    @Override
    public void onAccountReceived(String account) {

	if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_UI) != 0L) {

	    if (account != null) {

		RMLogger.getInstance()
			.log(this, "Account Number Received: " + account, RMLogger.DEBUG_CAT_UI);

	    } else {

		RMLogger.getInstance().log(this, "Account Number Received: NULL", RMLogger.DEBUG_CAT_UI);
	    }
	}

	if (account != null) {

	    // The choice picked before this read decides whether the read adds a payment or restores
	    // one.
	    final PaymentChoice choice = m_Choices[m_PayType];

	    if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_UI) != 0L) {

		RMLogger.getInstance().log(this, "Num payment choices: " + m_Choices.length,
			RMLogger.DEBUG_CAT_UI);
	    }

	    // Every payment recorded here and every restore lookup use this same device hash, so
	    // restores match any payment this method recorded.
	    String deviceHash = "123435";

	    String accountNumber = account;

	    if (choice.isRestore()) {

		// Counts this device's NFC payments and keeps the last one found, which is used when the
		// count is exactly one.
		int devicePaymentCount = 0;
		AFCPayment theOnePaymentMaybe = null;

		for (AFCPayment payment : m_Payments) {

		    if (payment instanceof AFCPayment_NFC) {

			AFCPayment_NFC nfcPayment = (AFCPayment_NFC) payment;

			if (nfcPayment.getDeviceID().equals(deviceHash)) {

			    devicePaymentCount++;

			    theOnePaymentMaybe = nfcPayment;
			}
		    }
		}

		// No payment from this device to restore.
		if (devicePaymentCount < 1) {

		    // With no matching payment, failure overlay code 5 is shown and nothing changes.
		    NFCOverlay.getInstance().showFailureOverlay(5);

		} else if (devicePaymentCount == 1) {

		    // A single match is restored right away: it is removed from m_Payments, its linked
		    // counter is decremented if it exists, and success is shown.
		    m_Payments.remove(theOnePaymentMaybe);

		    PaymentChoice oneChoice = m_Choices[theOnePaymentMaybe.getPayType()];

		    if (oneChoice.isLinkage()) {

			RMLogger.getInstance().log(this, "There is only one choice and it's linkage.",
				RMLogger.DEBUG_CAT_UI);

			CounterAnswer fareClicker = m_FareClickers.get(Integer.parseInt(oneChoice
				.getAttributes()));

			// Otherwise, the prompt is not there.
			if (fareClicker != null) {

			    fareClicker.minusPressed();
			}
		    }

		    NFCOverlay.getInstance().showSuccessOverlay(PickPayAnswer.this);

		} else {

		    RMLogger.getInstance().log(this, "There is only one choice and it's NOT linkage, refunding it.",
			    RMLogger.DEBUG_CAT_UI);

		    // With two or more matches, the user picks which ones to refund in RefundDialog;
		    // nothing is removed until OK is pressed there.
		    new RefundDialog(deviceHash).showPacked(BorderLayout.CENTER, false);
		}

	    } else {

		if (choice.isLinkage()) {

		    RMLogger.getInstance().log(this, "Choice is linkage and there are multiple choices available.",
			    RMLogger.DEBUG_CAT_UI);

		    // Same counter lookup as for refunds, but incremented: attributes "3" raises the
		    // counter collected under ID 3 by one per read.
		    CounterAnswer fareClicker = m_FareClickers.get(Integer.parseInt(choice.getAttributes()));

		    if (fareClicker != null) {

			fareClicker.plusPressed();

			RMLogger.getInstance().log(this, "Incrementing for fareclicker.",
				RMLogger.DEBUG_CAT_UI);
		    }
		}

		// The overlay is shown before the payment is stored. The payment takes the current
		// m_PayType, so it must be added before the reset to m_Default below.
		NFCOverlay.getInstance().showSuccessOverlay(PickPayAnswer.this);

		// Store the payment
		m_Payments.add(new AFCPayment_NFC(accountNumber, AFCPayment.TYPES.NFC_PAYMENT, m_PayType, deviceHash));
	    }

	}

	// Go back to the default payment type.
	m_PayType = m_Default;

	// Runs for every account read, null included, so the button always ends up showing the default
	// choice.
	m_Button.setText(getPrefixString() + m_Choices[m_PayType].getLabel());
    }

    /**
     * Handles Android activity results. Only request code 0 with RESULT_OK is acted on, and other
     * results leave this listener registered.
     */
    public void receive(int requestCode, int resultCode, Intent intent) {

	if (requestCode == 0) {

	    if (resultCode == Activity.RESULT_OK) {

		// Both extras are read from the result intent and shown together as "format: contents" in
		// a non-modal dialog.
		String contents = intent.getStringExtra("SCAN_RESULT");
		String format = intent.getStringExtra("SCAN_RESULT_FORMAT");

		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_UI) != 0L) {

		    // Handle successful scan
		    RMLogger.getInstance().log(this, "Successful scan result: " + contents,
			    RMLogger.DEBUG_CAT_UI);

		    RMLogger.getInstance().log(this, "Successful scan format: " + format,
			    RMLogger.DEBUG_CAT_UI);
		}

		Dialog library = new BasicLWUITDialog("RESULT", false, format + ": " + contents);
		library.showPacked(BorderLayout.CENTER, false);

		// Stop listening for results after a successful scan.
		((RMMobileActivity) RMMobile.getInstance().getAndroidActivity()).deregisterResultListener(this,
			0);
	    }
	}
    }
}
