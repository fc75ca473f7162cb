package com.milalia.eptt.core.common;

/**
 * The delivery counts of one sent message, as a status list reports them.
 */
public final class MessageStatusMetaData {

    public int mid;
    public int total;
    public int received;
    public int opened;

    public MessageStatusMetaData() {
    }

    public final String toString() {
        return "MID: " + mid + " : " + total + " : " + received + " : " + opened;
    }
}
