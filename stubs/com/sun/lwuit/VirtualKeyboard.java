// Stand-in for the LWUIT toolkit's VirtualKeyboard (with this fork's hint, layouts, maximum length and
// default text): an on-screen keyboard dialog bound to text fields. Each input mode is a table of key
// rows; "$Delete$", "$Clear$", "$Space$", "$Shift$", "$Mode$" and "$OK$" are special keys.
package com.sun.lwuit;

import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.layouts.GridLayout;

import java.util.Hashtable;
import java.util.Map;
import java.util.WeakHashMap;

public class VirtualKeyboard extends Dialog {
    private static final String DELETE = "$Delete$";
    private static final String CLEAR = "$Clear$";
    private static final String SPACE = "$Space$";
    private static final String SHIFT = "$Shift$";
    private static final String MODE = "$Mode$";
    private static final String OK = "$OK$";

    /** Digits with clear and delete. */
    public static final String[][] Z_NUMBERS = {
        {"1", "2", "3"},
        {"4", "5", "6"},
        {"7", "8", "9"},
        {CLEAR, "0", DELETE},
        {OK}
    };

    /** Hexadecimal digits. */
    public static final String[][] HEX_NUMBERS = {
        {"1", "2", "3", "A"},
        {"4", "5", "6", "B"},
        {"7", "8", "9", "C"},
        {"D", "0", "E", "F"},
        {CLEAR, DELETE, OK}
    };

    /** Letters. */
    public static final String[][] CUSTOM_QWERTY = {
        {"q", "w", "e", "r", "t", "y", "u", "i", "o", "p"},
        {"a", "s", "d", "f", "g", "h", "j", "k", "l"},
        {SHIFT, "z", "x", "c", "v", "b", "n", "m", DELETE},
        {MODE, SPACE, OK}
    };

    /** Digits and symbols. */
    public static final String[][] CUSTOM_NUMBERS = {
        {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"},
        {"-", "/", ":", ";", "(", ")", "$", "&", "@", "\""},
        {".", ",", "?", "!", "'", "#", "%", DELETE},
        {MODE, SPACE, OK}
    };

    private static final Map<TextArea, VirtualKeyboard> BINDINGS = new WeakHashMap<>();

    private final Hashtable<String, String[][]> modes = new Hashtable<>();
    private String[] modeOrder = new String[0];
    private int modeIndex;
    private int maxNum;
    private String defaultInput;
    private boolean shift;
    private TextArea field;

    public VirtualKeyboard(String hint) {
        super(hint);
        setLayout(new BoxLayout(BoxLayout.Y_AXIS));
    }

    String defaultUIID() {
        return "VKB";
    }

    public static void bindVirtualKeyboard(TextArea t, VirtualKeyboard vkb) {
        synchronized (BINDINGS) {
            BINDINGS.put(t, vkb);
        }
    }

    static VirtualKeyboard getBound(TextArea t) {
        synchronized (BINDINGS) {
            return BINDINGS.get(t);
        }
    }

    public void addInputMode(String name, String[][] layout) {
        modes.put(name, layout);
    }

    public void setInputModeOrder(String[] order) {
        modeOrder = order != null ? order.clone() : new String[0];
        modeIndex = 0;
    }

    /** The most characters the keyboard types into the field. */
    public void setMaxNum(int maxNum) {
        this.maxNum = maxNum;
    }

    /** Text put into an empty field when the keyboard opens. */
    public void setDefault(String defaultInput) {
        this.defaultInput = defaultInput;
    }

    private String[][] currentLayout() {
        if (modeOrder.length > 0 && modes.containsKey(modeOrder[modeIndex % modeOrder.length])) {
            return modes.get(modeOrder[modeIndex % modeOrder.length]);
        }
        if (!modes.isEmpty()) {
            return modes.values().iterator().next();
        }
        return CUSTOM_QWERTY;
    }

    /** Builds the keys of the current mode and shows the keyboard at the bottom for the field. */
    void showFor(TextArea t) {
        field = t;
        if (defaultInput != null && t.getText().length() == 0) {
            t.setText(defaultInput);
        }
        buildKeys();
        showPacked(BorderLayout.SOUTH, false);
    }

    private void buildKeys() {
        removeAll();
        for (String[] row : currentLayout()) {
            Container r = new Container(new GridLayout(1, row.length));
            for (final String key : row) {
                Button b = new Button(labelOf(key));
                b.setUIID("VKBButton");
                b.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        press(key);
                    }
                });
                r.addComponent(b);
            }
            addComponent(r);
        }
    }

    private String labelOf(String key) {
        if (DELETE.equals(key)) {
            return "Del";
        } else if (CLEAR.equals(key)) {
            return "Clear";
        } else if (SPACE.equals(key)) {
            return "Space";
        } else if (SHIFT.equals(key)) {
            return shift ? "SHIFT" : "Shift";
        } else if (MODE.equals(key)) {
            return modeOrder.length > 1 ? modeOrder[(modeIndex + 1) % modeOrder.length] : "Mode";
        } else if (OK.equals(key)) {
            return "OK";
        }
        return shift ? key.toUpperCase() : key;
    }

    private void press(String key) {
        TextArea t = field;
        if (t == null) {
            return;
        }
        if (DELETE.equals(key)) {
            t.deleteChar();
        } else if (CLEAR.equals(key)) {
            t.clearText();
        } else if (OK.equals(key)) {
            dispose();
        } else if (SHIFT.equals(key)) {
            shift = !shift;
            buildKeys();
        } else if (MODE.equals(key)) {
            if (modeOrder.length > 0) {
                modeIndex = (modeIndex + 1) % modeOrder.length;
            }
            buildKeys();
        } else {
            String s = SPACE.equals(key) ? " " : (shift ? key.toUpperCase() : key);
            for (int i = 0; i < s.length(); i++) {
                if (maxNum > 0 && t.getText().length() >= maxNum) {
                    break;
                }
                if (t instanceof TextField) {
                    ((TextField) t).insertFromKeyboard(s.charAt(i));
                } else {
                    t.insertChar(s.charAt(i));
                }
            }
        }
    }

    /** Typed keys go on to the field being edited. */
    @Override
    void handleKey(int code, boolean press) {
        TextArea t = field;
        Form f = t != null ? t.getComponentForm() : null;
        if (f != null && f != this) {
            f.handleKey(code, press);
        }
    }
}
