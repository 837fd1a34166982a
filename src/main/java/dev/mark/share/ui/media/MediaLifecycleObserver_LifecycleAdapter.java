/*
 * Dispatches lifecycle events to a MediaLifecycleObserver by plain method calls. The lifecycle
 * library calls callMethods for each event, and the adapter matches the event and invokes the
 * corresponding observer method at most once.
 */
package dev.mark.share.ui.media;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/**
 * Routes lifecycle events to MediaLifecycleObserver: ON_START refreshes the data and ON_DESTROY
 * shuts it down. All other events are ignored.
 */
public class MediaLifecycleObserver_LifecycleAdapter implements GeneratedAdapter {
    /**
     * The observer that events are delivered to, fixed at construction.
     */
    final MediaLifecycleObserver target;

    MediaLifecycleObserver_LifecycleAdapter(MediaLifecycleObserver target) {
        this.target = target;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {

        // without a logger every matching call is made; with one, each call must be approved first
        boolean hasLogger = logger != null;

        // The target has no ON_ANY method, so the onAny pass does nothing.
        if (onAny) {
            return;
        }
        // Each branch returns after its call, so one event triggers at most one method.
        if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("refreshData", 1)) {
                target.refreshData();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_DESTROY) {
            if (!hasLogger || logger.approveCall("shutDown", 1)) {
                target.shutDown();
            }
            return;
        }
    }
}
