package dev.mark.share.database;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Describes the schema of the images and videos tables and validates what is on disk against it.
 */
public final class WhatsAppMediaRecordsDatabase_Impl extends WhatsAppMediaRecordsDatabase {
    private volatile MediaRecordDao mediaRecordDao;
    private volatile VideoRecordDao videoRecordDao;

    @Override
    protected androidx.room.g e() {
        HashMap<String, String> shadowTablesMap = new HashMap<>(0);
        HashMap<String, Set<String>> viewTables = new HashMap<>(0);
        // Names the two tables, with no shadow tables and no views.
        return new androidx.room.g(this, shadowTablesMap, viewTables, "images", "videos");
    }

    @Override
    protected a.o.a.c_2 f(androidx.room.a_2 configuration) {
        // Keep 6 in step with the newest migration registered in getDatabase.
        androidx.room.l openHelper = new androidx.room.l(configuration, new androidx.room.l.a_2(6) {
            @Override
            public void a(a.o.a.b_2 db) {
                // These CREATE statements and the column checks in g must describe the same
                // schema. Changing only one makes g report a mismatch.
                db.g("CREATE TABLE IF NOT EXISTS `images` (`file_last_modified_time` INTEGER NOT NULL, `file_path` TEXT NOT NULL, `file_saved` INTEGER NOT NULL DEFAULT 0, `_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
                db.g("CREATE TABLE IF NOT EXISTS `videos` (`file_last_modified_time` INTEGER NOT NULL, `file_path` TEXT NOT NULL, `file_saved` INTEGER NOT NULL DEFAULT 0, `_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
                db.g("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // This hash must equal the first string passed after the callback below. A schema
                // change updates both together.
                db.g("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3b1736fbf807d145b7b6381b963f0f57')");
            }

            @Override
            public void b(a.o.a.b_2 db) {
                // Both tables are dropped before the h_3 entries are called.
                db.g("DROP TABLE IF EXISTS `images`");
                db.g("DROP TABLE IF EXISTS `videos`");
                if (WhatsAppMediaRecordsDatabase_Impl.this.h_3 != null) {
                    int size = WhatsAppMediaRecordsDatabase_Impl.this.h_3.size();
                    for (int i = 0; i < size; i++) {
                        ((androidx.room.j.b_2) WhatsAppMediaRecordsDatabase_Impl.this.h_3.get(i)).b(db);
                    }
                }
            }

            @Override
            protected void c(a.o.a.b_2 db) {
                if (WhatsAppMediaRecordsDatabase_Impl.this.h_3 != null) {
                    int size = WhatsAppMediaRecordsDatabase_Impl.this.h_3.size();
                    for (int i = 0; i < size; i++) {
                        ((androidx.room.j.b_2) WhatsAppMediaRecordsDatabase_Impl.this.h_3.get(i)).a(db);
                    }
                }
            }

            @Override
            public void d(a.o.a.b_2 db) {
                // a_5 is set before m(db) runs and before the h_3 entries are called.
                WhatsAppMediaRecordsDatabase_Impl.this.a_5 = db;
                WhatsAppMediaRecordsDatabase_Impl.this.m(db);
                if (WhatsAppMediaRecordsDatabase_Impl.this.h_3 != null) {
                    int size = WhatsAppMediaRecordsDatabase_Impl.this.h_3.size();
                    for (int i = 0; i < size; i++) {
                        ((androidx.room.j.b_2) WhatsAppMediaRecordsDatabase_Impl.this.h_3.get(i)).c(db);
                    }
                }
            }

            @Override
            public void e(a.o.a.b_2 db) {
            }

            @Override
            public void f(a.o.a.b_2 db) {
                androidx.room.s.c_2.a(db);
            }

            // Compares the expected schema with the tables found in db. The first mismatch returns
            // false with both descriptions. True is returned only when images and videos both
            // match.
            @Override
            protected androidx.room.l.b_2 g(a.o.a.b_2 db) {
                HashMap<String, androidx.room.s.f.a_2> imageColumns = new HashMap<>(4);
                imageColumns.put("file_last_modified_time", new androidx.room.s.f.a_2("file_last_modified_time", "INTEGER", true, 0, null, 1));
                imageColumns.put("file_path", new androidx.room.s.f.a_2("file_path", "TEXT", true, 0, null, 1));
                // The "0" default mirrors DEFAULT 0 in the CREATE statement.
                imageColumns.put("file_saved", new androidx.room.s.f.a_2("file_saved", "INTEGER", true, 0, "0", 1));
                imageColumns.put("_id", new androidx.room.s.f.a_2("_id", "INTEGER", true, 1, null, 1));
                HashSet<androidx.room.s.f.b_2> imageForeignKeys = new HashSet<>(0);
                HashSet<androidx.room.s.f.d_2> imageIndices = new HashSet<>(0);
                androidx.room.s.f expectedImages = new androidx.room.s.f("images", imageColumns, imageForeignKeys, imageIndices);
                androidx.room.s.f existingImages = androidx.room.s.f.a(db, "images");
                if (!expectedImages.equals(existingImages)) {
                    return new androidx.room.l.b_2(false, "images(dev.mark.share.database.ImageWhatsAppFile).\n Expected:\n" + expectedImages + "\n Found:\n" + existingImages);
                }
                HashMap<String, androidx.room.s.f.a_2> videoColumns = new HashMap<>(4);
                videoColumns.put("file_last_modified_time", new androidx.room.s.f.a_2("file_last_modified_time", "INTEGER", true, 0, null, 1));
                videoColumns.put("file_path", new androidx.room.s.f.a_2("file_path", "TEXT", true, 0, null, 1));
                videoColumns.put("file_saved", new androidx.room.s.f.a_2("file_saved", "INTEGER", true, 0, "0", 1));
                videoColumns.put("_id", new androidx.room.s.f.a_2("_id", "INTEGER", true, 1, null, 1));
                HashSet<androidx.room.s.f.b_2> videoForeignKeys = new HashSet<>(0);
                HashSet<androidx.room.s.f.d_2> videoIndices = new HashSet<>(0);
                androidx.room.s.f expectedVideos = new androidx.room.s.f("videos", videoColumns, videoForeignKeys, videoIndices);
                androidx.room.s.f existingVideos = androidx.room.s.f.a(db, "videos");
                if (!expectedVideos.equals(existingVideos)) {
                    return new androidx.room.l.b_2(false, "videos(dev.mark.share.database.VideoWhatsAppFile).\n Expected:\n" + expectedVideos + "\n Found:\n" + existingVideos);
                }
                return new androidx.room.l.b_2(true, null);
            }
        }, "3b1736fbf807d145b7b6381b963f0f57", "569c4f543fcecf614d09422b8d2ef3f2");
        a.o.a.c_2.b_2 helperConfiguration = a.o.a.c_2.b_2.a(configuration.b).c(configuration.c).b(openHelper).a();
        return configuration.a.a(helperConfiguration);
    }

    @Override
    public MediaRecordDao mediaRecordDao() {
        // Double-checked creation on the volatile field yields one dao per database, and later
        // calls skip the lock.
        if (mediaRecordDao != null) {
            return mediaRecordDao;
        }
        synchronized (this) {
            if (mediaRecordDao == null) {
                mediaRecordDao = new MediaRecordDaoImpl(this);
            }
            return mediaRecordDao;
        }
    }

    @Override
    public VideoRecordDao videoRecordDao() {
        // Same pattern as mediaRecordDao, giving one video dao per database.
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
