/*
 * Contract for the images table: batch insert and delete, a query by modification time, and full
 * reads as list or cursor.
 */
package dev.mark.share.database;

import android.database.Cursor;

import java.util.List;

public interface MediaRecordDao {

    Long[] insertAll(List<ImageFileRecord> imageFileRecords);

    void deleteRecords(List<ImageFileRecord> imageFileRecord);

    List<ImageFileRecord> getRecordsModifiedBefore(long lastModifiedTime);

    Cursor getAllCursor();

    List<ImageFileRecord> getAll();

}
