package com.quatelin.paymodels.models;

/**
 * Error notice for a peer-to-peer Message. Only its data type is sent.
 */
public class ErrorMessage implements P2pModel {

    public static final String DATA_TYPE_ERROR = "DATA_TYPE_ERROR";

    @Override
    public String getDataType() {
        return DATA_TYPE_ERROR;
    }
}
