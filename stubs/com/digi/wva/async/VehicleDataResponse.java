// Stand-in for the Digi WVA library's com.digi.wva.async.VehicleDataResponse: one vehicle data
// value read from the gateway.
package com.digi.wva.async;

public class VehicleDataResponse {

    private final double value;

    public VehicleDataResponse(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }
}
