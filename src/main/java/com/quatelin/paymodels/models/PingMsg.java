/*
 * Carries a device's name and address, plus an optional status, as a P2pModel whose data type is
 * "DATA_TYPE_PING". Gson maps the fields to the JSON keys deviceName, deviceAddress and status.
 */
package com.quatelin.paymodels.models;

import com.google.gson.annotations.SerializedName;

/**
 * Code to notify if ping/response.
 */
public class PingMsg implements P2pModel {
  public static final String DATA_TYPE_P2P_DEVICE = "DATA_TYPE_PING";

  @SerializedName ("deviceName")
  private String mDeviceName;
  @SerializedName ("deviceAddress")
  private String mDeviceAddress;
  @SerializedName ("status")
  private String mStatus;

  /**
   * Status is not set here and stays null until setStatus is called.
   */
  public PingMsg(String deviceName, String deviceAddress) {
    this.mDeviceName = deviceName;
    this.mDeviceAddress = deviceAddress;
  }

  public String getDeviceName() {
    return mDeviceName;
  }

  public void setDeviceName(String mDeviceName) {
    this.mDeviceName = mDeviceName;
  }

  public String getDeviceAddress() {
    return mDeviceAddress;
  }

  public void setDeviceAddress(String mDeviceAddress) {
    this.mDeviceAddress = mDeviceAddress;
  }

  public String getStatus() {
    return mStatus;
  }

  public void setStatus(String status) {
    this.mStatus = status;
  }

  @Override public String getDataType() {
    return DATA_TYPE_P2P_DEVICE;
  }

}
