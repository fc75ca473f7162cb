package com.quatelin.mdcclient.peripherals.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.syvivia.mobile.android.scra.SyviViaSCRA;
import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.framework.BluetoothSPPListener;
import com.quatelin.mdcclient.framework.listitem.PaymentTypeListItem;
import com.quatelin.mdcclient.lib.utils.UsefulTools;

import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class defines the Bluetooth implementation for Syvivia Card Swipe Readers.
 *
 */
public class SyviViaCardSwipeReader {

	/**
	 *  Configuration file name for the SCRA device.
	 */
    public static final String CONFIG_FILE = "MTSCRADevConfig.cfg";
    
    /**
     *  Key for the device name.
     */
    public static final String DEVICE_NAME = "device_name";

    public static final int STATUS_IDLE = 1;
    public static final int STATUS_PROCESSCARD = 2;
	
    /**
     *  Bluetooth adapter.
     */
    private BluetoothAdapter mBtAdapter;        

   /**
    *  SyviVia SCRA reader API.
    */
    private SyviViaSCRA mMTSCRA;

    /**
     *  Receives messages from the SCRA reader.
     */
    private Handler mSCRADataHandler;

    /**
     *  Connection and card data states reported by the reader.
     */
    private int mIntCurrentStatus;
    private int mIntCurrentDeviceStatus;
    
    /**
     *  This variable represents whether the reader is connected.
     */
    private boolean m_isConnected = false;

    /**
     *  Timer variables used to poll the connection state.
     */
    private Timer m_Timer;
    private long mLongTimerInterval;
        
    /**
     *  The paired SyviVia scanner, if one was found.
     */        
    private BluetoothDevice m_SyviviaBTScanner;
    
    /**
     *  The interface that the device returning bluetooth data must
     *  implement.
     */
    private BluetoothSPPListener m_SwipeListener;

    /**
     *   Represents the swipe type and formatting rules for the parsing. 
     */
    private PaymentTypeListItem m_PaymentTypeItem;
    
    /**
     *  Ignore looper setup if we have already once before. 
     */
    private static boolean isLooperSetup = false;
    
    	/**
    	 * No setup happens here; the Bluetooth adapter, handler and reader are all created by
    	 * registerListener.
    	 */
    	public SyviViaCardSwipeReader(MainAnchorPoint anchor) {
    }
	
	/**
	 *  Start the reader with the specified listener and payment information. 
	 * @param listener
	 * @param paymentType
	 */
	public void registerListener(BluetoothSPPListener listener, PaymentTypeListItem paymentType) {
		
		m_SwipeListener = listener;
		m_PaymentTypeItem = paymentType;
        
		// Each call cancels the previous timer and closes the previous reader, then creates a new
		// thread, reader, handler and timer. The listener and payment type are stored first because the thread and callbacks
		// read them.
		if (m_Timer != null)
			m_Timer.cancel();
		closeDevice();
		new Thread(new BTHandlerThread()).start();
		
	} 

	/**
	 *  Determine if the card swipe reader is registered for updates. 
	 * @return the registered listener, or null
	 */
	public BluetoothSPPListener isRegistered() {
		return m_SwipeListener;
	} 

	/**
	 *  Unregister a listener if needed.
	 */
	public void unregisterListener() {
		// The device is closed while mMTSCRA is still set, and the timer is cancelled last.
		closeDevice();
		m_SwipeListener = null;
		m_PaymentTypeItem = null;
        mSCRADataHandler = null;
		mBtAdapter = null;
        if(m_Timer != null)
            m_Timer.cancel();
	}
	
	/**
	 *  Whether the reader is connected.
	 * @return true if connected
	 */
	public boolean isReaderConnected() {
		return m_isConnected;
	}

	private void notifyConnectionStatus(boolean connected) {
		BluetoothSPPListener listener = m_SwipeListener;
		if (listener != null)
			listener.onConnectionStatusChanged(connected);
	}

    /**
     *  This routine is used to close the Bluetooth Connection...
     */
    private void closeDevice()
    {
        if (mMTSCRA != null)
        {
            mMTSCRA.closeDevice();
        }
    }

	/**
     *  This routine handles data coming back from the reader.
     */
    private class SCRAHandlerCallback implements Handler.Callback
    {
        /**
            *  This routine handles the "handleMessage" callback from SCRA Handler
            */
        public boolean handleMessage(Message msg)
        {
            RMLogger.getInstance().log(this, "callback msg", RMLogger.DEBUG_CAT_INFO);
            try
            {
                switch (msg.what)
                {
                    // Device connection state changed
                    case SyviViaSCRA.DEVICE_MESSAGE_STATE_CHANGE:

                        // Only arg1 values 0, 1 and 2 change state, and other values leave both
                        // fields as they are. Only value 1 also sets mIntCurrentStatus.
                        switch (msg.arg1)
                        {
                            case SyviViaSCRA.DEVICE_STATE_DISCONNECTED:
                                mIntCurrentDeviceStatus = SyviViaSCRA.DEVICE_STATE_DISCONNECTED;
                                break;

                            case SyviViaSCRA.DEVICE_STATE_CONNECTED:
                                mIntCurrentStatus = STATUS_IDLE;
                                mIntCurrentDeviceStatus = SyviViaSCRA.DEVICE_STATE_CONNECTED;
                                break;

                            case SyviViaSCRA.DEVICE_STATE_CONNECTING:
                                mIntCurrentDeviceStatus = SyviViaSCRA.DEVICE_STATE_CONNECTING;
                                break;
                        }
                        break;

                    // Card swiped
                    case SyviViaSCRA.DEVICE_MESSAGE_DATA_START:
                        if (msg.obj != null)
                        {
                            RMLogger.getInstance().log(this, "Card Swiped...", RMLogger.DEBUG_CAT_FLOW);
                            System.out.println("Card Swiped...");
                            
                            m_SwipeListener.readerAction("Card Swiped");
                            
                            return (true);
                        }
                        break;                    	

                    // Card data transfer ended
                    case SyviViaSCRA.DEVICE_MESSAGE_DATA_CHANGE:
                        if (msg.obj != null)
                        {
                            RMLogger.getInstance().log(this, "Transfer ended", RMLogger.DEBUG_CAT_FLOW);
                            System.out.println("Transfer ended...");
                            
                            m_SwipeListener.readerAction("Transfer ended... processing info.");

                            // The payment type supplies the track number to parse, the regex to apply to it
                            // and the token that selects which matched group is handed back.
                            String trackNum = m_PaymentTypeItem.getAttrSwipeTrackNumber();
                            String pattern = m_PaymentTypeItem.getAttrRegex();
                            String token = m_PaymentTypeItem.getAttrRawCardData();


                            RMLogger.getInstance().log(this, "Params handed down from rmgate - trackNum: " + trackNum
                                    + " pattern: " + pattern
                                    + " token: " + token, RMLogger.DEBUG_CAT_INFO);
                            
                            
                            String Track1 = mMTSCRA.getTrack1();
                            mMTSCRA.getTrack2();
                            mMTSCRA.getTrack3();
                            


                            // The reader's Track1 is passed on first. When the token is {@1}, the
                            // listener receives onSwipeReceived a second time below with the
                            // parsed group.
                            m_SwipeListener.onSwipeReceived(Track1);
                            
                            // Dummy track data used to exercise the parser.
                            String track1;
                            String track2;
                            String track3;
                            track1 = "A134567890B1234567890C1234567890D1234567890E1234567890";
                            track2 = "F1234567890G1234567890H1234567890I1234567890J1234567890";
                            track3 = "K1234567890L1234567890M1234567890N1234567890O1234567890";
                            
                            // Try to retrieve the track number.
                            int trackToBeParsed = -1;
                            try {
                            	// A null or non-numeric value leaves -1, which the range check
                            	// rejects. Only 1, 2 and 3 reach the parser.
                            	trackToBeParsed = Integer.parseInt(trackNum);
                            }
                            catch (Exception e) {
                            	RMLogger.getInstance().log(this, "Invalid track number sent to be parsed: " + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_INFO);
                            }
                            
                            // Validate the track number.
                            if (trackToBeParsed <= 0 || trackToBeParsed > 3) {
                            	RMLogger.getInstance().log(this, "Invalid track number is asked to be parsed: " + trackNum, RMLogger.DEBUG_CAT_ERROR);
                            }
                            else {                            
                            	// A null or invalid pattern throws here. The outer catch logs it
                            	// and the method returns false, with msg.obj left set.
                            	Pattern p = Pattern.compile(pattern);
                                HashMap<Integer, String> map = new HashMap<Integer, String>();
                                switch (trackToBeParsed) {
                                	case 1: 
                                        Matcher m = p.matcher(track1);
                                        // matches() requires the whole track to match. On no
                                        // match, or when the regex has no capture group, the map
                                        // has no key 1 and the listener is later given null.
                                        if (m.matches()) {
                                        	RMLogger.getInstance().log(this, "Pattern matches track1.", RMLogger.DEBUG_CAT_INFO);
                                        	int n = m.groupCount();
                                        	for (int i = 0; i <= n; i++) {
												map.put(i, m.group(i));
											}
                                        }
                                		break;
                                	case 2: 
                                        Matcher m2 = p.matcher(track2);
                                        if (m2.matches()) {
                                        	RMLogger.getInstance().log(this, "Pattern matches track2.", RMLogger.DEBUG_CAT_INFO);
                                        	int n = m2.groupCount();
                                        	for (int i = 0; i <= n; i++) {
												map.put(i, m2.group(i));
											}
                                        }
                                		break;
                                	case 3: 
                                        Matcher m3 = p.matcher(track3);
                                        if (m3.matches()) {
                                        	RMLogger.getInstance().log(this, "Pattern matches track3.", RMLogger.DEBUG_CAT_ERROR);
                                        	int n = m3.groupCount();
                                        	for (int i = 0; i <= n; i++) {
												map.put(i, m3.group(i));
											}
                                        }
                                		break;
                                	default:
                                		RMLogger.getInstance().log(this, "Invalid track num sent: " + trackToBeParsed, RMLogger.DEBUG_CAT_WARN);
                                		break;
                                }
                            
	                            // A null token throws and is handled by the outer catch. Only the
	                            // exact string {@1} forwards a result, and any other non-empty
	                            // token is only logged.
	                            if (token.length() > 0) {
	                            	if (token.equals("{@1}")) {
	    	                            RMLogger.getInstance().log(this, "Token number provided is: " + token 
	    	                            		+ " and it's equal to {@1}.", RMLogger.DEBUG_CAT_INFO);
	    	                            m_SwipeListener.onSwipeReceived(map.get(1));
	                            	}
	                            	else {
	    	                            RMLogger.getInstance().log(this, "Token number provided is: " + token 
	    	                            		+ " and it's NOT equal to {@1}.", RMLogger.DEBUG_CAT_WARN);
	                            	}
	                            }
                            }

                            msg.obj = null;
                            return (true);
                        }
                        break;

                    // Card swipe error
                    case SyviViaSCRA.DEVICE_MESSAGE_DATA_ERROR:
                        RMLogger.getInstance().log(this, "Card Swiped Error...", RMLogger.DEBUG_CAT_FLOW);
                        System.out.println("Card Swiped Error...");
                        return (true);

                    default:
                        if (msg.obj != null)
                        {
                            return (true);
                        }
                        break;
                }
            }
            catch (Exception ex)
            {
                RMLogger.getInstance().log(this, "Exception: " + UsefulTools.getExceptionStackTrace(ex), RMLogger.DEBUG_CAT_ERROR);
                ex.printStackTrace();
            }

            // Returning false lets the Handler fall back to its own handleMessage. This happens
            // for unhandled messages, messages with a null obj, and failures.
            return (false);
        }
    }
    
    /**
     *  This routine sets up the BT parameters and checks for existing devices...
     */
    private class BTHandlerThread implements Runnable
    {
    	public BTHandlerThread() {
    		// This constructor runs on the thread that calls registerListener, not on the new
    		// thread, because the Runnable is built before the Thread starts. The static flag
    		// makes Looper.prepare run at most once per process, since preparing the same thread
    		// twice throws.
    		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && isLooperSetup == false) {
            	Looper.prepare();
            	isLooperSetup = true;
            }
        	mBtAdapter = BluetoothAdapter.getDefaultAdapter(); 
        	// The handler is bound to the main looper, so SCRA callbacks run on the main thread,
        	// while the timer task reads the same status fields from the Timer thread.
        	mSCRADataHandler = new Handler(Looper.getMainLooper(), new SCRAHandlerCallback());
		}
    	
        public void run() {
        	BluetoothAdapter btAdapter = mBtAdapter;
        	if (btAdapter == null)
        		return;
        	// The reader object is created only when the thread runs, which is why closeDevice
        	// checks it for null.
        	mMTSCRA = new SyviViaSCRA(mSCRADataHandler);
            System.out.println("handler registered....");

        	
            // Assumes that the reader has been paired already. 
            Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
            // If there are paired devices
            if (pairedDevices.size() > 0) {
                // Loop through paired devices
                for (BluetoothDevice device : pairedDevices) {
                    // If several paired devices start with SYVIVIA, the last one in the set's
                    // iteration order is kept.
                    if (device.getName() != null && device.getName().toUpperCase().startsWith("SYVIVIA")) {
                    	RMLogger.getInstance().log(this, "Syvivia bluetooth scanner found with address: " + device.getAddress(), RMLogger.DEBUG_CAT_INFO);
                    	System.out.println("Paired Syvivia bluetooth scanner found with address: " + device.getAddress());
                        m_SyviviaBTScanner = device;
                    }
                }
            }
            else {
            	RMLogger.getInstance().log(this, "No paired devices found.", RMLogger.DEBUG_CAT_FLOW);
                System.out.println("No paired devices found.");
            }

            // Routine initialization
            initializeData();
            
            // Configure the timer to monitor connection changes.
            m_Timer = new Timer();
            // The task runs on the Timer's own thread every 1000 ms. While connected, the status
            // check runs only when the counter has reached 2 and is then reset. For example, ticks
            // 1 and 2 only count, tick 3 reports and resets, tick 5 reports, and so on, so
            // connection reports come every 2 seconds.
            TimerTask tTimerTask = new TimerTask() {
                public void run()
                {

                    if (mMTSCRA.isDeviceConnected())
                    {
                        if (mLongTimerInterval >= 2)
                        {
                            if (mMTSCRA.isDeviceConnected())
                            {
                                if (mIntCurrentStatus == STATUS_IDLE)
                                {
                                    RMLogger.getInstance().log(this, "connected...", RMLogger.DEBUG_CAT_FLOW);
                                    System.out.println("connected...");
                                    
                        			m_isConnected = true;
                        			notifyConnectionStatus(m_isConnected);
                                }
                            }
                            else
                            {
                                RMLogger.getInstance().log(this, "disconnected...", RMLogger.DEBUG_CAT_FLOW);
                                System.out.println("disconnected...");
                                
                    			m_isConnected = false;
                    			notifyConnectionStatus(m_isConnected);
                            }

                            mLongTimerInterval = 0;
                        }
                    }
                    else
                    {
                        // Until the reader connects, this branch fires on every tick. The reason
                        // is that initializeData leaves status 1 and device status 0, so
                        // onConnectionStatusChanged(false) is sent once a second. A device status
                        // of 1 or 2 stops it.
                        if (mIntCurrentStatus == STATUS_IDLE &&
                                mIntCurrentDeviceStatus == SyviViaSCRA.DEVICE_STATE_DISCONNECTED)
                        {

                            RMLogger.getInstance().log(this, "disconnected...", RMLogger.DEBUG_CAT_FLOW);
                            System.out.println("disconnected...");
                            
                			m_isConnected = false;
                			notifyConnectionStatus(m_isConnected);
                        }
                    }

                    mLongTimerInterval++;
                }
            };

            // The timer starts before openDevice, so the first ticks run while the reader is still
            // unconnected.
            m_Timer.scheduleAtFixedRate(tTimerTask, 0, 1000);

            mMTSCRA.setDeviceType(SyviViaSCRA.DEVICE_TYPE_BLUETOOTH);

            if(m_SyviviaBTScanner != null)
            {
                mMTSCRA.setDeviceID(m_SyviviaBTScanner.getAddress());
                // Nothing is opened when no paired SyviVia device was found, but the timer keeps
                // running and reporting disconnection.
                mMTSCRA.openDevice();
            }
            else {
            	RMLogger.getInstance().log(this, "No paired bluetooth device available!", RMLogger.DEBUG_CAT_ERROR);
            }
        } 
                
        /**
	         *  This routine sets the default data for use
	         */
	        private void initializeData()
	        {
	            // This must run after mMTSCRA exists and before the timer starts, so the first
	            // ticks see the initial status values.
	            mMTSCRA.clearBuffers();
	
	            mLongTimerInterval = 0;
	            mIntCurrentStatus = STATUS_IDLE;
	            mIntCurrentDeviceStatus = SyviViaSCRA.DEVICE_STATE_DISCONNECTED;
	        }
	}
}
