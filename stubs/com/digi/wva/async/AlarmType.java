// Stand-in for the Digi WVA library's com.digi.wva.async.AlarmType: the kind of vehicle data alarm
// set on the gateway. Its lower-case name is the alarm type the gateway's web service takes.
package com.digi.wva.async;

public enum AlarmType {
    ABOVE
}
