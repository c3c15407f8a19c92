/*
 * Supplies timestamps as epoch seconds or as digit-only strings, and reads a photo's EXIF date in
 * the same digit form.
 */
package com.norberel.hx.driver.utils;

import android.media.ExifInterface;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeUtils {
	public static int getCurrentSecond() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	public static String getCurrentTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		return sdf.format(System.currentTimeMillis());
	}

	public static String getFileTime(String path) {
		String fileTime = null;
		ExifInterface exifInterface;
		try {
			exifInterface = new ExifInterface(path);
			String tempTime = exifInterface
					.getAttribute(ExifInterface.TAG_DATETIME);
			// Stripping non-digits turns an EXIF DateTime in yyyy:MM:dd HH:mm:ss form into 14
			// digits, the format getCurrentTime uses; a missing tag or any read error falls back
			// to the current time.
			if (!TextUtils.isEmpty(tempTime)) {
				String regEx = "[^0-9]"; // 去除非数字字符
				Pattern p = Pattern.compile(regEx);
				Matcher m = p.matcher(tempTime);
				fileTime = m.replaceAll("").trim();

			} else {
				fileTime = getCurrentTime();
			}
		} catch (Exception e) {
			fileTime = getCurrentTime();
		}
		return fileTime;
	}
    public static String getTraceCurrentDate() {
        Calendar c = Calendar.getInstance();
        // A two-digit year and no seconds give a 10-digit string.
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmm");
        return sdf.format(c.getTime());
    }
}
