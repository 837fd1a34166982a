/*
 * Shows a three-button dialog asking the user to share the app, with one inner listener handling
 * every button. Positive records that the request was made and the time the user agreed. It then
 * starts a share intent from WhatsAppIntents and finishes the host activity. Negative records only
 * the request flag, and neutral just closes the dialog, so a neutral answer leaves no trace in the
 * settings preferences.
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
import dev.mark.share.utilities.WhatsAppIntents;

public class AppSharingRequestDialogFragment extends DialogFragment
{
    private static final String TAG = AppSharingRequestDialogFragment.class.getName();

    private class SharingDialogClickListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            Context context = getContext();

            SharedPreferences sharedPreferences = context.getSharedPreferences("dev.mark.share.ui.settings.SettingsActivity.shared_preference", Context.MODE_PRIVATE);

            if(which == DialogInterface.BUTTON_POSITIVE)
            {
                // Both values go in one editor, so the flag and the agreement time are written
                // together by a single apply.
                sharedPreferences.edit().putBoolean("dev.mark.share.ui.AppSharingRequestDialogFragment.USER_APP_SHARING_REQUEST_MADE", true)
                        .putLong("dev.mark.share.ui.AppSharingRequestDialogFragment.TIME_AND_DATE_USER_AGREED_TO_APP_SHARING", System.currentTimeMillis()).apply();

                WhatsAppIntents sharingIntents = new WhatsAppIntents(context);

                Intent shareIntent = sharingIntents.createShareIntent();

                // setFlags replaces any flags the intent already carried with
                // FLAG_ACTIVITY_NEW_TASK alone.
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Unlike the rating dialog, this does not check that the intent resolves before
                // starting it.
                startActivity(shareIntent);

                // The positive path ends by finishing the host activity instead of cancelling the
                // dialog.
                getActivity().finish();
            }
            else if(which == DialogInterface.BUTTON_NEGATIVE)
            {
                sharedPreferences.edit().putBoolean("dev.mark.share.ui.AppSharingRequestDialogFragment.USER_APP_SHARING_REQUEST_MADE", true).apply();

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
                getString(R.string.fragment_app_sharing_request_dialog_message, getString(R.string.app_name));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(msg);

        SharingDialogClickListener dialogClickListener = new SharingDialogClickListener();
        builder.setPositiveButton(R.string.fragment_dialog_positive_response, dialogClickListener);
        builder.setNeutralButton(R.string.fragment_dialog_neutral_response, dialogClickListener);
        builder.setNegativeButton(R.string.fragment_dialog_negative_response, dialogClickListener);

        return builder.create();
    }
}
