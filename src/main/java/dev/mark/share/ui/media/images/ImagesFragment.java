/*
 * Sets up the images grid. The Glide request has no disk cache, crops to center, rounds corners
 * and uses a light grey placeholder. A SimpleCursorAdapter, starting with no cursor, binds rows
 * through MediaViewBinder, and a ListPreloader on scroll loads upcoming thumbnails.
 * ImageDataSetRefresh observes the view lifecycle and supplies the adapter's cursor. The host must
 * be a ViewMediaActivity that implements all the listener and callback interfaces cast below. A
 * non-empty selection is saved in onSaveInstanceState and restored at the end of onViewCreated.
 */
package dev.mark.share.ui.media.images;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.google.firebase.analytics.FirebaseAnalytics;

import dev.mark.share.R;
import dev.mark.share.ads.InterstitialAdLoader;
import dev.mark.share.database.MediaRecordDao;
import dev.mark.share.database.WhatsAppMediaRecordsDatabase;
import dev.mark.share.files.MediaCategory;
import dev.mark.share.ui.media.FilePathPreloadProvider;
import dev.mark.share.ui.media.MediaItemClickListener;
import dev.mark.share.ui.media.MediaViewBinder;
import dev.mark.share.ui.media.MultiChoiceModeListener;
import dev.mark.share.ui.media.ViewMediaActivity;
import dev.mark.share.utilities.AppLogger;
import dev.mark.share.utilities.SelectionStateHelper;

public final class ImagesFragment extends Fragment {

    private SimpleCursorAdapter cursorAdapter;
    private SelectionStateHelper selectionState;
    private MultiChoiceModeListener multiChoiceModeListener;

    private final String TAG = ImagesFragment.class.getSimpleName();

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.
                inflate(R.layout.fragment_view_image_based_media_images, container, false);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Both fields stay null until onViewCreated runs, so state saved before the view exists is
        // skipped.
        if (null != multiChoiceModeListener && null != selectionState) {
            AppLogger.logDebug(TAG, "multiChoiceModeListener was NOT null. Fragment hashcode: "
                    + hashCode());

            // An empty selection writes nothing to outState.
            if (multiChoiceModeListener.hasSelection()) {
                selectionState.
                        saveSelectionState(multiChoiceModeListener, outState);
            }
        }
    }

    @Override
    public void onViewCreated(
            final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final AbsListView gridView =
                view.findViewById(R.id.fragment_view_image_based_media_abslistview);

        final ProgressBar progressBar =
                view.findViewById(R.id.fragment_view_image_based_media_progress_bar);

        // The empty view shows whenever the adapter has no rows, including while its cursor is
        // null.
        gridView.setEmptyView(view.findViewById(R.id.fragment_view_image_based_media_textView_no_media));

        // Throws ClassCastException unless the host activity is a ViewMediaActivity.
        FirebaseAnalytics firebaseAnalytics = ((ViewMediaActivity) getActivity()).getAnalytics();

        final int THUMBNAIL_ROUNDED_CORNER_RADIUS =
                getResources().getInteger(R.integer.image_thumbnail_rounded_corner_radius);
        // CenterCrop runs before RoundedCorners, so the corners are rounded on the cropped
        // thumbnail. DiskCacheStrategy.NONE decodes each thumbnail from its file again instead of
        // caching it on disk.
        final RequestOptions requestOptions =
                new RequestOptions().
                        diskCacheStrategy(DiskCacheStrategy.NONE).
                        transform(new MultiTransformation<>(new CenterCrop(),
                                new RoundedCorners(THUMBNAIL_ROUNDED_CORNER_RADIUS))).
                        placeholder(new ColorDrawable(Color.LTGRAY));

        final RequestManager requestManager = Glide.with(this);
        final RequestBuilder<Drawable> requestBuilder = requestManager.asDrawable().apply(requestOptions);

        final ViewPreloadSizeProvider<String> preloader = new ViewPreloadSizeProvider<>();
        // The cursor is null at first. Mapping "file_path" to the root view makes setViewValue
        // receive the file_path column index and the FrameLayout. Flags 0 registers no content
        // observer, so new data arrives only through changeCursor.
        cursorAdapter = new SimpleCursorAdapter(
                getContext(),
                R.layout.fragment_view_images_thumbnails,
                null,
                new String[]{"file_path"},
                new int[]{R.id.fragment_view_images_thumbnails_layout_root_view},
                0);

        // Preload up to 9 thumbnails ahead of the scroll position.
        final FilePathPreloadProvider preloadProvider =
                new FilePathPreloadProvider(cursorAdapter, requestBuilder);
        // The same size provider is given to MediaViewBinder, which supplies the thumbnail view it
        // measures.
        final ListPreloader<String> scrollListener =
                new ListPreloader<>(requestManager, preloadProvider, preloader, 9);

        final MediaRecordDao mediaDao = WhatsAppMediaRecordsDatabase.
                companion.
                getDatabase(getContext()).mediaRecordDao();
        final ImageDataSetRefresh imageDataSetRefresh =
                new ImageDataSetRefresh(getContext(), cursorAdapter, mediaDao);

        // Attached to the view's lifecycle rather than the fragment's, so the observer follows
        // each view being created and destroyed.
        getViewLifecycleOwner().getLifecycle().addObserver(imageDataSetRefresh);
        InterstitialAdLoader interstitialAdLoader = ((ViewMediaActivity) getActivity()).
            getInterstitialController();

        // Set a multi-choice listener.
        multiChoiceModeListener = new MultiChoiceModeListener(
                MediaCategory.IMAGES,
                cursorAdapter,
                getContext(),
                (MultiChoiceModeListener.TaskExecutor) getActivity(),
                (MultiChoiceModeListener.PathsConsumer) getActivity(),
                (MultiChoiceModeListener.ItemActionListener) getActivity(),
                (MultiChoiceModeListener.OnFinishedListener) getActivity(),
                progressBar,
                firebaseAnalytics,
                imageDataSetRefresh,
                interstitialAdLoader);
        selectionState = new SelectionStateHelper();

        // The multi-choice listener also serves as the ItemSelectionChecker, so selected cells get
        // the overlay. NO_FOREGROUND leaves unselected image cells bare.
        MediaViewBinder viewBinder =
                new MediaViewBinder(requestBuilder, preloader, multiChoiceModeListener, MediaViewBinder.NO_FOREGROUND);

        cursorAdapter.setViewBinder(viewBinder);
        gridView.setAdapter(cursorAdapter);

        gridView.setOnScrollListener(scrollListener);
        gridView.setOnItemClickListener(new MediaItemClickListener((MediaItemClickListener.OpenMediaCallback) getActivity(),firebaseAnalytics,interstitialAdLoader));
        gridView.setMultiChoiceModeListener(multiChoiceModeListener);

        // Restored only after the multi-choice listener and adapter are attached to the grid.
        if (isBundlePresent(savedInstanceState)) {
            selectionState.
                    restoreSelectionState(multiChoiceModeListener, savedInstanceState);
        }
    }

    private boolean isBundlePresent(final Bundle bundle) {
        return bundle != null;
    }
}
