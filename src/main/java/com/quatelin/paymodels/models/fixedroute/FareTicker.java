package com.quatelin.paymodels.models.fixedroute;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * Count of one fare clicked in the payment app on a fixed route. The alias matches the value of
 * the fare's prompt in this app's configuration.
 */
public class FareTicker extends RealmObject {

    @SerializedName("name")
    private String name;

    @SerializedName("fare_name_alias")
    private String fareNameAlias;

    @SerializedName("count")
    private int count;

    public FareTicker() {
    }

    public String getName() {
        return name;
    }

    public String getFareNameAlias() {
        return fareNameAlias;
    }

    public int getCount() {
        return count;
    }
}
