/*
 * Keeps one shared schedule-adherence reading and notifies registered LWUIT DataChangedListeners
 * whenever it is set or cleared. setSA builds a new ScheduleAdherenceDO, whose constructor writes
 * status and seconds into the outer model, not into itself. So any holder of an older DO sees the
 * newest status and seconds next to its own older time and adherence text. Listeners get CHANGED
 * with index 0 and must read the new value through getScheduleAdherence.
 */
package com.quatelin.mdcclient.lib.objects;

import com.sun.lwuit.events.DataChangedListener;

import java.util.Vector;

public class SAModel
{
  /**
   * Status codes stored in m_status and returned by getStatus.
   */
  public static int ONTIME = 0;
  public static int EARLY = 1;
  public static int BEHIND = 2;
  
  private static SAModel m_Instance = null;
  private int m_status = ONTIME;
  private ScheduleAdherenceDO m_SA = null;
  private int m_SAseconds;
  
  private Vector<DataChangedListener> m_Listeners = new Vector<DataChangedListener>();
  
  private SAModel() {
    super();
  }
  
  /**
   * Creates the instance on first call; there is no locking around the null check.
   */
  public static SAModel getInstance() {
    if (m_Instance == null) {
      m_Instance = new SAModel();
    }
    
    return m_Instance;
  }
  
  public void setSA(int status, String dateString, String adherenceString, int seconds) {
    m_SA = new ScheduleAdherenceDO(status, dateString, adherenceString, seconds);
    notifyObservers();
  }
  
  public ScheduleAdherenceDO getScheduleAdherence(){
    return m_SA;
  }
  
  /**
   * After clearing, getScheduleAdherence returns null while m_status and m_SAseconds keep their
   * last values.
   */
  public void clearSA(){
    m_SA = null;
    notifyObservers();
  }

  private void notifyObservers() {
    // Listeners run on the caller's thread, in registration order.
    for (DataChangedListener listener : m_Listeners) {
      listener.dataChanged(DataChangedListener.CHANGED, 0);
    }
  }
  
  public void addDataChangedListener(DataChangedListener listener) {
    m_Listeners.add(listener);
  }
  
  public void removeDataChangedListener(DataChangedListener listener) {
    m_Listeners.remove(listener);
  }
  
  public class ScheduleAdherenceDO {
    String m_AsOfTime;
    String m_Adherence;
    
    public ScheduleAdherenceDO(int status, String dateString, String adherenceString, int seconds){
      // These assignments go to the enclosing SAModel, so every DO from this model shares one
      // status and one seconds value.
      m_status = status;
      m_AsOfTime = dateString;
      m_Adherence = adherenceString;
      m_SAseconds = seconds;
    }
    
    /**
     * Returns ONTIME, EARLY or BEHIND.
     */
    public int getStatus() {
      return m_status;
    }
    
    public String getTimeOf(){
      return m_AsOfTime;
    }
    
    public String getAdherence(){
      return m_Adherence;
    }
    
    public int getScheduleAdherenceInSeconds(){
      return m_SAseconds;
    }
  }
}
