package com.quatelin.paymodels.models.hhv;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * One payment within an HhvTransaction: the fare media used and the amount taken.
 */
public class HhvPayment extends RealmObject {

    @SerializedName("fare_media")
    private String fareMedia;

    @SerializedName("amount")
    private Integer amount;

    public HhvPayment() {
    }

    // Realm proxy accessors
    public String realmGet$fareMedia() {
        return fareMedia;
    }

    public Integer realmGet$amount() {
        return amount;
    }
}
