/*
 * Check box that shows its text in a plain medium system font.
 */
package com.quatelin.mdcclient.ui.components.buttons;

import com.sun.lwuit.CheckBox;
import com.sun.lwuit.Font;
import com.sun.lwuit.plaf.Style;

public class MediumFontCheckBox extends CheckBox {
    public MediumFontCheckBox(String text, int style) {
        super();
        setText(text);
        setMediumFontStyle((float)1);
    }

    private void setMediumFontStyle(float scale) {
        // The Style from getStyle gets the medium font and is then passed to the unselected,
        // selected and pressed setters, so all three draw with it.
        Style unselected = this.getStyle();
        final Font menuButtonFont = Font.createSystemFontScaled(Font.FACE_SYSTEM,
                Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        unselected.setFont(menuButtonFont, false);
        this.setUnselectedStyle(unselected);
        this.setSelectedStyle(unselected);
        this.setPressedStyle(unselected);

    }
}
