/*
 * Holds a whole-number prompt answer in a one-row editable text field. getValue reads the field
 * back, normalizes it with Integer.parseInt (empty text becomes "0") and stores the result through
 * setValue, which writes a value to the field only when it parses as an integer.
 */
package com.quatelin.mdcclient.ui.components.containers.prompts.answer;

import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.enumerations.PromptsListItemEnum;
import com.quatelin.mdcclient.ui.components.textareas.MediumTextField;
import com.sun.lwuit.TextArea;
import com.sun.lwuit.layouts.BorderLayout;

public class NumberAnswer extends AbstractAnswer {

    private MediumTextField m_NumberTextField;

    public NumberAnswer(final String value) {

	super(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_NUMBER);

	// TextArea.NUMERIC is LWUIT's numeric input constraint for the field.
	m_NumberTextField = new MediumTextField(value, "0", 4, TextArea.NUMERIC);

	m_NumberTextField.setEditable(true);

	m_NumberTextField.setRows(1);

	setLayout(new BorderLayout());

	addComponent(BorderLayout.CENTER, m_NumberTextField);
    }

    @Override
    public String getValue() {

	// A stored value of exactly "\b" is returned unchanged; any other value is re-read from the
	// field on each call, so the user's typing is picked up.
	if ((m_Value == null) || !(m_Value.compareTo("\b") == 0)) {

	    if (m_NumberTextField.getText().compareTo("") == 0) {

		setValue("0");
	    } else {

		// Parsing drops leading zeros, so a field holding "007" yields "7", and setValue writes
		// "7" back into the field.
		setValue("" + Integer.parseInt(m_NumberTextField.getText()));
	    }
	}

	return m_Value;
    }

    @Override
    public void reset() {

	// Set it back to 0
	setValue("0");
    }

    @Override
    public void setValue(final String value) {

	// m_Value is stored even when it fails to parse; then the field keeps its old text and only an
	// info message is logged.
	m_Value = value;

	// Check if it can be parsed.
	try {

	    Integer.parseInt(m_Value);

	    m_NumberTextField.setText(m_Value);
	} catch (Exception e) {

	    if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0L) {
		RMLogger.getInstance().log(this,
			"Value assigned to a PRMTYPE_ANSWERFORMAT_NUMBER was non-numeric.", RMLogger.DEBUG_CAT_INFO);
	    }
	}
    }

    @Override
    public boolean isEmptyOrZero() {

	// Make sure it's not empty!
	if (getValue().compareTo("") == 0) {

	    setValue("0");
	}

	// Because getValue turns empty text into "0", an empty field also counts as zero here.
	return getValue().compareTo("0") == 0;
    }
}
