/*
 * Wraps one shared Gson instance so callers get null instead of an exception when JSON cannot be
 * mapped to the requested class.
 */
package com.norberel.hx.driver.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * json解析
 */
public class GsonService {

    private static final Gson gson = new Gson();

    /**
     * 解析失败返回null
     */
    public static <T> T parseJson(String json, Class<T> clazz) {
        try {
            return gson.fromJson(json, clazz);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
