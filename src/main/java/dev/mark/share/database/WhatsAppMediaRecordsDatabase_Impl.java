/*
 * Supplies Room with the concrete database at schema version 6. It builds the open helper that
 * creates, drops, opens and validates the images and videos tables, tracks changes to both, and
 * hands out one DAO of each kind per database instance. Room drives the delegate callbacks as the
 * file is opened, and onOpen stores the handle before the tracker and callbacks run. Both tables
 * share one column layout, so createAllTables, onValidateSchema and the SQL in MediaRecordDaoImpl
 * must change together.
 */
package dev.mark.share.database;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class WhatsAppMediaRecordsDatabase_Impl extends WhatsAppMediaRecordsDatabase {
    /**
     * volatile lets the getters below return an already built DAO without taking the lock.
     */
    private volatile MediaRecordDao mediaRecordDao;
    private volatile VideoRecordDao videoRecordDao;

    @Override
    protected androidx.room.InvalidationTracker createInvalidationTracker() {
        HashMap<String, String> shadowTablesMap = new HashMap<>(0);
        HashMap<String, Set<String>> viewTables = new HashMap<>(0);
        // Only images and videos are tracked; no shadow tables or views are involved.
        return new androidx.room.InvalidationTracker(this, shadowTablesMap, viewTables, "images", "videos");
    }

    @Override
    protected androidx.sqlite.db.SupportSQLiteOpenHelper createOpenHelper(androidx.room.DatabaseConfiguration configuration) {
        // Version 6 is the schema version; older files reach it through the migrations and
        // destructive fallback set in getDatabase.
        androidx.room.RoomOpenHelper openHelper = new androidx.room.RoomOpenHelper(configuration, new androidx.room.RoomOpenHelper.Delegate(6) {
            @Override
            public void createAllTables(androidx.sqlite.db.SupportSQLiteDatabase db) {
                // These CREATE statements and the column checks in onValidateSchema must describe the same
                // schema. Changing only one makes onValidateSchema report a mismatch.
                db.execSQL("CREATE TABLE IF NOT EXISTS `images` (`file_last_modified_time` INTEGER NOT NULL, `file_path` TEXT NOT NULL, `file_saved` INTEGER NOT NULL DEFAULT 0, `_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
                // videos has exactly the same columns as images, including the autoincrement _id
                // and the file_saved default of 0.
                db.execSQL("CREATE TABLE IF NOT EXISTS `videos` (`file_last_modified_time` INTEGER NOT NULL, `file_path` TEXT NOT NULL, `file_saved` INTEGER NOT NULL DEFAULT 0, `_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Keeps the identity string in one fixed row; it must equal the first string
                // passed to RoomOpenHelper below, which Room checks on open.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3b1736fbf807d145b7b6381b963f0f57')");
            }

            @Override
            public void dropAllTables(androidx.sqlite.db.SupportSQLiteDatabase db) {
                // Both tables are dropped before the mCallbacks entries are called.
                db.execSQL("DROP TABLE IF EXISTS `images`");
                db.execSQL("DROP TABLE IF EXISTS `videos`");
                // Guards against a null callback list before each loop.
                if (WhatsAppMediaRecordsDatabase_Impl.this.mCallbacks != null) {
                    int size = WhatsAppMediaRecordsDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        WhatsAppMediaRecordsDatabase_Impl.this.mCallbacks.get(i).onDestructiveMigration(db);
                    }
                }
            }

            // Room calls this after createAllTables on a new file, so callbacks see the created
            // tables.
            @Override
            protected void onCreate(androidx.sqlite.db.SupportSQLiteDatabase db) {
                if (WhatsAppMediaRecordsDatabase_Impl.this.mCallbacks != null) {
                    int size = WhatsAppMediaRecordsDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        WhatsAppMediaRecordsDatabase_Impl.this.mCallbacks.get(i).onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(androidx.sqlite.db.SupportSQLiteDatabase db) {
                // mDatabase is set before internalInitInvalidationTracker(db) runs and before the mCallbacks entries are called.
                WhatsAppMediaRecordsDatabase_Impl.this.mDatabase = db;
                WhatsAppMediaRecordsDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (WhatsAppMediaRecordsDatabase_Impl.this.mCallbacks != null) {
                    int size = WhatsAppMediaRecordsDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        WhatsAppMediaRecordsDatabase_Impl.this.mCallbacks.get(i).onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(androidx.sqlite.db.SupportSQLiteDatabase db) {
            }

            @Override
            public void onPostMigrate(androidx.sqlite.db.SupportSQLiteDatabase db) {
                // Runs after migrations complete and drops Room's FTS sync triggers.
                androidx.room.util.DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            protected androidx.room.RoomOpenHelper.ValidationResult onValidateSchema(androidx.sqlite.db.SupportSQLiteDatabase db) {
                // Each Column gives name, type, not-null flag, primary-key position, default value
                // and origin. So _id is primary-key column 1, and file_saved must carry a default
                // of "0"; a migration that adds file_saved without DEFAULT 0 fails this check.
                HashMap<String, androidx.room.util.TableInfo.Column> imageColumns = new HashMap<>(4);
                imageColumns.put("file_last_modified_time", new androidx.room.util.TableInfo.Column("file_last_modified_time", "INTEGER", true, 0, null, 1));
                imageColumns.put("file_path", new androidx.room.util.TableInfo.Column("file_path", "TEXT", true, 0, null, 1));
                imageColumns.put("file_saved", new androidx.room.util.TableInfo.Column("file_saved", "INTEGER", true, 0, "0", 1));
                imageColumns.put("_id", new androidx.room.util.TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
                HashSet<androidx.room.util.TableInfo.ForeignKey> imageForeignKeys = new HashSet<>(0);
                HashSet<androidx.room.util.TableInfo.Index> imageIndices = new HashSet<>(0);
                androidx.room.util.TableInfo expectedImages = new androidx.room.util.TableInfo("images", imageColumns, imageForeignKeys, imageIndices);
                // Reads the table's real layout from the open file; a mismatch returns an invalid
                // result whose message shows the expected and found tables, and Room fails the
                // open with it.
                androidx.room.util.TableInfo existingImages = androidx.room.util.TableInfo.read(db, "images");
                if (!expectedImages.equals(existingImages)) {
                    return new androidx.room.RoomOpenHelper.ValidationResult(false, "images(dev.mark.share.database.ImageWhatsAppFile).\n Expected:\n" + expectedImages + "\n Found:\n" + existingImages);
                }
                // The videos expectations repeat the images ones; if images fails, videos is not
                // checked.
                HashMap<String, androidx.room.util.TableInfo.Column> videoColumns = new HashMap<>(4);
                videoColumns.put("file_last_modified_time", new androidx.room.util.TableInfo.Column("file_last_modified_time", "INTEGER", true, 0, null, 1));
                videoColumns.put("file_path", new androidx.room.util.TableInfo.Column("file_path", "TEXT", true, 0, null, 1));
                videoColumns.put("file_saved", new androidx.room.util.TableInfo.Column("file_saved", "INTEGER", true, 0, "0", 1));
                videoColumns.put("_id", new androidx.room.util.TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
                HashSet<androidx.room.util.TableInfo.ForeignKey> videoForeignKeys = new HashSet<>(0);
                HashSet<androidx.room.util.TableInfo.Index> videoIndices = new HashSet<>(0);
                androidx.room.util.TableInfo expectedVideos = new androidx.room.util.TableInfo("videos", videoColumns, videoForeignKeys, videoIndices);
                androidx.room.util.TableInfo existingVideos = androidx.room.util.TableInfo.read(db, "videos");
                if (!expectedVideos.equals(existingVideos)) {
                    return new androidx.room.RoomOpenHelper.ValidationResult(false, "videos(dev.mark.share.database.VideoWhatsAppFile).\n Expected:\n" + expectedVideos + "\n Found:\n" + existingVideos);
                }
                // The schema is accepted only when both tables match.
                return new androidx.room.RoomOpenHelper.ValidationResult(true, null);
            }
        }, "3b1736fbf807d145b7b6381b963f0f57", "569c4f543fcecf614d09422b8d2ef3f2");
        // The RoomOpenHelper becomes the callback of the helper built by the configured factory,
        // so its delegate runs when the file is created, upgraded or opened.
        androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration helperConfiguration = androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(openHelper).build();
        return configuration.sqliteOpenHelperFactory.create(helperConfiguration);
    }

    @Override
    public void clearAllTables() {
        // Empties both tables in one transaction; the schema and room_master_table stay.
        androidx.sqlite.db.SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        beginTransaction();
        try {
            db.execSQL("DELETE FROM `images`");
            db.execSQL("DELETE FROM `videos`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    @Override
    public MediaRecordDao mediaRecordDao() {
        // Fast path: once built, the DAO is returned without locking.
        if (mediaRecordDao != null) {
            return mediaRecordDao;
        }
        // The second check under the lock keeps two threads from each creating a DAO.
        synchronized (this) {
            if (mediaRecordDao == null) {
                mediaRecordDao = new MediaRecordDaoImpl(this);
            }
            return mediaRecordDao;
        }
    }

    @Override
    public VideoRecordDao videoRecordDao() {
        // Same double-checked creation as mediaRecordDao, locking on the same object.
        if (videoRecordDao != null) {
            return videoRecordDao;
        }
        synchronized (this) {
            if (videoRecordDao == null) {
                videoRecordDao = new VideoRecordDaoImpl(this);
            }
            return videoRecordDao;
        }
    }
}
