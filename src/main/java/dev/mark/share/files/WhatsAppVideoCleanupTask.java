package dev.mark.share.files;

import dev.mark.share.database.MediaRecord;
import dev.mark.share.database.VideoRecordDao;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Deletes the files of the WhatsApp video records that the DAO returns for a cutoff
 * of 24 hours ago
 */
public final class WhatsAppVideoCleanupTask implements Runnable {

    private final VideoRecordDao videoDao;
    private final long cutoffTime;

    public WhatsAppVideoCleanupTask(VideoRecordDao videoDao) {
        this.videoDao = videoDao;
        Calendar calendar = Calendar.getInstance();
        // The cutoff is fixed at construction, as construction time minus 86,400,000 ms, not at
        // the time run is called.
        cutoffTime = calendar.getTimeInMillis() - TimeUnit.DAYS.toMillis(1L);
    }

    @Override
    public void run() {
        List<MediaRecord> videoFileRecords = videoDao.getOlderThan(cutoffTime);
        // Interruption is checked before each delete, so files already deleted stay deleted and
        // the remaining records are left for a later run.
        for(MediaRecord videoFileRecord : videoFileRecords) {
            // stop if the thread has been interrupted
            if(Thread.currentThread().isInterrupted()) {
                return;
            }
            File file = new File(videoFileRecord.getFilePath());
            // Only the file is deleted here; the database record is left untouched.
            file.delete();
        }
    }
}
