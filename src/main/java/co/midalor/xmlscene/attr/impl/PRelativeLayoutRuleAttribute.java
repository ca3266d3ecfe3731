/*
 * Adds a relative-layout rule to a built view, given as a numeric rule verb that may be followed
 * by the name of an anchor view. If needed, the view's layout parameters are converted to the
 * custom layout's type, so the rule is stored on parameters the view keeps.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;
import co.midalor.xmlscene.view.impl.PCustomLayout;

public class PRelativeLayoutRuleAttribute implements IXMLSceneAttribute {

    private Integer verb;
    private String viewId;

    @Override
    public void setupValue(String value) {
        if (TextUtils.isEmpty(value)) return;
        // Tokens are split on single spaces, so '3 header' gives verb 3 and anchor header. A first
        // token with a minus sign or letters sets no verb, and apply then does nothing unless an
        // earlier call set one.
        String[] parts = value.split(" ");
        if (parts.length > 0 && TextUtils.isDigitsOnly(parts[0])) {
            verb = Integer.valueOf(parts[0]);
        }
        if (parts.length > 1) {
            viewId = parts[1];
        }
    }

    @Override
    public void apply(BuildingResult result) {
        if (verb == null || result == null || result.view == null) return;
        View view = result.view;
        PCustomLayout.LayoutParams lp = getViewLayoutParams(view);
        if (lp == null) return;
        // Without an anchor name the rule takes only the verb; an anchor is resolved through the
        // app's id resources, where an unknown name gives 0.
        if (TextUtils.isEmpty(viewId)) {
            lp.addRule(verb);
        } else {
            int viewId = view.getContext().getResources().
                    getIdentifier(this.viewId, "id", view.getContext().getPackageName());
            lp.addRule(verb, viewId);
        }
        view.requestLayout();
        view.postInvalidate();
    }

	/**
	 * Existing custom parameters are returned as they are. Other parameters are copied through the
	 * layout-params constructor, and missing ones become wrap-content in both directions. The new
	 * parameters are then installed on the view.
	 */
	private co.midalor.xmlscene.view.impl.PCustomLayout.LayoutParams getViewLayoutParams(View view) {
		ViewGroup.LayoutParams vlp = view.getLayoutParams();
		co.midalor.xmlscene.view.impl.PCustomLayout.LayoutParams lp = null;
		if (vlp instanceof co.midalor.xmlscene.view.impl.PCustomLayout.LayoutParams) {
			 lp = (co.midalor.xmlscene.view.impl.PCustomLayout.LayoutParams) vlp;
		} else {
            if (vlp == null) {
                lp = new co.midalor.xmlscene.view.impl.PCustomLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                lp = new co.midalor.xmlscene.view.impl.PCustomLayout.LayoutParams(vlp);
            }
            view.setLayoutParams(lp);
        }
		
		return lp;
	}
    @Override
    public void apply(Context context, XMLSceneViewBuilder result) {
    }

    @Override
    public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder parentBuilder, IXMLSceneConcreteViewBuilder viewBuilder) {
    }
}
