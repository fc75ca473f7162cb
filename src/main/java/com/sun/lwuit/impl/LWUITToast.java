/*
 * Puts a dimmed glass pane over a form that leaves an optional highlighted component unshaded and
 * paints a read-only, centred message just below it, or at the top of the form when there is no
 * highlight. The text area lives in a border-layout container only to give it a size: 80% of the
 * shorter display side wide and the form's height tall. The painter draws it by hand at a
 * translated origin. A drag listener keeps a flag that is armed by a drag point in the left fifth
 * of the display and cleared on pointer release. While armed, a drag point far enough right
 * removes the pane.
 */
package com.sun.lwuit.impl;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.Form;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.Painter;
import com.sun.lwuit.TextArea;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.geom.Rectangle;
import com.sun.lwuit.layouts.BorderLayout;

public class LWUITToast {
    public static void showTutorialOverlay(final Component highlightComponent, final Form f, String message) {

        // The "Label" UIID, no focus and no editing make the text area act as a plain multi-line
        // label.
        final TextArea ui = new TextArea(message, 30, 30);
        ui.setGrowByContent(false);
        ui.setUIID("Label");
        ui.setFocusable(false);
        ui.setEditable(false);
        ui.getUnselectedStyle().setAlignment(Component.CENTER);

        final Container t = new Container(new BorderLayout());
        // The shorter side is used so the text width fits in both portrait and landscape.
        final int width = java.lang.Math.min(Display.getInstance().getDisplayWidth(), Display.getInstance().getDisplayHeight());
        // Integer division happens first: a width of 480 gives 48 * 8 = 384 pixels.
        t.setWidth(width / 10 * 8);
        t.setHeight(f.getHeight());
        t.addComponent(BorderLayout.CENTER, ui);

        ui.setWidth(t.getWidth());

        ui.setHeight(t.getHeight());

        f.setGlassPane(new Painter() {

            public void paint(Graphics g, Rectangle rect) {
                // Alpha 190 over black gives a translucent dark shade; it is reset to 255 after
                // the text is painted.
                g.setAlpha(190);
                g.setColor(0);
                int y = 0;
                int h = 0;
                // With no highlight, y and h stay 0, so the text is painted from the top of the
                // form.
                if(highlightComponent != null) {
                    // The four rectangles below tile the form around the component's absolute
                    // bounds, so only the component itself stays unshaded.
                    int x = highlightComponent.getAbsoluteX();
                    y = highlightComponent.getAbsoluteY();
                    int w = highlightComponent.getWidth();
                    h = highlightComponent.getHeight();

                    // over the top
                    g.fillRect(0, 0, f.getWidth(), y);

                    // under the component
                    g.fillRect(0, y + h, f.getWidth(), f.getHeight() - (y + h));

                    // to the left of the component
                    g.fillRect(0, y, x, h);

                    // to the right of the component
                    g.fillRect(x + w, y, f.getWidth() - (x + w), h);
                } else {
                    // the whole form
                    g.fillRect(0, 0, f.getWidth(), f.getHeight());
                }

                // Centres the text on the display width: a 480 display with a 384 text area gives
                // 240 - 192 = 48.
                int tx = Display.getInstance().getDisplayWidth() / 2 - ui.getWidth() / 2;
                int ty = y + h;
                g.translate(tx, ty);
                ui.paintComponent(g);
                g.setAlpha(255);
                // The translation is undone so later glass-pane painting is not offset.
                g.translate(-tx, -ty);
            }
        });

        f.scrollComponentToVisible(highlightComponent);
        // a drag starting near the left edge and reaching near the right edge dismisses the overlay
        f.addPointerDraggedListener(new ActionListener() {
            // Armed by a drag in the left fifth of the display; the one-shot release listener
            // clears it when the gesture ends.
            boolean triggered;
            public void actionPerformed(ActionEvent evt) {
                int x = evt.getX();
                if(triggered){
                    // The limit uses the shorter display side: with width 480 the pane goes once x
                    // passes 480 - 96 = 384.
                    if(width - width / 5 < x) {
                        f.setGlassPane(null);
                    }
                }
                    else if(x < Display.getInstance().getDisplayWidth() / 5) {
                    triggered = true;
                    // This is only added while the flag is not yet set, and it removes itself, so
                    // at most one is active per gesture.
                    f.addPointerReleasedListener(new ActionListener() {
                        public void actionPerformed(ActionEvent evt) {
                            triggered = false;
                            f.removePointerReleasedListener(this);
                        }
                    });
                }
            }
        });
    }
}
