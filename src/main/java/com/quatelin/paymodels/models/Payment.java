/*
 * Holds one payment record that Realm stores, Gson maps from the JSON keys given by
 * @SerializedName, and Parceler passes through Parcels as a bean using its getters and setters.
 * Several constructors fill different field subsets for different kinds of payment; fields a
 * constructor does not set stay null or 0. subtype is kept out of Realm storage by @Ignore but
 * still travels in JSON and Parcels.
 */
package com.quatelin.paymodels.models;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.com_quatelin_paymodels_models_PaymentRealmProxy;

import java.io.Serializable;
import java.util.UUID;

import org.parceler.Parcel;

/**
 * BEAN serialization means Payment$$Parcelable works through getters and setters, so each property
 * it uses needs both. Listing the Realm proxy class lets a Payment loaded from Realm be wrapped
 * too.
 */
@Parcel(value = Parcel.Serialization.BEAN, analyze = {Extra.class}, implementations = {com_quatelin_paymodels_models_PaymentRealmProxy.class})
public class Payment extends RealmObject implements Serializable {
    @SerializedName("smartcard_id")
    private String smartCardId;

    @SerializedName("amount")
    private double amount;

    @SerializedName("type")
    private String type;

    @SerializedName("transactionId")
    private String transactionId;

    @SerializedName("transaction_direction")
    private String transactionDirection;

    @SerializedName("reason_id")
    private Long reasonId;

    @SerializedName("paymentType")
    private String paymentType;

    @SerializedName("rmid")
    private Long rmid;

    @SerializedName("coupon_id")
    private Long couponId;

    // Boxed so it can be null; getCouponCount reports null as 0, and setCouponCount(Integer) is
    // the only setter that can put null back.
    @SerializedName("coupon_count")
    private Integer couponCount;

    @SerializedName("payment_id")
    private Long paymentId;

    // Realm neither stores nor loads this field, so it is null on a Payment read from Realm unless
    // set afterwards.
    @Ignore
    private String subtype;

    public Payment() {
    }

    // This is the only constructor that sets transactionId, giving each Payment built here a fresh
    // random UUID string.
    public Payment(Long rmid, double amount, String type, String paymentType) {
        this.rmid = rmid;
        this.amount = amount;
        this.type = type;
        this.paymentType = paymentType;
        this.transactionId = UUID.randomUUID().toString();
    }

    public Payment(double amount, String type, String transactionDirection) {
        this.amount = amount;
        this.type = type;
        this.transactionDirection = transactionDirection;
    }

    // couponCount is boxed from the int argument, so it is never null when built here.
    public Payment(double amount, String type, Long couponId, int couponCount, String transactionDirection) {
        this.amount = amount;
        this.type = type;
        this.couponId = couponId;
        this.couponCount = couponCount;
        this.transactionDirection = transactionDirection;
    }

    public Payment(double amount, String type, Long couponId, String subtype, int couponCount,
                   String transactionDirection) {
        this(amount, type, couponId, couponCount, transactionDirection);
        this.subtype = subtype;
    }

    // Has the same parameter count as the smartCardId constructor; a Long third argument selects
    // this one and fills reasonId.
    public Payment(double amount, String type, Long reasonId, String transactionDirection) {
        this.amount = amount;
        this.type = type;
        this.reasonId = reasonId;
        this.transactionDirection = transactionDirection;
    }

    public Payment(double amount, String type, Long reasonId, String subtype, String transactionDirection) {
        this(amount, type, reasonId, transactionDirection);
        this.subtype = subtype;
    }

    // A String third argument selects this constructor, which stores it as smartCardId.
    public Payment(double amount, String type, String smartCardId, String transactionDirection) {
        this.amount = amount;
        this.type = type;
        this.smartCardId = smartCardId;
        this.transactionDirection = transactionDirection;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSmartCardId() {
        return smartCardId;
    }

    public void setSmartCardId(String smartCardId) {
        this.smartCardId = smartCardId;
    }

    public String getTransactionDirection() {
        return transactionDirection;
    }

    public void setTransactionDirection(String transactionDirection) {
        this.transactionDirection = transactionDirection;
    }

    // Reads and writes the same reasonId field as getReasonId and setReasonId, so the two pairs
    // are interchangeable.
    public Long getReason() {
        return reasonId;
    }

    public void setReason(Long reason) {
        this.reasonId = reason;
    }

    public Long getRmid() {
        return rmid;
    }

    public void setRmid(Long rmid) {
        this.rmid = rmid;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public Long getReasonId() {
        return reasonId;
    }

    public void setReasonId(Long reasonId) {
        this.reasonId = reasonId;
    }

    public Long getCouponId() {
        return couponId;
    }

    public void setCouponId(Long couponId) {
        this.couponId = couponId;
    }

    // Example: after setCouponCount((Integer) null) this returns 0, the same as after
    // setCouponCount(0).
    public int getCouponCount() {
        return couponCount == null ? 0 : couponCount;
    }

    public void setCouponCount(int couponCount) {
        this.couponCount = couponCount;
    }

    public void setCouponCount(Integer couponCount) {
        this.couponCount = couponCount;
    }

    public Long getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(Long paymentId) {
        this.paymentId = paymentId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getSubtype() {
        return subtype;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }
}
