/*
 * Handles commands sent by RMPay, read from the Intent's string extra named rmpcommand; as an
 * IntentService it runs them on a worker thread. A relogin command sends two separate
 * notifications to RMPay through the anchor, login data first and then the manifest, and each is
 * sent only when demand or fixed RMDP notification is enabled in the config. Any other command is
 * logged and otherwise ignored.
 */
package com.quatelin.mdcclient.rmpay;

import android.app.IntentService;
import android.content.Intent;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.interfaces.NotifyOthers;
import com.quatelin.mdcclient.permanentstorage.ConfigData;

public class CommandService extends IntentService {

	
	private static final String COMMAND_RELOGIN ="relogin";
	private static final String COMMAND_COUPONS ="couponList";
	
	public CommandService()
	{
		super(CommandService.class.getName());
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// A missing extra gives null, which matches neither command and so is only logged.
		String command = intent.getStringExtra("rmpcommand");
		RMLogger.getInstance().f(this.getClass(), "recieved command from RMPay: "+command);
		if(COMMAND_RELOGIN.equals(command))
		{
			sendLogin();
			resendManifest();
		}else if(COMMAND_COUPONS.equals(command))
		{
			// The coupon list command is not handled.
		}
	}
	
	private void sendLogin()
	{
		ConfigData configData = MainAnchorPoint.getAnchor().getConfigData();
		if(configData.isNotifyRMDPDemandEnabled()||configData.isNotifyRMDPFixedEnabled()){
			RMLogger.getInstance().f(this.getClass(), "Re-sending Login data");
			int notificationBits = 0;
			// The flags are OR'd so that the single call carries both the RMPAY target and the
			// login-data flag.
			notificationBits = notificationBits | NotifyOthers.RMPAY | NotifyOthers.LOGIN_DATA;
			MainAnchorPoint.getAnchor().notifyDemandRmpay(notificationBits);
		}
	}
	private void resendManifest()
	{
		ConfigData configData = MainAnchorPoint.getAnchor().getConfigData();
		if(configData.isNotifyRMDPDemandEnabled()||configData.isNotifyRMDPFixedEnabled()){
			RMLogger.getInstance().f(this.getClass(), "Re-sending manifest");
			int notificationBit = 0;
			notificationBit = notificationBit | NotifyOthers.RMPAY | NotifyOthers.MANIFEST_RESEND_DATA;
			MainAnchorPoint.getAnchor().notifyDemandRmpay(notificationBit);
		}
	}

}
