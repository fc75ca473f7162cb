// Stand-in for the card-reader SDK's RequestPayload: the body of a configuration service request.
package com.syvivia.mobile.android.scra;

public class RequestPayload {

    public SCRAConfigurationReaderType ReaderType;
    public SCRAConfigurationDeviceInfo DeviceInfo;
    public String Version;
}
