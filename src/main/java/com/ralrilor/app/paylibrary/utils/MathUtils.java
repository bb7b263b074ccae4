/*
 * BigDecimal division helper; the result becomes a double only after rounding.
 */
package com.ralrilor.app.paylibrary.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MathUtils {

    /**
     * v1 / v2 rounded half up to scale decimals, e.g. div("4990000", "1000000", 2) = 4.99.
     */
    public static double div(String v1, String v2, int scale) {
        // Throws if either string is not a number or if v2 is zero.
        return new BigDecimal(v1).divide(new BigDecimal(v2), scale, RoundingMode.HALF_UP).doubleValue();
    }
}
