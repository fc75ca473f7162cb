/*
 * Medium button with three display modes. Default is shown and enabled. Extra applies one fixed
 * foreground color to all five styles, shown and enabled. Greyed out is hidden and disabled.
 */
package com.quatelin.mdcclient.ui.components.buttons;

public class LeftContainerButton extends MediumButton {

    public LeftContainerButton(String text) {
        super(text);
         
        this.setEnabled(true);
        // Turns off the trailing "..." that LWUIT adds to text that does not fit.
        this.setEndsWith3Points(false);

        }

    public void setDefaultAttributes() {
        this.setVisible(true);
        this.setEnabled(true);
    }

    public void setExtraButtonAttributes() {
        this.getStyle().setFgColor(0x00b0171f);        
        this.getSelectedStyle().setFgColor(0x00b0171f);
        this.getUnselectedStyle().setFgColor(0x00b0171f);       
        this.getDisabledStyle().setFgColor(0x00b0171f);
        this.getPressedStyle().setFgColor(0x00b0171f);
        this.setVisible(true);
        this.setEnabled(true);
    }

    public void setGreyedOutBtnAttributes() {
        this.setVisible(false);
        this.setEnabled(false);
    }

}
