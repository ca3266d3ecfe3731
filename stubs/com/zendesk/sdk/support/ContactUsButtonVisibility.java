// Stand-in for the Zendesk Support SDK 1.x: com.zendesk.sdk.support.ContactUsButtonVisibility.
package com.zendesk.sdk.support;

public enum ContactUsButtonVisibility {
    OFF,
    ARTICLE_LIST_AND_ARTICLE
}
