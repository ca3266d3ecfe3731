/*
 * An Apache socket factory that takes its sockets from a caller's SSL context by handing that
 * context to RaveSSLSocketFactory and adding nothing of its own.
 */
package co.midalor.bigfishscenepack.susi;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import co.midalor.sdk.internal.net.RaveSSLSocketFactory;

/**
 * Apache socket factory whose sockets come from the given SSL context.
 */
public class SusiSSLSocketFactory extends RaveSSLSocketFactory {

    /**
     * This constructor only passes the context to the superclass; callers must handle each checked
     * exception it declares.
     */
    public SusiSSLSocketFactory(SSLContext sslContext) throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
        super(sslContext);
    }
}
