/*
 * Routes finished ad loads into one of two pools and hands cached ads to the show paths. Each load
 * method picks the pool from cachePoolFlag, sets that pool's unit list for the placement from
 * AdConfigManager, caches the ad, and then wakes waiters if either pool now holds an ad for the
 * placement. Take methods consume an ad and then release the placement in SdkCore and re-request
 * its cache from the AdRequestTempEntity held by AdCacheRequester, so a pool is refilled after
 * each take. Native and draw takes with a position other than -1 also remember the ad id under a
 * placement-and-position key, so repeat calls for that slot return the same ad. A separate list
 * records placement ids for membership checks.
 */
package com.talvirio.sdk.cache;

import android.text.TextUtils;

import com.talvirio.sdk.SdkCore;
import com.talvirio.sdk.config.manager.AdConfigManager;
import com.talvirio.sdk.ads.configration.AdPlacementManager;
import com.talvirio.sdk.core.ad.AdBase;
import com.talvirio.sdk.core.ad.AppOpenAd2;
import com.talvirio.sdk.core.ad.AudioAd;
import com.talvirio.sdk.core.ad.InterstitialAd2;
import com.talvirio.sdk.core.entity.NativeAd2;
import com.talvirio.sdk.core.ad.RewardedAdEntity;
import com.talvirio.sdk.core.ad.RewardedVideoAd;
import com.talvirio.sdk.crazycache.entity.AdCacheModel;
import com.talvirio.sdk.crazycache.entity.AdRequestTempEntity;
import com.talvirio.sdk.entity.AdUnitEntity;
import com.talvirio.sdk.entity.PlacementEntity;
import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.common.util.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Front for two pools: primary, used when cachePoolFlag is 1, and backup, used when it is 0.
 * Lookups try primary first and fall back to backup. Most take methods then release the placement
 * and re-request its cache, while peek methods leave state unchanged.
 */
public class AdCacheManager {
    /**
     * Created on the first getInstance call; the field is public and non-final, so it can also be
     * read or reassigned directly.
     */
    public static AdCacheManager instance;

    /**
     * Placement ids kept without duplicates: addPlacement skips ids already present,
     * isPlacementQueued checks membership and removePlacement drops the id.
     */
    private List<String> shownPlacements = new ArrayList<>();

    /**
     * Maps placementId + "_" + position to the ad shown in that slot; placement "p1" at position 3
     * uses key "p1_3". Insertion order is kept and is the order the debug logs print; putting an
     * existing key again keeps its original place.
     */
    private Map<String, AdCacheModel> cacheModels = new LinkedHashMap<>();


    /**
     * Wakes waiters for the placement when either pool holds at least one ad. An empty id does
     * nothing.
     */
    private void notifyWaitersIfCached(String placementId) {
        // Null counts as empty here, since TextUtils.isEmpty covers both.
        if(TextUtils.isEmpty(placementId)){
            return;
        }
        // Both pools are counted, so a load into one pool still wakes waiters when only the other
        // has stock; 0 in primary plus 2 in backup gives 2, and waiters are notified.
        int count = countPrimaryCache(placementId)
                + countBackupCache(placementId);
        if (count > 0) {
            WaitListenerManager.getInstance().notifyWaiting(placementId);
        }
    }

    public static AdCacheManager getInstance() {
        if (instance == null) {
            instance = new AdCacheManager();
        }
        return instance;
    }

    /**
     * A null entity becomes a null id, which the string overload ignores, so the load methods can
     * pass their entity unchecked.
     */
    private void notifyWaitersIfCached(PlacementEntity placementEntity) {
        String placementId = placementEntity != null ? placementEntity.getPlacementId() : null;
        notifyWaitersIfCached(placementId);
    }

    /**
     * Primary is tried first and backup only when primary returns null. The release and re-request
     * below run even when both pools are empty and null is returned, so a failed take still
     * triggers a refill.
     */
    public AppOpenAd2 takeAppOpenAd(String id) {
        AppOpenAd2 appOpenAd = PrimaryAdPool.getInstance().takeAppOpenAd(id);
        if (appOpenAd == null) {
            appOpenAd = BackupAdPool.getInstance().takeAppOpenAd(id);
        }

        // Same release-then-re-request sequence as releaseRequestEntity; the request reuses the
        // stored size, placement id and native type, and nothing is requested when
        // AdCacheRequester has no template for the id.
        SdkCore.getInstance().releasePlacement(id);
        AdRequestTempEntity requestTempEntity = AdCacheRequester.getInstance().getRequestTemp(id);
        if (requestTempEntity != null) {
            AdCacheRequester.getInstance().requestCache(requestTempEntity.getAdSize(), requestTempEntity.getPlacementId(), requestTempEntity.getNativeType());
        }

        return appOpenAd;
    }

    /**
     * Consumes nothing: a remembered slot resolves its ad id through AdPlacementManager, type 2
     * via getCurrentNative and any other type via getAdById, and otherwise the primary then backup
     * draw pools are peeked. Unlike takeDrawAd it never saves a slot entry and never releases or
     * re-requests the placement.
     */
    public AdBase takeAdByPosition(String placementId, int position) {
        // Position -1 means no slot: the slot map is not read here, and the take methods do not
        // write it for -1.
        if (position != -1) {
            if (hasCacheModel(placementId, position)) {
                AdCacheModel cacheModel = getCacheModel(placementId, position);
                String adId = cacheModel.getAdId();
                if(2 == cacheModel.getAdType()){
                    return AdPlacementManager.getInstance().getCurrentNative(adId);
                }else {
                    return AdPlacementManager.getInstance().getAdById(adId);
                }

            }
        }
        AdBase adBase = PrimaryAdPool.getInstance().peekDrawAd(placementId);

        if(adBase == null){
            adBase = BackupAdPool.getInstance().peekDrawAd(placementId);
        }

        return adBase;
    }

    /**
     * Read-only counterpart of takeAppOpenAd, with the same primary-then-backup order and no
     * release or re-request.
     */
    public AppOpenAd2 peekAppOpenAd(String id) {
        AppOpenAd2 appOpenAd = PrimaryAdPool.getInstance().peekAppOpenAd(id);
        if (appOpenAd == null) {
            appOpenAd = BackupAdPool.getInstance().peekAppOpenAd(id);
        }

        return appOpenAd;
    }

    /**
     * A slot that already has an entry returns the remembered native ad by id, skipping both pools
     * and the refill, so a list binding position 5 again gets the same ad. A new slot takes from
     * primary then backup, records a non-null result for the slot, and then releases and
     * re-requests the placement.
     */
    public NativeAd2 takeUnitAdByPosition(String placementId, int position) {
        if (position != -1) {
            if (hasCacheModel(placementId, position)) {
                AdCacheModel cacheModel = getCacheModel(placementId, position);
                String adId = cacheModel.getAdId();
                // getCurrentNative is used whatever ad type the model stores, unlike takeDrawAd,
                // which branches on it.
                return AdPlacementManager.getInstance().getCurrentNative(adId);
            }
        }
        NativeAd2 proxyNativeAd = PrimaryAdPool.getInstance().takeNativeAd(placementId);
        if (proxyNativeAd == null) {
            proxyNativeAd = BackupAdPool.getInstance().takeNativeAd(placementId);
        }

        // A null take stores nothing, so the next call for this slot tries the pools again.
        if (position != -1 && proxyNativeAd!=null) {
            AdCacheModel cacheModel = new AdCacheModel();
            cacheModel.setAdId(proxyNativeAd.getAdId());
            cacheModel.setPlacementId(proxyNativeAd.getPlacementId());
            cacheModel.setShowPosition(position);
            cacheModel.setAdType(proxyNativeAd.getType());
            saveCacheModel(placementId,position,cacheModel);
        }

        SdkCore.getInstance().releasePlacement(placementId);
        AdRequestTempEntity requestTempEntity = AdCacheRequester.getInstance().getRequestTemp(placementId);
        if (requestTempEntity != null) {
            AdCacheRequester.getInstance().requestCache(requestTempEntity.getAdSize(), requestTempEntity.getPlacementId(), requestTempEntity.getNativeType());
        }
        return proxyNativeAd;
    }

    /**
     * Same take pattern as takeAppOpenAd, for audio ads; the refill runs whether or not an ad was
     * found.
     */
    public AudioAd takeAudioAd(String id) {
        AudioAd audioAd = PrimaryAdPool.getInstance().takeAudioAd(id);
        if (audioAd == null) {
            audioAd = BackupAdPool.getInstance().takeAudioAd(id);
        }

        SdkCore.getInstance().releasePlacement(id);
        AdRequestTempEntity requestTempEntity = AdCacheRequester.getInstance().getRequestTemp(id);
        if (requestTempEntity != null) {
            AdCacheRequester.getInstance().requestCache(requestTempEntity.getAdSize(), requestTempEntity.getPlacementId(), requestTempEntity.getNativeType());
        }
        return audioAd;
    }

    /**
     * Checks only the primary pool for an ad of the given ad type.
     */
    public boolean isPrimaryAdReady(String id, int adType) {
        // Null or empty ids return false without asking the pool.
        if(TextUtils.isEmpty(id)) {
            return false;
        }
        return PrimaryAdPool.getInstance().isAdReady(id, adType);
    }

    /**
     * Sums both pools without the empty-id guard used by countPrimaryCache and countBackupCache,
     * so the id goes to each pool as given.
     */
    public int countCachedAds(String placementId) {
        return PrimaryAdPool.getInstance().getCacheCount(placementId) + BackupAdPool.getInstance().getCacheCount(placementId);
    }

    /**
     * Backup-only counterpart of isPrimaryAdReady; null or empty ids return false.
     */
    public boolean isBackupAdReady(String id, int adType) {
        if(TextUtils.isEmpty(id)) {
            return false;
        }
        return BackupAdPool.getInstance().isAdReady(id, adType);
    }

    /**
     * Returns 0 for a null or empty id, so the sum in notifyWaitersIfCached stays 0 for such ids.
     */
    public int countPrimaryCache(String placementId) {
        if(TextUtils.isEmpty(placementId)) {
            return 0;
        }
        return PrimaryAdPool.getInstance().getCacheCount(placementId);
    }

    /**
     * Primary is tried before backup, and the refill through releaseRequestEntity runs even if
     * neither pool had an interstitial.
     */
    public InterstitialAd2 takeInterstitial(String placementId) {
        InterstitialAd2 interstitialAd = PrimaryAdPool.getInstance().takeInterstitial(placementId);
        if (interstitialAd == null) {
            interstitialAd = BackupAdPool.getInstance().takeInterstitial(placementId);
        }
        releaseRequestEntity(placementId);

        return interstitialAd;
    }

    /**
     * Leaves both pools and the placement's request state untouched.
     */
    public InterstitialAd2 peekInterstitial(String placementId) {
        InterstitialAd2 interstitialAd = PrimaryAdPool.getInstance().peekInterstitial(placementId);
        if (interstitialAd == null) {
            interstitialAd = BackupAdPool.getInstance().peekInterstitial(placementId);
        }
        return interstitialAd;
    }

    public int countBackupCache(String placementId) {
        if(TextUtils.isEmpty(placementId)) {
            return 0;
        }
        return BackupAdPool.getInstance().getCacheCount(placementId);
    }

    /**
     * Works on RewardedAdEntity, the type cached by loadVideoCache, not on the RewardedVideoAd
     * handled by takeRewardedAd and peekRewardedAd.
     */
    public RewardedAdEntity peekVideoAd(String placementId) {
        RewardedAdEntity rewardedAd = PrimaryAdPool.getInstance().peekVideoAd(placementId);
        if (rewardedAd == null) {
            rewardedAd = BackupAdPool.getInstance().peekVideoAd(placementId);
        }
        return rewardedAd;
    }

    /**
     * Consumes from the rewarded pools, primary then backup, and always refills through
     * releaseRequestEntity.
     */
    public RewardedVideoAd takeRewardedAd(String placementId) {
        RewardedVideoAd rewardedAd = PrimaryAdPool.getInstance().takeRewardedVideo(placementId);
        if (rewardedAd == null) {
            rewardedAd = BackupAdPool.getInstance().takeRewardedVideo(placementId);
        }

        releaseRequestEntity(placementId);
        return rewardedAd;
    }

    public RewardedVideoAd peekRewardedAd(String placementId) {
        RewardedVideoAd rewardedAd = PrimaryAdPool.getInstance().peekRewardedVideo(placementId);
        if (rewardedAd == null) {
            rewardedAd = BackupAdPool.getInstance().peekRewardedVideo(placementId);
        }
        return rewardedAd;
    }

    /**
     * True only for ids added by addPlacement and not since removed by removePlacement.
     */
    public boolean isPlacementQueued(String placementId) {
        return shownPlacements.contains(placementId);
    }

    /**
     * Both pools are queried, so true does not say which pool holds the ad.
     */
    public boolean hasAnyCache(String placementId) {
        boolean inPrimary = PrimaryAdPool.getInstance().hasCache(placementId);
        boolean inBackup = BackupAdPool.getInstance().hasCache(placementId);
        return inPrimary || inBackup;
    }

    /**
     * 释放请求数据
     */
    public void releaseRequestEntity(String placementId) {
        // The placement is released in SdkCore before the re-request; with no stored
        // AdRequestTempEntity for the id, only the release happens.
        SdkCore.getInstance().releasePlacement(placementId);
        AdRequestTempEntity requestTempEntity = AdCacheRequester.getInstance().getRequestTemp(placementId);
        if (requestTempEntity != null) {
            AdCacheRequester.getInstance().requestCache(requestTempEntity.getAdSize(), requestTempEntity.getPlacementId(), requestTempEntity.getNativeType());
        }
    }

    /**
     * cachePoolFlag 1 fills the primary pool and 0 the backup pool. Other values cache nothing but
     * still notify waiters. For 0 or 1, placementEntity must be non-null.
     */
    public void loadAppOpenCache(int cachePoolFlag, AdSize adSize, PlacementEntity placementEntity, int poolIndex, int sortPosition,AppOpenAd2 appOpenAd) {
        if (cachePoolFlag == 1) {
            cacheAppOpenPrimary(adSize, placementEntity, poolIndex, sortPosition,appOpenAd);
        } else if (cachePoolFlag == 0) {
            cacheAppOpenSecondary(adSize, placementEntity, poolIndex, sortPosition,appOpenAd);
        }

        // Runs after the branch so the count already includes the ad just cached.
        notifyWaitersIfCached(placementEntity);
    }

    /**
     * Same flag routing and notify order as loadAppOpenCache, for interstitials.
     */
    public void loadInterstitialCache(int cachePoolFlag, AdSize adSize, PlacementEntity placementEntity, int poolIndex, int sortPosition, InterstitialAd2 interstitialAd) {
        if (cachePoolFlag == 1) {
            cacheInterstitialPrimary(adSize, placementEntity, poolIndex, sortPosition,interstitialAd);
        } else if (cachePoolFlag == 0) {
            cacheInterstitialSecondary(adSize, placementEntity, poolIndex, sortPosition,interstitialAd);
        }

        notifyWaitersIfCached(placementEntity);
    }

    /**
     * Same flag routing and notify order as loadAppOpenCache, for native ads.
     */
    public void loadNativeCache(int cachePoolFlag, AdSize adSize, PlacementEntity placementEntity, int poolIndex, int sortPosition, NativeAd2 nativeAd) {
        if (cachePoolFlag == 1) {
            cacheNativePrimary(adSize, placementEntity, poolIndex, sortPosition,nativeAd);
        } else if (cachePoolFlag == 0) {
            cacheNativeSecondary(adSize, placementEntity, poolIndex, sortPosition,nativeAd);
        }

        notifyWaitersIfCached(placementEntity);
    }

    /**
     * Caches RewardedAdEntity objects, the type later read back by peekVideoAd.
     */
    public void loadVideoCache(int cachePoolFlag, AdSize adSize, PlacementEntity placementEntity, int poolIndex, int sortPosition, RewardedAdEntity videoAd) {
        if (cachePoolFlag == 1) {
            cacheVideoPrimary(adSize, placementEntity, poolIndex, sortPosition,videoAd);
        } else if (cachePoolFlag == 0) {
            cacheVideoSecondary(adSize, placementEntity, poolIndex, sortPosition,videoAd);
        }
        notifyWaitersIfCached(placementEntity);
    }

    /**
     * Caches RewardedVideoAd objects, read back by takeRewardedAd and peekRewardedAd.
     */
    public void loadRewardedCache(int cachePoolFlag, AdSize adSize, PlacementEntity placementEntity, int poolIndex, int sortPosition, RewardedVideoAd rewardedVideoAd) {
        if (cachePoolFlag == 1) {
            cacheRewardedPrimary(adSize, placementEntity, poolIndex, sortPosition,rewardedVideoAd);
        } else if (cachePoolFlag == 0) {
            cacheRewardedSecondary(adSize, placementEntity, poolIndex, sortPosition,rewardedVideoAd);
        }

        notifyWaitersIfCached(placementEntity);
    }

    /**
     * Takes no poolIndex; the ad is cached as AdBase and later served by the draw take and peek
     * methods.
     */
    public void loadDrawCache(int cachePoolFlag, AdSize adSize, PlacementEntity placementEntity, int sortPosition, AdBase adBase){
        if(cachePoolFlag == 1){
            cacheDrawPrimary(adSize,placementEntity, sortPosition, adBase);
        }else if(cachePoolFlag == 0){
            cacheDrawSecondary(adSize,placementEntity, sortPosition, adBase);
        }
        notifyWaitersIfCached(placementEntity);
    }

    /**
     * Refreshes the pool's unit list from config before caching. poolIndex is ignored; only
     * sortPosition reaches the pool.
     */
    public void cacheAppOpenPrimary(AdSize adSize, PlacementEntity placementEntity, int poolIndex, int sortPosition, AppOpenAd2 appOpenAd) {
        // The primary unit list from AdConfigManager is set on the pool on every call, before the
        // ad itself is cached.
        String placementId = placementEntity.getPlacementId();
        List<AdUnitEntity> primaryInters = AdConfigManager.getInstance().getPrimaryAdUnits(placementId);
        PrimaryAdPool.getInstance().setAppOpenUnits(placementId, primaryInters);

        PrimaryAdPool.getInstance().cacheAppOpenAd(adSize, placementEntity, sortPosition, appOpenAd);
    }

    /**
     * Same order as cacheAppOpenPrimary: primary units from config go to the pool's interstitial
     * setter, then the ad is cached with sortPosition only.
     */
    public void cacheInterstitialPrimary(AdSize adSize, PlacementEntity placementEntity, int poolIndex, int sortPosition, InterstitialAd2 interstitialAd) {
        String placementId = placementEntity.getPlacementId();
        List<AdUnitEntity> primarybanner = AdConfigManager.getInstance().getPrimaryAdUnits(placementId);
        PrimaryAdPool.getInstance().setInterstitialUnits(placementId, primarybanner);

        PrimaryAdPool.getInstance().cacheInterstitial(adSize, placementEntity, sortPosition, interstitialAd);
    }

    /**
     * Native is the one case where both sortPosition and poolIndex are passed to the pool.
     */
    public void cacheNativePrimary(AdSize adSize, PlacementEntity placementEntity, int poolIndex, int sortPosition, NativeAd2 nativeAd) {
        // Config units are set before caching, as in the other primary methods.
        String placementId = placementEntity.getPlacementId();
        List<AdUnitEntity> primaryNative = AdConfigManager.getInstance().getPrimaryAdUnits(placementId);
        PrimaryAdPool.getInstance().setNativeUnits(placementId, primaryNative);

        PrimaryAdPool.getInstance().cacheNativeAd(adSize, placementEntity, sortPosition, nativeAd, poolIndex);
    }

    /**
     * Video units come from the same getPrimaryAdUnits lookup as every other type; only the pool
     * setter differs.
     */
    public void cacheVideoPrimary(AdSize adSize, PlacementEntity placementEntity, int poolIndex, int sortPosition, RewardedAdEntity videoAd) {
        String placementId = placementEntity.getPlacementId();
        List<AdUnitEntity> primaryNative = AdConfigManager.getInstance().getPrimaryAdUnits(placementId);
        PrimaryAdPool.getInstance().setVideoUnits(placementId, primaryNative);

        PrimaryAdPool.getInstance().cacheVideoAd(adSize, placementEntity, sortPosition, videoAd);
    }

    /**
     * Rewarded units are set, then the ad is cached with sortPosition; poolIndex is not used.
     */
    public void cacheRewardedPrimary(AdSize adSize, PlacementEntity placementEntity, int poolIndex, int sortPosition, RewardedVideoAd rewardedVideoAd) {
        String placementId = placementEntity.getPlacementId();
        List<AdUnitEntity> primaryRewarded = AdConfigManager.getInstance().getPrimaryAdUnits(placementId);
        PrimaryAdPool.getInstance().setRewardedUnits(placementId, primaryRewarded);

        PrimaryAdPool.getInstance().cacheRewardedVideo(adSize, placementEntity, sortPosition, rewardedVideoAd);
    }

    /**
     * Draw has no pool index, only the sort position.
     */
    public void cacheDrawPrimary(AdSize adSize, PlacementEntity placementEntity, int sortPosition, AdBase adBase){
        // Same config-then-cache order as the other primary methods.
        String placementId = placementEntity.getPlacementId();
        List<AdUnitEntity> primaryDraw = AdConfigManager.getInstance().getPrimaryAdUnits(placementId);
        PrimaryAdPool.getInstance().setDrawUnits(placementId, primaryDraw);
        PrimaryAdPool.getInstance().cacheDrawAd(adSize, placementEntity, sortPosition, adBase);
    }

    /**
     * Duplicate ids are skipped, so one removePlacement call is enough to clear an id.
     */
    public void addPlacement(String placementId) {
        if (!shownPlacements.contains(placementId)) {
            shownPlacements.add(placementId);
        }
    }

    /**
     * Stores under placementId + "_" + position, replacing any entry already at that key; the
     * three debug lines log the position and the map before and after the put.
     */
    public void saveCacheModel(String placementId, int position, AdCacheModel entity) {
        String key = placementId + "_" + position;
        Logger.debug("[AdRequestExecutor]", "saveDataToCacheModes----models:" + position);
        Logger.debug("[AdRequestExecutor]", "saveDataToCacheModes----models left:" + cacheModels);
        this.cacheModels.put(key, entity);
        Logger.debug("[AdRequestExecutor]", "saveDataToCacheModes----models final:" + cacheModels);
    }

    /**
     * False both for a missing key and for a key mapped to null, which saveCacheModel stores if
     * given a null entity.
     */
    public boolean hasCacheModel(String placementId, int position) {
        String key = placementId + "_" + position;
        return cacheModels.containsKey(key) && cacheModels.get(key) != null;
    }

    /**
     * Null or empty placement ids return null, as does any other id with no entry for that
     * position.
     */
    public AdCacheModel getCacheModel(String placementId, int position) {
        if(TextUtils.isEmpty(placementId)) return null;
        AdCacheModel adCacheModel = null;
        String key = placementId + "_" + position;
        if (cacheModels.containsKey(key)) {
            adCacheModel = cacheModels.get(key);
        }

        return adCacheModel;
    }

    /**
     * Backup counterpart of cacheAppOpenPrimary: units come from getBackupAdUnits and go to
     * BackupAdPool, and poolIndex is unused here too.
     */
    public void cacheAppOpenSecondary(AdSize adSize, PlacementEntity placementEntity, int poolIndex, int sortPosition, AppOpenAd2 appOpenAd) {
        String placementId = placementEntity.getPlacementId();
        List<AdUnitEntity> secondInters = AdConfigManager.getInstance().getBackupAdUnits(placementId);
        BackupAdPool.getInstance().setAppOpenUnits(placementId, secondInters);

        BackupAdPool.getInstance().cacheAppOpenAd(adSize, placementEntity, sortPosition, appOpenAd);
    }

    /**
     * Backup units from config are set on the pool's interstitial list before the ad is cached.
     */
    public void cacheInterstitialSecondary(AdSize adSize, PlacementEntity placementEntity, int poolIndex, int sortPosition, InterstitialAd2 interstitialAd) {
        String placementId = placementEntity.getPlacementId();
        List<AdUnitEntity> secondBanner = AdConfigManager.getInstance().getBackupAdUnits(placementId);
        BackupAdPool.getInstance().setInterstitialUnits(placementId, secondBanner);

        BackupAdPool.getInstance().cacheInterstitial(adSize, placementEntity, sortPosition, interstitialAd);
    }

    /**
     * As in cacheNativePrimary, poolIndex is forwarded to the pool along with sortPosition.
     */
    public void cacheNativeSecondary(AdSize adSize, PlacementEntity placementEntity, int poolIndex, int sortPosition, NativeAd2 nativeAd) {
        String placementId = placementEntity.getPlacementId();
        List<AdUnitEntity> secondNative = AdConfigManager.getInstance().getBackupAdUnits(placementId);
        BackupAdPool.getInstance().setNativeUnits(placementId, secondNative);

        BackupAdPool.getInstance().cacheNativeAd(adSize, placementEntity, sortPosition, nativeAd, poolIndex);
    }

    /**
     * Video units come from getBackupAdUnits and are set before the ad is cached.
     */
    public void cacheVideoSecondary(AdSize adSize, PlacementEntity placementEntity, int poolIndex, int sortPosition, RewardedAdEntity videoAd) {
        String placementId = placementEntity.getPlacementId();
        List<AdUnitEntity> secondNative = AdConfigManager.getInstance().getBackupAdUnits(placementId);
        BackupAdPool.getInstance().setVideoUnits(placementId, secondNative);

        BackupAdPool.getInstance().cacheVideoAd(adSize, placementEntity, sortPosition, videoAd);
    }

    /**
     * Backup rewarded units are set, then the ad is cached with sortPosition; poolIndex is
     * ignored.
     */
    public void cacheRewardedSecondary(AdSize adSize, PlacementEntity placementEntity, int poolIndex, int sortPosition, RewardedVideoAd rewardedVideoAd) {
        String placementId = placementEntity.getPlacementId();
        List<AdUnitEntity> secondRewarded = AdConfigManager.getInstance().getBackupAdUnits(placementId);
        BackupAdPool.getInstance().setRewardedUnits(placementId, secondRewarded);

        BackupAdPool.getInstance().cacheRewardedVideo(adSize, placementEntity, sortPosition, rewardedVideoAd);
    }

    /**
     * Same config-then-cache order as cacheDrawPrimary, against the backup pool.
     */
    public void cacheDrawSecondary(AdSize adSize, PlacementEntity placementEntity, int sortPosition, AdBase adBase){
        String placementId = placementEntity.getPlacementId();

        List<AdUnitEntity> secondDraw = AdConfigManager.getInstance().getBackupAdUnits(placementId);
        BackupAdPool.getInstance().setDrawUnits(placementId, secondDraw);
        BackupAdPool.getInstance().cacheDrawAd(adSize, placementEntity, sortPosition, adBase);
    }

    /**
     * A remembered slot returns at once with no refill: type 2 resolves through getCurrentNative
     * and any other type through getAdById. Otherwise the ad is taken from primary then backup,
     * remembered for the slot when non-null and the position is not -1, and the placement is
     * released and re-requested.
     */
    public AdBase takeDrawAd(String placementId, int position){
        if (position != -1) {
            if (hasCacheModel(placementId, position)) {
                AdCacheModel cacheModel = getCacheModel(placementId, position);
                String adId = cacheModel.getAdId();
                if(2 == cacheModel.getAdType()){
                    return AdPlacementManager.getInstance().getCurrentNative(adId);
                }else {
                    return AdPlacementManager.getInstance().getAdById(adId);
                }
            }
        }

        // Unlike takeAdByPosition, this removes the ad from the pool.
        AdBase base = PrimaryAdPool.getInstance().takeDrawAd(placementId);

        if (base == null) {
            base = BackupAdPool.getInstance().takeDrawAd(placementId);
        }

        // 第一次从缓存池取值，需要生成model 并缓存起来
        if (position != -1 && null != base) {
            // The model takes its placement id and type from the ad itself, while the key uses the
            // requested placementId; the stored type decides which AdPlacementManager lookup later
            // slot hits use.
            AdCacheModel cacheModel = new AdCacheModel();
            cacheModel.setAdId(base.getAdId());
            cacheModel.setPlacementId(base.getPlacementId());
            cacheModel.setShowPosition(position);
            cacheModel.setAdType(base.getType());
            saveCacheModel(placementId, position, cacheModel);
        }

        // Release and re-request run on every call that misses the slot map, including when both
        // pools returned null.
        SdkCore.getInstance().releasePlacement(placementId);
        AdRequestTempEntity requestTempEntity = AdCacheRequester.getInstance().getRequestTemp(placementId);
        if (requestTempEntity != null) {
            AdCacheRequester.getInstance().requestCache(
                    requestTempEntity.getAdSize(),
                    requestTempEntity.getPlacementId(),
                    requestTempEntity.getNativeType());
        }
        return base;
    }

    /**
     * ArrayList.remove(Object) drops the first match, and addPlacement keeps ids unique, so that
     * is the only one.
     */
    public void removePlacement(String placementId) {
        this.shownPlacements.remove(placementId);
    }
}
