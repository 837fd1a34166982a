/*
 * Builds content-scheme URIs under the media provider's authority with a given path, for the
 * package's URI holders.
 */
package dev.mark.share.database;

import android.content.ContentResolver;
import android.net.Uri;

public final class MediaUriBuilder {
    static Uri.Builder createBuilder(final String path){
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority("dev.mark.share.database.WhatsAppMediaRecordsContentProvider").path(path);
    }
}
