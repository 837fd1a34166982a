package dev.mark.share.database;

import android.net.Uri;

import java.io.File;

/**
 * Picks the table URI from the file extension.
 */
public final class MediaUriResolver {
    public static Uri resolveUri(final File file){
        final String absolutePath = file.getAbsolutePath();
        // The match covers the whole path and is case-sensitive, so "a.JPG" reaches the throw
        // below.
        if(absolutePath.matches(".+\\.jpg|.+\\.jpeg|.+\\.png|.+\\.bmp|.+\\.webp")){
            return ImageUri.imagesUri;
        }else if(absolutePath.matches(".+\\.mp4|.+\\.3gp|.+\\.mkv|.+\\.webm")){
            return VideoUri.videosUri;
        }
        throw new IllegalArgumentException("Unsupported file extension");
    }
}
