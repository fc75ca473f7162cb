// Stand-in for the LWUIT toolkit's TextField: a one-line editable text area with input modes ("123",
// ".,123", "ABC", "abc", "Abc"), this fork's shift-decimal entry (typed digits fill the decimals from
// the right) and change listeners told of every edit.
package com.sun.lwuit;

import com.sun.lwuit.events.DataChangedListener;

import java.util.Vector;

public class TextField extends TextArea {
    private final Vector<DataChangedListener> listeners = new Vector<>();
    private String[] inputModeOrder = {"Abc", "ABC", "abc", "123"};
    private volatile String inputMode = "Abc";
    private volatile int decimalDigits;

    public TextField() {
        this("");
    }

    public TextField(String text) {
        super(text, 1, 20, ANY);
        setSingleLineTextArea(true);
        setGrowByContent(false);
    }

    String defaultUIID() {
        return "TextField";
    }

    public void addDataChangeListener(DataChangedListener l) {
        if (!listeners.contains(l)) {
            listeners.addElement(l);
        }
    }

    @Override
    void textChanged(int type, int index) {
        int kind;
        if (type == DataChangedType.ADDED) {
            kind = DataChangedListener.ADDED;
        } else if (type == DataChangedType.REMOVED) {
            kind = DataChangedListener.REMOVED;
        } else {
            kind = DataChangedListener.CHANGED;
        }
        Object[] ls = listeners.toArray();
        for (Object l : ls) {
            ((DataChangedListener) l).dataChanged(kind, index);
        }
    }

    public void setInputModeOrder(String[] order) {
        if (order != null && order.length > 0) {
            inputModeOrder = order.clone();
            boolean known = false;
            for (String m : inputModeOrder) {
                known |= m.equals(inputMode);
            }
            if (!known) {
                inputMode = inputModeOrder[0];
            }
        }
    }

    public void setInputMode(String mode) {
        inputMode = mode;
    }

    /** 0 for plain entry; 1 or 2 for amounts whose last typed digits are the decimals. */
    public void setDecimalDigits(int digits) {
        decimalDigits = Math.max(0, digits);
    }

    @Override
    boolean acceptsChar(char c) {
        if (!super.acceptsChar(c)) {
            return false;
        }
        String mode = inputMode;
        if ("123".equals(mode) || decimalDigits > 0) {
            return Character.isDigit(c);
        }
        if (".,123".equals(mode)) {
            return Character.isDigit(c) || c == '.' || c == ',';
        }
        return true;
    }

    @Override
    void typeChar(char c) {
        if (acceptsChar(c)) {
            insertFromKeyboard(c);
        }
    }

    /** Inserts a character as typed on the keyboard: letters follow the case of the mode, decimals shift. */
    void insertFromKeyboard(char c) {
        if (decimalDigits > 0) {
            if (!Character.isDigit(c)) {
                return;
            }
            String digits = digitsOf(getText()) + c;
            if (digits.length() > getMaxSizeImpl()) {
                return;
            }
            setText(formatShifted(digits));
            return;
        }
        String mode = inputMode;
        if ("123".equals(mode) && "0".equals(getText())) {
            // a number's zero gives way to the typed digit, as leading zeros do in the shifted entry
            setText("");
        }
        if ("ABC".equals(mode)) {
            c = Character.toUpperCase(c);
        } else if ("abc".equals(mode)) {
            c = Character.toLowerCase(c);
        }
        insertChar(c);
    }

    @Override
    void deleteChar() {
        if (decimalDigits > 0) {
            String digits = digitsOf(getText());
            if (digits.length() <= 1) {
                setText("");
            } else {
                setText(formatShifted(digits.substring(0, digits.length() - 1)));
            }
            return;
        }
        super.deleteChar();
    }

    private static String digitsOf(String t) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < t.length(); i++) {
            char ch = t.charAt(i);
            if (Character.isDigit(ch)) {
                sb.append(ch);
            }
        }
        // drop leading zeros
        int i = 0;
        while (i < sb.length() - 1 && sb.charAt(i) == '0') {
            i++;
        }
        return sb.substring(i);
    }

    /** "125" with 2 decimals is "1.25"; "5" is "0.05". */
    private String formatShifted(String digits) {
        int d = decimalDigits;
        StringBuilder sb = new StringBuilder(digits);
        while (sb.length() < d + 1) {
            sb.insert(0, '0');
        }
        sb.insert(sb.length() - d, '.');
        return sb.toString();
    }
}
