/*
 * Realm-stored transaction for a trip, with Gson JSON names on most fields and Parceler bean
 * serialization through its getters and setters. Its state is a set of boxed Long ids, date and
 * reference strings, a double total and a RealmList of Payment records. All access runs through
 * realmGet$ and realmSet$ methods that keep the values in fields here and that Realm's proxy
 * overrides once the object is managed. The full constructor stamps a random UUID as
 * transactionId, while the no-argument one, which Transaction$$Parcelable.read calls, leaves every
 * field at its default.
 */
package com.quatelin.paymodels.models;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.com_quatelin_paymodels_models_TransactionRealmProxy;
import io.realm.com_quatelin_paymodels_models_TransactionRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.UUID;

import org.parceler.Parcel;

@Parcel(value = Parcel.Serialization.BEAN,
        implementations = {com_quatelin_paymodels_models_TransactionRealmProxy.class},
        analyze = {Transaction.class})
public class Transaction extends RealmObject implements com_quatelin_paymodels_models_TransactionRealmProxyInterface {

    // Boxed Long, as are driverId and userId, so these may be null, and a caller unboxing one to
    // long would get a NullPointerException.
    @SerializedName("rmid")
    private Long rmid;

    @SerializedName("transactionId")
    private String transactionId;

    @SerializedName("trip_date")
    private String tripDate;

    @SerializedName("driver_id")
    private Long driverId;

    @SerializedName("rideReference")
    private String rideReference;

    @SerializedName("user_id")
    private Long userId;

    // No @SerializedName, so Gson uses the field name total; as a primitive double it defaults to
    // 0.0.
    private double total;

    // Also unannotated, so Gson uses the key payments; on a managed Transaction the list is
    // Realm-backed, and adding to it needs a write transaction.
    private RealmList<Payment> payments;

    // Injects the Realm context only when this is the proxy subclass; a plain instance stays
    // unmanaged with null ids, a null list and a null transactionId.
    public Transaction() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    // Arguments are not in field order: date becomes tripDate and userId comes last. transactionId
    // is not a parameter; each call draws a fresh random UUID, so two Transactions built from
    // identical arguments still differ in transactionId.
    public Transaction(Long rmid, Long driverId, String rideReference, String date, double total, RealmList<Payment> payments, Long userId) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$rmid(rmid);
        realmSet$driverId(driverId);
        realmSet$rideReference(rideReference);
        realmSet$total(total);
        realmSet$payments(payments);
        realmSet$tripDate(date);
        realmSet$transactionId(UUID.randomUUID().toString());
        realmSet$userId(userId);
    }

    public Long getRmid() {
        return realmGet$rmid();
    }

    public void setRmid(Long rmid) {
        realmSet$rmid(rmid);
    }

    public String getTripDate() {
        return realmGet$tripDate();
    }

    public void setTripDate(String tripDate) {
        realmSet$tripDate(tripDate);
    }

    public Long getDriverId() {
        return realmGet$driverId();
    }

    public void setDriverId(Long driverId) {
        realmSet$driverId(driverId);
    }

    public String getRideReference() {
        return realmGet$rideReference();
    }

    public void setRideReference(String rideReference) {
        realmSet$rideReference(rideReference);
    }

    public double getTotal() {
        return realmGet$total();
    }

    public void setTotal(double total) {
        realmSet$total(total);
    }

    public RealmList<Payment> getPayments() {
        return realmGet$payments();
    }

    public void setPayments(RealmList<Payment> payments) {
        realmSet$payments(payments);
    }

    public String getTransactionId() {
        return realmGet$transactionId();
    }

    // Overwrites the UUID the full constructor assigned.
    public void setTransactionId(String transactionId) {
        realmSet$transactionId(transactionId);
    }

    public Long getUserId() {
        return realmGet$userId();
    }

    public void setUserId(Long userId) {
        realmSet$userId(userId);
    }

    @Override
    public String toString() {
        // Reads through realmGet$ so a managed object prints its stored values; payments print
        // through the RealmList's own toString, so the output grows with the number of payments.
        return "Transaction{" +
                "rmid=" + realmGet$rmid() +
                ", transactionId='" + realmGet$transactionId() + '\'' +
                ", tripDate='" + realmGet$tripDate() + '\'' +
                ", driverId=" + realmGet$driverId() +
                ", rideReference='" + realmGet$rideReference() + '\'' +
                ", userId=" + realmGet$userId() +
                ", total=" + realmGet$total() +
                ", payments=" + realmGet$payments() +
                '}';
    }

    // Realm proxy accessors
    @Override
    public Long realmGet$driverId() {
        // These field accessors serve unmanaged objects; on a managed one the proxy override is
        // what reaches the database.
        return driverId;
    }

    @Override
    public RealmList<Payment> realmGet$payments() {
        return payments;
    }

    @Override
    public String realmGet$rideReference() {
        return rideReference;
    }

    @Override
    public Long realmGet$rmid() {
        return rmid;
    }

    @Override
    public double realmGet$total() {
        return total;
    }

    @Override
    public String realmGet$transactionId() {
        return transactionId;
    }

    @Override
    public String realmGet$tripDate() {
        return tripDate;
    }

    @Override
    public Long realmGet$userId() {
        return userId;
    }

    @Override
    public void realmSet$driverId(Long driverId) {
        this.driverId = driverId;
    }

    @Override
    public void realmSet$payments(RealmList<Payment> payments) {
        this.payments = payments;
    }

    @Override
    public void realmSet$rideReference(String rideReference) {
        this.rideReference = rideReference;
    }

    @Override
    public void realmSet$rmid(Long rmid) {
        this.rmid = rmid;
    }

    @Override
    public void realmSet$total(double total) {
        this.total = total;
    }

    @Override
    public void realmSet$transactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    @Override
    public void realmSet$tripDate(String tripDate) {
        this.tripDate = tripDate;
    }

    @Override
    public void realmSet$userId(Long userId) {
        this.userId = userId;
    }
}
