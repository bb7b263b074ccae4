/*
 * Callbacks for one VAST parse: its start, its cancellation, the parsed ad or a failure.
 */
package com.talvirio.sdk.manager;

import com.talvirio.sdk.agreement.vast.AdInfo2;

public interface AgreementParseListener {
    void onParseStart();
    void onParseCancelled();
    void onParseSuccess(AdInfo2 ad);
    void onParseFailed();
}
