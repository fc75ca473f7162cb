/*
 * Holds the web service's reply to a rejected request: an authenticator plus a Failure. The
 * Failure carries a code and optional Details naming the offending parameter and its value.
 */
package com.milalia.eptt.core.common;

/**
 * Represent a web service response to an invalid request.
 **/
public final class WebserviceFailureResponse {

    public WebserviceRequest.Authenticator auth;
    public Failure failure;

    /**
     * Request problems use low codes and FAILURE_OTHER is the catch-all. FAILURE_NONE lies outside
     * that set, so it can mean "no failure".
     */
    public static final int FAILURE_BAD_REQUEST_OBJECT = 0x0000;
    public static final int FAILURE_BAD_REQUEST_PARAM = 0x0001;
    public static final int FAILURE_OTHER = 0x7FFF;
    public static final int FAILURE_NONE = 0xFFFF;

    public static final class Details {
        public String param;
        public String value;

        public Details() { }

        public Details(String param, String value) {
            this.param = param;
            this.value = value;
        }
    }

    public static final class Failure {
        /**
         * A new Failure starts as "no failure" with null details, the same state that reset
         * restores.
         */
        public int code = FAILURE_NONE;
        public Details details;

        public final void reset() {
            code = FAILURE_NONE;
            details = null;
        }

        /**
         * Replaces both fields together. Passing null details is allowed and leaves the failure
         * without a parameter.
         */
        public final void set(int code, Details details) {
            this.code = code;
            this.details = details;
        }
    }
}
