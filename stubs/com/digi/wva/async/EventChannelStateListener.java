// Stand-in for the Digi WVA library's com.digi.wva.async.EventChannelStateListener: told how the
// TCP event channel to the gateway fares.
package com.digi.wva.async;

import com.digi.wva.WVA;

import java.io.IOException;

public abstract class EventChannelStateListener {

    public abstract void onConnected(WVA device);

    public abstract void onError(WVA device, IOException error);

    public abstract void onRemoteClose(WVA device, int port);

    public abstract void onFailedConnection(WVA device, int port);

    /**
     * Opens the event channel of device on port again once millis have passed.
     */
    public void reconnectAfter(final WVA device, final long millis, final int port) {
        Thread reconnect = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    return;
                }
                device.connectEventChannel(port);
            }
        }, "WVA-reconnect");
        reconnect.setDaemon(true);
        reconnect.start();
    }
}
