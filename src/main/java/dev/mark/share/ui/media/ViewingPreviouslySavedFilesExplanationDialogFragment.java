/*
 * Shows a one-button explanation dialog about viewing previously saved files. Pressing the
 * positive button writes true under a fixed key in a named, private SharedPreferences file. Any
 * other button value cancels the dialog.
 */
package dev.mark.share.ui.media;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import dev.mark.share.R;

/**
 * Explanation dialog about viewing previously saved files.
 */
public class ViewingPreviouslySavedFilesExplanationDialogFragment extends DialogFragment
{

    private static final String TAG =
            ViewingPreviouslySavedFilesExplanationDialogFragment.class.getName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final String message = getString(R.string.
                fragment_viewing_previously_saved_files_explanation_dialog_message);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setPositiveButton(R.string.fragment_app_functions_explanation_dialog_positive_response, new PositiveClickListener());
        return builder.create();
    }

    private class PositiveClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // The preferences file name and key are literal strings here, so any code that
                    // reads the flag must use exactly the same strings.
                    final SharedPreferences prefs = getContext().
                            getSharedPreferences("dev.mark.share.ui.settings.SettingsActivity.shared_preference", Context.MODE_PRIVATE);
                    // apply() writes to disk in the background. The in-memory value is updated at
                    // once.
                    prefs.edit().putBoolean("dev.mark.share.ui.ViewingPreviouslySavedFilesExplanationDialogFragment.VIEWING_PREVIOUSLY_SAVED_FILES_EXPLANATION_SHOWN", true).apply();
                    break;

                // Only a positive button is set, so this branch covers any other "which" value by
                // cancelling the dialog.
                default:
                    dialog.cancel();
            }
        }
    }
}
