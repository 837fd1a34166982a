/*
 * Copies shared files into a folder the user picked through the Storage Access Framework, creating
 * one new document per source path under the tree's root document. onHandleIntent reads the source
 * paths, the tree URI and a content URI from the intent. It checks that a persisted write grant
 * exists and that the root document can still be queried, then creates, fills and verifies each
 * document, marking each saved path with file_saved = 1 through the content resolver. Outcomes
 * build up in instance fields that onDestroy turns into notifications and permission releases,
 * once per service instance rather than once per intent.
 */
package dev.mark.share.files;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import com.google.firebase.analytics.FirebaseAnalytics;

import dev.mark.share.R;
import dev.mark.share.ui.settings.SaveFilesSettingsActivity;
import dev.mark.share.utilities.AppLogger;
import dev.mark.share.utilities.Constants;
import dev.mark.share.utilities.MimeTypes;
import dev.mark.share.utilities.media.MediaNameBuilder;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FileSaveCustomLocationIntentService extends FileSaveService {
    private final String logTag = FileSaveCustomLocationIntentService.class.getSimpleName();
    /**
     * Both flags are only ever set to true and never reset, so one failing intent makes every
     * later save event handled by this instance report failure, and onDestroy shows each
     * notification at most once.
     */
    private boolean hasFailures, notifyOnDestroy;
    /**
     * Tree URIs whose persisted grants onDestroy must release; onHandleIntent adds a URI only when
     * the intent asks for release on destroy.
     */
    private List<Uri> permissionUris = new ArrayList<>();

    public FileSaveCustomLocationIntentService() {
        super(FileSaveCustomLocationIntentService.class.getName());
    }

    /**
     * Appends hour, minute, second and millisecond as plain unpadded integers, e.g. 14:05:09.042
     * gives "145942"; the caller keeps one Calendar for the whole batch, so every file gets the
     * same digits.
     */
    private void appendTimestamp(Calendar currentDate, StringBuilder buffer) {
        buffer.append(currentDate.get(Calendar.HOUR_OF_DAY));
        buffer.append(currentDate.get(Calendar.MINUTE));
        buffer.append(currentDate.get(Calendar.SECOND));
        buffer.append(currentDate.get(Calendar.MILLISECOND));
    }

    /**
     * True when any persisted grant, read or write, exists for exactly this URI; callers check it
     * before releasing so that only grants still held are released.
     */
    private boolean hasPersistedPermission(ContentResolver contentResolver, Uri treeUri) {
        List<UriPermission> persistedPermissions = contentResolver.getPersistedUriPermissions();

        for (UriPermission permission: persistedPermissions)
            if (permission.getUri().equals(treeUri))
                return true;

        return false;
    }

    /**
     * The leading (?i) makes every alternative case-insensitive and matches() requires the whole
     * path to match, so "Clip.MP4" is a video, while "photo.jpg.txt" matches neither list and
     * raises an Error, which catch (Exception) blocks do not stop.
     */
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
     * Gives "custom_location" when the intent asks for the tree grant to be released on destroy,
     * otherwise "user_defined_default_location"; the same extra decides whether onHandleIntent
     * queues the URI in permissionUris.
     */
    private String getSaveMethod(Intent intent) {
        return
                intent.getBooleanExtra(
                        "dev.mark.share.files.FileSaveCustomLocationIntentService.RELEASE_DOCUMENT_TREE_URI_PERSISTED_PERMISSIONS_ON_DESTROY",
                        false) ? "custom_location" :
                        "user_defined_default_location";
    }

    /**
     * An explicit category id must equal an enum constant name exactly, or valueOf throws
     * IllegalArgumentException.
     */
    private MediaCategory getMediaCategory(Intent intent) {
        String mediaCategoryId = intent.getStringExtra("dev.mark.share.files.FileSaveIntentService.media_type_identifier_key");

        if (mediaCategoryId != null)
            return MediaCategory.valueOf(mediaCategoryId);
        else
        {
            // Without an id, the category is taken from the first path only: an empty array throws
            // here, and a mixed batch is labelled by its first file.
            String filePaths[] =
                    intent.getStringArrayExtra("dev.mark.share.files.FileSaveCustomLocationIntentService.file_paths");
            return detectMediaCategory(filePaths[0]);
        }
    }
    private boolean documentExists(ContentResolver contentResolver, Uri documentUri) {
        // If the URI exists, the document cursor count will be > 0

        Cursor documentCursor =
                contentResolver.query(
                        documentUri,
                        new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID},
                        null,
                        null,
                        null);

        // A provider may return null instead of a cursor; that counts as the document not
        // existing.
        if (documentCursor == null)
            return false;

        boolean result = documentCursor.getCount() > 0;

        documentCursor.close();

        return result;
    }

    /**
     * Stricter than hasPersistedPermission: the persisted grant must match the tree URI and
     * include write access, because onHandleIntent creates and deletes documents under it.
     */
    private boolean hasWritePermission(ContentResolver contentResolver, Uri documentTreeUri) {
        List<UriPermission> persistedPermissions =
                contentResolver.getPersistedUriPermissions();

        for (UriPermission permission: persistedPermissions)
            if (documentTreeUri.equals(permission.getUri()) && permission.isWritePermission())
                return true;

        return false;
    }

    /**
     * Runs at the end of every intent that passed the access checks, so outcome reflects
     * hasFailures accumulated so far, not just this batch; number_of_files counts the paths
     * requested, not the paths saved.
     */
    private void logSaveEvent(Intent intent, FirebaseAnalytics analytics) {
        Bundle eventBundle = new Bundle();

        eventBundle.putString(FirebaseAnalytics.Param.METHOD, getSaveMethod(intent));
        eventBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, getMediaCategory(intent).name().toLowerCase());
        eventBundle.putInt(
                "number_of_files",
                intent.getStringArrayExtra("dev.mark.share.files.FileSaveCustomLocationIntentService.file_paths").length);
        eventBundle.putString(
                "outcome", hasFailures ? "failure" : "success");

        analytics.logEvent("save_file", eventBundle);
    }

    /**
     * Copies nothing: it clears the move settings stored for the batch's media category and sets
     * notifyOnDestroy so the inaccessible-folder notification is shown once, from onDestroy.
     */
    private void runFallbackSave(Intent intent) {
        MediaCategory mediaCategory = getMediaCategory(intent);

        new FileCategorySettings(this, mediaCategory).clearMoveSettings();
        notifyOnDestroy = true;
    }

    /**
     * Tapping the notification opens SaveFilesSettingsActivity with its declared parent stack
     * behind it, so Back leads to the parent screen rather than out of the app.
     */
    private void showInaccessibleNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.BigTextStyle bigTextStyle =
                new Notification.BigTextStyle()
                        .bigText(getString(R.string.moving_progress_inaccessible_folder_content_text));
        Intent settingsIntent = new Intent(this, SaveFilesSettingsActivity.class);
        TaskStackBuilder taskStackBuilder =
                TaskStackBuilder.create(this);

        taskStackBuilder.addNextIntentWithParentStack(settingsIntent);

        // Request code 1 with flags 0, so a later call with a matching settings intent gets back
        // the existing PendingIntent.
        PendingIntent saveFailedPendingIntent =
                taskStackBuilder.getPendingIntent(
                        1,
                        0);
        Notification moveFailedNotification;


        // Before Oreo notifications have no channels, so priority is set on the builder; from Oreo
        // on the builder must name a channel, and that channel must already exist for the
        // notification to appear.
        if (isPreOreo())
            moveFailedNotification =
                    new Notification.Builder(this)
                            .setSmallIcon(R.drawable.ic_save_white_24dp)
                            .setContentTitle(
                                    getString(R.string.moving_progress_inaccessible_folder_content_title))
                            .setContentText(
                                    getString(R.string.moving_progress_inaccessible_folder_content_text))
                            .setStyle(bigTextStyle)
                            .setAutoCancel(true)
                            .setContentIntent(saveFailedPendingIntent)
                            .setPriority(Notification.PRIORITY_DEFAULT)
                            .build();
        else
            moveFailedNotification =
                    new Notification.Builder(this, "FileSaveIntentService.file_saving_progress_channel_id")
                            .setSmallIcon(R.drawable.ic_save_white_24dp)
                            .setContentTitle(
                                    getString(R.string.moving_progress_inaccessible_folder_content_title))
                            .setContentText(
                                    getString(R.string.moving_progress_inaccessible_folder_content_text))
                            .setAutoCancel(true)
                            .setContentIntent(saveFailedPendingIntent)
                            .setStyle(bigTextStyle)
                            .build();

        // A fixed id, so repeated inaccessible-folder notices replace one another instead of
        // stacking.
        notificationManager.notify(Constants.inaccessibleFolderNotificationId, moveFailedNotification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        ContentResolver contentResolver = getContentResolver();

        if (notifyOnDestroy)
            showInaccessibleNotification();

        if (hasFailures)
            showSaveFailedNotification();

        // Releases read and write grants only for trees still persisted, because the fallback path
        // in onHandleIntent may already have released the same URI, and a URI queued twice is
        // skipped the second time.
        for (Uri uri: permissionUris)
            if (hasPersistedPermission(contentResolver, uri))
                contentResolver.releasePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (isNull(intent))
            return;

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        ContentResolver contentResolver = getContentResolver();
        Uri internalUri = intent.getData();
        ContentValues fileSavedContentValues = new ContentValues();
        // One-element selection-argument array, reused for every update to bind the current path
        // into "file_path = ?".
        String elements[] = new String[1];
        String filePaths[] = intent.getStringArrayExtra("dev.mark.share.files.FileSaveCustomLocationIntentService.file_paths");
        Uri documentTreeUri = intent.getParcelableExtra("dev.mark.share.files.FileSaveCustomLocationIntentService.document_tree_uri");

        // Queued before any checks run, so even a batch that falls back or fails gives up its
        // grant in onDestroy.
        if (intent.getBooleanExtra("dev.mark.share.files.FileSaveCustomLocationIntentService.RELEASE_DOCUMENT_TREE_URI_PERSISTED_PERMISSIONS_ON_DESTROY", false))
            permissionUris.add(documentTreeUri);

        // A tree URI cannot act as a parent directly; this turns it into the root document URI
        // that both the existence check and createDocument use.
        Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(
                documentTreeUri,
                DocumentsContract.getTreeDocumentId(documentTreeUri));


        // A missing write grant or a root that no longer resolves sends the batch to the fallback:
        // no files are copied, no save event is logged, and any persisted grant on the tree is
        // released at once.
        if (!hasWritePermission(contentResolver, documentTreeUri) ||
                !documentExists(contentResolver, documentUri)) {
            runFallbackSave(intent);
            if (hasPersistedPermission(contentResolver, documentTreeUri))
                contentResolver.releasePersistableUriPermission(documentTreeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return;
        }

        // One Calendar serves the whole batch, so all files share the prefix and timestamp and
        // only the index i keeps names apart, e.g. prefix + "145942-0" and prefix + "145942-1".
        Calendar currentDate = Calendar.getInstance();
        StringBuilder sharedUpFileNameBf = new StringBuilder();
        String sharedUpFileNamePrefix =
                MediaNameBuilder.buildFileName("-", currentDate);

        sharedUpFileNameBf.append(sharedUpFileNamePrefix);

        for (int i = 0; i < filePaths.length; i++) {
            String filePath = filePaths[i];
            File file = new File(filePath);
            boolean fileSaved = false;
            Uri newFileUri;
            String mime = MimeTypes.getMimeType(file);

            appendTimestamp(currentDate, sharedUpFileNameBf);
            sharedUpFileNameBf.append("-");
            sharedUpFileNameBf.append(i);

            try {
                // The display name carries no extension; the source file's MIME type is passed
                // separately to the provider.
                newFileUri = DocumentsContract.createDocument(
                        contentResolver,
                        documentUri,
                        mime,
                        sharedUpFileNameBf.toString());
                // Trims the buffer back to the prefix so the next iteration appends a fresh
                // timestamp and index.
                sharedUpFileNameBf.delete(
                        sharedUpFileNamePrefix.length(),
                        sharedUpFileNameBf.length());

                // A null URI means no document was made, so there is nothing to delete; the outer
                // finally still records the failure.
                if (!isNull(newFileUri)) {
                    try {
                        try (FileInputStream fileStream = new FileInputStream(file)) {
                            // Opened in "w" mode on the new document; a null descriptor is only
                            // logged and leaves fileSaved false.
                            ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(newFileUri, "w");

                            if (isNull(pfd)) {
                                AppLogger.logDebug(logTag, "Unable to create ParcelFileDescriptor for new file Uri");
                            } else {
                                FileDescriptor fileDescriptor = pfd.getFileDescriptor();
                                FileOutputStream newFileStream = new FileOutputStream(fileDescriptor);

                                try {
                                    copyContents(fileStream, newFileStream);
                                    // fileSaved becomes true only when sizesMatch agrees after the
                                    // copy, so a short copy is handled the same way as an
                                    // exception.
                                    fileSaved = sizesMatch(fileStream, newFileStream);
                                } catch (IOException exception) {
                                    fileSaved = false;
                                    AppLogger.logError(logTag, "Unable to read/write to file", exception);
                                } finally {
                                    // Closed by hand, stream first and then descriptor, whether or
                                    // not the copy throws.
                                    newFileStream.close();
                                    pfd.close();
                                }
                            }
                        }
                    } finally {
                        // Discard the new document when the copy did not succeed
                        if (!fileSaved) {
                            // Also runs when opening the source or the descriptor throws, so no
                            // empty document is left in the chosen folder.
                            DocumentsContract.deleteDocument(contentResolver, newFileUri);
                            hasFailures = true;
                        }
                    }
                } else {
                    AppLogger.logDebug(logTag, "New file Uri wasn't created");
                }
            } catch (FileNotFoundException exception) {
                // Reached when createDocument, opening the source file or deleteDocument throws
                // FileNotFoundException; fileSaved is still false, so the finally below records a
                // failure.
                AppLogger.logError(logTag, "Unable to create new file", exception);
            } catch (IOException exception) {
                // Other IOExceptions, such as one from closing the source stream, the output
                // stream or the descriptor, land here.
                AppLogger.logError(logTag, "Unable to close fileStream", exception);
            } finally {
                // Only a verified copy marks its row with file_saved = 1; every other path,
                // including a null URI or an exception, sets hasFailures.
                if (fileSaved) {
                    fileSavedContentValues.put("file_saved", 1);
                    elements[0] = filePath;

                    contentResolver.update(
                            internalUri,
                            fileSavedContentValues,
                            "file_path = ?",
                            elements);
                } else
                    hasFailures = true;
            }
        }

        logSaveEvent(intent, firebaseAnalytics);
    }
}
