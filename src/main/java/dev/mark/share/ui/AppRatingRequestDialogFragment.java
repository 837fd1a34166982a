/*
 * Shows a three-button dialog asking the user to rate the app, and handles each button in one
 * inner listener. Positive and negative both record in the shared settings preferences that the
 * rating request was made, while neutral only closes the dialog and leaves that flag unset. On
 * positive, the listener builds a store-app intent and a web intent from PlayStoreIntents. It
 * opens the first one that resolves to an activity, or shows an error toast when neither does.
 */
package dev.mark.share.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import dev.mark.share.R;
import dev.mark.share.utilities.PlayStoreIntents;

public class AppRatingRequestDialogFragment extends DialogFragment
{
    private static final String TAG = AppRatingRequestDialogFragment.class.getName();

    private class RatingDialogClickListener implements DialogInterface.OnClickListener
    {
        /**
         * An intent resolves when the package manager finds an activity to handle it, so
         * startActivity is only called on intents that will not fail for lack of a handler.
         */
        private boolean canResolve(Intent intent, PackageManager packageManager)
        {
            return intent.resolveActivity(packageManager) != null;
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            Context context = getContext();

            // Uses the same settings preference file that the other dialogs and TutorialActivity
            // write to.
            SharedPreferences sharedPreferences = context.getSharedPreferences("dev.mark.share.ui.settings.SettingsActivity.shared_preference", Context.MODE_PRIVATE);

            if(which == DialogInterface.BUTTON_POSITIVE)
            {
                sharedPreferences.edit().putBoolean("dev.mark.share.ui.AppRatingRequestDialogFragment.USER_APP_RATING_REQUEST_MADE", true).apply();

                PlayStoreIntents playStoreIntents = new PlayStoreIntents(context);

                Intent appIntent = playStoreIntents.createAppIntent();
                Intent webIntent = playStoreIntents.createWebIntent();

                // The store app is tried before the web page; the web intent is only a fallback.
                if(canResolve(appIntent, context.getPackageManager()))
                    startActivity(appIntent);
                else if(canResolve(webIntent, context.getPackageManager()))
                    startActivity(webIntent);
                else
                {
                    String message = context.getString(R.string.fragment_app_rating_request_error);

                    // The toast uses the application context rather than the fragment's, because
                    // the dialog is cancelled right after this.
                    Toast.makeText(context.getApplicationContext(),
                                    message,
                                    Toast.LENGTH_LONG).show();
                }

                dialog.cancel();
            }
            else if(which == DialogInterface.BUTTON_NEGATIVE)
            {
                sharedPreferences.edit().putBoolean("dev.mark.share.ui.AppRatingRequestDialogFragment.USER_APP_RATING_REQUEST_MADE", true).apply();

                dialog.cancel();
            }
            else{ // neutral button
                dialog.cancel();
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        String msg =
                getString(R.string.fragment_app_rating_request_dialog_message, getString(R.string.app_name));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(msg);

        RatingDialogClickListener dialogClickListener = new RatingDialogClickListener();
        // The same listener serves all three buttons and tells them apart by the which code.
        builder.setPositiveButton(R.string.fragment_dialog_positive_response, dialogClickListener);
        builder.setNeutralButton(R.string.fragment_dialog_neutral_response, dialogClickListener);
        builder.setNegativeButton(R.string.fragment_dialog_negative_response, dialogClickListener);

        return builder.create();
    }
}
