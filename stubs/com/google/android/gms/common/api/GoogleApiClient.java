// Stand-in for Google Play services (common.api): com.google.android.gms.common.api.GoogleApiClient.
// A connection needs Google's sign-in service: without Play services it fails with their
// status, with them it fails as SIGN_IN_REQUIRED (no sign-in screen exists here).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final OnConnectionFailedListener connectionFailedListener;

        public Builder(Context context, ConnectionCallbacks connectedListener,
                       OnConnectionFailedListener connectionFailedListener) {
            this.context = context;
            this.connectionFailedListener = connectionFailedListener;
        }

        /** Scopes and APIs only matter to a connected client, which never comes about here. */
        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, connectionFailedListener);
        }
    }

    private final Context context;
    private final List<OnConnectionFailedListener> connectionFailedListeners =
            new CopyOnWriteArrayList<OnConnectionFailedListener>();

    private GoogleApiClient(Context context, OnConnectionFailedListener connectionFailedListener) {
        this.context = context;
        connectionFailedListeners.add(connectionFailedListener);
    }

    public void connect() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        final ConnectionResult result = new ConnectionResult(
                status == ConnectionResult.SUCCESS ? ConnectionResult.SIGN_IN_REQUIRED : status);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (OnConnectionFailedListener listener : connectionFailedListeners) {
                    listener.onConnectionFailed(result);
                }
            }
        });
    }

    public void disconnect() {
    }

    public boolean isConnected() {
        return false;
    }

    /** The client never connects, so connection callbacks are never called. */
    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
    }

    /** A failed connection is reported to the builder's listener and to each one registered here. */
    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        connectionFailedListeners.add(listener);
    }

    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        connectionFailedListeners.remove(listener);
    }
}
