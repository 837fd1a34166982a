package dev.mark.share.ui.media;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.widget.SimpleCursorAdapter;

import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;

import java.util.Collections;
import java.util.List;

/**
 * Provide a list of file paths which have to be preloaded by Glide.
 */
public class FilePathPreloadProvider implements ListPreloader.PreloadModelProvider<String> {

    private final SimpleCursorAdapter cursorAdapter;
    private final RequestBuilder<Drawable> requestBuilder;

    private int filePathColumnIndex;

    // Flag to resolve the column index of the file path column. Avoids
    // re-reading the column index every time the a Cursor is read from.
    private boolean filePathIndexResolved;

    public FilePathPreloadProvider(
            final SimpleCursorAdapter adapter, final RequestBuilder<Drawable> requestBuilder) {
        this.cursorAdapter = adapter;
        this.requestBuilder = requestBuilder;
    }

    /**
     * Resolved once from the first cursor and reused, so all later cursors must share the same
     * column layout. getColumnIndexOrThrow throws if "file_path" is missing.
     */
    private int getFilePathColumnIndex(final Cursor cursor) {
        if (!filePathIndexResolved) {
            filePathColumnIndex = cursor.getColumnIndexOrThrow("file_path");
            filePathIndexResolved = true;
        }
        return filePathColumnIndex;
    }

    @Override
    public List<String> getPreloadItems(final int i) {
        final Cursor cursor = (Cursor) cursorAdapter.getItem(i);

        // A null cursor gives an empty list, so nothing is preloaded for that position.
        if (!hasCursor(cursor)) {
            return Collections.emptyList();
        }
        final int columnIndex = getFilePathColumnIndex(cursor);
        // One model per position: the file path, which getPreloadRequestBuilder passes to load.
        return Collections.singletonList(cursor.getString(columnIndex));
    }

    @Override
    public RequestBuilder getPreloadRequestBuilder(String model) {
        return requestBuilder.load(model);
    }

    private boolean hasCursor(final Cursor cursor) {
        return null != cursor;
    }
}
