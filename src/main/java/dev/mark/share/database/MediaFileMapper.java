package dev.mark.share.database;

public final class MediaFileMapper {
    
    /**
     * Makes one record per file, in array order, from the file's modified time and absolute path.
     * An empty array gives an empty list, and a missing file gives a time of 0.
     */
    @org.jetbrains.annotations.NotNull
    public final java.util.List<MediaRecord> toRecords(@org.jetbrains.annotations.NotNull
                                                               java.io.File[] files) {
        java.util.List<MediaRecord> images = new java.util.ArrayList<>(files.length);
        java.io.File[] fileArray = files;
        int i = 0;
        int length = fileArray.length;
        
        while(i < length) {
            java.io.File file = fileArray[i];
            ++i;
            long last = file.lastModified();
            String path = file.getAbsolutePath();
            images.add(new MediaRecord(last, path, false, 0));
        }
        
        return images;
    }
    
}
