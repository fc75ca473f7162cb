/*
 * Shows an integer counter as a minus button, a numeric text field and a plus button in a row.
 * m_Value holds the count as text. The buttons parse it, step it by one and write it back to the
 * field. Typing in the field copies the field text into m_Value through dataChanged. Disabling the
 * answer disables all three parts and detaches the button listeners, and enabling reverses this.
 */
package com.quatelin.mdcclient.ui.components.containers.prompts.answer;

import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.enumerations.PromptsListItemEnum;
import com.quatelin.mdcclient.lib.resources.ButtonText;
import com.quatelin.mdcclient.lib.resources.TextAreasText;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.ui.components.buttons.SingleCharButton;
import com.quatelin.mdcclient.ui.components.textareas.MediumTextField;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.TextArea;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.events.DataChangedListener;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.plaf.Style;

/**
 * This class is the TextField to simulate a counter that a user can decrement, increment, or set
 * within a prompt in the right panel of the main window.
 */
public class CounterAnswer extends AbstractAnswer implements DataChangedListener
{
	private static final int NUMBER_SIZE = 1;

	private boolean m_AllowNegative;

	private SingleCharButton m_Minus, m_Plus;
	private MediumTextField m_NumberTextField;
	private Container m_Counter;
	/**
	 * Optional identifier, supplied only through the four-argument constructor; it is null
	 * otherwise.
	 */
	private Integer m_ID = null;

	public CounterAnswer(String popupTitle, int initialValue, boolean allowNegative)
	{
		super(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_COUNTER);

		m_AllowNegative = allowNegative;
		// The initial count is stored as text with no range check, so a negative start is kept
		// even when negatives are not allowed.
		m_Value = Integer.toString(initialValue);

		initializeButtons();

		m_NumberTextField = new MediumTextField(popupTitle, TextAreasText.zero(), NUMBER_SIZE, TextArea.NUMERIC);

		// The field is sized to twice the minus button in each direction, so it must be created
		// after initializeButtons.
		m_NumberTextField.setPreferredW(m_Minus.getPreferredW() * 2);
		m_NumberTextField.setPreferredH(m_Minus.getPreferredH() * 2);
		m_NumberTextField.setText("" + initialValue);
		
		m_NumberTextField.addDataChangeListener(this);
		
		m_Counter = new Container(new BoxLayout(BoxLayout.X_AXIS));
		m_Counter.addComponent(m_Minus);
		m_Counter.addComponent(m_NumberTextField);
		m_Counter.addComponent(m_Plus);
		m_Counter.setScrollable(false);

		setLayout(new BoxLayout(BoxLayout.Y_AXIS));
		setScrollable(false);
		addComponent(m_Counter);
	}
	
	public CounterAnswer(String popupTitle, int initialValue, boolean allowNegative, Integer id)
	{
		this(popupTitle, initialValue, allowNegative);
		m_ID = id;
	}
	
	public Integer getID()
	{
		return m_ID;
	}

	public String getValue()
	{ return m_Value; }
	
	public void addDataChangedListener(DataChangedListener dataListener) {
		m_NumberTextField.addDataChangeListener(dataListener);
	}
	
	/**
	 * Listeners for the plus and minus buttons.
	 */
	final ActionListener m_PlusAction = new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
			plusPressed();}
	};
	final ActionListener m_MinusAction = new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
			minusPressed();}
	};

	/**
	 * Creates and styles the plus and minus buttons and attaches their listeners.
	 */
	private void initializeButtons()
	{
		m_Minus = new SingleCharButton(ButtonText.minus(), 1);
		m_Plus = new SingleCharButton(ButtonText.plus(), 1);
		
		m_Minus.getStyle().setAlignment(Component.CENTER);
		m_Plus.getStyle().setAlignment(Component.CENTER);

		// A single centred unselected Style object is given to both buttons, so changing it for
		// one button changes it for the other.
		Style s = m_Minus.getUnselectedStyle();
		s.setAlignment(Component.CENTER);
		m_Minus.setUnselectedStyle(s);
		m_Plus.setUnselectedStyle(s);
	
		m_Minus.getDisabledStyle().setPadding(0,0,0,0);
		m_Plus.getDisabledStyle().setPadding(0,0,0,0);
		
		m_Plus.addActionListener(m_PlusAction);
		m_Minus.addActionListener(m_MinusAction);
	}

	
	/**
	 * Stops at zero unless negatives are allowed: a value of 0 stays 0, but with negatives allowed
	 * it becomes -1. A non-numeric value makes the press do nothing.
	 */
	public void minusPressed()
	{
		int val;
		try
		{
			val = Integer.parseInt(getValue());
		} catch (Exception ex) {
			return;
		}
		
		if (val <= 0 && !m_AllowNegative)
			return;
		
		m_Value = String.valueOf(val - 1);
		m_NumberTextField.setText(m_Value);
	}

	/**
	 * Increments with no upper limit. A non-numeric value is logged as an error and left
	 * unchanged.
	 */
	public void plusPressed()
	{
		int val;
		try
		{
			val = Integer.parseInt(getValue());
			RMLogger.getInstance().log(this, "plusPressed - value: " + val, RMLogger.DEBUG_CAT_UI);
		} catch (Exception ex) {
			RMLogger.getInstance().log(this, UsefulTools.getExceptionStackTrace(ex), RMLogger.DEBUG_CAT_ERROR);
			return;
		}
		m_Value = String.valueOf(val + 1);
		m_NumberTextField.setText(m_Value);
		RMLogger.getInstance().log(this, "textField value after incrementing: " +
									m_NumberTextField.getText(), RMLogger.DEBUG_CAT_INFO);
		m_NumberTextField.repaint();
	}
	
	public void reset()
	{
		setValue("0");
	}
	
    /**
     * Besides the base class saving and clearing m_Value, this toggles the three parts and
     * attaches or detaches the button listeners, so a disabled counter ignores presses.
     */
    public void setEnabled(boolean enabled)
    {
    	super.setEnabled(enabled);

    	if (enabled)
    	{
    		m_Plus.setEnabled(true);
    		m_NumberTextField.setEnabled(true);
    		m_Minus.setEnabled(true);

    		m_Plus.addActionListener(m_PlusAction);
    		m_Minus.addActionListener(m_MinusAction);
    		
    	}
    	else
    	{
    		m_Plus.setEnabled(false);
    		m_NumberTextField.setEnabled(false);
    		m_Minus.setEnabled(false);

    		m_Plus.removeActionListener(m_PlusAction);
    		m_Minus.removeActionListener(m_MinusAction);

    	}
    }

	/**
	 * m_Value is always stored, but the field is updated only when the value parses as an integer.
	 * Otherwise the field keeps its old text and the mismatch is only logged.
	 */
	public void setValue(String value)
	{
		m_Value = value;
		try
		{
			Integer.parseInt(m_Value);
			m_NumberTextField.setText(m_Value);
		} catch (Exception ex) {
			if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0L)
				RMLogger.getInstance().log(this, "Value assigned to a PRMTYPE_ANSWERFORMAT_MONEY was non-numeric.", RMLogger.DEBUG_CAT_INFO);
		}
	}

	public boolean isEmptyOrZero() 
	{
		// Compares text, so only the exact string "0" counts; "00" and "" do not.
		return getValue().compareTo("0") == 0;
	}

	/**
	 * Any edit, insertion or removal in the field copies its whole text into m_Value. This can
	 * leave a non-numeric value, which the buttons then reject.
	 */
	public void dataChanged(int type, int index) {
		if(type == DataChangedListener.CHANGED ||
			type == DataChangedListener.ADDED ||
			type ==	DataChangedListener.REMOVED) {
			m_Value = m_NumberTextField.getText();
		}
	}
}
