/*
 * Routes lifecycle events to NoxSingleLifecycleObserver with direct calls: onStart for ON_START,
 * onStop for ON_STOP, and nothing for any other event.
 */
package com.telnono.utils.lifecycle;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class NoxSingleLifecycleObserver_LifecycleAdapter implements GeneratedAdapter {

    final NoxSingleLifecycleObserver observer;

    NoxSingleLifecycleObserver_LifecycleAdapter(NoxSingleLifecycleObserver observer) {
        this.observer = observer;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean anyMethodCalls, MethodCallsLogger logger) {
        final boolean hasLogger = logger != null;
        // The any-event pass has nothing to run, because the observer handles only the start and
        // stop events.
        if (anyMethodCalls) {
            return;
        }

        if (event == Lifecycle.Event.ON_START) {
            // When a logger is present, the call runs only if the logger approves it, which stops
            // one handler from running twice for a single event.
            if (!hasLogger || logger.approveCall("onStart", 1)) {
                observer.onStart();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onStop", 1)) {
                observer.onStop();
            }
            return;
        }
    }
}
