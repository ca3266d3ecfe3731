// Stand-in for the Zendesk Support SDK 1.x: com.zendesk.sdk.requests.RequestListFragment.
// The user's requests are listed by the Zendesk server, which is not reachable here: loading
// starts and ends in a load error, and the list stays empty.
package com.zendesk.sdk.requests;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zendesk.sdk.network.RequestLoadingListener;
import com.zendesk.service.ErrorResponse;

public class RequestListFragment extends Fragment {

    private RequestLoadingListener requestLoadingListener;

    public void setRequestLoadingListener(RequestLoadingListener requestLoadingListener) {
        this.requestLoadingListener = requestLoadingListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new ListView(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (requestLoadingListener != null) {
            requestLoadingListener.onLoadStarted();
            requestLoadingListener.onLoadError(ErrorResponse.serverUnreachable("Loading requests"));
        }
    }
}
