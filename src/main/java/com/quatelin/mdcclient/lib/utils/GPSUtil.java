/*
 * Tracks when a GPS fix enters or leaves the geofield around manifest unit-of-work addresses. It
 * uses a caller-owned map, keyed by MUW key, as state shared between two calls.
 * processGeofieldEntry walks the ordered active endpoints and adds a timestamped EventTimeInfo for
 * each endpoint whose radius holds the fix. processGeofieldExit walks the keys already in that
 * map, removes the keys whose addresses the fix has left, and returns them. Exit can only report
 * keys that entry or another caller put in the map first. Coordinates and radii are parsed from
 * strings, and parse failures are logged under the target-analysis debug flag rather than thrown.
 */
package com.quatelin.mdcclient.lib.utils;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.gps.process.GPSEvent;
import com.quatelin.mdcclient.lib.objects.AddressDO;
import com.quatelin.mdcclient.lib.objects.MUW_RecordManager;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.protocol.sections.EventTimeInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Contains methods to help deal GPS / Geofield calculations
 */

public class GPSUtil {

    /**
     * Records geofield entries for the given fix into autoEventMap, which the caller owns and must
     * pass again to processGeofieldExit; a null event returns at once and leaves the map
     * unchanged.
     */
    public static void processGeofieldEntry(GPSEvent gpsEvent, Map<Integer, EventTimeInfo> autoEventMap) {
        // Start time for the elapsed-milliseconds figure in the closing debug log.
        Date processStart = new Date();
        int foundCount = 0;
        if (gpsEvent == null) {
            return;
        }
        // The manager returns untyped elements, so each one is cast to AddressDO; a non-AddressDO
        // element would throw ClassCastException, which the general catch logs before moving to
        // the next endpoint.
        for (Object activeEndPoint : MUW_RecordManager.getInstance().getOrderedActiveEndPoints()) {
            AddressDO addressDO = (AddressDO) activeEndPoint;
            Double gpsLat, gpsLong, radius, muwLat, muwLong;
            // Reset per endpoint so that no values carry over from the previous iteration.
            gpsLat = gpsLong = radius = muwLat = muwLong = null;
            boolean metric = false;
            try {
                ManifestUnitOfWorkDO muw = MUW_RecordManager.getInstance().getMUW(addressDO.getMUWkey());
                // kinds 1 and 3 are not checked for geofield entry
                if (muw == null || muw.getMUWKindInt() == 1 || muw.getMUWKindInt() == 3) {
                    continue;
                }
                try {
                    // The fix is parsed again for each endpoint. A bad value returns from the
                    // whole method, so entries added for earlier endpoints stay in the map and the
                    // timing log is skipped.
                    gpsLat = Double.parseDouble(gpsEvent.getGPSInfo().getLatitude());
                    gpsLong = Double.parseDouble(gpsEvent.getGPSInfo().getLongitude());
                    metric = MainAnchorPoint.getAnchor().getConfigData().isMetric();
                } catch (NumberFormatException nfe) {
                    // If this happens, we have a bad data feed from the GPS
                    if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_TARGET_ANALYSIS) != 0)
                        RMLogger.getInstance().log(GPSUtil.class, "Bad GPS data sent to " + GPSUtil.class + " when testing geofield exit.", RMLogger.DEBUG_CAT_TARGET_ANALYSIS);
                    return;
                }

                // A parse failure here lands in the outer NumberFormatException catch, which skips
                // only this endpoint; a null string makes parseDouble throw NullPointerException,
                // which the general catch handles.
                muwLat = Double.parseDouble(addressDO.getLatitude());
                muwLong = Double.parseDouble(addressDO.getLongitude());
                radius = Double.parseDouble(addressDO.getRadius());
                // An existing key is never overwritten, so the stored time stays that of the first
                // in-range fix; later in-range fixes for the same key change nothing.
                if (MathFunctions.isTargetInRange(gpsLat, gpsLong, muwLat, muwLong, radius, metric)
                        && !autoEventMap.containsKey(addressDO.getMUWkey())) {
                    // When synchronized, the server-aligned AppClock time is used; otherwise the
                    // device clock is used.
                    if (MainAnchorPoint.getAnchor().isTimeSynchronizedWithServer()) {
                        autoEventMap.put(addressDO.getMUWkey(), new EventTimeInfo(new Date(AppClock.getCurrentMiliseconds())));
                    } else {
                        autoEventMap.put(addressDO.getMUWkey(), new EventTimeInfo(new Date()));
                    }
                    // Counts only keys newly added by this call, not keys already in the map.
                    foundCount += 1;
                }
            } catch (NumberFormatException nfe) {
                if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_TARGET_ANALYSIS) != 0)
                    RMLogger.getInstance().log(GPSUtil.class, "Parsing one of the values necessary to determine auto arrive geofield entry failed (radius/lat/long was not available).\n" + UsefulTools.getExceptionStackTrace(nfe), RMLogger.DEBUG_CAT_TARGET_ANALYSIS);
            } catch (Exception e) {
                if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_TARGET_ANALYSIS) != 0)
                    RMLogger.getInstance().log(GPSUtil.class, "Unknown failure when processing GPS update against MUW for target radius entry.\n" + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_TARGET_ANALYSIS);
            }
        }
        Date processEnd = new Date();

        // For example, a 12 ms run with 2 new keys logs "completed in: 12ms" and "found 2
        // matches".
        if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_TARGET_ANALYSIS) != 0)
            RMLogger.getInstance().log(GPSUtil.class, "AutoArrive check for GPS event completed in: " + (processEnd.getTime() - processStart.getTime()) + "ms \n found " + foundCount + " match" + ((foundCount > 1) ? "es" : ""), RMLogger.DEBUG_CAT_TARGET_ANALYSIS);
    }


    /**
     * Returns the MUW keys that are removed from autoEventMap because the fix has left both
     * addresses. Returns null when the fix can't be read, so callers must handle null as well as
     * an empty list.
     */
    public static List<Integer> processGeofieldExit(GPSEvent gpsEvent, Map<Integer, EventTimeInfo> autoEventMap) {
        // Stays empty when nothing departs; only the removal step below adds to it.
        ArrayList<Integer> autoDepartList = new ArrayList<>();
        // walk all of the current auto arrive targets in the map and see if we
        // should remove them (over a copy, since entries are removed on the way)
        for (Integer muwEntry : new ArrayList<>(autoEventMap.keySet())) {
            try {
                ManifestUnitOfWorkDO muw = MUW_RecordManager.getInstance().getMUW(muwEntry);
                // An unknown MUW is skipped but keeps its map entry, so it is checked again on the
                // next fix.
                if (muw == null) {
                    continue;
                }
                AddressDO addr1 = muw.getAddressOneDO();
                AddressDO addr2 = muw.getAddressTwoDO();

                Double gpsLat, gpsLong, addr1Lat, addr1Long, addr2Lat, addr2Long, addr1Radius, addr2Radius;
                gpsLat = gpsLong = addr1Lat = addr1Long = addr2Lat = addr2Long = addr1Radius = addr2Radius = null;
                boolean metric = false, addr1OutOfRange, addr2OutOfRange;
                addr1OutOfRange = addr2OutOfRange = false;

                // The fix and the metric flag are read only inside this branch, so they stay null
                // or false when address one is absent.
                if (addr1 != null) {
                    try {
                        gpsLat = Double.parseDouble(gpsEvent.getGPSInfo().getLatitude());
                        gpsLong = Double.parseDouble(gpsEvent.getGPSInfo().getLongitude());
                        metric = MainAnchorPoint.getAnchor().getConfigData().isMetric();
                    } catch (NumberFormatException nfe) {
                        // If this happens, we have a bad data feed from the GPS
                        if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_TARGET_ANALYSIS) != 0)
                            RMLogger.getInstance().log(GPSUtil.class, "Bad GPS data sent to " + GPSUtil.class + " when testing geofield exit.", RMLogger.DEBUG_CAT_TARGET_ANALYSIS);
                        // Returning mid-loop keeps any removals already made for earlier keys, but
                        // the caller gets null instead of their list.
                        return null;
                    } catch (Exception e) {
                        if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_TARGET_ANALYSIS) != 0)
                            RMLogger.getInstance().log(GPSUtil.class, "Unknown exception while processing geofield exit!  Can't get current valid Lat/Lon...  Or metric bit testing failed.\n" + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_TARGET_ANALYSIS);
                        return null;
                    }

                    try {
                        // A failed parse leaves addr1Radius null, which the else branch below
                        // turns into skipping this MUW.
                        addr1Radius = Double.parseDouble(addr1.getRadius());
                    } catch (NumberFormatException nfe) {
                        if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_TARGET_ANALYSIS) != 0)
                            RMLogger.getInstance().log(GPSUtil.class, "Bad radius when testing address1 geofield exit.", RMLogger.DEBUG_CAT_TARGET_ANALYSIS);
                    } catch (Exception e) {
                        if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_TARGET_ANALYSIS) != 0)
                            RMLogger.getInstance().log(GPSUtil.class, "Unknown exception while processing geofield exit!  Can't get radius 1. \n" + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_TARGET_ANALYSIS);
                    }

                    // Without a radius there is nothing to test against, so the whole MUW is
                    // skipped and its entry stays in the map.
                    if (addr1Radius != null) {
                        try {
                            addr1Lat = Double.parseDouble(addr1.getLatitude());
                            addr1Long = Double.parseDouble(addr1.getLongitude());
                            // The range test runs only when this address's key is still in the
                            // map; otherwise the out-of-range flag stays false.
                            if (autoEventMap.containsKey(addr1.getMUWkey())) {
                                if (!MathFunctions.isTargetInRange(gpsLat, gpsLong, addr1Lat, addr1Long, addr1Radius, metric)) {
                                    addr1OutOfRange = true;
                                }
                            }
                        } catch (NumberFormatException nfe) {
                            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_TARGET_ANALYSIS) != 0)
                                RMLogger.getInstance().log(GPSUtil.class, "bad Lat/Lon while processing MUW: (" + addr1.getMUWID() + ") Kind: (" + MUW_RecordManager.getInstance().getMUW(addr1.getMUWkey()).getKindString() + ")", RMLogger.DEBUG_CAT_TARGET_ANALYSIS);
                            // A bad coordinate skips this MUW without removing it, so one bad
                            // address blocks its departure.
                            continue;
                        }
                    } else {
                        if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_TARGET_ANALYSIS) != 0)
                            RMLogger.getInstance().log(GPSUtil.class, "Skipping MUWkey: (" + addr1.getMUWkey() + ")", RMLogger.DEBUG_CAT_TARGET_ANALYSIS);
                        continue;
                    }
                }
                // Address two follows the same steps as address one and reuses the fix parsed
                // there.
                if (addr2 != null) {
                    try {
                        addr2Radius = Double.parseDouble(addr2.getRadius());
                    } catch (NumberFormatException nfe) {
                        if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_TARGET_ANALYSIS) != 0)
                            RMLogger.getInstance().log(GPSUtil.class, "Bad radius when testing address2 geofield exit.", RMLogger.DEBUG_CAT_TARGET_ANALYSIS);
                    } catch (Exception e) {
                        if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_TARGET_ANALYSIS) != 0)
                            RMLogger.getInstance().log(GPSUtil.class, "Unknown exception while processing geofield exit!  Can't get radius 2.\n" + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_TARGET_ANALYSIS);
                    }
                    if (addr2Radius != null) {
                        try {
                            addr2Lat = Double.parseDouble(addr2.getLatitude());
                            addr2Long = Double.parseDouble(addr2.getLongitude());
                            if (autoEventMap.containsKey(addr2.getMUWkey())) {
                                if (!MathFunctions.isTargetInRange(gpsLat, gpsLong, addr2Lat, addr2Long, addr2Radius, metric)) {
                                    addr2OutOfRange = true;
                                }
                            }
                        } catch (NumberFormatException nfe) {
                            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_TARGET_ANALYSIS) != 0)
                                RMLogger.getInstance().log(GPSUtil.class, "bad Lat/Lon while processing MUW: (" + addr2.getMUWID() + ") Kind: (" + MUW_RecordManager.getInstance().getMUW(addr2.getMUWkey()).getKindString() + ")", RMLogger.DEBUG_CAT_TARGET_ANALYSIS);
                            // As with address one, a bad coordinate leaves the entry in the map.
                            continue;
                        }
                    } else {
                        if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_TARGET_ANALYSIS) != 0)
                            RMLogger.getInstance().log(GPSUtil.class, "Skipping MUWkey: (" + addr2.getMUWkey() + ")", RMLogger.DEBUG_CAT_TARGET_ANALYSIS);
                        continue;
                    }
                }
                // Departure needs both flags set, so a MUW with an absent address never departs.
                // For example, if address one is 5 km out and address two is 50 m inside a 100 m
                // radius, the entry stays until the fix leaves both.
                if (addr1OutOfRange && addr2OutOfRange) {
                    // both addresses are out of range.  Remove from the map and report it as an auto-depart.
                    autoEventMap.remove(addr2.getMUWkey());
                    autoDepartList.add(addr2.getMUWkey());
                }

            } catch (Exception e) {
                // Any other failure is logged and only this key is abandoned; the loop goes on
                // with the remaining keys.
                if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_TARGET_ANALYSIS) != 0)
                    RMLogger.getInstance().log(GPSUtil.class, "Unknown exception while processing geofield exit!\n" + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_TARGET_ANALYSIS);
            }
        }
        // Holds the keys removed during this call, in the order the copied key set gave them.
        return autoDepartList;
    }
}
