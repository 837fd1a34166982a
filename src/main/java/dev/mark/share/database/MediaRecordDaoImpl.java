package dev.mark.share.database;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public final class MediaRecordDaoImpl implements MediaRecordDao {
    private final androidx.room.j database;
    private final androidx.room.c_2<ImageFileRecord> insertionAdapter;
    private final androidx.room.b_2<ImageFileRecord> deletionAdapter;

    public MediaRecordDaoImpl(final androidx.room.j database) {
        this.database = database;
        this.insertionAdapter = new androidx.room.c_2<ImageFileRecord>(database) {
            @Override
            public String d() {
                // nullif turns an id of 0 into NULL, so SQLite assigns a new _id. Any other id
                // replaces the row that already has it.
                return "INSERT OR REPLACE INTO `images` (`file_last_modified_time`,`file_path`,`file_saved`,`_id`) VALUES (?,?,?,nullif(?, 0))";
            }

            @Override
            public void g(final a.o.a.g statement, final ImageFileRecord value) {
                statement.t(1, value.getLastModifiedTime());
                if(value.getFilePath() == null) {
                    statement.m(2);
                }else {
                    statement.h(2, value.getFilePath());
                }
                statement.t(3, value.isFileSaved() ? 1 : 0);
                statement.t(4, value.getId());
            }
        };
        this.deletionAdapter = new androidx.room.b_2<ImageFileRecord>(database) {
            @Override
            public String d() {
                // Deletes by _id alone, and the other fields of the record are ignored.
                return "DELETE FROM `images` WHERE `_id` = ?";
            }

            @Override
            public void g(final a.o.a.g statement, final ImageFileRecord value) {
                statement.t(1, value.getId());
            }
        };
    }

    @Override
    public Cursor getAllCursor() {
        // Newest first. The caller owns the returned cursor and has to close it.
        final androidx.room.m query = androidx.room.m.l("SELECT * FROM images ORDER BY file_last_modified_time DESC", 0);
        return database.p(query);
    }

    @Override
    public List<ImageFileRecord> getRecordsModifiedBefore(final long lastModifiedTime) {
        // The bound is inclusive: passing 1000 also returns rows modified at exactly 1000.
        final androidx.room.m query = androidx.room.m.l("SELECT * FROM images WHERE file_last_modified_time <= ?", 1);
        query.t(1, lastModifiedTime);
        database.b();
        final Cursor cursorQuery = androidx.room.s.c_2.b(database, query, false, null);
        try {
            final int columnIndexOrThrow = androidx.room.s.b_2.b(cursorQuery, "file_last_modified_time");
            final int columnIndexOrThrow2 = androidx.room.s.b_2.b(cursorQuery, "file_path");
            final int columnIndexOrThrow3 = androidx.room.s.b_2.b(cursorQuery, "file_saved");
            final int columnIndexOrThrow4 = androidx.room.s.b_2.b(cursorQuery, "_id");
            final ArrayList<ImageFileRecord> arrayList = new ArrayList<>(cursorQuery.getCount());
            while (cursorQuery.moveToNext()) {
                arrayList.add(new ImageFileRecord(cursorQuery.getLong(columnIndexOrThrow), cursorQuery.getString(columnIndexOrThrow2), cursorQuery.getInt(columnIndexOrThrow3) != 0, cursorQuery.getInt(columnIndexOrThrow4)));
            }
            return arrayList;
        } finally {
            // Both cleanup calls run even when reading a row throws.
            cursorQuery.close();
            query.F();
        }
    }

    @Override
    public Long[] insertAll(final List<ImageFileRecord> records) {
        database.b();
        database.c();
        try {
            Long[] id = insertionAdapter.i(records);
            // r() is reached only if every insert returned. g() runs in both cases.
            database.r();
            return id;
        } finally {
            database.g();
        }
    }

    @Override
    public void deleteRecords(List<ImageFileRecord> records) {
        database.b();
        database.c();
        try {
            deletionAdapter.h(records);
            // As in insertAll, r() is skipped if any delete throws.
            database.r();
        } finally {
            database.g();
        }
    }
    @Override
    public List<ImageFileRecord> getAll() {
        // Reads columns the same way as getRecordsModifiedBefore, with no filter and no order.
        final androidx.room.m query = androidx.room.m.l( "SELECT * FROM images", 0);
        this.database.b();
        final Cursor cursorQuery = androidx.room.s.c_2.b(this.database, query, false, null);
        try {
            final int columnIndexOrThrow = androidx.room.s.b_2.b(cursorQuery, "file_last_modified_time");
            final int columnIndexOrThrow2 = androidx.room.s.b_2.b(cursorQuery, "file_path");
            final int columnIndexOrThrow3 = androidx.room.s.b_2.b(cursorQuery, "file_saved");
            final int columnIndexOrThrow4 = androidx.room.s.b_2.b(cursorQuery, "_id");
            final ArrayList<ImageFileRecord> arrayList = new ArrayList<>(cursorQuery.getCount());
            while (cursorQuery.moveToNext()) {
                arrayList.add(new ImageFileRecord(cursorQuery.getLong(columnIndexOrThrow), cursorQuery.getString(columnIndexOrThrow2), cursorQuery.getInt(columnIndexOrThrow3) != 0, cursorQuery.getInt(columnIndexOrThrow4)));
            }
            return arrayList;
        } finally {
            cursorQuery.close();
            query.F();
        }
    }
}
