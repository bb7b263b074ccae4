/*
 * Holds the server endpoints as static strings derived from one host. setHost rewrites all of them
 * together under the class lock.
 */
package com.talvirio.sdk.web.config;

/**
 * Addresses of the ad server. The host comes from a setting: the system property
 * "talvirio.sdk.host" when set, else {@link #DEFAULT_HOST}; {@link #setHost} changes it at run
 * time (a test points it at its local server stand-in). The URLs are rebuilt on every change, so
 * callers read the fields each time.
 */
public class ApiUrls {

    public static final String DEFAULT_HOST = "https://ssp.example";

    /**
     * Always normalised: never null, never empty and never ending in "/".
     */
    private static String host;

    public static String SDK_CONFIG_URL;
    public static String ACTION_LOG_URL;
    public static String EVENT_LOG_URL;
    /** Config of one placement: its ad type and request pools. */
    public static String PLACEMENT_CONFIG_URL;
    /** Probe the DSP reports call to tell whether the ad server can be reached. */
    public static String NETWORK_TEST_URL;
    /** DSP bid on one placement (prebid, or an ad kept for offline showing). */
    public static String BID_URL;
    /** Native ads of the SDK's own network (NativeAdManager). */
    public static String NATIVE_AD_URL;
    /** One video or interstitial ad of the SDK's own network (RewardedContext, InterstitialAdManager). */
    public static String VIDEO_AD_URL;

    static {
        // Runs on first use of the class, so the fields are filled before any caller can read
        // them.
        setHost(System.getProperty("talvirio.sdk.host", DEFAULT_HOST));
    }

    /**
     * Sets scheme, host and port, e.g. "http://127.0.0.1:8080"; a trailing "/" is dropped.
     */
    public static synchronized void setHost(String newHost) {
        // null or "" fall back to DEFAULT_HOST instead of building paths with no host.
        if (newHost == null || newHost.isEmpty()) {
            newHost = DEFAULT_HOST;
        }
        // Every trailing slash goes, so "host//" becomes "host" and each path below is joined with
        // a single "/".
        while (newHost.endsWith("/")) {
            newHost = newHost.substring(0, newHost.length() - 1);
        }
        host = newHost;
        // ssp paths serve config, logs, placements and own-network ads; dsp paths serve the probe
        // and the bids.
        SDK_CONFIG_URL = host + "/ssp/ws/sdk/config";
        ACTION_LOG_URL = host + "/ssp/ws/sdk/actionlog";
        EVENT_LOG_URL = host + "/ssp/ws/sdk/eventlog";
        PLACEMENT_CONFIG_URL = host + "/ssp/ws/sdk/placement";
        NETWORK_TEST_URL = host + "/dsp/ws/test";
        BID_URL = host + "/dsp/ws/bid";
        NATIVE_AD_URL = host + "/ssp/ws/sdk/native";
        VIDEO_AD_URL = host + "/ssp/ws/sdk/video";
    }

    public static synchronized String getHost() {
        return host;
    }
}
