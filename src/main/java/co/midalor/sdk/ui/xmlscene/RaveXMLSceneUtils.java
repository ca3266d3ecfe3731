/*
 * Keeps the CSS selector string that is stored as a view tag in a normalized form, with duplicates
 * removed and tokens ordered by kind. addCssSelector merges a new selector into the existing tag
 * through filterCssAttributes, which splits the tokens, deduplicates them and sorts them with the
 * shared comparator. The result puts plain tokens first, then ".class" tokens, then "#id" tokens.
 */
package co.midalor.sdk.ui.xmlscene;

import android.text.TextUtils;
import android.view.View;

import com.valrabex.cssengine.CSSEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * XMLScene utils for MidaLor SDK.
 *
 */
public class RaveXMLSceneUtils {

    /**
     * The CSS attributes order priority: other attributes go first, then css ".class" selectors,
     * then "#id" selectors; null values go last.
     */
    private static Comparator<String> cssAttributesComparator = new Comparator<String>() {
        private String idPrefix = "#";
        private String classPrefix = ".";

        // Two tokens of the same kind compare as 0. For example, "#a", ".b" and "c" sort as "c",
        // ".b", "#a", while "#a" and "#b" are equal, so their relative order is left to the sort.
        @Override
        public int compare(String left, String right) {
            if (left == null && right == null) {
                return 0;
            }

            if (left == null) {
                return 1;
            }

            if (right == null) {
                return -1;
            }

            // The id prefix is checked before the class prefix, so a token that starts with "#" is
            // always ranked as an id.
            if (left.startsWith(idPrefix) && !right.startsWith(idPrefix)) {
                return 1;
            }

            if (!left.startsWith(idPrefix) && right.startsWith(idPrefix)) {
                return -1;
            }

            if (!left.startsWith(idPrefix) && !right.startsWith(idPrefix)) {
                if (left.startsWith(classPrefix) && !right.startsWith(classPrefix)) {
                    return 1;
                }

                if (!left.startsWith(classPrefix) && right.startsWith(classPrefix)) {
                    return -1;
                }
            }

            return 0;
        }
    };

    /**
     * Filters and sorts the CSS attributes.
     *
     * @param targetAttrs -> the target attributes.
     * @return filtered and sorted CSS attributes.
     */
    public static String filterCssAttributes(String targetAttrs) {
        // Null and empty input are returned unchanged, so null stays null instead of becoming "".
        if (TextUtils.isEmpty(targetAttrs)) {
            return targetAttrs;
        }

        // The split is on single spaces, so repeated spaces yield empty tokens. These are treated
        // as plain tokens and sorted first.
        String[] cssClasses = targetAttrs.trim().split(" ");
        // The HashSet removes duplicates, for example ".x .x #y" becomes ".x #y". Tokens of the
        // same kind then follow the set's iteration order, not the input order.
        Collection<String> cssClassesSet = new HashSet<String>(Arrays.asList(cssClasses));

        List<String> cssClassesList = new ArrayList<String>(cssClassesSet);
        Collections.sort(cssClassesList, cssAttributesComparator);

        StringBuilder stringBuilder = new StringBuilder();
        for (String cssClass : cssClassesList) {
            stringBuilder.append(cssClass).append(" ");
        }

        // The trim removes the trailing space added after the last token.
        return stringBuilder.toString().trim();
    }

    public static void addCssSelector(View view, String value) {
        Object existedValue = view.getTag(CSSEngine.CSS_ENGINE_VIEW_TAG_KEY);
        if (existedValue != null && existedValue instanceof String) {
            String existedSelector = (String) existedValue;
            // Merges with the existing selector, so adding ".b" to ".a #id" gives a string ordered
            // as classes then id, with ".a" and ".b" in set order.
            view.setTag(CSSEngine.CSS_ENGINE_VIEW_TAG_KEY, filterCssAttributes(existedSelector + " " + value));
        } else {
            // Any existing tag that is not a String is overwritten by the new value.
            view.setTag(CSSEngine.CSS_ENGINE_VIEW_TAG_KEY, value);
        }
        // The content description holds only the most recent selector, not the merged string.
        view.setContentDescription(value);
    }
}
