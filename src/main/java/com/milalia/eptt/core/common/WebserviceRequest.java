package com.milalia.eptt.core.common;

import java.util.Hashtable;

/**
 * Represents one outstanding web service request to the web service.
 **/
public final class WebserviceRequest {
    private static final String HEADER_ACCEPT = "ACCEPT";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    /**
     * The same media type goes in both the Accept and Content-Type headers.
     */
    private static final String REQUEST_MEDIA_TYPE = "application/eschat-client-webservice-v2";

    public static final class Request {
        public String type;
        public int id;
    }

    public static final class Authenticator {
        public String nonce;
    }

    public Authenticator auth;
    public Request data;

    /**
     * Construct a WebserviceRequest containing the passed in type, id, and given
     * authenticator.
     * @param type - service type.
     * @param id - unique request id.
     * @param authenticator - nonce sent as the request authenticator.
     */
    public WebserviceRequest(String type, int id, String authenticator) {
        // After construction, auth and data are never null. Only their fields take the arguments,
        // and any of those may be null.
        auth = new Authenticator();
        data = new Request();
        data.type = type;
        data.id = id;
        auth.nonce = authenticator;
    }

    /**
     * Return the mandatory headers that all web service requests must contain.
     * @return The HTTP headers for a web service request.
     */
    public static Hashtable getHeaders() {
        // Builds a new table on each call, so a caller may add headers without affecting other
        // requests. The capacity of 1 is only a hint, and the table grows to hold both entries.
        Hashtable hashtable = new Hashtable(1);
        hashtable.put(HEADER_ACCEPT, REQUEST_MEDIA_TYPE);
        hashtable.put(HEADER_CONTENT_TYPE, REQUEST_MEDIA_TYPE);
        return hashtable;
    }
}
