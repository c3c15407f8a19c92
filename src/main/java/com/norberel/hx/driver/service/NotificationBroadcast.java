/*
 * Receiver that, for an ACTION extra of 11, rebuilds a push message from the JSON in the MSG extra
 * and reports it to the push SDK as dismissed; any other action is ignored.
 */
package com.norberel.hx.driver.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norberel.hx.driver.utils.MyLog;
import com.umeng.message.UTrack;
import com.umeng.message.entity.UMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知被清除时，向推送服务报告该消息已被忽略
 */
public class NotificationBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getIntExtra("ACTION", -1) == 11) {
            try {
                UMessage msg = new UMessage(new JSONObject(intent.getStringExtra("MSG")));
                UTrack.getInstance(context).trackMsgDismissed(msg);
            } catch (JSONException e) {
                // Malformed JSON is only logged.
                MyLog.e("NotificationBroadcast==" + e);
            }
        }
    }
}
