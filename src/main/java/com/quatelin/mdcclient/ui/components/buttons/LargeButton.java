/*
 * Button sized to twice the left-container button height and width from UIController.ScreenSize,
 * which can detach itself from the form holding it.
 */
package com.quatelin.mdcclient.ui.components.buttons;

import com.quatelin.mdcclient.ui.UIController;
import com.sun.lwuit.Button;
import com.sun.lwuit.Form;

public class LargeButton extends Button {

    public LargeButton() {
        super();
        this.setPreferredH(UIController.ScreenSize.getLeftContainerButtonHeight(true)*2);
        this.setPreferredW(UIController.ScreenSize.getLeftContainerWidth()*2);
    }

    public void removeFromParent() {
        Form f = this.getComponentForm();
        // Does nothing when the button is not on a form.
        if (f != null) {
            f.removeComponent(this);
        }
    }

}
