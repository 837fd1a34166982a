/*
 * Builds the file synchronizers for the status folders: seven for images and seven for videos, one
 * per StatusDirectories path, in the same order in both lists. All image synchronizers share the
 * one MediaRecordDao passed in, and all video synchronizers share the one VideoRecordDao. Each
 * synchronizer gets its own filter and mapper instance. Images use WhatsAppFileMapper and videos
 * use MediaFileMapper.
 */
package dev.mark.share.utilities.database;

import dev.mark.share.database.MediaFileMapper;
import dev.mark.share.database.MediaRecordDao;
import dev.mark.share.database.VideoRecordDao;
import dev.mark.share.database.WhatsAppFileMapper;
import dev.mark.share.monitoring.ImageFilesSynchronizer;
import dev.mark.share.monitoring.VideoFilesSynchronizer;
import dev.mark.share.utilities.media.MediaFileFilter;
import dev.mark.share.utilities.media.StatusDirectories;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class MediaFileMonitorFactory {
   private final String tag = "DatabaseAdditionsUtils";

    /**
     * Each image filter pattern is an alternation of lowercase jpg, jpeg, png, bmp and webp names;
     * each alternative needs at least one character before the dot.
     */
    public final List<ImageFilesSynchronizer> createImageMonitors(MediaRecordDao imageWhatsAppFileDao) {
        // The list follows the order of the additions: whatsAppStatusesDir,
        // whatsAppAndroidStatusesDir, businessStatusesDir, businessAndroidStatusesDir,
        // gbWhatsAppStatusesDir, dualAppWhatsAppStatusesDir, then dualAppBusinessStatusesDir.
        List<ImageFilesSynchronizer> imageMonitors = new ArrayList<>();
        // new File only builds a path object, so a missing directory does not fail here.
        imageMonitors.add( new ImageFilesSynchronizer(
                imageWhatsAppFileDao,
                new File(StatusDirectories.whatsAppStatusesDir),
                new MediaFileFilter(".+\\.jpg|.+\\.jpeg|.+\\.png|.+\\.bmp|.+\\.webp"),
                new WhatsAppFileMapper()
        ));
        imageMonitors.add( new ImageFilesSynchronizer(
                imageWhatsAppFileDao,
                new File(StatusDirectories.whatsAppAndroidStatusesDir),
                new MediaFileFilter(".+\\.jpg|.+\\.jpeg|.+\\.png|.+\\.bmp|.+\\.webp"),
                new WhatsAppFileMapper()
        ));
        imageMonitors.add( new ImageFilesSynchronizer(
                imageWhatsAppFileDao,
                new File(StatusDirectories.businessStatusesDir),
                new MediaFileFilter(".+\\.jpg|.+\\.jpeg|.+\\.png|.+\\.bmp|.+\\.webp"),
                new WhatsAppFileMapper()
        ));
        imageMonitors.add( new ImageFilesSynchronizer(
                imageWhatsAppFileDao,
                new File(StatusDirectories.businessAndroidStatusesDir),
                new MediaFileFilter(".+\\.jpg|.+\\.jpeg|.+\\.png|.+\\.bmp|.+\\.webp"),
                new WhatsAppFileMapper()
        ));
        imageMonitors.add( new ImageFilesSynchronizer(
                imageWhatsAppFileDao,
                new File(StatusDirectories.gbWhatsAppStatusesDir),
                new MediaFileFilter(".+\\.jpg|.+\\.jpeg|.+\\.png|.+\\.bmp|.+\\.webp"),
                new WhatsAppFileMapper()
        ));
        imageMonitors.add( new ImageFilesSynchronizer(
                imageWhatsAppFileDao,
                new File(StatusDirectories.dualAppWhatsAppStatusesDir),
                new MediaFileFilter(".+\\.jpg|.+\\.jpeg|.+\\.png|.+\\.bmp|.+\\.webp"),
                new WhatsAppFileMapper()
        ));
        imageMonitors.add( new ImageFilesSynchronizer(
                imageWhatsAppFileDao,
                new File(StatusDirectories.dualAppBusinessStatusesDir),
                new MediaFileFilter(".+\\.jpg|.+\\.jpeg|.+\\.png|.+\\.bmp|.+\\.webp"),
                new WhatsAppFileMapper()
        ));
        // A new mutable ArrayList is returned on each call, so a caller that changes it does not
        // affect later calls.
        return imageMonitors;
    }

    /**
     * Uses the same seven directories as createImageMonitors, matched against lowercase mp4, 3gp,
     * mkv and webm names.
     */
    public final List<VideoFilesSynchronizer> createVideoMonitors(VideoRecordDao videoWhatsAppFileDao) {
        List<VideoFilesSynchronizer> videoMonitors = new ArrayList<>();
        // The directory order here matches createImageMonitors entry for entry, so the i-th image
        // synchronizer and the i-th video synchronizer watch the same folder.
        videoMonitors.add( new VideoFilesSynchronizer(
                videoWhatsAppFileDao,
                new File(StatusDirectories.whatsAppStatusesDir),
                new MediaFileFilter(".+\\.mp4|.+\\.3gp|.+\\.mkv|.+\\.webm"),
                new MediaFileMapper()
        ));
        videoMonitors.add( new VideoFilesSynchronizer(
                videoWhatsAppFileDao,
                new File(StatusDirectories.whatsAppAndroidStatusesDir),
                new MediaFileFilter(".+\\.mp4|.+\\.3gp|.+\\.mkv|.+\\.webm"),
                new MediaFileMapper()
        ));
        videoMonitors.add( new VideoFilesSynchronizer(
                videoWhatsAppFileDao,
                new File(StatusDirectories.businessStatusesDir),
                new MediaFileFilter(".+\\.mp4|.+\\.3gp|.+\\.mkv|.+\\.webm"),
                new MediaFileMapper()
        ));
        videoMonitors.add( new VideoFilesSynchronizer(
                videoWhatsAppFileDao,
                new File(StatusDirectories.businessAndroidStatusesDir),
                new MediaFileFilter(".+\\.mp4|.+\\.3gp|.+\\.mkv|.+\\.webm"),
                new MediaFileMapper()
        ));
        videoMonitors.add( new VideoFilesSynchronizer(
                videoWhatsAppFileDao,
                new File(StatusDirectories.gbWhatsAppStatusesDir),
                new MediaFileFilter(".+\\.mp4|.+\\.3gp|.+\\.mkv|.+\\.webm"),
                new MediaFileMapper()
        ));
        videoMonitors.add( new VideoFilesSynchronizer(
                videoWhatsAppFileDao,
                new File(StatusDirectories.dualAppWhatsAppStatusesDir),
                new MediaFileFilter(".+\\.mp4|.+\\.3gp|.+\\.mkv|.+\\.webm"),
                new MediaFileMapper()
        ));
        videoMonitors.add(new VideoFilesSynchronizer(
                videoWhatsAppFileDao,
                new File(StatusDirectories.dualAppBusinessStatusesDir),
                new MediaFileFilter(".+\\.mp4|.+\\.3gp|.+\\.mkv|.+\\.webm"),
                new MediaFileMapper()
        ));
        // Holds seven entries, one per directory, in a new list on each call.
        return videoMonitors;
    }
}
