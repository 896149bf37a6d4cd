/*
 * SSLSocketFactory that delegates every call to a TLS factory built over the platform's default
 * trust managers. On each socket it creates, it enables all protocols the socket supports. Cipher
 * suites are passed through unchanged; only createSocket results are altered.
 */
package app.ebook.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * For old Android versions, whose sockets leave TLS 1.1 and 1.2 off: a factory over the system's
 * trusted certificates that turns on every protocol the socket supports.
 */
public class LenientSslSocketFactory extends SSLSocketFactory {

    public final SSLSocketFactory factory;

    public LenientSslSocketFactory() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the trust manager factory load the system's default certificate
        // store.
        trust.init((KeyStore) null);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers and a null random source mean no client certificate and the default
        // SecureRandom.
        context.init(null, trust.getTrustManagers(), null);
        factory = context.getSocketFactory();
    }

    public final Socket enableProtocols(Socket socket) {
        // Sockets that are not SSLSockets are returned untouched. The protocols are set before the
        // socket is handed out, so they apply to its first handshake.
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(((SSLSocket) socket).getSupportedProtocols());
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // This layered form wraps an existing connected socket; host and port name the peer, and
        // autoClose closes the underlying socket along with this one.
        return enableProtocols(factory.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableProtocols(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableProtocols(factory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableProtocols(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableProtocols(factory.createSocket(address, port, localAddress, localPort));
    }
}
