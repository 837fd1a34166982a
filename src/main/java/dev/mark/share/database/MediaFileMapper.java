/*
 * Turns an array of files into unsaved media records, one per file, in array order.
 */
package dev.mark.share.database;

public final class MediaFileMapper {
    
    @org.jetbrains.annotations.NotNull
    public final java.util.List<MediaRecord> toRecords(@org.jetbrains.annotations.NotNull
                                                               java.io.File[] files) {
        java.util.List<MediaRecord> records = new java.util.ArrayList<>(files.length);
        
        for (java.io.File file : files) {
            // lastModified returns 0 for a missing or unreadable file, so such files still get a
            // record.
            records.add(new MediaRecord(file.lastModified(), file.getAbsolutePath(), false, 0));
        }
        
        return records;
    }
    
}
