// Stand-in for Realm's generated accessor interface of the SmartCard model: the field accessors a
// database-backed subclass would override.
package io.realm;

public interface com_quatelin_paymodels_models_SmartCardRealmProxyInterface {

    long realmGet$userId();

    void realmSet$userId(long userId);

    String realmGet$id();

    void realmSet$id(String id);

    String realmGet$iv();

    void realmSet$iv(String iv);

    String realmGet$keyA();

    void realmSet$keyA(String keyA);

    String realmGet$secret();

    void realmSet$secret(String secret);

    String realmGet$keyB();

    void realmSet$keyB(String keyB);

    String realmGet$accessCode();

    void realmSet$accessCode(String accessCode);

    String realmGet$description();

    void realmSet$description(String description);

    String realmGet$type();

    void realmSet$type(String type);

    String realmGet$country();

    void realmSet$country(String country);

    int realmGet$status();

    void realmSet$status(int status);
}
