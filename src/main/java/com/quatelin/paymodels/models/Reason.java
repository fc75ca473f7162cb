/*
 * Holds a reason record with an id, its text and an active flag. It is stored by Realm, mapped
 * from JSON by Gson under the names in @SerializedName, and passed through Parcels by
 * Reason$$Parcelable using its getters and setters.
 */
package com.quatelin.paymodels.models;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.com_quatelin_paymodels_models_ReasonRealmProxy;

import org.parceler.Parcel;

@Parcel(value = Parcel.Serialization.BEAN, analyze = {Reason.class}, implementations = {com_quatelin_paymodels_models_ReasonRealmProxy.class})
public class Reason extends RealmObject {
    @SerializedName("reason")
    private String reason;

    // id and active are boxed so they can be null, and Reason$$Parcelable keeps that null through
    // a Parcel.
    @SerializedName("id")
    private Long id;

    @SerializedName("active")
    private Boolean active;

    public Reason() {
    }

    public Reason(Long id, String reason, Boolean active) {
        this.id = id;
        this.reason = reason;
        this.active = active;
    }


    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }
}
