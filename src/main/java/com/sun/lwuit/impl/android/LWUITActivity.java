/*
 * Hosts a MIDlet in an Android activity. onCreate instantiates the MIDlet class named by the
 * subclass's getFullApplicationPath once per process and gives it the activity; the resume, pause
 * and destroy callbacks forward to the MIDlet's start, pause and destroy methods. currentActivity
 * holds the live instance, and a second creation while one exists schedules the process to be
 * killed. A posted runnable starts and binds CoreService, and serviceConnection stores the binder
 * and bound flag and calls the listener callbacks. Static helpers check and request storage and
 * fine-location permissions, and onRequestPermissionsResult acts on the answers.
 */
package com.sun.lwuit.impl.android;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.quatelin.mdcclient.anchor.RMMobile;
import com.quatelin.mdcclient.external.ptt.eschat.ESChatBridge;
import com.milalia.eptt.android.service.CoreBinder;
import com.milalia.eptt.android.service.CoreService;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class LWUITActivity extends Activity{
    /**
     * These request codes are what onRequestPermissionsResult switches on.
     */
    public static final int REQUEST_EXTERNAL_STORAGE = 1;
    public static final int REQUEST_FINE_LOCATION = 6;
    /**
     * Static, so it survives activity recreation within the process and is created only while
     * still null.
     */
    private static MIDlet midlet = null;
    /**
     * When true, onDestroy kills the process, and a new onCreate while an activity is recorded
     * does the same.
     */
    public static boolean FORCE_PROCESS_END_ON_DESTROY = true;
    public static LWUITActivity currentActivity = null;
    /**
     * Cached location grant; once true it is never checked again.
     */
    private static boolean s_IsGPSPermissionGranted = false;
    /**
     * This one array is used for both the storage and the location requests, so each request asks
     * for all six permissions.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    //----- Core Service -----------------------------------------------------------------------------------------------
    protected boolean m_Bound = false;
    /**
     * m_CoreBoundCallback is assigned in coreStarter before bindService is called, so it is set by
     * the time onServiceConnected calls it.
     */
    protected interface CoreBoundListener{
        void onBind();
    }

    protected CoreBoundListener m_CoreBoundCallback;
    protected interface CoreUnboundListener{
        void onUnbind();
    }
    protected class DefaultCoreUnboundListener implements CoreUnboundListener{
        @Override
        public void onUnbind(){

        }
    }
    /**
     * A no-op default, so onServiceDisconnected can call the unbind callback without a null check.
     */
    protected CoreUnboundListener m_CoreUnboundCallback = new DefaultCoreUnboundListener();
    protected CoreBinder m_Service;
    /**
     * Created with the constructing thread's looper; onCreate uses it to run coreStarter after it
     * returns.
     */
    final Handler m_Handler = new Handler();
    // ES Chat Service Connection
    protected ServiceConnection serviceConnection = new ServiceConnection(){
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder){
                Log.d("LWUITActivity", "onServiceConnected");
                // The binder is cast to CoreBinder, so the bound service must return that type.
                m_Service = (CoreBinder)binder;
                m_Bound = true;
                m_CoreBoundCallback.onBind();
            }
            @Override
            public void onServiceDisconnected(ComponentName className){
                Log.d("LWUITActivity", "onServiceDisconnected");
                m_Service = null;
                m_Bound = false;
                m_CoreUnboundCallback.onUnbind();
            }
    };
    //Starts ESChat service
    final Runnable coreStarter = new Runnable(){
            @Override
            public void run(){
                m_CoreBoundCallback = new CoreBoundListener(){
                        @Override
                        public void onBind(){
                            m_Bound = true;
                            // The bridge singleton is fetched only once a binder has actually been
                            // stored.
                            if(m_Service != null){
                                ESChatBridge.getInstance();
                            }
                        }
                    };

                Intent coreServiceIntent = new Intent(getApplicationContext(), CoreService.class);

                if(getIntent() != null && getIntent().getAction() != null &&
                   getIntent().getAction().equals(Intent.ACTION_VIEW)){
                    coreServiceIntent.setAction(getIntent().getAction());
                    coreServiceIntent.setData(getIntent().getData());
                }

                try{
                    startService(coreServiceIntent);
                    bindService(coreServiceIntent, serviceConnection, Activity.BIND_AUTO_CREATE);
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
    };

    public abstract String getFullApplicationPath();

    @Override
    public void onCreate(final Bundle savedInstanceState){
        Log.d("LWUIT", "onCreate");
        System.out.println("LWUITActivity - onCreate");

        super.onCreate(savedInstanceState);

        // The screen stays on for as long as this window is shown.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // super.onCreate has already run; the rest of setup is skipped and the process is killed
        // about a second later.
        if(FORCE_PROCESS_END_ON_DESTROY && currentActivity != null){
            Log.w("LWUIT", "previous activity found!!!");
            shootSelf();
            return;
        }

        // Must come before any content view is set, which showAndWaitUntilValid does later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        currentActivity = this;

        // Create the midlet
        if(midlet == null){
            try{
                currentActivity = this;
                // Reflection needs a public no-argument constructor. If creation fails, the
                // process is scheduled to die, but onCreate still goes on to post coreStarter.
                midlet = (MIDlet)Class.forName(getFullApplicationPath()).newInstance();
                midlet.doSetAndroidActivity(currentActivity);
            }catch(Throwable t){
                Log.e("LWUIT", "FAILED TO CREATE MIDLET "+t.toString());
                shootSelf();
            }
        }
        m_Handler.post(coreStarter);
    }

    @Override
    protected void onStart(){
        Log.d("LWUIT", "onStart");
        System.out.println("LWUITActivity - onStart");
        super.onStart();

    }

    @Override
    protected void onDestroy(){
        Log.d("LWUIT", "onDestroy");
        System.out.println("LWUITActivity - onDestroy");
        super.onDestroy();

        try{
            // The MIDlet is told to destroy unconditionally, before the process is killed.
            midlet.doDestroyApp(true);
        }catch(MIDletStateChangeException e){
            Log.e("LWUIT", "Problem destroying midlet.", e);
        }

        if(FORCE_PROCESS_END_ON_DESTROY){
            shootSelf();
        }

        // This still runs because shootSelf only starts a thread that waits a second before
        // killing.
        ESChatBridge.getInstance().cleanup();
    }
    @Override
    protected void onPause(){
        Log.d("LWUIT", "onPause");
        System.out.println("LWUITActivity - onPause");
        super.onPause();

        try{
            // isFinishing tells the MIDlet whether this pause leads to destruction.
            midlet.doPauseApp(isFinishing());
        }catch(MIDletStateChangeException e){
            Log.e("LWUIT", "Problem pausing midlet.", e);
        }
    }
    @Override
    protected void onResume(){
        Log.d("LWUIT", "onResume");
        System.out.println("LWUITActivity - onResume");
        super.onResume();

        // Each resume starts the MIDlet on its own thread, keeping the UI thread free while it
        // starts.
        new Thread(() -> {
            try{
                midlet.doStartApp();
            }catch(MIDletStateChangeException e){
                Log.e("LWUIT", "Midlet start failed.", e);
            }
        }).start();
    }

    @Override
    protected void onRestart(){
        Log.d("LWUIT", "onRestart");
        System.out.println("LWUITActivity - onRestart");
        super.onRestart();
    }
    @Override
    protected void onStop(){
        Log.d("LWUIT", "onStop");
        System.out.println("LWUITActivity - onStop");
        super.onStop();
    }

    /**
     * The kill runs on a separate thread after a one-second delay, so the current callback can
     * finish first.
     */
    private void shootSelf(){
        new Thread(new Runnable(){
                public void run(){
                    try{
                        Thread.sleep(1000);
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }catch(Throwable t){
                        Log.e("LWUIT", "problem killing self.", t);
                    }
                }
        }).start();
    }

    //----- Core Service -----------------------------------------------------------------------------------------------

    /**
     * @return CoreBinder Service instance
     */
    public CoreBinder getCoreBinderService(){
        return m_Service;
    }

    public ServiceConnection getESChatServiceConnection(){
        return serviceConnection;
    }

    public boolean isESChatServiceBound(){
        return m_Bound;
    }

    //Writing permission
    public static void verifyStoragePermissions(Activity activity){
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity,
                                                            Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Only write access is checked, but all six permissions are requested together.
        if(permission != PackageManager.PERMISSION_GRANTED){
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                                              activity,
                                              PERMISSIONS_STORAGE,
                                              REQUEST_EXTERNAL_STORAGE
            );
        }
    }

  //GPS permission 
    public static boolean verifyGPSPermissions(Activity activity){
    	// A null activity returns false without updating the cached flag. A request is
    	// asynchronous, so false is also returned while the prompt is pending.
    	boolean isGranted = false;
    	
        // Check if we have fine location permission
    	if(activity == null){
    		return false;
    	} else {
	        int permission = ActivityCompat.checkSelfPermission(activity,  
	                                        Manifest.permission.ACCESS_FINE_LOCATION);
	        
	
	        if(permission  == PackageManager.PERMISSION_GRANTED){
	        	isGranted = true;
	        }
	        else{

	            // We don't have permission so prompt the user
	            ActivityCompat.requestPermissions(
	                    activity,
	                    PERMISSIONS_STORAGE,
	                    REQUEST_FINE_LOCATION
	                    );

	            isGranted = false;
	        }
    	}
    	s_IsGPSPermissionGranted = isGranted;
    	return isGranted;
    }
    
    public static boolean isGPSPermissionGranted(Activity activity){
    	// Rechecks and may prompt again on every call until a grant is recorded.
    	if(!s_IsGPSPermissionGranted){
    		s_IsGPSPermissionGranted = verifyGPSPermissions(activity);
    	}
    	
    	return s_IsGPSPermissionGranted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch(requestCode){
            case REQUEST_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Granting storage ends the app through RMMobile.
                    RMMobile.getInstance().exitApp();
                }else{
                    //If permissions are denied, reprompt
                    verifyStoragePermissions(this);
                }

                break;
            }
            case REQUEST_FINE_LOCATION: {

                // Only a grant sets the flag. A denial prompts again, and an empty result changes
                // nothing and does not prompt.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                   s_IsGPSPermissionGranted = true;
                }
                else if (grantResults.length > 0) {
                    verifyGPSPermissions(this);
                }
            }
        }
    }
}
