/*
 * Realm-stored trip record keyed by tripId, with Gson names and Parceler bean serialization; its
 * getters and setters go through realmGet$ and realmSet$, which read the fields here and which
 * Realm's proxy overrides once the object is managed.
 */
package com.quatelin.paymodels.models;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_quatelin_paymodels_models_TripManifestRealmProxy;
import io.realm.com_quatelin_paymodels_models_TripManifestRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import org.parceler.Parcel;

@Parcel(value = Parcel.Serialization.BEAN,
        implementations = {com_quatelin_paymodels_models_TripManifestRealmProxy.class},
        analyze = {SmartCard.class})
public class TripManifest extends RealmObject implements com_quatelin_paymodels_models_TripManifestRealmProxyInterface {

    // Primary key. The fields are package-private, so code in this package can reach them directly
    // and skip the Realm accessors.
    @PrimaryKey
    @SerializedName("tripId")
    String tripId;

    // Filled from the JSON key date.
    @SerializedName("date")
    String tripDate;

    public TripManifest() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    // Arguments come date first, then id, the reverse of field order.
    public TripManifest(String tripDate, String tripId) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$tripDate(tripDate);
        realmSet$tripId(tripId);
    }

    public String getTripId() {
        return realmGet$tripId();
    }

    public void setTripId(String tripId) {
        realmSet$tripId(tripId);
    }

    public String getTripDate() {
        return realmGet$tripDate();
    }

    public void setTripDate(String tripDate) {
        realmSet$tripDate(tripDate);
    }

    // Realm proxy accessors
    @Override
    public String realmGet$tripDate() {
        return tripDate;
    }

    @Override
    public String realmGet$tripId() {
        return tripId;
    }

    @Override
    public void realmSet$tripDate(String tripDate) {
        this.tripDate = tripDate;
    }

    @Override
    public void realmSet$tripId(String tripId) {
        this.tripId = tripId;
    }
}
