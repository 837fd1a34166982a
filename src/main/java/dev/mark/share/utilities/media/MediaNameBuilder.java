/*
 * Builds file-name text from a Calendar: a "WA" date stamp framed by a separator, and a time
 * suffix appended to a prefix.
 */
package dev.mark.share.utilities.media;

import java.util.Calendar;

import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MILLISECOND;
import static java.util.Calendar.MINUTE;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.SECOND;
import static java.util.Calendar.YEAR;

public final class MediaNameBuilder {
	public static String timeSuffix(String imageFileNamePrefix, Calendar c) {
		// Fields are appended unpadded and without separators, so 9:05:03.007 gives the prefix
		// followed by "9537".
		return imageFileNamePrefix + c.get(HOUR_OF_DAY)
		       + c.get(MINUTE)
		       + c.get(SECOND)
		       + c.get(MILLISECOND);
	}

	public static String buildFileName(String separator, Calendar c) {
		// The separator goes both before and after the date, so "_" gives "WA_yyyyMMdd_".
		return "WA" + separator + formatDate(c) + separator;
	}

	private static String formatDate(Calendar c) {
		String dateYear  = String.valueOf(c.get(YEAR));
		// Calendar.MONTH is zero-based
		int    dateMonth = c.get(MONTH) + 1;
		int    dateDay   = c.get(DAY_OF_MONTH);

		// Pads to two digits, so month 3 and day 7 give "0307" after the four-digit year.
		String day   = isSingleDigit(dateDay) ? "0" + dateDay : String.valueOf(dateDay);
		String month = isSingleDigit(dateMonth) ? "0" + dateMonth : String.valueOf(dateMonth);

		return dateYear + month + day;
	}

	private static boolean isSingleDigit(int value) {
		return value < 10;
	}
}
