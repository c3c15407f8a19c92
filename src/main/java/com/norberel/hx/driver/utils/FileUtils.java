/*
 * File deletion helpers and a parser for a timestamp embedded in file names.
 */
package com.norberel.hx.driver.utils;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 文件工具类
 */
public class FileUtils {

    public static void deleteDir(File dir) {
        if (dir == null || !dir.exists()) {
            return;
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Children go first, since a directory must be empty to be removed; for a plain
                // file listFiles returns null and only that file is deleted.
                deleteDir(file);
            }
        }
        dir.delete();
    }

    public static void deleteTempFile(String filePath) {
        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * 取出文件名中"order"后的14位时间(yyyyMMddHHmmss)，没有时用当前时间
     */
    public static String getTimeAtFileName(String fileName) {
        // Only the name part is searched and the first match wins; "order" followed by fewer than
        // 14 digits falls back to the current time.
        Matcher matcher = Pattern.compile("order(\\d{14})").matcher(new File(fileName).getName());
        return matcher.find() ? matcher.group(1) : TimeUtils.getCurrentTime();
    }
}
