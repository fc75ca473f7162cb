/*
 * Runs the startup sequence: it sets up debug channels, shows the splash pane, loads configuration
 * properties, creates the mail list, alert and MUW singletons, loads list messages, and starts the
 * listener, GPS and network-receiver work. onFinished() then picks the first screen. It uses
 * testing mode and configuration completeness to choose between the login and disclaimer panes,
 * then creates the persistent notification.
 */
package com.quatelin.mdcclient.lib.tasks;

import android.os.Looper;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.objects.MUW_RecordManager;
import com.quatelin.mdcclient.lib.objects.MailListModel;
import com.quatelin.mdcclient.notification.RMNotifications;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.alert.AlertController;
import com.quatelin.mdcclient.ui.components.containers.panes.DisclaimerPane;
import com.quatelin.mdcclient.ui.components.containers.panes.LoginPane;
import com.quatelin.mdcclient.ui.components.containers.panes.SplashPane;

/**
 * This class extends Task and is used to load the splash pane,
 * create singletons and start the communication threads.
 */
public class SplashLoadTask extends Task {

  /**
   * Task.run() calls this before execute(); this task does no preparation.
   */
  @Override
  public void onPreExecute() {}

  @Override
  public void execute() throws Exception {
  
    //create the debug channels first
    MainAnchorPoint.getAnchor().initializeDebugChannels();
    
    // show the splash pane
    UIController.getInstance().show(new SplashPane());
    
    //load config settings file
    String[] arrayProps = MainAnchorPoint.getAnchor().getConfigData().retrieveAppConfigurationData();

    // Properties are loaded before the singletons and threads are started; onFinished() reads
    // testing mode and configuration completeness from the same config data.
    MainAnchorPoint.getAnchor().getConfigData().loadProperties(arrayProps);
    RMLogger logger = RMLogger.getInstance();
    //check if this thread is the main thread
    final Boolean mainThread = 
        Looper.getMainLooper().getThread() == Thread.currentThread();
    logger.f(this,"This thread is the mainThread: "+ mainThread.toString());
    logger.cf(this,"obtained properties");
    logger.cf(this,"calling SplashLoadTask.execute");
    logger.cf(this,"creating mail list model instance");
    //create the mail list model instance
    
    MailListModel.getInstance();
    
    logger.cf(this,"creating alert controller instance");
    //create alert controller instance
    
    AlertController.getInstance();
    
    logger.cf(this,"creating muw record manager instance");
    //create MUW records list instance
    
    MUW_RecordManager.getInstance();
    
    logger.cf(this,"configuring list messages");
    //configure list messages from file
    MainAnchorPoint.getAnchor().getConfigData().updateConfigListMessagesFromFile();

    logger.cf(this,"starting communication listener thread");
    //start the communication listener

    MainAnchorPoint.getAnchor().startCommunicationListener();

    logger.cf(this,"starting outbound message manager thread");
    // Only loads unsent messages into the outbound manager; nothing else in this step starts a
    // thread.
    MainAnchorPoint.getAnchor().getOutboundMsgMgr().loadUnsentMessages();

    logger.cf(this,"starting gps pre login report thread");
    MainAnchorPoint.getAnchor().startPreLoginGPSReportThread();
    logger.cf(this,"ending SplashLoadTask.execute");

    MainAnchorPoint.getAnchor().startNetConnectionReceiver();

  }
  
  @Override
  public void onFinished(){
    // Task.onFinished() shows an exception dialog if execute() failed. This method still goes on
    // to show a pane and create the notification afterwards.
    super.onFinished();

    RMLogger logger = RMLogger.getInstance();

    logger.cf(this,"calling SplashLoadTask.finish");
    
    //in testing mode, start time sync and connectivity checks right away
    if(MainAnchorPoint.getAnchor().getConfigData().isTestingMode() == true) {
      MainAnchorPoint.getAnchor().startTimeSyncAndConnectivityChecks();
      logger.f(this,"Dev debug setting is on, no need to display " +
      "disclaimer+Splash screen - straight to login screen");
      if (MainAnchorPoint.getAnchor().getConfigData().isConfigurationComplete()) {
        logger.cf(this,"calling UIController.getInstance.show(LoginPane");
        UIController.getInstance().show(new LoginPane());
        logger.cf(this,"ending UIController.getInstance.show(LoginPane");
      } else {
        logger.cf(this,"calling UIController.getInstance.show(DisclaimerPane");
        UIController.getInstance().show(new DisclaimerPane());
        logger.cf(this,"ending UIController.getInstance.show(DisclaimerPane");
      }
    }
    else {
      logger.f(this,"Dev debug setting is not on, normal startup!");
      logger.cf(this,"calling UIController.getInstance.show(DisclaimerPane");

      UIController.getInstance().show(new DisclaimerPane());
      logger.cf(this,"ending UIController.getInstance.show(DisclaimerPane");
    }
    
    //create the persistent notification
    RMNotifications.createPersistentNotification();

    logger.cf(this,"ending SplashLoadTask.finish");
  }
}
