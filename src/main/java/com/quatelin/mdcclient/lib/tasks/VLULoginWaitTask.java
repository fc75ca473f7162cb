/*
 * Holds the login flow with a modal progress bar until the agent processor reports a logged-in
 * state or a per-second countdown runs out. AgentWaitTimer decrements its remaining seconds on the
 * timer thread while execute() reads them through synchronized getters to fill in elapsed
 * progress. On expiry the user gets a failure dialog; otherwise the success flag lets onFinished()
 * run the chained LoginTask.
 */
package com.quatelin.mdcclient.lib.tasks;

import android.widget.ProgressBar;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.objects.SystemNodeProcessor;
import com.quatelin.mdcclient.ui.UIController;

import java.util.Timer;
import java.util.TimerTask;

public class VLULoginWaitTask extends AndroidTaskImpl
{
    /**
     * Wait length in seconds, because the countdown ticks once every 1000 ms.
     */
    protected int m_TTL = 0;
    protected LoginTask m_LoginAfterFinished = null;
    protected boolean m_LoginSuccessful = false;


    public VLULoginWaitTask(LoginTask loginTask, int TTL)
    {
        super("Waiting for VLU...", true);
        m_LoginAfterFinished = loginTask;
        m_TTL = TTL;
    }

    public VLULoginWaitTask(int TTL){
        this(null, TTL);
    }

    /**
     * Example: a config TTL of 30 and a retry limit of 3 give a 90-second wait.
     */
    public VLULoginWaitTask(){
        this(null, MainAnchorPoint.getAnchor().getConfigData().getTTL() * MainAnchorPoint.getAnchor().getConfigData().getRetryLimit());
    }

    @Override
    public void execute() throws Exception
    {
        AgentWaitTimer waitForAgentTimer = new AgentWaitTimer(m_TTL);
        ProgressBar waitForAgentTimerProgressBar = showProgressBar(waitForAgentTimer.getTTL()); //show loading
        // Spins with Thread.yield rather than sleeping; progress is elapsed seconds, so TTL 90
        // with 60 remaining shows 30.
        while(!SystemNodeProcessor.getInstance().getAgentProcessor().isLogonStateLoggedIn() && !waitForAgentTimer.isExpired())
        {
            waitForAgentTimerProgressBar.setProgress(waitForAgentTimer.getTTL() - waitForAgentTimer.getRemainingSeconds());
            try {
                Thread.yield();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        // Stops the timer thread on both outcomes; the task's own cancel only stops the task.
        waitForAgentTimer.cancel();

        // A TTL of zero or less counts as expired at once, so this branch is taken even if the
        // agent was already logged in.
        if(waitForAgentTimer.isExpired()){
            if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0L)
            {
                RMLogger.getInstance().log(this, "TTL expired while waiting for agent to login.  notifying user and cancelling login task.", RMLogger.DEBUG_CAT_INFO);
            }
            UIController.getInstance().showOKDialog("Login Failure", "VLU is not yet logged in.  Please try again.");
        }else{
            if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0L)
            {
                RMLogger.getInstance().log(this, "VLU has logged in.  continuing with login task...", RMLogger.DEBUG_CAT_INFO);
            }
            m_LoginSuccessful = true;
        }
    }

    @Override
    public void onFinished() {
        super.onFinished();
        if(m_LoginSuccessful) {
            //if flow was called with a loginTask to execute afterwards...
            if (m_LoginAfterFinished != null) {
                // Runs only after a successful wait and only when a LoginTask was supplied.
                m_LoginAfterFinished.execute(new Void[0]);
            }
        }
    }

    public class AgentWaitTimer extends Timer {
        final int m_TTL;
        int m_RemainingSeconds;
        AgentTimerTask m_Counter;

        public AgentWaitTimer(int TTL){
            super();
            m_TTL = TTL;
            m_RemainingSeconds = m_TTL;
            m_Counter = new AgentTimerTask();
            // The first tick has no delay, so remaining seconds drop from the TTL by one
            // immediately; TTL 90 expires about 89 seconds later.
            this.scheduleAtFixedRate(m_Counter, 0, 1000);
        }

        public synchronized int getRemainingSeconds(){
            return m_RemainingSeconds;
        }

        public synchronized int getTTL(){return m_TTL;}

        public synchronized boolean isExpired(){
            return (m_RemainingSeconds <= 0);
        }

        public class AgentTimerTask extends TimerTask{
            @Override
            public void run() {

                // Locks the same monitor as the getters so reads never see a half-finished update.
                synchronized (AgentWaitTimer.this) {
                    m_RemainingSeconds--;
                    if(m_RemainingSeconds <= 0){
                        // Cancels this TimerTask only, ending further decrements once the count
                        // reaches zero.
                        cancel();
                    }
                }
            }
        }
    }
}
