// Stand-in for the card-reader SDK's SCRAConfigurationDeviceInfo: the phone's description sent to
// the configuration service, as numbered properties (e.g. 3 = platform, 5 = model).
package com.syvivia.mobile.android.scra;

import java.util.HashMap;
import java.util.Map;

public class SCRAConfigurationDeviceInfo {

    private final Map<Integer, Object> properties = new HashMap<Integer, Object>();

    public void setProperty(int index, Object value) {
        properties.put(index, value);
    }

    public Object getProperty(int index) {
        return properties.get(index);
    }
}
