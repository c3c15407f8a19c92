/*
 * Device and app helpers: a cached, hashed device ID, the installed version name, and a vibration
 * pattern that plays once.
 */
package com.norberel.hx.driver.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.norberel.hx.driver.BuildConfig;

/**
 * 工具类
 */
public class StringUtils {

	/**
	 * 获取设备ID
	 */
	public static String getDeviceId(Context context) {
		// A non-empty ID stored under deviceid in the config preferences is returned as it is, so
		// the hash is built once and stays the same on later calls.
		String deviceId = (String) SharedPreferencesUtils.getObject("config", context, "deviceid", "");
		if (!TextUtils.isEmpty(deviceId)) {
			return deviceId;
		}
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		deviceId = telephonyManager.getDeviceId() + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		// The fallback to SIM serial plus subscriber ID runs only when both earlier parts are
		// empty strings.
		if ("".equals(deviceId)) {
			deviceId = telephonyManager.getSimSerialNumber() + telephonyManager.getSubscriberId();
		}

		// Whichever raw string was built, only its MD5 form is stored and returned.
		deviceId = EncryptUtils.md5Encrypt(deviceId);

		SharedPreferencesUtils.putObject("config", context, "deviceid", deviceId);
		return deviceId;
	}

	/**
	 * 获取应用VersionName
	 */
	public static String getAppVersion(Context context) {
		String versionName = BuildConfig.VERSION_NAME;
		// If the package lookup fails, the build-time version name from BuildConfig is kept.
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
	/**
	 * 震动
	 */
	public static void startVibrator(Context context){
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);                //震动
		long[] pattern = { 200, 700, 200, 700 };   // 停止 开启 停止 开启
		vibrator.vibrate(pattern, -1);           //-1 表示不重复
	}
}
