package dev.mark.share.monitoring;

import androidx.annotation.NonNull;

import dev.mark.share.database.ImageFileRecord;
import dev.mark.share.database.MediaRecordDao;
import dev.mark.share.database.WhatsAppFileMapper;
import dev.mark.share.utilities.media.MediaFileManager;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * A synchronization task that adds {@link ImageFileRecord records} to an image database table based
 * on a set of files
 */
public final class ImageFilesSynchronizer implements Runnable{

	private final FileFilter fileFilter;
    private final File directory;
    private final MediaRecordDao imageDao;
    private final WhatsAppFileMapper imageAdapter;

	/**
	 * Public class constructor
	 * @param imageDao a data access object for the database's images table
	 * @param directory the root directory within which to conduct a recursive search for media files
	 * @param fileFilter the filter that media files must pass
	 * @param imageWhatsAppFileAdapter the {@link WhatsAppFileMapper adapter} to be used when creating {@link ImageFileRecord image records} from {@link File} instances
	 */
	public ImageFilesSynchronizer(@NonNull MediaRecordDao imageDao, @NonNull File directory, @NonNull FileFilter fileFilter, @NonNull WhatsAppFileMapper imageWhatsAppFileAdapter) {
		this.imageDao = imageDao;
		this.directory = directory;
		this.imageAdapter = imageWhatsAppFileAdapter;
		this.fileFilter = fileFilter;
	}

	/**
	 * Uses the {@link MediaFileManager} to create a set of
	 * {@link ImageFileRecord image records} from the files located in the
	 * directory this instance wants to monitor and adds them
	 * to the database if they are currently missing or have not been added yet
	 */
	@Override
	public void run() {

		// The whole table is loaded. contains relies on ImageFileRecord equality and scans the
		// list each time, so the cost grows with rows times files.
		List<ImageFileRecord> 		oldRecords = imageDao.getAll();
		MediaFileManager 			mediaFileManager = new MediaFileManager();
		File[] 						mediaStorageFiles = mediaFileManager.listFiles(directory, fileFilter);
		List<ImageFileRecord> 	    current = imageAdapter.toRecords(mediaStorageFiles);

		List<ImageFileRecord>       toInsert = new ArrayList<>();
		for (ImageFileRecord imageRecord :current) {

			// On interrupt the loop stops, but the records collected so far are still inserted
			// below.
			if (Thread.currentThread().isInterrupted()) {
				break;
			}
			// Only rows already in the table are checked. Equal records from the same scan are not
			// filtered against each other here.
			if (oldRecords.contains(imageRecord)) {
				continue;
			}
			toInsert.add(imageRecord);
		}
		// Called even when toInsert is empty.
		imageDao.insertAll(toInsert);
	}
}
