/*
 * Drives the contextual action mode of a media list. It records the file path of each checked row
 * by row id, keeps the title and the join item in step with the count, and turns menu picks into
 * background work. Forward, share, save, save-to and join each wrap their work in a Runnable that
 * the action gate runs at once or after its loading ad. The work then reaches the injected
 * executor as ShareFilesTask, SaveFilesTask, DeliverPathsTask or VideoJoiner, and each of these
 * holds the selection array it was given. Results reach the UI through main-looper handlers, the
 * refresh timer and mediaView.refreshData. Share events go to Firebase Analytics either directly
 * or through the static broadcast receiver.
 */
package dev.mark.share.ui.media;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.LongSparseArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.firebase.analytics.FirebaseAnalytics;

import dev.mark.share.R;
import dev.mark.share.ads.InterstitialAdLoader;
import dev.mark.share.database.ImageUri;
import dev.mark.share.database.VideoUri;
import dev.mark.share.files.FileCategorySettings;
import dev.mark.share.files.FileSaveCustomLocationIntentService;
import dev.mark.share.files.FileSaveDefaultLocationIntentService;
import dev.mark.share.files.MediaCategory;
import dev.mark.share.utilities.ToastMessage;
import dev.mark.share.utilities.media.MediaFileManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mp4parser.Container;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.tracks.AppendTrack;

public final class MultiChoiceModeListener implements AbsListView.MultiChoiceModeListener, ItemSelectionChecker
{
    public interface ItemActionListener
    {
        void onItemActionDone(int actionId);
    }

    public interface PathsConsumer
    {
        void onPathsReady(String[] paths);
    }

    public interface TaskExecutor
    {
        void execute(Runnable task);
    }

    public interface OnFinishedListener
    {
        void onFinished();
    }

    private final ItemActionListener actionListener;
    private final Context context;
    private final FirebaseAnalytics analytics;
    private final MediaLifecycleObserver mediaView;
    private final MediaCategory mediaType;
    private final NumberFormat numberFormat;
    private final PathsConsumer pathsConsumer;
    private final ProgressBar progressBar;
    private final SharedPreferences preferences;
    /**
     * Preference key that marks the save-to hint as shown, so saveToCustomLocation shows that
     * toast only while the flag is still false.
     */
    private final String storageTipShownKey;
    private final String tag;
    private final TaskExecutor executor;
    /**
     * Decides per menu pick whether the action runs now or is handed to showWhenReady while an ad
     * is still loading.
     */
    private final InterstitialAdLoader actionGate;
    /**
     * Built for mediaType in the constructor; saveFiles and SaveFilesTask use it to choose between
     * a custom document-tree destination and the default directory.
     */
    private final FileCategorySettings saveLocations;
    private final OnFinishedListener finishListener;
    /**
     * Source of the cursor rows read by getFilePath; notified on every selection change so the
     * rows rebind.
     */
    private final SimpleCursorAdapter adapter;

    /**
     * Started by each SaveFilesTask run; it calls mediaView.refreshData once, four seconds later,
     * and its one-second ticks do nothing.
     */
    private CountDownTimer refreshTimer;
    /**
     * Maps list row id to file path for checked rows only. onDestroyActionMode replaces it instead
     * of clearing it, so an array already handed to a task is not emptied.
     */
    private LongSparseArray<String> selectedPaths;
    /**
     * Last count shown as the title, kept so onCreateActionMode can reapply it; null when the mode
     * has ended.
     */
    private String title;
    /**
     * Column index of "file_path", looked up on the first getFilePath call and reused while
     * columnIndexCached is true, which assumes every cursor from the adapter has the same column
     * layout.
     */
    private int filePathColumn;
    private boolean columnIndexCached;

    public MultiChoiceModeListener(MediaCategory mediaType,
                            SimpleCursorAdapter adapter,
                            Context context,
                            TaskExecutor executor,
                            PathsConsumer pathsConsumer,
                            ItemActionListener actionListener,
                            OnFinishedListener finishListener,
                            ProgressBar progressBar,
                            FirebaseAnalytics analytics,
                            MediaLifecycleObserver mediaView,
                            InterstitialAdLoader actionGate)
    {
        storageTipShownKey = "dev.mark.share.ui.media.MultiChoiceModeListener.storage_access_framework_tip_shown";
        numberFormat = NumberFormat.getNumberInstance();
        selectedPaths = new LongSparseArray<>();
        tag = MultiChoiceModeListener.class.getSimpleName();
        // Reloads the media list shortly after a save has been started
        refreshTimer = new CountDownTimer(TimeUnit.SECONDS.toMillis(4), TimeUnit.SECONDS.toMillis(1))
        {
            // Only the final callback matters; the timer is used as a delay, not for progress.
            @Override
            public void onTick(long millisUntilFinished)
            {

            }

            @Override
            public void onFinish()
            {
                mediaView.refreshData();
            }
        };
        this.mediaType = mediaType;
        this.adapter = adapter;
        this.context = context;
        this.executor = executor;
        this.pathsConsumer = pathsConsumer;
        this.actionListener = actionListener;
        this.finishListener = finishListener;
        this.progressBar = progressBar;
        this.analytics = analytics;
        this.mediaView = mediaView;
        this.actionGate = actionGate;
        saveLocations = new FileCategorySettings(context, mediaType);
        // Opened by a fixed file name; holds the one-time tip flags read and written in
        // saveToCustomLocation and onCreateActionMode.
        preferences = context.getSharedPreferences("dev.mark.share.ui.settings.SettingsActivity.shared_preference", Context.MODE_PRIVATE);
    }

    /**
     * Shows the storage hint on first use only, then lets DeliverPathsTask hand the selected paths
     * to pathsConsumer on the executor. Unlike the other actions, it does not finish the action
     * mode.
     */
    private void saveToCustomLocation(int actionId)
    {
        if (!preferences.getBoolean(storageTipShownKey, false))
        {
            String storageHint = context.getString(R.string.storage_access_framework_show_storage_hint);
            Toast.makeText(context.getApplicationContext(), storageHint, Toast.LENGTH_LONG).show();
            preferences.edit().putBoolean(storageTipShownKey, true).apply();
        }

        executor.execute(new DeliverPathsTask(selectedPaths, pathsConsumer));
        actionListener.onItemActionDone(actionId);
    }

    /**
     * Queues the join only when canJoin passes. The task is built before actionMode.finish(), and
     * it keeps its own reference to the selection, so the array swap in onDestroyActionMode does
     * not empty it. When joining is not possible, a toast explains this and the mode stays open.
     */
    private void joinVideos(int actionId, ActionMode actionMode)
    {
        if (canJoin())
        {
            executor.execute(new VideoJoiner(context, selectedPaths, progressBar));
            actionListener.onItemActionDone(actionId);
            String joiningToast = context.getString(R.string.file_joining_toast_text);
            Toast.makeText(context.getApplicationContext(), joiningToast, Toast.LENGTH_LONG).show();
            actionMode.finish();
        } else
        {
            String joiningToast = context.getString(R.string.file_joining_unavailable_toast_text);
            Toast.makeText(context.getApplicationContext(), joiningToast, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One selected clip gives false, so it cannot be joined; two or more give true.
     */
    private boolean hasMultipleSelection()
    {
        return selectedPaths.size() > 1;
    }

    /**
     * Returns true for an empty selection, because the flag starts true and the loop never runs;
     * otherwise it stops at the first path that fails. For example, "dir/Clip.MP4" passes because
     * of CASE_INSENSITIVE, while "clip.mp4.tmp" fails because matches() needs the whole path to
     * end in ".mp4".
     */
    private boolean allSelectedAreMp4()
    {
        Pattern regexPattern = Pattern.compile(".+\\.mp4", Pattern.CASE_INSENSITIVE);
        // The placeholder input only creates the Matcher; reset() swaps in each real path, so one
        // Matcher serves the whole loop.
        Matcher matcher = regexPattern.matcher("initialization");
        boolean matchesPattern = true;

        for (int i = 0; i < selectedPaths.size(); i++)
        {
            String currentPath = selectedPaths.valueAt(i);
            matcher.reset(currentPath);
            matchesPattern = matcher.matches();

            if (!matchesPattern)
            {
                break;
            }
        }

        return matchesPattern;
    }

    /**
     * Returns the first package name, in the order plain, gb, then business, for which an intent
     * aimed at that package resolves to an activity, or null when none does. onPrepareActionMode
     * uses the null result to hide the forward item, and ShareFilesTask uses the name as the
     * direct target.
     */
    private String findWhatsAppPackage()
    {
        String whatsAppPackageName = context.getString(R.string.whatsapp_package_name);
        String whatsAppBusinessPackageName = context.getString(R.string.whatsapp_business_package_name);
        String gbWhatsappPackageName = context.getString(R.string.gb_whatsapp_package_name);
        // One intent is reused; only its package changes between checks.
        Intent intent = new Intent();

        String[] packages = new String[]
                {
                        whatsAppPackageName,
                        gbWhatsappPackageName,
                        whatsAppBusinessPackageName
                };

        for(String packageNameToCheck: packages)
        {
            intent.setPackage(packageNameToCheck);

            if(canResolve(intent))
            {
                return packageNameToCheck;
            }
        }

        return null;
    }

    private boolean canResolve(Intent intent)
    {
        // resolveActivity returns null when no installed activity matches the intent.
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    private boolean canJoin()
    {
        // The && chain runs the cheap type and count checks before the regex loop over every path.
        return isVideosMedia() && hasMultipleSelection() && allSelectedAreMp4();
    }

    private boolean isVideosMedia()
    {
        return mediaType.equals(MediaCategory.VIDEOS);
    }

    private MenuItem findJoinMenuItem(ActionMode actionMode)
    {
        return actionMode.getMenu().findItem(R.id.activity_view_media_contextual_action_bar_menu_item_join);
    }

    private String getFilePath(int position)
    {
        // For a cursor adapter, getItem moves the shared cursor to position and returns it, so the
        // getString below reads that row.
        Cursor cursor = (Cursor) adapter.getItem(position);

        if (!columnIndexCached)
        {
            // Throws IllegalArgumentException if the cursor has no "file_path" column.
            filePathColumn = cursor.getColumnIndexOrThrow("file_path");
            columnIndexCached = true;
        }

        return cursor.getString(filePathColumn);
    }

    /**
     * Joins the selected MP4 clips in last-modified order into a new file under the app's private
     * "Joined Videos" directory, inserts a record for it and reports the outcome. It runs on the
     * executor thread, so the progress bar, toasts and refresh are posted to the main looper
     * through handler.
     */
    private class VideoJoiner implements Runnable
    {
        private final Handler handler;
        private final Context context;
        private final LongSparseArray<String> paths;
        private final ProgressBar progressBar;

        VideoJoiner(Context context, LongSparseArray<String> paths, ProgressBar progressBar)
        {
            this.handler = new Handler(Looper.getMainLooper());
            this.context = context;
            this.paths = paths;
            this.progressBar = progressBar;
        }

        /**
         * Inserts a row with path, time and file_saved = false into VideoUri.videosUri.
         * File.lastModified() returns 0 when the time is unavailable, and in that case the current
         * time is stored instead.
         */
        private void addVideoRecord(File file)
        {
            String path = file.getAbsolutePath();
            ContentResolver contentResolver = context.getContentResolver();
            // The capacity of three matches the three values that putFileValues adds.
            ContentValues values = new ContentValues(3);
            long lastModifiedTime = file.lastModified();
            long fileLastModifiedTime = isZero(lastModifiedTime) ? System.currentTimeMillis() : lastModifiedTime;
            putFileValues(values, path, fileLastModifiedTime, false);
            contentResolver.insert(VideoUri.videosUri, values);
        }

        private boolean isZero(long lastModifiedTime)
        {
            return lastModifiedTime == 0;
        }

        /**
         * AppendTrack chains the given tracks, in list order, into one track, so all audio becomes
         * one track and all video another. An empty list adds nothing, which gives an audio-only
         * or video-only result.
         */
        private void addTracks(Movie movie, List<Track> audioTracks, List<Track> videoTracks) throws IOException
        {
            if (!audioTracks.isEmpty())
            {
                AppendTrack audio = new AppendTrack(audioTracks.toArray(new Track[0]));
                movie.addTrack(audio);
            }

            if (!videoTracks.isEmpty())
            {
                AppendTrack video = new AppendTrack(videoTracks.toArray(new Track[0]));
                movie.addTrack(video);
            }
        }

        /**
         * DefaultMp4Builder turns the movie into an MP4 box container, which is then written into
         * a new file named "WA-", followed by the current milliseconds and ".mp4", inside
         * destinationDirectory.
         */
        private File writeMovie(Movie movie, File destinationDirectory) throws IOException
        {
            Container container = new DefaultMp4Builder().build(movie);
            long startTime = System.currentTimeMillis();
            String fileName = "WA-" + startTime + ".mp4";
            File file = new File(destinationDirectory, fileName);
            file.createNewFile();
            // Closing the channel also closes its file; a failed write deletes the partial file.
            try (FileChannel fileChannel = new RandomAccessFile(file, "rw").getChannel())
            {
                container.writeContainer(fileChannel);
            } catch (IOException e)
            {
                file.delete();
                throw e;
            }
            return file;
        }

        /**
         * Array order follows the LongSparseArray order, which is ascending row id; run then
         * re-sorts it by modification time.
         */
        private File[] getSelectedFiles()
        {
            File[] files = new File[paths.size()];

            for(int i = 0; i < paths.size(); i++)
            {
                String path = paths.valueAt(i);
                files[i] = new File(path);
            }

            return files;
        }

        /**
         * MovieCreator.build parses each file; an IOException from any clip ends the whole join in
         * run's catch block.
         */
        private List<Movie> buildMovies(File[] files) throws IOException
        {
            List<Movie> movies = new ArrayList<>();

            for (File file : files)
            {
                movies.add(MovieCreator.build(file.getAbsolutePath()));
            }

            return movies;
        }

        private File getJoinedDirectory()
        {
            // getFilesDir is app-private internal storage; the directory is created on first use.
            File directory = new File(context.getFilesDir(), "Joined Videos");

            if (!directory.exists())
            {
                directory.mkdirs();
            }

            return directory;
        }

        /**
         * Uses the summed input sizes as the estimate for the output. For example, 500 MB usable
         * with clips of 200 MB and 100 MB leaves 200 MB, which gives true; if the clips total
         * exactly the free space, the result is 0 and the method returns false.
         */
        private boolean hasEnoughSpace(File directory, File[] files)
        {
            long fileSizes = 0;

            for (File file : files)
            {
                fileSizes += file.length();
            }

            long directoryFreeSpace = directory.getUsableSpace();
            long freeSpaceAfterCopy = directoryFreeSpace - fileSizes;
            return freeSpaceAfterCopy > 0;
        }

        private void setProgressVisibility(int visibility)
        {
            progressBar.setVisibility(visibility);
        }

        /**
         * "soun" and "vide" are the MP4 handler types for audio and video; tracks with any other
         * handler are dropped. Movies are walked in sorted order, so each list keeps the clip
         * order that addTracks appends in.
         */
        private void splitTracks(List<Movie> movies, List<Track> audioTracks, List<Track> videoTracks)
        {
            String audioType = "soun";
            String videoType = "vide";

            for (Movie movie : movies)
            {
                List<Track> tracks = movie.getTracks();

                for (Track track : tracks)
                {
                    if (track.getHandler().equals(audioType))
                    {
                        audioTracks.add(track);
                    }

                    if (track.getHandler().equals(videoType))
                    {
                        videoTracks.add(track);
                    }
                }
            }
        }

        /**
         * Fills the three columns that addVideoRecord inserts.
         */
        private void putFileValues(ContentValues values, final String path, final long fileLastModifiedTime, final boolean isSaved)
        {
            values.put("file_path", path);
            values.put("file_last_modified_time", fileLastModifiedTime);
            values.put("file_saved", isSaved);
        }

        /**
         * Views may only be touched on the main thread, so the visibility change is posted there.
         */
        private void postProgressVisibility(int visibility)
        {
            handler.post(() ->
            {
                setProgressVisibility(visibility);
            });
        }

        @Override
        public void run()
        {
            if (!isNull(progressBar))
            {
                postProgressVisibility(View.VISIBLE);
            }

            File[] files = getSelectedFiles();

            // Oldest clips come first in the joined video
            final Comparator<File> LAST_MODIFIED_COMPARATOR = new Comparator<File>()
            {
                @Override
                public int compare(File file1, File file2)
                {
                    int comparisonResult = 0;

                    if (file1.lastModified() < file2.lastModified())
                    {
                        comparisonResult = -1;
                    } else if (file1.lastModified() > file2.lastModified())
                    {
                        comparisonResult = 1;
                    }

                    return comparisonResult;
                }
            };

            // Arrays.sort on objects is stable, so clips with equal times keep their row-id order;
            // a clip modified at 100 ms lands before one at 200 ms.
            Arrays.sort(files, LAST_MODIFIED_COMPARATOR);
            Bundle bundle = new Bundle();
            // The bundle collects the count and the outcome during the run and is logged once in
            // finally, whatever the result.
            bundle.putInt("number_of_files", files.length);
            File joinedVideo = null;

            try
            {
                File outputDirectory = getJoinedDirectory();
                if (hasEnoughSpace(outputDirectory, files))
                {
                    List<Movie> movies = buildMovies(files);
                    LinkedList<Track> audioTracks = new LinkedList<>();
                    LinkedList<Track> videoTracks = new LinkedList<>();
                    splitTracks(movies, audioTracks, videoTracks);
                    Movie movie = new Movie();
                    addTracks(movie, audioTracks, videoTracks);
                    joinedVideo = writeMovie(movie, outputDirectory);
                    addVideoRecord(joinedVideo);
                    // Posted only after the record insert, so the reloaded list includes the new
                    // video.
                    handler.post(mediaView::refreshData);
                    handler.post(new ToastMessage(context, R.string.file_joining_successful_toast_text, Toast.LENGTH_LONG));
                    bundle.putString("outcome", "success");
                } else
                {
                    handler.post(new ToastMessage(context, R.string.insufficient_storage_space_available, Toast.LENGTH_LONG));
                    bundle.putString("outcome", "failure");
                }
            } catch (IOException e)
            {
                handler.post(new ToastMessage(context, R.string.file_joining_failed_toast_text, Toast.LENGTH_LONG));
                bundle.putString("outcome", "failure");

                // A file that writeMovie returned is deleted here; writeMovie deletes a file it
                // failed to write.
                if (!isNull(joinedVideo))
                {
                    joinedVideo.delete();
                }
            } finally
            {
                // The finally block hides the bar and logs the event for success, low space and
                // IOException alike.
                if (!isNull(progressBar))
                {
                    postProgressVisibility(View.GONE);
                }

                analytics.logEvent("join_videos", bundle);
            }
        }
    }

    /**
     * Sends the selected files to another app. With a finishCallback (the forward action), it
     * targets the package from findWhatsAppPackage directly; without one, it opens a chooser.
     * Files are duplicated through MediaFileManager when possible and exposed as FileProvider
     * content URIs.
     */
    private class ShareFilesTask implements Runnable
    {
        private final LongSparseArray<String> paths;
        private OnFinishedListener finishCallback;

        /**
         * Takes the text after the last dot, so "dir/b.MP4" gives "MP4"; a name with no dot gives
         * lastIndexOf -1 and thus the whole string.
         */
        private String getExtension(String file)
        {
            return file.substring(file.lastIndexOf('.') + 1);
        }

        private String getMimeType(final String fileExtension)
        {
            // Lowercased because MimeTypeMap keys are lowercase; an unknown extension yields a
            // null type.
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }

        private void runCallbackOnMain()
        {
            // A fresh main-looper handler runs the callback on the UI thread after the share
            // intent has been started.
            new Handler(Looper.getMainLooper()).post(this::notifyCallback);
        }

        private void notifyCallback()
        {
            finishCallback.onFinished();
        }

        private void logShareEvent(Bundle bundle)
        {
            analytics.logEvent("share", bundle);
        }

        private Bundle buildBundle(Intent intent, String method)
        {
            Bundle bundle = new Bundle();
            bundle.putString("content_type", mediaType.name().toLowerCase());
            bundle.putString("method", method);
            bundle.putInt("number_of_files", paths.size());
            // Holds the direct target package, or null on the chooser path until the receiver
            // fills in the chosen one.
            bundle.putString("destination", intent.getPackage());
            return bundle;
        }

        private Intent buildSingleIntent(List<File> files, Intent intent, final String authority)
        {
            File file = files.get(0);
            Uri fileUri = FileProvider.getUriForFile(context, authority, file);
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            intent.setType(getMimeType(getExtension(file.getAbsolutePath())));
            return intent;
        }

        /**
         * The MIME type comes from the first file only, so a set of .jpg and .png files is typed
         * from the .jpg.
         */
        private Intent buildMultipleIntent(List<File> files, Intent intent, final String authority)
        {
            ArrayList<Uri> uris = new ArrayList<>();

            for (File file : files)
            {
                uris.add(FileProvider.getUriForFile(context, authority, file));
            }

            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            intent.setType(getMimeType(getExtension(files.get(0).getAbsolutePath())));
            return intent;
        }

        @Override
        public void run()
        {
            String packageName = null;

            // The package is looked up only for forward; a plain share leaves it null and
            // therefore always reaches the chooser branch below.
            if (!isNull(finishCallback))
            {
                packageName = findWhatsAppPackage();
            }

            Intent intent = new Intent();
            // Lets the receiving app read the content URIs placed in EXTRA_STREAM.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setPackage(packageName);
            MediaFileManager mediaFileManager = new MediaFileManager();
            // Copies are preferred; a null result falls back to the original files.
            List<File> files = mediaFileManager.copyToDuplicates(paths, context);
            if (isNull(files))
            {
                files = mediaFileManager.toFiles(paths);
            }

            // Must match the authority of the FileProvider declared in the manifest; getUriForFile
            // throws IllegalArgumentException for files outside its configured roots.
            String authority = "dev.mark.share.FileProvider";
            Bundle parameters = null;
            if (files.size() == 1)
            {
                intent = buildSingleIntent(files, intent, authority);
            } else
            {
                intent = buildMultipleIntent(files, intent, authority);
            }

            // A direct start needs both a package and a matching activity; otherwise even a
            // forward falls back to the chooser.
            if (!isNull(intent.getPackage()) && canResolve(intent))
            {
                context.startActivity(intent);
                parameters = buildBundle(intent, "forward");
                logShareEvent(parameters);
            } else
            {
                parameters = buildBundle(intent, "share");
                // createChooser with an IntentSender exists from API 22; it reports the picked
                // component to the broadcast receiver.
                boolean lollipopMr1OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;

                if (lollipopMr1OrLater)
                {
                    // The chosen target is reported back to the receiver, which logs the event
                    Intent receiverIntent = new Intent(context, LogCustomFirebaseEventShareBroadcastReceiver.class);
                    receiverIntent.putExtra("dev.mark.share.ui.media.MultiChoiceModeListener.LogCustomFirebaseEventShareBroadcastReceiver.RECEIVER_INTENT_BUNDLE_EXTRA_DATA", parameters);
                    // With a fixed request code and FLAG_UPDATE_CURRENT, each share reuses one
                    // PendingIntent and replaces its extras, so the receiver reads the latest
                    // bundle.
                    final int PENDING_INTENT_REQUEST_CODE = 13;
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, PENDING_INTENT_REQUEST_CODE, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    context.startActivity(Intent.createChooser(intent, null, pendingIntent.getIntentSender()));
                } else
                {
                    // Before API 22 the picked target is not reported back, so the event is logged
                    // at once with a null destination.
                    context.startActivity(Intent.createChooser(intent, null));
                    logShareEvent(parameters);
                }
            }

            if (finishCallback != null)
            {
                runCallbackOnMain();
            }
        }

        /**
         * Used by share; with no callback, no target package is looked up and nothing runs when
         * the task finishes.
         */
        private ShareFilesTask(final LongSparseArray<String> paths)
        {
            this.paths = paths;
        }

        private ShareFilesTask(final LongSparseArray<String> paths, OnFinishedListener finishCallback)
        {
            this.paths = paths;
            this.finishCallback = finishCallback;
        }
    }

    /**
     * Passes the selected paths to one of two save services, depending on whether a custom
     * destination is set, and then schedules a list reload.
     */
    private class SaveFilesTask implements Runnable
    {
        private final LongSparseArray<String> paths;
        private final FileCategorySettings locations;

        @Override
        @SuppressLint("NewApi")
        public void run()
        {
            // The array has one slot per selection entry; a null path leaves its slot null.
            String[] filePaths = new String[paths.size()];
            Intent intent = new Intent();

            for (int i = 0; i < paths.size(); i++)
            {
                String path = paths.valueAt(i);

                if (path != null)
                {
                    filePaths[i] = path;
                }
            }

            // The data URI tells the service whether the batch is images or videos, judged from
            // the first path only.
            intent.setData(getUriForFile(filePaths[0]));

            if (locations.hasMoveDestination())
            {
                // The stored destination is a document-tree URI string; it is parsed and sent
                // along with the category name.
                Uri treeUri = Uri.parse(locations.getMoveToPath());
                intent.setClass(context, FileSaveCustomLocationIntentService.class);
                intent.putExtra("dev.mark.share.files.FileSaveCustomLocationIntentService.file_paths", filePaths);
                intent.putExtra("dev.mark.share.files.FileSaveCustomLocationIntentService.document_tree_uri", treeUri);
                intent.putExtra("dev.mark.share.files.FileSaveIntentService.media_type_identifier_key", locations.getCategory().name());
            } else
            {
                intent.setClass(context, FileSaveDefaultLocationIntentService.class);
                intent.putExtra("dev.mark.share.files.FileSaveDefaultLocationIntentService.file_paths", filePaths);
                intent.putExtra("dev.mark.share.files.FileSaveDefaultLocationIntentService.save_file_paths", locations.getDirectoryPath());
            }

            // From Android O, a service started from the background must go through
            // startForegroundService; the SuppressLint covers that guarded call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                context.startForegroundService(intent);
            } else
            {
                context.startService(intent);
            }

            // The list reloads four seconds after the service is started, not when the save
            // finishes.
            refreshTimer.start();
        }

        private Uri getUriForFile(String file)
        {
            // The (?i) flag covers every alternative, so "dir/IMG.PNG" maps to images, while
            // "clip.mp4" or "photo.gif" fall through to videos.
            if (file.matches("(?i).+\\.jpg|.+\\.jpeg|.+\\.png|.+\\.bmp|.+\\.webp"))
            {
                return ImageUri.imagesUri;
            } else
            {
                return VideoUri.videosUri;
            }
        }

        private SaveFilesTask(final LongSparseArray<String> paths, final FileCategorySettings locations)
        {
            this.paths = paths;
            this.locations = locations;
        }
    }

    /**
     * Copies the selection into a String array, keeping null slots, and calls the consumer on the
     * executor's thread, not the main thread.
     */
    private class DeliverPathsTask implements Runnable
    {
        private final LongSparseArray<String> paths;
        private final PathsConsumer consumer;

        @Override
        public void run()
        {
            String[] filePaths = new String[paths.size()];

            for (int i = 0; i < paths.size(); i++)
            {
                String path = paths.valueAt(i);

                if (path != null)
                {
                    filePaths[i] = path;
                }
            }

            consumer.onPathsReady(filePaths);
        }

        private DeliverPathsTask(LongSparseArray<String> paths, PathsConsumer consumer)
        {
            this.paths = paths;
            this.consumer = consumer;
        }
    }

    /**
     * Public, static and with a no-argument constructor so the system can create it when the
     * chooser's PendingIntent broadcast arrives.
     */
    public static class LogCustomFirebaseEventShareBroadcastReceiver extends BroadcastReceiver
    {
        private String tag;

        public LogCustomFirebaseEventShareBroadcastReceiver()
        {
            tag = LogCustomFirebaseEventShareBroadcastReceiver.class.getSimpleName();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
            Bundle shareEventParameters = intent.getBundleExtra("dev.mark.share.ui.media.MultiChoiceModeListener.LogCustomFirebaseEventShareBroadcastReceiver.RECEIVER_INTENT_BUNDLE_EXTRA_DATA");

            // Without the bundle nothing is logged; without a chosen component, destination keeps
            // the null put there by buildBundle.
            if (shareEventParameters != null)
            {
                ComponentName componentName = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);

                if (componentName != null)
                {
                    shareEventParameters.putString("destination", componentName.getPackageName());
                }
                analytics.logEvent("share", shareEventParameters);
            }
        }
    }

    @Override
    public boolean isSelected(long id)
    {
        // True only for row ids that currently map to a non-null path.
        return selectedPaths.get(id) != null;
    }

    public String getTitle()
    {
        return title;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode)
    {
        // Rows rebind so they no longer show as checked; the fresh array below leaves arrays held
        // by queued tasks untouched.
        adapter.notifyDataSetChanged();
        selectedPaths = new LongSparseArray<>();
        // Cleared so the next mode starts without a title unless setTitle supplies one.
        title = null;
    }

    /**
     * Each tip shows once, guarded by its own preference flag; the join tip is shown only for
     * video media. A title set before the mode was created is reapplied to it.
     */
    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu)
    {
        final String menuHidesOptionPreferenceKey = "dev.mark.share.ui.media.MultiChoiceModeListener.menu_hides_options";
        boolean menuTipShown = preferences.getBoolean(menuHidesOptionPreferenceKey, false);

        final String JOIN_VIDEOS_TIP_SHOWN_PREFERENCE_KEY = "dev.mark.share.ui.media.ViewMediaActivity.join_videos_tip_shown";
        boolean joinVideosTipShown = preferences.getBoolean(JOIN_VIDEOS_TIP_SHOWN_PREFERENCE_KEY, false);

        if (!menuTipShown)
        {
            Toast.makeText(context.getApplicationContext(), context.getString(R.string.menus_hide_more_options), Toast.LENGTH_LONG).show();
            preferences.edit().putBoolean(menuHidesOptionPreferenceKey, true).apply();
        }

        if (!joinVideosTipShown && isVideosMedia())
        {
            Toast.makeText(context.getApplicationContext(), context.getString(R.string.join_videos_user_tip), Toast.LENGTH_LONG).show();
            preferences.edit().putBoolean(JOIN_VIDEOS_TIP_SHOWN_PREFERENCE_KEY, true).apply();
        }

        actionMode.getMenuInflater().inflate(R.menu.activity_view_media_contextual_action_bar_menu, menu);
        if (title != null)
        {
            actionMode.setTitle(title);
        }

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu)
    {
        // The forward item is removed when none of the target packages resolves.
        if (isNull(findWhatsAppPackage()))
        {
            menu.removeItem(R.id.activity_view_media_contextual_action_bar_menu_item_forward_to_whatsapp);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            menu.removeItem(R.id.activity_view_media_contextual_action_bar_menu_item_save_to);
        }

        // The join item stays only for videos; onItemCheckedStateChanged then shows it from two
        // selections upward.
        if (!isVideosMedia())
        {
            menu.removeItem(R.id.activity_view_media_contextual_action_bar_menu_item_join);
        }

        return true;
    }

    /**
     * Always returns true, so the pick counts as handled; ids not listed below do nothing.
     */
    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem item)
    {
        int actionId = item.getItemId();

        // Each action runs right away, or once a loading ad has loaded
        switch (actionId)
        {
            case R.id.activity_view_media_contextual_action_bar_menu_item_forward_to_whatsapp:
            {
                Runnable action = () -> forwardToWhatsApp(actionId, actionMode);
                // While no ad is loading the action runs at once; otherwise it is handed to
                // showWhenReady.
                if (!actionGate.checkAdLoading())
                {
                    action.run();
                } else
                {
                    actionGate.showWhenReady(action);
                }
                break;
            }
            case R.id.activity_view_media_contextual_action_bar_menu_item_join:
            {
                Runnable action = () -> joinVideos(actionId, actionMode);
                if (!actionGate.checkAdLoading())
                {
                    action.run();
                } else
                {
                    actionGate.showWhenReady(action);
                }
                break;
            }
            case R.id.activity_view_media_contextual_action_bar_menu_item_save_to:
            {
                Runnable action = () -> saveToCustomLocation(actionId);
                if (!actionGate.checkAdLoading())
                {
                    action.run();
                } else
                {
                    actionGate.showWhenReady(action);
                }
                break;
            }
            case R.id.activity_view_media_contextual_action_bar_menu_item_save:
            {
                Runnable action = () -> saveFiles(actionId, actionMode);
                if (!actionGate.checkAdLoading())
                {
                    action.run();
                } else
                {
                    actionGate.showWhenReady(action);
                }
                break;
            }
            case R.id.activity_view_media_contextual_action_bar_menu_item_share:
            {
                Runnable action = () -> share(actionId, actionMode);
                if (!actionGate.checkAdLoading())
                {
                    action.run();
                } else
                {
                    actionGate.showWhenReady(action);
                }
                break;
            }
        }

        return true;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked)
    {
        if (checked)
        {
            // The row id is the key, so checking the same row again only overwrites its path.
            selectedPaths.put(id, getFilePath(position));
            adapter.notifyDataSetChanged();
        } else
        {
            selectedPaths.delete(id);
            adapter.notifyDataSetChanged();
        }

        // Formatted for the device locale; for example, a count of 1234 shows as "1,234" in US
        // English.
        title = numberFormat.format(selectedPaths.size());
        actionMode.setTitle(title);

        // For videos, join is visible at two or more selections and hidden at zero or one;
        // findItem returns null when the menu lacks the item, hence the null checks.
        if (isVideosMedia() && selectedPaths.size() > 1)
        {
            MenuItem joinMenuItem = findJoinMenuItem(actionMode);

            if (!isNull(joinMenuItem))
            {
                joinMenuItem.setVisible(true);
            }
        } else if (isVideosMedia() && selectedPaths.size() <= 1)
        {
            MenuItem joinMenuItem = findJoinMenuItem(actionMode);

            if (!isNull(joinMenuItem))
            {
                joinMenuItem.setVisible(false);
            }
        }

    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    /**
     * Replaces the map that isSelected, the title count and every later task read.
     */
    public void setSelectedPaths(LongSparseArray<String> selectedPaths)
    {
        this.selectedPaths = selectedPaths;
    }

    private void forwardToWhatsApp(int actionId, ActionMode actionMode)
    {
        // Passing finishListener is what makes ShareFilesTask look up the direct target package
        // and call back when it is done.
        executor.execute(new ShareFilesTask(selectedPaths, finishListener));
        actionListener.onItemActionDone(actionId);
        actionMode.finish();
    }

    private void share(int actionId, ActionMode actionMode)
    {
        executor.execute(new ShareFilesTask(selectedPaths));
        actionListener.onItemActionDone(actionId);
        actionMode.finish();
    }

    private void saveFiles(int actionId, ActionMode actionMode)
    {
        String toastText;
        // The toast names the folder the service will write to: the custom destination's name when
        // one is set, otherwise the default directory's.
        if (saveLocations.hasMoveDestination())
        {
            toastText = context.getString(R.string.file_save_saving_to) + " " + saveLocations.getMovedDirectoryName();
        } else
        {
            toastText = context.getString(R.string.file_save_saving_to) + " " + saveLocations.getDirectoryName();
        }

        executor.execute(new SaveFilesTask(selectedPaths, saveLocations));
        Toast.makeText(context.getApplicationContext(), toastText, Toast.LENGTH_LONG).show();
        actionListener.onItemActionDone(actionId);
        actionMode.finish();
    }

    public boolean hasSelection()
    {
        return selectedPaths.size() > 0;
    }

    public LongSparseArray<String> getSelectedPaths()
    {
        // Returns the live array, not a copy; later check changes alter it until the mode ends and
        // it is replaced.
        return selectedPaths;
    }

    private boolean isNull(Object object)
    {
        return object == null;
    }
}
