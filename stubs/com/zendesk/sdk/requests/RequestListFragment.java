// Stand-in for the Zendesk Support SDK 1.x: com.zendesk.sdk.requests.RequestListFragment.
// Lists the subjects of the user's requests as the request provider has them.
package com.zendesk.sdk.requests;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.network.RequestLoadingListener;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.ArrayList;
import java.util.List;

public class RequestListFragment extends Fragment {

    private RequestLoadingListener requestLoadingListener;
    private ListView listView;

    public void setRequestLoadingListener(RequestLoadingListener requestLoadingListener) {
        this.requestLoadingListener = requestLoadingListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (requestLoadingListener != null) {
            requestLoadingListener.onLoadStarted();
        }
        ZendeskConfig.INSTANCE.provider().requestProvider().getAllRequests(new ZendeskCallback<List<CreateRequest>>() {
            @Override
            public void onSuccess(List<CreateRequest> requests) {
                List<String> subjects = new ArrayList<String>();
                for (CreateRequest request : requests) {
                    subjects.add(request.getSubject());
                }
                listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, subjects));
                if (requestLoadingListener != null) {
                    requestLoadingListener.onLoadFinished(requests.size());
                }
            }

            @Override
            public void onError(ErrorResponse error) {
                if (requestLoadingListener != null) {
                    requestLoadingListener.onLoadError(error);
                }
            }
        });
    }
}
