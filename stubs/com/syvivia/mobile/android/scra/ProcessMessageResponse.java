// Stand-in for the card-reader SDK's ProcessMessageResponse: a response of the configuration
// service.
package com.syvivia.mobile.android.scra;

public class ProcessMessageResponse {

    public ResponsePayload Payload;
}
