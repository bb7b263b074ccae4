/*
 * Forwards ad records to the EventLogContext registered under "aiad_event_log_context". When none
 * is registered, the record is dropped silently.
 */
package com.talvirio.sdk.report;

import com.talvirio.sdk.context.base.BaseContext;
import com.talvirio.sdk.core.bidding.record.AdRecord;
import com.talvirio.sdk.context.registry.ContextRegistry;

public class EventLogReporter {
    private static EventLogReporter instance;

    /**
     * The instance is created on the first call and reused after that.
     */
    public static EventLogReporter getInstance() {
        if (instance == null) {
            instance = new EventLogReporter();
        }
        return instance;
    }

    public void attachBaseContext(BaseContext context) {

    }

    public void reportEvent(AdRecord ad) {
        EventLogContext eventLogContext = (EventLogContext) ContextRegistry.get("aiad_event_log_context");
        if (eventLogContext != null) {
            eventLogContext.reportEvent(ad);
        }
    }
}
