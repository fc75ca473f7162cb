// Stand-in for the LWUIT toolkit's UIManager: holds the installed theme properties, gives theme
// constants, and builds the starting style of each UIID.
package com.sun.lwuit.plaf;

import com.sun.lwuit.Component;

import java.util.Hashtable;

public class UIManager {
    private static final UIManager INSTANCE = new UIManager();

    private final Hashtable<String, Object> themeProps = new Hashtable<>();

    private UIManager() {
    }

    public static UIManager getInstance() {
        return INSTANCE;
    }

    /**
     * Installs theme properties. Keys are "@constantName" for theme constants and "UIID.fgColor",
     * "UIID.bgColor" (hex strings) and "UIID.transparency" (decimal) for component styles.
     */
    public synchronized void setThemeProps(Hashtable themeProps) {
        this.themeProps.clear();
        for (Object key : themeProps.keySet()) {
            this.themeProps.put(String.valueOf(key), themeProps.get(key));
        }
    }

    /** The theme constant named name, or def when the theme does not define it. */
    public synchronized String getThemeConstant(String name, String def) {
        Object value = themeProps.get("@" + name);
        return value != null ? value.toString() : def;
    }

    /** A new style for a component with the given UIID: the built-in look, then the theme's entries. */
    public synchronized Style getComponentStyle(String uiid) {
        Style s = new Style();
        if ("Form".equals(uiid) || "Dialog".equals(uiid) || "VKB".equals(uiid) || "Title".equals(uiid)) {
            s.setBgTransparency(255);
            s.setBgColor("Form".equals(uiid) ? 0xffffff : ("Title".equals(uiid) ? 0x303040 : 0xeeeeee));
            if ("Title".equals(uiid)) {
                s.setFgColor(0xffffff);
                s.setAlignment(Component.CENTER);
            }
            if ("Dialog".equals(uiid) || "VKB".equals(uiid)) {
                s.setBorder(Border.createLineBorder(2));
            }
        } else if ("Button".equals(uiid) || "CheckBox".equals(uiid) || "RadioButton".equals(uiid)
                || "Tab".equals(uiid) || "VKBButton".equals(uiid)) {
            s.setBgTransparency(255);
            s.setBgColor(0xdddddd);
            s.setBorder(Border.createLineBorder(1));
            s.setPadding(4, 4, 4, 4);
            if (!"CheckBox".equals(uiid) && !"RadioButton".equals(uiid)) {
                s.setAlignment(Component.CENTER);
            }
        } else if ("TextArea".equals(uiid) || "TextField".equals(uiid) || "ComboBox".equals(uiid)) {
            s.setBgTransparency(255);
            s.setBgColor(0xffffff);
            s.setBorder(Border.createLineBorder(1));
        }
        applyTheme(s, uiid);
        return s;
    }

    /** Applies the installed theme's entries for uiid to s. */
    public synchronized void applyTheme(Style s, String uiid) {
        Object fg = themeProps.get(uiid + ".fgColor");
        if (fg != null) {
            s.setFgColor(Integer.parseInt(fg.toString(), 16));
        }
        Object bg = themeProps.get(uiid + ".bgColor");
        if (bg != null) {
            s.setBgColor(Integer.parseInt(bg.toString(), 16));
        }
        Object tr = themeProps.get(uiid + ".transparency");
        if (tr != null) {
            s.setBgTransparency(Integer.parseInt(tr.toString()));
        }
    }
}
