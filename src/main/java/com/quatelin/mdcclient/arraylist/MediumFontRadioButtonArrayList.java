package com.quatelin.mdcclient.arraylist;

import com.quatelin.mdcclient.ui.components.buttons.MediumRadioButton;
import com.sun.lwuit.ButtonGroup;

import java.util.ArrayList;

/**
 * This UI component is a collection of MediumRadioButton objects. The purpose
 * of this component is to provide a way to dynamically add Radio Buttons to
 * a Panel.
 *
 */
public class MediumFontRadioButtonArrayList extends ArrayList<MediumRadioButton> {

	private static final long serialVersionUID = -3592327900789038088L;
	/**
	 * Only buttons added through the String and array add overloads below join this group. The
	 * inherited add(MediumRadioButton) puts a button in the list alone.
	 */
	private ButtonGroup m_Group = new ButtonGroup();
    
    /**
     * Default constructor for MediumFontRadioButtonArrayList. This a standard
     * ArrayList that takes MediumRadioButton objects.
     */
    public MediumFontRadioButtonArrayList() {
        super();
    }

    /**
     * Pass in an array of Strings to dynamically generate MediumRadioButton objects
     * instead of instantiating every button with the "new" keyword.
     * 
     * @param radioButtonsAsStrings The array of String objects that MediumRadioButton
     * objects will be made of.
     */
    public MediumFontRadioButtonArrayList(String[] radioButtonsAsStrings) {
        this();
        add(radioButtonsAsStrings);
    }
    
    /**
     * Pass in an array of MediumRadioButton objects instead of instantiating
     * every button with the "new" keyword.
     * 
     * @param radioButtons The array of MediumRadioButton objects that this collection
     * container is made of.
     */
    public MediumFontRadioButtonArrayList(MediumRadioButton[] radioButtons) {
        this();
        add(radioButtons);
    }
    
    /**
     * Gets the ButtonGroup object that contains all of the MediumRadioButton objects.
     * This can be passed in to a Container that the buttons should go in.
     * 
     * @return The ButtonGroup object that contains all of the MediumRadioButton
     * objects.
     */
    public ButtonGroup getGroup() {
        return m_Group;
    }
    
    /**
     * Dynamically adds a MediumRadioButton to the MediumFontRadioButtonArrayList
     * by creating a new MediumRadioButton with the passed in String value.
     * 
     * @param radioButtonAsString The String value to create a MediumRadioButton with.
     */
    public void add(String radioButtonAsString) {
        MediumRadioButton temp = new MediumRadioButton(radioButtonAsString);
        // The button goes into the list before the group, so both keep the same order and a group
        // index names the same button as the list index.
        add(temp);
        m_Group.add(temp);
    }
    
    /**
     * Dynamically adds MediumRadioButton objects to the MediumFontRadioButtonArrayList
     * by creating New MediumRadioButtons with the passed in String values.
     * 
     * @param radioButtonsAsStrings The array of String objects that MediumRadioButton
     * objects will be made of.
     */
    public void add(String[] radioButtonsAsStrings) {
        // An empty array adds nothing. A null array throws NullPointerException before anything is
        // added.
        for (String radioButtonAsString : radioButtonsAsStrings) {
            MediumRadioButton temp = new MediumRadioButton(radioButtonAsString);
            add(temp);
            m_Group.add(temp);
        }
    }
    
    /**
     * Dynamically adds the passed in MediumRadioButton objects to the MediumFontRadioButtonArrayList.
     * 
     * @param radioButtons The array of MediumRadioButton objects that this collection
     * container is made of.
     */
    public void add(MediumRadioButton[] radioButtons) {
        for (MediumRadioButton radioButton : radioButtons) {
            add(radioButton);
            m_Group.add(radioButton);
        }
    }
    
    public int getSelectedIndex() {
        return getGroup().getSelectedIndex();
    }
    
    public void setSelected(int index) {
        // Any index outside 0..count-1 clears the selection instead of throwing, and so does any
        // index when the group is empty. With three buttons, index 3 or -1 clears.
        if (getGroup().getButtonCount() >= 1
                && index >= 0 && index < getGroup().getButtonCount()) {
            getGroup().setSelected(index);
        }
        else {
            getGroup().clearSelection();
        }
    }
    
    public void setSelected(String text) {
        // The text must be a decimal index: "2" selects the third button, and non-numeric text
        // throws NumberFormatException.
        setSelected(Integer.parseInt(text));
    }
}
