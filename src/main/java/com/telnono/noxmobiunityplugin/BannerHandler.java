/*
 * Keeps two maps keyed by banner id: the game's listeners and the views added to the plugin
 * Activity. A banner goes through registerNewBanner, then createBanner or createFixedBanner, then
 * a show call. The show call places the view and either fetches and waits for the cache or
 * refreshes straight from it. hideBanner undoes all of it. The show methods need a view from a
 * create call first, since place and layoutOf read it from the map without a check.
 */
package com.telnono.noxmobiunityplugin;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talvirio.sdk.AdCacheFetcher;
import com.talvirio.sdk.AdSdkFacade;
import com.talvirio.sdk.ads.banner.ui.NoxBannerView;
import com.talvirio.sdk.export.listener.OnAdCacheStartListener;
import com.talvirio.sdk.export.listener.OnBannerShowListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Banners for the game, one NoxBannerView per banner id (the placement id) on the plugin Activity.
 * Banners are fetched with AdCacheFetcher.fetchBannerAd and shown by the view's refreshBanner;
 * impression, click and error reach the game's NoxAdBannerListener. Runs on the main thread.
 */
public class BannerHandler {
    private static final String TAG = "BannerHandler";

    /**
     * Fixed positions given by getFixedPos(); the offsets then move the banner by x/y pixels.
     */
    public static final int POS_TOP = 0;
    public static final int POS_BOTTOM = 1;
    public static final int POS_TOP_LEFT = 2;
    public static final int POS_TOP_RIGHT = 3;
    public static final int POS_BOTTOM_LEFT = 4;
    public static final int POS_BOTTOM_RIGHT = 5;
    public static final int POS_CENTER = 6;

    /**
     * Fixed size code of the banners the plugin asks for.
     */
    private static final int BANNER_SIZE = 1;

    /**
     * Read again at every banner event, so events arriving after hideBanner reach no one.
     */
    private final Map<String, NoxAdBannerListener> listeners = new HashMap<>();
    private final Map<String, NoxBannerView> views = new HashMap<>();

    /**
     * A second listener for the same id replaces the first.
     */
    public void registerNewBanner(NoxAdBannerListener listener) {
        listeners.put(listener.getBannerID(), listener);
    }

    /**
     * Creates the banner's view for an absolute position; showBannerABS places it.
     */
    public void createBanner(NoxAdBannerListener listener) {
        // Both create calls share createView, so the kind of position is decided only by the show
        // method used later.
        createView(listener.getBannerID());
    }

    /**
     * Creates the banner's view for a fixed position; showBannerFixed / showBannerCached place it.
     */
    public void createFixedBanner(NoxAdBannerListener listener) {
        createView(listener.getBannerID());
    }

    private NoxBannerView createView(String bannerId) {
        // One view per id: a repeated create returns the view already added.
        NoxBannerView view = views.get(bannerId);
        if (view == null) {
            Activity activity = PluginUtils.getActivity();
            view = new NoxBannerView(activity);
            view.setAdSize(BANNER_SIZE);
            // Added at wrap-content size with FrameLayout params, which layoutOf later casts back
            // and edits.
            activity.addContentView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            views.put(bannerId, view);
        }
        return view;
    }

    /**
     * Fetches the banner and shows it, once cached, with its top left corner at x/y.
     */
    public void showBannerABS(String bannerId, int x, int y) {
        // The view's own params object is edited in place, then set again by place.
        FrameLayout.LayoutParams params = layoutOf(bannerId);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.leftMargin = x;
        params.topMargin = y;
        // Offsets of 0 clear any translation left by an earlier fixed placement.
        place(bannerId, params, 0, 0);
        fetchAndShow(bannerId);
    }

    /**
     * Fetches the banner and shows it, once cached, at the fixed position moved by the offsets.
     */
    public void showBannerFixed(String bannerId, int fixedPos, int offsetX, int offsetY) {
        // Example: POS_BOTTOM_RIGHT with -10 and -20 sets bottom-right gravity and moves the
        // banner 10 px left and 20 px up.
        place(bannerId, fixedLayout(bannerId, fixedPos), offsetX, offsetY);
        fetchAndShow(bannerId);
    }

    /**
     * Shows a banner that is already cached at the fixed position moved by the offsets; without
     * one the game hears onAdError.
     */
    public void showBannerCached(String bannerId, int fixedPos, int offsetX, int offsetY) {
        // The view is placed even when no banner is cached.
        place(bannerId, fixedLayout(bannerId, fixedPos), offsetX, offsetY);
        if (!isBannerAvailable(bannerId)) {
            // The error goes through bannerListener, so the game hears it as onAdError with code
            // -1.
            bannerListener(bannerId).onBannerError(-1, "no cached banner");
            return;
        }
        views.get(bannerId).refreshBanner(bannerId, bannerListener(bannerId));
    }

    /**
     * Only fetches the banner into the cache; nothing is shown.
     */
    public void loadBannerAd(NoxAdBannerListener listener) {
        // A failed fetch is reported to the listener passed in, not to the registered one.
        fetch(listener.getBannerID(), listener);
    }

    public boolean isBannerAvailable(String bannerId) {
        // Readiness is asked of the SDK using the banner id as the placement id.
        return AdSdkFacade.getInstance().isAdReady(bannerId);
    }

    /**
     * Removes the banner's view and drops its listeners.
     */
    public void hideBanner(String bannerId) {
        // The same removeWaits call as on a failed fetch, made before the view goes.
        PluginUtils.removeWaits(bannerId, false);
        NoxBannerView view = views.remove(bannerId);
        if (view != null) {
            // destroyAds runs before the view is detached from its parent.
            view.destroyAds();
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        // The SDK side is cancelled before the listener is dropped, last.
        AdSdkFacade.getInstance().cancelAd(bannerId);
        listeners.remove(bannerId);
    }

    private void fetchAndShow(final String bannerId) {
        // The wait is set up before the fetch starts; its runnable refreshes the view once the
        // banner is cached.
        PluginUtils.whenCached(bannerId, new Runnable() {
            @Override
            public void run() {
                NoxBannerView view = views.get(bannerId);
                // hideBanner may have removed the view before the cache result arrives.
                if (view != null) {
                    view.refreshBanner(bannerId, bannerListener(bannerId));
                }
            }
        });
        // The registered listener may be null; fetch checks for that.
        fetch(bannerId, listeners.get(bannerId));
    }

    private void fetch(final String bannerId, final NoxAdBannerListener listener) {
        // A new fetcher for each call, with the same size code as the views.
        AdCacheFetcher.createInstance().setBannerSize(BANNER_SIZE).fetchBannerAd(bannerId, new OnAdCacheStartListener() {
            // startSuccess does nothing; showing is left to the whenCached runnable.
            @Override
            public void startSuccess() {
            }

            @Override
            public void startFailed(int errorCode, String errorMessage) {
                PluginUtils.e(TAG, "banner fetch failed " + bannerId + ": " + errorCode + " " + errorMessage);
                // The same removeWaits call hideBanner makes, done before the game hears the
                // error.
                PluginUtils.removeWaits(bannerId, false);
                if (listener != null) {
                    listener.onAdError(errorCode, errorMessage);
                }
            }
        });
    }

    private FrameLayout.LayoutParams layoutOf(String bannerId) {
        // The cast holds because createView added the view with FrameLayout params; with no
        // earlier create call, the view here is null.
        return (FrameLayout.LayoutParams) views.get(bannerId).getLayoutParams();
    }

    private FrameLayout.LayoutParams fixedLayout(String bannerId, int fixedPos) {
        FrameLayout.LayoutParams params = layoutOf(bannerId);
        // Margins are reset so an earlier showBannerABS position does not add to the fixed
        // gravity.
        params.leftMargin = 0;
        params.topMargin = 0;
        switch (fixedPos) {
            case POS_TOP:
                params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                break;
            case POS_TOP_LEFT:
                params.gravity = Gravity.TOP | Gravity.LEFT;
                break;
            case POS_TOP_RIGHT:
                params.gravity = Gravity.TOP | Gravity.RIGHT;
                break;
            case POS_BOTTOM_LEFT:
                params.gravity = Gravity.BOTTOM | Gravity.LEFT;
                break;
            case POS_BOTTOM_RIGHT:
                params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                break;
            case POS_CENTER:
                params.gravity = Gravity.CENTER;
                break;
            // POS_BOTTOM and any unknown code both get bottom center.
            default:
                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                break;
        }
        return params;
    }

    private void place(String bannerId, FrameLayout.LayoutParams params, int offsetX, int offsetY) {
        NoxBannerView view = views.get(bannerId);
        // Translation shifts the drawn view after layout, on top of gravity and margins.
        view.setTranslationX(offsetX);
        view.setTranslationY(offsetY);
        view.setLayoutParams(params);
    }

    /**
     * Hands the view's banner events to the game's listener of this banner id.
     */
    private OnBannerShowListener bannerListener(final String bannerId) {
        return new OnBannerShowListener() {
            @Override
            public void onBannerImpression() {
                PluginUtils.e(TAG, "onBannerImpression " + bannerId);
                // Looked up when the event comes, so a listener replaced by registerNewBanner gets
                // the later events.
                NoxAdBannerListener listener = listeners.get(bannerId);
                if (listener != null) {
                    listener.onAdImpression();
                }
            }

            @Override
            public void onBannerClick() {
                PluginUtils.e(TAG, "onBannerClick " + bannerId);
                NoxAdBannerListener listener = listeners.get(bannerId);
                if (listener != null) {
                    listener.onAdClick();
                }
            }

            @Override
            public void onBannerError(int errorCode, String errorMessage) {
                PluginUtils.e(TAG, "onBannerError " + bannerId + ": " + errorCode + " " + errorMessage);
                NoxAdBannerListener listener = listeners.get(bannerId);
                if (listener != null) {
                    listener.onAdError(errorCode, errorMessage);
                }
            }
        };
    }
}
