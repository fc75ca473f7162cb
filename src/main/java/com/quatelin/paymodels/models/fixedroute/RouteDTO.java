/*
 * Carries a fixed-route fare's route, device and stop details to the payment app as JSON and
 * stores them as a Realm record. The class has no getters: Gson reads the fields directly, under
 * the keys named in their @SerializedName annotations, and toString is the only other reader.
 */
package com.quatelin.paymodels.models.fixedroute;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * The route and stop a fixed-route fare is taken on, sent to the payment app.
 */
public class RouteDTO extends RealmObject {

    @SerializedName("route_name")
    private String routeName;

    @SerializedName("device_id")
    private String deviceId;

    @SerializedName("current_stop_name")
    private String currentStopName;

    @SerializedName("last_stop_name")
    private String lastStopName;

    /**
     * Stays 0 when never set, and 0 is then what gets sent.
     */
    @SerializedName("route_id")
    private int routeId;

    /**
     * Kept as a String, so its format is whatever the caller sets.
     */
    @SerializedName("timestamp")
    private String timestamp;

    @SerializedName("last_stop_id")
    private int lastStopId;

    /**
     * The no-argument constructor is what Realm and Gson use to create instances.
     */
    public RouteDTO() {
    }

    public void setRouteName(String routeName) {
        this.routeName = routeName;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setCurrentStopName(String currentStopName) {
        this.currentStopName = currentStopName;
    }

    public void setLastStopName(String lastStopName) {
        this.lastStopName = lastStopName;
    }

    public void setRouteId(int routeId) {
        this.routeId = routeId;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setLastStopId(int lastStopId) {
        this.lastStopId = lastStopId;
    }

    @Override
    public String toString() {
        // String fields are quoted, so an unset one prints as 'null'.
        return "RouteDTO{" +
                "routeName='" + routeName + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", currentStopName='" + currentStopName + '\'' +
                ", lastStopName='" + lastStopName + '\'' +
                ", routeId=" + routeId +
                ", timestamp='" + timestamp + '\'' +
                ", lastStopId=" + lastStopId +
                '}';
    }
}
