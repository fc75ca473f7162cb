package com.quatelin.mdcclient.lib.tasks;

import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.interfaces.Catchable;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.ui.UIController;

/**************************************************************************
 * A generic unit of work with preparation, execution and finishing
 * steps that records any exception caught while executing.
 * <br clear="all">
 **************************************************************************
 */ 
public abstract class Task implements Catchable {

  /**
   * Both fields are set together from the same caught Exception and stay null on success.
   */
  private Throwable m_CaughtThrowable;
  private Exception m_CaughtException;

  /** Initializes instance-only variables */
  protected Task() {
    m_CaughtThrowable = null;
    m_CaughtException = null;
  }  // end: Task

  /**
   * Do preparation work (ie. creating a modal dialog) before execute is called
   */
  public abstract void onPreExecute();

  /**
   * onPreExecute() runs outside the try. An exception there propagates, and onFinished() is not
   * called.
   */
  public void run() {
    //tell the task to prepare
    onPreExecute();
    //now, tell child implementations to execute
    try {
      execute();
    } catch (Exception e) {
      // Only Exception is caught. An Error propagates, but the finally block still runs
      // onFinished().
      m_CaughtThrowable = e;
      m_CaughtException = e;

      if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
        RMLogger.getInstance().log(this,("Error during task execution\n" + UsefulTools.getExceptionStackTrace(e)),
            RMLogger.DEBUG_CAT_ERROR);
      
    } finally {
      // Runs on success and on failure, so subclasses can dismiss dialogs in both cases.
      onFinished();
    }  // end: try-catch-finally
  }  // end: run

  /**
   * Returns <code>true</code> if this task has encountered
   * a failure at some point.
   */
  public boolean hasFailed() {
    // True only when execute() threw an Exception.
    return (m_CaughtThrowable != null);
  }  // end: hasFailed

  /**
   * Return the <code>Throwable</code> instance
   * that was caught.
   */
  public Throwable getThrowable() {
    return m_CaughtThrowable;
  }  // end: getThrowable

  /**
   * Returns the exception from the failed task
   */
  public Exception getException() {
    return m_CaughtException;
  }  // end: getException

  /**
   * Returns error string if a failure occurred. <code>null</code>
   * if no failure was detected.
   */
  public String getFailureMessage() {
    // Null both on success and for an exception that carries a null message.
    return ((m_CaughtThrowable != null) ? m_CaughtThrowable.getMessage() : null);
  }  // end: getFailureMessage

  /**
   * Provides sub-classes a way to receive control after <code>execute</code>
   * returns.
   * 
   */
  public void onFinished() {
    // An exception with a null message is shown by its string form.
    if (getException() != null) {
      getException().printStackTrace();
      String msg = getFailureMessage();
      UIController.getInstance().showException("Task Error", ((msg != null) ? msg : getException().toString()));
    }  // end: if
  }  // end: onFinished
}  // end: Task
