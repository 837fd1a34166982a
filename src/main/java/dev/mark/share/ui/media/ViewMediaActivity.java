package dev.mark.share.ui.media;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.DebugGeography;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;

import dev.mark.share.R;
import dev.mark.share.ads.ConsentManager;
import dev.mark.share.ads.InterstitialAdLoader;
import dev.mark.share.database.MediaUriResolver;
import dev.mark.share.files.FileCopyTask;
import dev.mark.share.files.FileSaveCustomLocationIntentService;
import dev.mark.share.files.MediaCategory;
import dev.mark.share.monitoring.BackgroundJobsRestarter;
import dev.mark.share.ui.AppRatingRequestDialogFragment;
import dev.mark.share.ui.AppSharingRequestDialogFragment;
import dev.mark.share.ui.StorageAccessFrameworkFolderAccessExplanationDialogFragment;
import dev.mark.share.ui.StoragePermissionExplanationDialogFragment;
import dev.mark.share.ui.TutorialActivity;
import dev.mark.share.ui.UserConsentRequestCoordinator;
import dev.mark.share.ui.UserConsentRequestCoordinator.ConsentCallback;
import dev.mark.share.ui.UserConsentRequestCoordinatorImpl;
import dev.mark.share.ui.settings.SettingsActivity;
import dev.mark.share.utilities.AppLogger;
import dev.mark.share.utilities.EssentialPermissions;
import dev.mark.share.utilities.MimeTypes;
import dev.mark.share.utilities.PlayStoreIntents;
import dev.mark.share.utilities.WhatsAppIntents;
import dev.mark.share.utilities.media.MediaNameBuilder;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The main screen of the app, which shows the media pages in tabs together with
 * the app-wide menu items that are not a part of the {@link SettingsActivity}.
 */
public class ViewMediaActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, MultiChoiceModeListener.PathsConsumer,
        MultiChoiceModeListener.TaskExecutor, ConsentManager.ConsentAdRequestCallback, MultiChoiceModeListener.ItemActionListener,
        MultiChoiceModeListener.OnFinishedListener, MediaItemClickListener.OpenMediaCallback, UserConsentRequestCoordinator {

    private final String logTag = ViewMediaActivity.class.getSimpleName();

    /**
     * The App ID for Ads
     */
    private final String adAppId = "ca-app-pub-0000000000000000~0000000000";

    private int currentPage;

    private boolean adsInitialized;

    /**
     * Bundle key for saving the index of the media type page that was selected by
     * the user, when displaying the media pages.
     */
    private static final String PREVIOUSLY_SELECTED_VIEW_PAGER_PAGE = "dev.mark.share.ui.media.ViewMediaActivity.previously_selected_view_pager_page";

    /**
     * The toolbar used to display toolbar widgets.
     */
    private Toolbar toolbar;

    /**
     * The tab layout which displays a tab for each media page.
     */
    private TabLayout tabLayout;

    /**
     * A pager which will be used to swipe between the media pages.
     */
    private ViewPager viewPager;

    private ActionMode actionMode;

    /**
     * Used to access the shared preferences associated with the application.
     */
    private SharedPreferences preferences;

    /**
     * A banner ad view which will be displayed at the bottom of the screen.
     * The banner ad will continue to display even as the user swipes between
     * the media pages.
     */
    private AdView bannerAdView;

    /**
     * The interstitial ad which will be displayed intermittently to the user.
     */
    private InterstitialAd interstitialAd;

    private Intent pendingIntent;

    /**
     * An object which will handle all requests to execute tasks in the background.
     */
    private ExecutorService executor;

    /**
     * Saves the last time in milliseconds that the interstitial ad was closed.
     */
    private long lastInterstitialTime;

    /**
     * Saves the last time in milliseconds that the banner ad was loaded.
     */
    private long lastBannerLoadTime;

    private String[] filePaths;

    private ExecutorService singleThreadExecutor;

    private volatile boolean shouldShowSharingRequest;
    private volatile boolean shouldShowRatingRequest;

    private AdRequest adRequest;

    private InterstitialAdLoader interstitialController;

    private boolean adRequestPending;

    private MediaCategory pendingCategory;

    private boolean shareRequested;

    private UserConsentRequestCoordinatorImpl requestGate;

    private boolean bannerRefreshPending;

    private ConsentInformation consentInformation;

    private boolean pendingAdResume;
    private boolean pendingSavedFilesExplanation;
    private FirebaseAnalytics analytics;
    private ConsentForm consentForm;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_view_media_menu, menu);

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Request code 2 comes from the directory picker started for several paths in
        // onPathsReady, and 1 from the create-document picker for a single path. Both branches
        // need actionMode, because the save methods call finish() on it.
        if(resultCode == RESULT_OK && requestCode == 2 && isNotNull(filePaths) && isNotNull(actionMode)) {

            Uri treeUri = data.getData();

            if(isNotNull(treeUri)) {

                // The tree URI names a directory. The document URI of its root is built so that
                // its display name and flags can be queried.
                Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
                String[] cols = new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_FLAGS};
                Cursor cursor = getContentResolver().query(docUri, cols, null, null, null);

                if(isNotNull(cursor)) {

                    saveFilesToDocumentTree(cursor, treeUri);

                }

            }

            else {

                // Stale paths must not be reused by a later picker result. Every exit that doesn't
                // save clears filePaths.
                filePaths = null;
            }

        }

        else if(resultCode == RESULT_OK && requestCode == 1 && isNotNull(filePaths) && isNotNull(actionMode)) {

            Uri uri = data.getData();

            if(isNotNull(uri)) {

                File file = new File(filePaths[0]);
                saveFileToLocation(file, uri);

            }

            else {

                filePaths = null;
            }

        }

        else {

            filePaths = null;

        }

    }

    /**
     * Saves files to a document tree
     * @param cursor the cursor from which to get the display name and flags of the chosen document tree
     * @param treeUri the URI of the document tree where to save the files
     */
    private void saveFilesToDocumentTree(Cursor cursor, Uri treeUri) {

        try {

            // The query targets a single document, so only the first row is read. If the flags or
            // name column is missing, getColumnIndexOrThrow throws. The finally block still closes
            // the cursor.
            cursor.moveToFirst();
            int flags = cursor.getInt(cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_FLAGS));

            // Files can only be saved if the directory supports creating documents in it
            boolean canWrite = hasFlag(flags, DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE);

            if (canWrite) {

                if(!showInterstitialIfReady()) {

                    maybeReloadBanner();
                }

                else {

                    pendingAdResume = true;
                }

                String displayName = cursor.getString(cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME));

                Intent fileSaveIntent = new Intent(this, FileSaveCustomLocationIntentService.class);
                // The URI of the first path is set as the data. The full path list travels in the
                // extra.
                fileSaveIntent.setData(MediaUriResolver.resolveUri(new File(filePaths[0])));
                fileSaveIntent.putExtra("dev.mark.share.files.FileSaveCustomLocationIntentService.file_paths", filePaths);
                fileSaveIntent.putExtra("dev.mark.share.files.FileSaveCustomLocationIntentService.document_tree_uri", treeUri);
                fileSaveIntent.putExtra("dev.mark.share.files.FileSaveCustomLocationIntentService.RELEASE_DOCUMENT_TREE_URI_PERSISTED_PERMISSIONS_ON_DESTROY", true);

                // startForegroundService exists only from Android 8.0. Below that, startService is
                // used.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

                    startService(fileSaveIntent);
                }

                else {

                    startForegroundService(fileSaveIntent);
                }

                String toastText = getString(R.string.file_save_saving_to) + " " + displayName;
                Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG).show();

                actionMode.finish();
                filePaths = null;

                // Keep read and write access to the chosen directory
                ContentResolver resolver = getContentResolver();
                // Persisting the grant keeps access to the chosen directory after this activity is
                // gone. The service is told to release it when it is destroyed.
                resolver.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            }

            else {

                Toast.makeText(getApplicationContext(), R.string.activity_save_files_settings_choose_another_directory_warning,
                        Toast.LENGTH_SHORT).show();

            }

        }

        finally {

            cursor.close();

        }

    }

    /**
     * Saves a image or video to the given location
     * @param sourceFile the file to read
     * @param destUri the uri where to write the data to
     */
    private void saveFileToLocation(File sourceFile, Uri destUri) {

        if(!showInterstitialIfReady()) {

            maybeReloadBanner();

        }

        else {

            pendingAdResume = true;
        }

        // Copy the file in the background and report the result once the copy is done
        Future<String> copyTaskFuture = executor.submit(new FileCopyTask(this, sourceFile, destUri));
        executor.submit(new FileCopyTask.FileSaveResultTask(this, sourceFile, destUri, copyTaskFuture));

        actionMode.finish();
        filePaths = null;
        // Keep read and write access to the chosen document
        ContentResolver resolver = getContentResolver();
        resolver.takePersistableUriPermission(destUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

    }

    /**
     * Initializes the Ads
     */
    private void initAds(ViewPager viewPager) {

        AdSize adSize = getAdSize();
        bannerAdView.setAdSize(adSize);
        bannerAdView.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
        bannerAdView.setAdListener(new AdListener() {

            private boolean bannerLayoutApplied;

            // The pager is anchored above the ad container only once per listener. Later runs only
            // refresh the load time and clear bannerRefreshPending, which restarts the two-call
            // cycle in maybeReloadBanner.
            @Override
            public void onAdLoaded() {

                if(!bannerLayoutApplied) {

                    // Place the pager above the banner once the banner has been loaded
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
                    params.addRule(RelativeLayout.ABOVE, R.id.ad_view_container);

                    viewPager.getParent().requestLayout();

                    bannerLayoutApplied = true;

                }

                lastBannerLoadTime = System.currentTimeMillis();
                bannerRefreshPending = false;
                AppLogger.logWarning(logTag, "Banner Ad loaded");

            }

            // This body loads the banner again with the stored request. It does nothing while
            // adRequest is null.
            @Override
            public void onAdClosed() {

                reloadBannerAd();

            }

        });

        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/2222222222");
        interstitialAd.setAdListener(new AdListener() {

            // This body restarts the interstitial cooldown and queues the next interstitial load.
            // It then starts the intent that openWith deferred and logs its category. Only when
            // nothing was deferred does it resume the banner work left in pendingAdResume.
            @Override
            public void onAdClosed() {

                lastInterstitialTime = System.currentTimeMillis();
                reloadInterstitialAd();

                if (isNotNull(pendingIntent)) {

                    startActivity(pendingIntent);
                    pendingIntent = null;

                    if (isNotNull(pendingCategory)) {

                        logViewItemEvent(pendingCategory);
                    }

                    // pendingCategory is cleared even when it was null, so a stale category can't be
                    // logged with a later intent.
                    pendingCategory = null;

                }

                else if(pendingAdResume) {

                   pendingAdResume = false;
                   maybeReloadBanner();
                }

                AppLogger.logDebug(logTag, "Ad closed");

            }

            @Override
            public void onAdLoaded() {

                interstitialController.onAdLoaded();
                AppLogger.logWarning(logTag, "Interstitial Ad loaded");

            }

        });

    }

    /**
     * Initializes consent and ads
     */
    private void initConsentAndAds() {

        ViewPager viewPager = findViewById(R.id.activity_view_media_view_pager);

        // Set the publisher ID
        String[] publisherIds = {"pub-0000000000000000"};

        initAds(viewPager);

        // The manager receives this activity as its callback. It reaches requestAds, where the ad
        // request is stored and loaded.
        ConsentManager consentManager = new ConsentManager(this, consentInformation, this);
        consentForm = consentManager.getConsentForm();

        // Consent info is requested only after initAds has attached the listeners, so loads
        // started from requestAds are handled.
        consentInformation.requestConsentInfoUpdate(publisherIds, consentManager);

    }

    @Override
    protected void onCreate(Bundle bundle) {

        super.onCreate(bundle);
        setContentView(R.layout.activity_view_media);

        if(hasSavedState(bundle)) {

            currentPage = bundle.getInt(PREVIOUSLY_SELECTED_VIEW_PAGER_PAGE);
        }

        analytics = FirebaseAnalytics.getInstance(this);

        // Initialize consent-related stuff
        consentInformation = ConsentInformation.getInstance(this);

        consentInformation.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA);

        // Enable analytics collection for users outside the EEA only.
        if(!consentInformation.isRequestLocationInEeaOrUnknown()) {

            analytics.setAnalyticsCollectionEnabled(true);
        }

        preferences = getSharedPreferences("dev.mark.share.ui.settings.SettingsActivity.shared_preference", MODE_PRIVATE);
        // The gate is built with a two-day interval. Sharing and rating requests both pass through
        // it.
        requestGate = new UserConsentRequestCoordinatorImpl(this, TimeUnit.DAYS, 2L);

        executor = Executors.newFixedThreadPool(4);

        singleThreadExecutor = Executors.newSingleThreadExecutor();

        executor.submit(new BackgroundJobsRestarter(this));

        // These fields are written on a pool thread. onResume reads them on the main thread and
        // acts only if the value is already set.
        executor.submit(new Runnable() {
            @Override
            public void run() {

                // Determine whether the user should be asked to share the app
                shouldShowSharingRequest = shouldRequestAppSharing();
            }
        });

        executor.submit(new Runnable() {
            @Override
            public void run() {

                shouldShowRatingRequest = shouldRequestAppRating();
                // From Android 5.0, the in-app review flow starts straight from the background
                // task. Below that, onResume shows the dialog through the consent gate.
                if (shouldShowRatingRequest && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    // Launch the in-app review flow, which is used on Android 5.0+
                    requestAppRating();
                }

            }
        });

        toolbar = findViewById(R.id.activity_view_media_toolbar);
        setSupportActionBar(toolbar);

        viewPager = findViewById(R.id.activity_view_media_view_pager);
        viewPager.addOnPageChangeListener(this);

        tabLayout = findViewById(R.id.activity_view_media_tab_layout);
        tabLayout.setupWithViewPager(viewPager);

        viewPager.setAdapter(new MediaPagerAdapter(getSupportFragmentManager(), this));

        FrameLayout adContainerView = findViewById(R.id.ad_view_container);
        // Create a banner ad view
        bannerAdView = new AdView(this);
        adContainerView.addView(bannerAdView);

        // Create the interstitial object which will be loaded
        // and shown after small periods have elapsed
        interstitialAd = new InterstitialAd(this);

        // The ad views must exist before initConsentAndAds, because initAds configures both of
        // them.
        interstitialController = new InterstitialAdLoader(this.interstitialAd, findViewById(R.id.activity_view_media_interstitial_loading_progressbar));

        initConsentAndAds();

        // Handle runtime permissions through a lifecycle aware observer
        getLifecycle().addObserver(new EssentialPermissions(this));

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        bannerAdView.destroy();

        // shutdownNow interrupts running tasks and drops queued ones, including pending copy and
        // result tasks.
        executor.shutdownNow();
        singleThreadExecutor.shutdownNow();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        if(isRefreshItem(item)) {

            Runnable doRefresh = () -> {

                // Reload the media pages
                refreshContent();

            };

            // While an interstitial is loading, the refresh waits for it through showWhenReady.
            // Otherwise it runs at once.
            if(interstitialController.checkAdLoading()) {

                interstitialController.showWhenReady(doRefresh);
            }

            else {

                doRefresh.run();
            }

        }

        // Handle presses on the action bar items
        else if (isSettingsItem(item)) {

            // Settings open only with storage permission. Otherwise a toast is shown.
            if(hasStoragePermission()) {

                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);

            }

            else {

                Toast.makeText(getApplicationContext(), R.string.activity_view_media_critical_permission_needed_snackbar_text,
                        Toast.LENGTH_SHORT).show();
            }

            return true;
        }

        else if(item.getItemId() == R.id.activity_view_media_menu_item_tutorial) {

            Intent tutorialIntent = new Intent(this, TutorialActivity.class);
            startActivity(tutorialIntent);
        }

        else if(isGiveRatingItem(item)) {

            // Start the Play Store app to allow the user submit a rating for the app

            PlayStoreIntents playStoreIntents = new PlayStoreIntents(this);
            Intent appRatingIntent = playStoreIntents.createAppIntent();
            Intent webRatingIntent = playStoreIntents.createWebIntent();

            // The Play Store app intent is tried first, then the web intent. If neither resolves,
            // nothing happens.
            if(isIntentResolvable(appRatingIntent)) {

                startActivity(appRatingIntent);
            }

            else if(isIntentResolvable(webRatingIntent)) {

                startActivity(webRatingIntent);
            }

            return true;
        }

        else if(isReportProblemsItem(item)) {

            Intent sendFeedbackIntent = createFeedbackEmailIntent();

            // Start email sending intent if the device supports email sending apps
            if(isIntentResolvable(sendFeedbackIntent)) {

                startActivity(sendFeedbackIntent);
            }

            else {

                Toast.makeText(getApplicationContext(), getString(R.string.activity_view_media_menu_item_report_problems_unable_to_execute),
                        Toast.LENGTH_SHORT).show();
            }

            return true;

        }

        else if(isAdControlsItem(item)) {

            // Let the user review their consent to personalized ads
            consentForm.load();
        }

        else if(isPrivacyPolicyItem(item)) {

            // Launch the privacy policy page in a web browser window
            String privacyPolicyUri = getString(R.string.privacy_policy_uri);
            Intent launchPrivacyPolicyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicyUri));

            if(isIntentResolvable(launchPrivacyPolicyIntent)) {

                startActivity(launchPrivacyPolicyIntent);
            }

            return true;

        }

        else if(isShareItem(item)) {

            WhatsAppIntents whatsAppIntents = new WhatsAppIntents(this);
            Intent inviteIntent = whatsAppIntents.createShareIntent();

            startActivity(inviteIntent);

            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        bannerAdView.pause();

        // The share action set this flag in onItemActionDone. The interstitial is attempted when
        // the activity leaves the foreground for the share target.
        if(shareRequested) {

            shareRequested = false;
            showInterstitialIfReady();

        }

        AppLogger.logDebug(logTag, "onPause called");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        if(isNotNull(menu.findItem(R.id.activity_view_media_menu_item_share))) {

            WhatsAppIntents whatsAppIntents = new WhatsAppIntents(this);

            // The share item goes when no WhatsApp package is found, because its intent targets
            // that app.
            if(!isNotNull(whatsAppIntents.findInstalledWhatsAppPackage())) {

                // remove the item
                menu.removeItem(R.id.activity_view_media_menu_item_share);
            }

        }

        // The settings are not offered below Android 5.0
        if(isNotNull(menu.findItem(R.id.activity_view_media_menu_item_settings)) && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            menu.removeItem(R.id.activity_view_media_menu_item_settings);

        }

        if(!consentInformation.isRequestLocationInEeaOrUnknown()) {

            menu.removeItem(R.id.activity_view_media_menu_item_ad_controls);
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if(isPermissionGranted(permissions, grantResults)) {

            setupPagerAdapter();
        }

        else {

            // Explain why the permission is needed
            DialogFragment storagePermissionExplanationDialogFragment = new StoragePermissionExplanationDialogFragment();
            storagePermissionExplanationDialogFragment.setCancelable(false);
            getSupportFragmentManager().beginTransaction().add(storagePermissionExplanationDialogFragment, "PermissionRequestExplanationDialog").commit();
        }

    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The branches are exclusive. At most one of the pending ad work, the sharing request and
        // the pre-5.0 rating request runs per resume.
        if(adRequestPending) {

            if(!showInterstitialIfReady()) {

                maybeReloadBanner();
            }

            else {

                pendingAdResume = true;
            }

        }

        else if(shouldShowSharingRequest) {

            // The flag is cleared before asking so that a later resume doesn't ask again, even if
            // consent is refused.
            shouldShowSharingRequest = false;

            requestGate.requestConsent(new ConsentCallback() {

                @Override
                public void onConsentGranted() {

                    // Show fragment to request the user to share the app
                    AppSharingRequestDialogFragment appSharingRequestDialogFragment = new AppSharingRequestDialogFragment();
                    appSharingRequestDialogFragment.show(getSupportFragmentManager(), "RequestAppShare");

                }

            });
        }

        // Below Android 5.0 the in-app review flow is not used, so the rating
        // request is shown here instead
        else if(shouldShowRatingRequest && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            shouldShowRatingRequest = false;
            requestGate.requestConsent(new ConsentCallback() {

                @Override
                public void onConsentGranted() {

                    requestAppRating();
                }
            });
        }


        bannerAdView.resume();

        if(pendingSavedFilesExplanation) {

            pendingSavedFilesExplanation = false;
            getSupportFragmentManager().beginTransaction().add(new ViewingPreviouslySavedFilesExplanationDialogFragment(), "ViewingPreviouslySavedFilesExplanation").commit();
        }

        // If the user cancelled the tutorial, finish the activity
        if(wasTutorialCancelled() && shouldShowTutorial()) {

            // Reset the tutorial cancelled flag
            preferences.edit().putBoolean("dev.mark.share.ui.TutorialActivity.tutorial_cancelled", false).apply();
            finish();
        }

        else if(shouldShowTutorial()) {

            Intent tutorialActivityIntent = new Intent(this, TutorialActivity.class);
            startActivity(tutorialActivityIntent);
        }

    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // isInterstitialReady also requires the cooldown. While it is false, deferred banner work
        // left by an earlier ad is resumed here, and an interstitial neither loaded nor loading is
        // requested once the cooldown is over.
        if(!isInterstitialReady()) {

            if (pendingAdResume) {

                pendingAdResume = false;
                maybeReloadBanner();
            }

        }

        if(shouldLoadInterstitial()) {

            reloadInterstitialAd();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // Restored in onCreate when a saved state exists.
        bundle.putInt(PREVIOUSLY_SELECTED_VIEW_PAGER_PAGE, currentPage);
    }

    @Override
    protected void onStop() {

        super.onStop();
        AppLogger.logDebug(logTag, "onStop called");

    }

    /**
     * Creates the intent to send an email with feedback to the developer
     * @return the email sending intent
     */
    private Intent createFeedbackEmailIntent() {

        final Intent sendFeedbackIntent = new Intent(Intent.ACTION_SENDTO);
        sendFeedbackIntent.setType("text/plain").setData(Uri.parse("mailto:"));
        sendFeedbackIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.developer_email_address)});
        sendFeedbackIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));

        return sendFeedbackIntent;

    }

    /**
     * Checks whether the user should be asked to share the app
     * @return true if the request hasn't been made yet and the app has been installed for 3 days, and false otherwise
     */
    private boolean shouldRequestAppSharing() {

        // The sharing request is due when USER_APP_SHARING_REQUEST_MADE is unset and 3 days have
        // passed since first install, that is 259,200,000 ms.
        boolean requestMade = preferences.getBoolean("dev.mark.share.ui.AppSharingRequestDialogFragment.USER_APP_SHARING_REQUEST_MADE", false);
        boolean isModeratelyOld = hasInstalledFor(TimeUnit.DAYS, 3L);

        return !requestMade && isModeratelyOld;
    }

    /**
     * Checks whether the user never agreed to share the app, or agreed more than a week ago
     * @return true if so, and false otherwise
     */
    private boolean isSharingRequestDue() {

        boolean requestRequired = false;

        long shareTime = preferences.getLong("dev.mark.share.ui.AppSharingRequestDialogFragment.TIME_AND_DATE_USER_AGREED_TO_APP_SHARING", 0);

        // The user never agreed to share the app
        if(shareTime == 0) {

            requestRequired = true;

        }

        // A week has passed since the user agreed to share the app
        else if((shareTime + TimeUnit.DAYS.toMillis(7L)) < System.currentTimeMillis()) {

            requestRequired = true;
        }

        return requestRequired;
    }

    /**
     * Checks whether the user should be asked to rate the app
     * @return true if the rating request flow should be launched, or false otherwise
     */
    private boolean shouldRequestAppRating() {

        /*
         * On Android 5.0 and up, only the time since installation counts.
         * Below that, the request is also made only if it hasn't been made before.
         */
        boolean requestMade = preferences.getBoolean("dev.mark.share.ui.AppRatingRequestDialogFragment.USER_APP_RATING_REQUEST_MADE", false);

        boolean isOld = hasInstalledFor(TimeUnit.DAYS, 21L);

        // From Android 5.0, only the 21-day install age counts (1,814,400,000 ms), since the
        // review flow decides itself whether to show. Below that, the request is also made at most
        // once.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? isOld : (!requestMade && isOld);
    }

    /**
     * Checks how long the app has been installed
     *
     * @return true if the app has been installed for at least intervalCount
     * intervalTimeUnit, and false otherwise
     */
    private boolean hasInstalledFor(TimeUnit intervalTimeUnit, long intervalCount) {
        long firstInstallTime;

        try {

            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            firstInstallTime = packageInfo.firstInstallTime;

        } catch (PackageManager.NameNotFoundException exception) {

            // Treat the app as newly installed
            firstInstallTime = System.currentTimeMillis();
        }

        // The comparison is inclusive. Exactly intervalCount units after install already counts.
        return System.currentTimeMillis() >= (firstInstallTime + intervalTimeUnit.toMillis(intervalCount));

    }

    /**
     * Checks whether the storage write permission has been granted
     *
     * @return true if the permission has been granted or false otherwise.
     */
    private boolean hasStoragePermission() {

        // Any state other than PERMISSION_DENIED counts as granted.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED;
    }

    /**
     * Checks whether an activity exists that can handle the intent
     * @return true if the intent can be handled or false otherwise
     */
    private boolean isIntentResolvable(Intent intent) {

        return intent.resolveActivity(getPackageManager()) != null;
    }

    /**
     * Checks whether the interstitial ad cooldown is over and the ad is neither
     * loaded nor loading
     * @return true if the interstitial ad should be loaded and false otherwise
     */
    private boolean shouldLoadInterstitial() {

        return isInterstitialCooldownOver() && (!interstitialAd.isLoaded() && !interstitialAd.isLoading());
    }

    /**
     * Checks whether the interstitial ad cooldown is over and the ad is loaded
     * @return true if the interstitial ad can be shown
     */
    private boolean isInterstitialReady() {

        return isInterstitialCooldownOver() && interstitialAd.isLoaded();
    }

    private boolean isAdControlsItem(MenuItem item) {

        return item.getItemId() == R.id.activity_view_media_menu_item_ad_controls;
    }

    private boolean isGiveRatingItem(MenuItem item) {

        return item.getItemId() == R.id.activity_view_media_menu_item_give_rating;
    }

    private boolean isPrivacyPolicyItem(MenuItem item) {

        return item.getItemId() == R.id.activity_view_media_menu_item_privacy_policy;
    }

    private boolean isRefreshItem(MenuItem item) {

        return item.getItemId() == R.id.activity_view_media_menu_item_refresh;
    }

    private boolean isReportProblemsItem(MenuItem item) {

        return item.getItemId() == R.id.activity_view_media_menu_item_report_problems;
    }

    private boolean isSettingsItem(MenuItem item) {

        return item.getItemId() == R.id.activity_view_media_menu_item_settings;
    }

    private boolean isShareItem(MenuItem item) {

        return item.getItemId() == R.id.activity_view_media_menu_item_share;
    }

    private boolean isAtLeastLollipop() {

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    private boolean isPermissionGranted(String[] grantedPermissionNames, int[] grantStatus) {

        // Only the first result is checked. An empty result, as from an interrupted request,
        // counts as refused and shows the explanation dialog.
        return grantedPermissionNames.length > 0 && grantStatus[0] == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isPageChangeInActionMode(int position) {

        // A contextual selection does not survive a page change. It is ended only when a different
        // page is selected while the action mode exists.
        return actionMode != null && currentPage != position;
    }

    private boolean shouldShowTutorial() {

        return preferences.getBoolean("dev.mark.share.ui.TutorialActivity.show_tutorial", true);
    }

    private boolean wasTutorialCancelled() {

        return preferences.getBoolean("dev.mark.share.ui.TutorialActivity.tutorial_cancelled", false);
    }

    private boolean hasFlag(int flags, int targetFlag) {

        // All bits of targetFlag must be set. Example: flags 0b1010 with target 0b1000 gives true,
        // and with target 0b0011 gives false.
        return ((flags & targetFlag) == targetFlag);
    }

    private boolean isNotNull(Object object) {

        return object != null;
    }

    private boolean hasSavedState(Bundle bundle) {

        return bundle != null;
    }

    /**
     * Asks the user to rate the app, through the in-app review flow on Android 5.0
     * and up, or through a dialog on older versions.
     */
    private void requestAppRating() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            final ReviewManager manager = ReviewManagerFactory.create(this);
            Task<ReviewInfo> request = manager.requestReviewFlow();

            request.addOnCompleteListener(task -> onReviewInfoReady(manager, task));

        }

        else {

            AppRatingRequestDialogFragment appRatingRequestDialogFrag = new AppRatingRequestDialogFragment();
            appRatingRequestDialogFrag.show(getSupportFragmentManager(), "RequestAppRating");
        }

    }

    private void onReviewInfoReady(ReviewManager manager, Task<ReviewInfo> task) {

        if (task.isSuccessful()) {

            // The review flow is launched only when isSuccessful() holds on the request task. The log line
            // below runs either way.
            Task<Void> flow = manager.launchReviewFlow(ViewMediaActivity.this, task.getResult());
            flow.addOnCompleteListener(completedTask -> onReviewFlowCompleted(completedTask));

        }

        AppLogger.logDebug(logTag, "The request to launch the in-app review flow was completed");
    }

    private void onReviewFlowCompleted(Task<Void> task) {

        AppLogger.logDebug(logTag, "The in-app review flow was completed");

    }

    /**
     * Refreshes the content of the view pager and schedules the banner ad to be reloaded
     */
    private void refreshContent() {

        setupPagerAdapter();

        maybeReloadBanner();
    }

    public FirebaseAnalytics getAnalytics() {

        return analytics;
    }

    private void logViewItemEvent(MediaCategory category) {

        Bundle params = new Bundle();
        params.putString("item_category", category.name().toLowerCase());
        analytics.logEvent("view_item", params);
    }

    private void setupPagerAdapter() {

        viewPager.setAdapter(new MediaPagerAdapter(getSupportFragmentManager(), this));
        // Setting a new adapter resets the selection. currentPage puts the user back on the page
        // they had, including the one restored from the saved state.
        viewPager.setCurrentItem(currentPage);
    }

    public InterstitialAdLoader getInterstitialController() {

        return interstitialController;
    }

    private void reloadBannerAd() {

        // This is a no-op until requestAds has stored a request.
        if(isNotNull(adRequest)) {

            bannerAdView.loadAd(adRequest);
            AppLogger.logDebug(logTag,"Requesting that banner ad be reloaded");
        }
    }

    private void reloadInterstitialAd() {

        // This is a no-op until requestAds has stored a request.
        if(isNotNull(adRequest)) {

            interstitialAd.loadAd(adRequest);
            AppLogger.logDebug(logTag,"Requesting that the interstitial ad be reloaded");
        }

    }

    /**
     * Reloads the banner on every second call, once the banner cooldown is over
     */
    private void maybeReloadBanner() {

        // Any banner work deferred until an interstitial finishes counts as handled as soon as
        // this runs, so the listener body and onRestart won't repeat it.
        pendingAdResume = false;

        if(bannerRefreshPending) {

            if(isBannerCooldownOver()) {

                if(!bannerAdView.isLoading()) {

                    reloadBannerAd();
                }

                bannerRefreshPending = false;
            }
        }

        else {

            bannerRefreshPending = true;
        }
    }

    private boolean isBannerCooldownOver() {

        // lastBannerLoadTime is set by the banner listener body, so this measures 30 s from the
        // last load, not from the last request.
        return System.currentTimeMillis() >= (lastBannerLoadTime + TimeUnit.SECONDS.toMillis(30));
    }

    /**
     * adRequestPending is cleared whatever happens, so onResume acts on it at most once. The
     * method returns true only on the branch that calls show(). Callers that get true set
     * pendingAdResume instead of touching the banner right away.
     */
    private boolean showInterstitialIfReady() {

        adRequestPending = false;

        if(isInterstitialCooldownOver()) {

            if(interstitialAd.isLoaded()) {

                interstitialAd.show();
                return true;
            }

            else if(!interstitialAd.isLoading()) {

                reloadInterstitialAd();
            }

        }

        return false;
    }

    private boolean isInterstitialCooldownOver() {

        // The interstitial ad cooldown lasts 30 seconds after it was closed
        return System.currentTimeMillis() >= lastInterstitialTime + TimeUnit.SECONDS.toMillis(30);
    }

    /**
     * Obtains the width of the screen and uses it to obtain the adaptive ad size
     *
     * @return the ad size for the banner
     */
    private AdSize getAdSize() {
        // Determine the screen width to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        // The width is turned from pixels into dp, since the adaptive size takes a dp width.
        // Example: 1080 px at density 2.75 gives 392.7, truncated to 392.
        int adWidth = (int) (adWidthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    @Override
    public void onPageSelected(int position) {

        if (isPageChangeInActionMode(position)) {

            actionMode.finish();
        }

        currentPage = position;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Lets the user choose where to save the given files: a directory for several
     * files, or a new document for a single file
     */
    @Override
    public void onPathsReady(String[] filteredPaths) {

        // At least one path is expected. The single-path branch reads filePaths[0] to choose the
        // MIME type.
        filePaths = filteredPaths;

        if (filePaths.length > 1) {

            // Above Android 9, the folder explanation is shown once before the directory picker,
            // until its preference flag is set. The dialog gets the same request code 2 that the
            // picker uses.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P && !preferences.getBoolean("dev.mark.share.ui.StorageAccessFrameworkFolderAccessExplanationDialogFragment.FOLDER_ACCESS_EXPLANATION_SHOWN", false)) {

                showFolderAccessExplanation();

            }

            else {

                // Launch the OS's SAF directory picker for directory access
                Intent openDocumentTreeIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(openDocumentTreeIntent, 2);
            }

        }

        else {

            // The same Calendar instance is used for the base name and the time suffix, so both
            // parts describe one moment.
            Calendar instance = Calendar.getInstance();
            String fileName = MediaNameBuilder.buildFileName("-", instance);
            fileName = MediaNameBuilder.timeSuffix(fileName, instance);

            Intent createFileIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            createFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
            createFileIntent.setType(MimeTypes.getMimeType(new File(filePaths[0])));
            createFileIntent.putExtra(Intent.EXTRA_TITLE, fileName);

            // Launch the file picker
            startActivityForResult(createFileIntent, 1);

        }

    }

    @Override
    public boolean requestConsent(ConsentCallback callback) {

        return requestGate.requestConsent(callback);
    }

    @Override
    public void onFinished() {

        showInterstitialIfReady();
    }

    @Override
    public void openWith(MediaCategory source, Intent intent) {

        // When an interstitial can be shown, the intent is not started here. It is kept in
        // pendingIntent and started from the interstitial listener body. pendingAdResume is set on
        // both branches.
        if (!isInterstitialReady()) {

            startActivity(intent);
            logViewItemEvent(source);

        }

        else {

            // The intent is started once the interstitial ad is closed
            showInterstitialIfReady();

            pendingIntent = intent;
            pendingCategory = source;
        }

        pendingAdResume = true;
    }

    @Override
    public void onItemActionDone(int menuItemId) {

        boolean result = false;

        // Forward, save-to and share skip the interstitial at this point. For share, onPause shows
        // it once the user has left the activity.
        if (menuItemId != R.id.activity_view_media_contextual_action_bar_menu_item_forward_to_whatsapp &&
                menuItemId != R.id.activity_view_media_contextual_action_bar_menu_item_save_to &&
                menuItemId != R.id.activity_view_media_contextual_action_bar_menu_item_share) {

            result = showInterstitialIfReady();
        }

        if (menuItemId == R.id.activity_view_media_contextual_action_bar_menu_item_share) {

            shareRequested = true;
        }

        // These three actions lead away from the activity or into a picker, so banner work is
        // deferred through pendingAdResume.
        if (menuItemId == R.id.activity_view_media_contextual_action_bar_menu_item_forward_to_whatsapp ||
                menuItemId == R.id.activity_view_media_contextual_action_bar_menu_item_share ||
                menuItemId == R.id.activity_view_media_contextual_action_bar_menu_item_save_to) {

            pendingAdResume = true;
        }

        // Load a banner ad if needed
        if (menuItemId == R.id.activity_view_media_contextual_action_bar_menu_item_join ||
                menuItemId == R.id.activity_view_media_contextual_action_bar_menu_item_save) {

            // result is true only if the interstitial was shown above. In that case the banner
            // work waits for it.
            if (!result) {

                maybeReloadBanner();

            } else {

                pendingAdResume = true;
            }

        }

        // Show the explanation dialog if the user hasn't been shown it before
        if (menuItemId == R.id.activity_view_media_contextual_action_bar_menu_item_save &&
                !preferences.getBoolean("dev.mark.share.ui.ViewingPreviouslySavedFilesExplanationDialogFragment.VIEWING_PREVIOUSLY_SAVED_FILES_EXPLANATION_SHOWN", false)) {

            // While the ad is showing, the dialog is shown on resume instead
            if(!result) {

                new ViewingPreviouslySavedFilesExplanationDialogFragment().show(getSupportFragmentManager(), "ViewingPreviouslySavedFilesExplanation");
            }

            else {

                pendingSavedFilesExplanation = true;
            }
        }

    }

    private void showFolderAccessExplanation() {

        Bundle arg = new Bundle();
        arg.putInt("dev.mark.share.ui.StorageAccessFrameworkFolderAccessExplanationDialogFragment.ACTIVITY_REQUEST_CODE_FRAGMENT_ARGUMENT", 2);

        StorageAccessFrameworkFolderAccessExplanationDialogFragment dialogFragment = new StorageAccessFrameworkFolderAccessExplanationDialogFragment();
        dialogFragment.setArguments(arg);
        dialogFragment.setCancelable(false);
        dialogFragment.show(getSupportFragmentManager(), "SAFStorageAccessExplanation");
    }

    @Override
    public void execute(Runnable task) {

        // submit on a shut-down executor throws RejectedExecutionException. After onDestroy, tasks
        // are dropped instead.
        if(!executor.isShutdown()) {

            executor.submit(task);
        }
    }

    @Override
    public void requestAds(AdRequest adRequest) {

        // MobileAds is initialized only on the first call for this activity. The app volume of 0
        // applies to ad audio.
        if(!adsInitialized) {

            MobileAds.initialize(this, adAppId);
            MobileAds.setAppVolume(.0f);
            adsInitialized = true;
        }

        // Ads are loaded and adRequest is stored only when isSharingRequestDue() holds. Otherwise
        // adRequest stays null, and reloadBannerAd and reloadInterstitialAd do nothing.
        if(isSharingRequestDue()) {

            this.adRequest = adRequest;
            bannerAdView.loadAd(adRequest);
            interstitialAd.loadAd(adRequest);
        }

    }

    /**
     * Window.setStatusBarColor needs Android 5.0. The only caller checks isAtLeastLollipop first,
     * which is why the lint warning is suppressed.
     */
    @SuppressLint("NewApi")
    private void animateStatusBarColor(int duration) {

        final int initialStatusBarColor = ContextCompat.getColor(this, R.color.whatsapp_status_bar_when_contextual_app_bar_visible_green);
        final int finalStatusBarColor = ContextCompat.getColor(this, R.color.whatsapp_status_bar_green);
        final ValueAnimator statusBarColorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), initialStatusBarColor, finalStatusBarColor);

        class WindowStatusBarColorListener implements ValueAnimator.AnimatorUpdateListener {

            private Window window = getWindow();

            @Override
            public void onAnimationUpdate(ValueAnimator statusBarColorAnim) {

                int animatedValue = (Integer) statusBarColorAnim.getAnimatedValue();
                window.setStatusBarColor(animatedValue);
            }
        }

        statusBarColorAnimator.addUpdateListener(new WindowStatusBarColorListener());
        statusBarColorAnimator.setDuration(duration);
        statusBarColorAnimator.start();
    }

    private void animateToolbarColor(int duration) {

        final int initialToolbarColor = ContextCompat.getColor(this, R.color.whatsapp_contextual_app_bar_green);
        final int finalToolbarColor = ContextCompat.getColor(this, R.color.whatsapp_toolbar_green);
        final ValueAnimator toolbarColorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), initialToolbarColor, finalToolbarColor);

        class ToolbarColorListener implements ValueAnimator.AnimatorUpdateListener {

            @Override
            public void onAnimationUpdate(ValueAnimator toolbarColorAnim) {

                int animatedValue = (Integer) toolbarColorAnim.getAnimatedValue();

                toolbar.setBackgroundColor(animatedValue);
                tabLayout.setBackgroundColor(animatedValue);

            }

        }

        toolbarColorAnimator.addUpdateListener(new ToolbarColorListener());
        toolbarColorAnimator.setDuration(duration);
        toolbarColorAnimator.start();

    }

    @Override
    public void onActionModeStarted(ActionMode actionMode) {

        super.onActionModeStarted(actionMode);

        // Record the new current action mode in effect
        this.actionMode = actionMode;

        // Entering action mode switches colors at once, while leaving it animates back over 900
        // ms. The start colors of the exit animations match the colors set here.
        int finalColor = ContextCompat.getColor(this, R.color.whatsapp_contextual_app_bar_green);

        // Color the toolbar and tabs as the contextual app bar
        toolbar.setBackgroundColor(finalColor);
        tabLayout.setBackgroundColor(finalColor);

        tabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.whatsapp_tab_unselected_text_when_contextual_app_bar_visible_green),
                        ContextCompat.getColor(this, R.color.white));

        // The status bar color can only be set from Android 5.0.
        if (isAtLeastLollipop()) {

            Window window = getWindow();
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.whatsapp_status_bar_when_contextual_app_bar_visible_green));

        }

    }

    @Override
    public void onActionModeFinished(ActionMode actionMode) {

        super.onActionModeFinished(actionMode);

        // Revert the action bar to the color it had before the start of the action mode
        animateToolbarColor(900);

        tabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.whatsapp_tab_unselected_text_green),
                ContextCompat.getColor(this, R.color.white));

        if (isAtLeastLollipop()) {

            animateStatusBarColor(900);
        }

    }
}
