/*
 * Builds ACTION_VIEW intents for the store listing, one from the app URI string resource and one
 * from the web URI string resource. The context is used only to read those strings.
 */
package dev.mark.share.utilities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import dev.mark.share.R;

public class PlayStoreIntents {

    private final Context context;

    public PlayStoreIntents(Context context){
        this.context = context;
    }

    public Intent createAppIntent(){
        return new Intent(Intent.ACTION_VIEW,
                Uri.parse(context.getString(R.string.re_share_playstore_app_uri)));

    }

    public Intent createWebIntent(){
        return new Intent(Intent.ACTION_VIEW,
                Uri.parse(context.getString(R.string.re_share_playstore_web_uri)));
    }
}
