/*
 * Sends a caller-supplied string as the body of a Volley string request and labels it as UTF-8
 * JSON; the response still arrives as a String through the given listener.
 */
package com.telvator.bfglib.bfgnetworking;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

public class bfgPostRequest extends StringRequest {

    private String mHttpPostBody;
    private String mContentType = "application/json; charset=utf-8";

    public bfgPostRequest(int method, String url, String networkRequest, Response.Listener<String> listener,
                    Response.ErrorListener errorListener){
        super(method, url, listener, errorListener);
        mHttpPostBody = networkRequest;

    }
    /**
     * Shorthand for the method-taking constructor with POST fixed as the method.
     */
    public bfgPostRequest(String url, String networkRequest, Response.Listener<String> listener,
                          Response.ErrorListener errorListener){
        super(Method.POST, url, listener, errorListener);
        mHttpPostBody = networkRequest;

    }
    @Override
    public byte[] getBody() throws AuthFailureError {
        // Encodes the stored string on every call; a null body string throws NullPointerException
        // here.
        return mHttpPostBody.getBytes();
    }
    @Override
    public String getBodyContentType(){
        return mContentType;
    }
}
