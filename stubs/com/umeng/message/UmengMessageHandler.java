/*
 * Stand-in for the push SDK's message handler: the base handler shows the message as a
 * notification whose delete intent is getDismissPendingIntent's.
 */
package com.umeng.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import com.umeng.message.entity.UMessage;

import org.json.JSONObject;

public class UmengMessageHandler {

    public void handleMessage(Context context, UMessage msg) {
        JSONObject body = msg.getRaw().optJSONObject("body");
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(body == null ? "" : body.optString("title"))
                .setContentText(body == null ? "" : body.optString("text"))
                .setDeleteIntent(getDismissPendingIntent(context, msg))
                .setAutoCancel(true)
                .build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(String.valueOf(msg.message_id).hashCode(), notification);
    }

    /**
     * Returns null in this stub, so the notification gets no delete intent; the push SDK's handler
     * returns an intent that reports the dismissal.
     */
    public PendingIntent getDismissPendingIntent(Context context, UMessage msg) {
        return null;
    }
}
