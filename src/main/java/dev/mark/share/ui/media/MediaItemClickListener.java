/*
 * Opens a tapped media item in a viewer, or offers a Play Store search when no app can open it.
 * onItemClick reads the file path from the row's cursor and wraps the file in a FileProvider
 * content URI inside an ACTION_VIEW intent. It then opens the item right away, or hands that step
 * to the InterstitialAdLoader while an ad is still loading. openMedia either passes the intent and
 * the item's category to OpenMediaCallback and logs an analytics event, or shows a toast and a
 * snackbar. The column index and the snackbar are created on first use and reused on later taps.
 */
package dev.mark.share.ui.media;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import dev.mark.share.R;
import dev.mark.share.ads.InterstitialAdLoader;
import dev.mark.share.files.MediaCategory;

import java.io.File;

public class MediaItemClickListener implements AdapterView.OnItemClickListener {

    /**
     * Index of the "file_path" column. It is valid only once filePathIndexResolved is true, and it
     * is reused on the assumption that every later cursor has the same column layout.
     */
    private int filePathColumnIndex;
    private boolean filePathIndexResolved;
    /**
     * Built on the first failed open, with the parent view of that tap, and kept for later
     * failures.
     */
    private Snackbar snackbar;
    private String playStoreActionText;
    private final OpenMediaCallback openCallback;
    private final FirebaseAnalytics analytics;
    private final InterstitialAdLoader dispatcher;

    /**
     * Interface to abstract the implementation specific detail of opening a media item.
     */
    public interface OpenMediaCallback {

        /**
         * Invoked as when the media category of the media item is determined.
         *
         * @param category The {@link MediaCategory} of the item to open.
         * @param intent   The intent to start the item in an appropriate media category activity.
         */
        void openWith(final MediaCategory category, final Intent intent);
    }

    public MediaItemClickListener(OpenMediaCallback openMediaCallback,
                                  FirebaseAnalytics analytics,
                                  final InterstitialAdLoader dispatcher) {
        this.openCallback = openMediaCallback;
        this.analytics = analytics;
        this.dispatcher = dispatcher;
    }

    @Override
    public void onItemClick(
            final AdapterView<?> parent, final View view, final int position, final long rowId) {

        // For a cursor-backed adapter the item is the shared Cursor, already moved to the tapped
        // row, so reads must happen before anything else moves it.
        final Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        final String filePath = getFilePath(cursor);
        // Example: "/media/IMG_1.JPG" gives "jpg", which later becomes the Play Store search
        // query.
        final String fileExtension = getFileExtension(filePath);

        // Context for calling getApplicationContext() while displaying a Toast.
        final Context context = parent.getContext();
        // The authority must match a FileProvider declared by the app. A file outside that
        // provider's configured roots makes getUriForFile throw.
        final Uri mediaUri =
                FileProvider.getUriForFile(context, "dev.mark.share.FileProvider", new File(filePath));

        // setFlags replaces any existing flags with the read grant, which lets the receiving app
        // open the content URI.
        final Intent mediaViewIntent = new Intent(Intent.ACTION_VIEW)
                .setData(mediaUri).setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The lambda captures this tap's path, intent and extension, so a deferred run still opens
        // the tapped item even if the cursor has moved by then.
        Runnable openIntent = () -> openMedia(mediaViewIntent,context,filePath,parent,fileExtension);

        // Wait for a loading interstitial ad before dispatching the intent
        if(dispatcher.checkAdLoading()){
            dispatcher.showWhenReady(openIntent);
        }else{
            openIntent.run();
        }
    }

    /**
     * Both patterns must match the whole path: "a.mp4" is a video, but "a.mp4.tmp" matches
     * neither.
     */
    private MediaCategory getCategory(final String filePath) {
        // The whole path must match, case ignored, so "a.PNG" is an image. Other extensions end in
        // the Error below.
        if (filePath.matches("(?i).+\\.jpg|.+\\.jpeg|.+\\.png|.+\\.bmp|.+\\.webp")) {
            return MediaCategory.IMAGES;
        } else if (filePath.matches("(?i).+\\.mp4|.+\\.3gp|.+\\.mkv|.+\\.webm")) {
            return MediaCategory.VIDEOS;
        } else {
            throw new Error("Unable to identify the media category");
        }
    }

    /**
     * The application context is used so the toast does not depend on the view's context.
     */
    private void showUnableToDisplayToast(final Context context) {
        Toast.makeText(context.getApplicationContext(), context.getString(R.string.
                fragment_view_image_based_media_on_click_unable_to_display_media), Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Everything after the last dot is kept, lower-cased. With no dot, lastIndexOf gives -1, so
     * the whole path is returned, e.g. "Clip" gives "clip".
     */
    private String getFileExtension(final String filePath) {
        return filePath.substring(filePath.lastIndexOf('.') + 1).toLowerCase();
    }

    private String getFilePath(final Cursor cursor) {
        return cursor.getString(getFilePathColumnIndex(cursor));
    }

    private int getFilePathColumnIndex(final Cursor cursor) {
        if (!filePathIndexResolved) {
            filePathColumnIndex = cursor.getColumnIndexOrThrow("file_path");
            filePathIndexResolved = true;
        }
        return filePathColumnIndex;
    }

    /**
     * resolveActivity returns null when no installed activity handles the intent.
     */
    private boolean canResolveIntent(final Intent intent, final Context context) {
        return null != intent.resolveActivity(context.getPackageManager());
    }

    private class PlayStoreSearchClickListener implements View.OnClickListener {

        private final String searchQuery;

        PlayStoreSearchClickListener(final String fileExtension) {
            this.searchQuery = fileExtension;
        }

        @Override
        public void onClick(final View view) {
            final Context context = view.getContext();
            // The app search URI is tried first and the web URI second. If neither resolves, the
            // click does nothing.
            final Intent playStoreAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.
                    getString(R.string.playstore_app_search_query_uri) + searchQuery));
            final Intent playStoreWebIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.
                    getString(R.string.playstore_web_search_query_uri) + searchQuery));

            if (canResolveIntent(playStoreAppIntent, context)) {
                context.startActivity(playStoreAppIntent);
            } else if (canResolveIntent(playStoreWebIntent, context)) {
                context.startActivity(playStoreWebIntent);
            }
        }
    }

    /**
     * Runs either straight from onItemClick or later from the ad loader, always with values
     * captured at tap time.
     */
    private void openMedia(Intent mediaViewIntent,
                           Context context,
                           String filePath,
                           AdapterView<?> parent,
                           String fileExtension){
        if (canResolveIntent(mediaViewIntent, context)) {
            // The category is computed only after an app is found, so an unknown extension throws
            // only when some app can open the file.
            final MediaCategory category = getCategory(filePath);
            openCallback.openWith(category,mediaViewIntent);
            logViewItemEvent(filePath);
        }else{
            showUnableToDisplayToast(context);

            if(null == snackbar) {
                final String snackbarText = context.getString(
                        R.string.on_media_click_listener_snackbar_find_an_app_suggestion_text);
                playStoreActionText = context.getString(
                        R.string.on_media_click_listener_snackbar_action_text_vist_playstore);
                snackbar = Snackbar.make(parent, snackbarText, Snackbar.LENGTH_LONG);
            }
            // The action is replaced on every failure, so the reused snackbar searches for the
            // latest file's extension.
            snackbar.setAction(playStoreActionText,
                    new PlayStoreSearchClickListener(fileExtension));
            snackbar.show();
        }
    }

    /**
     * Logs "view_item" with the category's lower-cased enum name, e.g. IMAGES gives "images". It
     * recomputes the category from the same path, so the result matches openMedia's.
     */
    private void logViewItemEvent(String filePath){
        MediaCategory mediaCategory = getCategory(filePath);
        Bundle bundle = new Bundle();
        bundle.putString("item_category",mediaCategory.name().toLowerCase());
        analytics.logEvent("view_item",bundle);
    }
}
