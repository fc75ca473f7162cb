package com.quatelin.paymodels.models.hhv;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * The payments taken for one trip in a group (HHV) payment, as returned by the payment app inside
 * an HhvPaymentResult.
 */
public class HhvTransaction extends RealmObject {

    @SerializedName("trip_id")
    private Integer tripId;

    @SerializedName("hhv_payments")
    private RealmList<HhvPayment> mHhvPayments;

    public HhvTransaction() {
    }

    // Realm proxy accessors
    public Integer realmGet$tripId() {
        return tripId;
    }

    public RealmList<HhvPayment> realmGet$mHhvPayments() {
        return mHhvPayments;
    }
}
