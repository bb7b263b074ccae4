/*
 * Validates a banner AdSize, falling back to a fixed size when its explicit dimensions are
 * incomplete.
 */
package com.talvirio.sdk.utils;

import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.log.SdkLog;

/**
 * Checks a requested banner size before it is loaded.
 */
public class AdSizeUtils {

    /**
     * False for null. A size missing its width or height takes the dimensions of its fixed size,
     * or of the standard 320x50 banner (fixed size 1) when it has none.
     */
    public static boolean checkAdSize(AdSize adSize) {
        if (adSize == null) {
            SdkLog.logWarn("AdSizeUtils", "AdSize is null");
            return false;
        }
        // Either side at zero or below triggers this: 0x50 with fixed size 0 becomes fixed size 1,
        // while width and height stay unchanged and true is still returned.
        if (adSize.getWidth() <= 0 || adSize.getHeight() <= 0) {
            int fixed = adSize.getFixedSize() > 0 ? adSize.getFixedSize() : 1;
            SdkLog.logWarn("AdSizeUtils", "incomplete AdSize " + adSize.getWidth() + "x" + adSize.getHeight() + ", using fixed size " + fixed);
            adSize.setFixedSize(fixed);
        }
        return true;
    }
}
