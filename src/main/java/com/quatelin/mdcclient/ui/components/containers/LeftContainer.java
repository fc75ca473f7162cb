package com.quatelin.mdcclient.ui.components.containers;

import com.quatelin.mdcclient.lib.objects.ClockManager;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.buttons.LeftContainerButton;
import com.quatelin.mdcclient.ui.components.labels.SmallClockLabel;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.layouts.GridLayout;

/**
 * This is the default layout's left panel container<br>
 * <br>
 * default number of buttons is set in the constants {@code LEFT_PANEL_NUM_BUTTONS}<br>
 * buttons can be set through get or set methods.<br>
 *
 */
public abstract class LeftContainer extends BaseContainer {

    // one extra grid slot for the clock below the buttons
    public static final int EXTRA_BUTTON_POSITION = 1;
    /**
     * Six buttons plus the clock slot give a grid of 7 rows in 1 column.
     */
    public static final int LEFT_PANEL_NUM_BUTTONS = 6;
    public static final int LEFT_PANEL_NUM_COLUMN = 1;
    public static final int LEFT_PANEL_NUM_ITEMS = LEFT_PANEL_NUM_BUTTONS + EXTRA_BUTTON_POSITION;
    private LeftContainerButton m_Button0 = new LeftContainerButton("");
    private LeftContainerButton m_Button1 = new LeftContainerButton("");
    private LeftContainerButton m_Button2 = new LeftContainerButton("");
    private LeftContainerButton m_Button3 = new LeftContainerButton("");
    private LeftContainerButton m_Button4 = new LeftContainerButton("");
    private LeftContainerButton m_Button5 = new LeftContainerButton("");
    private ActionListener m_ActionListener;
    // black
    private SmallClockLabel m_Clock = new SmallClockLabel(0xFF000000);

    public LeftContainer() {
        // Every instance registers its own clock label with ClockManager before any layout is
        // done.
        ClockManager.registerLeftPanelClock(m_Clock);
        setup();
    }

    /**
     * Sets layout and width and attaches the listener, but adds no components. The buttons and
     * clock are only added by resetButtons. When called from the constructor, m_ActionListener has
     * not been set yet, so null is passed to each button.
     */
    public void setup() {
        setLayout(new GridLayout(LEFT_PANEL_NUM_ITEMS, LEFT_PANEL_NUM_COLUMN));
        setPreferredW(UIController.ScreenSize.getLeftContainerWidth());

        // TODO Check these methods to see if they actually placed these buttons in the container.  throw exception if they didn't.
        m_Button0.addActionListener(m_ActionListener);
        m_Button1.addActionListener(m_ActionListener);
        m_Button2.addActionListener(m_ActionListener);
        m_Button3.addActionListener(m_ActionListener);
        m_Button4.addActionListener(m_ActionListener);
        m_Button5.addActionListener(m_ActionListener);

    }

    /**
     * This is the same label that was registered with ClockManager.
     */
    public SmallClockLabel getClock() {
        return m_Clock;
    }

    /**
     * Returns <Button 0>
     * @return
     */
    public LeftContainerButton getButton0() {
        // A new button is only created here after a setter stored null. It is not added to the
        // container and has no listener.
        if (null == m_Button0) {
            m_Button0 = new LeftContainerButton("");
        }

        return m_Button0;
    }

    public LeftContainerButton getButton1() {
        if (null == m_Button1) {
            m_Button1 = new LeftContainerButton("");
        }

        return m_Button1;
    }

    public LeftContainerButton getButton2() {
        if (null == m_Button2) {
            m_Button2 = new LeftContainerButton("");
        }

        return m_Button2;
    }

    public LeftContainerButton getButton3() {
        if (null == m_Button3) {
            m_Button3 = new LeftContainerButton("");
        }

        return m_Button3;
    }

    public LeftContainerButton getButton4() {
        if (null == m_Button4) {
            m_Button4 = new LeftContainerButton("");
        }

        return m_Button4;
    }

    public LeftContainerButton getButton5() {
        if (null == m_Button5) {
            m_Button5 = new LeftContainerButton("");
        }

        return m_Button5;
    }

    /**
     * Sets the textual label of <Button 0>
     * @param txt
     */
    public void setButton0Text(String txt) {
        // This uses the field directly, unlike getButton0, so a null stored by setButton0 throws
        // NullPointerException here.
        m_Button0.setText(txt);
    }

    /**
     * Sets the textual label of <Button 1>
     * @param txt
     */
    public void setButton1Text(String txt) {
        m_Button1.setText(txt);
    }

    /**
     * Sets the textual label of <Button 2>
     * @param txt
     */
    public void setButton2Text(String txt) {
        m_Button2.setText(txt);
    }

    /**
     * Sets the textual label of <Button 3>
     */
    public void setButton3Text(String txt) {
        m_Button3.setText(txt);
    }

    /**
     * Sets the textual label of <Button 4>
     * @param txt
     */
    public void setButton4Text(String txt) {
        m_Button4.setText(txt);
    }

    /**
     * Sets the textual label of <Button 5>
     * @param txt
     */
    public void setButton5Text(String txt) {
        m_Button5.setText(txt);
    }

    /**
     * returns the current ActionListener associated to this container
     * @return
     */
    public ActionListener getActionListener(){
        return m_ActionListener;
    }

    /**
     * Removes the old ActionListener and adds the new one
     * @param  al the new param to be added to the buttons
     */
    public void setActionListener(ActionListener al) {
        // The old listener must be removed before the field changes, because removeActionListener
        // detaches whatever m_ActionListener holds. Swapping the order would leave the old
        // listener on the buttons.
        removeActionListener();
        m_ActionListener = al;

        // TODO IMPT Check these methods to see if they actually placed these buttons in the container.  throw exception if they didn't.
        m_Button0.addActionListener(m_ActionListener);
        m_Button1.addActionListener(m_ActionListener);
        m_Button2.addActionListener(m_ActionListener);
        m_Button3.addActionListener(m_ActionListener);
        m_Button4.addActionListener(m_ActionListener);
        m_Button5.addActionListener(m_ActionListener);
    }

    /**
     * resets all the buttons in the main panel back to a blank, greyed-out state.<br>
     * Only necessary if programmatically determining button assignments<br>
     * The buttons and the clock are re-added and the current ActionListener is registered again.
     */
    public void resetButtons() {
    	// All six buttons are replaced by new greyed-out ones. Text, listeners and any buttons
    	// passed to setButton0..5 are dropped.
    	this.repaint();
		m_Button0 = new LeftContainerButton("");
		m_Button1 = new LeftContainerButton("");
		m_Button2 = new LeftContainerButton("");
		m_Button3 = new LeftContainerButton("");
		m_Button4 = new LeftContainerButton("");
		m_Button5 = new LeftContainerButton("");

                m_Button0.setGreyedOutBtnAttributes();
                m_Button1.setGreyedOutBtnAttributes();
                m_Button2.setGreyedOutBtnAttributes();
                m_Button3.setGreyedOutBtnAttributes();
                m_Button4.setGreyedOutBtnAttributes();
                m_Button5.setGreyedOutBtnAttributes();


		// Clearing first stops the old buttons from staying next to the new ones. Buttons 0 to 5
		// then fill rows 1 to 6, and the clock goes in row 7.
		this.removeAll();
		this.addComponent(m_Button0);
		this.addComponent(m_Button1);
		this.addComponent(m_Button2);
		this.addComponent(m_Button3);
		this.addComponent(m_Button4);
		this.addComponent(m_Button5);
		this.addComponent(m_Clock);
                
                // The new buttons never had the listener, so the removal step inside does nothing,
                // and each button gets the current listener once.
                this.setActionListener(m_ActionListener);
    }


    /**
     * sets the {@code LeftContainerButton} Button 0.
     * All prior attributes become invalid
     * @param m_button0
     */
    public void setButton0(LeftContainerButton m_button0) {
        // Only the field changes. The new button is not added to the container and gets no
        // listener. The old button stays displayed with its listener, and later listener calls act
        // on the new one.
        this.m_Button0 = m_button0;
    }

    /**
     * sets the {@code LeftContainerButton} Button 1.
     * All prior attributes become invalid
     * @param m_button1 replaces mButton1 of class
     */
    public void setButton1(LeftContainerButton m_button1) {
        this.m_Button1 = m_button1;
    }

    /**
     * sets the {@code LeftContainerButton} Button 2.
     * All prior attributes become invalid
     * @param m_button2 replaces mButton2 of class
     */
    public void setButton2(LeftContainerButton m_button2) {
        this.m_Button2 = m_button2;
    }

    /**
     * sets the {@code LeftContainerButton} Button 3.
     * All prior attributes become invalid
     * @param m_button3 replaces mButton3 of class
     */
    public void setButton3(LeftContainerButton m_button3) {
        this.m_Button3 = m_button3;
    }

    /**
     * sets the {@code LeftContainerButton} Button 4.
     * All prior attributes become invalid
     * @param m_button4 replaces mButton4 of class
     */
    public void setButton4(LeftContainerButton m_button4) {
        this.m_Button4 = m_button4;
    }

    /**
     * sets the {@code LeftContainerButton} Button 5.
     * All prior attributes become invalid
     * @param m_button5 replaces mButton5 of class
     */
    public void setButton5(LeftContainerButton m_button5) {
        this.m_Button5 = m_button5;
    }

    /**
     * This acts on whatever buttons the fields hold now, which may not be the ones that received
     * the listener.
     */
    public void removeActionListener() {
        m_Button0.removeActionListener(m_ActionListener);
        m_Button1.removeActionListener(m_ActionListener);
        m_Button2.removeActionListener(m_ActionListener);
        m_Button3.removeActionListener(m_ActionListener);
        m_Button4.removeActionListener(m_ActionListener);
        m_Button5.removeActionListener(m_ActionListener);
    }
}
