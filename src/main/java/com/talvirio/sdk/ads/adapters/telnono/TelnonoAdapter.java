/*
 * Bridges the mediation layer to three ad managers looked up by name in ContextRegistry:
 * interstitial, rewarded video and native. Interstitial and rewarded loads forward to their
 * manager, keep each returned ad with a non-empty id in a per-format map under the load's extra,
 * and then pass the result to the caller's listener. Shows look the ad up by its own id, show it
 * through the manager and then drop the map entry, so availability is a map lookup that turns
 * false after one show. Native ads are loaded by placement and drawn only into custom views by
 * TelnonoCustomNativeViewFiller, and init hooks the caller's placement-availability listener into
 * the rewarded context.
 */
package com.talvirio.sdk.ads.adapters.telnono;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.talvirio.sdk.ads.configration.AdPlacementManager;
import com.talvirio.sdk.ads.mediation.AbstractAdapter;
import com.talvirio.sdk.ads.mediation.AdListLoadCallback;
import com.talvirio.sdk.ads.mediation.VideoAdCallback;
import com.talvirio.sdk.ads.mediation.capability.InterstitialAdCapable;
import com.talvirio.sdk.ads.mediation.capability.RewardedVideoAdCapable;
import com.talvirio.sdk.ads.mediation.capability.NativeAdCapable;
import com.talvirio.sdk.ads.nativead.custom.CustomNoxNativeView;
import com.talvirio.sdk.ads.nativead.ui.NoxNativeView;
import com.talvirio.sdk.common.util.Logger;
import com.talvirio.sdk.core.interstitial.InterstitialAdManager;
import com.talvirio.sdk.core.listener.InterstitialLoadListener;
import com.talvirio.sdk.core.listener.InterstitialShowListener;
import com.talvirio.sdk.core.listener.NativeAdLoadCallback;
import com.talvirio.sdk.core.listener.RewardedVideoLoadListener;
import com.talvirio.sdk.core.ad.InterstitialAd2;
import com.talvirio.sdk.core.entity.NativeAd2;
import com.talvirio.sdk.core.ad.RewardedVideoAd;
import com.talvirio.sdk.core.nativead.NativeAdManager;
import com.talvirio.sdk.core.rewarded.RewardedContext;
import com.talvirio.sdk.entity.AdUnitEntity;
import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.export.entity.NoxEvent;
import com.talvirio.sdk.export.listener.OnNativeShowListener;
import com.talvirio.sdk.export.listener.OnVideoPlacementAvailableListener;
import com.talvirio.sdk.context.registry.ContextRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Keep
public class TelnonoAdapter extends AbstractAdapter implements InterstitialAdCapable, NativeAdCapable, RewardedVideoAdCapable {

	private boolean isBannerAvailable = true;

	/**
	 * Keyed by the ad id the caller's ad carries (the load's extra), holding the manager's own ad,
	 * which is shown by its own id. Holds only ads with a non-empty id; ads without one are still
	 * passed to the caller but always report unavailable.
	 */
	private Map<String, InterstitialAd2> interstitialAds = new HashMap<>();

	/**
	 * Same scheme as interstitialAds, for rewarded videos: filled on load success under the load's
	 * extra, read and emptied by showRewardedVideo, and checked by isRewardedVideoAvailable.
	 */
	private Map<String, RewardedVideoAd> rewardedVideoAds = new HashMap<>();

	@Override
	public void destroyNativeAd(String adId) { }

	public TelnonoAdapter(String adapterName) {
		super(adapterName);
	}

	@Override
	protected void init(Context context, AdUnitEntity adUnit, OnVideoPlacementAvailableListener videoPlacementAvailableListener) {
		registerVideoPlacementAvailable(videoPlacementAvailableListener);
	}

	@Override
	public void loadInterstitialAd(Context context, String placementId, String adUnitId, final String extra, AdUnitEntity adUnit, InterstitialLoadListener listener) {
		// A missing interstitial manager fails the load with code -1, as the show path reports it.
		InterstitialAdManager interstitialManager = (InterstitialAdManager) ContextRegistry.get("aiad_interstitial_context");
		if(interstitialManager == null) {
			if(listener != null) {
				listener.onInterstitialLoadFailed(-1, "inner error");
			}
			return;
		}
		// The wrapping listener records the ad before the caller hears of success, so
		// isInterstitialAvailable(extra) is already true when onInterstitialLoadSuccess reaches
		// the caller.
		interstitialManager.loadInterstitial(placementId, new InterstitialLoadListener() {
			@Override
			public void onInterstitialLoadFailed(int code, String message) {
				if(listener != null) {
					listener.onInterstitialLoadFailed(code, message);
				}
			}

			@Override
			public void onInterstitialLoadSuccess(InterstitialAd2 interstitialAd) {
				if(interstitialAd != null) {
					String adId = interstitialAd.getAdId();
					if(!TextUtils.isEmpty(adId)) {
						interstitialAds.put(extra, interstitialAd);
					}
				}

				if(listener != null) {
					listener.onInterstitialLoadSuccess(interstitialAd);
				}
			}
		});
	}

	@Override
	public void showInterstitialAd(Context context, InterstitialAd2 adData, InterstitialShowListener listener) {
		String adId = adData.getAdId();
		// When no entry matches, the shown ad's own id goes to the manager unchanged; an ad with
		// id "a1" and no entry is still shown as "a1".
		InterstitialAd2 loaded = interstitialAds.get(adId);

		InterstitialAdManager interstitialManager = (InterstitialAdManager) ContextRegistry.get("aiad_interstitial_context");
		if(interstitialManager != null) {
			interstitialManager.showInterstitial(loaded != null ? loaded.getAdId() : adId, listener);
		} else {
			if(listener != null) {
				listener.onInterstitialError(-1, "inner error");
			}
		}

		// Removal runs after the show call returns, whether the show succeeded, failed or had no
		// manager, so a second show of the same id finds no entry and availability reads false.
		interstitialAds.remove(adId);
	}

	@Override
	public boolean isInterstitialAvailable(String localId) {
		// True only between a successful load of an ad with a non-empty id and the show that
		// removes that key; a failed load never adds an entry.
		return interstitialAds.containsKey(localId);
	}

	@Override
	public void loadRewardedVideo(Context context, final String placementId, String adUnitId, final String extra, AdUnitEntity adUnit, final RewardedVideoLoadListener listener) {
		RewardedContext rewardedContext = (RewardedContext) ContextRegistry.get("aiad_rewarded_context");
		if(rewardedContext == null) {
			if(listener != null) {
				listener.onLoadFailed(-1, "inner error");
			}
			return;
		}

		// The adapter itself is handed to the rewarded context, along with a wrapping listener
		// that, like the interstitial path, stores the ad under extra before reporting success.
		rewardedContext.loadRewardedVideo(placementId, TelnonoAdapter.this, new RewardedVideoLoadListener() {
			@Override
			public void onLoadSuccess(RewardedVideoAd rewardedVideoAd) {
				Logger.debug("TelnonoAdapter", "loadRewarded Success");
				if(rewardedVideoAd != null) {
					String adId = rewardedVideoAd.getAdId();
					if(!TextUtils.isEmpty(adId)) {
						rewardedVideoAds.put(extra, rewardedVideoAd);
					}
				}

				if(listener != null) {
					listener.onLoadSuccess(rewardedVideoAd);
				}
			}

			@Override
			public void onLoadFailed(int code, String message) {
				if(listener != null) {
					listener.onLoadFailed(code, message);
				}
			}
		});
	}

	@Override
	public void showRewardedVideo(Context context, RewardedVideoAd rewardedVideoAd, VideoAdCallback adCallback) {
		String adId = rewardedVideoAd.getAdId();
		RewardedVideoAd loaded = rewardedVideoAds.get(adId);

		RewardedContext rewardedContext = (RewardedContext) ContextRegistry.get("aiad_rewarded_context");
		if(rewardedContext != null) {
			// As with interstitials, an unmatched id falls back to the shown ad's own id, and the
			// entry is removed below whatever the outcome.
			rewardedContext.showVideo(loaded != null ? loaded.getAdId() : adId, adCallback);
		} else {
			if(adCallback != null) {
				adCallback.onVideoError(-1, "inner error");
			}
		}

		rewardedVideoAds.remove(adId);
	}

	@Override
	public boolean isRewardedVideoAvailable(String localId) {
		return rewardedVideoAds.containsKey(localId);
	}

	@Override
	public void loadNativeAd(Context context, String localId, String placementId, String extra, AdUnitEntity adUnit, AdSize adSize, final AdListLoadCallback listener) {
		// Unlike the other formats, a missing native manager reports "params error" rather than
		// "inner error", still with code -1.
		NativeAdManager nativeManager = (NativeAdManager) ContextRegistry.get("aiad_native_context");
		if(nativeManager == null) {
			if(listener != null) {
				listener.onLoadFailed(-1, "params error");
			}
			return;
		}

		// The manager takes a list of ids; this load always asks for exactly one, the placement.
		List<String> adIdList = new ArrayList<>();
		adIdList.add(placementId);

		nativeManager.loadNativeAds(adSize, adIdList, -1, new NativeAdLoadCallback() {
			@Override
			public void onNativeAdLoadSuccess(List<NativeAd2> adDataList) {
				if(listener != null) {
					listener.onAdsLoaded(adDataList);
				}
			}

			@Override
			public void onNativeAdLoadFailed(NoxEvent event) {
				// A null event still fails the caller's load, with the defaults -1 and "native
				// failed".
				int code = -1;
				String errorMsg = "native failed";
				if(event != null) {
					code = event.getCode();
					errorMsg = event.getMessage();
				}
				if(listener != null) {
					listener.onLoadFailed(code, errorMsg);
				}
			}
		});
	}

	@Override
	public void showNativeAd(NoxNativeView view, NativeAd2 nativeAd, OnNativeShowListener onNativeShowListener) {
		// Only template type -1 in a CustomNoxNativeView is drawn; type 0, or type -1 in a plain
		// NoxNativeView, gets onTemplateError(-1, "not support") and nothing is rendered.
		if(nativeAd.getTemplateType() == -1 && view instanceof CustomNoxNativeView) {
			TelnonoCustomNativeViewFiller.fillTelnonoNative((CustomNoxNativeView) view, nativeAd, onNativeShowListener);
		} else {
			if(onNativeShowListener != null) {
				onNativeShowListener.onTemplateError(-1, "not support");
			}
		}
	}

	@Override
	public boolean isNativeAdValid(String localId) {
		// Every id is reported valid, since this adapter keeps no native ad state to check
		// against.
		return true;
	}

	public void registerVideoPlacementAvailable(final OnVideoPlacementAvailableListener listener){
		// With no rewarded context there is nothing to hook up.
		RewardedContext rewardedContext = (RewardedContext) ContextRegistry.get("aiad_rewarded_context");
		if(rewardedContext == null) {
			return;
		}
		// The wrapper is installed even for a null listener; it then only logs each availability
		// change.
		rewardedContext.setVideoPlacementListener(new OnVideoPlacementAvailableListener() {
			@Override
			public void onVideoPlacementAvailableListener(String placementId, boolean available) {
				Logger.debug("TelnonoAdapter", "available----placementId:" + placementId + "---available:" + available);
				if (listener != null) {
					listener.onVideoPlacementAvailableListener(placementId, available);
				}
			}
		});

	}

	/**
	 * Static factory that only calls the constructor.
	 */
	public static TelnonoAdapter setupAdapter(String adapterName) {
		return new TelnonoAdapter(adapterName);
	}

	@Override
	public String getAdapterVersion() {
		// The adapter version and the mediation version return the same constant.
		return "4.2.9.0";
	}

	@Override
	public String getMediationSDKVersion() {
		return "4.2.9.0";
	}

	@Override
	public String getNativeAdTitle(NativeAd2 nativeAd) {
		// The title comes from the placement manager's current native for this id, not from
		// nativeAd itself.
		String adId = nativeAd.getAdId();
		return AdPlacementManager.getInstance().getCurrentNative(adId).getTitle();
	}
}
