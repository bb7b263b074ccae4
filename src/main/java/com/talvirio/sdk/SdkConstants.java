/*
 * Holds one public boxed Boolean constant, set to true.
 */
package com.talvirio.sdk;

public final class SdkConstants {
    public static final Boolean trueValue = true;
}
