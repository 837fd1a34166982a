/*
 * Drives the main screen under Robolectric from a fresh process. Each test starts the app through
 * AppHost, seeds files or preferences, launches the main activity, then waits with
 * AppHost.idleUntil until a condition holds before reading started intents, toasts, menus or
 * dialog fragments from the shadows. optionsMenu, clickMenu, withText, awaitDialog and answer are
 * small steps the tests chain; answer and optionsMenu idle afterwards so the effects of a click
 * settle before assertions. State between launches is set and checked directly in the settings
 * preference file named by PREFERENCES, so the order of writes and launches in each test matters.
 */
package dev.mark.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.review.ReviewManagerFactory;

import dev.mark.share.ui.TutorialActivity;
import dev.mark.share.ui.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** The launcher start shows the toolbar, both tabs over their pages, and the tutorial. */
    @Test
    public void launcherStartShowsTabsAndListsStatuses() throws Exception {
        AppHost.startProcess();
        File image = AppHost.putStatus("status-image.jpg", new byte[]{1, 2, 3}, System.currentTimeMillis());
        Activity activity = AppHost.launch().get();
        FragmentActivity main = (FragmentActivity) activity;

        // The list fills asynchronously, so the test waits until page 0 reports a non-empty list;
        // the null check covers the time before the page has any list at all.
        assertTrue(AppHost.idleUntil(() -> AppHost.listedPaths(main, 0) != null
                && !AppHost.listedPaths(main, 0).isEmpty()));
        assertNotNull(((Toolbar) activity.findViewById(R.id.activity_view_media_toolbar)));
        assertNotNull(activity.findViewById(R.id.ad_view_container));
        TabLayout tabs = activity.findViewById(R.id.activity_view_media_tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Images", tabs.getTabAt(0).getText().toString());
        assertEquals("Videos", tabs.getTabAt(1).getText().toString());
        List<String> images = AppHost.listedPaths(main, 0);
        // Exactly the one file placed before launch is listed, by absolute path.
        assertEquals(List.of(image.getAbsolutePath()), images);
        // A first launch opens the tutorial, read from the shadow's queue of started intents.
        assertEquals(TutorialActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * idleUntil with a condition that is already true serves as a single idle step, so queued UI
     * work runs before the toolbar's menu is read.
     */
    private static android.view.Menu optionsMenu(Activity activity) {
        AppHost.idleUntil(() -> true);
        return ((Toolbar) activity.findViewById(R.id.activity_view_media_toolbar)).getMenu();
    }

    /**
     * Returns the intent the click started, or null when it started none; getNextStartedActivity
     * removes it from the queue, so each intent is seen once.
     */
    private static Intent clickMenu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Each menu item does its job, and items that cannot act are removed or answer with a toast. */
    @Test
    public void optionsMenuItemsAct() throws Exception {
        Application app = AppHost.startProcess();
        Activity activity = AppHost.launch().get();
        // Drains the tutorial intent started on launch so later clickMenu calls see only their own
        // intents.
        shadowOf(activity).getNextStartedActivity();
        android.view.Menu menu = optionsMenu(activity);
        // Before any target app is registered the share item is absent, and the ad controls item
        // is absent as well.
        assertNull(menu.findItem(R.id.activity_view_media_menu_item_share));
        assertNull(menu.findItem(R.id.activity_view_media_menu_item_ad_controls));
        // With no store or browser handler registered, the rating item starts nothing.
        assertNull(clickMenu(activity, R.id.activity_view_media_menu_item_give_rating));
        // Report problems starts nothing without a mail handler and answers with a toast instead.
        assertNull(clickMenu(activity, R.id.activity_view_media_menu_item_report_problems));
        assertEquals("No email app found", ShadowToast.getTextOfLatestToast());

        // Registers handlers for market links, https, mailto and the messenger package, so the
        // intents these items build can resolve.
        ItemActionsTest.addViewer(app, "com.android.vending", Intent.ACTION_VIEW, "market", null);
        ItemActionsTest.addViewer(app, "com.example.browser", Intent.ACTION_VIEW, "https", null);
        ItemActionsTest.addViewer(app, "com.example.mail", Intent.ACTION_SENDTO, "mailto", null);
        ItemActionsTest.addViewer(app, "com.whatsapp", Intent.ACTION_MAIN, null, null);
        ItemActionsTest.addViewer(app, "com.whatsapp", Intent.ACTION_SEND, null, "text/plain");
        // A status placed after launch shows up only once the refresh item rescans.
        File image = AppHost.putStatus("new.jpg", new byte[]{1}, System.currentTimeMillis());
        clickMenu(activity, R.id.activity_view_media_menu_item_refresh);
        FragmentActivity main = (FragmentActivity) activity;
        assertTrue(AppHost.idleUntil(() -> List.of(image.getAbsolutePath()).equals(AppHost.listedPaths(main, 0))));

        // The rating item targets the store's details page for this package id.
        assertEquals(Uri.parse("market://details?id=dev.mark.share"), clickMenu(activity, R.id.activity_view_media_menu_item_give_rating).getData());
        assertEquals("https", clickMenu(activity, R.id.activity_view_media_menu_item_privacy_policy).getData().getScheme());
        Intent mail = clickMenu(activity, R.id.activity_view_media_menu_item_report_problems);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:"), mail.getData());
        assertEquals(TutorialActivity.class.getName(), clickMenu(activity, R.id.activity_view_media_menu_item_tutorial).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), clickMenu(activity, R.id.activity_view_media_menu_item_settings).getComponent().getClassName());
        // The share item is decided when the menu is built, so the menu is rebuilt after the
        // messenger package has been registered.
        activity.invalidateOptionsMenu();
        assertNotNull(optionsMenu(activity).findItem(R.id.activity_view_media_menu_item_share));
        Intent share = clickMenu(activity, R.id.activity_view_media_menu_item_share);
        // Sharing goes straight to the messenger package, with text that ends in this app's store
        // link.
        assertEquals("com.whatsapp", share.getPackage());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=dev.mark.share"));

        // With storage denied, settings refuses to open: clickMenu returns null and only a toast
        // appears.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertNull(clickMenu(activity, R.id.activity_view_media_menu_item_settings));
        assertEquals("Storage permission is needed for this", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Name of the preference file holding the tutorial, sharing and consent flags; tests seed and
     * read it directly.
     */
    private static final String PREFERENCES = "dev.mark.share.ui.settings.SettingsActivity.shared_preference";

    /**
     * Returns the first view in the window whose text contains the given text, matched
     * case-insensitively by findViewsWithText, or null; it finds slide text and buttons without
     * their ids.
     */
    private static View withText(Activity activity, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The slide shows; Back while pending closes the main screen; Done clears the pending flag. */
    @Test
    public void tutorialBackClosesMainScreenAndDoneCompletesIt() throws Exception {
        Application app = AppHost.startProcess();
        ActivityController<? extends Activity> main = AppHost.launch();
        // The tutorial is built from the intent the main screen started, so it runs with whatever
        // extras the app put on it.
        Activity tutorial = Robolectric.buildActivity(TutorialActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        assertNotNull(withText(tutorial, app.getString(R.string.activity_tutorial_slide_description)));
        // The slide has no Skip button, so Back and Done are the ways out.
        assertNull(withText(tutorial, "Skip"));
        // Backing out while the tutorial is still pending closes the main screen when it next
        // resumes; the pause and resume drive that check.
        tutorial.onBackPressed();
        assertTrue(tutorial.isFinishing());
        main.pause().resume();
        assertTrue(main.get().isFinishing());

        // A new launch starts the tutorial again because the first one ended without Done.
        Activity again = AppHost.launch().get();
        tutorial = Robolectric.buildActivity(TutorialActivity.class, shadowOf(again).getNextStartedActivity()).setup().get();
        withText(tutorial, "Done").performClick();
        assertTrue(tutorial.isFinishing());
        // The default true in this read makes the assert fail unless Done stored false under the
        // tutorial flag.
        assertFalse(app.getSharedPreferences(PREFERENCES, 0).getBoolean("dev.mark.share.ui.TutorialActivity.show_tutorial", true));
    }

    /** After the tutorial the permission is asked; a refusal is explained and asked again; a grant sets up the pages. */
    @Test
    public void storagePermissionAskedExplainedAndGranted() throws Exception {
        Application app = AppHost.startProcess();
        // Storage is denied and the tutorial flag cleared up front, so the launch goes straight to
        // the permission request.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.getSharedPreferences(PREFERENCES, 0).edit().putBoolean("dev.mark.share.ui.TutorialActivity.show_tutorial", false).commit();
        File image = AppHost.putStatus("new.jpg", new byte[]{1}, System.currentTimeMillis());
        FragmentActivity main = (FragmentActivity) AppHost.launch().get();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        org.robolectric.shadows.ShadowActivity.PermissionsRequest first = shadowOf(main).getLastRequestedPermission();
        assertEquals(List.of(storage), List.of(first.requestedPermissions));

        // A refusal with request code 0 brings up the explanation dialog fragment, which may only
        // be added after a looper pass, hence the wait.
        main.onRequestPermissionsResult(0, storage, new int[]{PackageManager.PERMISSION_DENIED});
        AppHost.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("PermissionRequestExplanationDialog") != null);
        DialogFragment explanation = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("PermissionRequestExplanationDialog");
        // Accepting the explanation issues a new request object with the same code 0.
        answer(explanation, DialogInterface.BUTTON_POSITIVE);
        org.junit.Assert.assertNotSame(first, shadowOf(main).getLastRequestedPermission());
        assertEquals(0, shadowOf(main).getLastRequestedPermission().requestCode);

        // The grant is set on the shadow app before the callback, so the screen's own permission
        // check agrees with the result it is given.
        shadowOf(app).grantPermissions(storage);
        main.onRequestPermissionsResult(0, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        // Only after the grant do the pages load and list the status placed before launch.
        assertTrue(AppHost.idleUntil(() -> List.of(image.getAbsolutePath()).equals(AppHost.listedPaths(main, 0))));
    }

    /**
     * Pauses and resumes the activity on every poll until a fragment with the tag appears or the
     * 5000 limit runs out; returns null in that case, which the tests use to show that no request
     * came.
     */
    private static DialogFragment awaitDialog(ActivityController<? extends Activity> controller, String tag) {
        FragmentActivity main = (FragmentActivity) controller.get();
        // The install age is read on a background thread; the request comes on a later return to the screen.
        AppHost.idleUntil(() -> {
            controller.pause().resume();
            return main.getSupportFragmentManager().findFragmentByTag(tag) != null;
        }, 5000);
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Clicks one of the alert dialog's buttons and lets the resulting work run before the caller
     * checks preferences or intents.
     */
    private static void answer(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        AppHost.idleUntil(() -> true);
    }

    /** Past 3 days the sharing dialog, at most once per 2 days, with its answers stored; past 21 the review flow. */
    @Test
    public void sharingAndRatingRequestsFollowInstallAge() throws Exception {
        Application app = AppHost.startProcess();
        ItemActionsTest.addViewer(app, "com.whatsapp", Intent.ACTION_MAIN, null, null);
        android.content.SharedPreferences preferences = app.getSharedPreferences(PREFERENCES, 0);
        // The package's mutable install record lets the test age the install by editing
        // firstInstallTime.
        android.content.pm.PackageInfo install = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Keys under which the sharing dialog records that it asked and when the user agreed, and
        // the coordinator's time of its last request.
        String asked = "dev.mark.share.ui.AppSharingRequestDialogFragment.USER_APP_SHARING_REQUEST_MADE";
        String agreed = "dev.mark.share.ui.AppSharingRequestDialogFragment.TIME_AND_DATE_USER_AGREED_TO_APP_SHARING";
        String gate = "dev.mark.share.ui.UserConsentRequestCoordinatorImpl.MILLIS_LAST_REQUEST_WAS_MADE_PREFERENCE_KEY";
        // Four days old: past the 3-day threshold for sharing, short of the 21 days for review.
        install.firstInstallTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4);
        // Baseline launch count of the review flow, compared later to show it ran exactly once.
        int reviews = ReviewManagerFactory.create(app).getLaunchCount();

        // The neutral answer defers: nothing is stored under the asked key.
        answer(awaitDialog(AppHost.launch(), "RequestAppShare"), DialogInterface.BUTTON_NEUTRAL);
        assertFalse(preferences.contains(asked));
        // The request just made sets the gate, so within 2 days no second dialog appears and
        // awaitDialog returns null.
        ActivityController<? extends Activity> second = AppHost.launch();
        assertNull(awaitDialog(second, "RequestAppShare"));

        // Moving the last-request time 3 days back clears the 2-day gap, so the next launch asks
        // again.
        preferences.edit().putLong(gate, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3)).commit();
        // Refusing records that the request was made but stores no agreement time.
        answer(awaitDialog(AppHost.launch(), "RequestAppShare"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(preferences.getBoolean(asked, false));
        assertFalse(preferences.contains(agreed));

        // Clearing the asked flag and moving the gate back again lets the dialog come once more.
        preferences.edit().remove(asked).putLong(gate, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3)).commit();
        ActivityController<? extends Activity> third = AppHost.launch();
        // Agreeing stores the flag and a positive agreement time, starts a send intent and
        // finishes the screen.
        answer(awaitDialog(third, "RequestAppShare"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(preferences.getBoolean(asked, false) && preferences.getLong(agreed, 0) > 0);
        assertEquals(Intent.ACTION_SEND, shadowOf(third.get()).getNextStartedActivity().getAction());
        assertTrue(third.get().isFinishing());
        // At 4 days the review flow has still not run.
        assertEquals(reviews, ReviewManagerFactory.create(app).getLaunchCount());

        // At 22 days, past 21, a fresh launch starts the review flow once.
        install.firstInstallTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(22);
        AppHost.launch();
        assertTrue(AppHost.idleUntil(() -> ReviewManagerFactory.create(app).getLaunchCount() == reviews + 1));
    }
}
