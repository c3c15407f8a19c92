/*
 * Static helpers around Baidu location: building a client option that always asks for an address,
 * checking numeric text, testing a point against a fixed longitude and latitude box, and turning a
 * fix into a small JSON string with longitude and latitude keys.
 */
package com.norberel.hx.driver.baidu;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClientOption;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 百度定位工具类
 */
public class BDLocationUtils {

    /**
     * @param span    定位间隔，毫秒，0为单次定位
     * @param openGps 是否打开GPS
     */
    public static LocationClientOption getLocationClientOption(int span, boolean openGps) {
        // Address lookup is switched on unconditionally, whatever span and openGps are.
        LocationClientOption option = new LocationClientOption();
        option.setScanSpan(span);
        option.setOpenGps(openGps);
        option.setIsNeedAddress(true);
        return option;
    }

    public static boolean isDouble(String value) {
        try {
            // Any text Double accepts counts, such as "1e3" or "NaN"; only NumberFormatException
            // is caught, so a null value throws NullPointerException instead of returning false.
            Double.parseDouble(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 是否在中国的经纬度范围内
     */
    public static boolean isRangeInDefined(double longitude, double latitude) {
        // All four bounds are inclusive; for example 116.397, 39.909 passes, while a longitude of
        // 140 fails.
        return longitude >= 73.66 && longitude <= 135.05 && latitude >= 3.86 && latitude <= 53.55;
    }

    /**
     * 定位结果的json串，没有定位时为空串
     */
    public static String getLocationResult(BDLocation location) {
        if (location == null) {
            return "";
        }
        try {
            JSONObject object = new JSONObject();
            // Only the coordinates are written, not the address the option asked for.
            object.put("longitude", location.getLongitude());
            object.put("latitude", location.getLatitude());
            return object.toString();
        } catch (JSONException e) {
            return "";
        }
    }
}
