/*
 * Robolectric tests that drive the media grid's item actions from the user's side: tapping an item
 * to open it, the contextual action bar's selection state, Save, Save to, Share, Forward and Join.
 * Each test seeds status files through AppHost, launches the main activity and waits until a page
 * lists the expected count, then checks grid cells and fires action-bar items through the action
 * mode read by reflection. Services the app starts are taken from the shadow application and run
 * on the test thread. The tests then inspect copied files, the saved flag in the content provider,
 * toasts, notifications and logged analytics events. Started activities are consumed from the
 * shadow queue in order, so each test drains or skips earlier intents before asserting on the one
 * it expects.
 */
package dev.mark.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import dev.mark.share.ui.media.ViewMediaActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/**
 * Robolectric supplies the Android framework inside the JVM, which is what lets shadowOf inspect
 * the package manager, started activities and services, toasts and notifications below.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemActionsTest {

    /**
     * Fixed once per test instance, so seeded files get modification times relative to one
     * instant. Subtracting milliseconds orders the items, and in these tests position 0 of a grid
     * always holds the newest file.
     */
    private final long now = System.currentTimeMillis();
    /**
     * Set before every test and used for the package manager, content resolver, files and cache
     * directories, and started services.
     */
    private Application app;

    @Before
    public void startProcess() {
        // Runs before every test, so app is set before any test seeds files or registers viewers.
        app = AppHost.startProcess();
    }

    /**
     * Launches the main activity and blocks until the given page lists exactly count paths.
     * Asserting on the wait fails the test here rather than letting later index-based clicks hit a
     * half-loaded grid. These tests use page 0 for image files and page 1 for videos. The null
     * check lets the size call wait through the time the page has nothing listed yet.
     */
    private ActivityController<? extends android.app.Activity> launch(int page, int count) throws Exception {
        ActivityController<? extends android.app.Activity> controller = AppHost.launch();
        FragmentActivity main = (FragmentActivity) controller.get();
        assertTrue(AppHost.idleUntil(() -> AppHost.listedPaths(main, page) != null
                && AppHost.listedPaths(main, page).size() == count));
        return controller;
    }

    /**
     * Reads the field named actionMode declared on ViewMediaActivity, because the tests need the
     * live ActionMode to read its title and menu. The activity passed in must be a
     * ViewMediaActivity, or field.get throws IllegalArgumentException.
     */
    static ActionMode actionMode(FragmentActivity main) throws Exception {
        java.lang.reflect.Field field = ViewMediaActivity.class.getDeclaredField("actionMode");
        // Lifts Java access checks so get can read the field even though it is not public; without
        // it get throws IllegalAccessException.
        field.setAccessible(true);
        return (ActionMode) field.get(main);
    }

    /**
     * Registers an activity named packageName + ".Viewer" with the shadow package manager and
     * gives it an intent filter for action, so the app's intent resolution finds it. A null scheme
     * or type leaves that part of the filter unrestricted. addActivityIfNotPresent adds the
     * component only once, so a second call for the same package adds another filter to the same
     * activity.
     */
    static void addViewer(Application app, String packageName, String action, String scheme, String type) {
        ComponentName viewer = new ComponentName(packageName, packageName + ".Viewer");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(action);
        // Activities started through implicit intents with startActivity only match filters that
        // include CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        if (type != null) {
            try {
                filter.addDataType(type);
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /**
     * getLoggedEvents is read from the instance FirebaseAnalytics.getInstance returns in the test
     * build; each entry's first is the event name, so only the name is matched and its parameters
     * are ignored.
     */
    private static boolean logged(String event) {
        return FirebaseAnalytics.getInstance(null).getLoggedEvents().stream().anyMatch(e -> e.first.equals(event));
    }

    /** A tap opens the item's FileProvider URI with a read grant, after the loaded interstitial. */
    @Test
    public void tapOpensItemInViewer() throws Exception {
        // Two images a second apart: the newer tap.jpg sits at position 0, CAMERA.JPG at position
        // 1.
        AppHost.putStatus("tap.jpg", new byte[]{1}, now);
        AppHost.putStatus("CAMERA.JPG", new byte[]{2}, now - 1000);
        // Only VIEW intents with a content scheme resolve, so the tap must hand the viewer a
        // content URI to find any activity at all.
        addViewer(app, "com.example.viewer", Intent.ACTION_VIEW, "content", null);
        FragmentActivity main = (FragmentActivity) launch(0, 2).get();
        // Discards what the launch itself started, so the peek and get calls below see only what
        // the tap starts.
        shadowOf(main).getNextStartedActivity();

        AbsListView grid = AppHost.grid(main, 0);
        // performItemClick takes a view, a position and an id; building the view through the
        // adapter hands the click listener the same arguments a real tap would.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getAdapter().getItemId(0));
        // The loaded interstitial is shown first; the viewer opens when it is closed.
        assertNull(shadowOf(main).peekNextStartedActivity());
        // idleUntil returns false if the condition never holds, which assertTrue turns into a
        // failure here.
        assertTrue(AppHost.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null));
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The expected URI puts the status file under the provider's external root, with the file
        // name unchanged.
        assertEquals(Uri.parse("content://dev.mark.share.FileProvider/external/WhatsApp/Media/.Statuses/tap.jpg"),
                view.getData());
        // Masking isolates the read-grant bit, so the check passes whatever other flags the app
        // sets on the intent.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertTrue(logged("view_item"));

        // Within the interstitial's 30-second cool-down the next item opens at once, a camera
        // file's capital extension included.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, grid.getAdapter().getItemId(1));
        // No idle wait before this get: the viewer must already be queued right after the click,
        // which shows no interstitial ran the second time.
        assertEquals(Uri.parse("content://dev.mark.share.FileProvider/external/WhatsApp/Media/.Statuses/CAMERA.JPG"),
                shadowOf(main).getNextStartedActivity().getData());
    }

    /** With no viewer, a toast and a snackbar whose action searches the store for the extension. */
    @Test
    public void tapWithoutViewerOffersStoreSearch() throws Exception {
        AppHost.putStatus("tap.webp", new byte[]{1}, now);
        // The only resolvable activity handles VIEW intents with the market scheme, so the tapped
        // file has no viewer while the snackbar's search does.
        addViewer(app, "com.android.vending", Intent.ACTION_VIEW, "market", null);
        FragmentActivity main = (FragmentActivity) launch(0, 1).get();
        shadowOf(main).getNextStartedActivity();

        AbsListView grid = AppHost.grid(main, 0);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getAdapter().getItemId(0));
        // Its result is not asserted; the text check on the next line does the checking.
        AppHost.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("No app can display this file", ShadowToast.getTextOfLatestToast());
        // Searching from the decor view covers the whole window, wherever the snackbar is placed
        // in it.
        View action = main.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action);
        assertNotNull(action);
        action.performClick();
        // The query is the file's extension without the dot: tap.webp gives q=webp.
        assertEquals(Uri.parse("market://search?q=webp"), shadowOf(main).getNextStartedActivity().getData());
    }

    /** Selection titles the bar with the count, overlays the cells, shows Join for two videos, survives recreation. */
    @Test
    public void selectionCountsOverlaysAndSurvivesRecreation() throws Exception {
        // a.mp4 is the older file, so b.mp4 sits at position 0 and a.mp4 at position 1 on the
        // video page.
        AppHost.putStatus("a.mp4", new byte[]{1}, now - 1000);
        AppHost.putStatus("b.mp4", new byte[]{2}, now);
        ActivityController<? extends android.app.Activity> controller = launch(1, 2);
        FragmentActivity main = (FragmentActivity) controller.get();
        AbsListView grid = AppHost.grid(main, 1);

        // Checking a grid item starts the contextual action mode; the calls on mode below rely on
        // it being present right after this.
        grid.setItemChecked(0, true);
        ActionMode mode = actionMode(main);
        // The title is the number of checked items as text: one checked item gives "1", two give
        // "2".
        assertEquals("1", mode.getTitle().toString());
        // Join stays hidden with a single video checked and appears once two are checked.
        assertEquals(false, mode.getMenu().findItem(R.id.activity_view_media_contextual_action_bar_menu_item_join).isVisible());
        grid.setItemChecked(1, true);
        assertEquals("2", mode.getTitle().toString());
        assertTrue(mode.getMenu().findItem(R.id.activity_view_media_contextual_action_bar_menu_item_join).isVisible());
        // A freshly built view for a checked position must carry the selection overlay as its
        // foreground. Comparing the drawables' source resource ids avoids relying on drawable
        // instances being equal.
        FrameLayout cell = (FrameLayout) grid.getAdapter().getView(0, null, grid);
        assertEquals(shadowOf(main.getDrawable(R.drawable.item_selection_overlay_shape)).getCreatedFromResId(),
                shadowOf(cell.getForeground()).getCreatedFromResId());

        // The activity is destroyed and rebuilt with its saved state; the checked positions and
        // the action mode must come back from that state.
        controller.recreate();
        FragmentActivity recreated = (FragmentActivity) controller.get();
        // Waits only until the page lists something, because the count is known from before
        // recreation.
        assertTrue(AppHost.idleUntil(() -> AppHost.listedPaths(recreated, 1) != null));
        ActionMode restored = actionMode(recreated);
        assertEquals("2", restored.getTitle().toString());
        AbsListView newGrid = AppHost.grid(recreated, 1);
        FrameLayout restoredCell = (FrameLayout) newGrid.getAdapter().getView(1, null, newGrid);
        // Resolving the expected drawable through the old activity still gives the same resource
        // id to compare with.
        assertEquals(shadowOf(main.getDrawable(R.drawable.item_selection_overlay_shape)).getCreatedFromResId(),
                shadowOf(restoredCell.getForeground()).getCreatedFromResId());
    }

    /**
     * Fires a contextual menu item by id as a tap would, with flags 0; a selection must be made
     * first so the action mode exists.
     */
    static void act(FragmentActivity main, int itemId) throws Exception {
        actionMode(main).getMenu().performIdentifierAction(itemId, 0);
    }

    /** Waits for the app to start a service, and runs it as Android would. */
    static Intent runStartedService(Application app) {
        // Waits for a queued service intent, takes it off the queue, loads its component class and
        // drives it through create, handleIntent and destroy on the test thread. A component that
        // is not an IntentService makes asSubclass throw ClassCastException; an unknown class name
        // fails as an AssertionError. The intent is returned so callers can check which service
        // ran and its extras.
        assertTrue(AppHost.idleUntil(() -> shadowOf(app).peekNextStartedService() != null));
        Intent intent = shadowOf(app).getNextStartedService();
        try {
            Class<? extends android.app.IntentService> service = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(android.app.IntentService.class);
            // handleIntent runs the service's work synchronously, so files and database rows are
            // written before this method returns.
            org.robolectric.Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        return intent;
    }

    /**
     * Picks the videos or images table by the ".mp4" suffix alone, then reads file_saved for the
     * row whose file_path equals the absolute path. No row, or any value other than 1, gives
     * false. Example: keep.JPG is looked up in the images table.
     */
    static boolean isSaved(Application app, File file) {
        Uri table = file.getName().endsWith(".mp4") ? dev.mark.share.database.VideoUri.videosUri
                : dev.mark.share.database.ImageUri.imagesUri;
        try (android.database.Cursor row = app.getContentResolver().query(table, new String[]{"file_saved"},
                "file_path = ?", new String[]{file.getAbsolutePath()}, null)) {
            return row.moveToFirst() && row.getInt(0) == 1;
        }
    }

    /** The next activity the app started with the given action, skipping the others. */
    static Intent nextStarted(FragmentActivity main, String action) {
        // A one-element array because the lambda can only capture effectively final locals yet
        // must hand the match back.
        Intent[] found = new Intent[1];
        assertTrue(AppHost.idleUntil(() -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult next;
            // Every pass drains the queue, dropping intents with other actions; those skipped are
            // consumed, so a later call cannot see them.
            while ((next = shadowOf(main).getNextStartedActivityForResult()) != null) {
                if (action.equals(next.intent.getAction())) {
                    found[0] = next.intent;
                    return true;
                }
            }
            return false;
        }));
        // Non-null whenever the assertion passed, since found is set just before the condition
        // returns true.
        return found[0];
    }

    static String today() {
        // The date part of copy names. The US locale keeps the digits ASCII whatever the default
        // locale; yyyyMMdd gives eight digits with the year first.
        return new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(new java.util.Date());
    }

    /** Save copies to Pictures under WA- names, marks the row saved, and explains saved files once. */
    @Test
    public void saveCopiesToDefaultFolder() throws Exception {
        // A camera file's extension in capitals is an image like any other.
        File image = AppHost.putStatus("keep.JPG", new byte[]{1, 2, 3}, now);
        // Page 0 with exactly one image listed.
        ActivityController<? extends android.app.Activity> controller = launch(0, 1);
        FragmentActivity main = (FragmentActivity) controller.get();
        AppHost.grid(main, 0).setItemChecked(0, true);
        // Save with the default location; the service it starts is run by runStartedService below.
        act(main, R.id.activity_view_media_contextual_action_bar_menu_item_save);

        Intent service = runStartedService(app);
        assertEquals(dev.mark.share.files.FileSaveDefaultLocationIntentService.class.getName(),
                service.getComponent().getClassName());
        // The extra carries the destination folder's path, and its last segment must be the
        // Pictures directory name.
        File pictures = new File(service.getStringExtra("dev.mark.share.files.FileSaveDefaultLocationIntentService.save_file_paths"));
        assertEquals(android.os.Environment.DIRECTORY_PICTURES, pictures.getName());
        File[] copies = pictures.listFiles();
        assertEquals(1, copies.length);
        // The name is "WA-", today's date, a number, "-0" and the source extension with its
        // capitals kept, so keep.JPG yields a name ending in "-0.JPG". Passing the name as the
        // message shows it when the match fails.
        assertTrue(copies[0].getName(), copies[0].getName().matches("WA-" + today() + "-\\d+-0\\.JPG"));
        // The copy matches the source byte for byte.
        assertTrue(java.util.Arrays.equals(new byte[]{1, 2, 3}, java.nio.file.Files.readAllBytes(copies[0].toPath())));
        assertTrue(isSaved(app, image));
        // Copying also set the row's saved flag and logged a save_file event.
        assertTrue(logged("save_file"));

        // The interstitial shown before the save covers the screen; the explanation follows on return.
        controller.pause().resume();
        // Its result is not asserted, so a missing dialog fails on the lines that follow instead.
        AppHost.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("ViewingPreviouslySavedFilesExplanation") != null);
        androidx.fragment.app.DialogFragment explanation = (androidx.fragment.app.DialogFragment)
                main.getSupportFragmentManager().findFragmentByTag("ViewingPreviouslySavedFilesExplanation");
        ((androidx.appcompat.app.AlertDialog) explanation.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until clicking the positive button has removed the dialog fragment before the
        // second save.
        AppHost.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("ViewingPreviouslySavedFilesExplanation") == null);
        AppHost.grid(main, 0).setItemChecked(0, true);
        act(main, R.id.activity_view_media_contextual_action_bar_menu_item_save);
        controller.pause().resume();
        // A condition that never holds makes idleUntil run the loopers until it gives up, giving
        // the dialog every chance to appear before the check below.
        AppHost.idleUntil(() -> false);
        // The explanation is shown once: the second save leaves no fragment with that tag.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("ViewingPreviouslySavedFilesExplanation"));
    }

    /** A copy that fails posts the failure notification, a file larger than the free space the low-space one. */
    @Test
    public void defaultSaveReportsFailureAndLowSpace() throws Exception {
        // Never created, so copying it fails.
        File missing = new File(app.getFilesDir(), "missing.jpg");
        File huge = new File(app.getFilesDir(), "huge.mp4");
        // setLength on a new file makes it sparse, so the file claims one gigabyte (1L << 30 =
        // 1073741824 bytes) more than the usable space without filling the disk.
        try (java.io.RandomAccessFile sparse = new java.io.RandomAccessFile(huge, "rw")) {
            sparse.setLength(app.getFilesDir().getUsableSpace() + (1L << 30));
        }
        File folder = new File(app.getFilesDir(), "Saved");
        for (File source : new File[]{missing, huge}) {
            // The service intent is built directly rather than through the activity. file_paths
            // takes an array, and each source here gets a run of its own.
            Intent save = new Intent(app, dev.mark.share.files.FileSaveDefaultLocationIntentService.class)
                    .setData(dev.mark.share.database.ImageUri.imagesUri)
                    .putExtra("dev.mark.share.files.FileSaveDefaultLocationIntentService.file_paths", new String[]{source.getPath()})
                    .putExtra("dev.mark.share.files.FileSaveDefaultLocationIntentService.save_file_paths", folder.getPath());
            org.robolectric.Robolectric.buildIntentService(dev.mark.share.files.FileSaveDefaultLocationIntentService.class, save)
                    .create().handleIntent().destroy();
        }
        android.app.NotificationManager notifications = app.getSystemService(android.app.NotificationManager.class);
        // Each outcome is looked up by the notification id it is posted under and checked by its
        // text.
        assertEquals("Some files could not be saved", shadowOf(shadowOf(notifications).getNotification(2)).getContentText().toString());
        assertEquals("Not enough storage space", shadowOf(shadowOf(notifications).getNotification(3)).getContentText().toString());
        // Neither failure leaves anything in the destination folder.
        assertEquals(0, folder.list().length);
    }

    /**
     * Key under which the chosen folder's tree URI is stored; saveWritesIntoChosenFolder checks it
     * is removed once access is lost.
     */
    private static final String MOVE_IMAGES_TO = "dev.mark.share.ui.settings.SaveFilesSettingsActivity.move_images_to";

    private File chosenFolder() {
        // Installs the documents provider before building document URIs for the folder, which is
        // created under external storage.
        AppHost.installDocumentsProvider();
        File folder = new File(android.os.Environment.getExternalStorageDirectory(), "Chosen");
        folder.mkdirs();
        return folder;
    }

    /** With a folder chosen in settings, Save writes into that tree; without access the choice is cleared. */
    @Test
    public void saveWritesIntoChosenFolder() throws Exception {
        File folder = chosenFolder();
        // A tree URI for the folder, built from the document id AppHost gives it under the
        // external storage provider's authority.
        Uri tree = android.provider.DocumentsContract.buildTreeDocumentUri(
                com.android.externalstorage.ExternalStorageProvider.AUTHORITY, AppHost.documentId(folder));
        int access = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        // Takes a persistable read-write grant on the tree, the state the app finds once a folder
        // has been picked in settings.
        app.getContentResolver().takePersistableUriPermission(tree, access);
        // Mode 0 is MODE_PRIVATE. The tree URI and the folder's display name are stored together;
        // the toast below shows the name.
        android.content.SharedPreferences settings = app.getSharedPreferences("dev.mark.share.ui.settings.SettingsActivity.shared_preference", 0);
        settings.edit().putString(MOVE_IMAGES_TO, tree.toString())
                .putString("dev.mark.share.ui.settings.SaveFilesSettingsActivity.moved_images_directory_name", "Chosen").commit();
        File image = AppHost.putStatus("keep.png", new byte[]{4, 5}, now);
        FragmentActivity main = (FragmentActivity) launch(0, 1).get();

        AppHost.grid(main, 0).setItemChecked(0, true);
        act(main, R.id.activity_view_media_contextual_action_bar_menu_item_save);
        // The toast names the folder by the stored display name, not by its URI.
        assertEquals("Saving to Chosen", ShadowToast.getTextOfLatestToast());
        assertEquals(dev.mark.share.files.FileSaveCustomLocationIntentService.class.getName(),
                runStartedService(app).getComponent().getClassName());
        File[] copies = folder.listFiles();
        assertEquals(1, copies.length);
        // Same name pattern as the default save, keeping the source's lowercase png extension.
        assertTrue(copies[0].getName(), copies[0].getName().matches("WA-" + today() + "-\\d+-0\\.png"));
        assertTrue(isSaved(app, image));

        // Dropping the grant leaves the stored choice pointing at a tree the app can no longer
        // write.
        app.getContentResolver().releasePersistableUriPermission(tree, access);
        AppHost.grid(main, 0).setItemChecked(0, true);
        act(main, R.id.activity_view_media_contextual_action_bar_menu_item_save);
        runStartedService(app);
        // Without access the service clears the stored folder choice and posts a notification
        // under the id from Constants.
        assertNull(settings.getString(MOVE_IMAGES_TO, null));
        android.app.NotificationManager notifications = app.getSystemService(android.app.NotificationManager.class);
        assertEquals("Folder not accessible", shadowOf(shadowOf(notifications).getNotification(
                dev.mark.share.utilities.Constants.inaccessibleFolderNotificationId)).getContentTitle().toString());
        // Still only the first copy: the failed save wrote nothing into the folder.
        assertEquals(1, folder.listFiles().length);
    }

    /** Save to with several items explains folder access once, opens the tree picker and saves there. */
    @Test
    public void saveToWithSeveralItemsSavesIntoPickedTree() throws Exception {
        File folder = chosenFolder();
        File first = AppHost.putStatus("one.JPG", new byte[]{1}, now - 1000);
        File second = AppHost.putStatus("two.JPG", new byte[]{2}, now);
        FragmentActivity main = (FragmentActivity) launch(0, 2).get();
        AppHost.grid(main, 0).setItemChecked(0, true);
        AppHost.grid(main, 0).setItemChecked(1, true);
        // Save to with two items checked.
        act(main, R.id.activity_view_media_contextual_action_bar_menu_item_save_to);

        // The access explanation must appear before any picker is started.
        assertTrue(AppHost.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("SAFStorageAccessExplanation") != null));
        androidx.fragment.app.DialogFragment explanation = (androidx.fragment.app.DialogFragment)
                main.getSupportFragmentManager().findFragmentByTag("SAFStorageAccessExplanation");
        ((androidx.appcompat.app.AlertDialog) explanation.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Skips other started activities until the tree picker appears.
        Intent picker = nextStarted(main, Intent.ACTION_OPEN_DOCUMENT_TREE);
        Uri tree = android.provider.DocumentsContract.buildTreeDocumentUri(
                com.android.externalstorage.ExternalStorageProvider.AUTHORITY, AppHost.documentId(folder));
        // Delivers RESULT_OK with the tree URI as data, the reply a picker gives after the user
        // chooses the folder.
        shadowOf(main).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(tree));

        assertEquals(dev.mark.share.files.FileSaveCustomLocationIntentService.class.getName(),
                runStartedService(app).getComponent().getClassName());
        assertEquals(2, folder.listFiles().length);
        // Both sources were copied into the tree and both rows are flagged saved.
        assertTrue(isSaved(app, first) && isSaved(app, second));

        AppHost.grid(main, 0).setItemChecked(0, true);
        AppHost.grid(main, 0).setItemChecked(1, true);
        act(main, R.id.activity_view_media_contextual_action_bar_menu_item_save_to);
        // The second time the picker starts without the explanation; had the dialog been shown
        // again, no picker would start and this wait would fail.
        nextStarted(main, Intent.ACTION_OPEN_DOCUMENT_TREE);
    }

    /** Save to with one item copies into the created document and marks it saved; a failed copy deletes it. */
    @Test
    public void saveToWithOneItemCopiesIntoCreatedDocument() throws Exception {
        File folder = chosenFolder();
        File image = AppHost.putStatus("one.JPG", new byte[]{7, 7}, now);
        FragmentActivity main = (FragmentActivity) launch(0, 1).get();
        android.content.ContentResolver resolver = app.getContentResolver();
        // A document URI for the folder itself, the parent the created documents go under.
        Uri parent = android.provider.DocumentsContract.buildDocumentUri(
                com.android.externalstorage.ExternalStorageProvider.AUTHORITY, AppHost.documentId(folder));

        // Two rounds: the first copies the image; the second runs after the source was deleted at
        // the end of the first, so its copy fails.
        for (String expectedToast : new String[]{"File saved", "Saving failed"}) {
            AppHost.grid(main, 0).setItemChecked(0, true);
            act(main, R.id.activity_view_media_contextual_action_bar_menu_item_save_to);
            // One item opens the create-document picker instead of the tree picker, with the MIME
            // type taken from the extension: one.JPG gives image/jpeg.
            Intent picker = nextStarted(main, Intent.ACTION_CREATE_DOCUMENT);
            assertEquals("image/jpeg", picker.getType());
            // Creates the document a picker would return, named by the title the app suggested.
            Uri document = android.provider.DocumentsContract.createDocument(resolver, parent,
                    picker.getType(), picker.getStringExtra(Intent.EXTRA_TITLE));
            shadowOf(main).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(document));
            assertTrue(AppHost.idleUntil(() -> expectedToast.equals(ShadowToast.getTextOfLatestToast())));
            // Removing the source makes the next round's copy fail.
            image.delete();
        }
        File[] copies = folder.listFiles();
        // One file remains: the second round's failed copy left no extra document behind.
        assertEquals(1, copies.length);
        // Unlike the default save, this name has no "-0" part and a lowercase jpg extension.
        assertTrue(copies[0].getName(), copies[0].getName().matches("WA-" + today() + "-\\d+\\.jpg"));
        assertTrue(java.util.Arrays.equals(new byte[]{7, 7}, java.nio.file.Files.readAllBytes(copies[0].toPath())));
        // The flag set in the first round stays; isSaved finds the row by path even though the
        // file is gone.
        assertTrue(isSaved(app, image));
    }

    /** Share copies into the cache's duplicates and offers a chooser; the chosen target is logged. */
    @Test
    public void shareSendsDuplicatesThroughChooser() throws Exception {
        AppHost.putStatus("one.jpg", new byte[]{1}, now - 1000);
        AppHost.putStatus("two.jpg", new byte[]{2}, now);
        FragmentActivity main = (FragmentActivity) launch(0, 2).get();
        AppHost.grid(main, 0).setItemChecked(0, true);
        AppHost.grid(main, 0).setItemChecked(1, true);
        act(main, R.id.activity_view_media_contextual_action_bar_menu_item_share);

        // The app offers the send through a chooser; nextStarted skips other started activities
        // until it appears.
        Intent chooser = nextStarted(main, Intent.ACTION_CHOOSER);
        // The send intent wrapped inside the chooser.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // Both URIs point at the cache's duplicates, named after their sources; comparing as sets
        // ignores their order.
        assertEquals(java.util.Set.of(Uri.parse("content://dev.mark.share.FileProvider/duplicates/two.jpg"),
                Uri.parse("content://dev.mark.share.FileProvider/duplicates/one.jpg")),
                new java.util.HashSet<>(send.getParcelableArrayListExtra(Intent.EXTRA_STREAM)));
        assertTrue(new File(app.getCacheDir(), "duplicates/one.jpg").exists());
        // The copies' streams are closed: no descriptor of this process still points at a duplicate.
        try (java.util.stream.Stream<java.nio.file.Path> descriptors = java.nio.file.Files.list(java.nio.file.Paths.get("/proc/self/fd"))) {
            // On Linux, /proc/self/fd lists this process's open descriptors as links to their
            // targets; any link into a duplicates folder means a copy stream is still open.
            assertTrue(descriptors.noneMatch(fd -> {
                try {
                    return java.nio.file.Files.readSymbolicLink(fd).toString().contains("/duplicates/");
                } catch (java.io.IOException gone) {
                    // A descriptor can close between the listing and reading its link; such an
                    // entry counts as not pointing at a duplicate.
                    return false;
                }
            }));
        }

        // The system's chooser reports the picked target to the sender the app gave it.
        android.content.IntentSender chosen = chooser.getParcelableExtra("android.intent.extra.CHOOSER_RESULT_INTENT_SENDER");
        // Sending through the chooser's IntentSender with EXTRA_CHOSEN_COMPONENT supplies what the
        // system adds once a target is picked.
        chosen.sendIntent(app, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("com.example.chat", "com.example.chat.Share")), null, null);
        // The share event carries the chosen target's package name as its destination parameter.
        assertTrue(AppHost.idleUntil(() -> FirebaseAnalytics.getInstance(null).getLoggedEvents().stream()
                .anyMatch(e -> e.first.equals("share") && "com.example.chat".equals(e.second.getString("destination")))));
    }

    /** Forward is offered only with WhatsApp installed, and sends the copy straight to it. */
    @Test
    public void forwardSendsToInstalledWhatsApp() throws Exception {
        // A single video, listed on page 1.
        AppHost.putStatus("clip.mp4", new byte[]{1}, now);
        FragmentActivity main = (FragmentActivity) launch(1, 1).get();
        AppHost.grid(main, 1).setItemChecked(0, true);
        int forward = R.id.activity_view_media_contextual_action_bar_menu_item_forward_to_whatsapp;
        // Without the package registered, the forward item is absent from the menu, not merely
        // hidden.
        assertNull(actionMode(main).getMenu().findItem(forward));
        // Finishing the mode makes the next check open a new one, so its menu is built again after
        // the package is registered.
        actionMode(main).finish();

        // Two filters on one component in the com.whatsapp package: MAIN, and SEND for any video
        // type.
        addViewer(app, "com.whatsapp", Intent.ACTION_MAIN, null, null);
        addViewer(app, "com.whatsapp", Intent.ACTION_SEND, null, "video/*");
        AppHost.grid(main, 1).setItemChecked(0, true);
        assertNotNull(actionMode(main).getMenu().findItem(forward));
        act(main, forward);
        Intent send = nextStarted(main, Intent.ACTION_SEND);
        // The send names the package directly instead of going through a chooser.
        assertEquals("com.whatsapp", send.getPackage());
        // The forwarded copy is a duplicate in the cache, named after the source clip.
        assertEquals(Uri.parse("content://dev.mark.share.FileProvider/duplicates/clip.mp4"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** Join writes one mp4 of both clips' tracks, records it and refreshes; other types are refused. */
    @Test
    public void joinCombinesMp4Clips() throws Exception {
        // Two real mp4 clips come from the test resources. clip1 is 1000 ms older than now, clip2
        // 2000 ms and other.3gp 5000 ms, so the grid order is clip1, clip2, other.3gp.
        for (int clip = 1; clip <= 2; clip++) {
            try (java.io.InputStream in = getClass().getResourceAsStream("/media/clip" + clip + ".mp4")) {
                AppHost.putStatus("clip" + clip + ".mp4", in.readAllBytes(), now - clip * 1000);
            }
        }
        AppHost.putStatus("other.3gp", new byte[]{1}, now - 5000);
        FragmentActivity main = (FragmentActivity) launch(1, 3).get();
        AbsListView grid = AppHost.grid(main, 1);
        // Positions 0 and 2 are clip1.mp4 and other.3gp, so the join is refused because of the
        // type.
        grid.setItemChecked(0, true);
        grid.setItemChecked(2, true);
        act(main, R.id.activity_view_media_contextual_action_bar_menu_item_join);
        assertEquals("Only two or more mp4 videos can be joined", ShadowToast.getTextOfLatestToast());

        // Now positions 0 and 1 are checked, both mp4.
        grid.setItemChecked(2, false);
        grid.setItemChecked(1, true);
        act(main, R.id.activity_view_media_contextual_action_bar_menu_item_join);
        assertTrue(AppHost.idleUntil(() -> "Videos joined".equals(ShadowToast.getTextOfLatestToast())));
        // The joined file is written into "Joined Videos" under the files directory, and it must
        // be the only one there.
        File[] joined = new File(app.getFilesDir(), "Joined Videos").listFiles();
        assertEquals(1, joined.length);
        org.mp4parser.muxer.Movie movie = org.mp4parser.muxer.container.mp4.MovieCreator.build(joined[0].getPath());
        // The output holds two tracks, each checked for length below.
        assertEquals(2, movie.getTracks().size());
        for (org.mp4parser.muxer.Track track : movie.getTracks()) {
            // Duration divided by timescale gives seconds: 180000 units at a timescale of 90000 is
            // 2.0 s, and each track must come within 0.3 s of that.
            double seconds = (double) track.getDuration() / track.getTrackMetaData().getTimescale();
            assertEquals(2.0, seconds, 0.3);
        }
        // The joined file also shows up on the video page once the listing refreshes.
        assertTrue(AppHost.idleUntil(() -> AppHost.listedPaths(main, 1).contains(joined[0].getAbsolutePath())));
    }

    /** A join needs free space beyond the clips' total size. */
    @Test
    public void joinRefusedWithoutFreeSpace() throws Exception {
        // Each clip is a sparse file as long as the usable space, so together they need about
        // twice the free space while taking no disk blocks.
        for (String name : new String[]{"big1.mp4", "big2.mp4"}) {
            File big = AppHost.putStatus(name, new byte[0], now);
            try (java.io.RandomAccessFile sparse = new java.io.RandomAccessFile(big, "rw")) {
                sparse.setLength(app.getFilesDir().getUsableSpace());
            }
        }
        FragmentActivity main = (FragmentActivity) launch(1, 2).get();
        AppHost.grid(main, 1).setItemChecked(0, true);
        AppHost.grid(main, 1).setItemChecked(1, true);
        act(main, R.id.activity_view_media_contextual_action_bar_menu_item_join);
        assertTrue(AppHost.idleUntil(() -> "Not enough storage space".equals(ShadowToast.getTextOfLatestToast())));
        // The refused join wrote nothing into the joined-videos folder.
        assertEquals(0, new File(app.getFilesDir(), "Joined Videos").list().length);
    }
}
