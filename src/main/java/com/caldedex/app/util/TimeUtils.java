/*
 * Formats dates, timestamps and durations as display text in the default locale and time zone.
 * Each call builds its own SimpleDateFormat or Formatter, so no formatter state is shared between
 * calls.
 */
package com.caldedex.app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TimeUtils {
		
	public static String reformatDate(String input){
		try {
			SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			SimpleDateFormat outFormat = new SimpleDateFormat("EE, dd MMM yyyy HH:mm zz", Locale.getDefault());
			Date date = inputFormat.parse(input);
			return outFormat.format(date);
		} catch (ParseException e) {
		}
		// Text that does not match the input pattern is returned unchanged.
		return input;
	}
	
	public static long millisToDays(long milliseconds){
		// Truncates toward zero, so 36 hours gives 1.
		return TimeUnit.MILLISECONDS.toDays(milliseconds);
	}
	
	public static String formatTimestamp(long timestamp){
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, dd MMM yyyy HH:mm", Locale.getDefault());
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timestamp);		
		return dateFormat.format(cal.getTime());
	}
		
	public static String formatDuration(long durationMs){
        StringBuilder durationBuilder = new StringBuilder();
        Formatter durationFormatter = new Formatter(durationBuilder, Locale.getDefault());        
        final long totalSeconds = durationMs / 1000;
        final long seconds = totalSeconds % 60;
        final long minutes = (totalSeconds / 60) % 60;
        final long hours = totalSeconds / 3600;
        durationBuilder.setLength(0);
        // Example: 3725000 ms is 3725 s, giving "1:02:05". 65000 ms has no hours and gives "
        // 1:05", because %2d pads the minutes to two characters.
        return (hours > 0 ? durationFormatter.format("%d:%02d:%02d", hours, minutes, seconds)
                : durationFormatter.format("%2d:%02d", minutes, seconds)).toString();
	}
}
