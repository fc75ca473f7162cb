package com.quatelin.paymodels.models;

/**
 * A model that travels in a peer-to-peer Message. The data type tags the JSON so the receiver
 * knows which model to rebuild.
 */
public interface P2pModel {

    String getDataType();
}
