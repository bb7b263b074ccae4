/*
 * Holds the loaded ads of one pool in a map from format code to placement id to a list kept in the
 * sort order of the unit that loaded each ad. The cache methods insert through put, the take and
 * peek methods read the head, and every access runs under the pool's lock. A second map records
 * the unit lists configured per format and placement, and getUnits merges them across formats.
 * Counts, readiness and peekBestAd read only the ad map, and peekBestAd ignores sort order to
 * choose by CPM. The format codes are the keys of both maps and the adType that isAdReady takes.
 */
package com.talvirio.sdk.cache;

import android.text.TextUtils;

import com.talvirio.sdk.core.ad.AdBase;
import com.talvirio.sdk.core.ad.AppOpenAd2;
import com.talvirio.sdk.core.ad.AudioAd;
import com.talvirio.sdk.core.ad.InterstitialAd2;
import com.talvirio.sdk.core.ad.RewardedAdEntity;
import com.talvirio.sdk.core.ad.RewardedVideoAd;
import com.talvirio.sdk.core.entity.NativeAd2;
import com.talvirio.sdk.entity.AdUnitEntity;
import com.talvirio.sdk.entity.PlacementEntity;
import com.talvirio.sdk.export.entity.AdSize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One cache pool of the own waterfall: per placement and per format, the loaded ads ordered by
 * the sort position of the unit that loaded them (lowest first). take removes the first ad, peek
 * only reads it. PrimaryAdPool and BackupAdPool are the two instances.
 */
abstract class AdPool {
    static final int APP_OPEN = 7;
    static final int INTERSTITIAL = 5;
    static final int NATIVE = 2;
    static final int VIDEO = 9;
    static final int REWARDED = 3;
    static final int DRAW = 4;
    static final int AUDIO = 6;

    /**
     * One cached ad and the sort position it is ordered by, together with the size, placement and
     * pool index it was stored with.
     */
    private static class Entry {
        final AdSize adSize;
        final PlacementEntity placement;
        final int sortPosition;
        final int poolIndex;
        final AdBase ad;

        Entry(AdSize adSize, PlacementEntity placement, int sortPosition, int poolIndex, AdBase ad) {
            this.adSize = adSize;
            this.placement = placement;
            this.sortPosition = sortPosition;
            this.poolIndex = poolIndex;
            this.ad = ad;
        }
    }

    /** format -> placementId -> ads in sort order */
    private final Map<Integer, Map<String, List<Entry>>> ads = new HashMap<>();
    /** format -> placementId -> units of this pool */
    private final Map<Integer, Map<String, List<AdUnitEntity>>> units = new HashMap<>();

    /**
     * With create false, a missing format or placement yields null and nothing is added; with
     * create true, the result is never null.
     */
    private synchronized List<Entry> list(int format, String placementId, boolean create) {
        Map<String, List<Entry>> byPlacement = ads.get(format);
        if (byPlacement == null) {
            if (!create) return null;
            byPlacement = new HashMap<>();
            ads.put(format, byPlacement);
        }
        List<Entry> entries = byPlacement.get(placementId);
        if (entries == null && create) {
            entries = new ArrayList<>();
            byPlacement.put(placementId, entries);
        }
        return entries;
    }

    private synchronized void put(int format, AdSize adSize, PlacementEntity placement, int sortPosition, int poolIndex, AdBase ad) {
        // An entry without a placement, an ad or a placement id is dropped silently.
        if (placement == null || ad == null || TextUtils.isEmpty(placement.getPlacementId())) {
            return;
        }
        List<Entry> entries = list(format, placement.getPlacementId(), true);
        int i = 0;
        // Inserts after every entry with an equal or lower position, so equal positions keep
        // arrival order; example: with positions 1, 2, 2, 5, a new 2 goes in at index 3.
        while (i < entries.size() && entries.get(i).sortPosition <= sortPosition) {
            i++;
        }
        entries.add(i, new Entry(adSize, placement, sortPosition, poolIndex, ad));
    }

    private synchronized AdBase take(int format, String placementId) {
        List<Entry> entries = list(format, placementId, false);
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        // A missing or empty list gives null; otherwise the head is the lowest sort position and,
        // among equals, the oldest entry.
        return entries.remove(0).ad;
    }

    private synchronized AdBase peek(int format, String placementId) {
        List<Entry> entries = list(format, placementId, false);
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        // The ad stays in place, so a following take of the same format returns this same ad
        // unless a put at a lower position came first.
        return entries.get(0).ad;
    }

    private synchronized void setUnits(int format, String placementId, List<AdUnitEntity> list) {
        Map<String, List<AdUnitEntity>> byPlacement = units.get(format);
        if (byPlacement == null) {
            byPlacement = new HashMap<>();
            units.put(format, byPlacement);
        }
        // The list is stored as passed and replaces any earlier one for that format and placement.
        byPlacement.put(placementId, list);
    }

    /**
     * The units last recorded for the placement in this pool, over all formats.
     */
    public synchronized List<AdUnitEntity> getUnits(String placementId) {
        // Builds a fresh list on each call; a placement without units gives an empty list, never
        // null.
        List<AdUnitEntity> result = new ArrayList<>();
        for (Map<String, List<AdUnitEntity>> byPlacement : units.values()) {
            List<AdUnitEntity> list = byPlacement.get(placementId);
            if (list != null) {
                result.addAll(list);
            }
        }
        return result;
    }

    // ---- take

    public AppOpenAd2 takeAppOpenAd(String placementId) {
        // Each take and peek casts to the type cached under that format, so a format holds only
        // ads stored through its matching cache method.
        return (AppOpenAd2) take(APP_OPEN, placementId);
    }

    public NativeAd2 takeNativeAd(String placementId) {
        return (NativeAd2) take(NATIVE, placementId);
    }

    public AudioAd takeAudioAd(String placementId) {
        return (AudioAd) take(AUDIO, placementId);
    }

    public InterstitialAd2 takeInterstitial(String placementId) {
        return (InterstitialAd2) take(INTERSTITIAL, placementId);
    }

    public RewardedVideoAd takeRewardedVideo(String placementId) {
        return (RewardedVideoAd) take(REWARDED, placementId);
    }

    /**
     * The DRAW format holds plain AdBase ads, so take and peek return them without a cast.
     */
    public AdBase takeDrawAd(String placementId) {
        return take(DRAW, placementId);
    }

    // ---- peek

    public AdBase peekDrawAd(String placementId) {
        return peek(DRAW, placementId);
    }

    public AppOpenAd2 peekAppOpenAd(String placementId) {
        return (AppOpenAd2) peek(APP_OPEN, placementId);
    }

    public InterstitialAd2 peekInterstitial(String placementId) {
        return (InterstitialAd2) peek(INTERSTITIAL, placementId);
    }

    public RewardedVideoAd peekRewardedVideo(String placementId) {
        return (RewardedVideoAd) peek(REWARDED, placementId);
    }

    /**
     * Reads the VIDEO format, which cacheVideoAd fills.
     */
    public RewardedAdEntity peekVideoAd(String placementId) {
        return (RewardedAdEntity) peek(VIDEO, placementId);
    }

    /**
     * The ad with the highest CPM held for the placement in any format, or null.
     */
    public synchronized AdBase peekBestAd(String placementId) {
        AdBase best = null;
        for (Map<String, List<Entry>> byPlacement : ads.values()) {
            List<Entry> entries = byPlacement.get(placementId);
            if (entries == null) continue;
            for (Entry entry : entries) {
                // Strictly greater keeps the first ad met on a tie; within one list that is the
                // lowest sort position, but the order of formats follows HashMap iteration.
                if (best == null || entry.ad.getCpm() > best.getCpm()) {
                    best = entry.ad;
                }
            }
        }
        // Null when no format holds an ad for the placement.
        return best;
    }

    // ---- counts

    /**
     * True when the pool holds an ad of the given ad type code (2 native, 3 rewarded, 4 banner,
     * 5 interstitial, 6 audio, 7 app open, 9 rewarded interstitial) for the placement.
     */
    public synchronized boolean isAdReady(String placementId, int adType) {
        // A format or placement that was never created reads as not ready.
        List<Entry> entries = list(adType, placementId, false);
        return entries != null && !entries.isEmpty();
    }

    /**
     * Ads held for the placement over all formats.
     */
    public synchronized int getCacheCount(String placementId) {
        // An empty or null id counts as zero without touching the maps.
        if (TextUtils.isEmpty(placementId)) {
            return 0;
        }
        int count = 0;
        for (Map<String, List<Entry>> byPlacement : ads.values()) {
            List<Entry> entries = byPlacement.get(placementId);
            if (entries != null) {
                count += entries.size();
            }
        }
        return count;
    }

    public boolean hasCache(String placementId) {
        // True as soon as any format holds an ad for the placement.
        return getCacheCount(placementId) > 0;
    }

    // ---- units

    public void setAppOpenUnits(String placementId, List<AdUnitEntity> list) {
        // Unit lists are only recorded here; the ad lists are filled separately through the cache
        // methods.
        setUnits(APP_OPEN, placementId, list);
    }

    public void setInterstitialUnits(String placementId, List<AdUnitEntity> list) {
        setUnits(INTERSTITIAL, placementId, list);
    }

    public void setNativeUnits(String placementId, List<AdUnitEntity> list) {
        setUnits(NATIVE, placementId, list);
    }

    public void setVideoUnits(String placementId, List<AdUnitEntity> list) {
        setUnits(VIDEO, placementId, list);
    }

    public void setRewardedUnits(String placementId, List<AdUnitEntity> list) {
        setUnits(REWARDED, placementId, list);
    }

    public void setDrawUnits(String placementId, List<AdUnitEntity> list) {
        setUnits(DRAW, placementId, list);
    }

    // ---- cache

    public void cacheAppOpenAd(AdSize adSize, PlacementEntity placement, int sortPosition, AppOpenAd2 ad) {
        // Every format except native stores pool index 0; only cacheNativeAd passes a pool index
        // chosen by its caller.
        put(APP_OPEN, adSize, placement, sortPosition, 0, ad);
    }

    public void cacheInterstitial(AdSize adSize, PlacementEntity placement, int sortPosition, InterstitialAd2 ad) {
        put(INTERSTITIAL, adSize, placement, sortPosition, 0, ad);
    }

    public void cacheVideoAd(AdSize adSize, PlacementEntity placement, int sortPosition, RewardedAdEntity ad) {
        put(VIDEO, adSize, placement, sortPosition, 0, ad);
    }

    public void cacheRewardedVideo(AdSize adSize, PlacementEntity placement, int sortPosition, RewardedVideoAd ad) {
        put(REWARDED, adSize, placement, sortPosition, 0, ad);
    }

    public void cacheDrawAd(AdSize adSize, PlacementEntity placement, int sortPosition, AdBase ad) {
        put(DRAW, adSize, placement, sortPosition, 0, ad);
    }

    public void cacheNativeAd(AdSize adSize, PlacementEntity placement, int sortPosition, NativeAd2 ad, int poolIndex) {
        put(NATIVE, adSize, placement, sortPosition, poolIndex, ad);
    }
}
