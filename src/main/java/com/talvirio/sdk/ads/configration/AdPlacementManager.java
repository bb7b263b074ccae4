/*
 * Keeps the known ad placements and the loaded ad objects of each format, and answers whether a
 * placement has an ad ready to show. PlacementCache.putPlacement calls addPlacement, which records
 * the placement and sorts it into per-type lists by its ad type. Loaders then store ads in
 * format-specific maps through the add methods. The is...Available checks look the ad up again,
 * resolve its network's adapter through AdapterManager and ask that adapter. Native and banner ads
 * move from a cached map into a shown map the first time they are fetched as current. Rewarded
 * loads can be retried after 30 seconds.
 */
package com.talvirio.sdk.ads.configration;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.talvirio.sdk.ads.mediation.AbstractAdapter;
import com.talvirio.sdk.util.HashUtils;
import com.talvirio.sdk.common.util.Logger;
import com.talvirio.sdk.context.registry.ContextRegistry;
import com.talvirio.sdk.core.MainContext;
import com.talvirio.sdk.core.rewarded.RewardedContext;
import com.talvirio.sdk.core.ad.AdBase;
import com.talvirio.sdk.core.model.AdInfo2;
import com.talvirio.sdk.core.ad.AppOpenAd2;
import com.talvirio.sdk.core.ad.AudioAd;
import com.talvirio.sdk.core.ad.BannerAd;
import com.talvirio.sdk.core.ad.InterstitialAd2;
import com.talvirio.sdk.core.entity.NativeAd2;
import com.talvirio.sdk.core.ad.RewardedAdEntity;
import com.talvirio.sdk.core.ad.RewardedVideoAd;
import com.talvirio.sdk.entity.PlacementEntity;
import com.talvirio.sdk.utils.KeyValueStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一个广告位合集的管理类
 */
public class AdPlacementManager {

    /**
     * getInstance creates this on its first call and returns the same object after that.
     */
    public static AdPlacementManager instance;

    //合集中的广告位，key：placementId
    private Map<String, PlacementEntity> placements = new HashMap<String, PlacementEntity>();

    /**
     * Created on the first scheduleAdRetry call, so retries run on the looper of the thread that
     * made that call. cancelAdRetry does nothing before then.
     */
    private Handler handler;

    private Map<String, RewardedVideoAd> rewardedVideoSources;

    private Map<String, RewardedAdEntity> rewardedInterstitialSources;

    private Map<String, AdInfo2> rewardedSources;

    /**
     * Holds interstitials under two kinds of key. addVideoSource stores under the placement id,
     * while addVideoSourceWithGeneratedId stores under a hashed id. getVideoSource and
     * isInterstitialAvailable look up by placement id, so an ad stored only under a generated id
     * is reached through getAdById or removeVideoSource instead.
     */
    private Map<String, InterstitialAd2> videoSources;

    //audio adSource
    private Map<String, AudioAd> audioSources;

    //app open adSource
    private Map<String, AppOpenAd2> appOpenSources;

    //native广告源，keyvalue对应adid-adsource
    private Map<String, NativeAd2> nativeSources;
    /**
     * Ads handed out by getCurrentNative, keyed by placement id. nativeSources keeps ads under
     * whatever id they were added with, so an ad is promoted into this map only when that id
     * equals the placement id.
     */
    private Map<String, NativeAd2> shownNativeSources;
    /**
     * Held by addNativeSource and addNativeSourceWithGeneratedId while they set the ad id and
     * write nativeSources.
     */
    private final Object nativeLock = new Object();

    //banner广告源，keyvalue对应adid-adsource
    private Map<String, BannerAd> cachedBannerSources;
    private Map<String, BannerAd> shownBannerSources;
    private final Object bannerLock = new Object();
    private Map<String, BannerAd> currentSources;

    //重试任务，key：placementid
    private Map<String, Runnable> retryRunnables = new HashMap<String, Runnable>();

    private Map<String, BannerAd> bannerSources;

    //缓存内容 key：placementid  value:currentTimeMillis
    private Map<String, Long> placementTimes = new HashMap<String, Long>();

    /**
     * Per-type placement lists filled by separatePlacements. Each queue method skips null and any
     * entity already present by equals. Every queue except the type two and type four queues also
     * resets the entity's state to 0 before adding it.
     */
    private List<PlacementEntity> typeThreePlacements = new ArrayList<PlacementEntity>();
    private List<PlacementEntity> typeNinePlacements = new ArrayList<PlacementEntity>();
    private List<PlacementEntity> typeTwoPlacements = new ArrayList<PlacementEntity>();
    private List<PlacementEntity> typeFourPlacements = new ArrayList<PlacementEntity>();
    private List<PlacementEntity> typeOnePlacements = new ArrayList<PlacementEntity>();
    private List<PlacementEntity> typeFivePlacements = new ArrayList<PlacementEntity>();
    private List<PlacementEntity> typeSixPlacements = new ArrayList<PlacementEntity>();
    private List<PlacementEntity> typeSevenPlacements = new ArrayList<PlacementEntity>();

    public AdPlacementManager() {
        rewardedVideoSources = new HashMap<>();
        rewardedInterstitialSources = new HashMap<>();
        rewardedSources = new HashMap<>();
        videoSources = new HashMap<>();
        audioSources = new HashMap<>();
        appOpenSources = new HashMap<>();
        nativeSources = new HashMap<>();
        shownNativeSources = new HashMap<>();
        cachedBannerSources = new HashMap<>();
        shownBannerSources = new HashMap<>();
        currentSources = new HashMap<>();
        bannerSources = new HashMap<>();
    }

    public static AdPlacementManager getInstance() {
        if (instance == null) {
            instance = new AdPlacementManager();
        }
        return instance;
    }

    /***   广告位存储逻辑分成功能分割区  ***/

    //将placementEntity放进typeOneList列表中
    public void queueTypeOnePlacement(PlacementEntity placementEntity) {
        // The duplicate check runs before setState(0), so an entity that is already queued keeps
        // its current state.
        if (placementEntity == null) {
            return;
        }
        if (typeOnePlacements.contains(placementEntity)) {
            return;
        }
        placementEntity.setState(0);
        typeOnePlacements.add(placementEntity);
    }

    //将placementEntity放进typeTwoList列表中
    public void queueTypeTwoPlacement(PlacementEntity placementEntity) {
        if (placementEntity == null) {
            return;
        }
        if (typeTwoPlacements.contains(placementEntity)) {
            return;
        }
        // No state reset here. A type 9 placement reaches this list right after
        // queueTypeNinePlacement has set its state to 0, and it keeps that state.
        typeTwoPlacements.add(placementEntity);
    }

    //将placementEntity放进typThreeList列表中
    public void queueTypeThreePlacement(PlacementEntity placementEntity) {
        if (placementEntity == null) {
            return;
        }
        if (typeThreePlacements.contains(placementEntity)) {
            return;
        }
        placementEntity.setState(0);
        typeThreePlacements.add(placementEntity);
    }

    //将placementEntity放进typeFourList列表中
    public void queueTypeFourPlacement(PlacementEntity placementEntity) {
        if (placementEntity == null) {
            return;
        }
        if (typeFourPlacements.contains(placementEntity)) {
            return;
        }
        typeFourPlacements.add(placementEntity);
    }

    public void queueTypeFivePlacement(PlacementEntity placementEntity) {
        if (placementEntity == null) {
            return;
        }
        if (typeFivePlacements.contains(placementEntity)) {
            return;
        }
        placementEntity.setState(0);
        typeFivePlacements.add(placementEntity);
    }

    /**
     * Private, since separatePlacements is the only code that reaches the type six and type seven
     * queues.
     */
    private void queueTypeSixPlacement(PlacementEntity placementEntity) {
        if (placementEntity == null) {
            return;
        }
        if (typeSixPlacements.contains(placementEntity)) {
            return;
        }
        placementEntity.setState(0);
        typeSixPlacements.add(placementEntity);
    }

    private void queueTypeSevenPlacement(PlacementEntity placementEntity) {
        if (placementEntity == null) {
            return;
        }
        if (typeSevenPlacements.contains(placementEntity)) {
            return;
        }
        placementEntity.setState(0);
        typeSevenPlacements.add(placementEntity);
    }
    public void queueTypeNinePlacement(PlacementEntity placementEntity) {
        if (placementEntity == null) {
            return;
        }
        if (typeNinePlacements.contains(placementEntity)) {
            return;
        }
        placementEntity.setState(0);
        typeNinePlacements.add(placementEntity);
    }

    //首先根据当前placementid获取广告类型，然后根据type值分别进行分发到不同的列表中存储
    private void separatePlacements(String placementId) {
        // Reads the entity back from placements, so addPlacement must store it first. An id stored
        // with a null entity is ignored.
        PlacementEntity entity = getPlacement(placementId);
        if (entity == null) {
            return;
        }
        // Ad types outside 1 to 7 and 9 match no case, so those placements are kept only in the
        // placements map.
        switch (entity.getAdType()) {
            case 1:
                Logger.debug("AdPlacementManager", "separatePlacements---type:" + entity.getAdType() + "---placementId:" + entity.getPlacementId());
                queueTypeOnePlacement(entity);
                break;
            case 9:
                Logger.debug("AdPlacementManager", "separatePlacements---type:" + entity.getAdType() + "---placementId:" + entity.getPlacementId());
                queueTypeNinePlacement(entity);
                // no break: type 9 is queued as type 2 as well
            case 2:
                Logger.debug("AdPlacementManager", "separatePlacements---type:" + entity.getAdType() + "---placementId:" + entity.getPlacementId());
                queueTypeTwoPlacement(entity);
                break;
            case 3:
                Logger.debug("AdPlacementManager", "separatePlacements---type:" + entity.getAdType() + "---placementId:" + entity.getPlacementId());
                queueTypeThreePlacement(entity);
                break;
            case 4:
                Logger.debug("AdPlacementManager", "separatePlacements---type:" + entity.getAdType() + "---placementId:" + entity.getPlacementId());
                queueTypeFourPlacement(entity);
                break;
            // Types 5, 6 and 7 are queued without a debug log.
            case 5:
                queueTypeFivePlacement(entity);
                break;
            case 6:
                queueTypeSixPlacement(entity);
                break;
            case 7:
                queueTypeSevenPlacement(entity);
                break;
            default:
                break;
        }
    }

    /***   各种广告类型对应的逻辑处理跟逻辑分割区   ***/

    //获取激励广告源
    public AdInfo2 getRewardedSource(String placementId) {
        if (!rewardedSources.containsKey(placementId)) {
            return null;
        }
        return rewardedSources.get(placementId);
    }

    /**
     * Returns the shown ad for the placement and promotes the cached one on the first request. For
     * example, for id p, if shownNativeSources lacks p but nativeSources has p, that ad is copied
     * into shownNativeSources and returned. Later calls return it from there even if nativeSources
     * changes, until removeNativeSource clears both maps.
     */
    public NativeAd2 getCurrentNative(String placementId) {
        if (TextUtils.isEmpty(placementId)) {
            return null;
        }
        if (!shownNativeSources.containsKey(placementId)) {
            Logger.debug("AdPlacementManager", "getCurrentNative impression sources null");
            if (!nativeSources.containsKey(placementId)) {
                Logger.debug("AdPlacementManager", "getCurrentNative cached sources null");
                return null;
            }
            NativeAd2 nativeAd = nativeSources.get(placementId);
            shownNativeSources.put(placementId, nativeAd);
        }
        return shownNativeSources.get(placementId);

    }

    /**
     * Uses the same promotion as getCurrentNative, from cachedBannerSources into
     * shownBannerSources. No method here removes banners from either map, so the first banner
     * promoted for an id stays current for as long as this manager lives.
     */
    public BannerAd getCurrentBanner(String placementId) {
        if (TextUtils.isEmpty(placementId)) {
            return null;
        }
        if (!shownBannerSources.containsKey(placementId)) {
            Logger.debug("AdPlacementManager", "getCurrentBanner impression sources null");
            if (!cachedBannerSources.containsKey(placementId)) {
                Logger.debug("AdPlacementManager", "getCurrentBanner cached sources null");
                return null;
            }
            BannerAd bannerAd = cachedBannerSources.get(placementId);
            shownBannerSources.put(placementId, bannerAd);
        }
        return shownBannerSources.get(placementId);
    }

    /**
     * Reads only the cached map and never promotes into the shown map.
     */
    public BannerAd getCachedBanner(String placementId) {
        if (cachedBannerSources.containsKey(placementId)) {
            return cachedBannerSources.get(placementId);
        }
        return null;
    }

    /**
     * Goes through getCurrentNative, so just asking about a placement can promote its cached
     * native ad into the shown map.
     */
    public boolean isNativeShowed(String placementId) {
        if (TextUtils.isEmpty(placementId)) {
            return false;
        }
        NativeAd2 nativeAds = getCurrentNative(placementId);
        if (nativeAds == null) {
            return false;
        }
        Logger.debug("AdPlacementManager", "getNativeShowedState----nativead:" + nativeAds + "---nativeAdssss" + nativeAds.isShowed());
        return nativeAds.isShowed();
    }

    /**
     * 获取插屏广告源
     */
    public InterstitialAd2 getVideoSource(String placementId) {
        if (!videoSources.containsKey(placementId)) {
            return null;
        }
        return videoSources.get(placementId);
    }

    public RewardedVideoAd getRewardedVideoAdSource(String placementId) {
        if (!rewardedVideoSources.containsKey(placementId)) {
            return null;
        }
        return rewardedVideoSources.get(placementId);
    }

    /**
     * 获取激励插屏广告源
     */
    public RewardedAdEntity getRewardedInterstitialSource(String placementId) {
        if (!rewardedInterstitialSources.containsKey(placementId)) {
            return null;
        }
        return rewardedInterstitialSources.get(placementId);
    }

    /**
     * 获取AudioAd广告源
     */
    public AudioAd getAudioSource(String placementId) {
        if (!audioSources.containsKey(placementId)) {
            return null;
        }
        return audioSources.get(placementId);
    }

    /**
     * 获取AppOpen广告源
     */
    public AppOpenAd2 getAppOpenSource(String placementId) {
        if (!appOpenSources.containsKey(placementId)) {
            return null;
        }
        return appOpenSources.get(placementId);
    }

    /***   获取placement相关信息  ***/

    /**
     * Ids of every placement added so far.
     */
    public java.util.Set<String> getPlacementIds() {
        // This is the HashMap's live key view: it grows as placements are added, and removing a
        // key from it removes that placement from the map.
        return placements.keySet();
    }

    public PlacementEntity getPlacement(String placementId) {
        // A null or empty id returns null without touching the map.
        if (TextUtils.isEmpty(placementId)) {
            return null;
        }
        return placements.get(placementId);
    }

    /**
     * Returns -1 when no entity is stored for the id, including a null or empty id.
     */
    public int getAdType(String placementId) {
        PlacementEntity entity = getPlacement(placementId);
        if (entity == null) {
            return -1;
        }
        return entity.getAdType();
    }

    /***   广告源添加   ***/

    public void addRewardedVideoSource(String placementId, AdInfo2 rewardedVideoAd) {
        // Writes rewardedSources, which getRewardedSource and isRewardedVideoAvailable read.
        // addRewardedVideoAdSource below writes a different map, rewardedVideoSources.
        rewardedSources.put(placementId, rewardedVideoAd);
    }

    public void addRewardedInterstitialSource(String placementId, RewardedAdEntity rewardedAdEntity) {
        rewardedInterstitialSources.put(placementId, rewardedAdEntity);
    }

    public void addRewardedVideoAdSource(String adId, RewardedVideoAd rewardedVideoAd) {
        rewardedVideoSources.put(adId, rewardedVideoAd);
    }

    /**
     * A cached non-native ad by its ad id, from whichever format's sources hold it; null if none.
     */
    public AdBase getAdById(String adId) {
        if (TextUtils.isEmpty(adId)) {
            return null;
        }
        // The maps are searched in this fixed order and the first non-null hit wins. An id held in
        // both videoSources and a rewarded map therefore returns the interstitial.
        // shownBannerSources is not searched.
        Map<?, ? extends AdBase>[] sources = new Map[]{videoSources, rewardedVideoSources, rewardedInterstitialSources,
                rewardedSources, cachedBannerSources, appOpenSources, audioSources};
        for (Map<?, ? extends AdBase> source : sources) {
            AdBase ad = source.get(adId);
            if (ad != null) {
                return ad;
            }
        }
        return null;
    }

    // 存储插屏广告源
    public void addVideoSource(String placementId, InterstitialAd2 interstitialAd2) {
        videoSources.put(placementId, interstitialAd2);
    }

    /**
     * Writes the id into the ad before storing it, so the ad object and its map key agree. An
     * empty id drops the ad without notice. A null ad with a non-empty id throws on setAdId.
     */
    public void addNativeSource(String adId, NativeAd2 nativeAd2) {
        synchronized (nativeLock) {
            if (TextUtils.isEmpty(adId)) {
                return;
            }
            Logger.debug("AdPlacementManager", "add Native source ");
            nativeAd2.setAdId(adId);
            nativeSources.put(adId, nativeAd2);
        }
    }

    /**
     * Clears both the cached and the shown entry, so a later getCurrentNative for that id returns
     * null until a new ad is added.
     */
    public void removeNativeSource(String adId) {
        nativeSources.remove(adId);
        shownNativeSources.remove(adId);
    }

    public void removeVideoSource(String adId) {
        videoSources.remove(adId);
    }

    /***   键值表数据获取设置等   ***/

    public boolean isFirstLoadInterstitial(String placementId) {
        // Defaults to true when no main context is registered or no value has been stored. The
        // flag is kept separately for each placement, for example under isFirstLoadInterstitial_p1
        // for placement p1.
        MainContext mainContext = (MainContext) ContextRegistry.get("aiad_main_context");
        if (mainContext == null || mainContext.getContext() == null) {
            return true;
        }
        KeyValueStore keyValueStore = KeyValueStore.getInstance(mainContext.getContext());
        return keyValueStore.getBoolean("mmkv_app_config", "isFirstLoadInterstitial_" + placementId, true);
    }

    /**
     * 设置首次加载广告
     */
    public void setFirstLoadInterstitial(String placementId, boolean isFirstLoad) {
        // Without a registered main context the value is dropped, so isFirstLoadInterstitial keeps
        // answering true.
        MainContext mainContext = (MainContext) ContextRegistry.get("aiad_main_context");
        if (mainContext == null || mainContext.getContext() == null) {
            return;
        }
        KeyValueStore keyValueStore = KeyValueStore.getInstance(mainContext.getContext());
        keyValueStore.putBoolean("mmkv_app_config", "isFirstLoadInterstitial_" + placementId, isFirstLoad);
    }

    /**
     * Updates every matching entry in the type one list and ignores ids not queued there. An
     * entity whose placement id is null throws on equals.
     */
    public void setTypeOneState(String placementId, Integer state) {
        if (typeOnePlacements == null) {
            return;
        }
        for (PlacementEntity entity : typeOnePlacements) {
            if (entity.getPlacementId().equals(placementId)) {
                entity.setState(state);
            }
        }
    }

    /**
     * Works like setTypeOneState, but on the type three list.
     */
    public void setTypeThreeState(String placementId, Integer state) {
        if (typeThreePlacements == null) {
            return;
        }
        for (PlacementEntity entity : typeThreePlacements) {
            if (entity.getPlacementId().equals(placementId)) {
                entity.setState(state);
            }
        }
    }

    /***   请求广告相关的操作   ***/

    public String buildNativeBannerKey(String placementId) {
        // For example, placement p1 gives native_banner_p1.
        return "native_banner_" + placementId;
    }

    /**
     * 修改native广告源的显示状态
     */
    public void setNativeShowed(String placementId, boolean shown) {
        if (TextUtils.isEmpty(placementId)) {
            return;
        }
        // Goes through getCurrentNative, so this may first promote the cached ad. The put below
        // then stores the same object again under the placement id.
        NativeAd2 nativeAds = getCurrentNative(placementId);
        Logger.debug("AdPlacementManager", "changeNativeSourceShowedState  nativeAd:" + nativeAds);
        if (nativeAds == null) {
            return;
        }
        nativeAds.setShowed(shown);
        shownNativeSources.put(placementId, nativeAds);
    }

    public void addNativeSourceWithGeneratedId(String placementId, NativeAd2 nativeAd2) {
        synchronized (nativeLock) {
            Logger.debug("AdPlacementManager", "add Native source ");
            // The id hashes the placement id together with the current time. Two ads added for one
            // placement in the same millisecond get the same id, and the second replaces the
            // first.
            String adId = HashUtils.hash(placementId + System.currentTimeMillis());
            nativeAd2.setAdId(adId);
            nativeSources.put(adId, nativeAd2);
        }
    }

    public void addVideoSourceWithGeneratedId(String placementId, InterstitialAd2 interstitialAd2) {
        // Uses the same id scheme as the native method. A null ad is still stored under the new
        // id, and getAdById passes over it because it skips null values.
        String adId = HashUtils.hash(placementId + System.currentTimeMillis());
        if (null != interstitialAd2) {
            interstitialAd2.setAdId(adId);
        }
        videoSources.put(adId, interstitialAd2);
    }

    /**
     * Follows the same rules as addNativeSource, but writes cachedBannerSources under bannerLock.
     */
    public void addBannerSource(String adId, BannerAd bannerAd) {
        synchronized (bannerLock) {
            if (TextUtils.isEmpty(adId)) {
                return;
            }
            Logger.debug("AdPlacementManager", "add Native source ");
            bannerAd.setAdId(adId);
            cachedBannerSources.put(adId, bannerAd);
        }
    }

    //将appopenSource存进map中
    public void addAppOpenSource(String adId, AppOpenAd2 appOpenAd2) {
        appOpenSources.put(adId, appOpenAd2);
    }

    public void warmUpNative(Context mContext, String adId) {}

    public void warmUpBanner(Context mContext, String adId) {}

    //逻辑控制
    public boolean isInterstitialAvailable(String placementId) {
        // Returns true only when an interstitial is stored under the placement id and its network
        // name resolves to an adapter, which getAdapter may create on first use. The stored ad's
        // own type picks the check: a type 9 ad is asked through the rewarded-interstitial method.
        // The ad's placement id is passed as the second argument.
        boolean isReady = false;
        AdBase sourceData = getVideoSource(placementId);
        if (sourceData == null) {
            return isReady;
        }

        String adn = sourceData.getNetworkSourceName();

        AbstractAdapter adapter = AdapterManager.getInstance().getAdapter(adn);
        if (adapter != null) {
            int adType = sourceData.getAdType();
            String namespace = sourceData.getPlacementId();
            if (adType == 9) {
                isReady = adapter.isAdapterRewardedInterstitialAvailable(placementId, namespace);
            } else {
                isReady = adapter.isAdapterInterstitialAvailable(placementId, namespace);
            }
        }
        return isReady;
    }

    //逻辑控制
    public boolean isRewardedInterstitialAvailable(String placementId) {
        // Follows the same pattern over rewardedInterstitialSources and always uses the
        // rewarded-interstitial check.
        boolean isReady = false;
        RewardedAdEntity sourceData = getRewardedInterstitialSource(placementId);
        if (sourceData == null) {
            return isReady;
        }

        String adn = sourceData.getNetworkSourceName();

        AbstractAdapter adapter = AdapterManager.getInstance().getAdapter(adn);
        if (adapter != null) {
            String namespace = sourceData.getPlacementId();
            isReady = adapter.isAdapterRewardedInterstitialAvailable(placementId, namespace);
        }
        return isReady;
    }

    //逻辑控制
    public boolean isRewardedVideoAvailable(String placementId) {
        // Reads rewardedSources, the map filled by addRewardedVideoSource, not
        // rewardedVideoSources.
        boolean isReady = false;
        AdInfo2 sourceData = getRewardedSource(placementId);
        if (sourceData == null) {
            return isReady;
        }

        String adn = sourceData.getNetworkSourceName();

        AbstractAdapter adapter = AdapterManager.getInstance().getAdapter(adn);
        if (adapter != null) {
            String namespace = sourceData.getPlacementId();
            isReady = adapter.isAdapterRewardedVideoAvailable(placementId, namespace);
        }
        return isReady;
    }

    /**
     * Unlike the video checks, the audio and app-open checks pass only the placement id to the
     * adapter.
     */
    public boolean isAudioAdAvailable(String placementId) {
        boolean isReady = false;
        AdBase sourceData = getAudioSource(placementId);
        if (sourceData == null) {
            return isReady;
        }

        String adn = sourceData.getNetworkSourceName();

        AbstractAdapter adapter = AdapterManager.getInstance().getAdapter(adn);
        if (adapter != null) {
            isReady = adapter.isAdapterAudioAdAvailable(placementId);
        }
        return isReady;
    }

    public boolean isAppOpenAdAvailable(String placementId) {
        boolean isReady = false;
        AdBase sourceData = getAppOpenSource(placementId);
        if (sourceData == null) {
            return isReady;
        }

        String adn = sourceData.getNetworkSourceName();

        AbstractAdapter adapter = AdapterManager.getInstance().getAdapter(adn);
        if (adapter != null) {
            isReady = adapter.isAdapterAppOpenAdAvailable(placementId);
        }
        return isReady;
    }

    //逻辑控制
    public boolean isNativeAdValid(String placementId) {
        // Goes through getCurrentNative, so a validity check can promote the cached ad. The
        // adapter receives the ad object itself rather than ids.
        boolean isReady = false;
        NativeAd2 sourceData = getCurrentNative(placementId);
        if (sourceData == null) {
            return isReady;
        }

        String adn = sourceData.getNetworkSourceName();

        AbstractAdapter adapter = AdapterManager.getInstance().getAdapter(adn);
        if (adapter != null) {
            isReady = adapter.isAdapterNativeAdValid(sourceData);
        }
        return isReady;
    }

    /**
     * Posts a reload of the placement through the registered rewarded context after 30000 ms,
     * which is 30 s. Scheduling twice for one id overwrites the map entry while the first runnable
     * stays posted, so cancelAdRetry can remove only the latest one.
     */
    public void scheduleAdRetry(final String placementId) {
        Logger.debug("AdPlacementManager", "loadAdRetry-----placementId:" + placementId);
        if (handler == null) {
            handler = new Handler();
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                RewardedContext rewardedContext = (RewardedContext) ContextRegistry.get("aiad_rewarded_context");
                rewardedContext.loadAd(placementId, true,  true);
            }
        };
        handler.postDelayed(runnable, 30000L);
        retryRunnables.put(placementId, runnable);
    }

    /**
     * Removes the pending callback but leaves the entry in retryRunnables. Nothing happens for an
     * id that was never scheduled.
     */
    public void cancelAdRetry(String placementId) {
        Runnable runnable = retryRunnables.get(placementId);
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * Order matters here: the entity must be in placements before separatePlacements reads it
     * back. Re-adding an id replaces its entity and timestamp. The type lists skip the new entity
     * only if it equals one already queued.
     */
    public void addPlacement(String placementId, PlacementEntity placement) {
        long times = System.currentTimeMillis();
        placementTimes.put(placementId, times);
        placements.put(placementId, placement);
        separatePlacements(placementId);
    }
}
