/*
 * Declares the operations on stored video records: batch insert and delete, full reads as a list
 * or a cursor, and a read bounded by modification time.
 */
package dev.mark.share.database;

import android.database.Cursor;

import java.util.List;

public interface VideoRecordDao {
    
    Long[] insertAll(List<MediaRecord> fileInfoRecords);
    
    void deleteAll(List<MediaRecord> fileInfoRecords);
    
    List<MediaRecord> getAll();
    
    Cursor getAllCursor();
    
    /**
     * The bound is inclusive, so times equal to the limit are returned.
     */
    List<MediaRecord> getOlderThan(long maxLastModifiedTime);
}
