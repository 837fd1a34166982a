package dev.mark.share.monitoring;

import androidx.annotation.NonNull;

import dev.mark.share.database.MediaFileMapper;
import dev.mark.share.database.MediaRecord;
import dev.mark.share.database.VideoRecordDao;
import dev.mark.share.utilities.media.MediaFileManager;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * A synchronization task that adds {@link MediaRecord records} to an video database table based
 * on a set of files
 */
public final class VideoFilesSynchronizer implements Runnable{

	private final FileFilter fileFilter;
    private final File directory;
    private final VideoRecordDao videoDao;
    private final MediaFileMapper videoAdapter;

	/**
	 * Public class constructor
	 * @param videoDao a data access object for the database's videos table
	 * @param directory the root directory within which to conduct a recursive search for media files
	 * @param fileFilter the filter that media files must pass
	 * @param videoWhatsAppFileAdapter the {@link MediaFileMapper adapter} to be used when creating {@link MediaRecord media records} from {@link File} instances
	 */
	public VideoFilesSynchronizer(@NonNull VideoRecordDao videoDao, @NonNull File directory, @NonNull FileFilter fileFilter, @NonNull MediaFileMapper videoWhatsAppFileAdapter) {
		this.videoDao = videoDao;
		this.directory = directory;
		this.fileFilter = fileFilter;
		this.videoAdapter = videoWhatsAppFileAdapter;
	}

	/**
	 * Uses the {@link MediaFileManager} to create a set of
	 * {@link MediaRecord media records} from the files located in the
	 * directory this instance wants to monitor and adds them
	 * to the database if they are currently missing or have not been added yet
	 */
	@Override
	public void run() {

		// The whole table is loaded. contains relies on MediaRecord equality and scans the list
		// each time, so the cost grows with rows times files.
		List<MediaRecord> 	oldRecords = videoDao.getAll();
		MediaFileManager 	mediaFileManager = new MediaFileManager();
		File[] 				mediaStorageFiles = mediaFileManager.listFiles(directory, fileFilter);
		List<MediaRecord>	current = videoAdapter.toRecords(mediaStorageFiles);

		List<MediaRecord> toInsert = new ArrayList<>();
		for (MediaRecord videoRecord :current) {

			// On interrupt the loop stops, but the records gathered so far are still inserted.
			if (Thread.currentThread().isInterrupted()) {
				break;
			}
			// Only existing rows are compared. Equal records within this scan are not deduplicated
			// here.
			if (oldRecords.contains(videoRecord)) {
				continue;
			}
			toInsert.add(videoRecord);
		}
		// Runs even when toInsert is empty.
		videoDao.insertAll(toInsert);
	}
}
