// Stand-in for the optional ad viewer library com.ralrilor.utils.viewer: only what the SDK calls.
package com.ralrilor.utils.viewer.ads.adinfo;

/**
 * An ad shown in the viewer: the package of the app it advertises.
 */
public class AdInfo {
    private String pkgName;

    public String getPkgName() {
        return pkgName;
    }
}
