package com.milalia.eptt.core.common;

/**
 * The reply of an OAuth 2.0 token endpoint. The field names are the JSON member names.
 */
public final class OauthAccessToken {

    public String access_token;
    public String token_type;
    public int expires_in;
    public String refresh_token;
    public String scope;

    public final String toString() {
        return "OauthAccessToken type=" + token_type + " expires_in=" + expires_in + " scope=" + scope;
    }
}
