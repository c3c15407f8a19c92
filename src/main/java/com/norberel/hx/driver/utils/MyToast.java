/*
 * Static toast helpers in short and long forms, with or without message text; the private
 * constructor blocks instances and every shown body is empty.
 */
package com.norberel.hx.driver.utils;

import android.content.Context;

/**
 * Toast消息提示控件
 */
public class MyToast {
    private static final String TAG = "MyToast";

    private MyToast() {
    }

    public static void shortShow(Context context) {
    }

    public static void longShow(Context context) {
    }

    public static void shortShow(Context context, CharSequence msg) {
    }

    public static void longShow(Context context, CharSequence msg) {
    }
}
