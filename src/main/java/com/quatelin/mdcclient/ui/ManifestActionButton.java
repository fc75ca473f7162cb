/*
 * Decides which screen follows a press of the manifest action button, and holds the countdown
 * timers used for no-shows. actionPressed checks the manifest list, the selected stop's position,
 * the selected endpoint and MUW, and for a dropoff the status of its pickup. It returns a screen
 * hint, or null after showing an error alert. The static fields hold the selection from the latest
 * call, so each call overwrites them. ManifestNoShowTimer counts down on its own timer thread and
 * writes the remaining time onto the left container's first button. TimerArrayList finds such a
 * timer by MUW key.
 */
package com.quatelin.mdcclient.ui;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.objects.AddressDO;
import com.quatelin.mdcclient.lib.objects.MUW_RecordManager;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.lib.resources.AlertsText;
import com.quatelin.mdcclient.lib.resources.ButtonText;
import com.quatelin.mdcclient.lib.resources.StringsText;
import com.quatelin.mdcclient.ui.components.containers.LeftContainer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ManifestActionButton {

    /**
     * These static fields are written only by actionPressed and are shared by every caller, so
     * each call replaces the values left by the one before.
     */
    private static AddressDO addressDO;
    private static int pickupStatus;
    private static ManifestUnitOfWorkDO muwDO;
    /**
     * This is reset to null at the start of each actionPressed call, and null is what the method
     * returns on every path that shows an alert.
     */
    private static UIController.ScreenEnum m_ScreenHint = null;


    /**
     * Timer used in handling No Shows.  Each one keeps track of the MUW it's
     * counting for, counts down the minimum no-show wait time once a second
     * and shows the remaining time on the left container's first button.
     */
    public static class ManifestNoShowTimer extends Timer {
        /**
         * This is public so that TimerArrayList can match a timer against a MUW key.
         */
        public ManifestUnitOfWorkDO m_MUW;

        private LeftContainer m_LeftContainer;
        private SimpleDateFormat clockFormat = new SimpleDateFormat("mm:ss");
        private Date timeRemaining;
        /**
         * Starts at the configured minimum no-show wait time and is decremented by the timer
         * thread; isExpired and forceExpire read and write the same field.
         */
        private int m_RemainingSeconds;
        private TickTockTask m_Counter;

        public ManifestNoShowTimer(ManifestUnitOfWorkDO muw,
                LeftContainer leftContainer) {
            m_MUW = muw;
            m_LeftContainer = leftContainer;

            m_RemainingSeconds = MainAnchorPoint.getAnchor().getConfigData().
                    getMinimumNoShowWaitTime();
            m_Counter = new TickTockTask();
            // With a delay of 0, the first tick runs at once, so the button first shows one less
            // than the configured value: a 90-second wait first shows 01:29.
            scheduleAtFixedRate(m_Counter, 0L, 1000L);
        }

        

        public int getSecondsRemaining() {
            return m_RemainingSeconds;
        }

        /**
         * This is true at zero or below, which covers both a natural countdown and a call to
         * forceExpire.
         */
        public boolean isExpired() {
            return !(m_RemainingSeconds > 0);
        }

        /**
         * This only zeroes the count and leaves the task running. On the next tick the count drops
         * to -1, and the <= 0 branch then cancels the task and restores the no-show button.
         */
        public void forceExpire() {
            if (m_RemainingSeconds > 0) {
                m_RemainingSeconds = 0;
            }
        }



        /**
         * This is an inner class, so each tick works on the enclosing timer's count, clock format
         * and left container.
         */
        private class TickTockTask extends TimerTask {

            public void run() {


                //*******************
                // Update the number...
                //*******************
                m_RemainingSeconds--;
                Calendar c = Calendar.getInstance();
                // Clearing first zeroes every other calendar field, and the lenient calendar rolls
                // extra seconds into minutes. For example, 125 seconds becomes 2 minutes 5 seconds
                // and is formatted as 02:05.
                c.clear();
                c.set(Calendar.SECOND, m_RemainingSeconds);
                timeRemaining = c.getTime();
                m_LeftContainer.getButton1().setText(clockFormat.format(
                        timeRemaining));

                // Once the count reaches zero or below, this task is cancelled so no further ticks
                // run. The countdown text is then replaced by the button's default attributes and
                // the no-show label, and the button is repainted.
                if (m_RemainingSeconds <= 0) {
                    this.cancel();

                    m_LeftContainer.getButton1().setDefaultAttributes();
                    m_LeftContainer.getButton1().setText(ButtonText.noShow());
                    m_LeftContainer.getButton1().repaint();
                }
            }
        }
    }

    public static class TimerArrayList extends ArrayList<ManifestNoShowTimer> {


        /**
         * Will look for and return a timer corresponding to the MUWKey.  Will
         * return null if it can't find a timer for that MUW.  Which should
         * be a perfectly common result.
         * @param muwKey
         * @return
         */
        public ManifestNoShowTimer getTimerForMUW(int muwKey) {
            // This is a linear scan that returns the first timer whose MUW key matches, so a later
            // timer for the same key is never returned.
            for (ManifestNoShowTimer timer : this) {
                if (muwKey == timer.m_MUW.getMUWKey()) {
                    return timer;
                }
            }
            return null;
        }
    }

    
    /**
     * Default constructor.  Not instantiable by outside components.
     */
    ManifestActionButton() {
    }

    public static UIController.ScreenEnum actionPressed() {

        m_ScreenHint = null;

        // A missing list or an empty model counts as no manifest being selected, so the method
        // alerts and returns null.
        if (ManifestTable.getInstance().getManifestList() == null ||
                ManifestTable.getInstance().getManifestList().getModel().
                getSize() < 1) {
            // Alert that no manifest is selected.
            UIController.getInstance().showException(AlertsText.error(),
                    StringsText.manifestError());

            //If no manifest is selected do nothing.
            return m_ScreenHint;
        }
        // Each log call is guarded by its category bit, so the message is only built when that
        // category is enabled in the log flags.
        if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_UI) != 0) {
            RMLogger.getInstance().log(ManifestActionButton.class,
                    "Processing action command.",
                    RMLogger.DEBUG_CAT_UI);
        }
        // When the selected MUW's render state equals 8, the record manager removes canceled MUWs
        // from the list, and processing then carries on.
        if (ManifestTable.getInstance().getSelectedMUW() != null
                && ManifestTable.getInstance().getSelectedMUW().getRenderState()
                == 8) {

            if ((RMLogger.getInstance().getLogFlags()
                    & RMLogger.DEBUG_CAT_FLOW) != 0) {
                RMLogger.getInstance().log(ManifestActionButton.class,
                        "Removing manifest from list.",
                        RMLogger.DEBUG_CAT_FLOW);
            }
            // Remove record from list;
            MUW_RecordManager.getInstance().removeCanceledMUWFromManifestList();
        }
        // A stop other than the first one is selected; reject it if the
        // manifest must be performed in order.

        if (ManifestTable.getInstance().getSelectedIndex() > 0) {
            // check order of event
            if (MainAnchorPoint.getAnchor().getConfigData().getLogonResponse().
                    isManifestPerformedInOrder()) {
                if ((RMLogger.getInstance().getLogFlags()
                        & RMLogger.DEBUG_CAT_INFO) != 0) {
                    RMLogger.getInstance().log(ManifestActionButton.class,
                            "Manifest should be performed in order; but it was not.",
                            RMLogger.DEBUG_CAT_INFO);
                }
                // When a stop after the first is selected and the logon response requires
                // manifests in order, the method alerts and returns null.
                UIController.getInstance().showException(AlertsText.error(),
                        StringsText.manifestOrder());


                return m_ScreenHint;
            }
        } else {
            //Alert that action was requested on a Manifest but we could not find the index
            if ((RMLogger.getInstance().getLogFlags()
                    & RMLogger.DEBUG_CAT_INFO) != 0) {
                // This else branch also runs for index 0, the first stop, so that case logs this
                // message too; in every case execution continues.
                RMLogger.getInstance().log(ManifestActionButton.class,
                        "action was pressed on Manifest but could not find selected stop index!",
                        RMLogger.DEBUG_CAT_INFO);
            }

        }




        // The endpoint and MUW are read here, after any removal above, and both must be present
        // for any screen to be chosen.
        addressDO = ManifestTable.getInstance().getSelectedEndPt();
        muwDO = ManifestTable.getInstance().getSelectedMUW();
        if (addressDO == null || muwDO == null) {
            //Alert that no record is selected.
            if ((RMLogger.getInstance().getLogFlags()
                    & RMLogger.DEBUG_CAT_INFO) != 0) {
                RMLogger.getInstance().log(ManifestActionButton.class,
                        "Alerting that no manifest record is selected, so no action is possible.",
                        RMLogger.DEBUG_CAT_INFO);
            }
            UIController.getInstance().showException(AlertsText.error(),
                    StringsText.manifestError());
            return m_ScreenHint;
        }
        // A MUW with no first part, or one performed with a single button, skips the pickup check.
        // It goes to the prompts screen if dropoff or depart prompts exist, and to departure
        // otherwise.
        if (muwDO.isMUWNoPart1() || muwDO.isSingleButtonPerform()) {
            // No separate pickup part, or the MUW is performed with a single button...
            if (muwDO.areDropOffDepartPromptsArePresent()) {
                m_ScreenHint = UIController.ScreenEnum.MUW_PROMPTS;

            } else {
                m_ScreenHint = UIController.ScreenEnum.DEPARTURE;
            }
            return m_ScreenHint;
        }


        if (!addressDO.isPickup()) {

            //===================Is there a dropoff which we
            //should alert the driver to?================
            if (muwDO == null) {
                UIController.getInstance().showException(AlertsText.error(),
                        StringsText.manifestError());
                return m_ScreenHint;

            } else {
                // A dropoff's pickup is the MUW's first address, and that address's status decides
                // whether the action may go on.
                pickupStatus = muwDO.getAddressOneDO().getStatus();
                if ((RMLogger.getInstance().getLogFlags()
                        & RMLogger.DEBUG_CAT_FLOW) != 0) {
                    RMLogger.getInstance().log(ManifestActionButton.class,
                            "This is a dropoff.  Pickup status is " + pickupStatus + ".",
                            RMLogger.DEBUG_CAT_FLOW);
                }
                // Only statuses 2 and 3 let the action proceed; any other value, such as 1, raises
                // the pickup-incomplete alert and returns null.
                if (pickupStatus != 2
                        && pickupStatus != 3) {
                    // alert user pickup not yet 'performed' .. and do not transition
                    // to the ActionList.
                    if ((RMLogger.getInstance().getLogFlags()
                            & RMLogger.DEBUG_CAT_INFO) != 0) {
                        RMLogger.getInstance().log(ManifestActionButton.class,
                                "Alerting that action-list was requested on a dropoff when the pickup has not been completed.",
                                RMLogger.DEBUG_CAT_INFO);
                    }
                    UIController.getInstance().showException(AlertsText.error(),
                            StringsText.pickupIncomplete());
                    return m_ScreenHint;
                }
            }
        }
        if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0) {
            RMLogger.getInstance().log(ManifestActionButton.class,
                    "Transitioning to our ActionList form.",
                    RMLogger.DEBUG_CAT_INFO);
        }

        // Both branches choose GROUP_ARRIVE, so a status of 0 changes only which message is
        // logged.
        if (addressDO.getStatus() == 0) {
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0) {
                RMLogger.getInstance().log(ManifestActionButton.class,
                        "Address/stop hasn't been adultrated with... so try to find the nearest stops.",
                        RMLogger.DEBUG_CAT_INFO);
            }
            
            m_ScreenHint = UIController.ScreenEnum.GROUP_ARRIVE;
        } else {
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0) {
                RMLogger.getInstance().log(ManifestActionButton.class,
                        "Address/stop HAS been adultrated with... so no need to find nearby poinsts.",
                        RMLogger.DEBUG_CAT_INFO);
            }

            m_ScreenHint = UIController.ScreenEnum.GROUP_ARRIVE;

        }

        // Pickups, and dropoffs whose pickup status is 2 or 3, reach this point and return
        // GROUP_ARRIVE.
        return m_ScreenHint;

    }


}
