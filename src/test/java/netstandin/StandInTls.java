/*
 * Loads one PKCS12 key store from the test classpath and builds two TLS contexts from it, each
 * created on first use and cached. The server context holds the key and certificate that the test
 * servers present. The client context trusts that same certificate and is installed as the default
 * socket factory for every HttpsURLConnection in the process.
 */
package netstandin;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The stand-in servers' certificate (a self-signed key for 127.0.0.1 in the test resources): the
 * servers present it, and the tests that use them trust it for their HTTPS connections.
 */
public final class StandInTls {
    private static SSLContext server;
    private static SSLContext client;

    private StandInTls() {
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = StandInTls.class.getResourceAsStream("/net/standin.p12")) {
            store.load(in, "standin".toCharArray());
        }
        return store;
    }

    /** The server side: the key and certificate. */
    public static synchronized SSLContext serverContext() throws Exception {
        // Both methods are synchronized, so tests running in parallel build each context once and
        // share it.
        if (server == null) {
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore(), "standin".toCharArray());
            server = SSLContext.getInstance("TLS");
            // The server needs no trust managers, and a null random source uses the default one.
            server.init(keys.getKeyManagers(), null, null);
        }
        return server;
    }

    /** Makes this run's HTTPS connections trust the stand-ins' certificate. */
    public static synchronized void trust() throws Exception {
        if (client == null) {
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keyStore());
            client = SSLContext.getInstance("TLS");
            client.init(null, trust.getTrustManagers(), null);
        }
        // The default factory is set on every call, not only when the context is built, so a test
        // that replaced it in between gets it back.
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
    }
}
