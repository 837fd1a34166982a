/*
 * Explains why storage permission is needed, then on confirmation requests WRITE_EXTERNAL_STORAGE
 * from the host activity. The activity is captured when the dialog is built and passed to the
 * single-button listener. The grant result therefore goes to that activity's permission callback
 * with request code 0.
 */
package dev.mark.share.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import dev.mark.share.R;

public class StoragePermissionExplanationDialogFragment extends DialogFragment
{
    private static final String TAG = StoragePermissionExplanationDialogFragment.class.getName();

    private class PermissionClickListener implements DialogInterface.OnClickListener
    {
        /**
         * The activity the permission request is made on; it is captured in onCreateDialog.
         */
        private final Activity activity;

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            if(which == DialogInterface.BUTTON_POSITIVE) // this is the only button...
            {
                // Request code 0 is what the activity's onRequestPermissionsResult sees for this
                // request.
                ActivityCompat.requestPermissions(activity,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        0);
            }
            else{
                dialog.cancel();
            }
        }

        private PermissionClickListener(Activity activity)
        {
            this.activity = activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        String msg =
                getString(R.string.fragment_storage_permission_explanation_dialog_message);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(msg);

        // getActivity is read here, at dialog creation, rather than at click time.
        PermissionClickListener permissionClickListener = new PermissionClickListener(getActivity());
        builder.setPositiveButton(R.string.fragment_app_functions_explanation_dialog_positive_response, permissionClickListener);

        return builder.create();
    }
}
