/*
 * Null-tolerant string comparisons and UTF-8 form encoding for the helpers, such as the empty-URL
 * check in ImageLoader.
 */
package jp.co.cyrotor.plauncher.helpers;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import android.content.Context;

/**
 * 文字列 ヘルパー
 */
public final class StringUtil {
    public static boolean isEmpty(String string) {
        return string == null || string.length() == 0;
    }
    public static boolean isEqual(String string1, String string2, boolean ignoreCase) {
        // Two nulls count as equal and a null against a string counts as unequal, so neither
        // equals call is ever handed null.
        if (string1 == null || string2 == null) {
            return string1 == string2;
        }
        return ignoreCase ? string1.equalsIgnoreCase(string2) : string1.equals(string2);
    }
    /**
     * A null array holds nothing. Matching is case-sensitive, and a null element matches a null
     * string.
     */
    public static boolean contains(String[] strings, String string) {
        if (strings != null) {
            for (String s : strings) {
                if (isEqual(s, string, false)) {
                    return true;
                }
            }
        }
        return false;
    }
    public static String urlEncode(Context context, String string) {
        try {
            // Form encoding: "a b&c" becomes "a+b%26c". On the exception path the input is
            // returned unencoded.
            return URLEncoder.encode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.error(context, e.toString());
            return string;
        }
    }
}
