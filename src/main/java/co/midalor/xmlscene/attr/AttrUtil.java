/*
 * Static helpers that turn attribute text from scene XML into values: booleans, dimensions marked
 * with '@' and '%', and two-part values written as "{first,second}". parseStringPairInBraces
 * strips the outer braces with removeBraces, then walks the text with getPreviousChar and
 * getNextChar to look past whitespace, so a lone '@' can be rewritten to the full percentage
 * before the text is split. parseDimension reads the same '@' and '%' markers from a single value,
 * and setViewBackground picks the background setter by platform level.
 */
package co.midalor.xmlscene.attr;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import co.midalor.xmlscene.attr.dimention.PDimension;
import co.midalor.xmlscene.attr.impl.PSizeAttribute;

public class AttrUtil {

    /**
     * Words accepted by parseBoolean; the input is upper-cased and compared with the constant
     * names, so "yes", "Yes" and "YES" all give true.
     */
    public enum BooleanValues {
        TRUE(true), FALSE(false), YES(true), NO(false), ;

        private final boolean value;

        private BooleanValues(boolean v) {
            value = v;
        }
    }

    private static final String HUNDRED_PERCENT_STRING = "100%";
    private static final char   AT_CHAR                = '@';
    private static final char   COMMA_CHAR             = ',';
    private static final char   OPEN_BRACE_CHAR        = '{';
    private static final char   CLOSE_BRACE_CHAR       = '}';
    private static final char   PERCENT_CHAR           = '%';
    private static final int    ZERO_VALUE             = 0;

    public static final String  FULL_SCREEN_VALUE      = "fullscreen";
    public static final String  FULL_VALUE             = "full";

    /**
     * Shared size attribute that is set up once, when the class loads, from the text "-1,-1"; the
     * instance initializer of the anonymous subclass makes that setupValue call right after
     * construction.
     */
    public static final PSizeAttribute  MATCH_PARENT_SIZE_ATTRIBUTE  = new PSizeAttribute() { 
                                                                            { setupValue("-1,-1"); }
                                                                        };

    /**
     * Case-insensitive match against "fullscreen"; the equals check only succeeds when value is a
     * String, so other CharSequence types reach the toString comparison.
     */
    public static boolean isFullScreenValue(CharSequence value) {
        return FULL_SCREEN_VALUE.equals(value)
                || FULL_SCREEN_VALUE.equalsIgnoreCase(value.toString());
    }

    public static boolean isFullValue(CharSequence value) {
        return FULL_VALUE.equalsIgnoreCase(value.toString());
    }

    /**
     * Splits at a comma that is outside nested braces, ignoring all whitespace, and returns null
     * for null or empty input or when there is no such comma. Example: "{@, 50}" loses its braces,
     * the '@' is first and comes before a comma, so it becomes "100%", and the result is ("100%",
     * "50"). With more than one top-level comma each comma moves the pair forward, so "a,b,c"
     * gives ("b", "c").
     */
    public static Pair<String, String> parseStringPairInBraces(String source) {
        if (source == null) {
            return null;
        }

        // removing braces
        String result = removeBraces(source);

        // removeBraces returns null for an empty string.
        if (result == null) {
            return null;
        }
        int resultLen = result.length();
        StringBuilder currentPart = new StringBuilder(resultLen);
        String resultFirstPart = null;
        StringBuilder resultSecondPart = null;

        int openBraceCount = ZERO_VALUE;

        for (int i = ZERO_VALUE; i < resultLen; i++) {
            char ch = result.charAt(i);

            if (!isWhiteSpace(ch)) {
                if (ch == OPEN_BRACE_CHAR)
                    openBraceCount++;
                if (ch == CLOSE_BRACE_CHAR && openBraceCount > 0)
                    openBraceCount--;

                // An '@' counts as a lone marker only when its nearest non-space neighbours show
                // it filling a whole part; "@5" keeps its '@'.
                if (ch == AT_CHAR) {
                    char prevChar = getPreviousChar(result, i);
                    char nextChar = getNextChar(result, i);
                    // a lone '@' stands for the full (100%) value
                    if ((i == ZERO_VALUE && nextChar == COMMA_CHAR)
                            || (i == resultLen - 1 && prevChar == COMMA_CHAR)
                            || (prevChar == OPEN_BRACE_CHAR && nextChar == COMMA_CHAR)
                            || (prevChar == COMMA_CHAR && nextChar == CLOSE_BRACE_CHAR))
                        currentPart.append(HUNDRED_PERCENT_STRING);
                    else
                        currentPart.append(ch);
                }
                else if (ch == COMMA_CHAR && openBraceCount == 0) {
                    // The new builder becomes both the current part and the second part, so later
                    // characters go straight into the second part.
                    resultFirstPart = currentPart.toString();
                    currentPart = new StringBuilder(resultLen - i);
                    resultSecondPart = currentPart;
                } else {
                    currentPart.append(ch);
                }
            }
        }

        if (resultSecondPart == null) {
            return null;
        }

        return new Pair<String, String>(resultFirstPart, resultSecondPart.toString());
    }

    private static char getNextChar(String source, int position) {
        while (++position < source.length()) {
            char ch = source.charAt(position);
            if (isWhiteSpace(ch))
                continue;
            return ch;
        }
        return '\0';
    }

    private static char getPreviousChar(String source, int position) {
        while (--position >= 0) {
            char ch = source.charAt(position);
            if (isWhiteSpace(ch))
                continue;
            return ch;
        }
        return '\0';
    }

    /**
     * Uses both checks, so Unicode space characters such as the no-break space, which isWhitespace
     * rejects, are skipped as well.
     */
    private static boolean isWhiteSpace(int c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    /**
     * Strips at most one leading '{' and one trailing '}', each on its own, so "{a,b" becomes
     * "a,b".
     */
    public static String removeBraces(String source) {
        if (TextUtils.isEmpty(source))
            return null;
        int start = source.charAt(ZERO_VALUE) == OPEN_BRACE_CHAR ? ZERO_VALUE + 1 : ZERO_VALUE;
        int len = source.length();
        int end = source.charAt(len - 1) == CLOSE_BRACE_CHAR ? len - 1 : len;
        return source.substring(start, end);
    }

    public static PDimension parseDimension(PDimension.DimensionType type, String value) {
        if (TextUtils.isEmpty(value)) {
            return new PDimension(type);
        }

        final String orig = value.trim();
        int start = ZERO_VALUE, end = orig.length();

        boolean relative = false;
        boolean percent = false;

        if (orig.charAt(start) == AT_CHAR) {
            start++;
            relative = true;
        }

        if (orig.charAt(end - 1) == PERCENT_CHAR) {
            end--;
            percent = true;
        }

        String number = orig.substring(start, end);
        float cNumber = 0;

        try {
            cNumber = Float.parseFloat(number);
        } catch (NumberFormatException e) {
        }

        return new PDimension(type, cNumber, percent, relative);
    }

    @SuppressLint("NewApi")
    public static void setViewBackground(View view, Drawable d) {
        if (view == null) {
            return;
        }
        // setBackground exists from API 16 on; older platforms take setBackgroundDrawable, which
        // is why the NewApi lint warning is suppressed on this method.
        if (Build.VERSION.SDK_INT < JELLY_BEAN_API_VERSION_NUMBER) {
            view.setBackgroundDrawable(d);
        }
        else {
            view.setBackground(d);
        }
    }

    private static final int JELLY_BEAN_API_VERSION_NUMBER = 16;

    /**
     * Empty gives false and the enum words map to their values; a number is true unless it equals
     * zero, so "0.0" is false; any other text, such as "on", is true.
     */
    public static boolean parseBoolean(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }

        for (BooleanValues v : BooleanValues.values()) {
            if (v.name().equals(value.toUpperCase())) {
                return v.value;
            }
        }

        try {
            float v = Float.parseFloat(value);
            return v != 0.0f;
        } catch (NumberFormatException e) {
            // nope, not a number
        }

        return true;
    }

}
