// Stand-in for the Zendesk Support SDK 1.x: com.zendesk.sdk.network.RequestLoadingListener.
package com.zendesk.sdk.network;

import com.zendesk.service.ErrorResponse;

public interface RequestLoadingListener {

    void onLoadStarted();

    void onLoadFinished(int requestsCount);

    void onLoadError(ErrorResponse errorResponse);
}
