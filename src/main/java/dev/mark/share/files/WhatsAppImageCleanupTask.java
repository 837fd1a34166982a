package dev.mark.share.files;

import dev.mark.share.database.ImageFileRecord;
import dev.mark.share.database.MediaRecordDao;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Deletes the files of the WhatsApp image records that the DAO returns for a cutoff
 * of 24 hours ago
 */
public final class WhatsAppImageCleanupTask implements Runnable {

    private final MediaRecordDao imageDao;
    private final long cutoffTime;

    public WhatsAppImageCleanupTask(MediaRecordDao imageDao) {
        this.imageDao = imageDao;
        Calendar calendar = Calendar.getInstance();
        // The cutoff is fixed at construction, as construction time minus 86,400,000 ms, not at
        // the time run is called.
        cutoffTime = calendar.getTimeInMillis() - TimeUnit.DAYS.toMillis(1L);
    }

    @Override
    public void run() {
        List<ImageFileRecord> imageFileRecords = imageDao.getRecordsModifiedBefore(cutoffTime);
        // Interruption is checked before each delete, so files already deleted stay deleted and
        // the remaining records are left for a later run.
        for(ImageFileRecord imageFileRecord : imageFileRecords) {
            // stop if the thread has been interrupted
            if(Thread.currentThread().isInterrupted())
                return;
            File file = new File(imageFileRecord.getFilePath());
            // Only the file is deleted here; the database record is left untouched.
            file.delete();
        }
    }
}
