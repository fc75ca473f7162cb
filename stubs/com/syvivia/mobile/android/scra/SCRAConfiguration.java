// Stand-in for the card-reader SDK's SCRAConfiguration: one audio reader configuration of a
// configuration service response, for one phone model and reader type.
package com.syvivia.mobile.android.scra;

import java.util.Vector;

public class SCRAConfiguration {

    public Vector<ConfigParam> ConfigParams = new Vector<ConfigParam>();
    public SCRAConfigurationDeviceInfo DeviceInfo;
    public SCRAConfigurationReaderType ReaderType;
}
