/*
 * Bridges manifest stops to an external fixed-route payment app through Android intents, and turns
 * fare counts returned from that app into a depart event sent to the server.
 * sendCustomerTransaction starts the payment activity with route and location JSON, and sends the
 * route name to its service once. closePayDriver either broadcasts a return after an optional
 * delay or sends the stop directly. processTickerValues adds ticker counts into the configured
 * drop-off prompts and queues the message through sendMuw. Static flags, shared by every instance,
 * decide whether the activity is launched again.
 */
package com.quatelin.mdcclient.rmpay;

import android.content.Intent;
import android.os.Bundle;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.anchor.RMMobileActivity;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.framework.listitem.PromptsListItem;
import com.quatelin.mdcclient.gps.process.GPSManager;
import com.quatelin.mdcclient.lib.interfaces.NotifyOthers;
import com.quatelin.mdcclient.lib.objects.MUW_RecordManager;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.lib.objects.Run;
import com.quatelin.mdcclient.lib.utils.AppClock;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.protocol.messages.ManifestActionMessage;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;
import com.quatelin.mdcclient.protocol.sections.EventTimeInfo;
import com.quatelin.mdcclient.protocol.sections.GPSInfo;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;
import com.quatelin.mdcclient.protocol.sections.ManifestUnitOfWorkEvent;
import com.quatelin.mdcclient.ui.ManifestTable;
import com.quatelin.paymodels.GsonProvider;
import com.quatelin.paymodels.models.fixedroute.FareTicker;
import com.quatelin.paymodels.models.fixedroute.LocationDTO;
import com.quatelin.paymodels.models.fixedroute.RouteDTO;

import java.util.ArrayList;
import java.util.Date;

public class NotifyRMPayFixed extends NotifyRMPay implements NotifyOthers {

    /**
     * True from the moment the payment activity is started until closePayDriver's timer thread or
     * forceLaunch clears it; while set, sendCustomerTransaction does not start the activity again.
     */
    public static boolean isRMDPLaunched = false;
    /**
     * Set by initialize so the activity is started from there at most once per process.
     */
    private static boolean mLaunchedBefore = false;
    /**
     * Static, so the route name reaches the payment service once per process, not once per stop.
     */
    private static boolean isRouteSent = false;

    /**
     * Used by the static methods only to have an instance to pass to the logger as context.
     */
    private NotifyRMPayFixed() {
        //protect from creating from empty constructor
    }

    public NotifyRMPayFixed(MUW_RecordManager oMgr) {
        super(oMgr);
    }

    @Override
    public void sendCustomerTransaction(Object muw) {
        // The cast happens before the null check; a null argument simply stays null.
        ManifestUnitOfWorkDO currMuw = (ManifestUnitOfWorkDO) muw;
        if (!isRMDPLaunched) {
            getLogger().f(this, "Sending MUW payment type and amount");
            Intent intent = new Intent("com.quatelin.payment.action.FIXED_ACTIVITY_START");
            Bundle bundle = new Bundle();

            ArrayList<RouteDTO> routes = new ArrayList<>();
            ArrayList<LocationDTO> locations = new ArrayList<>();

            // With a null MUW the activity is still started, but with no route or location extras.
            if(muw != null) {
                routes.add(getRouteDTO(currMuw));
                String json = GsonProvider.getGson().toJson(routes);
                bundle.putString("Pay Data", json);

                locations.add(getLocationDTO(currMuw));
                String json2 = GsonProvider.getGson().toJson(locations);
                bundle.putString("MUW Data", json2);
                intent.putExtras(bundle);
            }

            // The same version string is sent by initialize; the two launches must agree.
            intent.putExtra("version", "1.5.2");
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            // The request code lets RMMobileActivity tell this result apart from others.
            MainAnchorPoint.getAnchor().getRMMobileActivity().startActivityForResult(intent, RMMobileActivity.RMPAY_FIXED_REQUEST_CODE);
            isRMDPLaunched = true;
        }

        // the route is sent only once
        if(!isRouteSent && currMuw != null) {
            // Checked separately from the launch flag, so the route is sent even when the activity
            // is already running.
            sendRoute(currMuw.getAddressTwoDO().getRouteName());
            isRouteSent = true;
        }
    }

    public static void closePayDriver(final ManifestUnitOfWorkDO muw) {

        // Zero means no delay in normal mode; testing mode waits 10000 ms before the return
        // broadcast.
        int timer = 0;
        if (MainAnchorPoint.getAnchor().getConfigData().isTestingMode()) {
            timer = 10000;
        }

        if (isRMDPLaunched) {
            final int time = timer;
            final Thread fixedResponseTimeout;
            // Runs on its own thread so the sleep does not block the caller; the flag is reset
            // only after the broadcast succeeds.
            Runnable timerRunnable = () -> {
            try {
                Thread.sleep(time);
                RMLogger.getInstance().f(new NotifyRMPayFixed(), "closing pay driver fixed, timer: " + time);

                Intent intent = new Intent("RETURN_TO_RMMOBILE");
                // The stop's common name is used as the ride reference so the payment app can
                // match the return to the ride.
                intent.putExtra(
                        "RMMobile.rideReferenceID",
                        muw.getAddressTwoDO().getCommonName());
                MainAnchorPoint.getAnchor().getRMMobileActivity().sendBroadcast(intent);

                isRMDPLaunched = false;
            } catch (Exception e1) {
                RMLogger.getInstance().e(new NotifyRMPayFixed(), "failed to sleep for the time given: "
                        + UsefulTools.getExceptionStackTrace(e1));
            }
        };
        fixedResponseTimeout = new Thread(timerRunnable);
        fixedResponseTimeout.start();
        } else {
            try {
                // No payment activity is open, so the stop is reported at once, with sendMuw
                // choosing the event time.
                sendMuw(muw, null);
            } catch (Exception e) {
                RMLogger.getInstance().e(new NotifyRMPayFixed(), "sending muw has failed: "
                        + UsefulTools.getExceptionStackTrace(e));
            }
        }
    }

    public static void forceLaunch() {
        // Clearing the flag makes the next sendCustomerTransaction start the payment activity
        // again.
        isRMDPLaunched = false;
    }

    private RouteDTO getRouteDTO(ManifestUnitOfWorkDO muw) {

        RouteDTO route = new RouteDTO();

        if(muw == null) {
            getLogger().i(this, "muw is null");
            route = null;
        }
        else {

            // The run is looked up by the MUW's run id and supplies the last stop name and both id
            // fields.
            Run run = MUW_RecordManager.getInstance().getListOfRuns().get(muw.getRunId());

            String routename = muw.getAddressTwoDO().getRouteName();

            // Example: "Main St (North) & 5th" becomes "Main_St__North___5th", then
            // "Main_St_North_5th", then "main_st_north_5th".
            routename = routename.replaceAll("[ ,()&]", "_")
                    .replaceAll("(_)+", "_")
                    .toLowerCase();

            // Example: "Loop (A)" normalizes to "loop_a_", and this step trims it to "loop_a".
            if (routename.substring(routename.length() - 1).equals("_")) {
                routename = routename.substring(0, routename.length() - 1);
            }

            // After collapsing runs, at most one underscore can lead, so a single character is
            // removed.
            if (routename.substring(0, 1).equals("_")) {
                routename = routename.substring(1);
            }

            route.setRouteName(routename);
            route.setDeviceId(MainAnchorPoint.getAnchor().getConfigData().getDeviceID());
            route.setCurrentStopName(muw.getAddressTwoDO().getCommonName());
            route.setLastStopName(run.getLastStopName());
            route.setRouteId(run.getRunId());
            route.setTimestamp(Long.toString(AppClock.getCurrentMiliseconds()));
            // Route id and last stop id both take the run id.
            route.setLastStopId(run.getRunId());

            getLogger().i(this, "Sending out a payment muwList: " + route.toString());
        }
        return route;
    }

    public void sendRoute(String routeName) {
        Intent intent = new Intent();
        intent.putExtra("command", "manifest route");
        intent.putExtra("RMMobile.routeName", routeName);
        intent.setAction("KEY_TARGET_ACTION");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // The service class is addressed inside the package named by the inherited currentFlavor
        // field.
        intent.setClassName(currentFlavor, "com.quatelin.payment.util.CustomerService");
        MainAnchorPoint.getAnchor().getRMMobileActivity().getApplicationContext().startService(intent);
    }

    private LocationDTO getLocationDTO(ManifestUnitOfWorkDO muw) {

        LocationDTO location = new LocationDTO();

        if(muw == null) {
            getLogger().i(this, "muw is null");
            location = null;
        }
        else {
            // When no AVL fix exists, latitude and longitude are left at the DTO's defaults.
            GPSInfo gpsInfo =  GPSManager.getInstance().getLastAVL();

            if(gpsInfo != null) {
                location.setLatitude(gpsInfo.getLatitude());
                location.setLongitude(gpsInfo.getLongitude());
            }

            // The stop id is the MUW id, not a location code.
            location.setStopId(muw.getId());
            location.setStopName(muw.getAddressTwoDO().getCommonName());
        }

        RMLogger.getInstance().i(this, "sending LocationDTO: " + location.toString());
        return location;
    }

    public void initialize() {
        // Runs only when that config flag is on, and only the first time in the process.
        if (MainAnchorPoint.getAnchor().getConfigData().isHHVEnabled() && !mLaunchedBefore) {
            Intent launchPayDriver = new Intent("com.quatelin.payment.action.FIXED_ACTIVITY_START");
            launchPayDriver.putExtra("version", "1.5.2");
            launchPayDriver.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            MainAnchorPoint.getAnchor().getRMMobileActivity().startActivityForResult(launchPayDriver, RMMobileActivity.RMPAY_FIXED_REQUEST_CODE);
            mLaunchedBefore = true;
        }
    }

    public static void processTickerValues(ArrayList<FareTicker> tickers) {
        // Fare counts are applied to whichever MUW is currently selected in the manifest table.
        ManifestUnitOfWorkDO muw = ManifestTable.getInstance().getSelectedMUW();
        NotifyRMPayFixed payFixed = new NotifyRMPayFixed();
        try {
            String promptString = muw.getDropOffDepartPromptsString();
            RMLogger.getInstance().f(payFixed, "prompt string: " + muw.getDropOffDepartPromptsString());
            // The prompt string holds the integer keys of the drop-off prompts; each key is looked
            // up in the config prompt map.
            String[] listOfKeys = StringHelpers.splitInteger(promptString);
            PromptsListItem promptsListItem;
            ArrayList<PromptsListItem> promptList = new ArrayList<>();

            for (String key : listOfKeys) {

                RMLogger.getInstance().f(payFixed, "adding count for key: " + key);
                promptsListItem = MainAnchorPoint.getAnchor().getConfigData().getConfigPromptFromMap(Integer.parseInt(key));
                if (promptsListItem == null) {
                    RMLogger.getInstance().w(new NotifyRMPayFixed(), "promptsListItem is null!");
                } else {

                    // Empty entries start at "0" so the count can be parsed and added below.
                    if (promptsListItem.getPromptEnteredValue() == null
                            || promptsListItem.getPromptEnteredValue().equals("")) {

                        promptsListItem.setPromptEnteredValue("0");
                    }

                    // Every ticker is checked, so several tickers with the same alias add up;
                    // prevValue is re-read each time.
                    for (FareTicker ticker : tickers) {
                        if (promptsListItem.getValue().equals(ticker.getFareNameAlias())) {

                            RMLogger.getInstance().f(payFixed, "found a match for fare ticker " + ticker.getName()
                                    + " with alias " + ticker.getFareNameAlias()
                                    + " as " + promptsListItem.getValue()
                                    + " and ticker count " + ticker.getCount());

                            // Example: entered "2" and ticker count 3 give "5", written to both
                            // the local item and the map entry.
                            int prevValue = Integer.parseInt(promptsListItem.getPromptEnteredValue());
                            promptsListItem.setPromptEnteredValue(Integer.toString(ticker.getCount() + prevValue));
                            MainAnchorPoint.getAnchor().getConfigData().getConfigPromptFromMap(Integer.parseInt(key)).setPromptEnteredValue(Integer.toString(ticker.getCount() + prevValue));
                        }
                    }
                    // Prompts with no matching ticker are still sent, carrying their entered or
                    // "0" value.
                    promptList.add(promptsListItem);
                }
            }

            Date date;
            // Server-synced time is preferred; otherwise the device clock is used.
            if (MainAnchorPoint.getAnchor().isTimeSynchronizedWithServer()) {
                date = new Date(AppClock.getCurrentMiliseconds());
            } else {
                date = new Date();
            }

            EventTimeInfo oEventTimeInfo = new EventTimeInfo(date, MainAnchorPoint.getAnchor()
                    .getLastOdometerString());

            muw.setCompletedPromptListItems(promptList.toArray(new PromptsListItem[promptList.size()]));
            muw.setEventKind(ManifestUnitOfWorkEvent.EVENT_KIND_DEPART);
            // The stop is marked as departed with status 2, stamped with the same event time the
            // message carries.
            muw.getAddressTwoDO().setStatus(2);
            muw.getAddressTwoDO().setStopTime(oEventTimeInfo.getEventTimeAsRawStopTime());
            muw.getAddressTwoDO().setPerformedTime();

            muw = sendMuw(muw, oEventTimeInfo);

            MUW_RecordManager.getInstance().addMUW(muw);
            // Prompt values are cleared only after a successful send, so the next stop starts from
            // empty counts.
            MainAnchorPoint.getAnchor().getConfigData().clearPromptsMapValues();

        } catch (Exception e) {

           // Any failure in the steps above ends here; the MUW is then neither queued nor
           // re-recorded.
           RMLogger.getInstance().e(payFixed, "Oh nuts: " + UsefulTools.getExceptionStackTrace(e));
        }
    }

    private static ManifestUnitOfWorkDO sendMuw(ManifestUnitOfWorkDO muw, EventTimeInfo eventTimeInfo) throws Exception {
        // A null time means the caller has no event time, so one is built the same way
        // processTickerValues builds it.
        if (eventTimeInfo == null) {
            Date date;
            if (MainAnchorPoint.getAnchor().isTimeSynchronizedWithServer()) {
                date = new Date(AppClock.getCurrentMiliseconds());
            } else {
                date = new Date();
            }

            eventTimeInfo = new EventTimeInfo(date, MainAnchorPoint.getAnchor().getLastOdometerString());
        }
        ManifestUnitOfWorkEvent oMUWEventInfo = new ManifestUnitOfWorkEvent(
                muw.m_MUWkind,
                muw.getId(),
                muw.getEventKind(),
                "",
                "",
                "",
                "",
                "",
                "",
                muw.getCompletedPromptListItems());

        // A drop-off, meaning not a pickup, is flagged as the second manifest line.
        oMUWEventInfo.setPertainsToSecondManifestLine(!muw.getAddressTwoDO().isPickup());
        oMUWEventInfo.setEventContext(muw.getContextAsString());

        String deviceId = MainAnchorPoint.getAnchor().getConfigData().getDeviceID();
        EventTimeInfo autoArriveEvent = muw.getAddressTwoDO().getAutoArriveEvent();

        // Each message takes the next message tag from MessageFormatter, along with the
        // auto-arrive event and the latest GPS.
        ManifestActionMessage oManifestActionMsg =
                new ManifestActionMessage(
                        new HeaderInfo(deviceId,
                                MessageFormatter.MANIFESTACTIONMSG,
                                MessageFormatter.getNextMessageTag(),
                                true),
                        eventTimeInfo,
                        autoArriveEvent,
                        oMUWEventInfo,
                        GPSManager.getLatestGPS());

        MainAnchorPoint.getAnchor().getOutboundMsgMgr().enqueueOutboundMsg(oManifestActionMsg, false);
        // The same MUW object is returned so processTickerValues can record it.
        return muw;
    }
}
