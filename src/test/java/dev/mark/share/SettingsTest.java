/*
 * Walks the save-files settings flow. The settings menu opens SaveFilesSettingsActivity, the
 * images spinner's last entry starts a folder-tree picker, and chooseFolder answers the picker
 * with a tree URI for a folder under external storage. AppHost.installDocumentsProvider runs
 * first, so the tree URI's provider can be queried when the result arrives. The chosen folder's
 * URI and name are read back from the settings preference file under the KEY prefix.
 */
package dev.mark.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.widget.Spinner;

import com.android.externalstorage.ExternalStorageProvider;

import dev.mark.share.ui.settings.SaveFilesSettingsActivity;
import dev.mark.share.ui.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Prefix of the keys the save-files screen stores; the tests append move_images_to and
     * moved_images_directory_name.
     */
    private static final String KEY = "dev.mark.share.ui.settings.SaveFilesSettingsActivity.";

    private static Spinner imagesSpinner(Activity settings) {
        return settings.findViewById(R.id.activity_save_files_images_spinner);
    }

    /** The user picks the spinner entry at the position, and the tree picker answers with the folder. */
    private static void chooseFolder(Activity settings, File folder) {
        Spinner spinner = imagesSpinner(settings);
        // Calls the listener directly with the last position, the entry that opens the picker; the
        // view argument is null.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, spinner.getCount() - 1, 0);
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // The tree names the folder by its primary: document id, the form the documents provider
        // resolves.
        Uri tree = DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, AppHost.documentId(folder));
        // Delivered as if the picker returned RESULT_OK with the tree as its data.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
    }

    /** A folder that accepts documents is stored with its name and kept; others are refused; Default clears. */
    @Test
    public void saveFilesSettingsStoreChosenFolder() {
        Application app = AppHost.startProcess();
        AppHost.installDocumentsProvider();
        File folder = new File(Environment.getExternalStorageDirectory(), "Chosen");
        File readOnly = new File(Environment.getExternalStorageDirectory(), "ReadOnly");
        // ReadOnly loses its write permission, so the provider reports it without the create flag
        // and the screen refuses it.
        assertTrue(folder.mkdirs() && readOnly.mkdirs() && readOnly.setWritable(false));
        SharedPreferences settings = app.getSharedPreferences("dev.mark.share.ui.settings.SettingsActivity.shared_preference", 0);

        Activity menu = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        menu.findViewById(R.id.activity_settings_launch_save_files_settings_activity).performClick();
        Intent open = shadowOf(menu).getNextStartedActivity();
        Activity saveFiles = Robolectric.buildActivity(SaveFilesSettingsActivity.class, open).setup().get();
        chooseFolder(saveFiles, readOnly);
        assertEquals("Files cannot be saved in this folder, choose another one", ShadowToast.getTextOfLatestToast());
        // A refused folder leaves no key behind.
        assertFalse(settings.contains(KEY + "move_images_to"));

        chooseFolder(saveFiles, folder);
        String tree = settings.getString(KEY + "move_images_to", null);
        // The stored value is the tree URI with id primary:Chosen, the folder's path relative to
        // external storage.
        assertEquals(DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:Chosen").toString(), tree);
        assertEquals("Chosen", settings.getString(KEY + "moved_images_directory_name", null));
        // The screen takes a persisted permission on the tree, and it is the only one, at index 0.
        assertEquals(Uri.parse(tree), app.getContentResolver().getPersistedUriPermissions().get(0).getUri());

        // Opening the screen again shows the stored folder name as the first spinner entry.
        Activity reopened = Robolectric.buildActivity(SaveFilesSettingsActivity.class, open).setup().get();
        assertEquals("Chosen", imagesSpinner(reopened).getItemAtPosition(0));
        Spinner spinner = imagesSpinner(reopened);
        // Once a folder is stored, position 1 is the default entry: choosing it removes the stored
        // URI and puts Default folder back at position 0.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 1, 1);
        assertNull(settings.getString(KEY + "move_images_to", null));
        assertEquals("Default folder", spinner.getItemAtPosition(0));
    }
}
