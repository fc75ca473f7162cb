/*
 * Posts notifications through Android's NotificationManager using the activity held by RMMobile.
 * One is a counted notification under a fixed ID, replaced on each send; the other is an ongoing
 * notification under a second ID that reopens the app's launch activity when tapped. The shared
 * manager is fetched in a static initializer when the class is first used, so RMMobile's activity
 * must exist by then. On Android O and later, both posting paths register the same channel first
 * and attach it to the notification.
 */
package com.quatelin.mdcclient.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.quatelin.mdcclient.R;
import com.quatelin.mdcclient.anchor.RMMobile;

public class RMNotifications {
	/**
	 * Used by SendNotification and both dismiss methods. createPersistentNotification fetches its
	 * own manager from the activity.
	 */
	private static NotificationManager m_notificationManager = null;
  /**
   * Shown as the notification's number. It rises with each send and is reset by
   * DismissNotification; for example, the third send before a dismiss shows 3.
   */
  private static int m_numberOfNotifications = 0;
  private static Notification m_notification;
  /**
   * The two IDs are different, so cancelling one notification leaves the other in place.
   */
  private static final int m_id = 0;
  private static final int m_persistentID = 1;

  static {
    m_notificationManager = (NotificationManager)RMMobile.getInstance().getAndroidActivity().getSystemService(Context.NOTIFICATION_SERVICE);
  }
  
  public static void SendNotification (final String tickerText, final String contentTitle, final String contentText) {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(RMMobile.getInstance().getAndroidActivity())
        .setSmallIcon(R.drawable.icon)
        .setTicker(tickerText)
        .setContentTitle(contentTitle)
        .setContentText(contentText);
    m_numberOfNotifications++;
    builder.setNumber(m_numberOfNotifications);
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      // Creating a channel whose ID already exists makes no duplicate, so calling this on every
      // send leaves one channel.
      NotificationChannel channel = new NotificationChannel("RMMobileChannel", "RMMobileName", NotificationManager.IMPORTANCE_HIGH);
      channel.setDescription("Keeps RMMobile in memory in background");
      m_notificationManager.createNotificationChannel(channel);
      builder.setChannelId("RMMobileChannel");
    }
    m_notification = builder.build();

    m_notificationManager.notify(m_id, m_notification);
  }

  public static void DismissNotification() {
    m_notificationManager.cancel(m_id);
    m_numberOfNotifications = 0;
  }
	
	public static void createPersistentNotification(){
		Activity activityRef = RMMobile.getInstance().getAndroidActivity();
		 // Builds an intent that launches this app's own package. The flags reuse the existing
		 // task or start a new one, which is needed when the launch comes from outside an activity
		 // context.
		 Intent notificationIntent = activityRef.getPackageManager().getLaunchIntentForPackage(activityRef.getPackageName());
		 notificationIntent.setPackage(null);
	   notificationIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |  Intent.FLAG_ACTIVITY_NEW_TASK );
	    // With a fixed request code and FLAG_UPDATE_CURRENT, reposting reuses the same
	    // PendingIntent and updates its intent rather than adding another.
	    PendingIntent resultPendingIntent = PendingIntent.getActivity(
	        activityRef, 
	        m_persistentID, 
	        notificationIntent, 
	        PendingIntent.FLAG_UPDATE_CURRENT
	    );
	    NotificationManager mNotifyMgr = (NotificationManager) activityRef.getSystemService(Context.NOTIFICATION_SERVICE);
	    NotificationCompat.Builder mBuilder =
	            new NotificationCompat.Builder(activityRef)
	        .setSmallIcon(R.drawable.icon)
	        .setContentTitle("Routematch Notification")
	        .setContentText("RMMobile Active ")
          .setOngoing(true)
          .setPriority(Notification.PRIORITY_MAX)
	        .setContentIntent(resultPendingIntent);
      // Uses the same channel ID, name and description as SendNotification, so both notifications
      // share one channel.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        String channelId = "RMMobileChannel";
        CharSequence channelIdName = "RMMobileName";
        String channelDescription = "Keeps RMMobile in memory in background";
        int channelImportance = NotificationManager.IMPORTANCE_HIGH;

        NotificationChannel notificatonChannel = new NotificationChannel(channelId, channelIdName, channelImportance);
        notificatonChannel.setDescription(channelDescription);
        mBuilder.setChannelId(channelId);

        mNotifyMgr.createNotificationChannel(notificatonChannel);
      }
	    Notification builtNotification = mBuilder.build();
	    mNotifyMgr.notify(m_persistentID, builtNotification);
	}
	
	/**
	 * Uses the shared manager; only the ongoing notification is removed.
	 */
	public static void dismissPersistentNotification(){
		m_notificationManager.cancel(m_persistentID);
	}

}
