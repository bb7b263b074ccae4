/*
 * Stand-in for Pangle's PAGNativeAd: loadAd answers at once (after PAGSdk.init) with an ad built
 * for the slot; once registered, its container on screen is the impression, a tap on a click or
 * creative view a click, a tap on the dislike view a dismissal.
 */
package com.bytedance.sdk.openadsdk.api.nativeAd;

import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.api.internal.StandIn;

import java.util.List;

public class PAGNativeAd {

    private final PAGNativeAdData data;

    private boolean showed;

    private PAGNativeAd(String slotId) {
        this.data = new PAGNativeAdData(StandIn.appContext, slotId);
    }

    /**
     * The request is ignored; a load fails only before init or on an empty slot id.
     */
    public static void loadAd(String slotId, PAGNativeRequest request, PAGNativeAdLoadListener loadListener) {
        StandIn.post(() -> {
            String error = StandIn.loadError(slotId);
            if (error != null) {
                loadListener.onError(-1, error);
            } else {
                loadListener.onAdLoaded(new PAGNativeAd(slotId));
            }
        });
    }

    public PAGNativeAdData getNativeAdData() {
        return data;
    }

    public void registerViewForInteraction(ViewGroup container, List<View> clickViews, List<View> creativeViews, View dislikeView, final PAGNativeAdInteractionListener listener) {
        View.OnClickListener click = v -> {
            if (listener != null) listener.onAdClicked();
        };
        for (List<View> views : new List[]{clickViews, creativeViews}) {
            if (views == null) continue;
            for (View view : views) {
                if (view != null) view.setOnClickListener(click);
            }
        }
        if (dislikeView != null) {
            dislikeView.setOnClickListener(v -> {
                if (listener != null) listener.onAdDismissed();
            });
        }
        Runnable impression = () -> {
            if (!showed) {
                showed = true;
                if (listener != null) listener.onAdShowed();
            }
        };
        // The impression counts as soon as the container is attached to a window, however little
        // of it is visible.
        if (container.isAttachedToWindow()) {
            impression.run();
        } else {
            container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    impression.run();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
    }
}
