/*
 * Provides the content URI for image records served by the media provider.
 */
package dev.mark.share.database;

import android.net.Uri;

public final class ImageUri {
    public static final Uri imagesUri = MediaUriBuilder.createBuilder("/status/images").build();
}
