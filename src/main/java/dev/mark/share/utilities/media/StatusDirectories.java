/*
 * Builds public constant paths once, at class load, on the primary external storage for the hidden
 * .Statuses folders of several WhatsApp variants, in both root and Android/media layouts; no path
 * is checked for existence.
 */
package dev.mark.share.utilities.media;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.regex.Matcher;

public final class StatusDirectories {
	public static final String whatsAppStatusesDir,
			whatsAppAndroidStatusesDir,
			businessStatusesDir,
			businessAndroidStatusesDir,
			gbWhatsAppStatusesDir,
			dualAppWhatsAppStatusesDir,
			dualAppBusinessStatusesDir;

	static {
		String defaultExternalDirPath = Environment.getExternalStorageDirectory().getAbsolutePath();

		// quoteReplacement escapes backslashes and dollar signs so replaceAll inserts
		// File.separator literally.
		String separatorAsRegex = Matcher.quoteReplacement(File.separator);

		// replaceAll applies to the literal before concatenation, so only the suffix is converted
		// and the storage root is kept as is.
		whatsAppStatusesDir = defaultExternalDirPath
				+ "/WhatsApp/Media/.Statuses"
				.replaceAll("/", separatorAsRegex);

		whatsAppAndroidStatusesDir = defaultExternalDirPath
				+ "/Android/media/com.whatsapp/WhatsApp/Media/.Statuses"
				.replaceAll("/", separatorAsRegex);

		Log.d("MediaDirectoryHelper", whatsAppAndroidStatusesDir);

		businessStatusesDir = defaultExternalDirPath
				+ "/WhatsApp Business/Media/.Statuses"
				.replaceAll("/", separatorAsRegex);

		businessAndroidStatusesDir = defaultExternalDirPath
				+ "/Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses"
				.replaceAll("/", separatorAsRegex);

		gbWhatsAppStatusesDir = defaultExternalDirPath
				+ "/GBWhatsApp/Media/.Statuses"
				.replaceAll("/", separatorAsRegex);

		dualAppWhatsAppStatusesDir = defaultExternalDirPath
				+ "/DualApp/WhatsApp/Media/.Statuses"
				.replaceAll("/", separatorAsRegex);

		dualAppBusinessStatusesDir = defaultExternalDirPath
				+ "/DualApp/WhatsApp Business/Media/.Statuses"
				.replaceAll("/", separatorAsRegex);
	}
}
