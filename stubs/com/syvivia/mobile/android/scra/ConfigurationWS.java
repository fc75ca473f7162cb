// Stand-in for the card-reader SDK's ConfigurationWS: the client of the maker's web service that
// hands out audio reader configurations per phone model. That service is not part of this build,
// so every call answers with an "Error:" text, which the SDK turns into an MTSCRAException.
package com.syvivia.mobile.android.scra;

public class ConfigurationWS {

    private static final String UNAVAILABLE = "Error: no audio reader configuration service at ";

    /** Would fill response from the service at address; answers "OK" on success. */
    public String getConfiguration(String user, String password, String address, ProcessMessageRequest request,
                                   ProcessMessageResponse response, int timeout) {
        return UNAVAILABLE + address;
    }

    /** Would return the service's configuration XML for the request. */
    public String getConfigurationXML(String user, String password, String address, ProcessMessageRequest request,
                                      ProcessMessageResponse response, int timeout) {
        return UNAVAILABLE + address;
    }

    /** Would parse a configuration XML received from the service into response. */
    public String setConfigurationResponse(String xml, ProcessMessageResponse response) {
        return "Error: no audio reader configuration service to read this XML";
    }
}
