/*
 * Builds the envelope for each peer-to-peer exchange: a message type, an optional payload, a
 * token, a data type naming the payload, and a version name. Only the static factories can create
 * one, since the constructor is private. Model payloads are turned into JSON with the shared Gson
 * instance from GsonProvider, and their data type comes from the model itself.
 */
package com.quatelin.paymodels.models;

import com.quatelin.paymodels.GsonProvider;

import java.util.List;
import java.util.UUID;

import lombok.Getter;

/**
 * Generic peer-to-peer message
 */
@Getter
public class Message {

    public static final String MESSAGE_TYPE_ENCRYPTION_KEY = "MESSAGE_TYPE_ENCRYPTION_KEY";
    public static final String MESSAGE_TYPE_ACKNOWLEDGEMENT = "MESSAGE_TYPE_ACKNOWLEDGEMENT";
    public static final String MESSAGE_TYPE_PING = "MESSAGE_TYPE_PING";
    public static final String MESSAGE_TYPE_ERROR = "MESSAGE_TYPE_ERROR";
    public static final String MESSAGE_TYPE_DISCONNECT = "MESSAGE_TYPE_DISCONNECT";
    public static final String MESSAGE_TYPE_DATA = "MESSAGE_TYPE_DATA";
    public static final String MESSAGE_TYPE_NO_SHOW = "MESSAGE_TYPE_NO_SHOW";
    public static final String MESSAGE_TYPE_CANCELLED = "MESSAGE_TYPE_CANCELLED";


    public static final String DATA_TYPE_NULL = "DATA_TYPE_NULL";
    /**
     * Appended to a model's data type to mark a JSON array, so a list of LogMessage objects is
     * tagged DATA_TYPE_LOG_MESSAGE_ARRAY.
     */
    public static final String DATA_ARRAY = "_ARRAY";


    private String messageType;
    private String data;
    private String token;
    private String dataType;
    private String versionName;

    public static Message encryptionKeyMessage(String salt, String token){
        return new Message(MESSAGE_TYPE_ENCRYPTION_KEY, salt, token, DATA_TYPE_NULL);
    }

    public static Message errorMessage(ErrorMessage errorMessage, String token){
        // data stays null; only the ErrorMessage's data type is carried.
        return new Message(MESSAGE_TYPE_ERROR, null, token, errorMessage.getDataType());
    }

    public static Message pingMessage(PingMsg pingMsg, String token){
        return new Message(MESSAGE_TYPE_PING, GsonProvider.getGson().toJson(pingMsg), token, pingMsg.getDataType());
    }

    public static Message acknowledgmentMessage(String token){
        return new Message(MESSAGE_TYPE_ACKNOWLEDGEMENT, null, token, DATA_TYPE_NULL);
    }

    public static Message disconnectMessage(String token){
        return new Message(MESSAGE_TYPE_DISCONNECT, null, token, DATA_TYPE_NULL);
    }

    public static Message modelMessage(P2pModel model){
        return new Message(MESSAGE_TYPE_DATA, GsonProvider.getGson().toJson(model), null, model.getDataType());
    }

    public static Message modelArrayMessage(List<? extends P2pModel> models){
        // An empty list is tagged DATA_TYPE_NULL since there is no first element to take a type
        // from; otherwise the first element's type plus _ARRAY labels the whole list.
        return new Message(MESSAGE_TYPE_DATA, GsonProvider.getGson().toJson(models), null, models.size() == 0? DATA_TYPE_NULL : models.get(0).getDataType() + DATA_ARRAY);
    }

    /**
     * @param rideReference the ride reference sent as data
     * @return Message with rideReference as the data and dataType field set to DATA_TYPE_NULL
     */
    public static Message noShowMessage(int rideReference){
        return new Message(MESSAGE_TYPE_NO_SHOW, Integer.toString(rideReference), null, DATA_TYPE_NULL);
    }

    /**
     *
     * @return Message indicating cancellation
     */
    public static Message cancelledMessage(String token){
        return new Message(MESSAGE_TYPE_CANCELLED, null, token, DATA_TYPE_NULL);
    }

    private Message(String messageType, String data, String token, String dataType){
        this.messageType = messageType;
        this.data = data;
        this.dataType = dataType;
        // A supplied token is kept as is; null becomes a random UUID string, so every Message has
        // a non-null token.
        this.token =  token != null ? token : UUID.randomUUID().toString();
        this.versionName = "1.5.2";
    }
}
