/*
 * Realm-stored payment outcome for one trip, keyed by tripId and mapped by Gson to the trip_id,
 * payment_status and hhv_transaction JSON names. Both constructors start the status at
 * PAYMENT_PENDING, so a new record reads as pending until setPaymentStatus changes it. The
 * PaymentState definition lets Android lint check arguments to setPaymentStatus against the six
 * status constants, and only at build time.
 */
package com.quatelin.paymodels.models.hhv;

import androidx.annotation.StringDef;

import com.google.gson.annotations.SerializedName;
import com.quatelin.paymodels.models.P2pModel;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class HhvPaymentResult extends RealmObject implements P2pModel {

    public static final String DATA_TYPE_TRANSACTION = "DATA_TYPE_PAYMENT_RESULT";

    /* Payment States */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({PAYMENT_PENDING, PAYMENT_COMPLETE, PAYMENT_CANCELLED, PAYMENT_INCOMPLETE_NO_SHOW,
            PAYMENT_INCOMPLETE_GUEST_CHANGE, PAYMENT_INCOMPLETE_FARE_UPDATE})
    public @interface PaymentState {
    }

    /**
     * Each value equals its constant's name, so stored and serialized statuses read as these
     * names.
     */
    public static final String PAYMENT_PENDING = "PAYMENT_PENDING";
    public static final String PAYMENT_COMPLETE = "PAYMENT_COMPLETE";
    public static final String PAYMENT_CANCELLED = "PAYMENT_CANCELLED";
    public static final String PAYMENT_INCOMPLETE_NO_SHOW = "PAYMENT_INCOMPLETE_NO_SHOW";
    public static final String PAYMENT_INCOMPLETE_GUEST_CHANGE = "PAYMENT_INCOMPLETE_GUEST_CHANGE";
    public static final String PAYMENT_INCOMPLETE_FARE_UPDATE = "PAYMENT_INCOMPLETE_FARE_UPDATE";

    /* Model Data Start */
    @SerializedName("trip_id")
    @PrimaryKey
    public Integer tripId;

    @SerializedName("payment_status")
    public String paymentStatus;

    /**
     * Stays null until setHhvTransaction or deserialized JSON supplies one.
     */
    @SerializedName("hhv_transaction")
    public HhvTransaction hhvTransaction;

    /* Model Data End */

    public HhvPaymentResult() {
        // When JSON omits payment_status and Gson builds the object through this constructor, the
        // status stays PAYMENT_PENDING.
        paymentStatus = PAYMENT_PENDING;
    }

    public HhvPaymentResult(Integer tripId) {
        this.tripId = tripId;
        paymentStatus = PAYMENT_PENDING;
    }

    @Override
    public String getDataType() {
        return DATA_TYPE_TRANSACTION;
    }

    public Integer getTripId() {
        return tripId;
    }

    public void setTripId(Integer tripId) {
        this.tripId = tripId;
    }

    public String getPaymentStatus() {
        return paymentStatus;
    }

    /**
     * PaymentState is kept only in source, so a string outside the six constants is still stored
     * at runtime.
     */
    public void setPaymentStatus(@PaymentState String paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    public HhvTransaction getHhvTransaction() {
        return hhvTransaction;
    }

    public void setHhvTransaction(HhvTransaction hhvTransaction) {
        this.hhvTransaction = hhvTransaction;
    }
}
