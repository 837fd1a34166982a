package dev.mark.share.monitoring;

import androidx.annotation.NonNull;

import dev.mark.share.database.MediaRecord;
import dev.mark.share.database.VideoRecordDao;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Task that removes database entries if the file located at {@link MediaRecord#getFilePath video entry's path}
 * no longer exists
 */
public final class MissingVideoRecordsRemover implements Runnable {

	private final VideoRecordDao videoDao;

	/**
	 * Public class constructor
	 * @param videoWhatsAppFileDao the database's data access object for the {@link MediaRecord video records} table
	 */
	public MissingVideoRecordsRemover( @NonNull VideoRecordDao videoWhatsAppFileDao ) {
		videoDao = videoWhatsAppFileDao;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void run() {
		// Missing records are deleted together after the loop. The list is empty when every file
		// still exists.
		List<MediaRecord> toRemove = new ArrayList<>();
		Iterable<MediaRecord> allVideoWhatsAppFiles = videoDao.getAll();
		for (MediaRecord videoRecord : allVideoWhatsAppFiles) {
			// File.exists is also false for a path that cannot be accessed, so those records are
			// deleted too.
			if ( !new File(videoRecord.getFilePath()).exists()) {
				toRemove.add(videoRecord);
			}
		}
		videoDao.deleteAll(toRemove);
	}
}
