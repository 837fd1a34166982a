/*
 * Copies a local file into a document Uri and then reacts to the outcome. FileCopyTask is the
 * Callable whose copyFile result is either "Success" or "Failed". FileSaveResultTask takes the
 * Future of that call and blocks on get. On success it logs an analytics event, posts a toast on
 * the main looper and flags the file's media record as saved; on failure, cancellation or an
 * execution error it deletes the target document. Both objects need the same file and Uri so
 * cleanup reaches the document that was written.
 */
package dev.mark.share.files;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import dev.mark.share.R;
import dev.mark.share.database.MediaUriResolver;
import dev.mark.share.utilities.AppLogger;
import dev.mark.share.utilities.ToastMessage;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Copies the contents of a file to the document at the given Uri and returns
 * "Success" or "Failed".
 */
public final class FileCopyTask implements Callable<String> {

    private final String tag = FileCopyTask.class.getSimpleName();
    private final Context context;
    private final File file;
    private final Uri uri;

    public FileCopyTask(Context context, File file, Uri uri) {
        this.context = context;
        this.file = file;
        this.uri = uri;
    }

    /**
     * transferTo is called once for the whole source size and may move fewer bytes than requested,
     * so sizesMatch runs afterwards.
     */
    private void copyContents(FileInputStream inputStream, FileOutputStream outputStream) throws IOException {
        FileChannel in = inputStream.getChannel();
        FileChannel out = outputStream.getChannel();
        in.transferTo(0, in.size(), out);
    }

    /**
     * Compares the source length with the output's length after copying. For example, a 5,000-byte
     * source whose transfer stopped at 4,096 bytes gives false.
     */
    private boolean sizesMatch(FileInputStream inputStream, FileOutputStream outputStream) throws IOException {
        FileChannel in = inputStream.getChannel();
        FileChannel out = outputStream.getChannel();
        return in.size() == out.size();
    }

    private boolean isNotNull(Object o) {
        return o != null;
    }

    /**
     * Returns "Success" only when the descriptor opens, the transfer completes and the sizes
     * match. IOExceptions from opening the input or the Uri, copying, or closing are logged and
     * leave the result at "Failed", unless the flag was already set before a close failed.
     */
    private String copyFile() {
        ContentResolver contentResolver = context.getContentResolver();
        boolean isSuccessful = false;
        try (FileInputStream in = new FileInputStream(file)) {
            // Mode "w" opens the target for writing. A null descriptor skips the copy, is logged
            // at debug level, and yields "Failed".
            ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(uri, "w");
            if (isNotNull(pfd)) {
                FileDescriptor fileDescriptor = pfd.getFileDescriptor();
                FileOutputStream out = new FileOutputStream(fileDescriptor);
                try {
                    copyContents(in, out);
                    isSuccessful = sizesMatch(in, out);
                } catch (IOException e) {
                    AppLogger.logError(tag, "Unable to read/write to file", e);
                } finally {
                    // The stream and then the descriptor are closed even when the copy throws. An
                    // exception here goes to the outer catch, but isSuccessful keeps whatever
                    // value it already had.
                    out.close();
                    pfd.close();
                }
            } else {
                AppLogger.logDebug(tag, "Unable to create ParcelFileDescriptor for new file Uri");
            }
        } catch (IOException e) {
            AppLogger.logError(tag, " Unable to close outputStream", e);
        }
        return isSuccessful ? "Success" : "Failed";
    }

    @Override
    public String call() {
        return copyFile();
    }

    /**
     * Runs the follow-up for one copy. run blocks on the Future, so it belongs on a worker thread,
     * and every toast is posted through a Handler bound to the main looper.
     */
    public final static class FileSaveResultTask implements Runnable {

        private final String tag = FileSaveResultTask.class.getSimpleName();
        private final Context context;
        private final File file;
        private final Uri uri;
        private final Future<String> future;

        public FileSaveResultTask(Context context, File file, Uri uri, Future<String> future) {
            this.context = context;
            this.file = file;
            this.uri = uri;
            this.future = future;
        }

        /**
         * The match runs on the whole path, case ignored, so "photo.JPG" is an image. Other
         * extensions throw an Error that run does not catch.
         */
        private MediaCategory getMediaCategory(String filename) {
            MediaCategory category;
            // The (?i) flag and the alternation apply to the whole string.
            if (filename.matches("(?i).+\\.jpg|.+\\.jpeg|.+\\.png|.+\\.bmp|.+\\.webp")) {
                category = MediaCategory.IMAGES;
            } else if (filename.matches("(?i).+\\.mp4|.+\\.3gp|.+\\.mkv|.+\\.webm")) {
                category = MediaCategory.VIDEOS;
            } else {
                throw new Error("Unable to identify the media category");
            }
            return category;
        }

        private void logSaveEvent(FirebaseAnalytics firebaseAnalytics, String action) {
            Bundle bundle = new Bundle();
            bundle.putString("method", "custom_location");
            // The category is derived from the source path, so a source with an unlisted extension
            // throws an Error here and no event is sent.
            bundle.putString("item_category", getMediaCategory(file.getAbsolutePath()).name().toLowerCase());
            bundle.putInt("number_of_files", 1);
            bundle.putString("outcome", getOutcomeParam(action));
            firebaseAnalytics.logEvent("save_file", bundle);
        }

        /**
         * Maps a copy result to the analytics outcome value: "Success" becomes "success" and
         * "Failed" becomes "failure"; any other string throws an Error.
         */
        private String getOutcomeParam(String outcome) {
            switch (outcome) {
                case "Success":
                    outcome = "success";
                    break;
                case "Failed":
                    outcome = "failure";
                    break;
                default:
                    throw new Error("Unable to resolve FirebaseAnalyticsUtil.Param.Outcome value");
            }
            return outcome;
        }

        private void markFileSaved(ContentResolver contentResolver) {
            // Updates only rows whose file_path equals the source's absolute path, at whatever Uri
            // MediaUriResolver returns for this file.
            Uri mediaUri = MediaUriResolver.resolveUri(file);
            ContentValues values = new ContentValues();
            values.put("file_saved", 1);
            contentResolver.update(mediaUri, values, "file_path = ?", new String[]{file.getAbsolutePath()});
        }

        @Override
        public void run() {
            String copyResult;
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            Handler handler = new Handler(Looper.getMainLooper());
            ContentResolver contentResolver = context.getContentResolver();
            try {
                // Blocks until the copy Callable finishes or fails.
                copyResult = future.get();
                /* Success: */
                if (copyResult.equals("Success")) {
                    logSaveEvent(firebaseAnalytics, "Success");
                    handler.post(new ToastMessage(context.getApplicationContext(), R.string.file_save_complete, Toast.LENGTH_LONG));
                    // The media record is flagged as saved only after a copy that reported
                    // "Success".
                    markFileSaved(contentResolver);
                } else {
                    /* Failed: */
                    if (copyResult.equals("Failed")) {
                        logSaveEvent(firebaseAnalytics, "Failed");
                        handler.post(new ToastMessage(context, R.string.file_save_failed_notification_content_title, Toast.LENGTH_LONG));
                        try {
                            // Removes the target document after a failed copy. A missing document
                            // is only logged.
                            DocumentsContract.deleteDocument(contentResolver, uri);
                        } catch (FileNotFoundException e) {
                            AppLogger.logError(tag, " Unable to delete document", e);
                        }
                    }
                }
            } catch (CancellationException | ExecutionException e) {
                // A cancelled copy, or one that threw, also deletes the target document, but logs
                // no analytics event and shows no toast.
                try {
                    DocumentsContract.deleteDocument(contentResolver, uri);
                } catch (FileNotFoundException e1) {
                    AppLogger.logError(tag, " Unable to delete document", e1);
                }
            } catch (InterruptedException ignored) {
            }
        }
    }
}
