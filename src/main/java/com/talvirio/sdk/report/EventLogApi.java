/*
 * Binds a BaseApi to an EventLogContext and adds no requests of its own.
 */
package com.talvirio.sdk.report;

import com.talvirio.sdk.net.api.BaseApi;

public class EventLogApi extends BaseApi<EventLogContext> {
    public EventLogApi(EventLogContext context) {
        super(context);
    }
}
