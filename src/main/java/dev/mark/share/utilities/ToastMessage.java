/*
 * Wraps one toast request as a Runnable, so a background task can hand it to the main thread,
 * which builds and shows the toast when it runs.
 */
package dev.mark.share.utilities;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a toast of a string resource when run; posted to the main looper by background tasks.
 */
public final class ToastMessage implements Runnable {

    /**
     * Held until run, and the toast is made with this context.
     */
    private final Context context;
    private final int messageResId;
    /**
     * Passed to Toast.makeText unchanged, as Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    private final int duration;

    public ToastMessage(Context context, int messageResId, int duration) {
        this.context = context;
        this.messageResId = messageResId;
        this.duration = duration;
    }

    @Override
    public void run() {
        Toast.makeText(context, messageResId, duration).show();
    }
}
