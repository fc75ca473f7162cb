package com.quatelin.mdcclient.rmpay;

import android.content.Intent;
import android.os.Bundle;

import com.google.gson.reflect.TypeToken;
import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.anchor.RMMobileActivity;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.framework.listitem.PaymentTypeListItem;
import com.quatelin.mdcclient.lib.interfaces.ListenOthers;
import com.quatelin.mdcclient.lib.objects.AddressDO;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.lib.objects.PangalacticGargleblaster;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.permanentstorage.ConfigData;
import com.quatelin.mdcclient.ui.ManifestTable;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.containers.panes.DeparturePane;
import com.quatelin.mdcclient.ui.components.containers.panes.ManifestPane;
import com.quatelin.mdcclient.ui.components.containers.panes.PromptPane;
import com.quatelin.paymodels.GsonProvider;
import com.quatelin.paymodels.models.Coupon;
import com.quatelin.paymodels.models.Customer;
import com.quatelin.paymodels.models.Payment;
import com.quatelin.paymodels.models.fixedroute.FareTicker;
import com.quatelin.paymodels.models.hhv.HhvPayment;
import com.quatelin.paymodels.models.hhv.HhvPaymentResult;
import com.quatelin.paymodels.models.hhv.HhvTransaction;

import io.realm.RealmList;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * This class listens for the response from mdc client after mdc client makes a
 * request to the RMPay module. The response from RMpay delivers the rider
 * information and the fare being paid. After rm pay has made it's request, the
 * data is forwarded to this class, processed, and then the next screen is shown.
 */
public class ListenRMPay implements ListenOthers {

	public static ConfigData testConfig = null;

	public static void activityResult(Intent data, boolean isFixed) {
		if (NotifyRMPay.m_groupArrive) {
			groupArriveOnResult(data);
		} else if (isFixed) {
			payFixedOnResult(data);
		} else {
			singlePassengerOnResult(data);
		}
	}


	private static void singlePassengerOnResult(Intent data) {
		ManifestUnitOfWorkDO muw = ManifestTable.getInstance().getSelectedMUW();
		String payReturnStatusString = "0";
		if (data != null) {
			try {
				payReturnStatusString = data.getStringExtra("RMMobile.statusCode");
				RMLogger.getInstance().f(listenLog, "Obtaining RMPay Status Code of: " + payReturnStatusString);
			} catch (Exception e) {
				RMLogger.getInstance().e(listenLog, "Unexpected data collected for Status Code: " +
						UsefulTools.getExceptionStackTrace(e));
			}
			try {
				Bundle extras = data.getExtras();

				String json = extras.get("RMMobile.fares").toString();
				RMLogger.getInstance().f(listenLog, "json returned is: " + json);
				Type customerListType = new TypeToken<ArrayList<Customer>>(){}.getType();
				ArrayList<Customer> customerList = GsonProvider.getGson().fromJson(json, customerListType);
				muw = processPaymentInfo(customerList.get(0), muw);
			} catch (Exception e) {
				RMLogger.getInstance().e(listenLog, "Status - " + payReturnStatusString +
						". Unexpected data collected for fare faretypes: " +
						UsefulTools.getExceptionStackTrace(e));
			}

			logCouponList(data, payReturnStatusString);
		} else {
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
				RMLogger.getInstance().log(listenLog, "Failed to obtain intent. Intent is null", RMLogger.DEBUG_CAT_FLOW);
			}

		}
		returnWithPayStatus(muw, payReturnStatusString, data, false);
	}


	/**
	 * groupArriveOnResult processes the intent data to get at the dummy ride ref.
	 * if the dummy ride ref cannot be found, then it just shows manifest pane again.
	 * if it can be found, then it will process the individual payments for the rider
	 * and send them to be placed in muw.
	 * @param data
	 */
	private static void groupArriveOnResult(Intent data) {

		String payReturnStatusString = "0";
		int dummyRef = NO_RIDE_REF;
		if (data != null) {
			if (data.getStringExtra("RMMobile.statusCode") != null) {
				payReturnStatusString = data.getStringExtra("RMMobile.statusCode");
				RMLogger.getInstance().f(listenLog, "Obtaining RMPay Status Code of: " +
						payReturnStatusString);
			} else {
				RMLogger.getInstance().e(listenLog, "null data collected for Status Code");
			}
			try {
				Bundle extras = data.getExtras();
				dummyRef = unpackTransactions(extras);
			} catch (Exception e) {
				RMLogger.getInstance().e(listenLog, "Status - " +
						data.getStringExtra("RMMobile.statusCode") +
						". Unexpected data collected for fare faretypes: " +
						UsefulTools.getExceptionStackTrace(e));
			}
		} else {
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
				RMLogger.getInstance().log(listenLog, "Failed to obtain intent. Intent is null",
						RMLogger.DEBUG_CAT_FLOW);
			}

		}
		if (dummyRef == NO_RIDE_REF) {
			RMLogger.getInstance().f(listenLog,"No ride ref found, returning to manifest");
			UIController.getInstance().show(ManifestPane.getInstance());
		} else {
			ManifestUnitOfWorkDO muw = NotifyRMPay.m_tempNearbyMuws.get(dummyRef);
			returnWithPayStatus(muw, payReturnStatusString, data, true);
		}
	}

	/**
	 * Handles the result returned for a fixed route payment.
	 * Takes the resultant intent, processes the fare ticker values and
	 * records the payment status on the selected unit of work.
	 * @param data
	 */
	public static void payFixedOnResult(Intent data) {
		NotifyRMPayFixed.isRMDPLaunched = false;
		RMLogger logger = RMLogger.getInstance();

		// Reset the closest target
		try {
			MainAnchorPoint.getAnchor().getTargetMgr().startTargetsGPSAnalyzerThread().resetClosestTarget();
		} catch (Exception e) {
			logger.e(listenLog, "an issue happened when trying to reset the closest target: " +
					UsefulTools.getExceptionStackTrace(e));
		}

		ManifestTable.getInstance().getSelectedEndPt();
		ManifestUnitOfWorkDO muw = ManifestTable.getInstance().getSelectedMUW();
		String payReturnStatusString = "0";
		if (data != null) {
			try {
				payReturnStatusString = data.getStringExtra("RMMobile.statusCode");
				logger.f(listenLog, "Obtaining RMPay Status Code of: " + payReturnStatusString);
				NotifyRMPayFixed.forceLaunch();
				String json = data.getStringExtra("FareTicker");
				RMLogger.getInstance().f(listenLog, "obtained fareticker data: " + json);
				Type customerListType = new TypeToken<ArrayList<FareTicker>>(){}.getType();
				ArrayList<FareTicker> tickerList = GsonProvider.getGson().fromJson(json, customerListType);
				NotifyRMPayFixed.processTickerValues(tickerList);
			} catch (Exception e) {
				logger.e(listenLog, "Unexptected data collected for Status Code: " +
						UsefulTools.getExceptionStackTrace(e));
			}
		} else {
			logger.f(listenLog, "Failed to obtain intent. Intent is null");
		}


		try {
			if (payReturnStatusString == null || ! payReturnStatusString.contains("80200")) {
				RMMobileActivity.Toast("Returned Failure. Status: " + payReturnStatusString);
				logger.f(listenLog, "RMPay returned a failure status.");
				muw.setReturnCode(80500);
				muw.setPaymentStatus(2);
			} else {
				muw.setReturnCode(80200);
				RMMobileActivity.Toast("Returned Successful! Status: " + payReturnStatusString);
				muw.setPaymentStatus(1);
			}
		} catch (Exception e) {
			logger.e(listenLog, "No status has been returned from RMPay." +
					UsefulTools.getExceptionStackTrace(e));
		}

	}

	
	
	
	/**
	 * This method will use gson to parse the coupons data, and then log that data.
	 * 
	 * @param data
	 *            is the data obtained from the intent. This data is populated by
	 *            the RMPay fare-list/coupons fields, and parsed into java using
	 *            gson.
	 * @param payReturnStatusString
	 *            is the status of the transaction as of when it finished. It is
	 *            only used in this method for clarity, to note in the tracefile
	 *            if anything went wrong while trying to parse the data.
	 */
	private static void logCouponList(Intent data, String payReturnStatusString) {
		try {
			Bundle extras = data.getExtras();
			String json = extras.getString("RMMobile.coupons");
			Type couponListType = new TypeToken<ArrayList<Coupon>>(){}.getType();
			ArrayList<Coupon> couponList = GsonProvider.getGson().fromJson(json, couponListType);
			StringBuilder couponListBuilder = new StringBuilder();
			couponListBuilder.append("List of available Coupons in RMPay: \n");
			for (Coupon coupon : couponList) {
				couponListBuilder.append("                                ");
				couponListBuilder.append("Key: ");
				couponListBuilder.append("Coupon;" + coupon.getName());
				couponListBuilder.append("\n");
			}
			couponListBuilder.append("                             ");
			couponListBuilder.append("List of available paytypes in RMGate: \n");
			PaymentTypeListItem[] paymentTypeList = MainAnchorPoint.getAnchor().getConfigData().getPaymentTypeList();
			for (PaymentTypeListItem paymentType : paymentTypeList) {
				couponListBuilder.append("                                ");
				couponListBuilder.append(paymentType.toString() + "\n");
			}
			RMLogger.getInstance().f(listenLog, couponListBuilder.toString());
		} catch (Exception e) {
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
				RMLogger.getInstance().log(listenLog, "Status - " + payReturnStatusString +
						". Unexpected data collected for coupon subtypes: " +
						UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
			}
		}

	}

	/**
	 * Shows the prompt pane or the departure pane for the given end point,
	 * depending on its status and whether prompts are configured.
	 * @param muw
	 * @param endPt
	 */
	private static void showNextScreen(ManifestUnitOfWorkDO muw, AddressDO endPt) {
        boolean expctdFareFlag =  MainAnchorPoint.getAnchor().getConfigData().isEditExpectedFareEnabled();
		if (endPt.isPickup()) {
			if (endPt.getStatus() == 2) {
				if (muw.getPickUpDepartPromptsString().length()>0 && ! expctdFareFlag){
					UIController.getInstance().show(new PromptPane(muw, muw.getPickUpDepartPromptsString(), endPt));
				} else {
					UIController.getInstance().show(new DeparturePane(muw, endPt));
				}

			} else if (endPt.getStatus() == 1) {
				if (muw.getPickUpArrivePromptsString().length()>0 && ! expctdFareFlag) {
					UIController.getInstance().show(new PromptPane(muw, muw.getPickUpArrivePromptsString(), endPt));
				} else {
					UIController.getInstance().show(new DeparturePane(muw, endPt));
				}
			}
		} else {
			if (endPt.getStatus() == 2) {
				if (muw.getDropOffDepartPromptsString().length()>0 && ! expctdFareFlag){
					UIController.getInstance().show(new PromptPane(muw, muw.getDropOffDepartPromptsString(), endPt));
				} else {
					UIController.getInstance().show(new DeparturePane(muw, endPt));
				}
			} else if (endPt.getStatus() == 1) {
				if (muw.getDropoffArrivePromptsString().length()>0  && ! expctdFareFlag){
					UIController.getInstance().show(new PromptPane(muw, muw.getDropoffArrivePromptsString(), endPt));
				} else {
					UIController.getInstance().show(new DeparturePane(muw, endPt));
				}

			}
		}
	}

    private static void showNextScreen(ManifestUnitOfWorkDO muw) {
		UIController.getInstance().show(new DeparturePane(muw));
    }


	/**
	 * This method takes a string type and subtype from a payment and 
	 * attempts to determine the appropriate index for the fare type
	 * being paid.  It matches the type against known fare names and 
	 * falls back to scanning the Payment type list before resolving
	 * to the default if it cannot be found.
	 * 
	 * @param type A string parsed from the incoming intent data to determine
	 * 			the appropriate type
	 * @param subtype  A string parsed from the incoming intent data to 
	 * 			determine the appropriate type
	 * @return
	 */
	public static int getPaytypeIndex(String type, String subtype) {
		int paytype = -1;
		
		ConfigData cd;
		if (testing) {
			cd = testConfig;
		} else {
			cd = MainAnchorPoint.getAnchor().getConfigData();
		}

		NotifyRMPay rmp = new NotifyRMPay();
		String[] typeString = type.split("-");

		type = typeString[0];

		RMLogger.getInstance().i(rmp, "finding a match for: " + type);

		Pattern typeMatch = Pattern.compile(Pattern.quote(type), Pattern.CASE_INSENSITIVE);

		if (typeMatch.matcher("coupon").find() || typeMatch.matcher("nopay").find()) {
			RMLogger.getInstance().i(rmp, "checking for subtype: " + subtype);
			paytype = matchSubtype(subtype);
		} else { // if the fare is NOT a coupon or a rider no pay, try to parse the fare name
			int index = -1;
			switch (type) {
				case "cash":
					index = 0;
					break;
				case "CashFare":
					index = 1;
					break;
				case "smart_card":
					index = 2;
					break;
				case "rmpay":
					index = 3;
					break;
				case "SmartCard":
					index = 4;
					break;
				case "nopay":
					index = 5;
					break;
				case "coupon":
					index = 6;
					break;
			}
			if (index == 0 || index == 1) {
				paytype = cd.getPaymentTypeIndexFromString("cash");
			} else if (index == 2) {
				paytype = cd.getPaymentTypeIndexFromString("smartcard");
				if (paytype == 0) {
					paytype = cd.getPaymentTypeIndexFromString("smart card");
				}
			} else if (index == 3 || index == 4) {
				paytype = cd.getPaymentTypeIndexFromString("rmpay");
			} else {
				paytype = matchSubtype(type);
			}
		}
		return paytype;
	}

	/**
	 * This method parses Payment type list item in order to find a match for 
	 * a given subtype against a series of known paytypes.  If no paytype 
	 * is matched, then the default pay type is returned.
	 * @param subtype  A string that was passed from the RM Pay intent
	 * 			contents.
	 * @return	Returns the key of the last matching payment type.
	 * 			If no match is found, then the method returns the
	 * 			default value set for this class.
	 */
	public static int matchSubtype(String subtype) {
		
		int paytype = PAYTYPE_NOT_FOUND;
		
		PaymentTypeListItem[] paymentTypeList = MainAnchorPoint.getAnchor().getConfigData().getPaymentTypeList();
		for (PaymentTypeListItem paymentType : paymentTypeList) {
			Pattern subtypeMatch = Pattern.compile(Pattern.quote(subtype), Pattern.CASE_INSENSITIVE);
			RMLogger.getInstance().f(new ListenRMPay(), "finding match for strings: " +
					subtype + " with " + paymentType.getSubtypeString() +
					" and " + paymentType.getTypeString());
			if (subtypeMatch.matcher(paymentType.getSubtypeString()).find() || subtypeMatch.matcher(paymentType.getTypeString()).find()) {
				paytype = paymentType.getKey();
			}
		}
		
		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
			RMLogger.getInstance().log(listenLog, "no subtype found for " + 
				subtype + ", returning paytype value: " + paytype, RMLogger.DEBUG_CAT_FLOW);
		}
		
		return paytype;
	}
	
	/**
	 * processPaymentInfo takes an object that was populated through the processing
	 * of the json string from the intent data.  That object is Customer data object.  Thus,
	 * this code is taking the relevant data from the object, including payment subtotals to 
	 * then store them for later when the ride needs to be completed.
	 * 
	 * Note that the method will determine the number of payments made in order to create the
	 * appropriately sized array.  (If the payment is 0, it still records).
	 * 
	 * @param customer
	 * @param muw 
	 * @return
	 */
	private static ManifestUnitOfWorkDO processPaymentInfo(Customer customer, ManifestUnitOfWorkDO muw) {
		int index = 0;
		double totalAmount = 0;

		int mLength = customer.getPayments().size();
		String[] amountColl = new String[mLength];
		String[] accountNumbers = new String[mLength];
		String[] subtypes = new String[mLength]; //array for the subtype data being used
		int[] subtypeVals = new int[mLength];
		StringBuilder paytypeLoggerString = new StringBuilder();
		StringBuilder fareTypesLoggerString = new StringBuilder();
		
		HashMap<String, Payment> payments = customer.getPayments();
		for (String type : payments.keySet()) {
			Payment payment = payments.get(type);
			Double value = payment.getAmount();
			String subtype;
			if (payment.getSubtype() != null) {
				subtype = payment.getSubtype().replace(" ", "");
			} else {
				subtype = "";
			}

			paytypeLoggerString.append("Customer: " + customer.getRideReference() +
			" current paytype is " + type + " w/ subtype: " + subtype +
			"; is it coupon? " + Boolean.toString("coupon".equalsIgnoreCase(type)) +
			", nopay? " + Boolean.toString("nopay".equalsIgnoreCase(type)) + "\n");
			
			if (index < MAX_PAYMENTS && mLength <= MAX_PAYMENTS) {
				amountColl[index] = df2.format(value * 10).replace(".", "");
				subtypes[index] = subtype;
				subtypeVals[index] = getPaytypeIndex(type, subtypes[index]);

				accountNumbers[index] = DEFAULT_ACCOUNT;

				fareTypesLoggerString.append("Customer: " + customer.getRideReference() +
						" FareTypes returned #" + index + ": value-" + amountColl[index] +
						", paytype-" + subtypeVals[index] + "\n");

				RMMobileActivity.Toast("FareTypes returned #" + index + ": value-" + amountColl[index] + ", paytype-" + subtypeVals[index]);
			} else {
				RMLogger.getInstance().w(listenLog, "fare payment is more than 3 types, sending out one payment");
				totalAmount += value * CENTS_PER_DOLLAR;
				amountColl[0] =  Integer.toString((int) Math.round(totalAmount));
				subtypeVals[0] = DEFAULT_PAYTYPE;
				accountNumbers[index] = DEFAULT_ACCOUNT;
			}

			index++;
			
			muw.setAmountedColl(amountColl);
			muw.setPaymentTypeIDs(subtypeVals);
			muw.setAccountNumbers(accountNumbers);
			muw.setSwipeCodes(accountNumbers);
			
			//Successful transaction
			muw.setReturnCode(80200);
			muw.setPaymentStatus(1);
			muw.setEventKind(2);
		}
		
		//Now let's print out the docuementation:
		RMLogger.getInstance().f(listenLog, paytypeLoggerString.toString());
		RMLogger.getInstance().f(listenLog, fareTypesLoggerString.toString());
		
		return muw;
	}

	/**
	 * used to process HhvTransactions.
	 * @param transaction
	 * @param muw
	 * @return
	 */
	private static ManifestUnitOfWorkDO processPaymentInfo(HhvTransaction transaction, ManifestUnitOfWorkDO muw) {
		int index = 0;
		double totalAmount = 0;

		int mLength = transaction.realmGet$mHhvPayments().size();
		String[] amountColl = new String[mLength];
		String[] accountNumbers = new String[mLength];
		String[] subtypes = new String[mLength]; //array for the subtype data being used
		int[] subtypeVals = new int[mLength];
		StringBuilder paytypeLoggerString = new StringBuilder();
		StringBuilder fareTypesLoggerString = new StringBuilder();

		RealmList<HhvPayment> payments = transaction.realmGet$mHhvPayments();
		for (HhvPayment payment : payments) {
			String type = payment.realmGet$fareMedia();
			Double value = (double) payment.realmGet$amount().intValue();
			String subtype = "";

			paytypeLoggerString.append("Customer: " + transaction.realmGet$tripId() +
					" current paytype is " + type + " w/ subtype: " + subtype +
					"; is it coupon? " + Boolean.toString("coupon".equalsIgnoreCase(type)) +
					", nopay? " + Boolean.toString("nopay".equalsIgnoreCase(type)) + "\n");

			if (index < MAX_PAYMENTS && mLength <= MAX_PAYMENTS) {
				amountColl[index] = df2.format(value / 10).replace(".", "");
				subtypes[index] = subtype;
				subtypeVals[index] = getPaytypeIndex(type, subtypes[index]);

				accountNumbers[index] = DEFAULT_ACCOUNT;

				fareTypesLoggerString.append("Customer: " + transaction.realmGet$tripId() +
						" FareTypes returned #" + index + ": value-" + amountColl[index] +
						", paytype-" + subtypeVals[index] + "\n");
				if (!testing) {
					RMMobileActivity.Toast("FareTypes returned #" + index + ": value-" + amountColl[index] + ", paytype-" + subtypeVals[index]);
				}
			} else {
				RMLogger.getInstance().w(listenLog, "fare payment is more than 3 types, sending out one payment");
				totalAmount += value * CENTS_PER_DOLLAR;
				amountColl[0] =  Integer.toString((int) totalAmount);
				subtypeVals[0] = 2;
				accountNumbers[index] = DEFAULT_ACCOUNT;
			}

			index++;

			muw.setAmountedColl(amountColl);
			muw.setPaymentTypeIDs(subtypeVals);
			muw.setAccountNumbers(accountNumbers);
			muw.setSwipeCodes(accountNumbers);

			//Successful transaction
			muw.setReturnCode(80200);
			muw.setPaymentStatus(1);
			muw.setEventKind(2);
		}

		//Now let's print out the docuementation:
		RMLogger.getInstance().f(listenLog, paytypeLoggerString.toString());
		RMLogger.getInstance().f(listenLog, fareTypesLoggerString.toString());

		return muw;
	}

	/**
	 * This method takes a returned status string, processes it and 
	 * then determines which screen to show next.
	 * 
	 * If data hasn't been obtained, then the screen will return the
	 * manifest pane by default.
	 * 
	 * @param muw Manifest unit of work
	 * @param payReturnStatusString String 
	 * @param data
	 * @param isGroupArrive
	 */
	private static void returnWithPayStatus(ManifestUnitOfWorkDO muw, String payReturnStatusString, Intent data, boolean isGroupArrive) {
		int payReturnStatusInt = 0;  
		AddressDO endPt = ManifestTable.getInstance().getSelectedEndPt();
		try {
			// convert the status string into an integer
			payReturnStatusInt = Integer.parseInt(payReturnStatusString);
		} catch (Exception e) {
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
				RMLogger.getInstance().log(listenLog, "No status has been returned from RMPay." +
						UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
			}
		}

		if (payReturnStatusInt == 80200 || (payReturnStatusString != null && payReturnStatusString.contains("80200"))) {
			RMMobileActivity.Toast("Returned Successful! Status: " + payReturnStatusString);
			muw.setReturnCode(80200);
			muw.setPaymentStatus(1);
		} else {
			RMMobileActivity.Toast("Returned Failure. Status: " + payReturnStatusString);
			muw.setReturnCode(payReturnStatusInt);

			switch (payReturnStatusInt) {
				case 80500:
					RMLogger.getInstance().f(listenLog,"RMPay returned a failure status.");
					break;
				case 80502:
					RMLogger.getInstance().f(listenLog, "RMPay returned a service unavailable status");
					break;
				case 80503:
					RMLogger.getInstance().f(listenLog, "RMPay returned a media failure status");
					break;
				case 80504:
					RMLogger.getInstance().f(listenLog, "RMPay returned an insufficient balance status");
					break;
				case 80505:
					RMLogger.getInstance().f(listenLog, "RMPay returned a payment refusal status");
					break;
				case 80506:
					RMLogger.getInstance().f(listenLog, "RMPay returned a profile missing status");
					break;
				default:
					RMLogger.getInstance().f(listenLog, "No status code matches what was returned from RMPay");
					if (payReturnStatusInt != 0) {
						muw.setReturnCode(payReturnStatusInt);
					} else {
						muw.setReturnCode(NO_RIDE_REF);
					}
					break;
			}
			muw.setPaymentStatus(2);
		}


		if (payReturnStatusInt == 80506) {
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
				RMLogger.getInstance().log(listenLog, "RMPay returned with profile missing. Status: " +
						payReturnStatusString, RMLogger.DEBUG_CAT_FLOW);
			}
			muw.setEventKind(2);
            showNextScreen(muw, endPt);
		} else if (data == null) {
			UIController.getInstance().show(ManifestPane.getInstance());
		} else {
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
				RMLogger.getInstance().log(listenLog, "RMPay returned; showing DeparturePane. Status: " +
						payReturnStatusString, RMLogger.DEBUG_CAT_FLOW);
			}
			muw.setEventKind(2);
			endPt.setStatus(2);	
			if (isGroupArrive) {
				showNextScreen(muw);
			} else {
				showNextScreen(muw, endPt);
			}
		}
	}

	/**
	 * unpackTransactions is used when a group arrive event is taking place in mdc
	 * for the rm pay intent.  The extras bundle will read out the "fares" field, and parse it
	 * with the appropriate json conversion, so that the payment information can
	 * be attached to each completed trip.  Trips that were neither completed nor
	 * cancelled are marked as no-shows.
	 * 
	 * @param extras Bundle of items from the resultant intent
	 * @return the trip id of the first completed payment.  if none could be found,
	 * then the no ride ref value (zero) is returned.
	 */
	public static int unpackTransactions(Bundle extras) {
		ListenRMPay listenRMPay = new ListenRMPay();
		int dummyId = NO_RIDE_REF;

		String json = extras.get("RMMobile.fares").toString();
		RMLogger.getInstance().f(listenRMPay, "json returned is: " + json);
		Type hhvTransactionListType = new TypeToken<ArrayList<HhvPaymentResult>>(){}.getType();
		ArrayList<HhvPaymentResult> hhvTransactionList = GsonProvider.getGson().fromJson(json, hhvTransactionListType);
		for (HhvPaymentResult transactionAndResult : hhvTransactionList) {
			HhvTransaction transaction = transactionAndResult.getHhvTransaction();
			ManifestUnitOfWorkDO muw = NotifyRMPay.m_tempNearbyMuws.get(transactionAndResult.getTripId());
			if (transactionAndResult.getPaymentStatus().equals("PAYMENT_COMPLETE")) {
				if (dummyId == NO_RIDE_REF) {
					dummyId = transactionAndResult.getTripId();
				}
				RMLogger.getInstance().f(listenRMPay, "trip " + muw.getId() +  " was completed, processing payment info");
				muw = processPaymentInfo(transaction, muw);
				NotifyRMPay.m_tempNearbyMuws.put(transaction.realmGet$tripId(), muw);
			} else if (!transactionAndResult.getPaymentStatus().equals("PAYMENT_CANCELLED")) {
				RMLogger.getInstance().f(listenRMPay, "trip " + muw.getId() +
				" was not completed, removing trip from nearby list");
				muw.setNoShow(true);
				PangalacticGargleblaster.doAutoArriveForHHV(muw, muw.getAddressOneDO());
				NotifyRMPay.m_tempNearbyMuws.put(muw.getId(), muw);
			}
		}

		return dummyId;
	}
	
	private static final int NO_RIDE_REF = 0;
	private static int MAX_PAYMENTS = 3;
	private static int DEFAULT_PAYTYPE = 0;
	private static int CENTS_PER_DOLLAR = 100;
	private static String DEFAULT_ACCOUNT = "1";
	private static final int PAYTYPE_NOT_FOUND = DEFAULT_PAYTYPE;

    private static DecimalFormat df2 = new DecimalFormat( ".#" );
    public static boolean testing;

    public static final ListenRMPay listenLog = new ListenRMPay();
}
