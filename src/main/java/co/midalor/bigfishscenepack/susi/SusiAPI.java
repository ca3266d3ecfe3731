/*
 * Runs account requests (password reset, sign-in, sign-up and username setup) off the calling
 * thread and delivers each result through a listener. Each public call wraps its request in a
 * Runnable that runTask runs on an AsyncTask worker. The worker calls SusiServer synchronously,
 * catching only SocketTimeoutException, and passes the parsed response or the timeout to
 * sendResponse. sendResponse posts the listener callback through mHandler, so callbacks arrive on
 * the thread whose Looper that handler captured.
 */
package co.midalor.bigfishscenepack.susi;

import android.os.AsyncTask;
import android.os.Handler;

import co.midalor.bigfishscenepack.susi.listener.ForgotPasswordListener;
import co.midalor.bigfishscenepack.susi.listener.ResponseListener;
import co.midalor.bigfishscenepack.susi.listener.SignInListener;
import co.midalor.bigfishscenepack.susi.listener.SignUpListener;
import co.midalor.bigfishscenepack.susi.listener.UsernameListener;
import co.midalor.bigfishscenepack.susi.model.ForgotPasswordResponse;
import co.midalor.bigfishscenepack.susi.model.SignInResponse;
import co.midalor.bigfishscenepack.susi.model.SignUpResponse;
import co.midalor.bigfishscenepack.susi.model.UsernameResponse;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveLocale;
import co.midalor.util.logger.RaveLog;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class SusiAPI {
    private static final String TAG = "SusiAPI";
    private static SusiAPI sInstance;
    private String mToken;

    /**
     * Created by the no-argument constructor, so it binds to the Looper of the thread that first
     * calls getInstance; that thread needs a Looper or construction throws, and every listener
     * callback later runs on it.
     */
    private Handler mHandler = new Handler();

    private SusiAPI() {

    }

    public static synchronized SusiAPI getInstance() {
        if (sInstance == null) {
            sInstance = new SusiAPI();
        }
        return sInstance;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public void forgotPassword(final String email, final ForgotPasswordListener listener) {
        runTask(new Runnable() {
            @Override
            public void run() {
                SocketTimeoutException exception = null;
                ForgotPasswordResponse response = null;
                try {
                    // The email is URL-encoded before being appended; because the path already has
                    // a query, SusiServer.get adds responseformat=json after an ampersand.
                    response = SusiServer.getInstance().get("/sallig/forgotpass/post?action=forgot_pass&email_forgot="+enc(email), ForgotPasswordResponse.class);
                } catch (SocketTimeoutException e) {
                    exception = e;
                }
                // On a timeout the response stays null; other request failures make SusiServer
                // return null with no exception, so the listener then gets null for both.
                sendResponse(response, exception, listener);
            }
        });
    }

    public void signIn(final String email, final String password, final SignInListener listener) {
        runTask(new Runnable() {
            @Override
            public void run() {
                SocketTimeoutException exception = null;
                SignInResponse response = null;
                try {
                    // Email and password go in the POST body, not the query string, so no log of
                    // the URL holds the password; persistent=yes is sent on every sign-in.
                    JSONObject credentials = new JSONObject().put("email_login", email).put("pass", password);
                    // post does not append responseformat=json the way get does, so it is written
                    // into this path directly.
                    response = SusiServer.getInstance().post("/sallig/signin/post?action=login&persistent=yes&responseformat=json", credentials, SignInResponse.class);
                } catch (SocketTimeoutException e) {
                    exception = e;
                } catch (JSONException e) {
                    RaveLog.e(TAG, "Error creating request JSON", e);
                }
                sendResponse(response, exception, listener);
            }
        });
    }

    /**
     * Builds the body shared by both signUp overloads. The locale is language, underscore,
     * upper-cased region, so language en with region us gives en_US. Any Throwable, such as a null
     * region, makes it return null, and post then sends no body.
     */
    private JSONObject packSignUpData(final String email, final String password) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("email", email);
            RaveLocale locale = MidaLor.getLocale();
            obj.put("locale", locale.getLanguage() + "_" + locale.getRegion().toUpperCase());
            obj.put("newsletter", RaveSettings.get("BigFishSettings.General.NewsletterName"));
            obj.put("pass", password);
        } catch (Throwable t) {
            RaveLog.e(TAG, "Error creating request JSON", t);
            obj = null;
        }
        return obj;
    }

    public void signUp(final String email, final String pw, final SignUpListener listener) {
        runTask(new Runnable() {
            @Override
            public void run() {
                SocketTimeoutException exception = null;
                SignUpResponse response = null;
                try {
                    response = SusiServer.getInstance().post("/api/rave/signup", packSignUpData(email, pw), SignUpResponse.class);
                } catch (SocketTimeoutException e) {
                    exception = e;
                }
                sendResponse(response, exception, listener);
            }
        });
    }

    public void signUp(final String email, final String pw, final boolean optIn, final SignUpListener listener) {
        runTask(new Runnable() {
            @Override
            public void run() {
                SocketTimeoutException exception = null;
                SignUpResponse response = null;
                // optIn goes out as the string yes or no, not a JSON boolean.
                String value = optIn ? "yes" : "no";
                JSONObject data = packSignUpData(email, pw);
                try {
                    // If packSignUpData returned null, this put throws, the catch logs it, data is
                    // set to null and the request is sent without a body.
                    data.put("optIn", value);
                } catch (Throwable t) {
                    RaveLog.e(TAG, "Error creating request JSON", t);
                    data = null;
                }
                try {
                    response = SusiServer.getInstance().post("/api/rave/signup", data, SignUpResponse.class);
                } catch (SocketTimeoutException e) {
                    exception = e;
                }
                sendResponse(response, exception, listener);
            }
        });
    }

    public void userName(final String username, final UsernameListener listener) {
        runTask(new Runnable() {
            @Override
            public void run() {
                SocketTimeoutException exception = null;
                UsernameResponse response = null;
                try {
                    response = SusiServer.getInstance().get("/sallig/username/post?action=upgrade&step=2&username="+enc(username), UsernameResponse.class);
                } catch (SocketTimeoutException e) {
                    exception = e;
                }
                sendResponse(response, exception, listener);
            }
        });
    }

    /**
     * Form-encodes a value as UTF-8, so a b@c becomes a+b%40c; if the charset were unsupported,
     * the raw value is returned unchanged.
     */
    private String enc(String value) {
        String str = value;
        try {
            str = URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            RaveLog.e(TAG, "Unsupported Encoding", e);
        }
        return str;
    }

    /**
     * A fresh AsyncTask is created per call because one instance can be executed only once; its
     * result is unused, and results reach callers only through sendResponse.
     */
    public void runTask(final Runnable task) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                task.run();
                return null;
            }
        }.execute();
    }

    /**
     * Runs on the worker thread; posting through mHandler moves the callback to the handler's
     * thread. With a null listener nothing is posted and the result is dropped.
     */
    private <T> void sendResponse(final T response, final SocketTimeoutException exception, final ResponseListener<T> listener) {
        if (listener == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onResponse(response, exception);
            }
        });
    }
}
