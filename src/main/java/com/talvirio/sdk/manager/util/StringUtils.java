/*
 * Helpers for strings: collecting the distinct first capture groups of a regex, in order of first
 * appearance, and trimming a non-empty string.
 */
package com.talvirio.sdk.manager.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    public static List<String> findAllGroups(String content, String patternStr){

        List<String> result = new ArrayList<>();

        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(content);

        // For example, content "a1 b2 a1" with pattern "a(\d)" gives ["1"]. The pattern needs at
        // least one group, or group(1) throws.
        while (matcher.find()) {

            String group = matcher.group(1);

            if (!result.contains(group)) {
                result.add(group);
            }
        }

        return result;
    }

    /**
     * null and empty strings are returned as they came, and a string of only spaces trims to
     * empty.
     */
    public static String trimOrNull(String source) {

        if (!TextUtils.isEmpty(source)) {

            return source.trim();
        }

        return source;
    }


}
