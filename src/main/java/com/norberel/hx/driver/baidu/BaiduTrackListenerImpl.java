/*
 * Receives track service callbacks. Most of them only log. The distance reply is parsed, formatted
 * to one decimal place and posted to the Handler, together with the callback name stored by
 * setCallBack. setCallBack must be called before the distance query so the message carries the
 * right name, and with a null handler the result is dropped.
 */
package com.norberel.hx.driver.baidu;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.baidu.trace.OnTrackListener;
import com.norberel.hx.driver.data.Constants;
import com.norberel.hx.driver.utils.MyLog;

import java.text.DecimalFormat;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 鹰眼Track回调接口实现
 */
public class BaiduTrackListenerImpl extends OnTrackListener {

    private Handler handler;
    /**
     * Passed back unchanged under the key "jscallback" so the receiver knows which caller asked
     * for the distance.
     */
    private String callBack;

    public BaiduTrackListenerImpl(Handler handler) {
        this.handler = handler;
    }

    public void setCallBack(String callBack) {
        this.callBack = callBack;
    }

    /**
     * 请求失败回调接口方法
     *
     * @param message 事件消息
     */
    @Override
    public void onRequestFailedCallback(String message) {
        MyLog.e("track请求失败回调接口消息 : " + message);
    }

    /**
     * 查询历史轨迹回调接口方法
     *
     * @param historyTrackResponse
     */
    @Override
    public void onQueryHistoryTrackCallback(String historyTrackResponse) {
        super.onQueryHistoryTrackCallback(historyTrackResponse);
        MyLog.e("查询历史轨迹回调接口" + historyTrackResponse);
    }

    /**
     * 查询里程回调，格式化后的里程通过 handler 发送
     */
    @Override
    public void onQueryDistanceCallback(String distanceResponse) {

        // Stays "0.00" when the status is missing or non-zero or the JSON fails to parse. A valid
        // reply uses one decimal, for example 1234.56 metres becomes "1234.6".
        String distanceStr = "0.00";
        try {
            JSONObject dataStr = new JSONObject(distanceResponse);
            if (dataStr != null && dataStr.has("status") && dataStr.getInt("status") == 0) {
                double distance = dataStr.getDouble("distance");
                MyLog.e("未转换的里程==", distance + "米");
                DecimalFormat df=new DecimalFormat("0.0");
                distanceStr = df.format(distance);
                MyLog.e("转换后的里程==" + distanceStr + "米");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sent even when parsing failed, so the receiver always gets a value, possibly the
        // default.
        if (handler != null) {
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("jscallback", callBack);
            data.putString("jscalldistance", distanceStr);
            msg.setData(data);
            // The what code lets the shared handler tell distance results apart from other
            // messages.
            msg.what = Constants.TRACE_DISTANCE;
            handler.sendMessage(msg);
        }
    }

    /**
     * 轨迹属性回调接口方法
     */
    @Override
    public Map onTrackAttrCallback() {
        MyLog.e("onTrackAttrCallback");
        // Returns the parent's attributes unchanged. The override only adds logging.
        return super.onTrackAttrCallback();
    }
}
