// Stand-in for the Zendesk Support SDK 1.x: com.zendesk.sdk.support.SupportActivity (the help articles screen;
// the articles come from the Zendesk server, which is not reachable here, so it shows none).
package com.zendesk.sdk.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * The activity overrides no lifecycle method and sets no content view, so the screen it opens is
 * blank and the three extras go unread, unlike the SDK's help screen, which lists help-center
 * articles and acts on these options.
 */
public class SupportActivity extends Activity {

    static final String EXTRA_CONTACT_US_BUTTON_VISIBILITY = "extra_contact_us_button_visibility";
    static final String EXTRA_CATEGORIES_COLLAPSED = "extra_categories_collapsed";
    static final String EXTRA_SHOW_CONVERSATIONS_MENU_BUTTON = "extra_show_conversations_menu_button";

    public static class Builder {
        private ContactUsButtonVisibility contactUsButtonVisibility = ContactUsButtonVisibility.ARTICLE_LIST_AND_ARTICLE;
        private boolean categoriesCollapsed;
        private boolean showConversationsMenuButton = true;

        public Builder withContactUsButtonVisibility(ContactUsButtonVisibility visibility) {
            this.contactUsButtonVisibility = visibility;
            return this;
        }

        public Builder withCategoriesCollapsed(boolean categoriesCollapsed) {
            this.categoriesCollapsed = categoriesCollapsed;
            return this;
        }

        public Builder showConversationsMenuButton(boolean show) {
            this.showConversationsMenuButton = show;
            return this;
        }

        public void show(Context context) {
            Intent intent = new Intent(context, SupportActivity.class);
            intent.putExtra(EXTRA_CONTACT_US_BUTTON_VISIBILITY, contactUsButtonVisibility.name());
            intent.putExtra(EXTRA_CATEGORIES_COLLAPSED, categoriesCollapsed);
            intent.putExtra(EXTRA_SHOW_CONVERSATIONS_MENU_BUTTON, showConversationsMenuButton);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
