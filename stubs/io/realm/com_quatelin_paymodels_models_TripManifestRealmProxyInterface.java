// Stand-in for Realm's generated accessor interface of the TripManifest model: the field accessors
// a database-backed subclass would override.
package io.realm;

public interface com_quatelin_paymodels_models_TripManifestRealmProxyInterface {

    String realmGet$tripId();

    void realmSet$tripId(String tripId);

    String realmGet$tripDate();

    void realmSet$tripDate(String tripDate);
}
