// Stand-in for the vehicle gateway device the WVA client talks to: a loopback HTTPS server answering
// the web-service calls the client makes (/ws/vehicle/data/<name> with the values it is set to;
// subscriptions, alarms, config and time are accepted) and the TCP event channel on port 5000,
// which it holds open. Its certificate is made when it starts and is trusted by the WVA client
// stand-in only.
package com.digi.wva;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

@SuppressWarnings("deprecation")
public class VehicleGateway {

    public static final int EVENT_CHANNEL_PORT = 5000;

    private final Map<String, Double> values = new ConcurrentHashMap<String, Double>();
    private final List<Socket> eventClients = new ArrayList<Socket>();
    private final HttpsServer web;
    private final ServerSocket events;

    /** Starts the gateway on 127.0.0.1: web services on a free port, the event channel on 5000. */
    public VehicleGateway() throws Exception {
        this(0);
    }

    /** Starts the gateway on 127.0.0.1: web services on the given port (443 is the client's default), the event channel on 5000. */
    public VehicleGateway(int webPort) throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        SSLContext[] contexts = makeContexts();
        web = HttpsServer.create(new InetSocketAddress(loopback, webPort), 0);
        web.setHttpsConfigurator(new HttpsConfigurator(contexts[0]));
        web.createContext("/ws/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        web.start();
        events = new ServerSocket(EVENT_CHANNEL_PORT, 5, loopback);
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptEvents();
            }
        }, "gateway-events");
        acceptor.setDaemon(true);
        acceptor.start();
        WVA.trustedSockets = contexts[1].getSocketFactory();
    }

    /** The address to give the client: "127.0.0.1", or "127.0.0.1:port" off the default port. */
    public String address() {
        int port = web.getAddress().getPort();
        return port == 443 ? "127.0.0.1" : "127.0.0.1:" + port;
    }

    /** Sets the value the gateway reports for a vehicle data endpoint, e.g. TotalDistance. */
    public void set(String endpoint, double value) {
        values.put(endpoint, value);
    }

    public void stop() {
        web.stop(0);
        try {
            events.close();
            synchronized (eventClients) {
                for (Socket s : eventClients) {
                    s.close();
                }
            }
        } catch (IOException e) {
            // closing anyway
        }
        WVA.trustedSockets = null;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/ws/".length());
        String method = exchange.getRequestMethod();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        InputStream in = exchange.getRequestBody();
        while (in.read() != -1) {
            // the request's body is taken and not kept
        }
        int status = 200;
        String body = null;
        if (auth == null || !auth.startsWith("Basic ")) {
            status = 401;
        } else if ("GET".equals(method) && path.startsWith("vehicle/data/")) {
            String endpoint = path.substring("vehicle/data/".length());
            // Values come only from set() and stay fixed until set again, whereas a real gateway
            // reports live vehicle readings; an endpoint never set answers 404 here.
            Double value = values.get(endpoint);
            if (value == null) {
                status = 404;
            } else {
                try {
                    JSONObject data = new JSONObject().put("value", value.doubleValue())
                            .put("timestamp", new org.joda.time.DateTime().toString());
                    body = new JSONObject().put(endpoint, data).toString();
                } catch (org.json.JSONException e) {
                    status = 500;
                }
            }
        } else if (!"PUT".equals(method) && !"DELETE".equals(method)) {
            status = 405;
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private void acceptEvents() {
        while (!events.isClosed()) {
            try {
                Socket client = events.accept();
                synchronized (eventClients) {
                    // Connections are only kept so that stop() can close them; nothing is ever
                    // written to them, so the event channel stays silent.
                    eventClients.add(client);
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    /** A self-signed certificate for 127.0.0.1: the server's context and a client context trusting only it. */
    private static SSLContext[] makeContexts() throws Exception {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Principal name = new X500Principal("CN=127.0.0.1");
        X509V3CertificateGenerator certs = new X509V3CertificateGenerator();
        certs.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
        certs.setIssuerDN(name);
        certs.setSubjectDN(name);
        certs.setNotBefore(new Date(System.currentTimeMillis() - 60000L));
        certs.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        certs.setPublicKey(pair.getPublic());
        certs.setSignatureAlgorithm("SHA256WithRSAEncryption");
        certs.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        X509Certificate cert = certs.generate(pair.getPrivate(), "BC");
        char[] password = "gateway".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("gateway", pair.getPrivate(), password, new Certificate[] {cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(kmf.getKeyManagers(), null, null);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("gateway", cert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, tmf.getTrustManagers(), null);
        return new SSLContext[] {server, client};
    }
}
