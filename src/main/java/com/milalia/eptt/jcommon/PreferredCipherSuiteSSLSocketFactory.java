/*
 * Wraps another SSL socket factory and reorders the enabled cipher suites on every socket it
 * creates so that the listed ECDHE suites come first. Each createSocket overload lets the delegate
 * build the socket, then passes it through configure. The cipher-suite queries simply forward to
 * the delegate. configureCipher installs the wrapper on an https connection and does nothing if
 * one is already installed.
 */
package com.milalia.eptt.jcommon;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * An SSLSocketFactory that wraps another one and orders the enabled cipher suites of every socket
 * it makes so that the preferred suites come first. Suites the socket does not support are left
 * out; all other enabled suites follow in their original order.
 */
public class PreferredCipherSuiteSSLSocketFactory extends SSLSocketFactory {

    /**
     * Array order is the priority order. GCM suites come before CBC, and within each group 256-bit
     * comes before 128-bit and ECDSA before RSA.
     */
    private static final String[] PREFERRED_CIPHER_SUITES = {
            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
            "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
            "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
            "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
    };

    private final SSLSocketFactory delegate;

    public PreferredCipherSuiteSSLSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * Installs the factory on an https connection, wrapping the factory it already has.
     */
    public static void configureCipher(HttpsURLConnection connection) {
        SSLSocketFactory current = connection.getSSLSocketFactory();
        // Returning early keeps repeated calls from stacking wrappers around wrappers.
        if (current instanceof PreferredCipherSuiteSSLSocketFactory) {
            return;
        }
        connection.setSSLSocketFactory(new PreferredCipherSuiteSSLSocketFactory(current));
    }

    private Socket configure(Socket socket) {
        // Sockets that are not SSLSocket are returned untouched.
        if (socket instanceof SSLSocket) {
            SSLSocket ssl = (SSLSocket) socket;
            List<String> supported = Arrays.asList(ssl.getSupportedCipherSuites());
            List<String> ordered = new ArrayList<String>();
            for (String suite : PREFERRED_CIPHER_SUITES) {
                // Preferred suites are checked against the supported list, not the enabled one, so
                // a supported but disabled preferred suite becomes enabled. Example: supported
                // {A,B,C}, enabled {C,B}, preferred [B,A] gives [B,A,C].
                if (supported.contains(suite)) {
                    ordered.add(suite);
                }
            }
            for (String suite : ssl.getEnabledCipherSuites()) {
                // The contains check skips enabled suites already added from the preferred list,
                // so no suite appears twice.
                if (!ordered.contains(suite)) {
                    ordered.add(suite);
                }
            }
            ssl.setEnabledCipherSuites(ordered.toArray(new String[ordered.size()]));
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // These lists come from the delegate and are not reordered; only created sockets are.
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // This overload layers SSL over the existing socket s; autoClose decides whether closing
        // the SSL socket closes s.
        return configure(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return configure(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return configure(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return configure(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return configure(delegate.createSocket(address, port, localAddress, localPort));
    }
}
