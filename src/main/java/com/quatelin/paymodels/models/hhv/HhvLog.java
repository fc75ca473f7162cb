/*
 * Realm-stored log entry, keyed by logId, that holds a level string, a message and an error
 * message, and reports a fixed data type through P2pModel. The no-argument constructor leaves
 * every field null, while the four-argument one fills them all at once.
 */
package com.quatelin.paymodels.models.hhv;

import com.quatelin.paymodels.models.P2pModel;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class HhvLog extends RealmObject implements P2pModel {

    /**
     * Returned by getDataType for every instance, whatever the fields hold.
     */
    public static final String DATA_TYPE_LOG = "DATA TYPE LOG";

    /**
     * Candidate values for logLevel; nothing in this class checks that logLevel holds one of them.
     */
    public static final String INFO_MESSAGE = "INFO_MESSAGE";
    public static final String ERROR_MESSAGE = "ERROR_MESSAGE";

    /**
     * Realm primary key, so each stored log needs a distinct logId.
     */
    @PrimaryKey
    public String logId;

    public String logLevel; // INFO or ERROR

    public String message;

    public String errorMessage;

    public HhvLog() {
    }

    public HhvLog(String logId, String logLevel, String message, String errorMessage) {
        this.logId = logId;
        this.logLevel = logLevel;
        this.message = message;
        this.errorMessage = errorMessage;
    }

    public String getId() {
        return logId;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public String getMessage() {
        return message;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setId(String logId) {
        this.logId = logId;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String getDataType() {
        return DATA_TYPE_LOG;
    }
}
