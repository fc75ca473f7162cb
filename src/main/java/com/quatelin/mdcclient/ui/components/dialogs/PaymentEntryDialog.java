/*
 * Runs a modal dialog that collects one payment entry for a fare pane. The operator either picks a
 * payment type from a combo box or edits an existing entry, then enters an amount, a count or an
 * account number; the account number may also come from a swipe reader or NFC. build() filters the
 * pane's types into the combo and into m_PaymentTypeMap. The selection listener, or edit mode,
 * calls printDialog() to lay out the fields that type needs, and the reader callbacks fill the
 * account field. On OK, actionPerformed() derives the amount, enforces the account balance and
 * validation pattern, picks a swipe reason code and hands a PaymentItem to the handler; any close
 * that gets that far then releases the reader hooks and rebuilds the pane's containers.
 */
package com.quatelin.mdcclient.ui.components.dialogs;

import android.nfc.NfcAdapter;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.framework.BluetoothSPPListener;
import com.quatelin.mdcclient.framework.listitem.PaymentTypeListItem;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.peripherals.nfc.APDUReaderCallback;
import com.quatelin.mdcclient.peripherals.nfc.AccountCallback;
import com.quatelin.mdcclient.ui.components.MediumFontComboBox;
import com.quatelin.mdcclient.ui.components.buttons.MediumButton;
import com.quatelin.mdcclient.ui.components.buttons.SizeableFontButton;
import com.quatelin.mdcclient.ui.components.containers.panes.MultiFarePaneV3;
import com.quatelin.mdcclient.ui.components.containers.panes.MultiFarePaneV3.PaymentHandler;
import com.quatelin.mdcclient.ui.components.containers.panes.MultiFarePaneV3.PaymentItem;
import com.quatelin.mdcclient.ui.components.containers.prompts.answer.CounterAnswer;
import com.quatelin.mdcclient.ui.components.labels.SmallLabel;
import com.quatelin.mdcclient.ui.components.textareas.MediumTextField;
import com.quatelin.mdcclient.ui.glasspane.NFCOverlay;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Dialog;
import com.sun.lwuit.Font;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.events.DataChangedListener;
import com.sun.lwuit.events.SelectionListener;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.layouts.FlowLayout;
import com.sun.lwuit.plaf.Style;

import java.util.ArrayList;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * The dialog is its own button listener, swipe-reader listener and NFC account callback, so reader
 * events change the field state below directly.
 */
public class PaymentEntryDialog
extends Dialog
implements ActionListener, BluetoothSPPListener, AccountCallback {
    private static final String DIALOG_TITLE = "Payment";
    // Maps combo box position (minus the "Unselected" offset) to payment type id.
    private int[] m_PaymentTypeMap;
    private final String defaultAmountString = "Amount:";
    private final String defaultAccountString = "Account Number:";
    private final String defaultCountString = "Count:";
    private final String swipeAvailableString = "(you may now swipe at any time)";
    private final String swipeDisconnectedString = "(swipe disconnected)";
    private final String nfcAvailableString = "(NFC ready)";
    /**
     * Last reader connection state seen by onConnectionStatusChanged. It starts false whatever the
     * reader state was at construction, so a first true event is always applied.
     */
    protected boolean isConnected = false;
    private final SmallLabel m_AmountLabel = new SmallLabel("Amount:", Font.STYLE_PLAIN);
    private final SmallLabel m_CountLabel = new SmallLabel("Count:", Font.STYLE_PLAIN);
    private final SmallLabel m_AccountLabel;
    private final SmallLabel m_NFCLabel;
    private final SmallLabel m_CountConversionLabel;
    private final SmallLabel m_CountConversionTitle;
    private final SmallLabel m_InsufficientRemainingLabel;
    private final MediumButton m_OKButton;
    private final MediumButton m_CancelButton;
    private final MediumTextField m_AmountField;
    private final MediumTextField m_AccountField;
    private final CounterAnswer m_CountField;
    private final Container m_AccountFieldContainer;
    /**
     * Null until build(), which creates it in both modes but adds it to the body only for new
     * entries.
     */
    private MediumFontComboBox m_PayTypeCombo;
    /**
     * Non-null only in edit mode; every type lookup then uses this item's type instead of the
     * combo position.
     */
    private PaymentItem m_AdjustmentItem;
    /**
     * Combo index last laid out by printDialog, so picking the same row again does not rebuild the
     * fields. It is reset to null when the combo returns to 'Unselected'.
     */
    private Integer previousSelection;
    private Container m_Body;
    private final Container m_Footer;
    /**
     * True when the account number came from a swipe or NFC read, or when the type requires
     * swiping. Clear resets it only for types that allow manual entry.
     */
    protected boolean m_isAccountSwipeEntry;
    /**
     * Counts every swipe event, accepted or rejected, plus accepted NFC reads. It decides whether
     * regex validation runs and which reason code is chosen in actionPerformed.
     */
    protected int m_AccountSwipeAttempts;
    protected boolean m_isReaderConnectionSuccessful;
    /**
     * Null until OK is pressed; a passed regex check sets -3, otherwise the fallback in
     * actionPerformed picks a SwipeCodes value.
     */
    protected Integer m_SwipeReasonCode;
    private boolean m_Initialized;
    private MultiFarePaneV3 m_multiFarePaneV3;
    private MultiFarePaneV3.PaymentHandler m_Handler;
    private final SmallLabel m_SwipeLabel;
    /**
     * Set when printDialog turns on Android NFC reader mode, so that actionPerformed turns it off
     * again and only once.
     */
    private boolean m_ReaderModeEnabled;

    /**
     * Creates the dialog for a new entry. Every field is built in the constructor, the swipe label
     * shows the current reader state, both buttons get this listener, and build(null) fills and
     * shows the combo.
     */
    public PaymentEntryDialog(final MultiFarePaneV3 multiFarePaneV3, PaymentHandler handler) {
        super(DIALOG_TITLE);
        m_AccountLabel = new SmallLabel("Account Number:", Font.STYLE_PLAIN);
        m_NFCLabel = new SmallLabel("(NFC ready)", Font.STYLE_PLAIN);
        m_CountConversionLabel = new SmallLabel("", Font.STYLE_PLAIN);
        m_CountConversionTitle = new SmallLabel("Actual Dollar Value:", Font.STYLE_PLAIN);
        m_InsufficientRemainingLabel = new SmallLabel("");
        m_OKButton = new MediumButton("OK");
        m_CancelButton = new MediumButton("Cancel");
        m_AmountField = new MediumTextField("Amount", "", 10, 6);
        m_AccountField = new MediumTextField("#", "", 10, 9);
        m_CountField = new CounterAnswer("Count", 0, false);
        m_AccountFieldContainer = new Container(new BorderLayout());
        m_PayTypeCombo = null;
        m_AdjustmentItem = null;
        previousSelection = null;
        m_Body = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        m_Footer = new Container(new FlowLayout(CENTER));
        m_isAccountSwipeEntry = false;
        m_AccountSwipeAttempts = 0;
        m_isReaderConnectionSuccessful = false;
        m_SwipeReasonCode = null;
        m_Initialized = false;
        m_multiFarePaneV3 = multiFarePaneV3;
        // For account-number types the field stays empty unless an existing account is passed
        // in. Swipe and NFC callbacks reject non-empty fields, so Clear must be used first.
        m_AccountField.setText("");
        m_Handler = handler;
        m_SwipeLabel = new SmallLabel("", Font.STYLE_PLAIN);
        // The initial swipe-label text and colour come from polling the reader; later changes
        // arrive through onConnectionStatusChanged.
        if (MainAnchorPoint.getAnchor().getSyviViaReader().isReaderConnected()) {
            this.m_SwipeLabel.setText("(you may now swipe at any time)");
            this.m_SwipeLabel.getStyle().setFgColor(4176521);
        } else {
            this.m_SwipeLabel.setText("(swipe disconnected)");
            this.m_SwipeLabel.getStyle().setFgColor(13182008);
        }
        this.init();
        m_OKButton.addActionListener(this);
        m_CancelButton.addActionListener(this);
        // Called last, because build reads m_multiFarePaneV3 and uses the buttons, which must
        // already be set.
        this.build(null);
    }

    /**
     * Creates the dialog for editing an existing PaymentItem. The item's type, amount and
     * description prefill the fields, and no combo is shown.
     */
    public PaymentEntryDialog(MultiFarePaneV3 multiFarePaneV3, PaymentHandler adjustmentHandler, PaymentItem item) {
        super(DIALOG_TITLE);
        m_AccountLabel = new SmallLabel("Account Number:", Font.STYLE_PLAIN);
        m_NFCLabel = new SmallLabel("(NFC ready)", Font.STYLE_PLAIN);
        m_CountConversionLabel = new SmallLabel("", Font.STYLE_PLAIN);
        m_CountConversionTitle = new SmallLabel("Actual Dollar Value:", Font.STYLE_PLAIN);
        m_InsufficientRemainingLabel = new SmallLabel("");
        m_OKButton = new MediumButton("OK");
        m_CancelButton = new MediumButton("Cancel");
        m_AmountField = new MediumTextField("Amount", "", 10, 6);
        m_AccountField = new MediumTextField("#", "", 10, 9);
        m_CountField = new CounterAnswer("Count", 0, false);
        m_AccountFieldContainer = new Container(new BorderLayout());
        m_PayTypeCombo = null;
        m_AdjustmentItem = null;
        previousSelection = null;
        m_Body = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        m_Footer = new Container(new FlowLayout(CENTER));
        m_isAccountSwipeEntry = false;
        m_AccountSwipeAttempts = 0;
        m_isReaderConnectionSuccessful = false;
        m_SwipeReasonCode = null;
        m_Initialized = false;
        m_multiFarePaneV3 = multiFarePaneV3;
        m_AccountField.setText("");
        m_Handler = adjustmentHandler;
        m_SwipeLabel = new SmallLabel("", Font.STYLE_PLAIN);
        if (MainAnchorPoint.getAnchor().getSyviViaReader().isReaderConnected()) {
            this.m_SwipeLabel.setText("(you may now swipe at any time)");
            this.m_SwipeLabel.getStyle().setFgColor(4176521);
        } else {
            this.m_SwipeLabel.setText("(swipe disconnected)");
            this.m_SwipeLabel.getStyle().setFgColor(13182008);
        }
        // If the pane's entry list does not contain the item, construction stops here: the fields
        // exist, but no button listeners are added and no layout is built.
        if (!m_multiFarePaneV3.getPaymentEntries().contains(item)) return;
        this.init();
        m_OKButton.addActionListener(this);
        m_CancelButton.addActionListener(this);
        this.build(item);
    }

    @Override
    public void onAccountReceived(String account) {
        // This debug line is logged only when flag value 2 is set in the logger's flags.
        if ((RMLogger.getInstance().getLogFlags() & 2) != 0) {
            RMLogger.getInstance().log(this, "Call back received with account number.", 2);
        }
        // offset is 1 when an 'Unselected' row heads the combo, and 0 when a default pay type is
        // required and there is no such row.
        int offset = 1;
        if (this.m_multiFarePaneV3.getMUW().isDefaultPayTypeRequired()) {
            offset = 0;
        }
        // Example with 'Unselected' shown: combo position 0 gives 0 - 1 = -1, so paymentType is
        // null and the read is rejected. Position 2 gives map[1], a type id used directly as an
        // index into getPaymentTypeItems().
        PaymentTypeListItem paymentType = this.m_AdjustmentItem != null ? this.m_AdjustmentItem.getType() : this.m_PayTypeCombo.getSelectedIndex() - offset < 0 ? null : this.m_multiFarePaneV3.getPaymentTypeItems()[this.m_PaymentTypeMap[this.m_PayTypeCombo.getSelectedIndex() - offset]];
        if (this.m_AccountField == null || !m_AccountField.isVisible() || paymentType == null || !paymentType.isNFCAllowed() || !m_AccountField.getText().equals("")) {
            new BasicLWUITDialog("Error", false, "Cannot accept NFC unless field has not been modified.  you must first clear the field.").show();
            return;
        }
        // The success overlay is shown before the field is filled. The field is then locked so
        // only Clear can change it, and the attempt counter rises only for accepted reads.
        NFCOverlay.getInstance().showSuccessOverlay(m_multiFarePaneV3);
        m_AccountField.setText(account);
        m_AccountField.setEnabled(false);
        m_isAccountSwipeEntry = true;
        ++m_AccountSwipeAttempts;
    }

    @Override
    public void onReadError(int statusCode) {
        NFCOverlay.getInstance().showFailureOverlay(statusCode);
    }

    @Override
    public void onSwipeReceived(String parsedAccountNumber) {
        if ((RMLogger.getInstance().getLogFlags() & 2) != 0) {
            RMLogger.getInstance().log(this, "Call back received with account number.", 2);
        }
        int offset = 1;
        if (this.m_multiFarePaneV3.getMUW().isDefaultPayTypeRequired()) {
            offset = 0;
        }
        PaymentTypeListItem paymentType = this.m_AdjustmentItem != null ? this.m_AdjustmentItem.getType() : this.m_PayTypeCombo.getSelectedIndex() - offset < 0 ? null : this.m_multiFarePaneV3.getPaymentTypeItems()[this.m_PaymentTypeMap[this.m_PayTypeCombo.getSelectedIndex() - offset]];
        // The attempt is counted before the checks, so rejected swipes count too. More than one
        // attempt later switches on regex validation in actionPerformed, even for swipe-required
        // types.
        ++this.m_AccountSwipeAttempts;
        if (this.m_AccountField == null || !m_AccountField.isVisible() || paymentType == null || !paymentType.isSwipeAllowed() || !m_AccountField.getText().equals("")) {
            new BasicLWUITDialog("Error", false, "Cannot accept swipe unless field has not been modified.  you must first clear the field.").show();
            return;
        }
        // Unlike the NFC path, no overlay is shown; the field is filled, locked and marked as a
        // swipe entry.
        m_AccountField.setText(parsedAccountNumber);
        m_AccountField.setEnabled(false);
        m_isAccountSwipeEntry = true;
    }

    @Override
    public void onConnectionStatusChanged(boolean isConnected) {
        if (isConnected == this.isConnected) {
            return;
        }
        this.isConnected = isConnected;
        if (isConnected) {
            this.m_SwipeLabel.setText("(you may now swipe at any time)");
            this.m_SwipeLabel.getStyle().setFgColor(4176521);
            this.m_multiFarePaneV3.getPaymentEntryDialog().repaint();
            // Stays true after a later disconnect; only the label reverts.
            this.m_isReaderConnectionSuccessful = true;
        } else {
            this.m_SwipeLabel.setText("(swipe disconnected)");
            this.m_SwipeLabel.getStyle().setFgColor(13182008);
            this.m_multiFarePaneV3.getPaymentEntryDialog().repaint();
        }
    }

    @Override
    public void swipeResult(int result) {
    }

    @Override
    public void readerAction(String text) {
    }

    private void init() {
        // Guarded by m_Initialized. It aligns the amount text left, sets the text colour of the
        // account field when it is locked, and gives OK and Cancel the same preferred width, taken
        // from the larger of the two.
        if (this.m_Initialized) return;
        m_AmountField.getStyle().setAlignment(Component.LEFT);
        m_AccountField.getDisabledStyle().setFgColor(9079432);
        int buttonWidth = Math.max(m_OKButton.getPreferredW(), m_CancelButton.getPreferredW());
        m_OKButton.setPreferredW(buttonWidth);
        m_CancelButton.setPreferredW(buttonWidth);
    }

    /**
     * Resets the body to just the combo before another type is laid out. It removes each field and
     * label that printDialog adds, empties the account row, drops the conversion row and detaches
     * both buttons, so the selection listener can add the right buttons again.
     */
    private void removeEverythingExceptTheComboBox() {
        m_Body.removeComponent(m_CountLabel);
        m_Body.removeComponent(m_CountField);
        m_Body.removeComponent(m_AmountLabel);
        m_Body.removeComponent(m_AmountField);
        m_Body.removeComponent(m_AccountLabel);
        m_Body.removeComponent(m_AccountField);
        m_Body.removeComponent(m_SwipeLabel);
        m_Body.removeComponent(m_InsufficientRemainingLabel);
        this.m_AccountFieldContainer.removeAll();
        m_Body.removeComponent(m_AccountFieldContainer);
        // The conversion label sits inside a FlowLayout row built by printDialog, so that row is
        // what leaves the body. It must be removed before the labels are detached, while
        // getParent() still points at it.
        if (m_CountConversionLabel.getParent() != null) {
            m_Body.removeComponent(m_CountConversionLabel.getParent());
        }
        m_Body.removeComponent(m_CountConversionLabel);
        m_Body.removeComponent(m_CountConversionTitle);
        m_CountConversionLabel.removeFromParent();
        m_CountConversionTitle.removeFromParent();
        m_CancelButton.removeFromParent();
        m_OKButton.removeFromParent();
    }

    /**
     * Adds the input components for one payment type to the body. amount and account prefill an
     * existing entry and are null for new ones. isNew makes the count listener read the type from
     * the combo instead of item. Count types get a counter and a dollar conversion, plain types an
     * amount field, account-number types an entry row with Clear plus reader hooks, and multi-pass
     * or insufficient-funds types a fixed value label.
     */
    private void printDialog(final PaymentTypeListItem item, Integer amount, String account, final boolean isNew) {
        // Remaining balance in cents, clamped so that a negative balance prefills zero.
        Integer remaining = this.m_multiFarePaneV3.getRemainingBalance();
        if (remaining < 0) {
            remaining = 0;
        }
        // Recomputes the dollar value whenever the counter changes: attribute value times count,
        // divided by 100. Example: attribute 250 and count 4 give 1000 / 100 = 10.0, formatted
        // with the pane's currency format.
        DataChangedListener countListener = new DataChangedListener(){

            @Override
            public void dataChanged(int type, int index) {
                long count;
                PaymentTypeListItem ptli;
                if (!PaymentEntryDialog.this.m_CountField.isVisible()) {
                    RMLogger.getInstance().log(this, "somehow the user changed data without an amount field.  i feel like Jackie Chan...  this is really bad, guys", 8);
                    return;
                }
                String v = PaymentEntryDialog.this.m_CountField.getValue();
                // A value that does not parse counts as 0, so the conversion shows zero instead of
                // failing.
                try {
                    count = Integer.valueOf(v);
                }
                catch (NumberFormatException ex) {
                    count = 0;
                    RMLogger.getInstance().log(this, "while validating the 'count' field in the payment entry dialog, the value could not be parsed", 8);
                }
                catch (Exception ex) {
                    count = 0;
                    RMLogger.getInstance().log(this, "while validating the 'count' field in the payment entry dialog, something went seriously wrong", 8);
                }
                int offset = 1;
                if (PaymentEntryDialog.this.m_multiFarePaneV3.getMUW().isDefaultPayTypeRequired()) {
                    offset = 0;
                }
                // New entries resolve the type from the current combo position through the map;
                // edits use the captured item.
                if (isNew) {
                    int comboTypeIndex = PaymentEntryDialog.this.m_PayTypeCombo.getSelectedIndex() - offset;
                    int paymentTypeId = PaymentEntryDialog.this.m_PaymentTypeMap[comboTypeIndex];
                    ptli = PaymentEntryDialog.this.m_multiFarePaneV3.getPaymentTypeItems()[paymentTypeId];
                } else {
                    ptli = item;
                }
                if (PaymentEntryDialog.this.m_CountConversionLabel.isVisible()) {
                    PaymentEntryDialog.this.m_CountConversionLabel.setText(PaymentEntryDialog.this.m_multiFarePaneV3.getCurrencyFormat().format(Float.valueOf(PaymentEntryDialog.this.m_multiFarePaneV3.getAttrValueAsLong(ptli) * count).floatValue() / 100.0f));
                } else {
                    RMLogger.getInstance().log(this, "while calculating real currency value of payment, an essential screen component was missing [m_CountConversionLabel].  this is developer error, please report to dev.", 8);
                }
                PaymentEntryDialog.this.repaint();
            }

        };
        // Multi-pass and insufficient-funds types take no typed amount or count; their value is
        // fixed and shown by a label further down.
        if (!(item.isMultiPass() || item.isInsufficientFundsType())) {
            if (item.isCount()) {
                m_Body.addComponent(this.m_CountLabel);
                m_Body.addComponent(this.m_CountField);
                // The counter defaults to the remaining balance expressed in units of this type's
                // attribute value, clamped at 0, unless an existing entry supplies its own count.
                // Example: rate 250 with 3 tokens shows 750 / 100 = 7.5.
                int conversionRate = this.m_multiFarePaneV3.getAttrValueAsInt(item);
                Integer tokens = this.m_multiFarePaneV3.getRemainingBalanceAs(conversionRate);
                if (tokens < 0) {
                    tokens = 0;
                }
                if (amount != null) {
                    tokens = amount;
                }
                this.m_CountField.setValue(String.valueOf(tokens));
                this.m_CountConversionLabel.setText(this.m_multiFarePaneV3.getCurrencyFormat().format((float)(conversionRate * tokens) / 100.0f));
            } else {
                // Amounts are held in cents and shown as dollars by dividing by 100: an entry of
                // 1250 prefills '12.5'.
                if (amount != null) {
                    m_AmountField.setText(Float.valueOf(Float.valueOf((float) amount) / 100.0f).toString());
                } else if (item.hasAccount()) {
                    Float remainingAsFloat = Float.valueOf(Float.valueOf((float) remaining) / 100.0f);
                    String balanceString = this.m_multiFarePaneV3.getMUW().getAccountBalance();
                    if (balanceString.equals("")) {
                        balanceString = "0";
                    }
                    Float accountBalanceAsFloat = Float.valueOf(Float.parseFloat(balanceString)/100.0f);
                    if (remainingAsFloat <= accountBalanceAsFloat) {
                        m_AmountField.setText(remainingAsFloat.toString());
                    } else {
                        m_AmountField.setText(accountBalanceAsFloat.toString());
                    }
                } else {
                    m_AmountField.setText(Float.valueOf(Float.valueOf((float)remaining) / 100.0f).toString());
                }
                m_AmountLabel.setText("Amount:");
                m_Body.addComponent(m_AmountLabel);
                m_Body.addComponent(m_AmountField);
                // Account types also show the current account balance below the amount field,
                // formatted from cents the same way.
                if (item.hasAccount()) {
                    String balanceString = this.m_multiFarePaneV3.getMUW().getAccountBalance();
                    if (balanceString.equals("")) {
                        balanceString = "0";
                    }
                    Float accountBalanceAsFloat = Float.valueOf(Float.parseFloat(balanceString)/100.0f);
                    m_Body.addComponent(new SmallLabel("Account Balance: " + this.m_multiFarePaneV3.getCurrencyFormat().format(accountBalanceAsFloat)));
                }
            }
        }
        // Types that need an account number get the descriptor label, the reader hints and a
        // field-plus-Clear row. The field is prefilled only from an existing entry's description.
        if (item.isAccountNumberRequired()) {
            SizeableFontButton clearButton = new SizeableFontButton("Clear", 27);
            Style clearButtonStyle = clearButton.getStyle();
            clearButtonStyle.setAlignment(Component.RIGHT);
            // Clear always empties the field, so the next swipe or NFC read is accepted. It
            // re-enables typing only when swiping is not required; otherwise the field stays
            // locked for the next swipe.
            clearButton.addActionListener(new ActionListener(){

                @Override
                public void actionPerformed(ActionEvent evt) {
                    if (!item.isSwipeRequired()) {
                        m_AccountField.setEnabled(true);
                        m_isAccountSwipeEntry = false;
                    }
                    m_AccountField.setText("");
                }
            });
            // Swipe-required types lock the field from the start, so its value can come only from
            // a reader.
            if (item.isSwipeRequired()) {
                m_AccountField.setEnabled(false);
                m_isAccountSwipeEntry = true;
            }
            if (account != null) {
                m_AccountField.setText(account);
            }
            m_AccountLabel.setText(item.getAttrIDFieldDescriptor());
            m_Body.addComponent(m_AccountLabel);
            // Only swipe-capable types register this dialog with the reader, passing the type
            // along; actionPerformed unregisters it when the dialog closes.
            if (item.isSwipeAllowed()) {
                m_Body.addComponent(m_SwipeLabel);
                MainAnchorPoint.getAnchor().getSyviViaReader().registerListener(this, item);
            }
            m_Body.addComponent(m_NFCLabel);
            // Device NFC is used only when no external reader is connected, demo mode is on and an
            // NFC adapter exists. Reader mode polls NFC-A tags, skips the NDEF check and hands
            // this dialog to APDUReaderCallback as its AccountCallback.
            if (!MainAnchorPoint.getAnchor().getConfigData().isExternalACSReaderConnected()) {
                if (MainAnchorPoint.getAnchor().getConfigData().isAutomaticPaymentDemoModeOn() && MainAnchorPoint.getAnchor().getNfcAdapter() != null) {
                    RMLogger.getInstance().log(this, "NFC through devcice chip.", 2);
                    MainAnchorPoint.getAnchor().getNfcAdapter().enableReaderMode(MainAnchorPoint.getAnchor().getRMMobileActivity(),
                            new APDUReaderCallback(this), NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
                    m_ReaderModeEnabled = true;
                } else {
                    RMLogger.getInstance().log(this, "NFC not supported by device..", 2);
                }
            }
            this.m_AccountFieldContainer.addComponent("Center", m_AccountField);
            this.m_AccountFieldContainer.addComponent("East", clearButton);
            m_Body.addComponent(m_AccountFieldContainer);
        }
        // The conversion row is rebuilt for every count layout. One style object serves as both
        // the selected and the unselected style, so focus does not change how the label looks.
        if (item.isCount()) {
            FlowLayout layout = new FlowLayout();
            Container conversionContainer = new Container(layout);
            conversionContainer.addComponent(m_CountConversionTitle);
            conversionContainer.addComponent(m_CountConversionLabel);
            Style putridStyle = m_CountConversionLabel.getStyle();
            putridStyle.setFgColor(4176521);
            putridStyle.setAlignment(Component.RIGHT);
            m_CountConversionLabel.setUnselectedStyle(putridStyle);
            m_CountConversionLabel.setSelectedStyle(putridStyle);
            m_Body.addComponent(conversionContainer);
            // Hooks the counter to the listener built above, so each edit refreshes the dollar
            // value.
            m_CountField.addDataChangedListener(countListener);
        }
        // Multi-pass types that are neither insufficient-funds nor free show their fixed attribute
        // value; a non-numeric attribute shows 0. Example: attribute 375 shows 3.75 in the
        // currency format.
        if (item.isMultiPass() && !item.isInsufficientFundsType() && !item.isFreeType()) {
            int limit;
            try {
                limit = this.m_multiFarePaneV3.getAttrValueAsInt(item);
            }
            catch (NumberFormatException ex) {
                limit = 0;
            }
            this.m_InsufficientRemainingLabel.setText(this.m_multiFarePaneV3.getCurrencyFormat().format(new Double((double)limit / 100.0)));
            this.m_Body.addComponent(this.m_InsufficientRemainingLabel);
        }
        // Insufficient-funds types show the clamped remaining balance, which actionPerformed later
        // uses as the amount.
        if (item.isInsufficientFundsType()) {
            this.m_InsufficientRemainingLabel.setText(this.m_multiFarePaneV3.getCurrencyFormat().format(new Double((double)remaining / 100.0)));
            this.m_Body.addComponent(this.m_InsufficientRemainingLabel);
        }
        m_CancelButton.requestFocus();
        this.repaint();
    }

    /**
     * Lays out the dialog and fills the combo and m_PaymentTypeMap from the pane's types, filtered
     * by existing entries, the fare amount and the account balance. Without adjustmentItem, the
     * combo is shown with a selection listener and, for a first entry, a preselected type; with
     * it, the item's fields are printed directly. index counts only the offered types, so map
     * positions 0 to index - 1 hold valid ids.
     */
    public void build(PaymentItem adjustmentItem) {
        int index;
        this.setLayout(new BorderLayout());
        Vector<String> payTypes = new Vector<String>();
        // Has one slot more than there are types. -1 is written for 'Unselected' without advancing
        // index, so the first offered type overwrites it. Example: with 'Unselected' plus types A
        // and B, the combo holds three rows and the map holds A's id at 0 and B's at 1.
        this.m_PaymentTypeMap = new int[this.m_multiFarePaneV3.getPaymentTypeItems().length + 1];
        index = 0;
        if (!this.m_multiFarePaneV3.getMUW().isDefaultPayTypeRequired()) {
            payTypes.add("Unselected");
            this.m_PaymentTypeMap[index] = -1;
        }
        // With at least three entries and exists(IS_COAGULATED), only coagulated types already
        // used by an entry are offered, and none at all if exists(IS_FREE_TYPE) or
        // exists(IS_INSUFFICIENT_FUNDS). Both branches below apply the same filter whatever the
        // payment amount.
        if (this.m_multiFarePaneV3.getPaymentEntries().size() >= 3 && this.m_multiFarePaneV3.exists(PaymentTypeListItem.IS_COAGULATED)) {
            // Collects the types of existing coagulated entries; only membership matters, so a
            // type used twice does no harm.
            ArrayList<PaymentTypeListItem> aggregateTypes = new ArrayList<PaymentTypeListItem>(10);
            for (PaymentItem item : this.m_multiFarePaneV3.getPaymentEntries()) {
                if (!item.getType().isCoagulated()) continue;
                aggregateTypes.add(item.getType());
            }
            if (new Integer(this.m_multiFarePaneV3.getPaymentAmount()) == 0) {
                if (!this.m_multiFarePaneV3.exists(PaymentTypeListItem.IS_FREE_TYPE) && !this.m_multiFarePaneV3.exists(PaymentTypeListItem.IS_INSUFFICIENT_FUNDS)) {
                    for (PaymentTypeListItem item : this.m_multiFarePaneV3.getPaymentTypeItems()) {
                        if (!item.isCoagulated() || !aggregateTypes.contains(item)) continue;
                        String balanceString = this.m_multiFarePaneV3.getMUW().getAccountBalance();
                        if (balanceString.equals("")) {
                            balanceString = "0";
                        }
                        Float accountBalanceAsFloat = Float.valueOf(Float.parseFloat(balanceString)/100.0f);
                        // Each loop in build applies this test: account-backed types are left out
                        // when the balance, in cents divided by 100, is zero, negative or an empty
                        // string.
                        if (item.hasAccount() && accountBalanceAsFloat <= 0.0f) continue;
                        payTypes.add(item.getTypeString());
                        this.m_PaymentTypeMap[index] = item.getTypeId();
                        ++index;
                    }
                }
            } else if (!(this.m_multiFarePaneV3.exists(PaymentTypeListItem.IS_FREE_TYPE) || this.m_multiFarePaneV3.exists(PaymentTypeListItem.IS_INSUFFICIENT_FUNDS))) {
                for (PaymentTypeListItem item : this.m_multiFarePaneV3.getPaymentTypeItems()) {
                    if (!item.isCoagulated() || !aggregateTypes.contains(item)) continue;
                    String balanceString = this.m_multiFarePaneV3.getMUW().getAccountBalance();
                    if (balanceString.equals("")) {
                        balanceString = "0";
                    }
                    Float accountBalanceAsFloat = Float.valueOf(Float.parseFloat(balanceString)/100.0f);
                    if (item.hasAccount() && accountBalanceAsFloat <= 0.0f) continue;
                    payTypes.add(item.getTypeString());
                    this.m_PaymentTypeMap[index] = item.getTypeId();
                    ++index;
                }
            }
        } else if (new Integer(this.m_multiFarePaneV3.getPaymentAmount()) == 0) {
            if (!this.m_multiFarePaneV3.exists(PaymentTypeListItem.IS_FREE_TYPE)) {
                if (this.m_multiFarePaneV3.isPayTypeAvailable(PaymentTypeListItem.IS_FREE_TYPE)) {
                    for (PaymentTypeListItem item : this.m_multiFarePaneV3.getPaymentTypeItems()) {
                        if (item.isInsufficientFundsType() || item.isFreeType() && !this.m_multiFarePaneV3.getPaymentEntries().isEmpty()) continue;
                        String balanceString = this.m_multiFarePaneV3.getMUW().getAccountBalance();
                        if (balanceString.equals("")) {
                            balanceString = "0";
                        }
                        Float accountBalanceAsFloat = Float.valueOf(Float.parseFloat(balanceString)/100.0f);
                        if (item.hasAccount() && accountBalanceAsFloat <= 0.0f) continue;
                        payTypes.add(item.getTypeString());
                        this.m_PaymentTypeMap[index] = item.getTypeId();
                        ++index;
                    }
                } else {
                    for (PaymentTypeListItem item : this.m_multiFarePaneV3.getPaymentTypeItems()) {
                        if (item.isInsufficientFundsType()) continue;
                        String balanceString = this.m_multiFarePaneV3.getMUW().getAccountBalance();
                        if (balanceString.equals("")) {
                            balanceString = "0";
                        }
                        Float accountBalanceAsFloat = Float.valueOf(Float.parseFloat(balanceString)/100.0f);
                        if (item.hasAccount() && accountBalanceAsFloat <= 0.0f) continue;
                        payTypes.add(item.getTypeString());
                        this.m_PaymentTypeMap[index] = item.getTypeId();
                        ++index;
                    }
                }
            }
        } else {
            // Non-zero fare: free types are never offered, and insufficient-funds types are
            // offered only while some balance remains.
            Integer remaining = this.m_multiFarePaneV3.getRemainingBalance();
            if (remaining < 0) {
                remaining = 0;
            }
            for (PaymentTypeListItem item : this.m_multiFarePaneV3.getPaymentTypeItems()) {
                if (item.isFreeType() || remaining <= 0 && item.isInsufficientFundsType()) continue;
                String balanceString = this.m_multiFarePaneV3.getMUW().getAccountBalance();
                if (balanceString.equals("")) {
                    balanceString = "0";
                }
                Float accountBalanceAsFloat = Float.valueOf(Float.parseFloat(balanceString)/100.0f);
                if (item.hasAccount() && accountBalanceAsFloat <= 0.0f) continue;
                payTypes.add(item.getTypeString());
                this.m_PaymentTypeMap[index] = item.getTypeId();
                ++index;
            }
        }
        // Combo rows come from payTypes in the same order in which the map was filled, so
        // positions line up.
        this.m_PayTypeCombo = new MediumFontComboBox(payTypes.toArray(new String[payTypes.size()]));
        this.addComponent("Center", m_Body);
        this.addComponent("South", this.m_Footer);
        if (adjustmentItem == null) {
            m_Body.addComponent(this.m_PayTypeCombo);
            // With 'Unselected' present, row 0 strips the body and leaves only Cancel. Choosing
            // the same row again is ignored. Any other row rebuilds the footer with OK and Cancel
            // and prints that type's fields.
            this.m_PayTypeCombo.addSelectionListener(new SelectionListener(){

                @Override
                public void selectionChanged(int oldSelected, int newSelected) {
                    if (newSelected <= 0 && !m_multiFarePaneV3.getMUW().isDefaultPayTypeRequired()) {
                        m_Footer.removeAll();
                        removeEverythingExceptTheComboBox();
                        m_Footer.addComponent(m_CancelButton);
                        previousSelection = null;
                        return;
                    }
                    // previousSelection is unboxed for the comparison, so the values compare by
                    // number.
                    if (previousSelection != null && previousSelection == newSelected) {
                        return;
                    }
                    m_Footer.removeAll();
                    removeEverythingExceptTheComboBox();
                    m_Footer.addComponent(m_OKButton);
                    m_Footer.addComponent(m_CancelButton);
                    int offset = 1;
                    if (m_multiFarePaneV3.getMUW().isDefaultPayTypeRequired()) {
                        offset = 0;
                    }
                    // Looks up the type through the combo's selected index rather than
                    // newSelected, with the offset removed before indexing the map.
                    PaymentTypeListItem paymentType = m_multiFarePaneV3.getPaymentTypeItems()[m_PaymentTypeMap[m_PayTypeCombo.getSelectedIndex() - offset]];
                    if (paymentType == null) {
                        return;
                    }
                    printDialog(paymentType, null, null, true);
                    previousSelection = newSelected;

                }
            });
            // Runs only for a first entry. It preselects either the first account-backed type,
            // when accounts are the default and the balance is positive, or the first type whose
            // id shares a bit with the configured payment type. Example: expected 6 skips id 1 (1
            // & 6 = 0) and takes id 2.
            if (this.m_multiFarePaneV3.getPaymentEntries().isEmpty()) {
                PaymentTypeListItem expectedType = null;
                int expectedPayTypeID = -1;
                if (this.m_multiFarePaneV3.getMUW().isAccountDefault()) {
                    String balanceString = this.m_multiFarePaneV3.getMUW().getAccountBalance();
                    if (balanceString.equals("")) {
                        balanceString = "0";
                    }
                    Float accountBalanceAsFloat = Float.valueOf(Float.parseFloat(balanceString)/100.0f);
                    if (accountBalanceAsFloat.floatValue() > 0.0f) {
                        PaymentTypeListItem[] paymentTypeItems = this.m_multiFarePaneV3.getPaymentTypeItems();
                        int length = paymentTypeItems.length;
                        for (int i = 0; i < length; ++i) {
                            PaymentTypeListItem payItem;
                            payItem = paymentTypeItems[i];
                            if (!payItem.hasAccount()) continue;
                            expectedType = payItem;
                            break;
                        }
                    }
                } else {
                    try {
                        // The configured payment type is a string; any parse failure leaves -1,
                        // and no type is then preselected.
                        expectedPayTypeID = Integer.valueOf(this.m_multiFarePaneV3.getMUW().getPaymentType());
                    }
                    catch (Exception ex) {
                        expectedPayTypeID = -1;
                    }
                    if (expectedPayTypeID >= 0) {
                        for (PaymentTypeListItem payItem : this.m_multiFarePaneV3.getPaymentTypeItems()) {
                            if ((payItem.getTypeId() & expectedPayTypeID) == 0) continue;
                            expectedType = payItem;
                            break;
                        }
                    }
                }
                if (expectedType != null) {
                    int offset = 1;
                    if (this.m_multiFarePaneV3.getMUW().isDefaultPayTypeRequired()) {
                        offset = 0;
                    }
                    int payIndex = 0;
                    // Searches only the offered positions, so a type filtered out above is never
                    // selected.
                    while (payIndex < index && this.m_PaymentTypeMap[payIndex] != expectedType.getTypeId()) {
                        ++payIndex;
                    }
                    // Combo positions are shifted by the "Unselected" entry, if present.
                    if (payIndex < index) {
                        this.m_PayTypeCombo.setSelectedIndex(payIndex + offset);
                    }
                }
            }
        } else {
            // Edit mode: the combo stays out of the body, OK and Cancel appear at once, and the
            // entry's type, amount and description prefill the fields.
            this.m_Footer.removeAll();
            this.m_Footer.addComponent(m_OKButton);
            this.m_Footer.addComponent(m_CancelButton);
            this.m_AdjustmentItem = adjustmentItem;
            this.printDialog(this.m_AdjustmentItem.getType(), this.m_AdjustmentItem.getAmount(), this.m_AdjustmentItem.getDescription(), false);
        }
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        PaymentTypeListItem paymentType;
        String idEntered;
        if (evt.getSource().equals(m_CancelButton)) {
            this.dispose();
        } else if (evt.getSource().equals(m_OKButton)) {
            idEntered = "";
            int offset = 1;
            if (this.m_multiFarePaneV3.getMUW().isDefaultPayTypeRequired()) {
                offset = 0;
            }
            // Same type resolution as the reader callbacks. OK is in the footer only after a real
            // row is selected, or in edit mode.
            paymentType = this.m_AdjustmentItem != null ? this.m_AdjustmentItem.getType() : this.m_multiFarePaneV3.getPaymentTypeItems()[this.m_PaymentTypeMap[this.m_PayTypeCombo.getSelectedIndex() - offset]];
            int paymentAmountEntered = 0;
            try {
                // Amount rules by type: non-multi-pass insufficient-funds types take the whole
                // remaining balance; count types take the raw count, not cents; multi-pass types
                // are handled just below; free types take 0; all others parse the amount field
                // into cents.
                if (paymentType.isInsufficientFundsType() && !paymentType.isMultiPass()) {
                    paymentAmountEntered = this.m_multiFarePaneV3.getRemainingBalance();
                } else if (paymentType.isCount()) {
                    paymentAmountEntered = Integer.valueOf(this.m_CountField.getValue());
                } else if (paymentType.isMultiPass()) {
                    int amt;
                    int value = 0;
                    try {
                        value = this.m_multiFarePaneV3.getAttrValueAsInt(paymentType);
                    }
                    catch (NumberFormatException altEx) {
                        value = 0;
                    }
                    String amount = paymentType.getAttrAmount();
                    // The test reduces to amount equal to '*', which takes the remaining balance;
                    // any other text falls back to the numeric attribute, or to 0 when that is not
                    // positive.
                    if (amount != null && !amount.equals("") && amount.equals("*")) {
                        amt = this.m_multiFarePaneV3.getRemainingBalance();
                        paymentAmountEntered = amt;
                    } else if (value > 0) {
                        amt = value;
                        paymentAmountEntered = amt;
                    } else {
                        amt = 0;
                        paymentAmountEntered = amt;
                    }
                } else if (paymentType.isFreeType()) {
                    paymentAmountEntered = 0;
                } else {
                    paymentAmountEntered = UsefulTools.convertCurrencyStringToCents(this.m_AmountField.getText().toString());
                }
            }
            catch (NumberFormatException ex) {
                BasicLWUITDialog warning = new BasicLWUITDialog("Error", false, "'Amount' field is invalid.");
                warning.show();
                return;
            }
            // Checked before the account clamp, so a zero entry on a type that enforces a non-zero
            // fare is refused rather than replaced.
            if (paymentType.isNonZeroFareEnforced() && paymentAmountEntered <= 0) {
                BasicLWUITDialog warning = new BasicLWUITDialog("Error", false, "Amount cannot be zero.");
                warning.show();
                return;
            }
            // Account-backed types may not overdraw. All amounts of existing account entries are
            // summed; in edit mode the item being edited is left out. Example: balance 1000,
            // previous 600, entered 500 gives 1100 > 1000, so the amount becomes max(0,
            // min(remaining, 1000) - 600). A zero or negative entry is replaced the same way.
            if (paymentType.hasAccount()) {
                String balanceString = this.m_multiFarePaneV3.getMUW().getAccountBalance();
                if (balanceString.equals("")) {
                    balanceString = "0";
                }
                // The balance is parsed as integer cents for this comparison.
                Integer accountBalanceAsInt = Integer.parseInt(balanceString);
                int previousEntriesAmount = 0;
                for (PaymentItem item : this.m_multiFarePaneV3.getPaymentEntries()) {
                    // Compared by reference, so only the item being edited is skipped.
                    if (!item.getType().hasAccount() || item == this.m_AdjustmentItem) continue;
                    previousEntriesAmount += item.getAmount();
                }
                if (paymentAmountEntered <= 0 || paymentAmountEntered + previousEntriesAmount > accountBalanceAsInt) {
                    paymentAmountEntered = Math.max(0, Math.min(this.m_multiFarePaneV3.getRemainingBalance(), accountBalanceAsInt) - previousEntriesAmount);
                }
            }
            if (paymentType.isAccountNumberRequired()) {
                idEntered = this.m_AccountField.getText().toString();
                // Regex validation runs when the type has a non-empty pattern and either manual
                // entry is possible, more than one swipe was attempted, or a swipe-allowed field
                // is locked by a read. Pattern.matches needs the whole id to match, and an empty
                // id fails even when the pattern would accept it.
                if ((!paymentType.isSwipeRequired() || this.m_AccountSwipeAttempts > 1 || paymentType.isSwipeAllowed() && !this.m_AccountField.isEnabled()) && paymentType.getAttrValidationRegex() != null && !paymentType.getAttrValidationRegex().equals("")) {
                    if (!Pattern.matches(paymentType.getAttrValidationRegex(), idEntered) || idEntered.equals("")) {
                        String errorMessage = "Invalid ";
                        errorMessage = errorMessage + paymentType.getAttrIDFieldDescriptor();
                        errorMessage = errorMessage + "!";
                        if (paymentType.getAttrValidationErrorMessage() != null) {
                            errorMessage = errorMessage + " Must be '";
                            errorMessage = errorMessage + paymentType.getAttrValidationErrorMessage();
                            errorMessage = errorMessage + "'.";
                        }
                        BasicLWUITDialog warning = new BasicLWUITDialog("Error", false, errorMessage);
                        warning.show();
                        return;
                    }
                    // Setting a code here makes the fallback below skip, so entries that passed
                    // validation keep -3.
                    this.m_SwipeReasonCode = -3;
                }
            }
            // Reason codes when no regex pass set one: an editable field, or a type without an
            // account number, gives 1, or 2 if any swipe was attempted. A locked field gives 3 for
            // a swipe entry. A locked field with zero attempts throws IllegalStateException
            // instead of saving.
            if (this.m_SwipeReasonCode == null) {
                if (this.m_AccountField.isEnabled() || !paymentType.isAccountNumberRequired()) {
                    if (this.m_AccountSwipeAttempts > 0) {
                        this.m_SwipeReasonCode = PaymentTypeListItem.SwipeCodes.SUCCESS_MANUAL_AFTER_SWIPE;
                    } else {
                        this.m_SwipeReasonCode = PaymentTypeListItem.SwipeCodes.SUCCESS_MANUAL;
                    }
                } else {
                    // A locked field with attempts but without the swipe-entry flag leaves the
                    // code null.
                    if (this.m_AccountSwipeAttempts <= 0) throw new IllegalStateException("programmer error... at least one of 'isAcccountSwipeEntry' or 'isAccountManualEntry' must be true.");
                    if (this.m_isAccountSwipeEntry) {
                        this.m_SwipeReasonCode = PaymentTypeListItem.SwipeCodes.SUCCESS_SWIPE;
                    }
                }
            }
            // Runs after every check and overrides any earlier value, including a multi-pass one.
            // Example: attribute 500 with 1200 remaining saves 1200.
            if (paymentType.isInsufficientFundsType()) {
                paymentAmountEntered = this.m_multiFarePaneV3.getRemainingBalance();
            }
            // Edits change the existing item in place before passing it on, while new entries get
            // a fresh PaymentItem; both paths then dispose the dialog.
            if (this.m_AdjustmentItem != null) {
                this.m_AdjustmentItem.setDescription(idEntered);
                this.m_AdjustmentItem.setAmount(paymentAmountEntered);
                this.m_AdjustmentItem.setSwipeCode(this.m_SwipeReasonCode);
                this.m_Handler.handleMessage(this.m_AdjustmentItem);
            } else {
                PaymentItem entry = new PaymentItem(paymentType, idEntered, paymentAmountEntered, this.m_SwipeReasonCode);
                this.m_Handler.handleMessage(entry);
            }
            this.dispose();
        }
        // Unregisters only if this dialog is still the reader's listener, leaving any other
        // registration alone.
        if (MainAnchorPoint.getAnchor().getSyviViaReader().isRegistered() == this) {
            MainAnchorPoint.getAnchor().getSyviViaReader().unregisterListener();
        }
        if (m_ReaderModeEnabled) {
            MainAnchorPoint.getAnchor().getNfcAdapter().disableReaderMode(MainAnchorPoint.getAnchor().getRMMobileActivity());
            m_ReaderModeEnabled = false;
        }
        // Both pane containers are rebuilt and repainted whichever button closed the dialog.
        this.m_multiFarePaneV3.getCentralContainer().build();
        this.m_multiFarePaneV3.getCentralContainer().repaint();
        this.m_multiFarePaneV3.getLeftContainer().build();
        this.m_multiFarePaneV3.getLeftContainer().repaint();
    }
}
