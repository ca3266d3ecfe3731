/*
 * Runs API requests described by a Bundle against a server chosen by ServerType, using one shared
 * Apache HTTP client. processRequest picks the server type and timeout, then executeRequest asks
 * the registered AbsServer to build the HTTP request and parse the response back into the bundle,
 * retrying on unknown-host failures. Exceptions during execution are stored in the bundle under
 * "RESULT_PARAM" as an ErrorEntity instead of being thrown. addServerType must be called for a
 * type before requests of that type can reach a server.
 */
package co.midalor.sdk.internal.net;

import android.os.Bundle;
import android.text.TextUtils;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.me.pojo.FacebookErrorEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.ErrorEntity;
import co.midalor.sdk.internal.net.servers.AbsServer;
import co.midalor.sdk.internal.util.GGTextUtils;
import co.midalor.util.logger.RaveLog;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * This class can be used for processing API server requests.
 */
class RestProcessor {

   /**
    * The maximum number of times to retry if there is an unknown host error
    */
   public final static int MAX_UNKNOWN_HOST_RETRIES = 15;

   public final static String TAG_SIG = "SIG";

   public static final ServerType DEFAULT_SERVER_TYPE = ServerType.RAVE;

   protected static final int DEF_TIMEOUT = 30000;
   private static final String SIG_PATTERN = "%s\n%d\n%s\n%s";
   private static final String USER_AGENT_PPATTERN = "MidaLor/%s;Android/%s;Density/%s;Config/%s;Device/%s;Manufacturer/%s;ScreenWidth/%d;ScreenHeight/%d;";
   public final static String TAG = "RestProcessor";

   /**
    * Buffers the response body so it can be logged here and still be read by the server's parser;
    * the returned response carries only the original status line and the buffered body, not the
    * original headers.
    */
   private final ResponseHandler<HttpResponse> mResponseHandler = new ResponseHandler<HttpResponse>() {

      public HttpResponse handleResponse(HttpResponse response) throws ClientProtocolException,
         IOException {
         int code = response.getStatusLine().getStatusCode();
         BufferedHttpEntity bodyContent = response.getEntity() == null ? null
            : new BufferedHttpEntity(response.getEntity());
         String body = bodyContent == null ? null : EntityUtils.toString(bodyContent);
         RaveLog.d(TAG, "response code:" + code);
         if (TextUtils.isEmpty(body) == false) {
            GGTextUtils.print(TAG, "response", body);
         }
         HttpResponse result = new BasicHttpResponse(response.getStatusLine());
         result.setEntity(bodyContent);
         return result;
      }
   };

   private Map<ServerType, AbsServer> mServersMap;

   /**
    * Creates the map on first use; a null server is ignored, and a second server for the same type
    * replaces the first.
    */
   public void addServerType(ServerType type, AbsServer server) {
      if (mServersMap == null) {
         mServersMap = new HashMap<ServerType, AbsServer>(ServerType.values().length);
      }

      if (server != null) {
         mServersMap.put(type, server);
      }
   }

   public Bundle processRequest(Bundle request) {
      Bundle result = null;
      if (request == null) {
         return result;
      }

      // Example: a bundle with no SERVER_TYPE and a TIMEOUT of 0 runs against RAVE with a 30000 ms
      // timeout.
      ServerType type = (ServerType) request.getSerializable("SERVER_TYPE");
      type = type == null ? DEFAULT_SERVER_TYPE : type;
      int timeout = request.getInt("TIMEOUT", DEF_TIMEOUT);
      timeout = timeout < 1 ? DEF_TIMEOUT : timeout;

      result = executeRequest(type, request, timeout);

      return result;
   }

   private Bundle executeRequest(ServerType type, Bundle bundle, int timeout) {
      Bundle result = null;
      int retryCount = 0;
      boolean fullyRetried = false;
      result = bundle;
      try {

         final DefaultHttpClient httpclient = HttpClientFactory.getThreadSafeClient(timeout);
         // If addServerType was never called the map is still null; the resulting exception is
         // caught by the outer handler and recorded as a network error.
         final AbsServer server = mServersMap.containsKey(type) ? mServersMap.get(type) : null;

         // With no server registered for the type, the bundle comes back unchanged and no error is
         // added.
         if (server == null) {
            return bundle;
         }

         final HttpRequestBase httpRequest = server.getRequestMethod(bundle);

         do {
            try {
               // execute the request and get response from server
               final HttpResponse response = httpclient.execute(httpRequest, mResponseHandler);

               // parse response from server and put response data into bundle
               result = server.parseResponse(result, response);
               fullyRetried = true;
            } catch (UnknownHostException e) {
               // Allows up to MAX_UNKNOWN_HOST_RETRIES attempts in all: after the 15th
               // unknown-host failure the loop stops and the error is stored, so the log counts
               // retries 1 to 14, each followed by a 500 ms pause.
               retryCount++;

               fullyRetried =
                  retryCount >= MAX_UNKNOWN_HOST_RETRIES;

               if (!fullyRetried) {
                  RaveLog.v(TAG, "Unknown Host, retry " + retryCount + " of "
                     + (MAX_UNKNOWN_HOST_RETRIES - 1));

                  // An interruption during this pause escapes the inner try and is recorded by the
                  // outer catch instead.
                  Thread.sleep(500);
               } else {
                  RaveLog.e(TAG,
                     "Giving Up - " + e.getMessage());
                  addNetworkErrorToBundle(result, e);
               }
            } catch (Exception e) {
               RaveLog.e(TAG, "Unable to execute HTTP request", e);
               addNetworkErrorToBundle(result, e);
               // Any failure other than an unknown host is recorded once and not retried.
               break;
            }

         } while (fullyRetried == false);

      } catch (Exception e) {
         RaveLog.e(TAG, "Unable to execute HTTP request", e);
         addNetworkErrorToBundle(result, e);
      }
      return result;
   }

   /**
    * Add a network error to the bundle
    * 
    * @param bundle
    *           Bundle to add error to
    * @param exception
    */
   private void addNetworkErrorToBundle(Bundle bundle, Exception exception) {
      ErrorEntity errorEntity = new ErrorEntity();

      AbsNetworkAction action = (AbsNetworkAction) bundle
         .get("ACTION_PARAM");

      // The error entity follows the action's declared error class; the code is always 3 and the
      // message comes from the exception.
      if (action != null && action.getErrorClass().equals(FacebookErrorEntity.class)) {
         errorEntity =
            new FacebookErrorEntity();
      }

      errorEntity.getError().setCode(3);
      errorEntity.getError().setMessage(exception.getMessage());
      bundle.putSerializable("RESULT_PARAM", errorEntity);

   }

   private static class HttpClientFactory {
      private static DefaultHttpClient client;

      /**
       * The client is built once and then reused by every caller, so only the timeout passed on
       * the first call takes effect; synchronized keeps concurrent first calls from building two
       * clients.
       */
      public synchronized static DefaultHttpClient getThreadSafeClient(int timeout) throws Exception {

         if (client != null) {

            return client;
         }
         // This first client is used only for its default parameters and scheme registry, which
         // feed the thread-safe connection manager built below.
         client = new DefaultHttpClient();

         ClientConnectionManager manager = client.getConnectionManager();

         HttpParams pars = client.getParams();
         pars.setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, timeout);

         // Use the platform's default trust managers for the SSL context
         SSLContext sslcontext = SSLContext.getInstance("TLS");
         sslcontext.init(null, null, null);

         SSLSocketFactory mSSLSocketFactory = new RaveSSLSocketFactory(sslcontext);
         mSSLSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

         // Register https protocol scheme
         manager = new ThreadSafeClientConnManager(pars, manager.getSchemeRegistry());
         // Replaces the default https scheme so connections on port 443 use the
         // RaveSSLSocketFactory with browser-compatible hostname checks.
         manager.getSchemeRegistry().register(new Scheme("https", mSSLSocketFactory, 443));

         // Create a shell client with custom SSL connection manager
         client = new DefaultHttpClient(manager, pars);

         return client;
      }
   }

}
