/*
 * Accepts a file only when its whole absolute path matches a case-insensitive regex given at
 * construction; one Matcher is reset for each file, so calls on one instance must not overlap.
 */
package dev.mark.share.utilities.media;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MediaFileFilter implements FileFilter {
	// Reused for every file; reset() points it at the next path
	private final Matcher m;

	public MediaFileFilter(String mediaFileExtensionRegex) {
		Pattern mediaFilePath
				= Pattern.compile(mediaFileExtensionRegex, Pattern.CASE_INSENSITIVE);
		m       = mediaFilePath.matcher("initialization");
	}

	@Override
	public boolean accept(File file) {
		// matches() needs the entire path to match, not just its end.
		return m.reset(file.getAbsolutePath())
				.matches();
	}
}
