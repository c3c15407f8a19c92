/*
 * Static logging helpers with untagged and tagged forms of i, d, e and w; the private constructor
 * blocks instances, and every shown body is empty.
 */
package com.norberel.hx.driver.utils;

/**
 * LOG日志工具类
 */
public class MyLog {
	private static final String TAG = "MyLog";

	private MyLog() {
	}

	public static void i(String msg) {
	}

	public static void d(String msg) {
	}

	public static void e(String msg) {
	}

	public static void w(String msg) {
	}

	public static void i(String TAG, String msg) {
	}

	public static void d(String TAG, String msg) {
	}

	public static void e(String TAG, String msg) {
	}

	public static void w(String TAG, String msg) {
	}
}
