/*
 * Runs a subclass's run() on an Android AsyncTask background thread, with an optional modal
 * progress dialog around it. onPreExecute() inflates the progress_dialog layout and, when modal,
 * has the UI thread build a non-cancelable Dialog, then waits for it and posts its show().
 * doInBackground() calls run() and records any Exception it throws. onPostExecute() reports that
 * exception through UIController and posts the dialog's dismissal. On API level 13 and lower,
 * doInBackground() also calls onPostExecute() itself, and the m_PostExecuted flag makes the second
 * call return at once.
 */
package com.quatelin.mdcclient.lib.tasks;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

import com.quatelin.mdcclient.R;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.ui.UIController;
import com.sun.lwuit.impl.android.LWUITActivity;

/**
 * Modal task to execute
 * 
 */
public abstract class AsyncTaskImpl extends AsyncTask<Void, Void, Void>
{
//***********************************************************************************************
    private Dialog m_ProgressDialog = null;
    /**
     * Both fields hold the same object once run() fails: it is kept as an Exception for
     * getException() and as a Throwable for getFailureMessage().
     */
    private Exception m_CaughtException = null;
    private Throwable m_CaughtThrowable = null;
   
    private String m_Title;
    private boolean m_IsModal;
    /**
     * Set by the first onPostExecute() call, which on old API levels can happen on the background
     * thread; volatile, so the later call on the UI thread sees it.
     */
    private volatile boolean m_PostExecuted = false;
    
    /**
     * Inflated in onPreExecute(), so it stays null until the task has been started.
     */
    protected View m_ProgressDialogContentView = null;
//***********************************************************************************************
    public AsyncTaskImpl(String title, boolean isModal)
    {
        super();
        m_Title = title;        
        m_IsModal = isModal;        
    }
//-----------------------------------------------------------------------------------------------
    public AsyncTaskImpl()
    {
        // Defaults to an empty title and no modal dialog, so no Dialog is built and the show and
        // dismiss steps do nothing.
        this("", false);
    }

//-----------------------------------------------------------------------------------------------
    @Override
    protected void onPreExecute()
    {
            m_ProgressDialogContentView = LWUITActivity.currentActivity.getLayoutInflater().inflate(R.layout.progress_dialog, null);

            if( m_IsModal )
            {
                RMLogger.getInstance().f(this, "calling on UiThread");
                // AsyncTask calls onPreExecute() on the UI thread, where runOnUiThread runs the
                // Runnable at once, so the dialog normally exists before the wait loop below
                // checks it.
                LWUITActivity.currentActivity.runOnUiThread(new Runnable(){
                    
                    @Override
                    public void run()
                    {                    
                        m_ProgressDialog = new Dialog(LWUITActivity.currentActivity);
                        m_ProgressDialog.setCancelable(false);
                        m_ProgressDialog.setContentView(m_ProgressDialogContentView);
                        if (m_Title != null)
                        {
                            m_ProgressDialog.setTitle(m_Title);
                        }
                    }
                });
            }
        // a modal dialog is created on the UI thread; wait until it exists
        while (m_ProgressDialog == null && m_IsModal) {
            // Yields until the dialog field is set; for a non-modal task the condition is false at
            // once.
            Thread.yield();
        }
        
        // show the dialog from the ui thread
            if( m_ProgressDialog != null )
            {
                LWUITActivity.currentActivity.runOnUiThread(new Runnable(){
                    @Override
                    public void run()
                    {
                        if( m_ProgressDialog != null ) m_ProgressDialog.show();
                    }
                });
            }
    }
   
//-----------------------------------------------------------------------------------------------
    @Override
    protected Void doInBackground( Void... params )
    {
        // Only Exception is caught here; an Error thrown by run() is not recorded in the fields.
        try{
            run();        
        }
        catch (Exception e){
            m_CaughtThrowable = e;
            m_CaughtException = e;
            // The stack trace string is built only when error logging is enabled.
            if( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR ) != 0 )
            {
                RMLogger.getInstance().log(this, "Error during task execution\n" + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);                                
            }
        }
        // On API level 13 and lower, onPostExecute() is also called here, on the background
        // thread; the m_PostExecuted guard makes the later framework call return without reporting
        // the failure a second time.
        if (Build.VERSION.SDK_INT <= 13) onPostExecute(null);
       
        return null;
    }
//-----------------------------------------------------------------------------------------------   
    @Override
    protected void onPostExecute(Void result)
    {
        // The first call does the work; a second call, such as the framework's call after the
        // direct one in doInBackground(), returns without showing the error or dismissing again.
        if (m_PostExecuted) return;
        m_PostExecuted = true;
        // An exception with a null message is shown by its string form.
        if (getException() != null)
        {
            getException().printStackTrace();
            String msg = getFailureMessage();
            // Example: new Exception("No network") thrown from run() shows a "Task Error" dialog
            // with the text No network.
            UIController.getInstance().showException("Task Error", ((msg != null) ? msg : getException().toString()));
        }
        dismissProgressDialog();
    }
//-----------------------------------------------------------------------------------------------
    protected void dismissProgressDialog(){
            if (m_ProgressDialog != null)
            {
                RMLogger.getInstance().f(this, "calling dismissProgressDialog on on UiThread");
                LWUITActivity.currentActivity.runOnUiThread(new Runnable(){
                    @Override
                    public void run(){

                        // make sure the dialog is totally shown before calling dismiss
                        if (m_ProgressDialog != null)
                        {
                            while(!m_ProgressDialog.isShowing()) 
                            {
                                Thread.yield();
                            }
                        }
                        
                        if (m_ProgressDialog != null)
                        {
                            m_ProgressDialog.dismiss();
                            // The field is cleared after dismiss(), so a later call finds null and
                            // posts nothing.
                            m_ProgressDialog = null;
                        }
                    }
                });
            }
    }
    
//-----------------------------------------------------------------------------------------------
    public Exception getException() {
        // Returns null when run() completed without throwing.
        return m_CaughtException;
    }
//-----------------------------------------------------------------------------------------------    
    public String getFailureMessage() {
        // Returns null both when nothing was caught and when the caught exception has no message;
        // onPostExecute() then falls back to the exception's string form.
        if (m_CaughtThrowable != null)
        {
            return m_CaughtThrowable.getMessage();
        }
        return null;
    }
//-----------------------------------------------------------------------------------------------
    public abstract void run() throws Exception;
//***********************************************************************************************
}
