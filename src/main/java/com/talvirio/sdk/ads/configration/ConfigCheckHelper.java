/*
 * Reports whether a class can be loaded by name at runtime, which lets callers detect an optional
 * library. Both methods run the same Class.forName check with the same logging.
 */
package com.talvirio.sdk.ads.configration;

import androidx.annotation.Keep;

import com.talvirio.sdk.common.util.Logger;

@Keep
public class ConfigCheckHelper {
    private static final String TAG = "ConfigCheckHelper";

    /**
     * check if the class exists at runtime
     *
     * @param name
     * @return true : the class exists
     * false : the class does not exist
     */
    public static boolean checkIfPackageMainClass(String name) {
        Logger.debug(TAG, "check for class : " + name);
        boolean isPackageExist = true;
        try {
            // When the class is found, Class.forName also initializes it, so its static
            // initializers run. Errors other than ClassNotFoundException, such as a linkage error,
            // propagate to the caller.
            Class.forName(name);
        } catch (ClassNotFoundException e) {
            isPackageExist = false;
            e.printStackTrace();
        }
        Logger.debug(TAG, "check result : " + isPackageExist);
        return isPackageExist;
    }

    public static boolean slienceCheckIfPackageClassExist(String name) {
        Logger.debug(TAG, "check for class : " + name);
        boolean isPackageExist = true;
        try {
            Class.forName(name);
        } catch (ClassNotFoundException e) {
            isPackageExist = false;
            e.printStackTrace();
        }
        Logger.debug(TAG, "check result : " + isPackageExist);
        return isPackageExist;
    }
}
