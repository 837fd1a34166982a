/*
 * Finds which WhatsApp variant is installed and builds a plain-text share intent aimed at it.
 */
package dev.mark.share.utilities;

import android.content.Context;
import android.content.Intent;

import dev.mark.share.R;

public class WhatsAppIntents {

    private final Context context;

    public WhatsAppIntents(Context context){
        this.context = context;
    }

    private boolean isActivityAvailable(Intent intent){
        return intent.resolveActivity(context.getPackageManager())
                != null;
    }

    public String findInstalledWhatsAppPackage(){
        String whatsAppPackageName = context.
                getString(R.string.whatsapp_package_name);
        String whatsAppBusinessPackageName = context.
                getString(R.string.whatsapp_business_package_name);
        String gbWhatsAppPackageName = context.
                getString(R.string.gb_whatsapp_package_name);

        Intent intent = new Intent();
        // The order sets the priority: the standard package, then the GB variant, then Business.
        // The first package with a resolvable activity is returned; if none has one, the method
        // returns null.
        String[] packages = {whatsAppPackageName,
                gbWhatsAppPackageName,
                whatsAppBusinessPackageName};
        for (String packageName : packages) {
            // One Intent is reused, and each pass replaces its package before resolving.
            intent.setPackage(packageName);
            if (isActivityAvailable(intent)){
                return packageName;
            }
        }
        return null;
    }

    public Intent createShareIntent() {
        String TEXT_TYPE = "text/plain";

        // The message is the headline, a blank line, and then the web store link.
        String itemToSend = context.getString(R.string.share_app_headline) +
                "\n\n" +
                context.getString(R.string.re_share_playstore_web_uri);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT,
                itemToSend);
        intent.setType(TEXT_TYPE);
        // If no variant is found, this passes null, so the intent is not bound to any package.
        intent.setPackage(findInstalledWhatsAppPackage());
        return intent;
    }
}
