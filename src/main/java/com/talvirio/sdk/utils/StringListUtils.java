/*
 * Turns a separated preference string into a list and back; split drops empty items, so "a;;b"
 * comes back from join as "a;b".
 */
package com.talvirio.sdk.utils;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Splits and joins the ";"-separated lists the SDK keeps as one preference string.
 */
public class StringListUtils {

    /**
     * Empty items are skipped, so "" gives an empty list and "a;;b" gives [a, b].
     */
    public static ArrayList<String> split(String text, String separator) {
        ArrayList<String> result = new ArrayList<>();
        if (TextUtils.isEmpty(text)) {
            return result;
        }
        // Pattern.quote makes the separator literal, so "." or "|" split on that character instead
        // of acting as regex.
        for (String item : text.split(java.util.regex.Pattern.quote(separator))) {
            if (!item.isEmpty()) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * A null list gives "".
     */
    public static String join(ArrayList<String> items, String separator) {
        if (items == null) {
            return "";
        }
        // An empty list gives "" as well.
        return TextUtils.join(separator, items);
    }
}
