/*
 * Shows the saved video records as a grid of rounded thumbnails, backed by a cursor adapter that
 * starts empty and is filled by a VideoDataSetRefresh tied to the view lifecycle. Thumbnails load
 * through Glide with a scroll preloader. The MultiChoiceModeListener handles multi-selection; its
 * selection is saved into the instance state and restored when the view is recreated. The host
 * activity must be a ViewMediaActivity that also implements the MultiChoiceModeListener and
 * MediaItemClickListener callback interfaces, since onViewCreated casts it to each of them.
 */
package dev.mark.share.ui.media.videos;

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
import dev.mark.share.database.VideoRecordDao;
import dev.mark.share.database.WhatsAppMediaRecordsDatabase;
import dev.mark.share.files.MediaCategory;
import dev.mark.share.ui.media.FilePathPreloadProvider;
import dev.mark.share.ui.media.MediaItemClickListener;
import dev.mark.share.ui.media.MediaViewBinder;
import dev.mark.share.ui.media.MultiChoiceModeListener;
import dev.mark.share.ui.media.ViewMediaActivity;
import dev.mark.share.utilities.AppLogger;
import dev.mark.share.utilities.SelectionStateHelper;

public final class VideoListFragment extends Fragment{

    private final String TAG;
    private MultiChoiceModeListener choiceListener;
    private SelectionStateHelper selectionState;
    private SimpleCursorAdapter adapter;

    public VideoListFragment() {
        TAG = VideoListFragment.class.getSimpleName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_view_image_based_media_videos, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both fields are set only in onViewCreated, so they are null if state is saved before any
        // view was created; nothing is stored when no item is selected.
        if (choiceListener != null && selectionState != null){
            AppLogger.logDebug(TAG, "multiChoiceModeListener was NOT null. Fragment hashcode: " + hashCode());
            if (choiceListener.hasSelection())
                selectionState.saveSelectionState(choiceListener, outState);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AbsListView gridView = view.findViewById(R.id.fragment_view_image_based_media_abslistview);
        ProgressBar progressBar = view.findViewById(R.id.fragment_view_image_based_media_progress_bar);
        gridView.setEmptyView(view.findViewById(R.id.fragment_view_image_based_media_textView_no_media));
        // The cast fails with ClassCastException if the fragment is hosted by any other activity.
        FirebaseAnalytics analytics = ((ViewMediaActivity) getActivity()).getAnalytics();

        int roundedCorner = getResources().getInteger(R.integer.video_thumbnail_rounded_corner_radius);
        // Thumbnails are never written to Glide's disk cache. The frame is center-cropped first
        // and then rounded, so the corners follow the cropped bounds, and a light gray placeholder
        // shows until it loads.
        RequestOptions requestOptions = new RequestOptions().
                diskCacheStrategy(DiskCacheStrategy.NONE).
                transform(new MultiTransformation<>(new CenterCrop(), new RoundedCorners(roundedCorner))).
                placeholder(new ColorDrawable(Color.LTGRAY));
        RequestManager requestManager = Glide.with(this);
        RequestBuilder<Drawable> requestBuilder = requestManager.asDrawable().apply(requestOptions);
        // The preloader takes its request size from this provider, which has no size until a view
        // is handed to it; the same instance goes to MediaViewBinder.
        ViewPreloadSizeProvider preloadSizeProvider = new ViewPreloadSizeProvider<>();

        final String[] PROJECTION = {"file_path"};
        final int[] TO = {R.id.fragment_view_videos_thumbnails_layout_root_view};
        // The adapter starts with a null cursor, so the grid shows the empty view until
        // VideoDataSetRefresh swaps a cursor in; flags 0 means no auto-requery and no content
        // observer.
        adapter = new SimpleCursorAdapter(
                getContext(),
                R.layout.fragment_view_videos_thumbnails,
                null, PROJECTION, TO,
                0);
        FilePathPreloadProvider preloadModelProvider = new FilePathPreloadProvider(adapter, requestBuilder);
        // Preloads thumbnails for up to 4 items beyond those visible as the grid scrolls.
        ListPreloader listPreloader = new ListPreloader<>(requestManager, preloadModelProvider, preloadSizeProvider, 4);
        VideoRecordDao videoRecordDao = WhatsAppMediaRecordsDatabase.companion.getDatabase(getContext()).videoRecordDao();
        // A new refresher with its own worker thread is made for each created view, and it is
        // registered with the view lifecycle rather than the fragment's.
        VideoDataSetRefresh refreshData = new VideoDataSetRefresh(getContext(), adapter, videoRecordDao);
        getViewLifecycleOwner().getLifecycle().addObserver(refreshData);
        InterstitialAdLoader interstitialAdLoader = ((ViewMediaActivity) getActivity()).getInterstitialController();

        // Throws ClassCastException unless the activity implements all four callback interfaces;
        // the listener receives this grid's adapter and refresher.
        choiceListener =
                new MultiChoiceModeListener(
                        MediaCategory.VIDEOS,
                        adapter, getContext(),
                        (MultiChoiceModeListener.TaskExecutor) getActivity(),
                        (MultiChoiceModeListener.PathsConsumer) getActivity(),
                        (MultiChoiceModeListener.ItemActionListener) getActivity(),
                        (MultiChoiceModeListener.OnFinishedListener) getActivity(),
                        progressBar,
                        analytics,
                        refreshData,
                        interstitialAdLoader
                );

        selectionState = new SelectionStateHelper();

        MediaViewBinder mediaViewBinder = new MediaViewBinder(
                requestBuilder,
                preloadSizeProvider, choiceListener,
                R.drawable.ic_play_circle_filled_white_48dp);

        adapter.setViewBinder(mediaViewBinder);

        gridView.setAdapter(adapter);
        gridView.setOnScrollListener(listPreloader);

        MediaItemClickListener.OpenMediaCallback mediaCallback =
                ((MediaItemClickListener.OpenMediaCallback) getActivity());

        gridView.setOnItemClickListener(new MediaItemClickListener(mediaCallback, analytics, interstitialAdLoader));
        gridView.setMultiChoiceModeListener(choiceListener);
        // Selection is restored only after the adapter and the choice listener are wired to the
        // grid.
        if (hasSavedState(savedInstanceState))
            selectionState.restoreSelectionState(choiceListener, savedInstanceState);
    }

    private boolean hasSavedState(Bundle state) {
        return state != null;
    }

}
