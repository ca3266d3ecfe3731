package co.midalor.sdk.internal.net;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Apache socket factory whose sockets come from the given SSL context.
 */
public class RaveSSLSocketFactory extends SSLSocketFactory {

    private final SSLContext mSslContext;

    public RaveSSLSocketFactory(SSLContext sslContext) throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
        // The null key store only satisfies the Apache constructor; the overridden methods below
        // take their sockets from mSslContext instead.
        super((KeyStore) null);
        mSslContext = sslContext;
    }

    @Override
    public Socket createSocket() throws IOException {
        return mSslContext.getSocketFactory().createSocket();
    }

    /**
     * Checks the host name with the verifier set on this factory, as the Apache factory does.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket sslSocket = (SSLSocket) mSslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        // A host mismatch throws IOException here, so a layered socket for the wrong host is never
        // returned from this method.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }
}
