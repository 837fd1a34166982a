/*
 * Drives the app under Robolectric through AppHost to check two areas: when ads are requested and
 * shown, and how background jobs are scheduled. Each test starts a fresh process, launches the
 * launcher activity or sends broadcasts, and pumps the main looper so posted work completes before
 * the asserts. Ad state is read from the activity's private interstitial field and from the view
 * pager's layout rule. Scheduling state is read from alarms set for the app's own receivers and
 * from the lists of unique work.
 */
package dev.mark.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import dev.mark.share.ads.ConsentManager;
import dev.mark.share.ads.InterstitialAdLoader;
import dev.mark.share.monitoring.ScheduleBackgroundDatabaseUpdatesBroadcastReceiver;
import dev.mark.share.ui.media.ViewMediaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdsAndSchedulingTest {

    /**
     * Name of the shared preferences file that holds the app's timestamps. Tests write into it to
     * fake earlier events.
     */
    private static final String PREFERENCES = "dev.mark.share.ui.settings.SettingsActivity.shared_preference";
    /**
     * Unique work names in the order the tests index them: 0 is additions, 1 is deletions and 2 is
     * file deletions.
     */
    private static final String[] WORKS = {"DatabaseAdditionsWorker", "DatabaseDeletionsWorker", "FileDeletionsWorker"};

    /**
     * Counts ads as shown only when both conditions hold: the interstitial has loaded, and the
     * pager is laid out above the banner container.
     */
    private static boolean adsLoaded(ViewMediaActivity main) throws Exception {
        // The interstitial is a private field, so it is read by reflection.
        java.lang.reflect.Field interstitial = ViewMediaActivity.class.getDeclaredField("interstitialAd");
        interstitial.setAccessible(true);
        RelativeLayout.LayoutParams pager = (RelativeLayout.LayoutParams)
                main.findViewById(R.id.activity_view_media_view_pager).getLayoutParams();
        return ((InterstitialAd) interstitial.get(main)).isLoaded()
                && pager.getRule(RelativeLayout.ABOVE) == R.id.ad_view_container;
    }

    /** The main screen's consent answer becomes an ad request; banner and interstitial load, but not within a week of sharing. */
    @Test
    public void mainScreenLoadsAdsUnlessSharedThisWeek() throws Exception {
        Application app = AppHost.startProcess();
        ViewMediaActivity main = (ViewMediaActivity) AppHost.launch().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adsLoaded(main));

        // One day ago falls inside the week, so the second launch must show no ads.
        app.getSharedPreferences(PREFERENCES, 0).edit().putLong("dev.mark.share.ui.AppSharingRequestDialogFragment.TIME_AND_DATE_USER_AGREED_TO_APP_SHARING",
                System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)).commit();
        ViewMediaActivity shared = (ViewMediaActivity) AppHost.launch().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(adsLoaded(shared));
    }

    /** In the EEA the stored choice, non-personalised with extras, Ad controls' form, or the form after a day; outside it personalised. */
    @Test
    public void consentDecidesTheAdRequest() throws Exception {
        Application app = AppHost.startProcess();
        ConsentInformation consent = ConsentInformation.getInstance(app);
        consent.setConsentStatus(ConsentStatus.UNKNOWN);
        Locale.setDefault(Locale.GERMANY);
        // A new user in the EEA with no choice yet gets no ads; Ad controls opens the form, which closes with the choice.
        ViewMediaActivity main = (ViewMediaActivity) AppHost.launch().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(adsLoaded(main));
        assertNotNull(((Toolbar) main.findViewById(R.id.activity_view_media_toolbar)).getMenu()
                .findItem(R.id.activity_view_media_menu_item_ad_controls));
        // The form answers with whatever status is stored, so setting the status before the click
        // fixes the choice the form returns.
        consent.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        shadowOf(main).clickMenuItem(R.id.activity_view_media_menu_item_ad_controls);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adsLoaded(main));

        List<AdRequest> requests = new ArrayList<>();
        // Collects every ad request the manager would make, so the test can count and inspect
        // them.
        ConsentManager manager = new ConsentManager(main, consent, requests::add);
        manager.onConsentInfoUpdated(ConsentStatus.NON_PERSONALIZED);
        Bundle extras = requests.get(0).getNetworkExtrasBundle(AdMobAdapter.class);
        // A non-personalised request carries npa set to "1" in its network extras.
        assertEquals("1", extras.getString("npa"));
        // Just after install, an unknown status makes no request, and a failed consent update
        // makes none either, so the list still holds one request.
        manager.onConsentInfoUpdated(ConsentStatus.UNKNOWN);
        consent.setConsentStatus(ConsentStatus.UNKNOWN);
        manager.onFailedToUpdateConsentInfo("offline");
        assertEquals(1, requests.size());

        // A day after install, an unknown choice opens the consent form, which answers with the user's choice.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2);
        // The form will answer personalised. Two days since install is past the one-day wait, so
        // the unknown status below opens the form.
        consent.setConsentStatus(ConsentStatus.PERSONALIZED);
        manager.onConsentInfoUpdated(ConsentStatus.UNKNOWN);
        assertEquals(2, requests.size());
        // A personalised answer builds a request with no extras bundle.
        assertNull(requests.get(1).getNetworkExtrasBundle(AdMobAdapter.class));

        Locale.setDefault(Locale.US);
        // Outside the EEA, even a non-personalised status gives a request with no extras, that is,
        // a personalised one.
        manager.onConsentInfoUpdated(ConsentStatus.NON_PERSONALIZED);
        assertNull(requests.get(2).getNetworkExtrasBundle(AdMobAdapter.class));
    }

    /** A gated action waits for a loading interstitial, or runs after 7 seconds without one. */
    @Test
    public void gatedActionsWaitForTheInterstitialOrSevenSeconds() {
        Application app = AppHost.startProcess();
        ProgressBar progress = new ProgressBar(app);
        InterstitialAd ad = new InterstitialAd(app);
        InterstitialAdLoader loader = new InterstitialAdLoader(ad, progress);
        // A one-element array, so the lambdas can change the count.
        int[] runs = new int[1];
        loader.showWhenReady(() -> runs[0]++);
        // 6.9 seconds is short of the 7-second limit, so the spinner shows and the action has not
        // run yet.
        shadowOf(Looper.getMainLooper()).idleFor(6900, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(0, runs[0]);
        // Another 200 ms brings the total to 7.1 seconds, past the limit, so the action runs once
        // and the spinner hides.
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        assertEquals(1, runs[0]);
        assertEquals(View.INVISIBLE, progress.getVisibility());

        InterstitialAdLoader waiting = new InterstitialAdLoader(ad, progress);
        // Forwards the ad's load callback to the loader, which is how the loader learns that the
        // ad is ready.
        ad.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                waiting.onAdLoaded();
            }
        });
        ad.loadAd(new AdRequest.Builder().build());
        // The request is in flight, so this loader takes the waiting path.
        assertTrue(waiting.checkAdLoading());
        waiting.showWhenReady(() -> runs[0]++);
        // Idling lets the load complete, and the action then runs from onAdLoaded.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, runs[0]);
        // Eight more seconds pass the 7-second mark and the count stays at 2, so no timeout runs
        // the action a second time.
        shadowOf(Looper.getMainLooper()).idleFor(8, TimeUnit.SECONDS);
        assertEquals(2, runs[0]);
    }

    /** The alarms set for the app's own receivers (WorkManager sets its own too). */
    private static List<ShadowAlarmManager.ScheduledAlarm> appAlarms(Application app) {
        // Keeps an alarm only when its PendingIntent targets a class in the app's package, which
        // drops WorkManager's alarms.
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .filter(a -> shadowOf(a.operation).getSavedIntent().getComponent().getClassName().startsWith("dev.mark.share"))
                .toList();
    }

    private static List<WorkInfo> works(Application app, String name) throws Exception {
        // Blocks on the future for the WorkInfo list under that unique name. An empty list means
        // the work was never enqueued.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
    }

    /** Boot and package-replaced schedule the three periodic works once; unknown actions retry in an hour. */
    @Test
    public void bootSchedulesPeriodicWorkOnce() throws Exception {
        Application app = AppHost.startProcess();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        List<WorkInfo> first = new ArrayList<>();
        // Waits until all three unique works exist, keeping the latest snapshot in first.
        assertTrue(AppHost.idleUntil(() -> {
            try {
                first.clear();
                for (String work : WORKS) {
                    first.addAll(works(app, work));
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return first.size() == 3;
        }));
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // A condition that never holds just pumps the looper for a full second, giving the second
        // broadcast time to act.
        AppHost.idleUntil(() -> false, 1000);
        for (int i = 0; i < WORKS.length; i++) {
            // Each name still maps to exactly the one id from the boot broadcast, so the replace
            // broadcast enqueued no new work.
            assertEquals(List.of(first.get(i).getId()), works(app, WORKS[i]).stream().map(WorkInfo::getId).toList());
            assertEquals(WorkInfo.State.ENQUEUED, first.get(i).getState());
        }

        // An explicit intent to the scheduling receiver, carrying an action it does not handle.
        Intent unknown = new Intent(app, ScheduleBackgroundDatabaseUpdatesBroadcastReceiver.class).setAction("unknown");
        app.sendBroadcast(unknown);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm retry = appAlarms(app).get(0);
        assertEquals("unknown", shadowOf(retry.operation).getSavedIntent().getAction());
        // Allows one minute of slack between the receiver's clock reading and the test's.
        assertEquals(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1), retry.triggerAtTime, 60000);
    }

    /** At the main screen's start, alarms restart exactly the jobs that have not started for 3 hours. */
    @Test
    public void staleJobsAreRestartedByAlarms() throws Exception {
        Application app = AppHost.startProcess();
        long now = System.currentTimeMillis();
        // Additions last ran 4 hours ago, past the 3-hour mark, and deletions ran 1 hour ago. File
        // deletions have no stored time, and the asserts below show they count as not started.
        app.getSharedPreferences(PREFERENCES, 0).edit()
                .putLong("dev.mark.share.monitoring.ScheduleBackgroundDatabaseUpdatesBroadcastReceiver.database_additions_last_execution", now - TimeUnit.HOURS.toMillis(4))
                .putLong("dev.mark.share.monitoring.ScheduleBackgroundDatabaseUpdatesBroadcastReceiver.database_deletions_last_execution", now - TimeUnit.HOURS.toMillis(1))
                .commit();
        AppHost.launch();
        // Expects alarms for the two stale jobs, additions and file deletions.
        assertTrue(AppHost.idleUntil(() -> appAlarms(app).size() == 2));
        // Waits half a second more, then checks the count again, so a late third alarm would be
        // caught.
        AppHost.idleUntil(() -> false, 500);
        assertEquals(2, appAlarms(app).size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : appAlarms(app)) {
            // Fires each alarm by hand, as the alarm service would at its trigger time.
            alarm.operation.send();
        }
        assertTrue(AppHost.idleUntil(() -> {
            try {
                return works(app, WORKS[0]).size() == 1 && works(app, WORKS[2]).size() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
        // Deletions ran within the last 3 hours, so they get neither an alarm nor work.
        assertTrue(works(app, WORKS[1]).isEmpty());
    }
}
