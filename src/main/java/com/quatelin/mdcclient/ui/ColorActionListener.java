/*
 * Captures eight values at construction and hands all of them, with each fired event, to one
 * static UIController method.
 */
package com.quatelin.mdcclient.ui;

import com.quatelin.mdcclient.lib.objects.AddressDO;
import com.quatelin.mdcclient.ui.components.buttons.MediumRadioButton;
import com.quatelin.mdcclient.ui.components.containers.LeftContainer;
import com.sun.lwuit.Dialog;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;

import java.util.List;

/**
 * Forwards each action event, together with the three radio buttons, address, two lists, left
 * container and dialog captured at construction, to
 * UIController.acceptColorActionChoice.
 */
public final class ColorActionListener implements ActionListener {
	private final MediumRadioButton thisTripButton;
	private final AddressDO address;
    private final MediumRadioButton sameKindButton;
    private final List sameKindKeys;
    private final MediumRadioButton allChangedButton;
    private final List changedKeys;
    private final LeftContainer leftContainer;
    private final Dialog dialog;

    /**
     * No argument is checked for null and each is stored as given, so the two lists are shared by
     * reference with the caller and later changes to them are seen when an event fires.
     */
    public ColorActionListener(MediumRadioButton thisTripButton, AddressDO address,
            MediumRadioButton sameKindButton, List sameKindKeys,
            MediumRadioButton allChangedButton, List changedKeys, LeftContainer leftContainer, Dialog dialog) {
        this.thisTripButton = thisTripButton;
        this.address = address;
        this.sameKindButton = sameKindButton;
        this.sameKindKeys = sameKindKeys;
        this.allChangedButton = allChangedButton;
        this.changedKeys = changedKeys;
        this.leftContainer = leftContainer;
        this.dialog = dialog;
    }

    /**
     * The event is passed last, after the eight captured values, so the controller receives both
     * the dialog context and the component that fired.
     */
    public final void actionPerformed(ActionEvent e) {
        UIController.acceptColorActionChoice(this.thisTripButton, this.address, this.sameKindButton, this.sameKindKeys, this.allChangedButton, this.changedKeys, this.leftContainer, this.dialog, e);
    }
}
