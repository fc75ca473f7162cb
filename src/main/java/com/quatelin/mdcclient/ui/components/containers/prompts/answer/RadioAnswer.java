/*
 * Shows the given strings as a horizontal row of radio buttons that can't take focus, with the
 * first one selected at the start. The answer value is the selected button's index as a string,
 * refreshed on each getValue call unless the stored value is exactly "\b".
 */
package com.quatelin.mdcclient.ui.components.containers.prompts.answer;

import com.quatelin.mdcclient.arraylist.MediumFontRadioButtonArrayList;
import com.quatelin.mdcclient.lib.enumerations.PromptsListItemEnum;
import com.quatelin.mdcclient.ui.components.buttons.MediumRadioButton;
import com.sun.lwuit.layouts.BoxLayout;

public class RadioAnswer extends AbstractComboAnswer {

    private MediumFontRadioButtonArrayList m_Buttons;

    public RadioAnswer(final String[] values) {

	super(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS);

	m_Buttons = new MediumFontRadioButtonArrayList(values);

	setScrollableY(false);

	setLayout(new BoxLayout(BoxLayout.X_AXIS));

	// Add the entries and keep them from gaining focus.
	for (MediumRadioButton button : m_Buttons) {

	    button.setFocusable(false);

	    addComponent(button);
	}

	// Set the state to the first radio button.
	m_Buttons.setSelected(0);
    }

    @Override
    public String getValue() {

	if ((m_Value == null) || !(m_Value.compareTo("\b") == 0)) {

	    // With the third button selected, the value becomes "2"; that string then goes through
	    // setValue and is passed on to the button list.
	    setValue("" + getSelectedIndex());
	}

	return m_Value;
    }

    @Override
    public boolean isEmptyOrZero() {

	// Not supported...
	return false;
    }

    @Override
    public int getSelectedIndex() {

	return m_Buttons.getSelectedIndex();
    }

    @Override
    public void reset() {

	// Set it back to nothing.
	setValue("");
    }

    @Override
    public void setValue(final String name) {

	m_Value = name;

	// An empty value, as set by reset, selects the first button, while "\b" leaves the selection
	// unchanged.
	if (m_Value.compareTo("") == 0) {

	    m_Buttons.setSelected(0);

	}

	else {

	    if (m_Value.compareTo("\b") != 0) {

		m_Buttons.setSelected(m_Value);
	    }
	}
    }
}
