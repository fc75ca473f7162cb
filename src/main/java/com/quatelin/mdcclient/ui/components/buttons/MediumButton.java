/*
 * Button in a bold medium system font, sized to the left-container button height and width from
 * UIController.ScreenSize, with a helper that removes it from its form.
 */
package com.quatelin.mdcclient.ui.components.buttons;

import com.quatelin.mdcclient.ui.UIController;
import com.sun.lwuit.Button;
import com.sun.lwuit.Font;
import com.sun.lwuit.Form;
import com.sun.lwuit.Image;

public class MediumButton extends Button {

    public MediumButton() {
        super();
        setMediumFontStyle();
        setEndsWith3Points(false);
        this.setPreferredH(UIController.ScreenSize.getLeftContainerButtonHeight(true));
        this.setPreferredW(UIController.ScreenSize.getLeftContainerWidth());
    }

    /**
     * Chains to the no-argument constructor, so the font, the size and the no-trailing-points
     * setting are applied before the text.
     */
    public MediumButton(String text) {
        this();
        this.setText(text);
    }

    /**
     * Sets the font and size but, unlike the other constructors, leaves the trailing-points
     * setting at the Button default.
     */
    public MediumButton(String text, Image icon) {
        super(text,icon);
        setMediumFontStyle();
    }

    public void removeFromParent() {
        Form f = this.getComponentForm();
        if (f != null) {
            f.removeComponent(this);
        }
    }

    private void setMediumFontStyle() {
        Font buttonFont =  Font.createSystemFontScaled(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
        getStyle().setFont(buttonFont, false);
        getSelectedStyle().setFont(buttonFont, false);
        getUnselectedStyle().setFont(buttonFont, false);
        getPressedStyle().setFont(buttonFont,false);
        setPreferredH(UIController.ScreenSize.getLeftContainerButtonHeight(true));
        setPreferredW(UIController.ScreenSize.getLeftContainerWidth());
    }
}
