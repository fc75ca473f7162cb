/*
 * Adapts the platform JSON interface onto two helper parsers that the constructor creates once and
 * the object keeps for its lifetime. Configuration parsing goes to the configuration parser, and
 * list parsing and packing go to the list parser. Only access-token responses are decoded here,
 * directly with Gson. No error state is kept here: getLastError reports whatever the list parser
 * recorded, so it reflects list calls rather than configuration parsing.
 */
package com.milalia.eptt.jcommon;

import com.google.gson.Gson;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.OauthAccessToken;
import com.milalia.eptt.core.common.WebserviceFailureResponse;
import com.milalia.eptt.core.common.WebserviceRequest;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.JsonParser;
import com.milalia.eptt.jcommon.lists.ListParser;

public class RealJsonParser implements JsonParser {
    private RealConfigurationParser configParser;
    private ListParser listParser;

    public RealJsonParser() {
        configParser = new RealConfigurationParser();
        listParser = new ListParser();
    }

    @Override
    public WebserviceFailureResponse.Failure parseConfigurationFile(Configuration config, String jsonString) {
        return configParser.parseConfigurationFile(config, jsonString);
    }

    @Override
    public OauthAccessToken parseAccessTokenResponse(String accessTokenResponse) {
        // Stays null for a null response and is set back to null if Gson throws, so callers get
        // null instead of an exception when the JSON is malformed.
        OauthAccessToken accessToken = null;
        if (accessTokenResponse != null) {
            try {
                Gson gson = new Gson();
                accessToken = gson.fromJson(accessTokenResponse, OauthAccessToken.class);
            } catch (Exception e) {
                Debug.exception(e);
                accessToken = null;
            }
        }
        return accessToken;
    }

    @Override
    public List parseListResponse(String response, int type) {
        return listParser.parseListResponse(response, type);
    }

    @Override
    public List parseListFile(String data, int type) {
        return listParser.parseListFile(data, type);
    }

    @Override
    public String packListFile(List list) {
        return listParser.packListFile(list);
    }

    @Override
    public String packListSyncRequest(WebserviceRequest request) {
        // The sync request is packed by the list parser's packWebserviceRequest, the same helper
        // used for list files.
        return listParser.packWebserviceRequest(request);
    }

    @Override
    public WebserviceFailureResponse.Failure getLastError() {
        return listParser.getLastError();
    }

    /**
     * Returns the very instance that parseConfigurationFile delegates to, so anything done through
     * it affects this parser.
     */
    public RealConfigurationParser getConfigurationParser() {
        return configParser;
    }
}
