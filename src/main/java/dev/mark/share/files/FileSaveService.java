/*
 * Base for IntentService savers that run in the foreground while they work. onCreate immediately
 * promotes the service with an ongoing, indeterminate progress notification under id 1. On Oreo
 * and later, building that notification first registers the channel that the failure (id 2) and
 * low-storage (id 3) notifications reuse. Subclasses also get channel-based copy and size-check
 * helpers, a version check, a null test and a dash separator.
 */
package dev.mark.share.files;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import dev.mark.share.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public abstract class FileSaveService extends IntentService {

    protected final String separator = "-";

    public FileSaveService(String name) {
        super(name);
    }

    /**
     * Called only while building the progress notification on API 26 and later. Creating a channel
     * whose id already exists updates its name and description instead of adding a second channel.
     */
    private void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        CharSequence name = getString(R.string.file_save_notification_content_title);
        String description = getString(R.string.file_save_notification_channel_description);
        NotificationChannel channel =
                new NotificationChannel("FileSaveIntentService.file_saving_progress_channel_id", name, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(description);
        notificationManager.createNotificationChannel(channel);
    }

    private Notification buildProgressNotification(String notificationText) {
        Notification.Builder notificationBuilder;
        // Before Oreo there is no channel, so importance comes from setPriority. From Oreo on, the
        // channel's IMPORTANCE_DEFAULT applies instead.
        if (isPreOreo()) {
            notificationBuilder =
                    new Notification.Builder(this)
                            .setSmallIcon(R.drawable.ic_save_white_24dp)
                            .setContentTitle(getString(R.string.file_save_notification_content_title))
                            .setContentText(notificationText)
                            .setOngoing(true)
                            .setPriority(Notification.PRIORITY_DEFAULT)
                            .setProgress(0, 0, true);
        } else {
            // The channel is registered each time before the builder that names its id.
            createNotificationChannel();
            notificationBuilder = new Notification.Builder(this, "FileSaveIntentService.file_saving_progress_channel_id")
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setContentTitle(getString(R.string.file_save_notification_content_title))
                    .setContentText(notificationText)
                    .setOngoing(true)
                    .setProgress(0, 0, true);
        }
        return notificationBuilder.build();
    }

    protected void copyContents(FileInputStream in, FileOutputStream out) throws IOException {
        FileChannel fileChannel = in.getChannel();
        FileChannel outputChannel = out.getChannel();
        // A single transferTo call of the full source size, which may copy fewer bytes; callers
        // can check with sizesMatch.
        fileChannel.transferTo(0, fileChannel.size(), outputChannel);
    }

    protected boolean sizesMatch(FileInputStream in, FileOutputStream out) throws IOException {
        FileChannel fileChannel = in.getChannel();
        FileChannel outputChannel = out.getChannel();
        // For example, an input of 2,048 bytes and an output of 2,048 bytes match, while 2,048
        // against 1,024 does not.
        return fileChannel.size() == outputChannel.size();
    }

    protected boolean isPreOreo() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    }

    protected void showSaveFailedNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification;
        if (isPreOreo()) {
            notification = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setContentTitle(getString(R.string.file_save_failed_notification_content_title))
                    .setContentText(getString(R.string.file_save_failed_notification_content_text))
                    .build();
        } else {
            // Uses the channel id that onCreate's progress notification registered on this API
            // level.
            notification = new Notification.Builder(this, "FileSaveIntentService.file_saving_progress_channel_id")
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setContentTitle(getString(R.string.file_save_failed_notification_content_title))
                    .setContentText(getString(R.string.file_save_failed_notification_content_text))
                    .build();
        }
        // Id 2 differs from the foreground id 1 and the storage warning's id 3. A new failure
        // notice replaces the previous one but leaves the others in place.
        notificationManager.notify(2, notification);
    }

    protected void showInsufficientStorageNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification;
        if (isPreOreo()) {
            notification = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setContentTitle(getString(R.string.file_save_failed_notification_content_title))
                    .setContentText(getString(R.string.insufficient_storage_space_available))
                    .build();
        } else {
            notification = new Notification.Builder(this, "FileSaveIntentService.file_saving_progress_channel_id")
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setContentTitle(getString(R.string.file_save_failed_notification_content_title))
                    .setContentText(getString(R.string.insufficient_storage_space_available))
                    .build();
        }
        // Id 3, so repeated low-storage warnings replace each other without touching the failure
        // or progress notifications.
        notificationManager.notify(3, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Calls startForeground as soon as the service is created, with null text, so the
        // notification shows the title and an indeterminate bar.
        startForeground(1, buildProgressNotification(null));
    }

    protected boolean isNull(Object o) {
        return o == null;
    }
}
