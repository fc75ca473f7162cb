/*
 * Records one trip extra as a Realm object with a name and a count, both mapped to JSON keys, plus
 * a BigDecimal total charge. The total charge is marked Ignore, so Realm does not store it, while
 * the Parceler wrapper does write it; it survives a parcel round trip but not a save and reload
 * through Realm.
 */
package com.quatelin.paymodels.models;

import com.google.gson.annotations.SerializedName;

import io.realm.com_quatelin_paymodels_models_ExtraRealmProxy;

import java.math.BigDecimal;

/**
 * Model containing information about trip extras.
 * Field names are serialized to JSON.
 */
@org.parceler.Parcel(value = org.parceler.Parcel.Serialization.BEAN,
        analyze = { Extra.class},
        implementations = {com_quatelin_paymodels_models_ExtraRealmProxy.class})
public class Extra extends io.realm.RealmObject {

    public Extra() {
    }

    @SerializedName("itemName")
    private String itemName;

    @SerializedName("amount")
    private int amount;

    @io.realm.annotations.Ignore
    private BigDecimal totalCharge;

    public Extra(String itemName, int amount, BigDecimal totalCharge) {
        this.itemName = itemName;
        this.amount = amount;
        this.totalCharge = totalCharge;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public BigDecimal getTotalCharge() {
        return totalCharge;
    }

    public void setTotalCharge(BigDecimal totalCharge) {
        this.totalCharge = totalCharge;
    }

}
