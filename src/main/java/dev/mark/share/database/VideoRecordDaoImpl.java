/*
 * Runs the SQL for video records on a RoomDatabase. An insert adapter and a delete adapter are
 * built once in the constructor and reused by the batch methods. Each read acquires a pooled
 * query, runs it and turns the rows into MediaRecord values. Batch writes wrap their whole list in
 * one transaction, and the list reads and the writes assert that the caller is off the main
 * thread. The shared database object is the only state, and every read and write goes through it.
 */
package dev.mark.share.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Every statement and adapter here names the `videos` table only.
 */
public final class VideoRecordDaoImpl
        implements VideoRecordDao {
    
    private final RoomDatabase database;
    /**
     * Built once for this DAO and reused for every record of every batch.
     */
    private final EntityInsertionAdapter<MediaRecord> insertionAdapter;
    private final EntityDeletionOrUpdateAdapter<MediaRecord> deletionAdapter;
    
    public VideoRecordDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<MediaRecord>(database) {
            @Override
            public String createQuery() {
                // nullif turns an id of 0 into NULL so SQLite assigns a new _id. With OR REPLACE,
                // a row that has the same _id or the same unique file_path is deleted and
                // replaced. A path clash therefore leaves the record with a new _id.
                return "INSERT OR REPLACE INTO `videos` (`file_last_modified_time`,`file_path`,`file_saved`,`_id`) VALUES (?,?,?,nullif(?, 0))";
            }
            
            @Override
            public void bind(SupportSQLiteStatement statement, MediaRecord entity) {
                // Parameters are bound by position and must follow the column order in
                // createQuery: time, path, saved, id.
                statement.bindLong(1, entity.getFileLastModifiedTime());
                // A null path is bound as SQL NULL rather than passed to bindString.
                if(entity.getFilePath() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getFilePath());
                }
                
                // file_saved is stored as 1 or 0, and readers treat any nonzero value as true.
                statement.bindLong(3, entity.getFileSaved() ? 1L : 0L);
                // Binding 0 here makes nullif produce NULL, so a new record should carry id 0. Any
                // other value is used as the _id.
                statement.bindLong(4, entity.getId());
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<MediaRecord>(database) {
            @Override
            public String createQuery() {
                // Matches on _id alone, so a record with id 0 or a stale id deletes nothing.
                return "DELETE FROM `videos` WHERE `_id` = ?";
            }
            
            @Override
            public void bind(SupportSQLiteStatement statement, MediaRecord entity) {
                // Only the id is bound, so the record's path and time play no part in which row is
                // removed.
                statement.bindLong(1, entity.getId());
            }
        };
    }
    
    /**
     * The caller owns the returned cursor and must close it. Rows come newest first. Unlike the
     * list queries, this one does not assert that it runs off the main thread.
     */
    @Override
    public Cursor getAllCursor() {
        final String sql = "SELECT * FROM videos ORDER BY file_last_modified_time DESC";
        // Zero arguments, as the SQL has no placeholders.
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(sql, 0);
        // Unlike getAll, this goes straight to database.query, so the cursor stays open and is not
        // closed here.
        return database.query(statement);
    }
    
    @Override
    public void deleteAll(List<MediaRecord> fileInfoRecords) {
        // The whole list is deleted in one transaction, so either every delete applies or none
        // does.
        database.assertNotMainThread();
        // The thread check comes before the transaction begins, so a main-thread call fails before
        // any transaction is opened.
        database.beginTransaction();
        try {
            deletionAdapter.handleMultiple(fileInfoRecords);
            // Without this mark, endTransaction rolls back every delete made so far, for example
            // when a delete throws partway through the list.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
    
    @Override
    public List<MediaRecord> getAll() {
        final String sql = "SELECT * FROM videos";
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(sql, 0);
        database.assertNotMainThread();
        // The two trailing arguments ask for no cursor copy and no cancellation signal.
        Cursor cursor = DBUtil.query(database, statement, false, null);
        try {
            int fileLastModifiedTime = CursorUtil.getColumnIndexOrThrow(cursor, "file_last_modified_time");
            int filePath = CursorUtil.getColumnIndexOrThrow(cursor, "file_path");
            int fileSaved = CursorUtil.getColumnIndexOrThrow(cursor, "file_saved");
            int id = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
            // Sized from the row count so the list does not grow while it fills.
            List<MediaRecord> result = new ArrayList<MediaRecord>(cursor.getCount());
            while (cursor.moveToNext()) {
                // _id is read as an int, so ids must stay within int range to read back intact.
                result.add(new MediaRecord(cursor.getLong(fileLastModifiedTime), cursor.getString(filePath),
                        cursor.getInt(fileSaved) != 0, cursor.getInt(id)));
            }
            return result;
        } finally {
            // Releasing returns the query object to Room's pool, so it must not be used
            // afterwards.
            cursor.close();
            statement.release();
        }
    }
    
    @Override
    public List<MediaRecord> getOlderThan(long maxLastModifiedTime) {
        // The bound is inclusive, and no order is applied to the result.
        final String sql = "SELECT * FROM videos WHERE file_last_modified_time <= ?";
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(sql, 1);
        // Index 1 is the single placeholder. For a limit of 1000, a row with time 1000 is returned
        // and one with 1001 is not.
        statement.bindLong(1, maxLastModifiedTime);
        database.assertNotMainThread();
        Cursor cursor = DBUtil.query(database, statement, false, null);
        try {
            int fileLastModifiedTime = CursorUtil.getColumnIndexOrThrow(cursor, "file_last_modified_time");
            int filePath = CursorUtil.getColumnIndexOrThrow(cursor, "file_path");
            int fileSaved = CursorUtil.getColumnIndexOrThrow(cursor, "file_saved");
            int id = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
            List<MediaRecord> result = new ArrayList<MediaRecord>(cursor.getCount());
            while (cursor.moveToNext()) {
                // Rows are built the same way as in getAll, with any nonzero file_saved read as
                // true.
                result.add(new MediaRecord(cursor.getLong(fileLastModifiedTime), cursor.getString(filePath),
                        cursor.getInt(fileSaved) != 0, cursor.getInt(id)));
            }
            return result;
        } finally {
            // The cursor is closed and the query released even when getColumnIndexOrThrow throws
            // because a column is missing.
            cursor.close();
            statement.release();
        }
    }
    
    @Override
    public Long[] insertAll(List<MediaRecord> fileInfoRecords) {
        // Checked before the transaction starts, as in deleteAll.
        database.assertNotMainThread();
        database.beginTransaction();
        try {
            // All rows go in within one transaction. The ids come back in list order, with a
            // generated _id for each record inserted with id 0.
            Long[] result = insertionAdapter.insertAndReturnIdsArrayBox(fileInfoRecords);
            database.setTransactionSuccessful();
            return result;
        } finally {
            // Runs whether or not the insert threw. If setTransactionSuccessful was not reached,
            // every row of the batch is rolled back.
            database.endTransaction();
        }
    }
}
