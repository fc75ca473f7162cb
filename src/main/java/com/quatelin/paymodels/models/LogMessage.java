/*
 * Carries one log entry, a level and a text, as a Realm object that can be sent peer to peer
 * through P2pModel. Lombok adds getters for both fields, and getDataType returns
 * DATA_TYPE_LOG_MESSAGE, which Message.modelMessage copies into the envelope.
 */
package com.quatelin.paymodels.models;

import androidx.annotation.StringDef;

import io.realm.RealmObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import lombok.Getter;

@Getter
public class LogMessage extends RealmObject implements P2pModel {

    /**
     * SOURCE retention means only lint checks the level against the three constants; nothing
     * checks it at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({LOG_LEVEL_INFO, LOG_LEVEL_ERROR, LOG_LEVEL_WARN})
    public @interface LogLevel {}

    public static final String DATA_TYPE_LOG_MESSAGE = "DATA_TYPE_LOG_MESSAGE";

    public static final String LOG_LEVEL_INFO = "LOG_LEVEL_INFO";
    public static final String LOG_LEVEL_ERROR = "LOG_LEVEL_ERROR";
    public static final String LOG_LEVEL_WARN = "LOG_LEVEL_WARN";

    private @LogLevel String level;
    private String message;


    /**
     * Required default constructor
     */

    public LogMessage() {}

    public LogMessage(@LogLevel String level, String message) {
        this.level = level;
        this.message = message;
    }

    @Override
    public String getDataType() {
        return DATA_TYPE_LOG_MESSAGE;
    }
}
