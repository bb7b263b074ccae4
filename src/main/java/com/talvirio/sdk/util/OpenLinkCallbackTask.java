/*
 * Main-thread step that sends a redirect-resolved URL on, by its kind, with the owner's context
 * and callback.
 */
package com.talvirio.sdk.util;

import com.talvirio.sdk.utils.ResourceLoader;

class OpenLinkCallbackTask implements Runnable {

    final OpenLinkCallback owner;

    final String url;

    OpenLinkCallbackTask(OpenLinkCallback owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public void run() {
        // Deep links go through openUri's intent resolution; any other URL goes to openFallback.
        if (ResourceLoader.isDeepLink(url)) {
            AppUtils.openUri(owner.context, url, owner.callback);
        } else {
            AppUtils.openFallback(owner.context, url, owner.callback);
        }
    }
}
