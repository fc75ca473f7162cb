// Stand-in for the card-reader SDK's ProcessMessageRequest: a request to the configuration service.
package com.syvivia.mobile.android.scra;

public class ProcessMessageRequest {

    public RequestPayload Payload;
}
