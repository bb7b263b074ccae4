/*
 * Thrown by RedirectUtils when a redirect chain reaches its limit.
 */
package com.talvirio.sdk.manager.util;

public class RedirectException extends  Exception {
    public RedirectException(String message){
        super(message);
    }
}
