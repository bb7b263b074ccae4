/*
 * Reads per-placement ad configuration from Firebase Remote Config and serves it to the rest of
 * the SDK through one shared instance. initRemoteConfig has to run first: until it finds the
 * Remote Config class and sets enabled, the readers that query Remote Config directly return a
 * fallback, mostly false, 0, null or an empty string or list, and most of them log an rc state of
 * 1. loadRcConfig reads one placement's keys and stores them as an RCConfigEntity in entities.
 * Each key is a prefix followed by the pid. The entity getters answer from that map, while the
 * other readers query Remote Config on every call. For Telnono placements the source id is also
 * recorded in two alias maps, so lookups work by either id.
 */
package com.talvirio.sdk.cache2;

import android.content.Context;
import android.text.TextUtils;

import com.talvirio.sdk.ads.configration.ConfigCheckHelper;
import com.talvirio.sdk.analytics.AnalyticsTracker;
import com.talvirio.sdk.common.util.Logger;
import com.talvirio.sdk.entity.RCConfigEntity;
import com.talvirio.sdk.log.SdkLog;
import com.talvirio.sdk.utils.PreferenceUtils;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * All state lives in the one object returned by getInstance, so entities and alias maps filled by
 * loadRcConfig are visible to every caller that goes through getInstance.
 */
public class RemoteConfigManager {
    /**
     * Created on the first getInstance call and never replaced, so stored entities persist for the
     * life of the process.
     */
    private static RemoteConfigManager instance;
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Set true only when initRemoteConfig obtains the Remote Config instance; every direct reader
     * checks both this flag and remoteConfig before reading.
     */
    private boolean enabled = false;
    /**
     * Holds the last value read by getRevenueSummaryTime, so a call made while Remote Config is
     * unavailable still parses the previous value.
     */
    private String revenueSummaryTime;
    /**
     * Five slots filled by getRevenueTopThresholds in the order top50, top40, top30, top20, top10;
     * they stay 0.0 until a read succeeds.
     */
    private double[] topThresholds = new double[5];

    /**
     * Written by loadRtaConfig; this flag changes only when its key has a non-empty value, so a
     * missing key keeps the previous setting.
     */
    private boolean rtaAppCheck = false;
    private String rtaMatchFlag = null;
    private String rtaMatchPkg = null;
    private String rtaShowTimes;

    /**
     * Placement id to its loaded config, filled only by saveRcConfig; loading the same pid again
     * replaces the earlier entity.
     */
    private Map<String, RCConfigEntity> entities = new HashMap<>();
    /**
     * Maps a Telnono source id to its placement id.
     */
    private Map<String, String> sourceAliases = new HashMap<>();
    /**
     * Maps a Telnono placement id to its source id.
     */
    private Map<String, String> offlineSourceIds = new HashMap<>();

    /**
     * Returns the shared instance, creating it on the first call; its Remote Config handle stays
     * null until initRemoteConfig runs.
     */
    public static RemoteConfigManager getInstance() {
        if (instance == null) {
            instance = new RemoteConfigManager();
        }

        return instance;
    }

    /**
     * Catches Errors as well as Exceptions, so a class loading failure leaves the manager disabled
     * instead of stopping the app.
     */
    public void initRemoteConfig(Context context) {
        boolean check = false;

        try {
            if (ConfigCheckHelper.slienceCheckIfPackageClassExist("com.google.firebase.remoteconfig.FirebaseRemoteConfig")) {
                remoteConfig = FirebaseRemoteConfig.getInstance();
                enabled = true;
                check = true;
            }
        } catch (Error se) {
            se.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // check is set only after getInstance succeeds, so a missing class or any failure turns
        // enabled off even if an earlier call had turned it on.
        if (!check) {
            enabled = false;
        }
    }

    /**
     * Stores the entity before registerNoxSource runs, then mirrors the three required values as
     * analytics user properties.
     */
    private void saveRcConfig(String pid, String source, String appId, String adUnitId, String nativeBannerAdunitId, String nativeBannerSource, String nativeBannerAppId, String mopubPreBid, String criteoPreBid,
                              String noxPreBid, String offlineEnable, String appOpenEnable, String appOpenTimes, String appOpenInterval, String rtaEnable, String userLayerEnable,
                              String commonLayerAdUnitId, String topLayerAdUnitId, String highLayerAdUnitId, String middleLayerAdUnitId, String lowLayerAdUnitId,
                              String topBoundary, String highBoundary, String middleBoundary, String layerGoUpPercent, String layerGoDownPercentFirst, String layerGoDownPercentSecond) {
        RCConfigEntity entity = new RCConfigEntity(pid, source, appId, adUnitId, nativeBannerAdunitId, nativeBannerSource, nativeBannerAppId, mopubPreBid, criteoPreBid,
                noxPreBid, offlineEnable, appOpenEnable, appOpenTimes, appOpenInterval, rtaEnable, userLayerEnable, commonLayerAdUnitId, topLayerAdUnitId, highLayerAdUnitId,
                middleLayerAdUnitId, lowLayerAdUnitId, topBoundary, highBoundary, middleBoundary, layerGoUpPercent, layerGoDownPercentFirst, layerGoDownPercentSecond);
        entities.put(pid, entity);

        registerNoxSource(pid);

        // The property names match the Remote Config key names, so for pid 42 the source is
        // reported as source_42, just as it was read.
        AnalyticsTracker.getInstance().setUserProperty(pid, "source_" + pid, source);
        AnalyticsTracker.getInstance().setUserProperty(pid, "app_id_" + pid, appId);
        AnalyticsTracker.getInstance().setUserProperty(pid, "adunit_id_" + pid, adUnitId);
    }

    /**
     * Registers a Telnono placement's source id as an alias, so later lookups by that source id
     * resolve back to this placement. It must run after the entity is put into the map, because
     * both checks read the stored entity. Non-Telnono sources and entities with an empty source id
     * are left unregistered.
     */
    private void registerNoxSource(String pid) {
        // With a Telnono entity stored under p1 whose source id is s9, this yields s9, and the
        // steps below make resolveAlias("s9") return p1 and getCachedSourceId("p1") return s9.
        String realPid = getSourceId(pid);
        if (!isTelnonoSource(pid)) {
            return;
        }
        if (TextUtils.isEmpty(realPid)) {
            return;
        }

        cacheSourcePid(pid, realPid);
        offlineSourceIds.put(pid, realPid);
    }

    /**
     * The argument goes through getAdSource, so it may be a placement id or a registered source
     * id; the match ignores case, and an unknown id gives false.
     */
    public boolean isTelnonoSource(String source) {
        return "Telnono".equalsIgnoreCase(getAdSource(source));
    }

    /**
     * Returns true only when source, app id and ad unit id are all non-empty and the entity was
     * stored; the rc state logged on failure is 1 when Remote Config is unavailable, 2 when a
     * required key is empty and 3 when something throws.
     */
    public boolean loadRcConfig(String pid) {
        if (remoteConfig == null || !enabled) {
            AnalyticsTracker.getInstance().logRcState(pid, 1);
            return false;
        }
        try {
            String pidLabel = "source_" + pid;
            // For pid 42 this reads source_42, then app_id_42, and so on; Remote Config returns an
            // empty string for a key it does not hold.
            String source = remoteConfig.getString(pidLabel);
            pidLabel = "app_id_" + pid;
            String appId = remoteConfig.getString(pidLabel);
            pidLabel = "adunit_id_" + pid;
            String adUnitId = remoteConfig.getString(pidLabel);
            pidLabel = "native_banner_adunit_id_" + pid;
            String nativeBannerAdunitId = remoteConfig.getString(pidLabel);
            pidLabel = "native_banner_source_" + pid;
            String nativeBannerSource = remoteConfig.getString(pidLabel);
            pidLabel = "native_banner_app_id_" + pid;
            String nativeBannerAppId = remoteConfig.getString(pidLabel);
            pidLabel = "pb_mopub_" + pid;
            String mopubPreBid = remoteConfig.getString(pidLabel);
            pidLabel = "pb_criteo_" + pid;
            String criteoPreBid = remoteConfig.getString(pidLabel);
            pidLabel = "nox_pb_" + pid;
            String noxPreBid = remoteConfig.getString(pidLabel);
            pidLabel = "offline_enable_" + pid;
            String offlineEnable = remoteConfig.getString(pidLabel);
            pidLabel = "app_open_enable_" + pid;
            String appOpenEnable = remoteConfig.getString(pidLabel);
            pidLabel = "app_open_times_" + pid;
            String appOpenTimes = remoteConfig.getString(pidLabel);
            pidLabel = "app_open_interval_" + pid;
            String appOpenInterval = remoteConfig.getString(pidLabel);
            pidLabel = "user_layer_enable_" + pid;
            String userLayerEnable = remoteConfig.getString(pidLabel);
            pidLabel = "adunit_id_common_" + pid;
            String commonLayerAdUnitId = remoteConfig.getString(pidLabel);
            pidLabel = "adunit_id_top_" + pid;
            String topLayerAdUnitId = remoteConfig.getString(pidLabel);
            pidLabel = "adunit_id_high_" + pid;
            String highLayerAdUnitId = remoteConfig.getString(pidLabel);
            pidLabel = "adunit_id_middle_" + pid;
            String middleLayerAdUnitId = remoteConfig.getString(pidLabel);
            pidLabel = "adunit_id_low_" + pid;
            String lowLayerAdUnitId = remoteConfig.getString(pidLabel);
            pidLabel = "boundary_top_" + pid;
            String topBoundary = remoteConfig.getString(pidLabel);
            pidLabel = "boundary_high_" + pid;
            String highBoundary = remoteConfig.getString(pidLabel);
            pidLabel = "boundary_middle_" + pid;
            String middleBoundary = remoteConfig.getString(pidLabel);
            pidLabel = "layer_go_up_percent_" + pid;
            String layerGoUpPercent = remoteConfig.getString(pidLabel);
            pidLabel = "layer_go_down_percent_1_" + pid;
            String layerGoDownPercentFirst = remoteConfig.getString(pidLabel);
            pidLabel = "layer_go_down_percent_2_" + pid;
            String layerGoDownPercentSecond = remoteConfig.getString(pidLabel);

            pidLabel = "nox_rta_enable_" + pid;
            String rtaEnable = remoteConfig.getString(pidLabel);

            Logger.logVerbose("telnono", "pid:" + pid + "source:" + source + ",appId:" + appId + ",adUnitId:" + adUnitId + ",MoPubPreBid:" + mopubPreBid + ",CriteoPreBid:" + criteoPreBid + ",noxPreBid:" + noxPreBid + ",offlineEnable:" + offlineEnable
                    + ",appOpenEnable:" + appOpenEnable + ",appOpenTimes:" + appOpenTimes + ",appOpenInterval:" + appOpenInterval);
            // Analytics receives the raw values before validation, so incomplete configs are still
            // reported.
            AnalyticsTracker.getInstance().logRemoteConfigResult(pid, source, appId, adUnitId,
                    mopubPreBid, criteoPreBid, noxPreBid, offlineEnable, appOpenEnable, appOpenTimes, appOpenInterval);

            // Only these three values are required; every other value may be empty and is passed
            // to RCConfigEntity as it is.
            if (TextUtils.isEmpty(source) || TextUtils.isEmpty(appId) || TextUtils.isEmpty(adUnitId)) {
                AnalyticsTracker.getInstance().logRcState(pid, 2);
                return false;
            }

            // Saving comes after all reads, so an exception while reading keys stores nothing for
            // this pid.
            saveRcConfig(pid, source, appId, adUnitId, nativeBannerAdunitId, nativeBannerSource, nativeBannerAppId, mopubPreBid, criteoPreBid, noxPreBid, offlineEnable,
                    appOpenEnable, appOpenTimes, appOpenInterval, rtaEnable, userLayerEnable, commonLayerAdUnitId, topLayerAdUnitId, highLayerAdUnitId,
                    middleLayerAdUnitId, lowLayerAdUnitId, topBoundary, highBoundary, middleBoundary, layerGoUpPercent, layerGoDownPercentFirst, layerGoDownPercentSecond);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            AnalyticsTracker.getInstance().logRcState(pid, 3);
        }
        return false;
    }

    /**
     * Like most entity getters here, this first maps a registered source id back to its placement
     * through resolveAlias, then returns null when no entity was loaded for that placement.
     */
    public String getSourceId(String pid) {
        pid = resolveAlias(pid);
        if (entities.containsKey(pid)) {
            RCConfigEntity tmp = entities.get(pid);
            if (tmp != null) {
                return tmp.getSourceId();
            }
        }

        return null;
    }

    public String getAppId(String pid) {
        pid = resolveAlias(pid);
        if (entities.containsKey(pid)) {
            RCConfigEntity tmp = entities.get(pid);
            if (tmp != null) {
                return tmp.getAppId();
            }
        }

        return null;
    }

    public String getCriteoPreBidParams(String pid) {
        pid = resolveAlias(pid);
        if (entities.containsKey(pid)) {
            RCConfigEntity tmp = entities.get(pid);
            if (tmp != null) {
                return tmp.getCriteoPreBidParams();
            }
        }

        return null;
    }

    public String getCriteoPreBidAppId(String pid) {
        pid = resolveAlias(pid);
        if (entities.containsKey(pid)) {
            RCConfigEntity tmp = entities.get(pid);
            if (tmp != null) {
                return tmp.getCriteoPreBidAppId();
            }
        }

        return null;
    }

    public String getCriteoPreBidAdUnitId(String pid) {
        pid = resolveAlias(pid);
        if (entities.containsKey(pid)) {
            RCConfigEntity tmp = entities.get(pid);
            if (tmp != null) {
                return tmp.getCriteoPreBidAdUnitId();
            }
        }

        return null;
    }

    public String getMopubPreBid(String pid) {
        pid = resolveAlias(pid);
        if (entities.containsKey(pid)) {
            RCConfigEntity tmp = entities.get(pid);
            if (tmp != null) {
                return tmp.getMopubPreBid();
            }
        }

        return null;
    }

    public String getNativeBannerAdUnitId(String pid) {
        // Native banner placements carry a native_banner_ prefix and share the plain pid's entity,
        // so native_banner_42 reads entity 42; no alias resolution is done here.
        if (pid.startsWith("native_banner_")) {
            pid = pid.substring("native_banner_".length());
        }

        if (entities.containsKey(pid)) {
            RCConfigEntity tmp = entities.get(pid);
            if (tmp != null) {
                return tmp.getNativeBannerAdUnitId();
            }
        }

        return null;
    }

    public String getNativeBannerSource(String pid) {
        if (pid.startsWith("native_banner_")) {
            pid = pid.substring("native_banner_".length());
        }

        if (entities.containsKey(pid)) {
            RCConfigEntity tmp = entities.get(pid);
            if (tmp != null) {
                return tmp.getNativeBannerSource();
            }
        }

        return null;
    }

    public String getNativeBannerAppId(String pid) {
        if (pid.startsWith("native_banner_")) {
            pid = pid.substring("native_banner_".length());
        }

        if (entities.containsKey(pid)) {
            RCConfigEntity tmp = entities.get(pid);
            if (tmp != null) {
                return tmp.getNativeBannerAppId();
            }
        }

        return null;
    }

    /**
     * False when no entity was loaded; turning the stored string into a boolean is left to
     * RCConfigEntity.
     */
    public boolean isOfflineEnable(String pid) {
        pid = resolveAlias(pid);
        if (entities.containsKey(pid)) {
            RCConfigEntity tmp = entities.get(pid);
            if (tmp != null) {
                return tmp.isOfflineEnable();
            }
        }

        return false;
    }

    /**
     * Read live from Remote Config on each call rather than from the entity; only the exact
     * lowercase string true enables it.
     */
    public boolean isAdExpireEnable(String pid) {
        if (remoteConfig == null || !enabled) {
            return false;
        }

        String value = remoteConfig.getString("ad_expire_enable_" + pid);
        if (TextUtils.isEmpty(value)) {
            return false;
        }

        return value.equals("true");
    }

    /**
     * Reads the live key instead of the entity's stored value, so the result does not depend on
     * loadRcConfig having run; the match is case-sensitive.
     */
    public boolean isAppOpenEnable(String pid) {
        if (remoteConfig == null || !enabled) {
            return false;
        }

        String value = remoteConfig.getString("app_open_enable_" + pid);
        if (value != null) {
            return value.equals("true");
        }

        return false;
    }

    /**
     * Returns 0 when the placement has no loaded entity; how the stored string becomes an int is
     * up to RCConfigEntity.
     */
    public int getAppOpenInterval(String pid) {
        pid = resolveAlias(pid);
        if (entities.containsKey(pid)) {
            RCConfigEntity tmp = entities.get(pid);
            if (tmp != null) {
                return tmp.getAppOpenInterval();
            }
        }

        return 0;
    }

    public int getAppOpenTimes(String pid) {
        pid = resolveAlias(pid);
        if (entities.containsKey(pid)) {
            RCConfigEntity tmp = entities.get(pid);
            if (tmp != null) {
                return tmp.getAppOpenTimes();
            }
        }

        return 0;
    }

    /**
     * An empty value, or no loaded entity, counts as no MoPub pre-bid.
     */
    public boolean hasMopubPreBid(String pid) {
        if (TextUtils.isEmpty(getMopubPreBid(pid))) {
            return false;
        }

        return true;
    }

    /**
     * All three Criteo values are required: any empty one, or no loaded entity, makes this false,
     * and all three getters run even after the first one fails.
     */
    public boolean hasCriteoPreBid(String pid) {
        boolean preBidFlag = true;
        String preBidParams = getCriteoPreBidParams(pid);
        if (TextUtils.isEmpty(preBidParams)) {
            preBidFlag = false;
        }

        String preBidAppId = getCriteoPreBidAppId(pid);
        if (TextUtils.isEmpty(preBidAppId)) {
            preBidFlag = false;
        }

        String preBidAdUnitId = getCriteoPreBidAdUnitId(pid);
        if (TextUtils.isEmpty(preBidAdUnitId)) {
            preBidFlag = false;
        }

        return preBidFlag;
    }

    public boolean isNoxPreBidEnable(String pid) {
        pid = resolveAlias(pid);
        if (entities.containsKey(pid)) {
            RCConfigEntity tmp = entities.get(pid);
            if (tmp != null) {
                return tmp.isNoxPreBidEnable();
            }
        }

        return false;
    }

    public boolean isDefaultAdmobEnable(String pid) {
        if (remoteConfig == null || !enabled) {
            return false;
        }

        String value = remoteConfig.getString("default_admob_enable_" + pid);

        if (!TextUtils.isEmpty(value)) {
            return value.equals("true");
        }

        return false;
    }

    /**
     * Looks up the pid without resolveAlias, so a source id does not reach its placement; only
     * exactly true enables.
     */
    public boolean isUserLayerEnable(String pid) {
        if (entities.containsKey(pid)) {
            RCConfigEntity tmp = entities.get(pid);
            if (tmp != null) {
                return !TextUtils.isEmpty(tmp.getUserLayerEnable()) ? tmp.getUserLayerEnable().equals("true") : false;
            }
        }

        return false;
    }

    /**
     * Unlike the other flags, this one defaults to true when Remote Config is unavailable; the rc
     * state is logged under the RTA label.
     */
    public boolean isNoxBiddingLoadBeforeShow() {
        if (remoteConfig == null || !enabled) {
            AnalyticsTracker.getInstance().logRcState("RTA", 1);
            return true;
        }

        return remoteConfig.getBoolean("nox_bidding_load_before_show");
    }

    /**
     * An empty or non-numeric value fails Integer.parseInt and gives 0, which
     * isBiddingLimitReached treats as no limit.
     */
    public int getNoxPreBidLimit(String pid) {
        if (remoteConfig == null || !enabled) {
            return 0;
        }

        String value = remoteConfig.getString("nox_pb_limit_" + pid);
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Counts bidding attempts per pid in preferences and writes the counter only while it is below
     * the limit. With limit 3, the first three calls see 0, 1 and 2, store 1, 2 and 3 and return
     * false; the fourth call sees 3 and returns true without writing. Nothing in this class resets
     * the counter.
     */
    public boolean isBiddingLimitReached(Context context, String pid) {
        int limit = getNoxPreBidLimit(pid);
        if (limit == 0) {
            return false;
        }

        int times = PreferenceUtils.getInt(context, "telnono_bidding_times_" + pid, 0);

        String limitState = "[RCConfigManager] work for " + pid + ",bidding limit times:" + limit + ",saved bidding times:" + times;
        SdkLog.logSdk(limitState);

        if (times >= limit) {
            return true;
        } else {
            PreferenceUtils.putInt(context, "telnono_bidding_times_" + pid, times + 1);
        }

        return false;
    }

    /**
     * The layer, boundary and percent getters use the pid as given, with no alias resolution or
     * prefix stripping; they return the stored strings unparsed, or null when no entity was
     * loaded.
     */
    public String getLowLayerAdUnitId(String pid) {
        if (entities.containsKey(pid)) {
            RCConfigEntity tmp = entities.get(pid);
            if (tmp != null) {
                return tmp.getLowLayerAdUnitId();
            }
        }

        return null;
    }

    public String getMiddleLayerAdUnitId(String pid) {
        if (entities.containsKey(pid)) {
            RCConfigEntity tmp = entities.get(pid);
            if (tmp != null) {
                return tmp.getMiddleLayerAdUnitId();
            }
        }

        return null;
    }

    public String getHighLayerAdUnitId(String pid) {
        if (entities.containsKey(pid)) {
            RCConfigEntity tmp = entities.get(pid);
            if (tmp != null) {
                return tmp.getHighLayerAdUnitId();
            }
        }

        return null;
    }

    public String getTopLayerAdUnitId(String pid) {
        if (entities.containsKey(pid)) {
            RCConfigEntity tmp = entities.get(pid);
            if (tmp != null) {
                return tmp.getTopLayerAdUnitId();
            }
        }

        return null;
    }

    public String getCommonLayerAdUnitId(String pid) {
        if (entities.containsKey(pid)) {
            RCConfigEntity tmp = entities.get(pid);
            if (tmp != null) {
                return tmp.getCommonLayerAdUnitId();
            }
        }

        return null;
    }

    public String getMiddleBoundary(String pid) {
        if (entities.containsKey(pid)) {
            RCConfigEntity tmp = entities.get(pid);
            if (tmp != null) {
                return tmp.getMiddleBoundary();
            }
        }

        return null;
    }

    public String getHighBoundary(String pid) {
        if (entities.containsKey(pid)) {
            RCConfigEntity tmp = entities.get(pid);
            if (tmp != null) {
                return tmp.getHighBoundary();
            }
        }

        return null;
    }

    public String getTopBoundary(String pid) {
        if (entities.containsKey(pid)) {
            RCConfigEntity tmp = entities.get(pid);
            if (tmp != null) {
                return tmp.getTopBoundary();
            }
        }

        return null;
    }

    public String getLayerGoUpPercent(String pid) {
        if (entities.containsKey(pid)) {
            RCConfigEntity tmp = entities.get(pid);
            if (tmp != null) {
                return tmp.getLayerGoUpPercent();
            }
        }

        return null;
    }

    public String getLayerGoDownPercentFirst(String pid) {
        if (entities.containsKey(pid)) {
            RCConfigEntity tmp = entities.get(pid);
            if (tmp != null) {
                return tmp.getLayerGoDownPercentFirst();
            }
        }

        return null;
    }

    public String getLayerGoDownPercentSecond(String pid) {
        if (entities.containsKey(pid)) {
            RCConfigEntity tmp = entities.get(pid);
            if (tmp != null) {
                return tmp.getLayerGoDownPercentSecond();
            }
        }

        return null;
    }

    /**
     * isTelnonoSource relies on this, and through it registerNoxSource, which runs right after the
     * entity is stored.
     */
    public String getAdSource(String pid) {
        pid = resolveAlias(pid);
        if (entities.containsKey(pid)) {
            RCConfigEntity tmp = entities.get(pid);
            if (tmp != null) {
                return tmp.getAdSource();
            }
        }

        return null;
    }

    /**
     * This flag exists only in Remote Config and is true only for the exact string true.
     */
    public boolean isFetchAll(String pid) {
        if (remoteConfig == null || !enabled) {
            AnalyticsTracker.getInstance().logRcState("FetchAll", 1);
            return false;
        }

        String value = remoteConfig.getString("nox_fetch_all_" + pid);

        if (!TextUtils.isEmpty(value)) {
            return "true".equals(value);
        }

        return false;
    }

    /**
     * Falls back to the last value read when Remote Config is unavailable, and to 1 when nothing
     * is stored or the value does not parse; a stored 5 returns 5, while abc returns 1.
     */
    public int getRevenueSummaryTime() {
        if (remoteConfig == null || !enabled) {
            AnalyticsTracker.getInstance().logRcState("RevenueSummaryTime", 1);
        } else {
            revenueSummaryTime = remoteConfig.getString("revenue_summary_time");
            SdkLog.logSdk("get revenue summary time:" + revenueSummaryTime);
        }


        if (TextUtils.isEmpty(revenueSummaryTime)) {
            return 1;
        } else {
            int summaryTime = 1;
            try {
                summaryTime = Integer.parseInt(revenueSummaryTime);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return summaryTime;
        }
    }

    /**
     * Same pattern as the other string flags: an empty value, or anything other than true, gives
     * false.
     */
    public boolean isSpConfigCachePolicy(String pid) {
        if (remoteConfig == null || !enabled) {
            return false;
        }

        String value = remoteConfig.getString("sp_config_cache_policy_" + pid);
        if (!TextUtils.isEmpty(value)) {
            return value.equals("true");
        }

        return false;
    }

    /**
     * Checks only that the key holds a non-empty value; getOfflineLocalPidFloor reads the same
     * key.
     */
    public boolean hasOfflineLocalPid(String pid) {
        if (remoteConfig == null || !enabled) {
            AnalyticsTracker.getInstance().logRcState("RTA", 1);
            return false;
        }

        return !TextUtils.isEmpty(remoteConfig.getString("offline_local_pid_" + pid));
    }

    /**
     * Appends _floor to the configured value, so p9 gives p9_floor; an unavailable config or an
     * empty value gives an empty string rather than null.
     */
    public String getOfflineLocalPidFloor(String pid) {
        if (remoteConfig == null || !enabled) {
            AnalyticsTracker.getInstance().logRcState("RTA", 1);
            return "";
        }

        String value = remoteConfig.getString("offline_local_pid_" + pid);
        if (!TextUtils.isEmpty(value)) {
            return value + "_floor";
        }

        return "";
    }

    public boolean isBidding200Limited(String pid) {
        if (remoteConfig == null || !enabled) {
            return false;
        }

        String value = remoteConfig.getString("bidding_200_limited_" + pid);
        if (!TextUtils.isEmpty(value)) {
            return value.equals("true");
        }

        return false;
    }

    /**
     * getBoolean does its own parsing, so a missing key yields false.
     */
    public boolean isSpecialOfflineEnable(String pid) {
        if (remoteConfig == null || !enabled) {
            AnalyticsTracker.getInstance().logRcState("SpecialOffline", 1);
            return false;
        }

        return remoteConfig.getBoolean("special_offline_enable_" + pid);
    }

    /**
     * Keyed by source id rather than placement id; only the exact string true enables it.
     */
    public boolean isRequestOfflineAlways(String sourceId) {
        if (remoteConfig == null || !enabled) {
            return false;
        }

        String value = remoteConfig.getString("request_offline_always_" + sourceId);
        if (value != null) {
            return value.equals("true");
        }

        return false;
    }

    /**
     * Returns the raw string: empty when the key is absent and null when Remote Config is
     * unavailable, so callers see two different "no value" results.
     */
    public String getThirdEcpmTestValue(String sourceId) {
        if (remoteConfig == null || !enabled) {
            return null;
        }

        return remoteConfig.getString("test_mode_third_ecpm_" + sourceId);
    }

    /**
     * The literal 14 is the length of native_banner_, so the prefix is stripped the same way the
     * native banner getters strip it.
     */
    public boolean isNativeShowOnBannerPlacement(String placementId) {
        if (remoteConfig != null && enabled) {
            if (placementId.startsWith("native_banner_")) {
                placementId = placementId.substring(14);
            }

            String value = remoteConfig.getString("native_show_on_banner_placement_" + placementId);
            if (!TextUtils.isEmpty(value)) {
                return "true".equals(value);
            }
            return false;
        }
        return false;
    }

    public int getDspRewardShowNum(String sourceId) {
        if (remoteConfig == null || !enabled) {
            return 0;
        }

        String value = remoteConfig.getString("dsp_reward_show_num_" + sourceId);
        if (!TextUtils.isEmpty(value)) {
            return Integer.parseInt(value);
        }

        return 0;
    }

    /**
     * Read from Remote Config on every call; 0 when Remote Config is unavailable.
     */
    public double getRevenueReportThreshold() {
        if (remoteConfig == null || !enabled) {
            AnalyticsTracker.getInstance().logRcState("RevenueTopThreshold", 1);
            return 0;
        }

        return remoteConfig.getDouble("revenueReportThreshold");
    }

    /**
     * Fills the shared array in place and returns that same array, so an array a caller holds
     * changes on the next successful call; when Remote Config is unavailable, the last values, or
     * all zeros, come back.
     */
    public double[] getRevenueTopThresholds() {
        if (remoteConfig == null || !enabled) {
            AnalyticsTracker.getInstance().logRcState("RevenueTopThreshold", 1);
        } else {
            double top50;
            double top40;
            double top30;
            double top20;
            double top10;
            top50 = remoteConfig.getDouble("top50Threshold");
            top40 = remoteConfig.getDouble("top40Threshold");
            top30 = remoteConfig.getDouble("top30Threshold");
            top20 = remoteConfig.getDouble("top20Threshold");
            top10 = remoteConfig.getDouble("top10Threshold");

            topThresholds[0] = top50;
            topThresholds[1] = top40;
            topThresholds[2] = top30;
            topThresholds[3] = top20;
            topThresholds[4] = top10;

            String configInfo = "get revenue top threshold top50:" + top50 + ",top40:" + top40 + ",top30:" + top30 + ",top20:" + top20 + ",top10:" + top10;
            SdkLog.logSdk(configInfo);
        }

        return topThresholds;
    }

    public String getSpecialOfflineAdSource(String pid) {
        return getSpecialOfflineParam(pid, "adSource");
    }

    public String getNetworkAppId(String pid) {
        return getSpecialOfflineParam(pid, "networkAppId");
    }

    public String getSpecialOfflineAdUnitId(String pid) {
        return getSpecialOfflineParam(pid, "adUnitId");
    }

    /**
     * The key holds one JSON object shared by the three getters above; a missing field gives the
     * empty string from optString, while an empty or malformed value fails to parse and gives
     * null.
     */
    private String getSpecialOfflineParam(String pid, String key) {
        if (remoteConfig == null || !enabled) {
            AnalyticsTracker.getInstance().logRcState("SpecialOffline", 1);
            return null;
        }

        String value = remoteConfig.getString("special_offline_params_" + pid);
        try {
            JSONObject obj = new JSONObject(value);
            return obj.optString(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps the source id back to its placement id.
     */
    public void cacheSourcePid(String pid, String source) {
        // Registering the same source id again overwrites the earlier placement.
        sourceAliases.put(source, pid);
    }

    /**
     * A pid with no alias, or one mapped to an empty value, comes back unchanged, so placement ids
     * pass through and only a registered source id is swapped for its placement.
     */
    public String resolveAlias(String pid) {
        if (sourceAliases.containsKey(pid)) {
            String cachedValue = sourceAliases.get(pid);
            if (!TextUtils.isEmpty(cachedValue)) {
                return cachedValue;
            }
        }

        return pid;
    }

    /**
     * Returns the pid itself when no Telnono source id was cached for it.
     */
    public String getCachedSourceId(String pid) {
        // Called with a placement id: for p1 registered with source s9 it returns s9, while p2
        // with no entry returns p2.
        if (offlineSourceIds.containsKey(pid)) {
            String cachedValue = offlineSourceIds.get(pid);
            if (!TextUtils.isEmpty(cachedValue)) {
                return cachedValue;
            }
        }

        return pid;
    }

    /**
     * A semicolon list drops empty pieces, so a;;b gives a and b; a value with no semicolon is
     * added whole, and no piece is trimmed.
     */
    public ArrayList<String> getRtaPkgList() {
        ArrayList<String> pkgNamesList = new ArrayList<>();
        if (remoteConfig == null || !enabled) {
            AnalyticsTracker.getInstance().logRcState("RTA", 1);
            return pkgNamesList;
        }

        String pkgNames = remoteConfig.getString("nox_rta_pkg_list");
        if (!TextUtils.isEmpty(pkgNames)) {
            if (pkgNames.contains(";")) {
                String[] pkgNameList = pkgNames.split(";");
                for (String pkgName : pkgNameList) {
                    if (!TextUtils.isEmpty(pkgName)) {
                        pkgNamesList.add(pkgName);
                    }
                }
            } else {
                pkgNamesList.add(pkgNames);
            }
        }

        return pkgNamesList;
    }

    /**
     * Stores the RTA settings in fields; before initRemoteConfig has enabled the manager, it only
     * logs the rc state and leaves the fields at their previous values.
     */
    public void loadRtaConfig() {
        if (remoteConfig == null || !enabled) {
            AnalyticsTracker.getInstance().logRcState("RTA", 1);
            return;
        }

        rtaShowTimes = remoteConfig.getString("nox_rta_show_times");
        String value = remoteConfig.getString("nox_rta_app_check");
        if (!TextUtils.isEmpty(value)) {
            rtaAppCheck = "true".equals(value);
        }
        rtaMatchFlag = remoteConfig.getString("nox_rta_match_flag");
        rtaMatchPkg = remoteConfig.getString("nox_rta_match_pkg");
    }

}
