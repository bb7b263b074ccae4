// Stand-in for the optional ad viewer library com.ralrilor.utils.viewer: only what the SDK calls.
package com.ralrilor.utils.viewer;

import com.ralrilor.utils.viewer.ads.adinfo.AdInfo;

/**
 * The viewer reports the ad it is showing. This build has no viewer screen, so no ad is ever
 * showing in it and getShowingAdInfo answers null, which the SDK treats as "no viewer ad".
 */
public class ViewerManager {
    private static AdInfo showingAdInfo;

    public static AdInfo getShowingAdInfo() {
        return showingAdInfo;
    }
}
