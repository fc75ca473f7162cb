/*
 * Builds Android intents that pass driver login and logoff, queued trip manifests and fare data to
 * an installed pay-driver app. The static addTrip queues trips and asks the anchor to notify.
 * sendTrips or resendTrips then drain that queue through getNewTrip and start the app's
 * CustomerService with the trips as a JSON list. Fare transactions, group arrivals, no-shows and
 * the HHV launch instead start the app's activities for a result, all with the same request code.
 * The target package name is kept in the static currentFlavor, which is set by probing the
 * installed variants and is shared by every instance, along with the trip queue and the
 * group-arrive state.
 */
package com.quatelin.mdcclient.rmpay;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.anchor.RMMobileActivity;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.interfaces.NotifyOthers;
import com.quatelin.mdcclient.lib.objects.AddressDO;
import com.quatelin.mdcclient.lib.objects.MUW_RecordManager;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.permanentstorage.ConfigData;
import com.quatelin.paymodels.GsonProvider;
import com.quatelin.paymodels.models.Customer;
import com.quatelin.paymodels.models.Driver;
import com.quatelin.paymodels.models.TripManifest;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * NotifyRMPay notifies the RMPay pay-driver app of driver logins and logoffs, trips and payment data.
 *
 * @see com.quatelin.mdcclient.lib.objects.MUW_RecordManager
 */
public class NotifyRMPay implements NotifyOthers {
	/**
	 * Parsed as a long both for the Driver sent at login or logoff and for each Customer's agency
	 * designator.
	 */
	public static final String AGENCY_DESIGNATION = "1";

	/**
	 * Static, so initializeHHVConnection launches the HHV activity at most once while this class
	 * stays loaded, whatever instance calls it.
	 */
	private static boolean mLaunchedBefore = false;

	//================[ MEMBER FIELDS ]============================

	/** The date format for RMPay setup. */
	public SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
	
	/** The date format for manifest. */
	private SimpleDateFormat of = new SimpleDateFormat("yyyyMMdd");

	/** Creates an instance without a record manager. */
	public NotifyRMPay() {}

	/** A record manager. See {@link com.quatelin.mdcclient.lib.objects.MUW_RecordManager MUW_RecordManager} for details.
	 */
	public MUW_RecordManager m_Mgr;

	/**
	 * A constructor that sets the variable m_Mgr to the MUW_RecordManager that's passed in and, if no pay-driver
	 * package has been found yet, looks for an installed one.
	 *
	 * @param oMgr The record manager used to look up the trips whose driver/trip and fare information is passed on
	 * to the RMPay app.
	 */
	public NotifyRMPay(MUW_RecordManager oMgr) {
		m_Mgr = oMgr;
		// The probe runs only while currentFlavor is still empty. isPackageInstalled assigns each
		// candidate name before checking it, so a probe that finds nothing still leaves a name
		// behind, and later constructors skip the probe.
		if("".equals(currentFlavor))
			NotifyRMPay.checkForPayFlavor();
	}

	//================[ OPERATIONS ]===============================
	////////////////////////////////////////////////////////////////
	/**
	 * A method that allows classes to fetch the current static instance of the RMLogger or for those that extend
	 * the RMLogger class to instantiate and return their own functionality.
	 */

	public RMLogger getLogger(){return RMLogger.getInstance();}

	/**
	 * Drains the trip queue once and starts the pay app's service with the trips as JSON under
	 * "MUW Data". When getNewTrip yields no trips, only the log line is written. currentFlavor is
	 * used as it stands, without targetPayApp's probe.
	 */
	public void sendTrips() {
        // getNewTrip iterates the static queue that addTrip creates, so at least one addTrip call
        // must come first.
        ArrayList<TripManifest> tripList = getNewTrip();
		String json = GsonProvider.getGson().toJson(tripList);
		Bundle b = new Bundle();
		b.putString("MUW Data", json);
		getLogger().f(this, "Sending trips to pay-driver: " + json);

		if (!tripList.isEmpty() && tripList.get(0) != null) {
			Intent intent = new Intent();
			// The HHV setting only chooses the value sent under the KEY_TARGET_ACTION extra; the
			// intent's action string is the same in both cases.
			if (MainAnchorPoint.getAnchor().getConfigData().isHHVEnabled()) {
				intent.putExtra("KEY_TARGET_ACTION", "KEY_HHV_ACTION");
			} else {
				intent.putExtra("KEY_TARGET_ACTION", "KEY_PAYMENT_ACTION");
			}
			intent.setAction("KEY_TARGET_ACTION");
			intent.putExtra("command", "manifest sync");
			intent.putExtras(b);
			// FLAG_INCLUDE_STOPPED_PACKAGES lets the intent reach the pay app even while Android
			// holds it in the stopped state, for example after install and before its first
			// launch.
			intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			// Makes the intent explicit: the package is currentFlavor and the class is the pay
			// app's CustomerService.
			intent.setClassName(currentFlavor, PAYMENT_CUSTOMER_SERVICE);

			MainAnchorPoint.getAnchor().getRMMobileActivity().getApplicationContext().startService(intent);
		}
	}


	/**
	 * getNewTrip replaces the queue with an empty list, so the refetch after a send is usually
	 * empty and the loop ends after one pass. A further pass happens only if addTrip queued more
	 * trips in the meantime.
	 */
	public void resendTrips() {
        ArrayList<TripManifest> tripList = getNewTrip();
		String json = GsonProvider.getGson().toJson(tripList);
		Bundle b = new Bundle();
		b.putString("MUW Data", json);

		while(tripList != null && !tripList.isEmpty()){
			// Bit 8 of the logger's flags turns on this trace.
			if ((getLogger().getLogFlags() & (1L << 8)) != 0) {
				getLogger().log(this, "Re-sending trips to pay-driver...", 1L << 8);
			}

			if (!tripList.isEmpty() && tripList.get(0) != null) {
				Intent intent = new Intent();
				if (MainAnchorPoint.getAnchor().getConfigData().isHHVEnabled()) {
					intent.putExtra("KEY_TARGET_ACTION", "KEY_HHV_ACTION");
				} else {
					intent.putExtra("KEY_TARGET_ACTION", "KEY_PAYMENT_ACTION");
				}
				intent.setAction("KEY_TARGET_ACTION");
				intent.putExtra("command", "manifest sync");
				intent.putExtras(b);
				intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				intent.setClassName(currentFlavor, PAYMENT_CUSTOMER_SERVICE);
				MainAnchorPoint.getAnchor().getRMMobileActivity().getApplicationContext().startService(intent);
				// Refetches the queue and overwrites "MUW Data" in the same Bundle, so the next
				// pass carries only trips queued since the last send.
				tripList = getNewTrip();
				json = GsonProvider.getGson().toJson(tripList);
				b.putString("MUW Data", json);
			}
        }
	}

	private static final String PAYMENT_ACTIVITY_ID = "com.quatelin.payment.action.PAYMENT_START";
	private static final String HHV_PAYMENT_ACTIVITY_ID = "com.quatelin.payment.action.HHV_START";
	public static final String PAYMENT_FIXED_ACTIVITY_ID = "com.quatelin.payment.action.FIXED_ACTIVITY_START";
	public static final String PAYMENT_CUSTOMER_SERVICE = "com.quatelin.payment.util.CustomerService";
	/**
	 * Set to true only by groupArrive and by HHV fare transactions; nothing in this class sets it
	 * back to false.
	 */
	public static boolean m_groupArrive = false;
	/**
	 * Hold the customers and MUWs from the latest groupArrive call and are replaced on each call.
	 * The MUW map is keyed by MUW id.
	 */
	public static ArrayList<Customer> m_tempCustomers;
	public static HashMap<Integer, ManifestUnitOfWorkDO> m_tempNearbyMuws;

	/**
	 * The argument must be a ManifestUnitOfWorkDO, or the cast throws ClassCastException. The pay
	 * app receives a one-element Customer list under "Pay Data", and its result comes back under
	 * RMPAY_DEMAND_REQUEST_CODE.
	 */
	public void sendCustomerTransaction(Object o_muw) {
		getLogger().f(this, "Sending MUW payment type and amount");
		ManifestUnitOfWorkDO muw = ((ManifestUnitOfWorkDO) o_muw);
		Intent intent;
		ConfigData config = MainAnchorPoint.getAnchor().getConfigData();
		if (MainAnchorPoint.getAnchor().getConfigData().isHHVEnabled()) {
			intent = new Intent(HHV_PAYMENT_ACTIVITY_ID);
			NotifyRMPay.m_groupArrive = true;
		} else {
			intent = new Intent(PAYMENT_ACTIVITY_ID);
			// A preset pay type is sent only outside HHV mode, only with fare editing enabled, and
			// only when the MUW has a non-empty payment type. That type is looked up in the
			// config's pay-type list and its type string is what gets sent.
			if(config.isEditExpectedFareEnabled() && !"".equals(muw.getPaymentType())) {
				//Get the ClosedListItem associated with this mwu and derive the type string.
				String paytype = config.getPaymentTypeListItems(muw.getPaymentType()).getTypeString();
				getLogger().f(this, "Sending out paytype: "+paytype);
				intent.putExtra("Preset Paytype",paytype);
			}
		}
		Bundle b = new Bundle();

		ArrayList<Customer> customer = new ArrayList<Customer>();
		customer.add(this.getManifestPaymentData(muw));
		String json = GsonProvider.getGson().toJson(customer);
        
        b.putString("Pay Data", json);

		intent.putExtras(b);

		intent.putExtra("version", "1.5.2");

		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		// Must run before the activity starts, so that the action-only intent is limited to the
		// detected pay package.
		targetPayApp(intent);
		MainAnchorPoint.getAnchor().getRMMobileActivity().startActivityForResult(intent, RMMobileActivity.RMPAY_DEMAND_REQUEST_CODE);
		
	}

	/** Addresses the intent to the installed pay-driver package. */
	private static void targetPayApp(Intent intent) {
		// Repeats the constructor's empty-name probe, so static callers such as broadcastNoshow
		// and initializeHHVConnection also get a target package.
		if ("".equals(currentFlavor))
			NotifyRMPay.checkForPayFlavor();
		intent.setPackage(currentFlavor);
	}

	//This is a special copy of send CustomerTransaction for group arrive
	public void groupArrive(ArrayList<AddressDO> nearbyEndpoints) {
		// Only pickup endpoints contribute; dropoffs are skipped. Each pickup's MUW is fetched by
		// key, converted to a Customer and recorded in m_tempNearbyMuws.
		getLogger().f(this, "Sending group arrive MUW payment type and amount");
		m_groupArrive = true;
		Intent intent = new Intent(HHV_PAYMENT_ACTIVITY_ID);
		Bundle b = new Bundle();
		StringBuilder sb = new StringBuilder();

		ArrayList<Customer> customers = new ArrayList<Customer>();
		m_tempNearbyMuws = new HashMap<Integer, ManifestUnitOfWorkDO>();
		ManifestUnitOfWorkDO muw;
		for(AddressDO endpoint : nearbyEndpoints) {
			if (endpoint.isPickup()) {
				muw = m_Mgr.getMUW(endpoint.getMUWkey());
				Customer customer = this.getManifestPaymentData(muw);
				customers.add(customer);
				m_tempNearbyMuws.put(muw.getId(), muw);
				// Each logged entry reads {ride reference, trip date, fare}.
				sb.append("\n       {"+customer.getRideReference()+","+customer.getTripDate()+","+customer.getFarePrice()+"}");
			}
		}

		getLogger().i(this,"list of trips for group arrive: "+sb.toString());
		m_tempCustomers = customers;
		String json = GsonProvider.getGson().toJson(customers);
		b.putString("Pay Data", json);

		intent.putExtras(b);

		intent.putExtra("version", "1.5.2");

		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		targetPayApp(intent);
		MainAnchorPoint.getAnchor().getRMMobileActivity().startActivityForResult(intent, RMMobileActivity.RMPAY_DEMAND_REQUEST_CODE);

	}

	/**
	 * Does nothing unless HHV is enabled. When it is, the no-show command and the MUW id as ride
	 * reference go to the HHV activity.
	 */
	public static void broadcastNoshow(ManifestUnitOfWorkDO muw) {
		// The throwaway instance only names the logging source; the no-argument constructor does
		// not probe for packages.
		RMLogger.getInstance().f(new NotifyRMPay(), "broadcasting noshow to pay driver");
		if (MainAnchorPoint.getAnchor().getConfigData().isHHVEnabled()) {
			Intent intent = new Intent("com.quatelin.payment.action.HHV_START");
			intent.putExtra("version", "1.5.2");
			intent.putExtra("command", "com.quatelin.payment.action.noshow");
			intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			intent.putExtra("RMMobile.rideReferenceID", muw.getId());
			targetPayApp(intent);
			MainAnchorPoint.getAnchor().getRMMobileActivity().startActivityForResult(intent, RMMobileActivity.RMPAY_DEMAND_REQUEST_CODE);
		}

	}

	private static final String LOGOFF_NOTIFY = "Logoff Data";

	/**
	 * bit is a mask. LOGIN_DATA sets command "login" and LOGOFF_DATA sets "logoff". With both set,
	 * command ends as "logoff" while both data keys stay; with neither set, no command is sent.
	 */
	public void sendLoginStatus(int bit) {
		Intent intent = new Intent(PAYMENT_ACTIVITY_ID);
		Bundle extras = new Bundle();
		// getAuthUID must be a decimal number, or Long.parseLong throws NumberFormatException and
		// nothing is sent.
		Driver driver = new Driver(AGENCY_DESIGNATION, Long.parseLong(MainAnchorPoint.getAnchor().getAuthUID()), MainAnchorPoint.getAnchor().getAuthPIN());

		getLogger().i(this, "Sending login/logoff information to RMPay: " + driver.toString());

		//Convert java object to JSON format and send it over.
		String json = GsonProvider.getGson().toJson(driver);

		// Passes the activity's response receiver so the pay app has somewhere to reply.
		intent.putExtra("receiver", RMMobileActivity.getReceiver(MainAnchorPoint.getAnchor().getRMMobileActivity().getResponseReceiver()));

		if ((bit & LOGIN_DATA) != 0) {
			extras.putString("command", "login");
			extras.putString("Login Data", json);

			if ((getLogger().getLogFlags() & (1L << 1)) != 0) {
				getLogger().log(this, "RMPay status is Login.", 1L << 1);
			}
		}

		if ((bit & LOGOFF_DATA) != 0) {
			extras.putString("command", "logoff");
			extras.putString("Logoff Data", json);

			if ((getLogger().getLogFlags() & (1L << 1)) != 0) {
				getLogger().log(this, "RMPay status is Logoff.", 1L << 1);
			}
		}

		intent.putExtras(extras);
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		intent.setClassName(currentFlavor, PAYMENT_CUSTOMER_SERVICE);

		MainAnchorPoint.getAnchor().getRMMobileActivity().getApplicationContext().startService(intent);
	}

	public void initializeHHVConnection() {
		

		if (MainAnchorPoint.getAnchor().getConfigData().isHHVEnabled()) {
			if (!mLaunchedBefore) {
				Intent launchPayDriver = new Intent(HHV_PAYMENT_ACTIVITY_ID);
				launchPayDriver.putExtra("version", "1.5.2");
				launchPayDriver.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				targetPayApp(launchPayDriver);
				MainAnchorPoint.getAnchor().getRMMobileActivity().startActivityForResult(launchPayDriver,
						RMMobileActivity.RMPAY_DEMAND_REQUEST_CODE);
				mLaunchedBefore = true;
			}
		}
	}

	/**
	 * m_demandTripList maps a trip id to its endpoint and is never cleared, so it remembers every
	 * trip ever queued. m_tripsToSend is the pending queue that getNewTrip drains.
	 */
	private static SparseArray<AddressDO> m_demandTripList;
	private static ArrayList<Integer> m_tripsToSend;

	private ArrayList<TripManifest> getNewTrip() {

        /* Builds the list of queued trips for sending to the RMPay module and clears the queue. */
        ArrayList<TripManifest> muwList = new ArrayList<TripManifest>();
        ManifestUnitOfWorkDO muw = null;
        String muwDate = null;
        int muwID = 0;
        AddressDO o_endpoint;
        String reason = "";
        String s;
		for (int tripId : m_tripsToSend) {
			muw = null;
			// An id with no stored endpoint, or whose MUW the manager does not return, leaves muw
			// null and is skipped below with a warning.
			o_endpoint = m_demandTripList.get(tripId);
			if (o_endpoint != null) {
				muw = m_Mgr.getMUW(o_endpoint.getMUWkey());
			} else {
				getLogger().i(this, "Endpoint is empty.");
			}
			
			muwDate = null;
			muwID = 0;
			reason = "";
			s = "";
			if(muw != null) {
				Log.i("NotifyRMPay", "trip date is: "+muw.getTripDate());
				// An empty trip date becomes today's date. Any other value is parsed as yyyyMMdd
				// and rewritten as dd/MM/yyyy; if parsing fails, muwDate stays null and the trip
				// is dropped.
				if("".equals(muw.getTripDate())) {
					getLogger().f(this,"The trip date recieved was null");
					muwDate = df.format(new Date());
				}
				else 
					try {
						Date realDate = of.parse(muw.getTripDate());
						muwDate = df.format(realDate);
					} catch (Exception e) {
						getLogger().f(this,"failed to convert format: "+UsefulTools.getExceptionStackTrace(e));
					}
				muwID = muw.getId();
			}
			
			// A trip is sent only if it has both a date and a non-zero MUW id; otherwise the
			// warning lists whichever is missing.
			if(muwDate != null && muwID != 0) {
				muwList.add(new TripManifest(muwDate, Integer.toString(muwID)));
				Log.i("NotifyRMPAY", "adding trip to muwList: ("+muwID+","+muwDate+")"); 
			} else {
				if(muwDate == null) reason += " date is null ;";
				if(muwID == 0)	reason += "muwID is zero;";
				RMLogger.getInstance().w(this,"failed to add trip to muwList bc "+reason);
			}
			
		}
		// Only the pending queue is reset. m_demandTripList keeps its entries, so a later addTrip
		// for an already-sent id is ignored unless force is set.
		m_tripsToSend = new ArrayList<Integer>();
		return muwList;


    }

	/**
	 * Prepares the payment data of a trip for the RMPay module: agency designator, driver id,
	 * ride reference, fare price, whether an attendant is required, and the comments.
	 *
	 * @param muw
	 *            {@link com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO}
	 */
	private Customer getManifestPaymentData(ManifestUnitOfWorkDO muw) {

		String muwPaymentInfo = "";

		Customer customer = new Customer();
		
		try {

			// getPaymentAmount parses the base amount outside its own try. A non-numeric base
			// therefore throws here, the catch below logs it, and the Customer is returned with
			// none of its fields set. A failure further down leaves the fields set before it in
			// place.
			String expectedPayment = Integer.toString(this.getPaymentAmount(muw));
			if(expectedPayment == null || expectedPayment.equals("") || expectedPayment.equals("null")) {
				expectedPayment = "0";
				 getLogger().i(this, "The payment amount was either empty or null; setting it to 0.");
			}

			BigDecimal farePrice;
			// In HHV mode the summed amount is sent unchanged. Otherwise it is divided by 100, so
			// 450 becomes 4.50.
			if(MainAnchorPoint.getAnchor().getConfigData().isHHVEnabled()) {
			     farePrice = new BigDecimal(expectedPayment.trim());
			} else {
			     farePrice = new BigDecimal(expectedPayment.trim()).
						     movePointLeft(2);
			}
			customer.setAgencyDesignator(Long.parseLong(AGENCY_DESIGNATION));
			customer.setDriverId(Long.valueOf(MainAnchorPoint.getAnchor()
					.getAuthUID()));
			customer.setRideReference(Integer.toString(muw.getId()));
			customer.setFarePrice(farePrice);
			customer.setAttendantRequired(muw.getCustomerDO().isReqAttendant());
			customer.setComments(muw.getAllComments());
	
		}catch(Exception e) {
			getLogger().e(this, "Cannot package the payment muwList: " + UsefulTools.getExceptionStackTrace(e));
		}
		 getLogger().i(this, "Sending out a payment muwList: " + muwPaymentInfo);
		return customer;
	}
	
	/**
	 * Adds the base payment amount to each per-head amount times its count. For example, payment
	 * "250" plus guest amount "100" with 2 guests, and zero attendant and animal amounts, gives
	 * 250 + 200 = 450. A non-numeric extra amount is logged and the partial sum is returned.
	 */
	public int getPaymentAmount(ManifestUnitOfWorkDO muw) {
		
		int fare = Integer.valueOf(muw.getPaymentAmount()).intValue();

		try {
			//add the fares of guests, attendants and service animals
			fare += Integer.valueOf(muw.getGuestAmount()).intValue() * muw.getNumGuests();
			fare += Integer.valueOf(muw.getAttendantAmount()).intValue() * muw.getNumAttendants();
			fare += Integer.valueOf(muw.getAnimalAmount()).intValue() * muw.getNumSvcAnimals();
			
			if ((getLogger()
					.getLogFlags() & (1L << 1)) != 0) {
				getLogger().log(this,
						"The fare for getPaymentAmount in NotifyRMPay is " + fare,
						1L << 1);
			}
		} catch (NumberFormatException nfe) {
			RMLogger.getInstance().e(this, "getPaymentAmount failed: " + UsefulTools.getExceptionStackTrace(nfe));
		}
		return fare;
	}

	/* 
	 *  Package name parts of the pay-driver variants: client, flavor and release type.
	 */

	private static final String[] Client = { "com.quatelin.payment.septa", "com.quatelin.payment.start", "com.quatelin.payment" };
	/**
	 * Candidate package names are one Client entry, then one Flavors entry, then one Release
	 * entry, joined in that order.
	 */
	private static final String[] Flavors = { "", ".pre", ".qa", ".demo" };
	private static final String[] Release = { "", ".debug" };
	/**
	 * Shared by all instances and static callers; an empty value means no probe has run yet.
	 */
	public static String currentFlavor = "";

	private static final String SEPTA = "com.quatelin.payment.septa";
	private static final String START = "com.quatelin.payment.start";
	private static final String PAY_APP = "com.quatelin.payment";
	private static final String PAYMENT_PROD = "";
	private static final String PAYMENT_PREPROD = ".pre";
	private static final String PAYMENT_QA = ".qa";
	private static final String PAYMENT_DEMO = ".demo";
	private static final String RELEASE = "";
	private static final String DEBUG = ".debug";


	public static boolean isPackageInstalled(int client, int flavor, int release) {
		NotifyRMPay n = new NotifyRMPay();
		PackageManager pm = MainAnchorPoint.getAnchor().getRMMobileActivity().getApplicationContext().getPackageManager();
		boolean packageFound = false;
		try {
			// Assigned before the lookup, so currentFlavor holds the tried name whether or not it
			// is installed. For example, indices (2, 1, 1) give "com.quatelin.payment.pre.debug".
			currentFlavor = Client[client] + Flavors[flavor] + Release[release];
			// PackageManager throws NameNotFoundException for a package that is not installed; the
			// catch turns that into false.
			pm.getPackageInfo(currentFlavor, PackageManager.GET_ACTIVITIES);
			RMLogger.getInstance().f(n, "The active pay-driver flavor being used is: " + currentFlavor);
			packageFound = true;
		} catch (Exception e) {
			RMLogger.getInstance().e(n, "Couldn't find RMPay Package for " + currentFlavor);
		}
		return packageFound;
	}

	public static void checkForPayFlavor(){

		// Release is the outer loop, so every non-debug name is tried before any debug name.
		// Within each, clients go in array order, then flavors, and the first installed one wins.
		// There are 3 × 4 × 2 = 24 candidates; if none is installed, currentFlavor ends as
		// "com.quatelin.payment.demo.debug".
		for(int r = 0; r < Release.length; r++){
			for(int c = 0; c < Client.length; c++){
				for(int i = 0; i < Flavors.length; i++){
					if(isPackageInstalled(c, i, r)){
						return;
					}
				}
			}
		}
	}

	/**
	 * Creates both static collections on first use. A trip is queued only if its id is new or
	 * force is true. With force, the id is appended again even if it is still pending, so the next
	 * getNewTrip builds one manifest per copy.
	 */
	public static void addTrip(int tripId, AddressDO addressDO, boolean force) {
		if(m_demandTripList == null)
			m_demandTripList = new SparseArray<AddressDO>();
		if(m_tripsToSend == null)
			m_tripsToSend = new ArrayList<Integer>();

		if(	m_demandTripList.get(tripId, null) == null || force) {
			RMLogger.getInstance().f(new NotifyRMPay(), "adding trip to send: "+tripId);
			m_demandTripList.put(tripId, addressDO);
			m_tripsToSend.add(tripId);

			// RMPAY | MANIFEST_UPDATE_DATA is 0x11, or 17.
			int notificationBit = RMPAY | MANIFEST_UPDATE_DATA;
			// Asks the anchor to deliver the combined pay and manifest-update notification.
			MainAnchorPoint.getAnchor().notifyDemandRmpay(notificationBit);
		}

	}

}
