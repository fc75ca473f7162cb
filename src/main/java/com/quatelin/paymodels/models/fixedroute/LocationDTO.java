package com.quatelin.paymodels.models.fixedroute;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * The stop and vehicle position a fixed-route fare is taken at, sent to the payment app. Latitude
 * and longitude stay null when no position is known.
 */
public class LocationDTO extends RealmObject {

    @SerializedName("latitude")
    private String latitude;

    @SerializedName("longitude")
    private String longitude;

    @SerializedName("stop_id")
    private int stopId;

    @SerializedName("stop_name")
    private String stopName;

    public LocationDTO() {
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setStopId(int stopId) {
        this.stopId = stopId;
    }

    public void setStopName(String stopName) {
        this.stopName = stopName;
    }

    @Override
    public String toString() {
        return "LocationDTO{" +
                "latitude='" + latitude + '\'' +
                ", longitude='" + longitude + '\'' +
                ", stopId=" + stopId +
                ", stopName='" + stopName + '\'' +
                '}';
    }
}
