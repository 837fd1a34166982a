/*
 * Provides the content URI for video records served by the media provider.
 */
package dev.mark.share.database;

import android.net.Uri;

public final class VideoUri {
    public static final Uri videosUri = MediaUriBuilder.createBuilder("/status/videos").build();
}
