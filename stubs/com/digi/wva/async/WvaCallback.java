// Stand-in for the Digi WVA library's com.digi.wva.async.WvaCallback: receives the outcome of one
// request to the gateway, either an error or the response.
package com.digi.wva.async;

public abstract class WvaCallback<T> {

    public abstract void onResponse(Throwable error, T response);
}
