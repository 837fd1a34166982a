/*
 * Binds one cursor row to a grid cell that has a FrameLayout root. It loads the thumbnail through
 * Glide, shows the saved marker when "file_saved" is 1, and sets the cell's foreground from its
 * selection state. Child views are kept in a ViewHolder stored in the view's tag, so recycled
 * cells skip findViewById. Indexes for "file_saved" and _ID are resolved on first use and then
 * reused. Returning true tells SimpleCursorAdapter that binding is fully done here.
 */
package dev.mark.share.ui.media;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.util.ViewPreloadSizeProvider;

import dev.mark.share.R;

public final class MediaViewBinder implements SimpleCursorAdapter.ViewBinder {

    /**
     * Pass as foregroundDrawableResId to get no overlay on unselected cells. Any real resource id
     * differs from -1.
     */
    public static int NO_FOREGROUND = -1;
    private final RequestBuilder<Drawable> glideRequest;
    private final ViewPreloadSizeProvider<String> preloader;
    private int idColumnIndex;
    private int savedColumnIndex;
    private boolean savedIndexResolved;
    private boolean idIndexResolved;
    private ItemSelectionChecker selectionChecker;
    private final int foregroundResId;

    /**
     * @param requestBuilder          the request for glide to load and show the image.
     * @param sizeProvider            the {@link ViewPreloadSizeProvider} given each thumbnail view.
     * @param selectionChecker        checks the selection state.
     * @param foregroundDrawableResId the id of the drawable resource to load as an overlay.
     */
    public MediaViewBinder(
            final RequestBuilder<Drawable> requestBuilder,
            final ViewPreloadSizeProvider<String> sizeProvider,
            final ItemSelectionChecker selectionChecker,
            final int foregroundDrawableResId) {
        this.glideRequest = requestBuilder;
        this.preloader = sizeProvider;
        this.selectionChecker = selectionChecker;
        this.foregroundResId = foregroundDrawableResId;
    }

    private int getSavedColumnIndex(final Cursor cursor) {
        if (!savedIndexResolved) {
            savedColumnIndex = cursor.getColumnIndexOrThrow("file_saved");
            savedIndexResolved = true;
        }
        return savedColumnIndex;
    }

    private int getIdColumnIndex(final Cursor cursor) {
        if (!idIndexResolved) {
            idColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
            idIndexResolved = true;
        }
        return idColumnIndex;
    }

    private boolean hasForegroundRes() {
        return foregroundResId != NO_FOREGROUND;
    }

    @Override
    public boolean setViewValue(
            final View view, final Cursor cursor, final int columnIndex) {

        ViewHolder viewHolder;

        // A non-null tag is taken to be a ViewHolder, so nothing else may set this view's tag.
        if (hasViewHolder(view)) {
            viewHolder = (ViewHolder) view.getTag();
        } else {
            final ImageView thumbnailView = view.findViewById(
                    R.id.fragment_view_image_based_media_thumbnail_view);
            final ImageView savedIndicator = view.findViewById(
                    R.id.fragment_view_image_based_media_saved_file_indicator);
            viewHolder = new ViewHolder(thumbnailView, savedIndicator);
            view.setTag(viewHolder);
        }

        // Load into the ImageView the thumbnail BitMap associated with the file path.
        final String filePath = cursor.getString(columnIndex);
        glideRequest.load(filePath).into(viewHolder.thumbnailView);
        // Hands the thumbnail view to the size provider so preload requests use its measured size.
        preloader.setView(viewHolder.thumbnailView);

        // Only exactly 1 counts as saved; 0 or any other value hides the marker.
        final boolean isSaved = cursor.getInt(getSavedColumnIndex(cursor)) == 1;

        if (isSaved) {
            viewHolder.savedIndicator.setVisibility(View.VISIBLE);
        } else {
            // Both branches set visibility, because a recycled cell may still show the previous
            // row's marker.
            viewHolder.savedIndicator.setVisibility(View.GONE);
        }

        final long id = cursor.getLong(getIdColumnIndex(cursor));
        // The layout root bound by the adapter must be a FrameLayout, or this cast throws.
        final FrameLayout frameLayout = (FrameLayout) view;
        final Context context = frameLayout.getContext();
        // The selection overlay wins over foregroundResId, so selected cells never show the custom
        // drawable.
        if (selectionChecker.isSelected(id)) {
            frameLayout.setForeground(ContextCompat.getDrawable(context, R.drawable.item_selection_overlay_shape));

            if (hasForegroundRes()) {
                // Reset the gravity that centers the foreground resource of unselected views.
                frameLayout.setForegroundGravity(Gravity.FILL);
            }
        } else if (hasForegroundRes()) {
            // Important: Add the foreground resource only when the view is not selected.
            frameLayout.setForeground(ContextCompat.getDrawable(context, foregroundResId));
            frameLayout.setForegroundGravity(Gravity.CENTER);
        } else {
            // Clears any overlay left on a recycled cell from an earlier selected row.
            frameLayout.setForeground(null);
        }
        return true;
    }

    private boolean hasViewHolder(final View view) {
        return null != view.getTag();
    }

    /**
     * Holds the two child views found once per inflated cell.
     */
    private class ViewHolder {

        private final ImageView thumbnailView;
        private final ImageView savedIndicator;

        private ViewHolder(final ImageView thumbnailView, final ImageView savedIndicator) {
            this.thumbnailView = thumbnailView;
            this.savedIndicator = savedIndicator;
        }
    }
}
