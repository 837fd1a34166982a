/*
 * Gives the save settings for one media category. These are a fixed folder for images or videos,
 * plus an optional move destination and moved-folder name read from shared preferences. Each
 * method branches on the category chosen at construction, uses separate preference keys for images
 * and videos, and throws a RuntimeException for any other category.
 */
package dev.mark.share.files;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

public final class FileCategorySettings {

    private final MediaCategory category;
    private final File picturesDir;
    private final File videosDir;
    private final SharedPreferences preferences;

    public FileCategorySettings(Context context, MediaCategory category) {
        // Images use the public Pictures directory, while videos use a folder named "Videos"
        // directly under the external storage root, not the public Movies directory.
        picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        videosDir = new File(Environment.getExternalStorageDirectory(), "Videos");
        this.category = category;
        // Every key in this class is read from or removed from this single private preferences
        // file.
        preferences = context.getSharedPreferences("dev.mark.share.ui.settings.SettingsActivity.shared_preference", Context.MODE_PRIVATE);
    }

    /**
     * Clears both the destination path and the folder name for this category together. Because
     * apply updates the in-memory values at once, getMoveToPath and hasMoveDestination see the
     * removal immediately.
     */
    void clearMoveSettings() {
        if (category.equals(MediaCategory.IMAGES)) {
            preferences.edit()
                    .remove("dev.mark.share.ui.settings.SaveFilesSettingsActivity.move_images_to")
                    .remove("dev.mark.share.ui.settings.SaveFilesSettingsActivity.moved_images_directory_name")
                    .apply();
        } else if (category.equals(MediaCategory.VIDEOS)) {
            preferences.edit()
                    .remove("dev.mark.share.ui.settings.SaveFilesSettingsActivity.move_videos_to")
                    .remove("dev.mark.share.ui.settings.SaveFilesSettingsActivity.moved_videos_directory_name")
                    .apply();
        } else {
            throw new RuntimeException("Unknown file type identifier");
        }
    }

    public String getMoveToPath() {
        if (category.equals(MediaCategory.IMAGES)) {
            // Returns null when no destination has been stored for images.
            return preferences.getString("dev.mark.share.ui.settings.SaveFilesSettingsActivity.move_images_to", null);
        } else if (category.equals(MediaCategory.VIDEOS)) {
            return preferences.getString("dev.mark.share.ui.settings.SaveFilesSettingsActivity.move_videos_to", null);
        }
        throw new RuntimeException("Unknown file type identifier");
    }

    public String getMovedDirectoryName() {
        if (category.equals(MediaCategory.IMAGES)) {
            return preferences.getString("dev.mark.share.ui.settings.SaveFilesSettingsActivity.moved_images_directory_name", null);
        } else if (category.equals(MediaCategory.VIDEOS)) {
            return preferences.getString("dev.mark.share.ui.settings.SaveFilesSettingsActivity.moved_videos_directory_name", null);
        }
        throw new RuntimeException("Unknown file type identifier");
    }

    public String getDirectoryName() {
        if (category.equals(MediaCategory.IMAGES)) {
            return picturesDir.getName();
        } else if (category.equals(MediaCategory.VIDEOS)) {
            return videosDir.getName();
        }
        throw new RuntimeException("unknown file category identifier");
    }

    public String getDirectoryPath() {
        if (category.equals(MediaCategory.IMAGES)) {
            return picturesDir.getAbsolutePath();
        } else if (category.equals(MediaCategory.VIDEOS)) {
            return videosDir.getAbsolutePath();
        }
        throw new RuntimeException("unknown file category identifier");
    }

    public MediaCategory getCategory() {
        return category;
    }

    /**
     * True only when a move path is stored for this category, which matches getMoveToPath()
     * returning non-null; the key is read again rather than through that method.
     */
    public boolean hasMoveDestination() {
        if (category.equals(MediaCategory.IMAGES)) {
            return preferences.getString("dev.mark.share.ui.settings.SaveFilesSettingsActivity.move_images_to", null) != null;
        } else if (category.equals(MediaCategory.VIDEOS)) {
            return preferences.getString("dev.mark.share.ui.settings.SaveFilesSettingsActivity.move_videos_to", null) != null;
        }
        throw new RuntimeException("Unknown file type identifier");
    }

}
