/*
 * Copies shared files into a plain directory path given by the intent, naming each copy from a
 * batch prefix, a timestamp, its index and the source extension. Each file is checked against the
 * directory's usable space, copied with streams and verified. A verified copy is then marked with
 * file_saved = 1 through the content resolver and announced to the media scanner. Failures and
 * files skipped for space set instance flags; onDestroy turns these into notifications, and the
 * save event reports them as a failed outcome.
 */
package dev.mark.share.files;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import dev.mark.share.utilities.media.MediaNameBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class FileSaveDefaultLocationIntentService extends FileSaveService {
    private final String logTag = FileSaveDefaultLocationIntentService.class.getName();
    /**
     * Only ever set to true, so a problem in one intent marks every later save event from this
     * instance as a failure.
     */
    private boolean hasFailures, insufficientSpace;

    public FileSaveDefaultLocationIntentService() {
        super(FileSaveDefaultLocationIntentService.class.getName());
    }

    /**
     * Appends from the last separator inclusive, e.g. "/x/clip.mp4" gives ".mp4"; a path without
     * the separator makes lastIndexOf return -1, and substring then throws.
     */
    private void appendExtension(StringBuilder stringBuilder, String filePath, char separator) {
        stringBuilder.append(filePath.substring(filePath.lastIndexOf(separator)));
    }

    private void appendTimestamp(Calendar currentDate, StringBuilder buffer) {
        buffer.append(currentDate.get(Calendar.HOUR_OF_DAY));
        buffer.append(currentDate.get(Calendar.MINUTE));
        buffer.append(currentDate.get(Calendar.SECOND));
        buffer.append(currentDate.get(Calendar.MILLISECOND));
    }

    private MediaCategory detectMediaCategory(String filePath) {
        if (filePath.matches("(?i).+\\.jpg" +
                "|.+\\.jpeg" +
                "|.+\\.png" +
                "|.+\\.bmp" +
                "|.+\\.webp"))
            return MediaCategory.IMAGES;
        else if (filePath.matches(
                "(?i).+\\.mp4" +
                        "|.+\\.3gp" +
                        "|.+\\.mkv" +
                        "|.+\\.webm"))
            return MediaCategory.VIDEOS;
        else
            throw new Error("Unable to identify the media category");
    }

    /**
     * Compares against the file's full size, e.g. 100 MB usable and a 120 MB file give -20 MB, so
     * the file is skipped; equal sizes still count as enough.
     */
    private boolean isSpaceInsufficient(File dir, File file) {
        long availableSpace = dir.getUsableSpace() - file.length();

        return availableSpace < 0;
    }

    /**
     * The category comes from the first path only, and number_of_files counts requested paths,
     * including those skipped for space.
     */
    private void logSaveEvent(FirebaseAnalytics analytics, Intent intent) {
        Bundle eventBundle = new Bundle();
        String filePaths[] = intent.getStringArrayExtra("dev.mark.share.files.FileSaveDefaultLocationIntentService.file_paths");
        MediaCategory mediaCategory = detectMediaCategory(filePaths[0]);

        eventBundle.putString(FirebaseAnalytics.Param.METHOD, "default_location");
        eventBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, mediaCategory.name().toLowerCase());
        eventBundle.putInt("number_of_files", filePaths.length);
        eventBundle.putString("outcome", (hasFailures || insufficientSpace ? "failure" : "success"));

        analytics.logEvent("save_file", eventBundle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (insufficientSpace)
            showInsufficientStorageNotification();

        if (hasFailures)
            showSaveFailedNotification();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (isNull(intent))
            return;

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        ContentResolver contentResolver = getContentResolver();
        Uri internalUri = intent.getData();
        ContentValues fileSavedContentValues = new ContentValues();
        String elements[] = new String[1];
        String filePaths[] = intent.getStringArrayExtra("dev.mark.share.files.FileSaveDefaultLocationIntentService.file_paths");
        String savePathString = intent.getStringExtra("dev.mark.share.files.FileSaveDefaultLocationIntentService.save_file_paths");
        File saveDir = new File(savePathString);

        // When the directory is missing and cannot be created, the whole batch is abandoned
        // without logging a save event; onDestroy still shows the failure notification.
        if (!(saveDir.exists() || saveDir.mkdirs())) {
            hasFailures = true;
            return;
        }

        Calendar currentDate = Calendar.getInstance();
        StringBuilder sharedUpFileNameBf = new StringBuilder();
        String sharedUpFileNamePrefix =
                MediaNameBuilder.buildFileName("-", currentDate);

        sharedUpFileNameBf.append(sharedUpFileNamePrefix);

        for (int i = 0; i < filePaths.length; i++) {
            String filePath = filePaths[i];
            File file = new File(filePath);
            boolean fileSaved = false;

            // A skipped file sets only insufficientSpace, not hasFailures, so it raises the
            // storage notification rather than the save-failed one.
            if (isSpaceInsufficient(saveDir, file)) {
                insufficientSpace = true;
                continue;
            }

            appendTimestamp(currentDate, sharedUpFileNameBf);
            sharedUpFileNameBf.append("-");
            sharedUpFileNameBf.append(i);
            appendExtension(sharedUpFileNameBf, filePath, '.');

            File sharedUpFile = new File(saveDir, sharedUpFileNameBf.toString());

            // Trims back to the prefix for the next file; the index keeps names distinct, e.g.
            // prefix + "145942-0.jpg" and prefix + "145942-1.jpg".
            sharedUpFileNameBf.delete(sharedUpFileNamePrefix.length(), sharedUpFileNameBf.length());

            try {
                // The boolean result is ignored; if a file with this name already exists, the
                // FileOutputStream below truncates and overwrites it.
                sharedUpFile.createNewFile();

                try (FileInputStream fileStream = new FileInputStream(file);
                     FileOutputStream newFileStream = new FileOutputStream(sharedUpFile)) {
                    copyContents(fileStream, newFileStream);
                    fileSaved = sizesMatch(fileStream, newFileStream);
                }
            } catch (IOException exception) {
                hasFailures = true;
            } finally {
                // Any unverified copy, including one that threw, is deleted so no partial file is
                // left in the directory.
                if (!fileSaved) {
                    sharedUpFile.delete();
                    hasFailures = true;
                } else {
                    fileSavedContentValues.put("file_saved", 1);
                    elements[0] = filePath;

                    contentResolver.update(
                            internalUri,
                            fileSavedContentValues,
                            "file_path = ?",
                            elements);

                    // Asks the media scanner to index the new file so it appears in MediaStore
                    // queries.
                    Intent mediaStoreIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(sharedUpFile));

                    sendBroadcast(mediaStoreIntent);
                }
            }
        }

        logSaveEvent(firebaseAnalytics, intent);
    }
}
