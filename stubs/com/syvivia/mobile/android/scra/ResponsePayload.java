// Stand-in for the card-reader SDK's ResponsePayload: the body of a configuration service response.
package com.syvivia.mobile.android.scra;

public class ResponsePayload {

    public ArrayOfSCRAConfiguration SCRAConfigurations;
    public StatusCode StatusCode;
    public String Version;
}
