// Stand-in for Realm's generated accessor interface of the Transaction model: the field accessors
// a database-backed subclass would override.
package io.realm;

import com.quatelin.paymodels.models.Payment;

public interface com_quatelin_paymodels_models_TransactionRealmProxyInterface {

    Long realmGet$rmid();

    void realmSet$rmid(Long rmid);

    String realmGet$transactionId();

    void realmSet$transactionId(String transactionId);

    String realmGet$tripDate();

    void realmSet$tripDate(String tripDate);

    Long realmGet$driverId();

    void realmSet$driverId(Long driverId);

    String realmGet$rideReference();

    void realmSet$rideReference(String rideReference);

    Long realmGet$userId();

    void realmSet$userId(Long userId);

    double realmGet$total();

    void realmSet$total(double total);

    RealmList<Payment> realmGet$payments();

    void realmSet$payments(RealmList<Payment> payments);
}
