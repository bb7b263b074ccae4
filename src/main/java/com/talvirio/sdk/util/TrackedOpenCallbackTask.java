/*
 * Main-thread step that forwards the resolved URL, with the placement, ad and test flag carried by
 * its owner, to the tracked deep-link or browser opener.
 */
package com.talvirio.sdk.util;

import com.talvirio.sdk.utils.ResourceLoader;

class TrackedOpenCallbackTask implements Runnable {

    final TrackedOpenCallback owner;

    final String resolvedUrl;

    TrackedOpenCallbackTask(TrackedOpenCallback owner, String resolvedUrl) {
        this.owner = owner;
        this.resolvedUrl = resolvedUrl;
    }

    @Override
    public void run() {
        // The kind is decided on the redirected URL, not on the original tracker URL.
        if (ResourceLoader.isDeepLink(resolvedUrl)) {
            AppUtils.openDeepLinkTracked(owner.context, owner.linkTest, owner.placementId, owner.adId, resolvedUrl, owner.callback);
        } else {
            AppUtils.openBrowserTracked(owner.context, owner.linkTest, owner.placementId, owner.adId, resolvedUrl, owner.callback);
        }
    }
}
