/*
 * Checks the app's records database from two sides. The content provider side uses ContentResolver
 * calls on the images and videos URIs, with record and count building rows and counting matches.
 * The file side writes old-version database files with raw SQLite, then opens them through
 * WhatsAppMediaRecordsDatabase.companion to check the upgrade to version 6. writeOldDatabase has
 * to run after the old file is deleted and before the app opens the database, so that the open
 * sees the stamped version.
 */
package dev.mark.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.sqlite.db.SupportSQLiteDatabase;

import dev.mark.share.database.ImageUri;
import dev.mark.share.database.VideoUri;
import dev.mark.share.database.WhatsAppMediaRecordsDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RecordsDatabaseTest {

    /**
     * Only path and modification time are set; the inserts succeed without the saved flag or
     * parent folder.
     */
    private static ContentValues record(String path, long time) {
        ContentValues values = new ContentValues();
        values.put("file_path", path);
        values.put("file_last_modified_time", time);
        return values;
    }

    /**
     * Counts rows through the provider, projecting only _id; try-with-resources closes the cursor.
     */
    private static int count(ContentResolver resolver, Uri uri, String selection, String... args) {
        try (Cursor cursor = resolver.query(uri, new String[]{"_id"}, selection, args, null)) {
            return cursor.getCount();
        }
    }

    /** Each URI reaches its own table, every change is notified, other URIs are refused. */
    @Test
    public void providerAnswersOnItsTablesAndNotifies() {
        Application app = AppHost.startProcess();
        ContentResolver resolver = app.getContentResolver();

        // Ids start at 1 in each table, so both returned URIs end in 1 even after two inserts:
        // images and videos are separate tables.
        Uri image = resolver.insert(ImageUri.imagesUri, record("/s/a.jpg", 1));
        Uri video = resolver.insert(VideoUri.videosUri, record("/s/b.mp4", 2));
        assertEquals(ContentUris.withAppendedId(ImageUri.imagesUri, 1), image);
        assertEquals(ContentUris.withAppendedId(VideoUri.videosUri, 1), video);
        assertEquals(1, count(resolver, ImageUri.imagesUri, "file_path = ?", "/s/a.jpg"));
        // The same path is not found through the videos URI, so queries do not cross tables.
        assertEquals(0, count(resolver, VideoUri.videosUri, "file_path = ?", "/s/a.jpg"));

        ContentValues saved = new ContentValues();
        saved.put("file_saved", 1);
        assertEquals(1, resolver.update(VideoUri.videosUri, saved, "file_path = ?", new String[]{"/s/b.mp4"}));
        assertEquals(1, count(resolver, VideoUri.videosUri, "file_saved = 1"));
        // A delete with no selection removes every row of that table only.
        assertEquals(1, resolver.delete(ImageUri.imagesUri, null, null));
        assertEquals(0, count(resolver, ImageUri.imagesUri, null));
        assertEquals(1, count(resolver, VideoUri.videosUri, null));
        // Notifications cover the row URIs returned by insert and the table URIs used for the
        // update and delete.
        assertTrue(shadowOf(resolver).getNotifiedUris().stream().map(n -> n.uri).toList()
                .containsAll(java.util.List.of(image, video, VideoUri.videosUri, ImageUri.imagesUri)));

        // A path under the same authority that matches neither table is refused with
        // IllegalArgumentException by all four operations.
        Uri other = Uri.parse("content://dev.mark.share.database.WhatsAppMediaRecordsContentProvider/status/other");
        assertThrows(IllegalArgumentException.class, () -> resolver.query(other, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(other, record("/x", 1)));
        assertThrows(IllegalArgumentException.class, () -> resolver.update(other, saved, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(other, null, null));
    }

    /** Writes a database file as the app's version 3, 4 or 5 left it, with one row per table. */
    private static void writeOldDatabase(Application app, int version) {
        // Written at the path the app opens, so opening it later runs the app's upgrade from the
        // stamped version.
        File file = app.getDatabasePath("WhatsAppStatusMediaRecords.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Version 5 tables carry NOT NULL, UNIQUE and a default on file_saved; versions 3 and 4
        // share a looser schema without constraints.
        String columns = version == 5
                ? "(_id INTEGER PRIMARY KEY NOT NULL, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, file_saved INTEGER NOT NULL DEFAULT 0, parent_directory TEXT NOT NULL)"
                : "(_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER, file_path TEXT, file_saved INTEGER, parent_directory TEXT)";
        for (String table : new String[]{"images", "videos"}) {
            db.execSQL("CREATE TABLE " + table + " " + columns);
            // Each table gets one row with path /s/<table>.file, time 7 and saved 1, which the
            // migration test reads back.
            db.execSQL("INSERT INTO " + table + " (file_last_modified_time, file_path, file_saved, parent_directory) VALUES (?, ?, ?, ?)",
                    new Object[]{7, "/s/" + table + ".file", 1, "/s"});
        }
        // The stamped user_version is what the app's open compares against version 6.
        db.setVersion(version);
        db.close();
    }

    /**
     * Asking for a writable handle is what makes the open create or migrate the file.
     */
    private static SupportSQLiteDatabase open(Application app) {
        return WhatsAppMediaRecordsDatabase.companion.getDatabase(app).getOpenHelper().getWritableDatabase();
    }

    /** Versions 4 and 5 migrate to 6 keeping their rows; version 3 is rebuilt empty. */
    @Test
    public void oldDatabasesOpenAsVersionSix() {
        for (int version : new int[]{4, 5}) {
            Application app = AppHost.startProcess();
            // Each round deletes any file left by the previous one, so the stamped version is what
            // opens.
            app.getDatabasePath("WhatsAppStatusMediaRecords.db").delete();
            writeOldDatabase(app, version);
            SupportSQLiteDatabase db = open(app);
            assertEquals(6, db.getVersion());
            for (String table : new String[]{"images", "videos"}) {
                try (Cursor row = db.query("SELECT file_path, file_last_modified_time, file_saved FROM " + table)) {
                    assertEquals(1, row.getCount());
                    row.moveToFirst();
                    assertEquals("/s/" + table + ".file", row.getString(0));
                    assertEquals(7, row.getLong(1));
                    assertEquals(1, row.getInt(2));
                }
            }
            // Closed so the next round's open reads the newly written file.
            WhatsAppMediaRecordsDatabase.companion.getDatabase(app).close();
        }

        Application app = AppHost.startProcess();
        app.getDatabasePath("WhatsAppStatusMediaRecords.db").delete();
        // For version 3 the open still ends at version 6, but with empty tables, so the row
        // written is gone.
        writeOldDatabase(app, 3);
        SupportSQLiteDatabase db = open(app);
        assertEquals(6, db.getVersion());
        try (Cursor rows = db.query("SELECT * FROM images")) {
            assertEquals(0, rows.getCount());
        }
    }
}
