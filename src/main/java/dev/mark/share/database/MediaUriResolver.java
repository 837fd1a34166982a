package dev.mark.share.database;

import android.net.Uri;

import java.io.File;

/**
 * Picks the table URI from the file extension.
 */
public final class MediaUriResolver {
    public static Uri resolveUri(final File file){
        final String absolutePath = file.getAbsolutePath();
        // The match covers the whole path, case ignored, so "a.JPG" is an image.
        if(absolutePath.matches("(?i).+\\.jpg|.+\\.jpeg|.+\\.png|.+\\.bmp|.+\\.webp")){
            return ImageUri.imagesUri;
        }else if(absolutePath.matches("(?i).+\\.mp4|.+\\.3gp|.+\\.mkv|.+\\.webm")){
            return VideoUri.videosUri;
        }
        throw new IllegalArgumentException("Unsupported file extension");
    }
}
