/*
 * Holds one driver's login record as a Realm object whose fields map to JSON keys through Gson
 * annotations, with the id as the Realm primary key. The Parceler annotation uses bean
 * serialization and lists the Realm proxy class as an implementation, so a Realm-managed Driver
 * can be wrapped the same way as a plain one. The three-argument constructor sets the state for a
 * fresh login, and the setters let later code record the token, logout time and status.
 */
package com.quatelin.paymodels.models;

import com.google.gson.annotations.SerializedName;

import io.realm.annotations.PrimaryKey;
import io.realm.com_quatelin_paymodels_models_DriverRealmProxy;

import java.util.Date;

/**
 * Model containing a driver.
 */
@org.parceler.Parcel(value = org.parceler.Parcel.Serialization.BEAN,
        analyze = { Driver.class},
        implementations = {com_quatelin_paymodels_models_DriverRealmProxy.class})
public class Driver extends io.realm.RealmObject {

    // Filled from the JSON key onBoardDeviceUserName; as the Realm primary key it must be unique
    // across stored Drivers.
    @SerializedName("onBoardDeviceUserName")
    @PrimaryKey
    private Long id;

    @SerializedName("agency")
    private String agencyDesignator;

    // Filled from the id_token key of a JSON response; the three-argument constructor leaves it
    // null.
    @SerializedName("id_token")
    private String authToken;

    private Date loginDate;

    private Date logoutDate;

    private boolean status;

    @SerializedName("driverPassword")
    private String password;

    private boolean isLoggedIn;

    @SerializedName("user_type")
    private String userType;

    private String driverEmail;

    /**
     * default constructor (required)
     */
    public Driver() {
    }

    /**
     * Constructs a new, logged in Driver model.
     *
     * @param agencyDesignator the driver's agency
     * @param id the driver's username
     * @param password the driver's password
     */
    public Driver(String agencyDesignator, Long id, String password) {
        // A Driver built here counts as logged in, with status false and loginDate set to the
        // moment of construction; logoutDate, authToken, userType and driverEmail stay null.
        this.agencyDesignator = agencyDesignator;
        this.id = id;
        this.password = password;
        this.isLoggedIn = true;
        this.status = false;
        this.loginDate = new Date();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAgencyDesignator() {
        return agencyDesignator;
    }

    public void setAgencyDesignator(String agencyDesignator) {
        this.agencyDesignator = agencyDesignator;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public Date getLoginDate() {
        return loginDate;
    }

    public void setLoginDate(Date loginDate) {
        this.loginDate = loginDate;
    }

    public Date getLogoutDate() {
        return logoutDate;
    }

    public void setLogoutDate(Date logoutDate) {
        this.logoutDate = logoutDate;
    }

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        isLoggedIn = loggedIn;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getDriverEmail() {
        return driverEmail;
    }

    public void setDriverEmail(String driverEmail) {
        this.driverEmail = driverEmail;
    }

    @Override
    public String toString() {
        // Lists every field except password; authToken is included.
        return "Driver{" +
                "id=" + id +
                ", agencyDesignator='" + agencyDesignator + '\'' +
                ", authToken='" + authToken + '\'' +
                ", userType='" + userType + '\'' +
                ", loginDate=" + loginDate +
                ", logoutDate=" + logoutDate +
                ", status=" + status +
                ", isLoggedIn=" + isLoggedIn +
                ", driverEmail='" + driverEmail + '\'' +
                '}';
    }
}
