/*
 * Runs the SQL behind MediaRecordDao against the images table through Room's helpers. Writes go
 * through two statement adapters built once in the constructor. Inserts bind every field of an
 * ImageFileRecord and deletes bind only its id. Each batch runs in one transaction, so a failing
 * row leaves the whole list uncommitted. Reads either hand back a raw cursor or map each row into
 * a new ImageFileRecord; the list-returning reads close the cursor and release the pooled query.
 */
package dev.mark.share.database;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public final class MediaRecordDaoImpl implements MediaRecordDao {
    private final androidx.room.RoomDatabase database;
    private final androidx.room.EntityInsertionAdapter<ImageFileRecord> insertionAdapter;
    private final androidx.room.EntityDeletionOrUpdateAdapter<ImageFileRecord> deletionAdapter;

    public MediaRecordDaoImpl(final androidx.room.RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new androidx.room.EntityInsertionAdapter<ImageFileRecord>(database) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next
                // autoincrement id, while a nonzero id replaces the row with that id. Example: a
                // record from toRecords with id 0 gets a fresh id, and re-inserting a record read
                // back with id 5 overwrites row 5.
                return "INSERT OR REPLACE INTO `images` (`file_last_modified_time`,`file_path`,`file_saved`,`_id`) VALUES (?,?,?,nullif(?, 0))";
            }

            @Override
            public void bind(final androidx.sqlite.db.SupportSQLiteStatement statement, final ImageFileRecord value) {
                statement.bindLong(1, value.getLastModifiedTime());
                // A null path is bound as NULL, which the NOT NULL file_path column created in
                // createAllTables rejects, failing the insert.
                if(value.getFilePath() == null) {
                    statement.bindNull(2);
                }else {
                    statement.bindString(2, value.getFilePath());
                }
                // Stored as 1 or 0; the readers below map any nonzero value back to true.
                statement.bindLong(3, value.isFileSaved() ? 1 : 0);
                statement.bindLong(4, value.getId());
            }
        };
        this.deletionAdapter = new androidx.room.EntityDeletionOrUpdateAdapter<ImageFileRecord>(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM `images` WHERE `_id` = ?";
            }

            @Override
            public void bind(final androidx.sqlite.db.SupportSQLiteStatement statement, final ImageFileRecord value) {
                // Rows are matched by _id alone; a record whose id is not in the table deletes
                // nothing.
                statement.bindLong(1, value.getId());
            }
        };
    }

    @Override
    public Cursor getAllCursor() {
        // Newest files come first; the caller gets the open cursor and must close it.
        final androidx.room.RoomSQLiteQuery query = androidx.room.RoomSQLiteQuery.acquire("SELECT * FROM images ORDER BY file_last_modified_time DESC", 0);
        return database.query(query);
    }

    @Override
    public List<ImageFileRecord> getRecordsModifiedBefore(final long lastModifiedTime) {
        // The bound is inclusive: with lastModifiedTime 1000, a row modified at exactly 1000 is
        // returned.
        final androidx.room.RoomSQLiteQuery query = androidx.room.RoomSQLiteQuery.acquire("SELECT * FROM images WHERE file_last_modified_time <= ?", 1);
        query.bindLong(1, lastModifiedTime);
        database.assertNotSuspendingTransaction();
        final Cursor cursorQuery = androidx.room.util.DBUtil.query(database, query, false, null);
        try {
            // Each lookup throws if the column is absent, so a changed schema fails here instead
            // of reading the wrong columns.
            final int lastModifiedTimeIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursorQuery, "file_last_modified_time");
            final int filePathIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursorQuery, "file_path");
            final int fileSavedIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursorQuery, "file_saved");
            final int idIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursorQuery, "_id");
            final ArrayList<ImageFileRecord> records = new ArrayList<>(cursorQuery.getCount());
            while (cursorQuery.moveToNext()) {
                records.add(new ImageFileRecord(cursorQuery.getLong(lastModifiedTimeIndex), cursorQuery.getString(filePathIndex), cursorQuery.getInt(fileSavedIndex) != 0, cursorQuery.getInt(idIndex)));
            }
            return records;
        } finally {
            // Runs on success and on exception, closing the cursor and returning the pooled query
            // to Room.
            cursorQuery.close();
            query.release();
        }
    }

    @Override
    public Long[] insertAll(final List<ImageFileRecord> records) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // Returns one row id per record, in list order.
            Long[] ids = insertionAdapter.insertAndReturnIdsArrayBox(records);
            // setTransactionSuccessful() is reached only if every insert returned. endTransaction() runs in both cases.
            database.setTransactionSuccessful();
            return ids;
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void deleteRecords(List<ImageFileRecord> records) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // Executes the delete statement once per record; the affected-row count it returns is
            // not used.
            deletionAdapter.handleMultiple(records);
            // As in insertAll, setTransactionSuccessful() is skipped if any delete throws.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
    @Override
    public List<ImageFileRecord> getAll() {
        // Same mapping as getRecordsModifiedBefore, but with no filter and no ORDER BY, so row
        // order is whatever SQLite returns.
        final androidx.room.RoomSQLiteQuery query = androidx.room.RoomSQLiteQuery.acquire( "SELECT * FROM images", 0);
        this.database.assertNotSuspendingTransaction();
        final Cursor cursorQuery = androidx.room.util.DBUtil.query(this.database, query, false, null);
        try {
            final int lastModifiedTimeIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursorQuery, "file_last_modified_time");
            final int filePathIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursorQuery, "file_path");
            final int fileSavedIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursorQuery, "file_saved");
            final int idIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursorQuery, "_id");
            final ArrayList<ImageFileRecord> records = new ArrayList<>(cursorQuery.getCount());
            while (cursorQuery.moveToNext()) {
                records.add(new ImageFileRecord(cursorQuery.getLong(lastModifiedTimeIndex), cursorQuery.getString(filePathIndex), cursorQuery.getInt(fileSavedIndex) != 0, cursorQuery.getInt(idIndex)));
            }
            return records;
        } finally {
            cursorQuery.close();
            query.release();
        }
    }
}
