/*
 * Stand-in for the push SDK's tracking: reports are written to the log (tag UTrack), as this
 * stand-in has no push server to send them to.
 */
package com.umeng.message;

import android.content.Context;
import android.util.Log;

import com.umeng.message.entity.UMessage;

public class UTrack {

    private static UTrack instance;

    public interface ICallBack {
        void onMessage(boolean success, String message);
    }

    public static synchronized UTrack getInstance(Context context) {
        if (instance == null) {
            instance = new UTrack();
        }
        return instance;
    }

    public void trackMsgDismissed(UMessage msg) {
        Log.i("UTrack", "dismissed " + msg.message_id);
    }
}
