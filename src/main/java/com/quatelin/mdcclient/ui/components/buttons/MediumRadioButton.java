/*
 * Radio button that shows its text in a plain medium system font, with ticker scrolling of long
 * text turned off.
 */
package com.quatelin.mdcclient.ui.components.buttons;

import com.sun.lwuit.Font;
import com.sun.lwuit.RadioButton;
import com.sun.lwuit.plaf.Style;

public class MediumRadioButton extends RadioButton {
    public MediumRadioButton(String text) {
        super(text);
        setMediumFontStyle();
        this.setTickerEnabled(false);
    }

    private void setMediumFontStyle() {
        // The unselected style gets the medium font and is passed on as the selected and pressed
        // style too.
        Style unselected = this.getUnselectedStyle();
        final Font menuButtonFont = Font.createSystemFontScaled(Font.FACE_SYSTEM,
                Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        unselected.setFont(menuButtonFont, false);
        this.setUnselectedStyle(unselected);
        this.setSelectedStyle(unselected);
        this.setPressedStyle(unselected);

    }
}
