/*
 * Maps each source name to a fixed report number from 1 to 17, leaving 0 for names it does not
 * know.
 */
package com.talvirio.sdk.export;

/**
 * The ad sources (networks) the SDK knows, by the name the ad server and remote config use, and
 * the number that reports and action logs carry for each.
 */
public enum AdSource {
    Telnono(1),
    TelnonoDsp(2),
    AdMob(3),
    AdMobMediation(4),
    TikTok(5),
    Facebook(6),
    AppLovin(7),
    AppLovinMediation(8),
    MoPub(9),
    MoPubMediation(10),
    PrebidMoPub(11),
    Criteo(12),
    Vungle(13),
    HuaWei(14),
    TradPlus(15),
    TradPlusMediation(16),
    IronSourceMediation(17);

    /**
     * Each number is set per constant rather than taken from the ordinal, so reordering the
     * constants keeps every number unchanged.
     */
    private final int flag;

    AdSource(int flag) {
        this.flag = flag;
    }

    /**
     * Returns the source's number, or 0 for a null or unknown name.
     */
    public static int getAdSourceFlag(String name) {
        if (name == null) {
            return 0;
        }
        // A linear, case-sensitive match against each constant's name: "AdMob" gives 3, while
        // "admob" or "Ad Mob" give 0.
        for (AdSource source : values()) {
            if (source.name().equals(name)) {
                return source.flag;
            }
        }
        return 0;
    }
}
