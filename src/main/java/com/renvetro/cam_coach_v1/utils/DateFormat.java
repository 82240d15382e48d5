/*
 * Formats epoch milliseconds with a fixed year/month/day, 24-hour pattern in the default time
 * zone. Locale.US keeps the digits and separators the same on every device, and a new
 * SimpleDateFormat per call means no instance is shared between threads.
 */
package com.renvetro.cam_coach_v1.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time texts shown for replay videos.
 */
public class DateFormat {

	private static final String DATE_TIME = "yyyy/MM/dd HH:mm:ss";

	public static String getDateTime(long millis) {
		return new SimpleDateFormat(DATE_TIME, Locale.US).format(new Date(millis));
	}
}
