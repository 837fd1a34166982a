package dev.mark.share.monitoring;

import androidx.annotation.NonNull;

import dev.mark.share.database.ImageFileRecord;
import dev.mark.share.database.MediaRecordDao;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Task that removes database entries if the file located at {@link ImageFileRecord#getFilePath image entry's path}
 * no longer exists
 */
public final class MissingImageRecordsRemover implements Runnable {

	private final MediaRecordDao imageDao;

	/**
	 * Public class constructor
	 * @param imageWhatsAppFileDao the database's data access object for the {@link ImageFileRecord images} table
	 */
	public MissingImageRecordsRemover( @NonNull MediaRecordDao imageWhatsAppFileDao) {
		imageDao = imageWhatsAppFileDao;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void run()  {
		// Missing rows are collected first and deleted in one call after the loop. When nothing is
		// missing, an empty list is passed.
		List<ImageFileRecord> toRemove = new ArrayList<>();
		Iterable<ImageFileRecord> allImageWhatsAppFiles = imageDao.getAll();
		for (ImageFileRecord imageFileRecord : allImageWhatsAppFiles) {
			// File.exists is also false when the path cannot be accessed, so such records are
			// removed as well.
			if ( !new File(imageFileRecord.getFilePath()).exists()) {
				toRemove.add(imageFileRecord);
			}
		}
		imageDao.deleteRecords(toRemove);
	}
}
