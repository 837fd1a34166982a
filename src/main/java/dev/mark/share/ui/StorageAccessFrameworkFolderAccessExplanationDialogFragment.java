/*
 * Explains why folder access is needed, then on confirmation asks the system folder picker for a
 * document tree. The request code comes from the fragment arguments and is handed to the inner
 * listener. The listener marks the explanation as shown in the settings preferences and starts the
 * picker through the host activity. The picker result therefore arrives in the activity's
 * onActivityResult with that code, not in this fragment.
 */
package dev.mark.share.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import dev.mark.share.R;

public class StorageAccessFrameworkFolderAccessExplanationDialogFragment extends DialogFragment
{
    private static final String TAG = StorageAccessFrameworkFolderAccessExplanationDialogFragment.class.getName();

    private class FolderAccessClickListener implements DialogInterface.OnClickListener
    {
        /**
         * The code the host activity matches against when the folder-picker result returns.
         */
        private final int requestCode;

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // Only a positive button is added in onCreateDialog, so the else branch is reached
            // only by other dismiss paths the dialog may report.
            if(which == DialogInterface.BUTTON_POSITIVE) // this is the only button...
            {
                Context context = getContext();

                SharedPreferences sharedPreferences = context.getSharedPreferences("dev.mark.share.ui.settings.SettingsActivity.shared_preference", Context.MODE_PRIVATE);

                // The flag is written before the picker starts, so it is set even if the user then
                // backs out of the picker.
                sharedPreferences.edit().putBoolean("dev.mark.share.ui.StorageAccessFrameworkFolderAccessExplanationDialogFragment.FOLDER_ACCESS_EXPLANATION_SHOWN", true).apply();

                Intent requestFolderIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

                // startActivityForResult is called on the activity rather than on the fragment,
                // which sends the result to the activity's callback.
                getActivity().startActivityForResult(requestFolderIntent, requestCode);
            }
            else{
                dialog.cancel();
            }
        }

        private FolderAccessClickListener(int requestCode)
        {
            this.requestCode = requestCode;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The fragment must be created with an arguments bundle. If the key is absent, getInt
        // returns 0 and that becomes the request code.
        int requestCode = getArguments().getInt("dev.mark.share.ui.StorageAccessFrameworkFolderAccessExplanationDialogFragment.ACTIVITY_REQUEST_CODE_FRAGMENT_ARGUMENT");

        String msg =
                getString(R.string.fragment_storage_access_framework_folder_access_explanation_dialog_message, getString(R.string.app_name));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(msg);

        FolderAccessClickListener folderAccessClickListener = new FolderAccessClickListener(requestCode);
        builder.setPositiveButton(R.string.fragment_app_functions_explanation_dialog_positive_response, folderAccessClickListener);

        return builder.create();
    }
}
