/*
 * Push-to-talk button that shows the floor state through its background icon. Floor events
 * (floorGranted, floorIdled, floorTaken) and the user's own press and release update
 * isFloorGranted, isPressable and isLocalPressed. setupForRepaint then picks the enabled flag and
 * the icon from those fields. Press and release also drive the shared PTTButtonStateMachine and
 * open or close the microphone, and each floor-granted change is passed on to ESChatBridge.
 */
package com.quatelin.mdcclient.ui.components.buttons;

import com.quatelin.mdcclient.external.ptt.eschat.ESChatBridge;
import com.quatelin.mdcclient.media.MediaManager;
import com.quatelin.mdcclient.ui.TabScreen;
import com.quatelin.mdcclient.ui.UIController;
import com.milalia.eptt.android.service.PTTButtonStateMachine;

public class PTTButton extends LargeButton {

    private boolean isFloorGranted = false;
    private boolean isPressable = true;
    private boolean isLocalPressed = false;
    /**
     * Set by setFloorGranted and setLocalPressed and cleared by setupForRepaint, so each change is
     * applied once; setPressable does not set it.
     */
    private boolean needsRedraw = false;
    private PTTButtonStateMachine pttBSM;

    public PTTButton() {

        // The state machine is fetched once from the bridge and used for every press and release.
        this.pttBSM = ESChatBridge.getInstance().getPTTButtonStateMachine();

        // Clear standard button styles before rendering icon styles
        getStyle().setBgImage(null);
        // Padding and border are cleared on all four styles so the icon alone fills the button.
        getStyle().setPadding(0,0,0,0);
        getStyle().setBorder(null);
        getStyle().setBgImage(UIController.getInstance().getPTTIcon());

        getUnselectedStyle().setBgImage(null);
        getUnselectedStyle().setPadding(0,0,0,0);
        getUnselectedStyle().setBorder(null);
        getUnselectedStyle().setBgImage(UIController.getInstance().getPTTIcon());

        getSelectedStyle().setBgImage(null);
        getSelectedStyle().setPadding(0,0,0,0);
        getSelectedStyle().setBorder(null);
        getSelectedStyle().setBgImage(UIController.getInstance().getPTTIcon());

        getPressedStyle().setBgImage(null);
        getPressedStyle().setPadding(0,0,0,0);
        getPressedStyle().setBorder(null);
        getPressedStyle().setBgImage(UIController.getInstance().getPTTIcon());
    }

    public void floorGranted() {
        this.setEnabled(false);
        getStyle().setBgImage(UIController.getInstance().getReleaseToStopTalkingIcon());
        getUnselectedStyle().setBgImage(UIController.getInstance().getReleaseToStopTalkingIcon());
        // isPressable is set before setFloorGranted triggers the redraw, so the final icon depends
        // on isLocalPressed: pressed gives the release-to-stop icon, and not pressed gives the PTT
        // icon.
        this.setPressable(true);
        this.setFloorGranted(true);
    }

    public void floorIdled() {
        this.setEnabled(true);
        getStyle().setBgImage(UIController.getInstance().getPTTIcon());
        getUnselectedStyle().setBgImage(UIController.getInstance().getPTTIcon());
        this.setPressable(true);
        this.setFloorGranted(false);
        TabScreen.getInstance().getPTTPane().updateFloorText("");
    }

    public void floorRevoked() {
        // Only tells the bridge; the button's fields and icon are left unchanged.
        ESChatBridge.getInstance().setFloorGranted(false);
    }

    public void floorTaken(String callIdTakingFloor) {
        this.setEnabled(false);
        getStyle().setBgImage(UIController.getInstance().getWaitForFloorIcon());
        getUnselectedStyle().setBgImage(UIController.getInstance().getWaitForFloorIcon());
        // Trace with the user not pressing: setPressable(false) does not redraw.
        // setFloorGranted(false) then does, and with isLocalPressed and isPressable both false the
        // button ends enabled with the wait icon.
        this.setPressable(false);
        this.setFloorGranted(false);
        TabScreen.getInstance().getPTTPane().updateFloorText(callIdTakingFloor);
    }

    public void pressed() {
        // super.pressed runs the base Button press handling before the state machine and
        // microphone are engaged.
        super.pressed();
        pttBSM.pressed();
        MediaManager.getInstance().openMicrophone();
        this.setEnabled(true);
        this.setLocalPressed(true);
    }

    public void released() {
        super.released();
        pttBSM.released();
        MediaManager.getInstance().closeMicrophone();
        this.setEnabled(true);
        this.setLocalPressed(false);
    }

    public void setFloorGranted(boolean isFloorGranted) {
        this.isFloorGranted = isFloorGranted;
        this.needsRedraw = true;
        // The redraw runs before the bridge is told, so the icon reflects the new value first.
        this.setupForRepaint();
        this.repaint();
        if (isFloorGranted) {
            ESChatBridge.getInstance().setFloorGranted(true);
        } else {
            ESChatBridge.getInstance().setFloorGranted(false);
        }
    }

    public void setLocalPressed(boolean isLocallyPressed) {
        this.isLocalPressed = isLocallyPressed;
        this.needsRedraw = true;
        this.setupForRepaint();
        this.repaint();
    }

    public void setPressable(boolean isPressable) {
        this.isPressable = isPressable;
        if (isPressable) {
            this.setEnabled(true);
        } else {
            this.setEnabled(false);
        }
        this.setupForRepaint();
        this.repaint();
    }

    /**
     * Only acts when needsRedraw is set. When pressed locally, a granted floor gives enabled with
     * the release icon, not pressable gives disabled with the wait icon, and pressable without a
     * grant changes nothing. When not pressed, pressable gives the PTT icon and otherwise the wait
     * icon, both enabled.
     */
    public void setupForRepaint() {
        if (needsRedraw) {
            needsRedraw = false;
            if (isLocalPressed) {
                if (isFloorGranted) {
                    this.setEnabled(true);
                    getStyle().setBgImage(UIController.getInstance().getReleaseToStopTalkingIcon());
                    getUnselectedStyle().setBgImage(UIController.getInstance().getReleaseToStopTalkingIcon());
                }
                // Pressed locally but the floor could not be granted
                else if (!isPressable) {
                    this.setEnabled(false);
                    getStyle().setBgImage(UIController.getInstance().getWaitForFloorIcon());
                    getUnselectedStyle().setBgImage(UIController.getInstance().getWaitForFloorIcon());
                }
            }
            // Not pressed locally and the floor is free
            else if (isPressable) {
                this.setEnabled(true);
                getStyle().setBgImage(UIController.getInstance().getPTTIcon());
                getUnselectedStyle().setBgImage(UIController.getInstance().getPTTIcon());
            }
            // Not pressed locally and someone else holds the floor
            else {
                this.setEnabled(true);
                getStyle().setBgImage(UIController.getInstance().getWaitForFloorIcon());
                getUnselectedStyle().setBgImage(UIController.getInstance().getWaitForFloorIcon());

            }
        }
    }

    public interface SettingsAdapter {
        public boolean getLockPttButton();
    }
}
