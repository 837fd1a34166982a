/*
 * Decides whether a consent request may be issued, based on one timestamp in the shared settings
 * preferences. A stored 0 means no request has been let through yet, and the first request always
 * passes. Later requests pass only once the configured interval has fully elapsed. Each granted
 * request calls the callback and then stores the current time, which restarts the interval.
 */
package dev.mark.share.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

/*
 * Implementation that lets the first request through, and later ones only if the given interval has elapsed since the last request that was let through.*/
public class UserConsentRequestCoordinatorImpl implements UserConsentRequestCoordinator
{
    private final TimeUnit timeUnit;
    /**
     * Length of the waiting period, counted in timeUnit.
     */
    private final long     interval;

    private SharedPreferences preferences;

    private final String preferenceKey = "dev.mark.share.ui.UserConsentRequestCoordinatorImpl.MILLIS_LAST_REQUEST_WAS_MADE_PREFERENCE_KEY";
    /**
     * Zero serves as the "never requested" marker, which hasRequestBeenMade tests for.
     */
    private final long   defaultMillis = 0;

    public UserConsentRequestCoordinatorImpl(Context appContext,
                                             TimeUnit timeUnit,
                                             long interval)
    {
        this.timeUnit = timeUnit;
        this.interval = interval;

        preferences =
                appContext.getSharedPreferences("dev.mark.share.ui.settings.SettingsActivity.shared_preference", Context.MODE_PRIVATE);
    }

    private long getLastRequestMillis()
    {
        return preferences.getLong(preferenceKey, defaultMillis);
    }

    private boolean hasRequestBeenMade()
    {
        return (getLastRequestMillis() != 0);
    }

    private boolean isIntervalElapsed()
    {
        // The comparison is strict. For example, with an interval of 7 DAYS (604,800,000 ms) and a
        // last request at 1,000,000 ms, this is true only once the current time is above
        // 605,800,000 ms.
        return hasRequestBeenMade() &&
                   (getLastRequestMillis() + timeUnit.toMillis(interval) < System.currentTimeMillis());
    }

    @Override
    public synchronized boolean requestConsent(ConsentCallback callback)
    {
        if(hasRequestBeenMade())
        {
            if(isIntervalElapsed())
            {
                // The callback runs before the timestamp is written, so if it throws, no time is
                // stored and the next request is judged against the previous time.
                callback.onConsentGranted();

                // apply updates the in-memory preferences at once, so a following call already
                // sees the new time.
                preferences.edit().putLong(preferenceKey, System.currentTimeMillis()).apply();

                return true;
            }

            return false;
        }

        callback.onConsentGranted();

        preferences.edit().putLong(preferenceKey, System.currentTimeMillis()).apply();

        return true;
    }
}
