package co.midalor.xmlscene.view.layout;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.impl.PCustomLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The data string is a space-separated list of numeric RelativeLayout rule verbs, for example
 * "14" (center horizontally); each verb is added to every child. Non-numeric parts are skipped.
 */
public class RelativeLayoutStrategy implements IViewLayoutStrategy {

    private static final String ATTRIBUTES_SEPARATOR = " ";

    private final List<Integer> verbs = new ArrayList<Integer>();

    public RelativeLayoutStrategy(String data) {
        // With null or empty data no verb is kept; apply then still converts each child's params
        // but adds no rule.
        if (TextUtils.isEmpty(data)) {
            return;
        }
        // Runs of spaces give empty parts, which the check below skips.
        for (String part : data.trim().split(ATTRIBUTES_SEPARATOR)) {
            // isDigitsOnly rejects a sign, so "-1" is dropped; a digit run beyond int range, such
            // as "99999999999", passes the check and makes Integer.valueOf throw
            // NumberFormatException.
            if (!TextUtils.isEmpty(part) && TextUtils.isDigitsOnly(part)) {
                verbs.add(Integer.valueOf(part));
            }
        }
    }

    @Override
    public void apply(View view, List<BuildingResult> uiElements) {
        for (BuildingResult element : uiElements) {
            // Null entries and entries without a view are left untouched.
            if (element == null || element.view == null) {
                continue;
            }
            PCustomLayout.LayoutParams lp = getLayoutParams(element.view);
            for (Integer verb : verbs) {
                lp.addRule(verb);
            }
        }
    }

    /**
     * Other params are converted, keeping their size; a view without params gets wrap_content.
     */
    private static PCustomLayout.LayoutParams getLayoutParams(View view) {
        ViewGroup.LayoutParams vlp = view.getLayoutParams();
        // Params already of this type are changed in place and are not set again.
        if (vlp instanceof PCustomLayout.LayoutParams) {
            return (PCustomLayout.LayoutParams) vlp;
        }
        PCustomLayout.LayoutParams lp = (vlp == null)
                ? new PCustomLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : new PCustomLayout.LayoutParams(vlp);
        // Set on the view so the rules added by apply land on the params the view actually uses.
        view.setLayoutParams(lp);
        return lp;
    }
}
