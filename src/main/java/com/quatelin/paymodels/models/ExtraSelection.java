/*
 * Holds a selectable extra's name, price and count as a Realm object mapped to JSON through the
 * itemName, price and amount keys. Unlike Extra, the price is kept as a String, so any arithmetic
 * on it needs parsing first. Parceler's bean mode and the Realm proxy listing let Realm-managed
 * copies be wrapped like plain ones.
 */
package com.quatelin.paymodels.models;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.com_quatelin_paymodels_models_ExtraSelectionRealmProxy;

/**
 * Model containing information about a selectable trip extra.
 * Field names are serialized to JSON.
 */
@org.parceler.Parcel(value = org.parceler.Parcel.Serialization.BEAN,
        analyze = { ExtraSelection.class},
        implementations = {com_quatelin_paymodels_models_ExtraSelectionRealmProxy.class})
public class ExtraSelection extends RealmObject {

    /**
     * required default constructor
     */
    public ExtraSelection() {
    }

    @SerializedName("itemName")
    private String itemName;

    // Kept as text, so a value such as "2.50" stays exactly as received and must be parsed before
    // any sum.
    @SerializedName("price")
    private String price;

    @SerializedName("amount")
    private int amount;

    public ExtraSelection(String itemName, String price, int amount) {
        this.itemName = itemName;
        this.price = price;
        this.amount = amount;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

}
