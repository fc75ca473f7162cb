/*
 * A plain bean model of a coupon. Gson fills it from the JSON keys given in @SerializedName, Realm
 * stores it as a RealmObject, and Parceler copies it through Coupon$$Parcelable by way of the
 * getters and setters. It holds only data, and no method checks or derives a value.
 */
package com.quatelin.paymodels.models;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.com_quatelin_paymodels_models_CouponRealmProxy;

import java.math.BigDecimal;
import java.util.Date;

import org.parceler.Parcel;

/**
 * BEAN serialization is why the parcel wrapper goes through getters and setters rather than
 * fields. Listing the Realm proxy class lets the same wrapper handle the proxy subclasses Realm
 * returns.
 */
@Parcel(value = Parcel.Serialization.BEAN, implementations = { com_quatelin_paymodels_models_CouponRealmProxy.class }, analyze = { Coupon.class})
public class Coupon extends RealmObject {

    @SerializedName("id")
    private long id;
    // The JSON key display_name fills name, the one field whose key differs from its field name.
    @SerializedName("display_name")
    private String name;
    @SerializedName("count")
    private int count;
    @SerializedName("total")
    private double total;
    @SerializedName("valid_from")
    private Date valid_from;
    @SerializedName("valid_to")
    private Date valid_to;
    @SerializedName("price")
    @Ignore
    private BigDecimal price;
    @SerializedName("value")
    private int value;
    @SerializedName("amount")
    private int amount;
    @SerializedName("selectedCount")
    private int selectedCount;

    // Coupon$$Parcelable.read creates instances through this no-argument constructor, and Realm
    // also needs one.
    public Coupon() {
    }

    // Leaves count, amount, price and both dates at their defaults of zero or null.
    public Coupon(long id, String name, int selectedCount, int value, double total) {
        this.id = id;
        this.name = name;
        this.selectedCount = selectedCount;
        this.value = value;
        this.total = total;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public Date getValid_from() {
        return valid_from;
    }

    public void setValid_from(Date valid_from) {
        this.valid_from = valid_from;
    }

    public Date getValid_to() {
        return valid_to;
    }

    public void setValid_to(Date valid_to) {
        this.valid_to = valid_to;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    public void setSelectedCount(int selectedCount) {
        this.selectedCount = selectedCount;
    }
}
