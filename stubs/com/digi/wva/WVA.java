// Stand-in for the Digi WVA library's com.digi.wva.WVA: a plain client of the vehicle gateway's web
// services. Requests go over HTTP(S) to the host it is given (paths under /ws/, JSON bodies, basic
// auth); answers reach the WvaCallback on the client's own worker thread. The event channel is a
// TCP connection to the host whose state is reported to the EventChannelStateListener.
package com.digi.wva;

import com.digi.wva.async.AlarmType;
import com.digi.wva.async.EventChannelStateListener;
import com.digi.wva.async.VehicleDataResponse;
import com.digi.wva.async.WvaCallback;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class WVA {

    private static final int TIMEOUT_MS = 10000;

    /** Sockets that trust the loopback gateway stand-in's own certificate (see VehicleGateway); null: the platform's trust. */
    static volatile SSLSocketFactory trustedSockets;

    private final String host;
    private String authorization;
    private boolean secure;
    private EventChannelStateListener stateListener;
    private Socket eventSocket;
    private Thread eventReader;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, "WVA-requests");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * @param host the gateway's address, optionally followed by ":port" for its web services
     */
    public WVA(String host) {
        this.host = host;
    }

    public WVA useBasicAuth(String user, String password) {
        String pair = user + ":" + password;
        authorization = "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    public WVA useSecureHttp(boolean secure) {
        this.secure = secure;
        return this;
    }

    /** Reads the current value of a vehicle data endpoint, e.g. EngineSpeed or TotalDistance. */
    public void fetchVehicleData(final String endpoint, final WvaCallback<VehicleDataResponse> callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject answer = new JSONObject(request("GET", "vehicle/data/" + endpoint, null));
                    double value = answer.getJSONObject(endpoint).getDouble("value");
                    callback.onResponse(null, new VehicleDataResponse(value));
                } catch (IOException | JSONException e) {
                    callback.onResponse(e, null);
                }
            }
        });
    }

    /** Asks the gateway to push the endpoint's value on the event channel every interval seconds. */
    public void subscribeToVehicleData(String endpoint, int interval, WvaCallback<Void> callback) {
        try {
            JSONObject subscription = new JSONObject();
            subscription.put("uri", "vehicle/data/" + endpoint);
            subscription.put("buffer", "queue");
            subscription.put("interval", interval);
            put("subscriptions/" + endpoint + "~sub", new JSONObject().put("subscription", subscription), callback);
        } catch (JSONException e) {
            callback.onResponse(e, null);
        }
    }

    /** Ends the gateway's push of the endpoint's value on the event channel. */
    public void removeVehicleDataListener(final String endpoint) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    request("DELETE", "subscriptions/" + endpoint + "~sub", null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** Sets an alarm on the gateway, raised at most every interval seconds. */
    public void createVehicleDataAlarm(String endpoint, AlarmType type, float threshold, int interval,
                                       WvaCallback<Void> callback) {
        try {
            String typeName = type.name().toLowerCase(Locale.US);
            JSONObject alarm = new JSONObject();
            alarm.put("uri", "vehicle/data/" + endpoint);
            alarm.put("buffer", "queue");
            alarm.put("type", typeName);
            alarm.put("threshold", (double) threshold);
            alarm.put("interval", interval);
            put("alarms/" + endpoint + "~" + typeName, new JSONObject().put("alarm", alarm), callback);
        } catch (JSONException e) {
            callback.onResponse(e, null);
        }
    }

    /** Writes one configuration section of the gateway, e.g. "http". */
    public void configure(String configPath, JSONObject values, WvaCallback<Void> callback) {
        try {
            put("config/" + configPath, new JSONObject().put(configPath, values), callback);
        } catch (JSONException e) {
            callback.onResponse(e, null);
        }
    }

    /** Sets the gateway's clock; the callback gets the time that was sent. */
    public void setTime(final DateTime time, final WvaCallback<DateTime> callback) {
        final String utc = time.withZone(DateTimeZone.UTC).toString(ISODateTimeFormat.dateTimeNoMillis());
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    request("PUT", "hw/time", new JSONObject().put("time", utc).toString());
                    callback.onResponse(null, time);
                } catch (IOException | JSONException e) {
                    callback.onResponse(e, null);
                }
            }
        });
    }

    public void setEventChannelStateListener(EventChannelStateListener listener) {
        stateListener = listener;
    }

    /**
     * Connects the event channel on the given TCP port in the background. The events the gateway
     * pushes are read and dropped, as no vehicle data listener takes them; the listener hears of
     * the connection, its failure, errors and a close by the gateway.
     */
    public synchronized void connectEventChannel(final int port) {
        final Socket socket = new Socket();
        eventSocket = socket;
        eventReader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    socket.connect(new InetSocketAddress(hostName(), port), TIMEOUT_MS);
                } catch (IOException e) {
                    if (stateListener != null) {
                        stateListener.onFailedConnection(WVA.this, port);
                    }
                    return;
                }
                if (stateListener != null) {
                    stateListener.onConnected(WVA.this);
                }
                try {
                    BufferedReader events = new BufferedReader(
                            new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    while (events.readLine() != null) {
                        // events are read to keep the channel flowing; nothing here consumes them
                    }
                    if (!socket.isClosed() && stateListener != null) {
                        stateListener.onRemoteClose(WVA.this, port);
                    }
                } catch (IOException e) {
                    if (!socket.isClosed() && stateListener != null) {
                        stateListener.onError(WVA.this, e);
                    }
                } finally {
                    closeQuietly(socket);
                }
            }
        }, "WVA-events");
        eventReader.setDaemon(true);
        eventReader.start();
    }

    /**
     * Closes the event channel; a close made here is not reported to the listener.
     *
     * @param waitForStop wait until the channel's reading thread has ended (ignored when called on
     *                    that thread, e.g. from a listener)
     */
    public void disconnectEventChannel(boolean waitForStop) {
        Socket socket;
        Thread reader;
        synchronized (this) {
            socket = eventSocket;
            reader = eventReader;
            eventSocket = null;
            eventReader = null;
        }
        if (socket != null) {
            closeQuietly(socket);
        }
        if (waitForStop && reader != null && reader != Thread.currentThread()) {
            try {
                reader.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void put(final String path, final JSONObject body, final WvaCallback<Void> callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    request("PUT", path, body.toString());
                    callback.onResponse(null, null);
                } catch (IOException e) {
                    callback.onResponse(e, null);
                }
            }
        });
    }

    /** Sends one request to the gateway's web services and returns the answer's body. */
    private String request(String method, String path, String body) throws IOException {
        URL url = new URL((secure ? "https" : "http") + "://" + host + "/ws/" + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (connection instanceof HttpsURLConnection && trustedSockets != null) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(trustedSockets);
        }
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException(method + " /ws/" + path + " answered " + status + " "
                        + connection.getResponseMessage());
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    answer.write(buffer, 0, read);
                }
                return new String(answer.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** The host without the web services port, for the event channel. */
    private String hostName() {
        int colon = host.indexOf(':');
        return colon < 0 ? host : host.substring(0, colon);
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // the socket is being dropped either way
        }
    }
}
