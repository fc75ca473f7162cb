/*
 * Realm-persisted card record whose fields carry Gson JSON key names and which Parceler serializes
 * as a bean through its getters and setters. Every public getter and setter goes through a
 * matching realmGet$ or realmSet$ method; in this class those touch the fields directly, and once
 * Realm manages the object its proxy subclass overrides them to use the stored row. userId is the
 * primary key, so a Realm holds at most one card per user id.
 */
package com.quatelin.paymodels.models;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_quatelin_paymodels_models_SmartCardRealmProxy;
import io.realm.com_quatelin_paymodels_models_SmartCardRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import org.parceler.Parcel;

/**
 * BEAN mode makes Parceler copy state through getters and setters, which reach Realm data on
 * managed objects; listing the proxy class lets a managed instance be wrapped like a plain
 * SmartCard.
 */
@Parcel(value = Parcel.Serialization.BEAN,
        implementations = {com_quatelin_paymodels_models_SmartCardRealmProxy.class},
        analyze = {SmartCard.class})
public class SmartCard extends RealmObject implements com_quatelin_paymodels_models_SmartCardRealmProxyInterface {

    // Primary key, read from the JSON key user_id; as a primitive long it holds 0 on a card built
    // without it.
    @SerializedName("user_id")
    @PrimaryKey
    private long userId;
    // The card identifier arrives under the JSON key cardid, not id.
    @SerializedName("cardid")
    private String id;
    @SerializedName("iv")
    private String iv;
    @SerializedName("key_a")
    private String keyA;
    @SerializedName("secret")
    private String secret;
    @SerializedName("key_b")
    private String keyB;
    @SerializedName("access_code")
    private String accessCode;
    @SerializedName("description")
    private String description;
    @SerializedName("type")
    private String type;
    @SerializedName("country")
    private String country;
    // Primitive int, so a status missing from the JSON or never set stays 0.
    @SerializedName("status")
    private int status;

    // Only the Realm proxy subclass implements RealmObjectProxy; for it the object context is
    // injected before any field access, while a plain new SmartCard() stays unmanaged.
    public SmartCard() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    // Reading through realmGet$ rather than the field keeps the value correct for managed cards,
    // whose proxy overrides the accessor to read the stored row.
    public long getUserId() {
        return realmGet$userId();
    }

    // On a managed card this write goes to Realm, so it needs an open write transaction, and Realm
    // rejects changing the primary key of a managed object.
    public void setUserId(long userId) {
        realmSet$userId(userId);
    }

    public String getId() {
        return realmGet$id();
    }

    public void setId(String id) {
        realmSet$id(id);
    }

    public String getIv() {
        return realmGet$iv();
    }

    public void setIv(String iv) {
        realmSet$iv(iv);
    }

    public String getKeyA() {
        return realmGet$keyA();
    }

    public void setKeyA(String keyA) {
        realmSet$keyA(keyA);
    }

    public String getSecret() {
        return realmGet$secret();
    }

    public void setSecret(String secret) {
        realmSet$secret(secret);
    }

    public String getKeyB() {
        return realmGet$keyB();
    }

    public void setKeyB(String keyB) {
        realmSet$keyB(keyB);
    }

    public String getAccessCode() {
        return realmGet$accessCode();
    }

    public void setAccessCode(String accessCode) {
        realmSet$accessCode(accessCode);
    }

    public String getDescription() {
        return realmGet$description();
    }

    public void setDescription(String description) {
        realmSet$description(description);
    }

    public String getType() {
        return realmGet$type();
    }

    public void setType(String type) {
        realmSet$type(type);
    }

    public String getCountry() {
        return realmGet$country();
    }

    public void setCountry(String country) {
        realmSet$country(country);
    }

    public int getStatus() {
        return realmGet$status();
    }

    public void setStatus(int status) {
        realmSet$status(status);
    }

    // Realm proxy accessors
    @Override
    public String realmGet$accessCode() {
        // Each accessor here is a plain field read or write serving unmanaged cards; these are the
        // methods Realm's proxy replaces.
        return accessCode;
    }

    @Override
    public String realmGet$country() {
        return country;
    }

    @Override
    public String realmGet$description() {
        return description;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$iv() {
        return iv;
    }

    @Override
    public String realmGet$keyA() {
        return keyA;
    }

    @Override
    public String realmGet$keyB() {
        return keyB;
    }

    @Override
    public String realmGet$secret() {
        return secret;
    }

    @Override
    public int realmGet$status() {
        return status;
    }

    @Override
    public String realmGet$type() {
        return type;
    }

    @Override
    public long realmGet$userId() {
        return userId;
    }

    @Override
    public void realmSet$accessCode(String accessCode) {
        this.accessCode = accessCode;
    }

    @Override
    public void realmSet$country(String country) {
        this.country = country;
    }

    @Override
    public void realmSet$description(String description) {
        this.description = description;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$iv(String iv) {
        this.iv = iv;
    }

    @Override
    public void realmSet$keyA(String keyA) {
        this.keyA = keyA;
    }

    @Override
    public void realmSet$keyB(String keyB) {
        this.keyB = keyB;
    }

    @Override
    public void realmSet$secret(String secret) {
        this.secret = secret;
    }

    @Override
    public void realmSet$status(int status) {
        this.status = status;
    }

    @Override
    public void realmSet$type(String type) {
        this.type = type;
    }

    @Override
    public void realmSet$userId(long userId) {
        this.userId = userId;
    }
}
