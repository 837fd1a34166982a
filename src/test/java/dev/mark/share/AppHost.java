/*
 * Sets up each test as a fresh app process under Robolectric and offers helpers the tests share.
 * startProcess must run first: it clears process-wide singletons and caches, rebuilds the external
 * storage folder, grants storage permission and creates the content providers before any activity
 * exists. launch then resolves the launcher activity through the package manager, and idleUntil
 * pumps the main looper while other threads finish. The remaining helpers write status files, read
 * back what a media page lists, and map files to storage document ids.
 */
package dev.mark.share;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.CursorAdapter;

import androidx.core.content.FileProvider;

import com.android.externalstorage.ExternalStorageProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.work.impl.WorkManagerInitializer;

import dev.mark.share.database.WhatsAppMediaRecordsContentProvider;
import dev.mark.share.database.WhatsAppMediaRecordsDatabase;
import dev.mark.share.utilities.media.StatusDirectories;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Does for the app what Android and a user do at process start: creates the manifest's content
 * providers, grants the storage permission, puts statuses in WhatsApp's status folder, and starts
 * the launcher activity that the manifest names.
 */
public final class AppHost {

    /**
     * Named by process id, so separate test JVMs use separate folders, while every test in one JVM
     * reuses the same folder.
     */
    private static final File EXTERNAL_STORAGE = new File(System.getProperty("java.io.tmpdir"),
            "share-external-storage-" + ProcessHandle.current().pid());

    private AppHost() {
    }

    public static Application startProcess() {
        // No configuration means WorkManager is created by its manifest initializer.
        return startProcess(null);
    }

    /** With a WorkManager configuration, WorkManager is initialised with it instead of by its provider. */
    public static Application startProcess(androidx.work.Configuration workConfiguration) {
        // A new process: no database, WorkManager or FileProvider roots left from an earlier one.
        WhatsAppMediaRecordsDatabase.setInstance(null);
        // Cleared before the providers are created, so the initializer or the initialize call
        // below builds a new WorkManager.
        resetWorkManager();
        try {
            // FileProvider caches its path roots in a static map, and clearing it stops roots from
            // an earlier test's context being reused.
            java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // One external storage for the whole run, emptied at each start, as StatusDirectories reads it once.
        deleteTree(EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageDirectory(EXTERNAL_STORAGE.toPath());
        // The status folder sits inside the external storage, so it must be recreated after the
        // tree is deleted.
        new File(StatusDirectories.whatsAppStatusesDir).mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        // Tests can revoke this again with denyPermissions to exercise the no-storage paths.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Installed just now, as for a new user.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .firstInstallTime = System.currentTimeMillis();
        // Providers are created after storage and permission are ready, taking their ProviderInfo
        // from the merged manifest.
        createProvider(app, WhatsAppMediaRecordsContentProvider.class, "dev.mark.share.database.WhatsAppMediaRecordsContentProvider");
        createProvider(app, FileProvider.class, "dev.mark.share.FileProvider");
        if (workConfiguration == null) {
            createProvider(app, WorkManagerInitializer.class, "dev.mark.share.workmanager-init");
        } else {
            // Lets a test choose the executor. The initializer provider is skipped here, so
            // WorkManager is not initialised twice.
            androidx.work.WorkManager.initialize(app, workConfiguration);
        }
        return app;
    }

    /** Writes a status file of the given bytes into WhatsApp's status folder. */
    public static File putStatus(String name, byte[] content, long lastModified) throws IOException {
        // Relies on startProcess having created the status folder, since FileOutputStream throws
        // when the folder is missing.
        File file = new File(StatusDirectories.whatsAppStatusesDir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        // Set after writing, since writing would update the time again.
        file.setLastModified(lastModified);
        return file;
    }

    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Finds the activity the manifest marks as the main launcher, so the test follows the
        // manifest rather than a fixed class.
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        Class<? extends Activity> activity =
                Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup drives the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(activity, launcher).setup();
    }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    public static boolean idleUntil(java.util.function.BooleanSupplier condition) {
        return idleUntil(condition, 15000);
    }

    public static boolean idleUntil(java.util.function.BooleanSupplier condition, long timeoutMillis) {
        // With the default 15000 ms, the loop makes at most about 750 rounds of an idle plus a 20
        // ms sleep, and fewer when idling takes time.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // Sleeping in real time lets background threads make progress between looper
                // pumps.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure.
                return false;
            }
        }
        return false;
    }

    /** The grid of a media page (0 images, 1 videos), or null before the page has its view. */
    public static AbsListView grid(FragmentActivity activity, int page) {
        // Only fragments that already have a view are considered, and both pages use the same list
        // view id.
        Fragment fragment = activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getView() != null && (page == 0
                        ? f instanceof dev.mark.share.ui.media.images.ImagesFragment
                        : f instanceof dev.mark.share.ui.media.videos.VideoListFragment))
                .findFirst().orElse(null);
        return fragment == null ? null : fragment.getView().findViewById(R.id.fragment_view_image_based_media_abslistview);
    }

    /** The file paths a media page lists, in list order, or null before its list is loaded. */
    public static List<String> listedPaths(FragmentActivity activity, int page) {
        AbsListView grid = grid(activity, page);
        // A page whose adapter has no cursor yet counts as not loaded.
        Cursor cursor = grid == null ? null : ((CursorAdapter) grid.getAdapter()).getCursor();
        if (cursor == null) {
            return null;
        }
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < cursor.getCount(); i++) {
            // Moves the adapter's own cursor, so its position is left at the last row afterwards.
            cursor.moveToPosition(i);
            paths.add(cursor.getString(cursor.getColumnIndexOrThrow("file_path")));
        }
        return paths;
    }

    /** Registers the stand-in of the system's storage documents provider, as Android registers it. */
    public static void installDocumentsProvider() {
        ProviderInfo info = new ProviderInfo();
        info.authority = ExternalStorageProvider.AUTHORITY;
        info.packageName = "com.android.externalstorage";
        info.name = ExternalStorageProvider.class.getName();
        info.exported = true;
        info.grantUriPermissions = true;
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info);
    }

    /** The id the storage provider gives a file or folder of the external storage. */
    public static String documentId(File file) {
        String base = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Drops the storage root and its separator, so a file at <root>/a/b gives "primary:a/b".
        // The file must lie under the root.
        return "primary:" + file.getAbsolutePath().substring(base.length() + 1);
    }

    /** Forgets the WorkManager of an earlier test, so that the next initialisation makes a new one. */
    private static void resetWorkManager() {
        try {
            // Both the delegated and the default instance are cleared, so neither survives into
            // the next test.
            for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
                java.lang.reflect.Field field = androidx.work.impl.WorkManagerImpl.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Creates a provider from the ProviderInfo that the manifest declares, as Android does. */
    private static void createProvider(Application app, Class<? extends ContentProvider> provider, String authority) {
        // GET_META_DATA keeps the provider's meta-data, which FileProvider reads for its path
        // configuration.
        ProviderInfo info = app.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);
        Robolectric.buildContentProvider(provider).create(info);
    }

    private static void deleteTree(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        // Children are removed first because a folder is deleted only once it is empty. The result
        // of delete is not checked.
        file.delete();
    }
}
