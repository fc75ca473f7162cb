/*
 * Shows a progress dialog around tasks built on the Task base class. Each constructor records the
 * title and modal flag, then calls init(). init() inflates the progress_dialog layout from the
 * current LWUIT activity and, for modal tasks only, posts the creation of a non-cancelable Dialog
 * holding that view to the UI thread. onPreExecute() waits for that dialog and posts its show(),
 * and onFinished() runs the base finish and then posts the dismissal. Non-modal tasks still get
 * the inflated view but never a dialog, so the show and dismiss steps do nothing for them.
 */
package com.quatelin.mdcclient.lib.tasks;

import android.app.Dialog;
import android.view.View;
import android.widget.ProgressBar;

import com.quatelin.mdcclient.R;
import com.quatelin.mdcclient.debug.RMLogger;
import com.sun.lwuit.impl.android.LWUITActivity;

/**
 * <code>AndroidTaskImpl's</code> are used to show progress dialogs
 * 
 */
public abstract class AndroidTaskImpl extends Task
{
//*****************************************************************************************
    public static final int ANDROID_TASK_IMPL_DIALOG_RETRY_LIMIT = 1000;
//*****************************************************************************************
    volatile Dialog m_ProgressDialog = null ;
    /**
     * Must hold its final value before init() runs, because init() uses it to decide whether to
     * build a dialog; each constructor that takes it assigns it before calling init().
     */
    boolean m_isModal = false;
    protected String m_Title = "";
    /**
     * Inflated once per task in init() and shared by the dialog and showProgressBar(); it exists
     * even when no dialog is created.
     */
    protected View m_ProgressDialogContentView = null;
//*****************************************************************************************
    public AndroidTaskImpl() {
        super();
        init();
    }    
//-----------------------------------------------------------------------------------------
    public AndroidTaskImpl(String title) {
        super();
            // The title is stored before init(), so the dialog Runnable can read it when it sets
            // the dialog title.
            m_Title = title;
        init();
    }
//-----------------------------------------------------------------------------------------
    public AndroidTaskImpl(String title, boolean isModal) {
        super();
            m_Title = title;
            m_isModal = isModal;
        init();
    }
//-----------------------------------------------------------------------------------------
    public AndroidTaskImpl(boolean isModal) {
        super();
            m_isModal = isModal;
        init();
    }
//-----------------------------------------------------------------------------------------
    public void setTitle(String title)
    {
        // Only stores the field; a dialog that already exists keeps the title it was given.
        m_Title = title;
    }
//-----------------------------------------------------------------------------------------
    public ProgressBar showProgressBar(int max)
    {
        // A positive max selects the horizontal bar and hides the indeterminate one, while zero or
        // a negative value does the reverse. Example: showProgressBar(10) returns the horizontal
        // bar and showProgressBar(0) returns the indeterminate one. max itself is not applied to
        // the bar, so the caller sets the range on the returned view.
        if( max > 0 )
        {
            ProgressBar progressBarI = (ProgressBar)m_ProgressDialogContentView.findViewById(R.id.progressBarIndeterminate);
            progressBarI.setVisibility(View.GONE);
            ProgressBar progressBar = (ProgressBar)m_ProgressDialogContentView.findViewById(R.id.progressBarHorizontal);
            progressBar.setVisibility(View.VISIBLE);
            return progressBar;
            
        }
        else
        {
            ProgressBar progressBarI = (ProgressBar)m_ProgressDialogContentView.findViewById(R.id.progressBarIndeterminate);
            progressBarI.setVisibility(View.VISIBLE);
            ProgressBar progressBar = (ProgressBar)m_ProgressDialogContentView.findViewById(R.id.progressBarHorizontal);
            progressBar.setVisibility(View.GONE);
            return progressBarI;
        }
    }
//*****************************************************************************************
    private void init()
    {
        // Requires LWUITActivity.currentActivity to be set when the task is constructed, since
        // both the inflater and the dialog come from it.
        m_ProgressDialogContentView = LWUITActivity.currentActivity.getLayoutInflater().inflate(R.layout.progress_dialog, null);

        RMLogger.getInstance().f(this, "calling on on UiThread - unless Modal is false: " + m_isModal);
                
        if( m_isModal )
        {
            // runOnUiThread runs the Runnable at once when the caller is already on the UI thread
            // and otherwise queues it, so the dialog may still be null when the constructor
            // returns.
            LWUITActivity.currentActivity.runOnUiThread(new Runnable(){
                @Override
                public void run()
                {                    
                    m_ProgressDialog = new Dialog(LWUITActivity.currentActivity);
                    // Non-cancelable, so the back key cannot close the dialog while the task runs.
                    m_ProgressDialog.setCancelable(false);
                    m_ProgressDialog.setContentView(m_ProgressDialogContentView);
                    if (m_Title != null)
                    {
                        m_ProgressDialog.setTitle(m_Title);
                    }
                }
            });
        }
    }
//-----------------------------------------------------------------------------------------
    @Override
    public void onPreExecute()
    {
        // Only logged; showProgressDialog() does its own null checks.
        final boolean isDialogPresent = ( m_ProgressDialog != null );
        RMLogger.getInstance().f(this, "is our loading dialog present? " + isDialogPresent );
        showProgressDialog();
    }
    
//-----------------------------------------------------------------------------------------
    protected void showProgressDialog()
    {           
        // a modal dialog is created on the UI thread; wait until it exists
        while ( m_ProgressDialog == null && m_isModal )
        {
            // Gives up the CPU on each pass until the UI thread has run init()'s Runnable; for a
            // non-modal task the loop condition is false at once.
            Thread.yield();
        }
        
        if( m_ProgressDialog != null )
        {
            // show() is posted rather than called directly because Dialog methods belong on the UI
            // thread; the Runnable checks the field again when it runs.
            LWUITActivity.currentActivity.runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    if( m_ProgressDialog != null ) m_ProgressDialog.show();
                }
            });
        }       
    }
//-----------------------------------------------------------------------------------------
    protected void dismissProgressDialog()
{
        // Nothing is posted for a non-modal task, whose dialog field is always null.
        if( m_ProgressDialog != null )
        {
            LWUITActivity.currentActivity.runOnUiThread(() -> {
                
                    // The show posted before this has run on this same thread; a dialog no longer
                    // showing was dismissed by an earlier run of the task and is left alone.
                    if( m_ProgressDialog != null && m_ProgressDialog.isShowing() ) m_ProgressDialog.dismiss();        
            });
        }
    }
//-----------------------------------------------------------------------------------------------
    public View getDialogView()
    {
        // Gives callers the same view the dialog shows, for example to reach the two bars that
        // showProgressBar() toggles.
        return m_ProgressDialogContentView;
    }
    @Override
    public void onFinished()
    {
        // The base class's finish runs first, and the dismissal is posted only after it returns.
        super.onFinished();
        dismissProgressDialog();
    }
//-----------------------------------------------------------------------------------------------

}
