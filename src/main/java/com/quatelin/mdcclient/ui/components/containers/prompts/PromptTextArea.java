/*
 * A read-only text area used as a prompt's question label: plain medium system font in every
 * style, no editing, no focus, and disabled.
 */
package com.quatelin.mdcclient.ui.components.containers.prompts;

import com.sun.lwuit.Font;
import com.sun.lwuit.TextArea;

public class PromptTextArea extends TextArea{

    public PromptTextArea(String label) {
        this(label, 1, 1);
    }

    public PromptTextArea(String label, int rows, int cols) {
        super(label, rows, cols);

        setRows(rows);
        setColumns(cols);
        
        setEditable(false);
        
        Font plainFont = Font.createSystemFontScaled(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        
        this.getStyle().setFont(plainFont,false);
        this.getDisabledStyle().setFont(plainFont,false);
        this.getUnselectedStyle().setFont(plainFont,false);
        this.getSelectedStyle().setFont(plainFont,false);
        
        // An empty label gets zero width and height so it takes no space. Otherwise the measured
        // preferred width grows by 5 and the preferred height by 60, and the current size is set
        // to match.
        if(label.equals(""))
        {
        	this.setPreferredW(0);
        	this.setWidth(0);
        }
        else
        {
        	this.setPreferredW(this.getPreferredW() + 5);
        	this.setWidth(this.getPreferredW());
        }
        
        if(label.equals(""))
        {
        	this.setPreferredH(0);
        	this.setHeight(0);
        }
        else
        {
        	this.setPreferredH(this.getPreferredH() + 60);
        	this.setHeight(this.getPreferredH());
        }
        setFocusable(false);
        setEnabled(false);
    }

}
