/*
 * Each call opens the named file in private mode; writes are applied asynchronously but are
 * visible to reads straight away.
 */
package com.norberel.hx.driver.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * SharedPreferences工具类，值的类型由默认值决定
 */
public class SharedPreferencesUtils {

    private static SharedPreferences getSp(String fileName, Context context) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public static void putObject(String fileName, Context context, String key, Object object) {
        SharedPreferences.Editor editor = getSp(fileName, context).edit();
        // Integer, Boolean, Float and Long keep their type; anything else, Double and null
        // included, is stored as its String.valueOf text, so null becomes "null".
        if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            editor.putString(key, String.valueOf(object));
        }
        editor.apply();
    }

    public static Object getObject(String fileName, Context context, String key, Object defaultObject) {
        SharedPreferences sp = getSp(fileName, context);
        // The default's class must match what was stored: a value put as Integer 5 reads back as 5
        // with default 0, while a Long default for that key makes SharedPreferences throw
        // ClassCastException.
        if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        }
        // A String default or null ends up here and reads a string.
        return sp.getString(key, (String) defaultObject);
    }

    public static Map<String, ?> getAll(String fileName, Context context) {
        return getSp(fileName, context).getAll();
    }

    public static boolean contains(String fileName, Context context, String key) {
        return getSp(fileName, context).contains(key);
    }

    public static void remove(String fileName, Context context, String key) {
        getSp(fileName, context).edit().remove(key).apply();
    }
}
