// Stand-in for the LWUIT toolkit's HTMLComponent: shows the text of an HTML body (tags dropped, line
// breaks and paragraphs kept, entities decoded) in the page style.
package com.sun.lwuit.html;

import com.sun.lwuit.Container;
import com.sun.lwuit.TextArea;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.plaf.Style;

public class HTMLComponent extends Container {
    private final Object requestHandler;
    private final TextArea page;

    /** requestHandler would load linked documents; the body text is set directly. */
    public HTMLComponent(Object requestHandler) {
        super(new BorderLayout());
        // Nothing in this stub reads the handler, whereas LWUIT's HTMLComponent fetches linked
        // pages and images through it.
        this.requestHandler = requestHandler;
        page = new TextArea("", 1, 20);
        page.setEditable(false);
        page.setFocusable(false);
        page.setGrowByContent(true);
        addComponent(BorderLayout.CENTER, page);
    }

    public void setPageStyle(Style style) {
        page.setUnselectedStyle(new Style(style));
        setUnselectedStyle(new Style(style));
        repaint();
    }

    public void setBodyText(String html) {
        page.setText(toText(html != null ? html : ""));
        revalidate();
    }

    /**
     * This stub flattens the body to plain text in one read-only TextArea, unlike LWUIT's
     * HTMLComponent, which lays the page out as components with styles, links, forms and images.
     */
    static String toText(String html) {
        String s = html.replaceAll("(?i)<br\\s*/?>", "\n")
                .replaceAll("(?i)</(p|div|h[1-6]|li|tr)\\s*>", "\n")
                .replaceAll("(?i)<li[^>]*>", "- ")
                .replaceAll("(?s)<!--.*?-->", "")
                .replaceAll("(?is)<(script|style)[^>]*>.*?</\\1\\s*>", "")
                .replaceAll("<[^>]*>", "")
                .replaceAll("[ \\t\\x0B\\f\\r]+", " ");
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi > i && semi - i <= 8) {
                String ent = s.substring(i + 1, semi);
                String rep = entity(ent);
                if (rep != null) {
                    out.append(rep);
                    i = semi + 1;
                    continue;
                }
            }
            out.append(c);
            i++;
        }
        return out.toString().replaceAll(" *\n *", "\n").trim();
    }

    private static String entity(String e) {
        switch (e) {
            case "amp":
                return "&";
            case "lt":
                return "<";
            case "gt":
                return ">";
            case "quot":
                return "\"";
            case "apos":
                return "'";
            case "nbsp":
                return " ";
            default:
                if (e.startsWith("#x") || e.startsWith("#X")) {
                    try {
                        return String.valueOf((char) Integer.parseInt(e.substring(2), 16));
                    } catch (NumberFormatException ex) {
                        return null;
                    }
                }
                if (e.startsWith("#")) {
                    try {
                        return String.valueOf((char) Integer.parseInt(e.substring(1)));
                    } catch (NumberFormatException ex) {
                        return null;
                    }
                }
                return null;
        }
    }
}
