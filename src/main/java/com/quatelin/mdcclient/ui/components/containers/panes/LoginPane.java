/*
 * Builds and runs the login screen. The central form holds ID, PIN, odometer and optional vehicle
 * fields, plus connectivity and Waze status labels. The left column holds buttons whose set
 * depends on the connectivity result and on earlier failures. The constructor reads the
 * connectivity result once into m_ConnectivityTestResult and creates the labels and fields, then
 * installs both containers; their build methods read that state and reuse the same field objects.
 * Button presses go through actionPerformed to loginPressed, fallbackPressed, the config password
 * flow or the diagnostic dialog. loginPressed validates the input, may confirm an unusual odometer
 * through a prompt, and starts a LoginTask whose callbacks return to this pane; login lets another
 * caller run the same path as a remote login.
 */
package com.quatelin.mdcclient.ui.components.containers.panes;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.avm.WVAListener;
import com.quatelin.mdcclient.debug.ConnectionDiagnostic;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.gps.process.GPSManager;
import com.quatelin.mdcclient.lib.interfaces.LoginListener;
import com.quatelin.mdcclient.lib.resources.AlertsText;
import com.quatelin.mdcclient.lib.resources.ButtonText;
import com.quatelin.mdcclient.lib.resources.LabelsText;
import com.quatelin.mdcclient.lib.resources.StringsText;
import com.quatelin.mdcclient.lib.tasks.FallbackLoginTask;
import com.quatelin.mdcclient.lib.tasks.LoginTask;
import com.quatelin.mdcclient.lib.tasks.PasswordTask;
import com.quatelin.mdcclient.lib.utils.RMConnectivityStatusUtils;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.permanentstorage.device.LogonResponseStoreHelper;
import com.quatelin.mdcclient.protocol.messages.LogonResponseMessage;
import com.quatelin.mdcclient.protocol.sections.GPSInfo;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.containers.CentralContainer;
import com.quatelin.mdcclient.ui.components.containers.DisplayContainer;
import com.quatelin.mdcclient.ui.components.containers.LeftContainer;
import com.quatelin.mdcclient.ui.components.dialogs.OdometerPrompt;
import com.quatelin.mdcclient.ui.components.labels.MediumLabel;
import com.quatelin.mdcclient.ui.components.labels.SmallLabel;
import com.quatelin.mdcclient.ui.components.textareas.MediumTextField;
import com.sun.lwuit.Container;
import com.sun.lwuit.Font;
import com.sun.lwuit.Image;
import com.sun.lwuit.Label;
import com.sun.lwuit.TextArea;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.impl.android.LWUITActivity;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The pane is its own LoginListener for both LoginTask and FallbackLoginTask, and it is registered
 * with the activity as a WVA listener when WVA is enabled, so task results and odometer callbacks
 * arrive in the methods below.
 */
public class LoginPane extends LeftButtonPane implements LoginListener, WVAListener {

    /**
     * Assigned only in createConnectivityStatusComponents, which runs only from the constructor;
     * isLoginEnabled and isRetryEnabled read it on every left-column build, so a later change in
     * the anchor's result is not seen by this pane.
     */
    private int                 m_ConnectivityTestResult;

    private Label               m_ConnectivityStatusHeading;
    private Label               m_ConnectivityStatusErrorText;

    private Label               m_WazeWarning;

    /**
     * Pair containers from the latest central build, kept so the next build can detach the reused
     * fields from them before wrapping them again.
     */
    private Container           m_idContainer;
    private Container           m_odoContainer;
    private Container           m_pinContainer;
    private Container           m_vehContainer;
    /**
     * Created once in the constructor and reused by every central build; loginPressed, login and
     * fallbackPressed read or write their text directly.
     */
    private MediumTextField     m_Odometer;
    private MediumTextField     m_ID;
    private MediumTextField     m_PIN;
    private MediumTextField     m_VehicleName;

    /**
     * Created by the central build only when odometer saving is on; loginPressed writes to it only
     * inside the same odometer-saving branch.
     */
    private MediumLabel         validationWarning;

    RMLogger logger = RMLogger.getInstance();
    /**
     * Keys in the default SharedPreferences under which testing mode keeps the last entered ID,
     * PIN and odometer; the central build reads them back as starting text.
     */
    private static final String PREF_ID             = "login.id";
    private static final String PREF_PIN            = "login.pin";
    private static final String PREF_ODO            = "login.odo";

    /**
     * Written only by login(); nothing in this file clears it, so after one remote login, later
     * presses on this pane also skip the vehicle check and odometer validation.
     */
    private boolean             m_IsRemoteLogin     = false;
    /**
     * Set only by onError and never reset here; the left column offers fallback and diagnostic
     * buttons only while it is true.
     */
    private boolean             m_LoginFailedAtLeastOnce = false;
    /**
     * The first holds the odometer parsed from the field, the second the value last typed into the
     * confirmation prompt. Both start at 0.0 and keep their values between presses, so once the
     * two match, that value is not prompted for again.
     */
    private Double              m_savedOdometerValidation1 = 0.0 , m_savedOdometerValidation2 = 0.0;

    public LoginPane()
    {
        super(true);

        RMLogger logger = RMLogger.getInstance();

        logger.cf(this, "Calling LoginPane constructor");

        // Shows the remote logout notice once, then clears the anchor flag so a later login screen
        // does not repeat it.
        if (MainAnchorPoint.getAnchor().isRemoteLogout())
        {
            logger.cf(this, "Calling UIController.getInstance.showOKDialog");

            UIController.getInstance().showOKDialog("Remote Logout", "You have been remotely logged out.");

            logger.cf(this, "Ending UIController.getInstance.showOKDialog");
            logger.cf(this, "Calling UIController.getAnchor.setRemoteLogout");

            MainAnchorPoint.getAnchor().setRemoteLogout(false);

            logger.cf(this, "Ending UIController.getAnchor.setRemoteLogout");
        }

        // With truncation on, the field accepts only digits and starts empty; otherwise it starts
        // as "0.0" under a different input constraint.
        if(MainAnchorPoint.getAnchor().truncateOdometer())
        {
            m_Odometer = new MediumTextField("Odometer", "", 10, TextArea.NUMERIC);
        }
        else
        {
            m_Odometer = new MediumTextField("Odometer", "0.0", 10, 8);
        }
        m_ID = new MediumTextField("ID", "", 10, TextArea.NUMERIC);
        m_PIN = new MediumTextField("PIN", "", 10, TextArea.NUMERIC);
        m_VehicleName = new MediumTextField("Vehicle", "", 10, 9);

        // The status labels and the Waze warning must exist before the containers are installed,
        // because the central build adds them to the form.
        createConnectivityStatusComponents();

        createWazeComponent();

        logger.cf(this, "Calling LoginPane.setCentralContainer");

        setCentralContainer(new LoginCentralContainer());

        logger.cf(this, "Ending LoginPane.setCentralContainer");
        logger.cf(this, "Calling LoginPane.setLeftContainer");

        setLeftContainer(new LoginLeftContainer());

        logger.cf(this, "Ending LoginPane.setLeftContainer");
        logger.cf(this, "Calling LoginPane.setFields");

        // Runs after both containers are set; it only prefills ID and odometer when the anchor
        // already holds an auth UID.
        setFields();

        logger.cf(this, "Ending LoginPane.setFields");

        MainAnchorPoint.getAnchor().logHeap(getClass());

        logger.cf(this, "Ending LoginPane constructor");

        // When WVA is configured, the anchor sets it up first and then this pane is registered
        // with the activity as its WVA listener.
        if (MainAnchorPoint.getAnchor().getConfigData().isWVAEnabled()){
            MainAnchorPoint.getAnchor().setupWVA();
            MainAnchorPoint.getAnchor().getRMMobileActivity().registerWVAListener(this);
        }
        
    }

    @Override
    public void onLoggedIn() {
    }

    @Override
    public void onOdometerChange() {
        // Copies the anchor's last odometer string into the field, replacing anything the user
        // typed.
        m_Odometer.setText(MainAnchorPoint.getAnchor().getLastOdometerString());
    }

    @Override
    public void onError() {
        // The flag is set before the rebuild so LoginLeftContainer.build can add fallback and
        // diagnostic buttons; the central form is not rebuilt, so entered values remain in the
        // fields.
        m_LoginFailedAtLeastOnce = true;
        getLeftContainer().build();
        UIController.getInstance().getRootForm().repaint();
    }
    
    /**
     * Creates the connectivity status labels and sets their text from the connectivity test result.
     */
    private void createConnectivityStatusComponents() {
        try {
            MainAnchorPoint anchor = MainAnchorPoint.getAnchor();
            
            // Labels start in the offline state with red text; only the ALL_CHECKS_PASSED case
            // below switches them to online with a green dot.
            m_ConnectivityStatusHeading = new SmallLabel("OFFLINE", Font.STYLE_BOLD, 0xffff0000);
            m_ConnectivityStatusErrorText = new SmallLabel("", 8, 0xff000000);
            
            // Either image failing to load jumps to the catch, so the labels keep the OFFLINE
            // heading and an empty message, with no icon.
            Image redDot = Image.createImage("/dot_red.png").scaledHeight(34);
            Image greenDot = Image.createImage("/dot_green.png").scaledHeight(34);

            String defaultErrorString = "Please wait...";
            
            m_ConnectivityStatusHeading.setIcon(redDot);
            m_ConnectivityStatusErrorText.setText(defaultErrorString);
            
            m_ConnectivityStatusHeading.setGap(8);
            m_ConnectivityStatusHeading.getStyle().setMargin(40, 0, 40, 0);
            m_ConnectivityStatusErrorText.getStyle().setMargin(4, 4, 40, 0);
            
            // Every failure case keeps the red dot and OFFLINE heading and differs only in its
            // message and log line.
            m_ConnectivityTestResult = anchor.getConnectivityTestResult();
            switch (m_ConnectivityTestResult) {
                case RMConnectivityStatusUtils.ALL_CHECKS_PASSED: // SUCCESS
                    m_ConnectivityStatusHeading.setText("ONLINE");
                    m_ConnectivityStatusHeading.getStyle().setFgColor(0x008000);
                    m_ConnectivityStatusHeading.setIcon(greenDot);
                    m_ConnectivityStatusErrorText.setText("Please login");
                    logger.i(this, "ALL Connectivity checks passed!");                
                    getLeftContainer().getButton0().setEnabled(true); // LOGIN Button    
                    anchor.getRMMobileActivity().playBeep();
                    break;
                case RMConnectivityStatusUtils.RMGATE_UNAVALABLE: // RMGATE UNAVAIL
                    m_ConnectivityStatusHeading.setText("OFFLINE");
                    m_ConnectivityStatusHeading.getStyle().setFgColor(0xffff0000);
                    m_ConnectivityStatusErrorText.setText("Server Unavailable.  Please try to reconnect.");
                    logger.i(this, "RMGate connectivity unavailable even with network connected");
                    break;
                case RMConnectivityStatusUtils.NETWORK_UNAVAILABLE: // NETWORK UNAVAIL
                    m_ConnectivityStatusHeading.setText("OFFLINE");
                    m_ConnectivityStatusHeading.getStyle().setFgColor(0xffff0000);
                    m_ConnectivityStatusErrorText.setText("Network Unavailable");
                    logger.i(this, "Network unavailable and/or no ip address found during connectivity test");
                    break;
                case RMConnectivityStatusUtils.CONFIG_NOTCOMPLETE: // CONFIG ERROR
                    m_ConnectivityStatusHeading.setText("OFFLINE");
                    m_ConnectivityStatusHeading.getStyle().setFgColor(0xffff0000);
                    m_ConnectivityStatusErrorText.setText("Configuration not complete");
                    logger.i(this, "Configuration options not complete and checked during connectivity test");       
                    break;
                // Any other result shows the waiting message again; neither login nor reconnect is
                // enabled for it, since both checks below test for specific values.
                default: // Unknown
                    m_ConnectivityStatusHeading.setText("OFFLINE");
                    m_ConnectivityStatusHeading.getStyle().setFgColor(0xffff0000);
                    m_ConnectivityStatusErrorText.setText(defaultErrorString);
                    logger.i(this, "Default error during connectivity test.");  
            }                    
        } catch (IOException e) {
            // If an icon fails to load, m_ConnectivityTestResult stays 0. In that case neither login
            // nor reconnect is enabled.
            logger.i(this, "I/O Error finding icon for connectivity status labels: " + e.getMessage());
        }    
    }
    
    private void createWazeComponent () {
        try {
            MainAnchorPoint anchor = MainAnchorPoint.getAnchor();
            String warningString = "";
            
            // The warning text stays empty unless Waze is configured for navigation but not
            // installed; the label is added by the central build either way.
            if (anchor.getConfigData().isWazeEnabled() && !anchor.isWazeInstalled()) {
                warningString = "WAZE is configured as the Map Navigation tool, yet WAZE app is not installed";
            }
                    
            m_WazeWarning = new SmallLabel(warningString, 8, 0xff000000);
                    
            m_WazeWarning.setGap(8);
            m_WazeWarning.getStyle().setMargin(40, 0, 40, 0);   
        } catch (Exception e) {
            logger.e(this, "Error setting up WAZE warning: " + e.getMessage());
        }        
    }
    
    /**
     * Login is allowed only when every connectivity check passed at construction time.
     */
    private boolean isLoginEnabled() {
        return (m_ConnectivityTestResult == RMConnectivityStatusUtils.ALL_CHECKS_PASSED);        
    }
    
    /**
     * Reconnect is offered only when the server or the network was unreachable; incomplete
     * configuration and unknown results get neither button.
     */
    private boolean isRetryEnabled() {
        if (m_ConnectivityTestResult == RMConnectivityStatusUtils.RMGATE_UNAVALABLE || m_ConnectivityTestResult == RMConnectivityStatusUtils.NETWORK_UNAVAILABLE) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Dispatches by comparing the event source with the left-column buttons; button 3 has no
     * branch, and a source matching none is ignored.
     */
    @Override
    public void actionPerformed(ActionEvent ae) {
        if(ae.getSource().equals(getLeftContainer().getButton0())){
            loginPressed();
        } else if (ae.getSource().equals(getLeftContainer().getButton1())) {
            // Only asks the anchor to rerun time sync and connectivity checks; this pane's stored
            // result is not refreshed here.
            MainAnchorPoint.getAnchor().startTimeSyncAndConnectivityChecks();
        } else if(ae.getSource().equals(getLeftContainer().getButton2())){
            fallbackPressed();
        } else if (ae.getSource().equals(getLeftContainer().getButton4())) {
            // When the external serial password file is absent, a PasswordTask runs on its own
            // thread; when present, the password dialog is shown instead.
            File file = new File(MainAnchorPoint.getExternalSerialPSW());
            if (!file.exists()) {
                PasswordTask passwordTask = new PasswordTask(true);
                Thread passwordThread = new Thread(passwordTask);
                passwordThread.start();
            } else {
                UIController.getInstance().showPasswordDialog();
            }
            // Rebuilding the central form resets ID and PIN to their starting text, which is empty
            // unless testing mode is on.
            getCentralContainer().build();
        } else if (ae.getSource().equals(getLeftContainer().getButton5())) {
            displayDiagInfo();
        }
    }
    
    private void fallbackPressed() {
        // The flag test skips building the log message when UI logging is off; the same pattern
        // guards every log call below.
        if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_UI) != 0L) {
            RMLogger.getInstance().log(this, "Fallback button pressed.", RMLogger.DEBUG_CAT_UI);
        }
        // The vehicle name is sent only for vehicle-assigned devices; unlike loginPressed, no
        // fields are checked before the task starts.
        String vehicle = "";
        if (MainAnchorPoint.getAnchor().isDeviceAssignedToVehicle()) {
            vehicle = m_VehicleName.getText();
        }         
        FallbackLoginTask fallBackloginTask = new FallbackLoginTask().init(m_ID.getText(), m_PIN.getText(), m_Odometer.getText(), 
                                                                            vehicle, GPSManager.getInstance().getLatestGPS(), false);
        Thread loginThread = new Thread(fallBackloginTask);
        loginThread.setName("FallbackLoginTask thread: " + loginThread.getId());
        // The listener is added before start, so no callback from the task can arrive before this
        // pane is registered.
        fallBackloginTask.addLoginListener(this);
        loginThread.start();

    }

    /**
     * Fills the fields from the caller, forces the odometer to "0" and marks the login remote,
     * then runs the normal button path. The remote flag skips the vehicle-name check and odometer
     * validation, and makes loginPressed send the vehicle name whatever the device assignment. The
     * thread log shows whether the caller is on the main thread.
     */
    public void login(String ID, String PIN, String vehicleName){
    	Boolean isMainThread = (Looper.getMainLooper().getThread() == Thread.currentThread());
		RMLogger.getInstance().f(this, "This thread is the mainThread: " +isMainThread);
		m_ID.setText(ID);
        m_PIN.setText(PIN);
        m_VehicleName.setText(vehicleName);
        // "0" passes the empty-odometer check; remote logins skip odometer validation, so this
        // value is sent unchecked.
        m_Odometer.setText("0");
        m_IsRemoteLogin = true;
        loginPressed();
    }
    
    /**
     * Synchronized so a button press and a call from login() cannot interleave their field reads
     * and odometer state. ID, PIN, vehicle and odometer are checked in that order, and the first
     * empty one shows an error and ends the attempt. After that, the odometer may be confirmed,
     * and LoginTask starts only if configuration is complete.
     */
    private synchronized void loginPressed(){

    	Boolean isMainThread = (Looper.getMainLooper().getThread() == Thread.currentThread());
		RMLogger.getInstance().f(this, "This thread is the mainThread: " +isMainThread);

        // Drops any queued inbound messages before the new attempt.
        MainAnchorPoint.getAnchor().clearInboundQueue();
                
        String id = m_ID.getText();
        String pin = m_PIN.getText();
        String odo = m_Odometer.getText();
        String veh = m_VehicleName.getText();
        
        if (MainAnchorPoint.getAnchor().getConfigData().isTestingMode()) {  
            // Testing mode stores the raw ID, PIN and odometer; apply writes asynchronously, and
            // the next central build reads them back.
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(LWUITActivity.currentActivity).edit();
            edit.putString(PREF_ID, id);
            edit.putString(PREF_PIN, pin);
            edit.putString(PREF_ODO, odo);
            edit.apply();
        }
        
        if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L) {
            // The PIN is masked in both login log lines; only ID, vehicle and odometer appear.
            RMLogger.getInstance().log(this, "1. Processing login - ID: " + id + " PIN: ****" + " Veh: " + veh + " Odo: " + odo, RMLogger.DEBUG_CAT_FLOW);
        }
        
        if(id.length() == 0){
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L) {
                RMLogger.getInstance().log(this, "No ID provided.", RMLogger.DEBUG_CAT_FLOW);
            }
            UIController.getInstance().showException(AlertsText.error(), StringsText.invalidID());
        } else if(pin.length() == 0) {
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L) {
                RMLogger.getInstance().log(this, "No PIN provided.", RMLogger.DEBUG_CAT_FLOW);
            }
            UIController.getInstance().showException(AlertsText.error(), StringsText.invalidPIN());
        } else if (MainAnchorPoint.getAnchor().isDeviceAssignedToVehicle() && veh.length() == 0 && !m_IsRemoteLogin) {
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L) {
                RMLogger.getInstance().log(this, "Vehicle assigned device but no vehicle name provided.", RMLogger.DEBUG_CAT_FLOW);
            }
            UIController.getInstance().showException(AlertsText.error(), StringsText.vehicleUnset());
        } else if(odo.length() == 0){
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L) {
                RMLogger.getInstance().log(this, "No Odometer provided.", RMLogger.DEBUG_CAT_FLOW);
            }
            UIController.getInstance().showException(AlertsText.error(), StringsText.invalidOdometer());
        }
        else {
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L) {
                RMLogger.getInstance().log(this, "RMGate URL: " + MainAnchorPoint.getAnchor().getConfigData().getDatagramConnectString(), RMLogger.DEBUG_CAT_FLOW);
            }
            if(!m_IsRemoteLogin) {
                try {
                    m_savedOdometerValidation1 = Double.parseDouble(odo);
                }
                catch (Exception e) {
                    if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0L) {
                        RMLogger.getInstance().log(this,"Double calculation failed for m_savedOdometerValidation1: " + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
                    }
                }
    
                // Confirmation runs only with odometer saving on and only against a saved reading
                // that parses to zero or more; a null or unparseable saved reading becomes -1.0
                // and skips it.
                if(MainAnchorPoint.getAnchor().isOdoSaveOn()) {
                    OdometerPrompt warningPrompt;
                    warningPrompt= new OdometerPrompt();
                    String lastSavedOdometer = MainAnchorPoint.getAnchor().getOdometer();
                    Double dOldOdometer;           
                    try{
                        dOldOdometer = Double.parseDouble(lastSavedOdometer);
                    }
                    catch (Exception e) {
                        dOldOdometer = -1.0;
                        if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0L) {
                            RMLogger.getInstance().log(this,"Double calculation failed for dOldOdometer: " + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
                        }
                    }

                    if (dOldOdometer >=0.0) {
                        int threshold = MainAnchorPoint.getAnchor().getConfigData().getOdometerValidationThreshold();
                        // Within the configured threshold and at most 10 characters, the entry is
                        // accepted as typed; otherwise the confirmation below applies.
                        if (warningPrompt.isOdometerWithinThreshold(odo,threshold) && m_Odometer.getText().length() <=10) {
                            if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L) {
                                RMLogger.getInstance().log(this,"Valid Odometer was entered." + m_Odometer.getText(), RMLogger.DEBUG_CAT_FLOW);
                            }
                        }
    
                        else {
                            // Outside the threshold: the entered odometer must be confirmed through the prompt
                            if (Double.compare(m_savedOdometerValidation1, m_savedOdometerValidation2) != 0) {
                                // Example: saved 1000, entered 5000 and outside the threshold,
                                // second value still 0.0. The prompt opens; typing 5000 makes both
                                // equal, so the odometer is stored and login proceeds, while
                                // typing 500 shows the warning and returns. A later press entering
                                // 500 then equals the stored 500 and skips the prompt.
                                try {
                                    m_savedOdometerValidation2 = Double.parseDouble(warningPrompt.showPrompt());
                                }
                                catch (Exception e) {
                                    if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0L) {
                                        RMLogger.getInstance().log(this,"Double calculation failed for m_savedOdometerValidation2: " + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
                                    }
                                }
                                // The field is cleared whatever the prompt returned; if the prompt
                                // text failed to parse, the comparison below uses the earlier
                                // second value.
                                warningPrompt.closePrompt();
                                m_Odometer.setText("");
    
                                if (Double.compare(m_savedOdometerValidation1, m_savedOdometerValidation2) != 0) {
                                    if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L) {
                                        RMLogger.getInstance().log(this,"Odometer Validation Don't Match!: " + m_savedOdometerValidation1 + " " + m_savedOdometerValidation2, RMLogger.DEBUG_CAT_FLOW);
                                    }
                                    validationWarning.setText("Re-enter odometer as values don't match. ");
                                    this.revalidate();
                                    // Returning here ends the attempt without starting any task;
                                    // the user must enter the odometer and press login again.
                                    return;
                                }
                                try {
                                    // Only a confirmed out-of-threshold value is saved to the
                                    // anchor in this method; values within the threshold are not
                                    // stored here.
                                    MainAnchorPoint.getAnchor().setOdometer(Double.parseDouble(odo));
                                }
                                catch (Exception e) {
                                    if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0L) {
                                        RMLogger.getInstance().log(this,"Double calculation failed for setOdometer() in LoginPane: " + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
                                    }
                                }
                            }
                        }
                    }
                }
                else 
                    if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0L) {
                        RMLogger.getInstance().log(this,"Remote login, so not performing any odometer validation.", RMLogger.DEBUG_CAT_INFO);
                    }
            }
        
            // LoginTask starts only with complete configuration; otherwise the user is told to
            // finish the settings and nothing is sent.
            if (MainAnchorPoint.getAnchor().getConfigData().isConfigurationComplete()) {
                // Communication listeners start on the first attempt that reaches this point and
                // are not restarted on later ones.
                if (!MainAnchorPoint.getAnchor().areCommunicationListenersStarted()) {
                    MainAnchorPoint.getAnchor().startCommunicationListener();
                    if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L) {
                        RMLogger.getInstance().log(this, "Started Communication Listeners", RMLogger.DEBUG_CAT_FLOW);
                    }
                }
                
                String vehicle = "";
                // Sends the vehicle name for vehicle-assigned devices and for remote logins;
                // otherwise it sends an empty string even if the field holds text.
                if (MainAnchorPoint.getAnchor().isDeviceAssignedToVehicle() || m_IsRemoteLogin) {
                    vehicle = m_VehicleName.getText();
                }            

                // A null GPS fix is passed to the task as is; only the log line differs.
                GPSInfo o_gpsInfo = GPSManager.getLatestGPS();
                if (o_gpsInfo != null) {
                    if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_GPS) != 0L) {
                        RMLogger.getInstance().log(this, "LoginPressed - gpsInfo: " + o_gpsInfo.toString(), RMLogger.DEBUG_CAT_GPS);
                    }
                } else {
                    if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_GPS) != 0L) {
                        RMLogger.getInstance().log(this, "LoginPressed - gpsInfo is null", RMLogger.DEBUG_CAT_GPS);
                    }
                }
                
                if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0L) {
                    RMLogger.getInstance().log(this, "Processing login - ID: " + id + " PIN: ****" + " Veh: " + veh + " Odo: " + odo, RMLogger.DEBUG_CAT_INFO);
                }

                // On API level 13 and below, the calling thread gets a Looper before execute if it
                // has none, which matters when login() is called from a thread other than the main
                // one.
                if (Build.VERSION.SDK_INT <= 13) {
                    if(Looper.myLooper() == null)
                        Looper.prepare();                  
                }
                LoginTask loginTask = new LoginTask().initialize(id, pin, odo, vehicle, o_gpsInfo, false);
                // The listener is registered before execute, so an early onError from the task
                // still reaches this pane.
                loginTask.addLoginListener(this);
                loginTask.execute();
            } else {
                UIController.getInstance().showException(AlertsText.error(), StringsText.completeSettings());
            }
        }
    }

    /**
     * Prefills ID and odometer only when the anchor holds an auth UID; with none, the fields keep
     * their constructor values.
     */
    private void setFields(){
        if(MainAnchorPoint.getAnchor().getAuthUID() != null){
            m_ID.setText(MainAnchorPoint.getAnchor().getAuthUID());
            m_Odometer.setText(MainAnchorPoint.getAnchor().getLastOdometerString() + "");
        }
    }

    @Override
    public DisplayContainer onDismiss() {
        return null;
    }

    @Override
    public String getTitle() {
        return "Login";
    }

    /**
     * Central form built from the outer pane's shared fields; build can run many times, for
     * example after the config button.
     */
    public class LoginCentralContainer extends CentralContainer
    {

    
        /**
         * Detaches each field and each pair container left from the previous build, skipping nulls
         * so the first build, when no containers exist yet, also works.
         */
        private void removeContainersFromPreviousParent()
        {
            if(m_Odometer != null)
            {
                m_Odometer.removeFromParent();
            }
            if(m_odoContainer != null)
            {
                m_odoContainer.removeFromParent();
            }
            
            if(m_ID != null)
            {
                m_ID.removeFromParent();
            }
            if(m_idContainer != null)
            {
                m_idContainer.removeFromParent();
            }
            if(m_PIN != null)
            {
                m_PIN.removeFromParent();
            }
            if(m_pinContainer != null)
            {
                m_pinContainer.removeFromParent();
            }
            if(m_VehicleName != null)
            {
                m_VehicleName.removeFromParent();
            }
            
            if(m_vehContainer != null)
            {
                m_vehContainer.removeFromParent();
            }
        }
        @Override
        public void build()
        {
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_UI) != 0L) {
                RMLogger.getInstance().log(this, "createCentralPanel called", RMLogger.DEBUG_CAT_UI); 
            }

            try {
                    // removeAll empties this form, but the reused fields still sit inside the old
                    // pair containers, so they are detached before createPairScaled wraps them
                    // again.
                    this.removeAll();
                    removeContainersFromPreviousParent();//detaches the fields and their pair containers from their previous parents

                    String idStartingText = "", pinStartingText = "", odoStartingText = "";
                    
                    // Outside testing mode all starting texts are empty; in testing mode the
                    // stored values are used, with fixed defaults when nothing has been stored
                    // yet.
                    boolean isTesting = MainAnchorPoint.getAnchor().getConfigData().isTestingMode();
                    if (isTesting) {
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(LWUITActivity.currentActivity);
                        idStartingText = pref.getString(PREF_ID, "1111");
                        pinStartingText = pref.getString(PREF_PIN, "2222");
                        odoStartingText = pref.getString(PREF_ODO, "3333");
                    }
                    //ID Field                    
                    m_idContainer = UsefulTools.createPairScaled(LabelsText.id(), m_ID);
                    addComponent(m_idContainer);
                    // ID and PIN are reset on every build, discarding any text entered before the
                    // rebuild.
                    m_ID.setText(idStartingText); 
                    
                    //PIN Field
                    m_pinContainer = UsefulTools.createPairScaled(LabelsText.pin(),m_PIN);
                    addComponent(m_pinContainer);
                    m_PIN.setText(pinStartingText);
                    
                    if (MainAnchorPoint.getAnchor().isSuggestOdometerEnabled()) {
                        m_Odometer.setText(MainAnchorPoint.getAnchor().getLastOdometerString());
                    }
                    //ODO Field
                    m_odoContainer = UsefulTools.createPairScaled(LabelsText.odometer(),m_Odometer);
                    // Final odometer text: a hidden field ends as "0", which passes loginPressed's
                    // empty check. A displayed field ends as the starting text (empty outside
                    // testing mode), or as the anchor's last odometer string when a WVA connector
                    // exists.
                    m_Odometer.setText("0");

                    if(!MainAnchorPoint.getAnchor().isOdometerNeverDisplayed())
                    {
                        addComponent(m_odoContainer);
                        m_Odometer.setText(odoStartingText);
                        // A gateway reading told before this build (the time sync's new login
                        // screen after a network change) is shown again; later ones come changed.
                        if (MainAnchorPoint.getAnchor().getWVAConnector() != null) {
                            onOdometerChange();
                        }
                    }
                    // The warning label is added only with odometer saving on, matching the only
                    // branch of loginPressed that writes it.
                    if(MainAnchorPoint.getAnchor().isOdoSaveOn()) {
                        validationWarning = new MediumLabel("");
                        validationWarning.getStyle().setFgColor(0xffff0000);
                        addComponent(validationWarning);
                    }
                    //Vehicle Field
                    if (MainAnchorPoint.getAnchor().isDeviceAssignedToVehicle() || ((MainAnchorPoint.getAnchor().getConfigData().getDeviceProperties() & 0x100000L) == 0x100000L)) {
                        m_vehContainer = UsefulTools.createPairScaled(LabelsText.vehicle(),m_VehicleName);
                        addComponent(m_vehContainer);
                    }

                    // Status and Waze labels come last, below the input fields.
                    addComponent(m_ConnectivityStatusHeading);
                    addComponent(m_ConnectivityStatusErrorText);

                    addComponent(m_WazeWarning);
                    
                    
            } catch (Exception e) {
                // Any failure leaves a partly built form; the trace is logged only when UI logging
                // is enabled.
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));

                if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_UI) != 0L) {
                    RMLogger.getInstance().log(this, "error creating central panel:",  RMLogger.DEBUG_CAT_UI);
                    RMLogger.getInstance().log(this, sw.toString(),  RMLogger.DEBUG_CAT_UI);
                }
            }
        }
    }

    /**
     * Runs two reachability tests on the calling thread before the dialog opens and reports each
     * result as a check or a cross in one OK dialog.
     */
    private void displayDiagInfo() {
        final String checkmark = "\u2713";
        final String xmark = "\u2718";
        StringBuffer body = new StringBuffer();
        body.append("IP Address(es) " + ConnectionDiagnostic.getIPAddresses() + "\n");
        
        ConnectionDiagnostic.TestResult rmGate = ConnectionDiagnostic.canReachRMGateAddress();
        body.append("RMGate Machine is Up" + "\t");
        // A refused connection counts as a pass because the host answered; any other non-reachable
        // result gets a cross.
        if (rmGate == ConnectionDiagnostic.TestResult.CONNECTION_REFUSED || rmGate == ConnectionDiagnostic.TestResult.REACHABLE) {
            body.append(checkmark + "\n");
        } else {
            body.append(xmark + "\n");
        }
        
        ConnectionDiagnostic.TestResult rmatchDotCom = ConnectionDiagnostic.canReachRouteMatchDotCom();
        body.append("Can Reach the Internet" + "\t");
        if (rmatchDotCom == ConnectionDiagnostic.TestResult.CONNECTION_REFUSED || rmatchDotCom == ConnectionDiagnostic.TestResult.REACHABLE) {
            body.append(checkmark + "\n");
        } else {
            body.append(xmark + "\n");
        }
        
        UIController.getInstance().showOKDialog("Connection Diagnostic", body.toString());
    }
    
    /**
     * Left button column, rebuilt after each onError; it decides which buttons appear from
     * m_LoginFailedAtLeastOnce and m_ConnectivityTestResult.
     */
    public class LoginLeftContainer extends LeftContainer
    {
        @Override
        public void build()
        {
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L) {
                RMLogger.getInstance().log(this, "setupLeftContainer called", RMLogger.DEBUG_CAT_FLOW); 
            }
            try 
            {
                // Buttons are reset first, then only the buttons whose conditions hold below get
                // text and attributes.
                resetButtons();
                LoginPane.this.getLeftContainer().resetButtons();
                //Login Button
                LoginPane.this.getLeftContainer().setButton0Text(ButtonText.login());
                LoginPane.this.getLeftContainer().getButton0().setDefaultAttributes();
                
                //Config Button
                LoginPane.this.getLeftContainer().setButton4Text(ButtonText.config());
                LoginPane.this.getLeftContainer().getButton4().setDefaultAttributes();

                if (LoginPane.this.m_LoginFailedAtLeastOnce) {
                    // Fallback and diagnostic buttons need both a failed attempt on this pane and
                    // a stored earlier logon response that allows fallback mode; without a stored
                    // response they stay hidden.
                    LogonResponseMessage previousResponse = LogonResponseStoreHelper.getPreviousResponse();
                    if (previousResponse != null && previousResponse.getLogonResponseInfo().isFallBackModeAllowed()) {
                        if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_UI) != 0) {
                            RMLogger.getInstance().log(this, "Fallback and diag button should appear..", RMLogger.DEBUG_CAT_UI);
                        }
                        //Fallback Button
                        LoginPane.this.getLeftContainer().setButton2Text(ButtonText.fallback());
                        LoginPane.this.getLeftContainer().getButton2().setDefaultAttributes();
                        
                        //Diag Info button
                        LoginPane.this.getLeftContainer().setButton5Text(ButtonText.diag());
                        LoginPane.this.getLeftContainer().getButton5().setDefaultAttributes();
                    }
                }
                
                MainAnchorPoint.getAnchor().setFirstLoadingIn(false);

                // Login stays labelled but is disabled unless all connectivity checks passed.
                LoginPane.this.getLeftContainer().getButton0().setEnabled(isLoginEnabled());
                
                // Reconnect appears only when the server or the network was unreachable.
                if (isRetryEnabled()) {
                    //Retry Button
                    LoginPane.this.getLeftContainer().setButton1Text("Reconnect");
                    LoginPane.this.getLeftContainer().getButton1().setDefaultAttributes();
                } 
                
            } catch (Exception e) {
                // Failures are logged only under UI logging; buttons set up before the failure
                // remain as they are.
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_UI) != 0L) {
                    RMLogger.getInstance().log(this, "error creating left panel:",  RMLogger.DEBUG_CAT_UI);
                    RMLogger.getInstance().log(this, sw.toString(),  RMLogger.DEBUG_CAT_UI);
                }
            }
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_UI) != 0L) {
                RMLogger.getInstance().log(this, "setupLeftContainer completed", RMLogger.DEBUG_CAT_UI); 
            }
        }
    }
}
