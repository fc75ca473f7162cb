/*
 * Declares the JSON layer between the core and its web services: lists and list-sync requests are
 * packed into strings, list files, server list replies, configuration and OAuth token replies are
 * parsed into core objects, and getLastError returns a Failure.
 */
package com.milalia.eptt.core.platform;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.OauthAccessToken;
import com.milalia.eptt.core.common.WebserviceFailureResponse;
import com.milalia.eptt.core.common.WebserviceRequest;

public interface JsonParser {
    WebserviceFailureResponse.Failure getLastError();
    String packListFile(com.milalia.eptt.core.common.List newList);
    com.milalia.eptt.core.common.List parseListFile(String data, int type);
    WebserviceFailureResponse.Failure parseConfigurationFile(Configuration config, String jsonString);
    OauthAccessToken parseAccessTokenResponse(String accessTokenResponse);
    /**
     * defaultType is used where the server text gives no type of its own.
     */
    com.milalia.eptt.core.common.List parseListResponse(String listFromServer, int defaultType);
    String packListSyncRequest(WebserviceRequest request);

}
