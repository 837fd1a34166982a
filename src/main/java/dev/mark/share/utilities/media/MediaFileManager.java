/*
 * Copies selected media files into a "duplicates" folder in the app cache, and lists directories
 * through a filter. copyToDuplicates turns the path array into Files, ensures the cache
 * subdirectory exists, then copies each file by channel transfer, checking free space before and
 * byte length after. Any shortfall makes the whole call return null, while I/O errors propagate
 * unchecked through sneakyThrow.
 */
package dev.mark.share.utilities.media;

import android.content.Context;
import android.util.LongSparseArray;

import androidx.core.util.LongSparseArrayKt;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class MediaFileManager {
	private boolean hasSpaceFor(File dest, File source) {
		long destFreeBytes = dest.getUsableSpace(),
				sourceFileBytes = source.length();
		// True only when free space strictly exceeds the file size, so 100 free bytes and a
		// 100-byte file gives false.
		return destFreeBytes - sourceFileBytes > 0;
	}

	public void copyStream(FileInputStream inputStream, FileOutputStream outputStream) throws IOException {
		FileChannel inChannel = inputStream.getChannel(), outChannel = outputStream.getChannel();

		inChannel.transferTo(0L, inChannel.size(), outChannel);
	}

	public List<File> copyToDuplicates(LongSparseArray<String> filePaths, Context context) {
		List<File> duplicateFiles = new ArrayList<>();
		List<File> selectedFiles  = toFiles(filePaths);

		File selectedFilesDuplicateDir = getCacheSubdirectory(context, "duplicates");

		for (File selectedFile : selectedFiles) {
			if (!hasSpaceFor(selectedFilesDuplicateDir, selectedFile)) {return null;}

			// The source name is reused, so an earlier duplicate with that name is overwritten.
			File duplicate = new File(selectedFilesDuplicateDir, selectedFile.getName());
			try {
				duplicate.createNewFile();
				try (FileInputStream in = new FileInputStream(selectedFile);
					 FileOutputStream out = new FileOutputStream(duplicate)) {
					copyStream(in, out);
				}
			} catch (IOException e) {
				throw sneakyThrow(e);
			}

			// One transferTo call may move fewer bytes than asked, so a size mismatch counts as
			// failure; files already copied stay in the cache.
			if (selectedFile.length() == duplicate.length()) {duplicateFiles.add(duplicate);} else {return null;}
		}

		return duplicateFiles;
	}

	public List<File> toFiles(LongSparseArray<String> filePaths) {
		List<File> selectedImageFiles = new ArrayList<>();
		Iterator<String> paths = LongSparseArrayKt.valueIterator(filePaths);
		while (paths.hasNext()) {
			String path = paths.next();
			selectedImageFiles.add(new File(path));
		}

		return selectedImageFiles;
	}

	public File[] listFiles(File fileDirectory, FileFilter fileFilter) {
		File[] observedFiles = fileDirectory.listFiles(fileFilter);

		// File.listFiles returns null for a missing or unreadable directory, so callers get an
		// empty array instead.
		return observedFiles == null ? new File[0] : observedFiles;
	}

	public File getCacheSubdirectory(Context context, final String directoryName) {
		File cacheSubdirectory = new File(context.getCacheDir(), directoryName);
		if (!cacheSubdirectory.exists()) {
			cacheSubdirectory.mkdirs();
		}

		return cacheSubdirectory;
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
