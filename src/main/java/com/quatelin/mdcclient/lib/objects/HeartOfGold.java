/*
 * Updates the route totals in the anchor's config data when a manifest endpoint is processed.
 * doRouteStatsUpdate needs the logon response first, picks the pickup or endpoint-type-1 branch,
 * and then sends the fare to the single-fare or the multi-fare helper. Whether the fare is counted
 * at pickup or at the other end depends on the deferral flags. The client, guest and attendant
 * counts are added only in the pickup branch.
 */
package com.quatelin.mdcclient.lib.objects;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.framework.listitem.PaymentTypeListItem;
import com.quatelin.mdcclient.lib.resources.AlertsText;
import com.quatelin.mdcclient.lib.resources.StringsText;
import com.quatelin.mdcclient.protocol.sections.LogonResponseInfo;
import com.quatelin.mdcclient.ui.UIController;

/**
 * Updates the route statistics (fares and client / guest / attendant counts)
 * kept in the config data when an end point of a manifest unit of work is processed.
 * 
 * At a scanned pickup the fare is counted unless it is deferred to the drop off,
 * and the client, guest and attendant counts are increased. At a drop off the
 * fare is counted only when it was deferred.
 */

public class HeartOfGold {

    /**
     * endPoint and muw are dereferenced without checks. expectedFare is added to the expected-fare
     * total only when a fare is counted.
     */
    public static void doRouteStatsUpdate( AddressDO endPoint, ManifestUnitOfWorkDO muw, int guests, int attendants, int expectedFare)
    {
        LogonResponseInfo logonResponseInfo = MainAnchorPoint.getAnchor().getConfigData().getLogonResponse();
        // A missing logon response means the config data is not set up yet. The user is alerted
        // and no total changes.
        if(logonResponseInfo == null)
        {
            // Logging is gated on the error bit of the logger's flag mask. The alert below is
            // shown either way.
            if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0L)
        
            {
                RMLogger.getInstance().log(HeartOfGold.class, "Error while processing Depart - "
                        + "logonResponseInfo is null; configData has not been initialized.", RMLogger.DEBUG_CAT_ERROR);
            }
            UIController.getInstance().showException(AlertsText.manifestError(), StringsText.configUninitializedDepart());
            return;
        }
        // status 2: the pickup has been performed
        if(endPoint.isPickup() && endPoint.getStatus() == 2)
        {        
            // This test is the exact negation of the one in the other branch, so a trip's fare is
            // counted at only one end. If both flags are false it is counted at pickup; if either
            // is true it is counted at the type-1 endpoint.
            if(!muw.isPaymentDeferredToDropoff() && !logonResponseInfo.isFareAlwaysDeferredToDropOffDeparture())
            {
                // Only when neither the V2 nor the V3 multi-fare flag is set does the fare go
                // through the single payment-type path.
                if(!muw.isMultiFareV3() && !muw.isMultiFareV2())
                {
                    doFareIncrement(muw, expectedFare);
                }else{
                    doMultiFareIncrement(muw, expectedFare);
                }
            }

            // Runs for every performed pickup, whether or not the fare was deferred.
            doClientGuestAttendantIncrement(guests, attendants);
        }else if(endPoint.isEndPointType(1))
        {
            if(muw.isPaymentDeferredToDropoff() || logonResponseInfo.isFareAlwaysDeferredToDropOffDeparture())
            {
                if(!muw.isMultiFareV3() && !muw.isMultiFareV2())
                {
                    doFareIncrement(muw, expectedFare);
                }else{
                    doMultiFareIncrement(muw, expectedFare);
                }
            }
        }
    }

    private static void doFareIncrement(ManifestUnitOfWorkDO muwDO, int expectedFare)
    {
        String sPaymentType = muwDO.getPaymentType();
        // An empty payment type maps to entry 0 of the payment type list. A non-numeric value
        // makes parseInt throw NumberFormatException.
        if(sPaymentType.equals(""))
        {
            sPaymentType = "0";
        }
        
        PaymentTypeListItem p = MainAnchorPoint.getAnchor().getConfigData().getPaymentTypeList()[Integer.parseInt(sPaymentType)];
        // The actual total takes the unit's recorded payment amount, while the expected total
        // takes the caller's figure; both go to the same list item.
        MainAnchorPoint.getAnchor().getConfigData().incrementActualFareForPaymentTypeListItem(p,Integer.parseInt(muwDO.getPaymentAmount()));
        MainAnchorPoint.getAnchor().getConfigData().incrementExpectedFareForPaymentTypeListItem(p, expectedFare);
    }
    
    private static void doMultiFareIncrement(ManifestUnitOfWorkDO muwDO, int expectedFare)
    {
        String[] amounts = muwDO.getAmountedColl();
        int[] types = muwDO.getPaymentTypeIDs();
        // If either array is missing, the error is only logged and no total changes.
        if(amounts == null || types == null)
        {
            if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0L)
            {
                RMLogger.getInstance().log(HeartOfGold.class, "Error while processing MultiFare route stats - "
                        + "no amount or types set for this MUW.", RMLogger.DEBUG_CAT_ERROR);
            }
        }else{
            PaymentTypeListItem p = null;
            // Iteration is bounded by amounts, so types must be at least as long.
            for(int c = 0; c < amounts.length; c++)
            {
                int paymentType = types[c];
                // Entries equal to Integer.MAX_VALUE are skipped and their amounts are not
                // counted.
                if(paymentType != Integer.MAX_VALUE)
                {
                    p = MainAnchorPoint.getAnchor().getConfigData().getPaymentTypeList()[paymentType];
                    MainAnchorPoint.getAnchor().getConfigData().incrementActualFareForPaymentTypeListItem(p,Integer.parseInt(amounts[c]));
                }
            }
            // The expected fare is added once, to the last non-skipped type. For example, types
            // {2, MAX_VALUE, 5} credit it to item 5. If every type is skipped, it is not added at
            // all.
            if(p != null)
            {
                MainAnchorPoint.getAnchor().getConfigData().incrementExpectedFareForPaymentTypeListItem(p, expectedFare);
            }
        }
    }
    /**
     * Each call adds exactly one client, plus the given guest and attendant counts.
     */
    private static void doClientGuestAttendantIncrement( int guestCount, int attendantCount)
    {
        // add a client to the vehicle manifest
        MainAnchorPoint.getAnchor().getConfigData().incrementTotalClientCount(1);

        // add the guests to the vehicle manifest
        MainAnchorPoint.getAnchor().getConfigData().addToTotalGuestCount(guestCount);

        // add the attendants to the vehicle manifest
        MainAnchorPoint.getAnchor().getConfigData().addToTotalAttendantCount(attendantCount);
    }
}
