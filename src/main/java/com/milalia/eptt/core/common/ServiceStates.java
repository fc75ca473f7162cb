/*
 * Mutable holder of do-not-disturb, silent, location and duty-mode flags, all starting off except
 * duty mode, which starts on.
 */
package com.milalia.eptt.core.common;

public final class ServiceStates {

  public boolean dndMode;
  public boolean silentMode;
  public int location;
  public int dutyMode;

  public ServiceStates() {
    dndMode = false;
    silentMode = false;
    location = Protocol.LOCATION_SERVICE_STATE_OFF;
    dutyMode = Protocol.DUTY_MODE_SERVICE_STATE_ON;

  }

}
