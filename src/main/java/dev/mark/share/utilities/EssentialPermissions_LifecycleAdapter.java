/*
 * Forwards lifecycle events to EssentialPermissions: it handles only ON_START, which calls
 * requestPermissions.
 */
package dev.mark.share.utilities;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class EssentialPermissions_LifecycleAdapter implements GeneratedAdapter {

    final EssentialPermissions host;

    EssentialPermissions_LifecycleAdapter(EssentialPermissions host) {
        this.host = host;
    }


    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // Calls flagged onAny are ignored, because the host has no ON_ANY handler.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            // With a logger, the call runs only if the logger approves it; without one, it always
            // runs.
            if (!hasLogger || logger.approveCall("requestPermissions", 1)) {
                host.requestPermissions();
            }
        }
    }
}
