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
 * UIController._lambda$showLWUITColorActionDialog$1.
 */
public final class ColorActionListener implements ActionListener {
	private final MediumRadioButton firstButton;
	private final AddressDO address;
    private final MediumRadioButton secondButton;
    private final List firstList;
    private final MediumRadioButton thirdButton;
    private final List secondList;
    private final LeftContainer leftContainer;
    private final Dialog dialog;

    public ColorActionListener(MediumRadioButton firstButton, AddressDO address,
            MediumRadioButton secondButton, List firstList,
            MediumRadioButton thirdButton, List secondList, LeftContainer leftContainer, Dialog dialog) {
        this.firstButton = firstButton;
        this.address = address;
        this.secondButton = secondButton;
        this.firstList = firstList;
        this.thirdButton = thirdButton;
        this.secondList = secondList;
        this.leftContainer = leftContainer;
        this.dialog = dialog;
    }

    public final void actionPerformed(ActionEvent e) {
        // Argument order must match that method's parameter list. The same captured objects are
        // passed on every event.
        UIController._lambda$showLWUITColorActionDialog$1(this.firstButton, this.address, this.secondButton, this.firstList, this.thirdButton, this.secondList, this.leftContainer, this.dialog, e);
    }
}
