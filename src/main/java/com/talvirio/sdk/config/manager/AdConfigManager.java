/*
 * Holds three in-memory maps keyed by placement id, all guarded by the instance lock: placements,
 * fetch requests cached by callers, and network names. requestConfig is the main entry: it builds
 * a request from the registered MainContext, posts it, and on a valid answer calls storeConfig,
 * which fills the map and can also write JSON to the key-value store. The pool and unit getters
 * read the stored placement's TelnonoMediationConfig, so they return defaults until a config has
 * been stored. getAdUnit and getDynamicAdUnitId fall back to RemoteConfigManager and
 * AdUnitIdProvider.
 */
package com.talvirio.sdk.config.manager;

import android.content.Context;
import android.text.TextUtils;

import com.talvirio.sdk.ads.configration.AdPlacementManager;
import com.talvirio.sdk.ads.configration.PlacementCache;
import com.talvirio.sdk.cache2.RemoteConfigManager;
import com.talvirio.sdk.context.registry.ContextRegistry;
import com.talvirio.sdk.core.AdUnitIdProvider;
import com.talvirio.sdk.core.MainContext;
import com.talvirio.sdk.crazycache.entity.ConfigRequestTempEntity;
import com.talvirio.sdk.entity.AdUnitEntity;
import com.talvirio.sdk.entity.PlacementEntity;
import com.talvirio.sdk.entity.RequestPool;
import com.talvirio.sdk.entity.SDKRequestEntity;
import com.talvirio.sdk.entity.TelnonoMediationConfig;
import com.talvirio.sdk.loader.config.ConfigCallback;
import com.talvirio.sdk.log.SdkLog;
import com.talvirio.sdk.manager.http.HttpClient;
import com.talvirio.sdk.net.callback.ResponseCallback;
import com.talvirio.sdk.net.response.HttpResponse;
import com.talvirio.sdk.util.RequestExecutor;
import com.talvirio.sdk.utils.KeyValueStore;
import com.talvirio.sdk.web.config.ApiUrls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Placement configs from the ad server, kept per placement id: the placement with its two request
 * pools, the request a fetch was started with, and the third-party network a placement loads on.
 * A config stored with persist set is also written to the key-value store, where a later fetch
 * can read it before the server answers.
 */
public class AdConfigManager {
    /**
     * Created lazily in the synchronized getInstance; its maps live as long as the process.
     */
    private static AdConfigManager instance;

    private final Map<String, PlacementEntity> placements = new HashMap<>();
    private final Map<String, ConfigRequestTempEntity> requests = new HashMap<>();
    private final Map<String, String> networkNames = new HashMap<>();
    /**
     * Only ever switched on: storing a later placement without the flag leaves it true.
     */
    private boolean eventLogEnabled = false;

    public static synchronized AdConfigManager getInstance() {
        if (instance == null) {
            instance = new AdConfigManager();
        }
        return instance;
    }

    /**
     * The holder of the pool limits; the manager itself.
     */
    public static AdConfigManager getConfig() {
        return getInstance();
    }

    // ---- placements

    public synchronized PlacementEntity getPlacement(String placementId) {
        // A null or empty id returns null without a map lookup.
        if (TextUtils.isEmpty(placementId)) {
            return null;
        }
        return placements.get(placementId);
    }

    public boolean isPlacementValid(String placementId) {
        // Valid means only that a placement is stored for the id; its content is not checked.
        return getPlacement(placementId) != null;
    }

    /**
     * Keeps the placement; with persist set it is also written as JSON under
     * ("mmkv_200_config", "rc_config_" + placementId).
     */
    public void storeConfig(String placementId, PlacementEntity placement, boolean persist) {
        // Null placements are refused, so the map never holds a null value and a null from
        // getPlacement always means nothing is stored.
        if (TextUtils.isEmpty(placementId) || placement == null) {
            return;
        }
        // Only the map update is locked; the disk write below runs outside the lock, so a slow
        // write does not block the getters.
        synchronized (this) {
            placements.put(placementId, placement);
            if (placement.isEventLogEnable()) {
                eventLogEnabled = true;
            }
        }
        if (persist) {
            Context context = appContext();
            if (context != null) {
                // Any failure while serialising or writing is printed and swallowed; the in-memory
                // copy stays stored either way.
                try {
                    KeyValueStore.getInstance(context).putString("mmkv_200_config", "rc_config_" + placementId,
                            RequestExecutor.toJson(placement));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String getVersion(String placementId) {
        PlacementEntity placement = getPlacement(placementId);
        // These three getters return null both for an unknown placement and for a stored one that
        // lacks the value.
        return placement != null ? placement.getVersion() : null;
    }

    public String getPolicyCode(String placementId) {
        PlacementEntity placement = getPlacement(placementId);
        return placement != null ? placement.getPolicyCode() : null;
    }

    public String getExtraPolicyCode(String placementId) {
        PlacementEntity placement = getPlacement(placementId);
        return placement != null ? placement.getExtraPolicyCode() : null;
    }

    /**
     * True once a placement config from the server turned event logging on.
     */
    public synchronized boolean isEventLogEnabled() {
        return eventLogEnabled;
    }

    // ---- pools

    private RequestPool pool(String placementId, boolean primary) {
        // The two null checks let callers treat an unknown placement and a placement without
        // mediation config the same way.
        PlacementEntity placement = getPlacement(placementId);
        if (placement == null) {
            return null;
        }
        TelnonoMediationConfig config = placement.getTelnonoMediationConfig();
        if (config == null) {
            return null;
        }
        return primary ? config.getHighRequestPool() : config.getLowRequestPool();
    }

    /**
     * Units of the primary (high) pool; empty when the placement has none.
     */
    public List<AdUnitEntity> getPrimaryAdUnits(String placementId) {
        RequestPool pool = pool(placementId, true);
        // When the pool or its list is missing, a fresh empty list is returned, so callers never
        // get null.
        return pool != null && pool.getAdRequestSettings() != null ? pool.getAdRequestSettings() : new ArrayList<AdUnitEntity>();
    }

    public List<AdUnitEntity> getBackupAdUnits(String placementId) {
        RequestPool pool = pool(placementId, false);
        return pool != null && pool.getAdRequestSettings() != null ? pool.getAdRequestSettings() : new ArrayList<AdUnitEntity>();
    }

    /**
     * How many ads the primary pool may hold. A pool without a cache number holds one ad.
     */
    public int getPrimaryLimit(String placementId) {
        RequestPool pool = pool(placementId, true);
        // Math.max lifts a zero or negative cache number to 1, so cacheNum 0 gives 1 and cacheNum
        // 3 gives 3. An unknown placement also gives 1.
        return pool != null ? Math.max(1, pool.getCacheNum()) : 1;
    }

    /**
     * How many ads the backup pool may hold. A pool without a cache number holds one ad.
     */
    public int getBackupLimit(String placementId) {
        RequestPool pool = pool(placementId, false);
        // Same rule as the primary limit, read from the low pool.
        return pool != null ? Math.max(1, pool.getCacheNum()) : 1;
    }

    // ---- third-party network of a placement (remote config)

    /**
     * The unit the placement loads on the given network: a unit of its config with that ad
     * source, else one built from the placement's remote config values.
     */
    public AdUnitEntity getAdUnit(String placementId, String network) {
        if (TextUtils.isEmpty(placementId) || TextUtils.isEmpty(network)) {
            return null;
        }
        // Copies into a new list so addAll never changes the pools' own lists. Primary units come
        // first, so they win over backup units with the same ad source.
        List<AdUnitEntity> units = new ArrayList<>(getPrimaryAdUnits(placementId));
        units.addAll(getBackupAdUnits(placementId));
        for (AdUnitEntity unit : units) {
            // Matching is an exact, case-sensitive string compare of the ad source.
            if (unit != null && network.equals(unit.getAdSource())) {
                return unit;
            }
        }

        RemoteConfigManager rc = RemoteConfigManager.getInstance();
        // Ids with this prefix read the native-banner values of remote config; all other ids read
        // the generic app id and source id.
        boolean nativeBanner = placementId.startsWith("native_banner_");
        String appId = nativeBanner ? rc.getNativeBannerAppId(placementId) : rc.getAppId(placementId);
        String adUnitId = nativeBanner ? rc.getNativeBannerAdUnitId(placementId) : rc.getSourceId(placementId);
        // Only the unit id is required; an empty appId still yields a unit.
        if (TextUtils.isEmpty(adUnitId)) {
            return null;
        }
        AdUnitEntity unit = new AdUnitEntity();
        unit.setAdSource(network);
        unit.setNetworkAppId(appId);
        unit.setAdUnitId(adUnitId);
        // The same id fills both adUnitId and sourceId.
        unit.setSourceId(adUnitId);
        return unit;
    }

    /**
     * The user-layer ad unit id when the placement's remote config enables the user layer,
     * otherwise null.
     */
    public String getDynamicAdUnitId(String placementId) {
        // A missing id and a disabled user layer both return null, so a null result does not tell
        // the two apart.
        if (TextUtils.isEmpty(placementId) || !RemoteConfigManager.getInstance().isUserLayerEnable(placementId)) {
            return null;
        }
        return AdUnitIdProvider.getInstance().getAdUnitId(placementId);
    }

    public synchronized void setNetworkName(String placementId, String network) {
        // A later call replaces the name. A null id can be stored here, but getNetworkName returns
        // null for a null id without looking it up.
        networkNames.put(placementId, network);
    }

    /**
     * The network the placement was last cached on in the remote-config pipeline.
     */
    public synchronized String getNetworkName(String placementId) {
        return placementId == null ? null : networkNames.get(placementId);
    }

    // ---- fetch requests

    public synchronized void cacheRequest(String placementId, ConfigRequestTempEntity request) {
        // Empty ids and null requests are ignored, so this call never clears a cached request.
        if (!TextUtils.isEmpty(placementId) && request != null) {
            requests.put(placementId, request);
        }
    }

    public synchronized ConfigRequestTempEntity getRequestConfig(String placementId) {
        return placementId == null ? null : requests.get(placementId);
    }

    /**
     * Asks the ad server for the placement's config. On success the placement is stored
     * (persisted), handed to PlacementCache and AdPlacementManager, and marked as loaded once.
     */
    public void requestConfig(final String placementId, final ConfigCallback callback) {
        final MainContext mainContext = (MainContext) ContextRegistry.getMainContext();
        // Before init, or for an empty id, the callback fails at once without any network call.
        if (TextUtils.isEmpty(placementId) || mainContext == null || mainContext.getAppInfo() == null) {
            if (callback != null) callback.onFailure();
            return;
        }
        SDKRequestEntity requestEntity = new SDKRequestEntity();
        // The request carries the current app info's app key and token together with the placement
        // id.
        requestEntity.initRequestEntity(mainContext.getContext(), mainContext.getAppInfo().getAppkey(), placementId,
                mainContext.getAppInfo().getToken());

        SdkLog.logSdk("[AdConfigManager]work for pid:" + placementId + ",request config");
        HttpClient.getInstance().request(ApiUrls.PLACEMENT_CONFIG_URL, requestEntity, PlacementEntity.class,
                new ResponseCallback<PlacementEntity>() {
                    @Override
                    public void onSuccess(HttpResponse<PlacementEntity> httpResponse) {
                        PlacementEntity placement = httpResponse.getData();
                        // A zero error number is not enough on its own: missing data or a missing
                        // ad type also counts as failure, and nothing is stored.
                        if (httpResponse.getErrNum() != 0 || placement == null || placement.getAdType() == null) {
                            SdkLog.logSdk("[AdConfigManager]work for pid:" + placementId + ",config error:" + httpResponse.getErrNum() + httpResponse.getMessage());
                            if (callback != null) callback.onFailure();
                            return;
                        }
                        // The id is set from the request, so the stored entity matches its map key
                        // even if the server left the id out or sent a different one.
                        placement.setPlacementId(placementId);
                        // Order matters here. The placement is stored in this manager and
                        // persisted before PlacementCache and AdPlacementManager are updated, and
                        // the callback runs last, so code reacting to onSuccess can already read
                        // the config here.
                        storeConfig(placementId, placement, true);
                        PlacementCache.getInstance().putPlacement(placementId, placement);
                        AdPlacementManager.getInstance().setFirstLoadInterstitial(placementId, false);
                        if (callback != null) callback.onSuccess();
                    }

                    @Override
                    public void onFailure(HttpResponse<PlacementEntity> httpResponse) {
                        SdkLog.logSdk("[AdConfigManager]work for pid:" + placementId + ",config request failed");
                        // A transport failure only logs and reports; any config stored or
                        // persisted earlier stays in place.
                        if (callback != null) callback.onFailure();
                    }
                });
    }

    /**
     * Returns null before init, which makes storeConfig skip the disk write.
     */
    private static Context appContext() {
        MainContext mainContext = (MainContext) ContextRegistry.getMainContext();
        return mainContext != null ? mainContext.getContext() : null;
    }
}
