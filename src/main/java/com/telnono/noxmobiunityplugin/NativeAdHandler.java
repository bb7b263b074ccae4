/*
 * Keeps listeners and views in two maps keyed by native id. A native goes through registNewNative,
 * createNativeView and loadNative. loadNative's cached signal hands the game an AiadNative holding
 * only the placement id. The game passes that back to showNative, which shows and refreshes the
 * view, and hideNative removes the view, the SDK ad and the listener. Each show wraps its proxy in
 * a fresh TemplateEvents so the events from its two sources are merged.
 */
package com.telnono.noxmobiunityplugin;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvirio.sdk.AdCacheFetcher;
import com.talvirio.sdk.AdSdkFacade;
import com.talvirio.sdk.R;
import com.talvirio.sdk.ads.banner.ui.NoxBannerView;
import com.talvirio.sdk.ads.nativead.custom.CustomNoxNativeView;
import com.talvirio.sdk.export.entity.AiadNative;
import com.talvirio.sdk.export.entity.NoxEvent;
import com.talvirio.sdk.export.listener.OnAdCacheStartListener;
import com.talvirio.sdk.export.listener.OnBannerShowListener;
import com.talvirio.sdk.export.listener.OnNativeShowListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Native templates for the game, one NoxBannerView per native id (the placement id) on the plugin
 * Activity at the listener's x/y. Natives are fetched with AdCacheFetcher.fetchNativeAdWithType;
 * the request result reaches the game through RequestTemplateNativeListenerProxy, the template
 * events through OnNativeTemplateListenerProxy. Runs on the main thread.
 */
public class NativeAdHandler {
    private static final String TAG = "NativeAdHandler";

    /**
     * The native type the networks fill into a CustomNoxNativeView (the custom template).
     */
    private static final int CUSTOM_TEMPLATE = -1;

    private final Map<String, NoxAdNativeListener> listeners = new HashMap<>();
    private final Map<String, NoxBannerView> views = new HashMap<>();

    public void registNewNative(NoxAdNativeListener listener) {
        listeners.put(listener.getNativeID(), listener);
    }

    /**
     * Creates the native's view at the listener's x/y, kept hidden until showNative.
     */
    public void createNativeView(NoxAdNativeListener listener) {
        String nativeId = listener.getNativeID();
        NoxBannerView view = views.get(nativeId);
        // One view per id; a second call keeps the existing view and its first position.
        if (view == null) {
            Activity activity = PluginUtils.getActivity();
            view = new NoxBannerView(activity);
            view.setCustomNativeView(templateView(activity));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Absolute placement: top-left gravity with the listener's x/y as margins.
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.leftMargin = listener.getPoX();
            params.topMargin = listener.getPoY();
            // INVISIBLE rather than GONE, so the view is laid out in place while it waits.
            view.setVisibility(View.INVISIBLE);
            activity.addContentView(view, params);
            views.put(nativeId, view);
        }
    }

    /**
     * Fetches the native; onRequestFinish gets code 0 and the ad once it is cached, or the error.
     */
    public void loadNative(NoxAdNativeListener listener) {
        final String nativeId = listener.getNativeID();
        final RequestTemplateNativeListenerProxy proxy = new RequestTemplateNativeListenerProxy(listener);
        // The wait is set up before the fetch; its runnable reports code 0 with an AiadNative
        // carrying only the placement id.
        PluginUtils.whenCached(nativeId, new Runnable() {
            @Override
            public void run() {
                AiadNative aiadNative = new AiadNative();
                aiadNative.setPlacementId(nativeId);
                proxy.onRequestFinish(event(0, "success"), aiadNative);
            }
        });
        AdCacheFetcher.createInstance().fetchNativeAdWithType(nativeId, CUSTOM_TEMPLATE, new OnAdCacheStartListener() {
            @Override
            public void startSuccess() {
            }

            // A start failure is reported through the same onRequestFinish, with the SDK's code
            // and a null ad.
            @Override
            public void startFailed(int errorCode, String errorMessage) {
                PluginUtils.e(TAG, "native fetch failed " + nativeId + ": " + errorCode + " " + errorMessage);
                PluginUtils.removeWaits(nativeId, false);
                proxy.onRequestFinish(event(errorCode, errorMessage), null);
            }
        });
    }

    /**
     * Shows the cached native in its view. The template events come both from the SDK's native
     * listener (AdSdkFacade.showNative) and from the view; the game hears one impression and one
     * click per show.
     */
    public void showNative(NoxAdNativeListener listener, AiadNative aiadNative) {
        // The placement id carried by the AiadNative wins over the listener's id.
        String nativeId = aiadNative != null && aiadNative.getPlacementId() != null
                ? aiadNative.getPlacementId() : listener.getNativeID();
        if (!views.containsKey(nativeId)) {
            // A show without an earlier createNativeView still gets a view.
            createNativeView(listener);
        }
        final OnNativeTemplateListenerProxy proxy = new OnNativeTemplateListenerProxy(listener);
        // A new TemplateEvents per show, so its impression and click flags start clear each time.
        final TemplateEvents events = new TemplateEvents(proxy);
        // The SDK listener here and the view listener below feed the same events object, which
        // passes each kind on once.
        AdSdkFacade.getInstance().showNative(nativeId, events);
        NoxBannerView view = views.get(nativeId);
        // Made visible before the refresh.
        view.setVisibility(View.VISIBLE);
        view.refreshBanner(nativeId, new OnBannerShowListener() {
            @Override
            public void onBannerImpression() {
                events.onTemplateImpression();
            }

            @Override
            public void onBannerClick() {
                events.onTemplateClick();
            }

            @Override
            public void onBannerError(int errorCode, String errorMessage) {
                events.onTemplateError(errorCode, errorMessage);
            }
        });
    }

    /**
     * Removes the native's view and drops its listeners.
     */
    public void hideNative(String nativeId) {
        // The same removeWaits call as on a failed fetch, made before the view goes.
        PluginUtils.removeWaits(nativeId, false);
        NoxBannerView view = views.remove(nativeId);
        if (view != null) {
            view.destroyAds();
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        // removeAd here, where BannerHandler uses cancelAd.
        AdSdkFacade.getInstance().removeAd(nativeId);
        listeners.remove(nativeId);
    }

    /**
     * The template the natives are filled into: icon, title, body and button in a column.
     */
    private static CustomNoxNativeView templateView(Activity activity) {
        // A vertical column: an icon frame, then title, body and call-to-action text views in that
        // order, each tagged with the SDK's native ids.
        LinearLayout child = new LinearLayout(activity);
        child.setOrientation(LinearLayout.VERTICAL);
        FrameLayout icon = new FrameLayout(activity);
        icon.setId(R.id.nox_native_icon);
        child.addView(icon);
        for (int id : new int[]{R.id.nox_native_title, R.id.nox_native_body, R.id.nox_native_cta}) {
            TextView text = new TextView(activity);
            text.setId(id);
            child.addView(text);
        }
        CustomNoxNativeView view = new CustomNoxNativeView(activity);
        view.setNativeChildView(child);
        return view;
    }

    /**
     * Code 0 with "success" is the event loadNative sends on success.
     */
    private static NoxEvent event(int code, String message) {
        NoxEvent event = new NoxEvent();
        event.setCode(code);
        event.setMessage(message);
        return event;
    }

    /**
     * Passes one impression and one click per show on to the game; errors always.
     */
    private static class TemplateEvents implements OnNativeShowListener {
        private final OnNativeShowListener target;
        /**
         * Set on the first event of each kind and never cleared; a new object is made for each
         * show.
         */
        private boolean impressed;
        private boolean clicked;

        TemplateEvents(OnNativeShowListener target) {
            this.target = target;
        }

        @Override
        public void onTemplateImpression() {
            if (!impressed) {
                impressed = true;
                target.onTemplateImpression();
            }
        }

        @Override
        public void onTemplateClick() {
            if (!clicked) {
                clicked = true;
                target.onTemplateClick();
            }
        }

        @Override
        public void onTemplateError(int errorCode, String errorMessage) {
            // Errors are passed on every time, without de-duplication.
            target.onTemplateError(errorCode, errorMessage);
        }
    }
}
