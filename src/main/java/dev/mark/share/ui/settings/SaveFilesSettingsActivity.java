/*
 * Lets the user pick, separately for images and videos, either the default folder or a folder
 * chosen through the Storage Access Framework tree picker. Each spinner has its own
 * FolderSpinnerListener and adapter. Choosing the folder entry launches the picker with request
 * code 1 or 2, and onActivityResult routes the result by that code back to the matching listener.
 * A picked folder that accepts new documents has its display name and tree URI written to the
 * shared preferences file, and a persistable read and write grant is taken; a cancelled pick
 * resets that spinner to the default.
 */
package dev.mark.share.ui.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import dev.mark.share.R;
import dev.mark.share.utilities.AppLogger;

import java.util.ArrayList;

public class SaveFilesSettingsActivity extends AppCompatActivity {

    private static final String appPreferencesFileName =
            "dev.mark.share.ui.settings.SettingsActivity.shared_preference";
    /**
     * The move-to keys hold the chosen tree URI as a string and also tell the two listeners apart
     * in getRequestCode; the directory-name keys hold the folder's display name.
     */
    private static final String moveImagesToKey =
            "dev.mark.share.ui.settings.SaveFilesSettingsActivity.move_images_to";
    private static final String moveVideosToKey =
            "dev.mark.share.ui.settings.SaveFilesSettingsActivity.move_videos_to";
    private static final String movedImagesKey =
            "dev.mark.share.ui.settings.SaveFilesSettingsActivity.moved_images_directory_name";
    private static final String movedVideosKey =
            "dev.mark.share.ui.settings.SaveFilesSettingsActivity.moved_videos_directory_name";

    /**
     * Loaded from resources in onCreate, before any adapter or listener uses them; spinner entries
     * are compared against them by value.
     */
    private String defaultChoiceLabel, chooseFolderLabel;
    private final String tag, storageTipShownKey;
    /**
     * Set to 1 and 2; onActivityResult uses them to decide which listener gets the picked folder.
     */
    private final int imagesRequestCode, videosRequestCode;

    public SaveFilesSettingsActivity() {
        storageTipShownKey = "dev.mark.share.ui.settings.SaveFilesSettingsActivity.storage_access_framework_tip_shown";
        tag = SaveFilesSettingsActivity.class.getSimpleName();
        imagesRequestCode = 1; videosRequestCode = 2;
    }

    /**
     * Handles one spinner: it stores that spinner's choice under its own pair of keys and rebuilds
     * its adapter when the choice changes.
     */
    private class FolderSpinnerListener implements AdapterView.OnItemSelectedListener{
        private final SharedPreferences preferences,defaultPreferences;
        private final String directoryNameKey,moveToKey;
        private final ContentResolver contentResolver;
        private final Spinner spinner;
        private final ArrayAdapter<String> adapter;

        private FolderSpinnerListener(String moveToKey, String directoryNameKey, Spinner spinner, ArrayAdapter<String> adapter) {
            // The activity's own preferences hold only the tip flag.
            this.preferences = getSharedPreferences(appPreferencesFileName, MODE_PRIVATE);
            this.defaultPreferences = getPreferences(MODE_PRIVATE);
            this.moveToKey = moveToKey; this.directoryNameKey = directoryNameKey;
            this.contentResolver = getContentResolver();
            this.spinner = spinner; this.adapter = adapter;
        }

        /**
         * Clears the saved folder name and URI, shrinks the list back to the two fixed entries and
         * selects the default one.
         */
        private void resetToDefault(){
            preferences.edit().
                    remove(defaultChoiceLabel).
                    remove(directoryNameKey).remove(moveToKey).
                    apply();
            adapter.clear();
            adapter.add(defaultChoiceLabel);
            adapter.add(chooseFolderLabel);
            spinner.setSelection(0);
        }

        /**
         * Any key other than the two move-to constants throws, so a listener can only serve the
         * images or the videos spinner.
         */
        private int getRequestCode(){
            switch (moveToKey){
                case moveImagesToKey:
                    return imagesRequestCode;
                case moveVideosToKey:
                    return videosRequestCode;
                default:
                    throw new IllegalArgumentException("Unidentifiable Spinner");
            }
        }
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private void readDocumentInfo(Cursor cursor,Uri treeRoot) {
            try {
                cursor.moveToFirst();
                int flags = cursor.getInt(cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_FLAGS));
                if (hasFlag(flags, DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE)) {
                    String displayName = cursor.
                        getString(cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
                    adapter.clear();
                    adapter.add(displayName);
                    adapter.add(defaultChoiceLabel);
                    adapter.add(chooseFolderLabel);
                    spinner.setSelection(0);
                    preferences.edit().
                        putString(directoryNameKey, displayName).
                        putString(moveToKey, treeRoot.toString()).apply();
                    contentResolver.
                        takePersistableUriPermission(treeRoot,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else {
                    Toast.makeText(getApplicationContext(),
                        R.string.activity_save_files_settings_choose_another_directory_warning,
                        Toast.LENGTH_SHORT).
                        show();
                }
            }finally {
                cursor.close();
            }
        }

        /**
         * True only when every bit of flag is set in flags: for example, flags 6 with flag 4 gives
         * 6 & 4 = 4, which is true, while flag 1 gives 0, which is false.
         */
        private boolean hasFlag(int flags, int flag) {
            return (flags & flag) == flag;
        }

        private boolean valuesEqual(String str1, String str2){
            return str1.equals(str2);
        }
        private boolean isNull(Object object){
            return object == null;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        void onFolderPicked(Uri treeRoot) {
            if (isNull(treeRoot))
                resetToDefault();
            else {
                Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(treeRoot,
                        DocumentsContract.getTreeDocumentId(treeRoot));
                String[] projection = new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_FLAGS};
                Cursor cursor = contentResolver.query(documentUri, projection, null, null, null);
                if (!isNull(cursor))
                    readDocumentInfo(cursor, treeRoot);
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String str = (String) parent.getItemAtPosition(position);
            if (valuesEqual(str, defaultChoiceLabel))
                resetToDefault();
            else if (valuesEqual(str, chooseFolderLabel)) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(intent, getRequestCode());
                boolean tipShown = defaultPreferences.getBoolean(storageTipShownKey, false);
                if (!tipShown) {
                    String message = getString(R.string.storage_access_framework_show_storage_hint);
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    defaultPreferences.edit().putBoolean(storageTipShownKey, true).apply();
                }
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    private ArrayAdapter<String> createChoicesAdapter(){
        // Each spinner gets its own list, starting with default then choose; capacity 3 covers the
        // folder name added later.
        ArrayList<String> choices = new ArrayList<>(3);
        choices.add(defaultChoiceLabel);
        choices.add(chooseFolderLabel);
        ArrayAdapter<String> choicesAdapter = new ArrayAdapter<>(this,
                R.layout.activity_save_files_settings_spinner_custom_text_view, choices);
        choicesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return choicesAdapter;
    }

    /**
     * Any request code other than the two known ones throws IllegalArgumentException.
     */
    private void onFolderChosen(int requestCode, Uri folderRoot){
        if (requestCode == imagesRequestCode)
            imagesListener.onFolderPicked(folderRoot);
        else if (requestCode == videosRequestCode)
            videosListener.onFolderPicked(folderRoot);
        else
            throw new IllegalArgumentException("Unidentifiable folder request code");
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Any result other than RESULT_OK, such as a cancelled picker, is passed on as null, which
        // resets that spinner.
        if (resultCode == Activity.RESULT_OK) {
            onFolderChosen(requestCode, resultData.getData());
            AppLogger.logDebug(tag, "Document choice delivered");
        }
        else
            onFolderChosen(requestCode, null);
    }

    /**
     * Assigned in onCreate, which runs before any result reaches onActivityResult.
     */
    private FolderSpinnerListener imagesListener, videosListener;

    /**
     * The saved value is the folder display name, or the default label when none is stored. A name
     * is inserted at position 0, so a saved name such as Pictures makes the list Pictures,
     * default, choose, with the name showing as the first entry.
     */
    private void restoreSpinnerSelection(Spinner spinner, ArrayAdapter<String> adapter, String savedMoveAt){
        if(savedMoveAt.equals(defaultChoiceLabel))
            spinner.setSelection(0);
        else {
            adapter.insert(savedMoveAt, 0);
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_files_settings);
        Toolbar toolbar = findViewById(R.id.activity_save_files_settings_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Spinner moveWhatsAppImagesSpinner = findViewById(R.id.activity_save_files_images_spinner);
        Spinner moveWhatsAppVideosSpinner = findViewById(R.id.activity_save_files_videos_spinner);

        Resources resources = getResources();
        defaultChoiceLabel = resources.getString(R.string.activity_save_files_settings_user_choice_use_default_folder);
        chooseFolderLabel = resources.getString(R.string.activity_save_files_settings_user_choice_choose_a_folder);

        // A missing directory-name key falls back to the default label, which
        // restoreSpinnerSelection treats as no saved folder.
        SharedPreferences preferences = getSharedPreferences(appPreferencesFileName, MODE_PRIVATE);
        String savedImagesChoice = preferences.getString(movedImagesKey, defaultChoiceLabel);
        String savedVideosChoice = preferences.getString(movedVideosKey, defaultChoiceLabel);
        ArrayAdapter<String> imagesChoicesAdapter = createChoicesAdapter();
        moveWhatsAppImagesSpinner.setAdapter(imagesChoicesAdapter);
        moveWhatsAppImagesSpinner.setOnItemSelectedListener(
                imagesListener = new FolderSpinnerListener(moveImagesToKey,movedImagesKey,
                        moveWhatsAppImagesSpinner,imagesChoicesAdapter));
            restoreSpinnerSelection(moveWhatsAppImagesSpinner,imagesChoicesAdapter, savedImagesChoice);
        ArrayAdapter<String> videosChoicesAdapter = createChoicesAdapter();
        moveWhatsAppVideosSpinner.setAdapter(videosChoicesAdapter);
        moveWhatsAppVideosSpinner.setOnItemSelectedListener(
                videosListener = new FolderSpinnerListener(moveVideosToKey, movedVideosKey,
                        moveWhatsAppVideosSpinner,videosChoicesAdapter));
            restoreSpinnerSelection(moveWhatsAppVideosSpinner, videosChoicesAdapter, savedVideosChoice);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the toolbar's up arrow, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }
}
