package co.midalor.sdk.internal.net;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.RavePluginConfigurationException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.internal.core.RaveCoreAuthentication;
import co.midalor.util.logger.RaveLog;

import com.android.volley.AuthFailureError;
import com.android.volley.ExecutorDelivery;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NoCache;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gateway to the rave server.  Wrapper around Volley to abstract some common functionality we
 * need to perform with our calls to the rave server.
 */
public class RaveServerGateway {
   /**
    * Tag for log messages
    */
   private static final String TAG = "RaveServerGateway";

   /**
    * Max size of the disk cache on the network (5mb)
    */
   private static final int NETWORK_DISK_CACHE_SIZE = 5 * 1024 * 1024;
   
   /**
    * Pattern for user agent that will be used with requests
    */
   private static final String USER_AGENT_PATTERN = "MidaLor/%s;Android/%s;Density/%s;Device/%s;Manufacturer/%s;ScreenWidth/%d;ScreenHeight/%d";

   /**
    * Simple lookup for request methods so we can log more descriptive data
    */
   private static final String[] METHOD_LOOKUP =
      new String[] { "GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE", "PATCH" };

   /**
    * RequestQueue (Volley) that we'll use for making network requests
    */
   private RequestQueue queue;

   /**
    * User-Agent string to send with all server requests.
    */
   private String userAgent;

   /**
    * String containing the current api version at the server
    */
   private final String apiVersion;

   /**
    * RAVE application UUID
    */
   private String raveAppId;

   /**
    * FBGA version to send with requests
    */
   private String fbgaVersion;

   /**
    * Callback for our server JSON responses
    */
   public static interface RaveServerJSONResponseHandler {
      /**
       * Callback for JSON Object requests.
       * 
       * @param response
       *           The response from the server
       * @param error
       *           The error or exception received by Volley or {@link RaveException}
       */
      void onResponse(JSONObject response, RaveException error);
   }

   /**
    * Constructor.
    * 
    * @param context
    *           Context
    */
   public RaveServerGateway(Context context) {
      // Computed once here, so a later rotation or display change does not alter the User-Agent
      // for this instance.
      userAgent = buildUserAgent(context);
      apiVersion = "v5";

      // Read once at construction; a later change to the application ID setting is not reflected
      // in the Rave-App-UUID header.
      raveAppId = RaveSettings.get(RaveSettings.General.ApplicationID);
      fbgaVersion = "2.0";

      // Robolectric reports this model name; any real device takes the HurlStack branch with a
      // disk cache.
      if (Build.MODEL.equals("Robolectric")) {
         // Robolectric testing framework can't run our Volley stack in our testing
         VolleyLog.DEBUG = false;
         RaveLog.d(TAG, "Initializing Robolectric-compatible HTTP Stack");
         BasicNetwork network = new BasicNetwork(new HttpClientStack(new DefaultHttpClient()));

         NoCache cache = new NoCache();

         // Runs listener callbacks on the delivering thread instead of posting to the main looper,
         // so tests see results synchronously.
         ImmediateResponseDelivery delivery = new ImmediateResponseDelivery();

         // One network dispatcher thread and no cache, so test requests complete one at a time and
         // never hit stale entries.
         queue = new RequestQueue(cache, network, 1, delivery);
         queue.start();

         // HurlStack is the official stack we use after we get into production
      } else {

         // The cache lives in a folder of its own under the app cache directory, which the system
         // may clear, since Volley deletes every file in its folder that is not one of its entries;
         // it is capped at 5 MB.
         DiskBasedCache cache =
            new DiskBasedCache(new File(context.getCacheDir(), "volley"), NETWORK_DISK_CACHE_SIZE);

         BasicNetwork network = new BasicNetwork(new HurlStack());
         // Default Volley queue, with the standard thread pool size and delivery to the main
         // thread.
         queue = new RequestQueue(cache, network);
         queue.start();
      }
   }

   /**
    * Queue up a request to be performed immediately.
    * 
    * @param request
    *           Request to be performed.
    */
   public <T> void queueRequest(Request<T> request) {
      // Logging only: an index outside METHOD_LOOKUP, or a getBody failure, must not block the
      // request from being queued.
      try {
         RaveLog.d(TAG,
            String.format("Queuing %s Request URL: %s", METHOD_LOOKUP[request.getMethod()],
               request.getUrl()));

         byte[] body = request.getBody();
         if (body != null) {
            // Decodes with the platform default charset, so the logged text may differ from the
            // bytes sent.
            RaveLog.d(TAG, "Request Body: " + new String(body));
         }
      } catch (Exception e) {
         // Just used for logging, in case it throws an exception for some reason, don't care
      }
      // Always reached, whether or not logging threw.
      queue.add(request);
   }

   /**
    * Create a JSON GET request.
    * 
    * @param servicePath
    *           Path to the service (relative to the rave server root url)
    * @param jsonParams
    *           Parameter(s) for the request
    * @param responseHandler
    *           Handler for the response
    * @return A request that can be queued
    */
   public RaveJsonObjectRequest createJSONGETRequest(String servicePath, JSONObject jsonParams,
      RaveServerJSONResponseHandler responseHandler) {
      return createJSONRequest(Request.Method.GET, servicePath, jsonParams, responseHandler);
   }

   /**
    * Create a JSON POST request.
    * 
    * @param servicePath
    *           Path to the service (relative to the rave server root url)
    * @param jsonParams
    *           Parameter(s) for the request
    * @param responseHandler
    *           Handler for the response
    * @return A request that can be queued
    */
   public RaveJsonObjectRequest createJSONPOSTRequest(String servicePath, JSONObject jsonParams,
      RaveServerJSONResponseHandler responseHandler) {
      return createJSONRequest(Request.Method.POST, servicePath, jsonParams, responseHandler);
   }

   /**
    * Create a JSON PUT request.
    * 
    * @param servicePath
    *           Path to the service (relative to the rave server root url)
    * @param jsonParams
    *           Parameter(s) for the request
    * @param responseHandler
    *           Handler for the response
    * @return A request that can be queued
    */
   public RaveJsonObjectRequest createJSONPUTRequest(String servicePath, JSONObject jsonParams,
      RaveServerJSONResponseHandler responseHandler) {
      return createJSONRequest(Request.Method.PUT, servicePath, jsonParams, responseHandler);
   }

   /**
    * Create a JSON DELETE request.
    * 
    * @param servicePath
    *           Path to the service (relative to the rave server root url)
    * @param jsonParams
    *           Parameter(s) for the request
    * @param responseHandler
    *           Handler for the response
    * @return A request that can be queued
    */
   public RaveJsonObjectRequest createJSONDELETERequest(String servicePath, JSONObject jsonParams,
      RaveServerJSONResponseHandler responseHandler) {
      return createJSONRequest(Request.Method.DELETE, servicePath, jsonParams, responseHandler);
   }

   /**
    * Create a JSON request on the HTTP request method specified by the method parameter (see
    * {@link Request.Method} for options).
    * 
    * @param method
    *           Method to use for the request
    * @param servicePath
    *           Path to the service (relative to the rave server root url)
    * @param jsonParams
    *           Parameter(s) for the request
    * @param responseHandler
    *           Handler for the response
    * @return A request that can be queued
    */
   public RaveJsonObjectRequest createJSONRequest(final int method,
      final String servicePath,
      JSONObject jsonParams,
      final RaveServerJSONResponseHandler responseHandler) {

      // Built once; the URL uses the server URL setting as it is at creation time, not when the
      // request runs.
      final String immutableUrl = createFullURL(servicePath);

      RaveJsonObjectRequest request =
         new RaveJsonObjectRequest(method, immutableUrl,
            jsonParams, new Response.Listener<JSONObject>() {
               @Override
               public void onResponse(JSONObject response) {
                  RaveLog.d(TAG, "Response to URL: " + servicePath);
                  RaveLog.d(TAG, "Response Body: " + response);

                  RaveException error;
                  JSONObject responseData = null;

                  try {
                     // "error" takes priority over "data": a response with both is treated as a
                     // failure and the handler is reached through handleLogicalError.
                     if (response.has("error")) {
                        JSONObject jsonError = response.getJSONObject("error");
                        int code = jsonError.getInt("code");
                        String errorId = jsonError.getString("message");
                        handleLogicalError(method, servicePath, code, errorId, responseHandler);
                        // Returning here avoids a second callback; handleLogicalError does its own
                        // reporting.
                        return;
                     } else if (response.has("data")) {
                        // If "data" exists but is not an object, such as an array or null,
                        // responseData stays null while error is also null.
                        responseData = response.optJSONObject("data");
                        error = null;
                     } else {
                        error =
                           new RaveException("No error or data found in server response");
                     }
                  } catch (JSONException jsonError) {
                     // Covers a malformed "error" object, for example a missing or non-integer
                     // "code".
                     error = new RaveException(jsonError);
                  }

                  safelyCallback(responseHandler, responseData, error, servicePath);
               }
            }, new Response.ErrorListener() {
               @Override
               public void onErrorResponse(VolleyError error) {
                  RaveLog.e(TAG, "Error sending request: " + error);
                  if (responseHandler != null) {
                     // Both connection and timeout failures are reported as no-network, so callers
                     // cannot tell them apart.
                     if (error instanceof NoConnectionError
                        || error instanceof TimeoutError) {
                        // Unlike the success path, this call is not wrapped by safelyCallback, so
                        // an exception in the handler propagates into Volley.
                        responseHandler.onResponse(null, new RaveNoNetworkException(
                           "RSNoInternetConnectionErrorStr"));
                     } else {

                        responseHandler.onResponse(null, new RaveException(error));
                     }
                  }
               }

            }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
               // Headers are rebuilt on every call, so the Timestamp and session ID reflect the
               // moment of sending, including retries.
               Map<String, String> requestParams = new HashMap<String, String>();
               requestParams.put("User-Agent", userAgent);

               String locale = Locale.getDefault().toString();
               requestParams.put("Accept-Language", locale);

               String sid = null;

               // See if the request overrides the automatically retrieved session ID
               if (getSid() != null) {
                  sid = getSid();
               } else {
                  // Falls back to the current global session, so a request made before login
                  // carries no Sid.
                  sid = ((RaveCoreAuthentication) MidaLor.authenticationManager).getSessionID();
               }

               // Sid and Use-Token are sent together or not at all; an empty or null session omits
               // both.
               if (!TextUtils.isEmpty(sid)) {
                  requestParams.put("Sid", sid);
                  requestParams.put("Use-Token", "True");
               }

               // Unix seconds truncated to int; this overflows after early 2038.
               int timestamp =
                  (int) (Calendar.getInstance().getTimeInMillis() / 1000L);
               requestParams.put("Timestamp", Integer.toString(timestamp));

               // A null application ID or version is put into the map as-is.
               requestParams.put("Rave-App-UUID", raveAppId);
               requestParams.put("Rave-FB-GA", fbgaVersion);

               return requestParams;
            }
         };

      return request;
   }

   /**
    * Appends a path to the root URL configured for use with the rave server. If the path starts
    * with a / the servicePath will be appended directly to the base URL. If the servicePath does
    * not start with a /, the servicePath will be appended after a "/".
    * 
    * @param servicePath
    *           Path of the service relative to the root rave server
    * @return Full URL for the request
    */
   private String createFullURL(String servicePath) {
      // Make sure the service path has a leading /
      String slash = servicePath.startsWith("/") ? "" : "/";

      return RaveSettings.get(RaveSettings.General.ServerURL) + "/" + apiVersion + slash
         + servicePath;
   }

   /**
    * Builds a user agent string to be sent with server requests.
    * 
    * @param context
    *           Application context
    * @return User-Agent string
    */
   private String buildUserAgent(Context context) {
      // Calculate screen size information
      Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
         .getDefaultDisplay();
      DisplayMetrics displayMetrics = new DisplayMetrics();
      display.getMetrics(displayMetrics);

      // Make sure the portrait orientation width x height isn't switched
      // just because the orientation the display is currently in
      int screenWidth = displayMetrics.widthPixels;
      int screenHeight = displayMetrics.heightPixels;
      int rotation = display.getRotation();

      // Normalises to the natural orientation. For example, 1920x1080 reported while rotated 90°
      // is sent as 1080x1920.
      if (rotation == Surface.ROTATION_90
         || rotation == Surface.ROTATION_270) {
         screenHeight = displayMetrics.widthPixels;
         screenWidth = displayMetrics.heightPixels;
      }

      // Spaces become underscores so values such as model names do not break the header format;
      // density formats as a float, for example "2.0".
      return String
         .format(USER_AGENT_PATTERN, "3.4.3",
            Build.VERSION.RELEASE, displayMetrics.density, Build.MODEL,
            Build.MANUFACTURER, screenWidth, screenHeight)
         .replace(' ', '_');
   }

   /**
    * Handle a logical error that occurred within RAVE server executing a particular service call
    * 
    * @param method
    *           HTTP Method of the request that caused the error
    * @param servicePath
    *           Service call that caused the error (relative to the root server URL)
    * @param errorCode
    *           Error code returned by the server
    * @param errorId
    *           ID of the string resource describing the error
    * @param callback
    *           Callback that we should inform about the error
    */
   private void handleLogicalError(int method, final String servicePath,
      final int errorCode,
      final String errorId,
      final RaveServerJSONResponseHandler callback) {

      // Session errors: invalidate the SID before reporting back
      if (errorCode == 205
         || errorCode == 760) {

         ((RaveCoreAuthentication) MidaLor.authenticationManager)
            .invalidSID(new RaveCompletionListener() {
               @Override
               public void onComplete(RaveException error) {
                  // If we are unable to just re-authenticate, then just pass along the error
                  // that was returned from the server here.
                  if (error == null) {
                     // Only when re-authentication reports no error is the server's code turned
                     // into a RaveException; any re-auth error is passed along instead.
                     error = new RaveException(errorCode, new String[] { errorId });
                  }
                  safelyCallback(callback, null, error, servicePath);
               }
            });
         return;
      }

      // Force a Facebook logout for these error codes
      if (errorCode == 731 || errorCode == 302) {
         // The cast throws if the plugin registered as "Facebook" is not a RaveConnectPlugin.
         RaveConnectPlugin connectPlugin =
            (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("Facebook");

         if (connectPlugin != null) {
            // The logout only has a side effect; processing continues and the error is still
            // reported below.
            connectPlugin.logOut();
         }
      }

      // Matched by substring, so any service path containing "gplus" with code 300 gets the
      // configuration exception instead of the server error.
      if (errorCode == 300 &&
         servicePath.contains("gplus")) {
         // Special case for Google+ that requires us to give special instructions for the
         // developer.
         safelyCallback(callback,
            null,
            new RavePluginConfigurationException(
               "This app is signed with a key that is not registered to a Google+ Application.  Please follow instructions for registering the SHA1 for Google+ and try again."),
            servicePath);
         return;
      }

      RaveException errorToSend =
         RaveException.exception(errorCode, errorId);

      safelyCallback(callback, null, errorToSend, servicePath);
   }

   /**
    * Make a callback that is protected from errors in the caller. Handlers from a myraid of calling
    * source could cause an exception due to an error in their callback which is unrelated to the
    * Rave SDK. We don't want to have the server think "the request failed" when it brought the
    * callback handler down. This prevents that.
    * 
    * @param handler
    *           Handler to send the response and error to.
    * @param result
    *           The result to send back to the handler
    * @param error
    *           The error to send back to the handler
    * @param servicePath
    *           Path to the service that was executed to generate this error or response. Does not
    *           include the full URL
    */
   private void safelyCallback(RaveServerJSONResponseHandler handler, JSONObject result,
      RaveException error, String servicePath) {

      if (handler != null) {
         try {
            // Catching Throwable keeps a handler failure from reaching Volley as if the request
            // had failed; it is logged and swallowed.
            handler.onResponse(result, error);
         } catch (Throwable t) {
            RaveLog.e(TAG,
               "An error was caught sending response back from server for call to [" + servicePath
                  + "]",
               t);

            // Don't rethrow the exception
         }
      }
   }

   /**
    * {@link ImmediateResponseDelivery} is used only for Robolectric testing. Robolectric wants the
    * network activity to be synchronous so it can complete testing using Instrumentation calls. We
    * can't use that with any servers, so it's just here for testing.
    */
   public static class ImmediateResponseDelivery extends ExecutorDelivery {
      public ImmediateResponseDelivery() {
         super(new Executor() {
            @Override
            public void execute(Runnable command) {
               // Runs each delivery inline on the calling thread.
               command.run();
            }
         });
      }
   }

   /**
    * Extension of a {@link Request} to allow implementations to override session ID at request
    * time.
    */
   public static class RaveJsonObjectRequest extends JsonObjectRequest {
      /**
       * Optional Session ID to use when performing this request.
       */
      private String sid;

      public RaveJsonObjectRequest(int method, String url, JSONObject jsonRequest,
         Response.Listener<JSONObject> listener,
         Response.ErrorListener errorListener) {
         super(method, url, jsonRequest, listener, errorListener);
      }

      public RaveJsonObjectRequest(String url, JSONObject jsonRequest,
         Response.Listener<JSONObject> listener,
         Response.ErrorListener errorListener) {
         super(url, jsonRequest, listener, errorListener);
      }

      /**
       * @param sid
       *           Session ID to use at the server
       */
      public void setSid(String sid) {
         // When non-null, this replaces the global session ID in getHeaders for this request only.
         this.sid = sid;
      }

      /**
       * @return Session ID to use at the server
       */
      public String getSid() {
         return sid;
      }
   }
}
