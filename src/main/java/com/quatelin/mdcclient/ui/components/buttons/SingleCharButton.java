/*
 * Button for a short label such as one character, in a bold medium system font, centred in the
 * unselected, default, pressed and disabled styles. Its preferred height is 25% above the computed
 * one. The one-argument form makes it square, and the two-argument form makes it twice as wide as
 * it is tall.
 */
package com.quatelin.mdcclient.ui.components.buttons;

import com.sun.lwuit.Button;
import com.sun.lwuit.Component;
import com.sun.lwuit.Font;

public class SingleCharButton extends Button {
    
    public SingleCharButton(String ch) {
        super();
        this.setText(ch);
        this.setEnabled(true);
        Font smallButtonFont = Font.createSystemFontScaled(Font.FACE_SYSTEM,
                Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.getStyle().setFont(smallButtonFont, false);
        this.getUnselectedStyle().setFont(smallButtonFont, false);
        this.getSelectedStyle().setFont(smallButtonFont, false);
        this.getPressedStyle().setFont(smallButtonFont, false);
        this.getDisabledStyle().setFont(smallButtonFont, false);


        this.getUnselectedStyle().setAlignment(Component.CENTER, true);
        this.getStyle().setAlignment(Component.CENTER, true);
        this.getPressedStyle().setAlignment(Component.CENTER, true);
        this.getDisabledStyle().setAlignment(Component.CENTER, true);

        // The height is read after the text and font are set, so the scale applies to the
        // content's size. For example, 40 becomes (int)(40 * 1.25) = 50, and the width is then set
        // to that same 50.
        this.setPreferredH((int)((double)this.getPreferredH() * 1.25));
        this.setPreferredW(this.getPreferredH());
    }
    public SingleCharButton(String ch,int size) {
        super();
        this.setText(ch);
        this.setEnabled(true);
        Font smallButtonFont = Font.createSystemFontScaled(Font.FACE_SYSTEM,
                Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.getStyle().setFont(smallButtonFont, false);
        this.getUnselectedStyle().setFont(smallButtonFont, false);
        this.getSelectedStyle().setFont(smallButtonFont, false);
        this.getPressedStyle().setFont(smallButtonFont, false);
        this.getDisabledStyle().setFont(smallButtonFont, false);


        this.getUnselectedStyle().setAlignment(Component.CENTER, true);
        this.getStyle().setAlignment(Component.CENTER, true);
        this.getPressedStyle().setAlignment(Component.CENTER, true);
        this.getDisabledStyle().setAlignment(Component.CENTER, true);

        // Same scaling as above, but the width doubles the result: a height of 40 gives 50 and a
        // width of 100.
        this.setPreferredH((int)((double)this.getPreferredH() * 1.25));
        this.setPreferredW(this.getPreferredH()*2);
    }

}
