/*
 * Declares an empty public class with no fields or methods.
 */
package com.talvirio.sdk;

public class SdkPlaceholder {
}
