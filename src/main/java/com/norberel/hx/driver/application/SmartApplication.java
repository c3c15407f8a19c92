/*
 * Sets up the push agent when the process starts and reacts to incoming push messages and
 * notification taps. The values in a message's extras drive what happens: "1" clears the stored
 * driver id and cookies, then shows a blocking dialog; "2" plays the order tip and "3" plays the
 * cancel sound. Every notification tap goes through pushToApp, which can open the order detail
 * page from MainActivity. The handlers keep no state of their own. They rely on MainActivity's
 * static instance and on the activity manager's current activity, so the UI steps run only while
 * one of those exists.
 */
package com.norberel.hx.driver.application;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.norberel.hx.driver.activity.DetailActivity;
import com.norberel.hx.driver.activity.MainActivity;
import com.norberel.hx.driver.base.BaseActivity;
import com.norberel.hx.driver.data.AppDataCenter;
import com.norberel.hx.driver.data.Constants;
import com.norberel.hx.driver.helper.AudioHelper;
import com.norberel.hx.driver.service.NotificationBroadcast;
import com.norberel.hx.driver.utils.MyAppManager;
import com.norberel.hx.driver.utils.MyLog;
import com.norberel.hx.driver.utils.SharedPreferencesUtils;
import com.norberel.hx.driver.utils.StringUtils;
import com.norberel.hx.driver.utils.WebViewUtils;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import java.util.Map;

public class SmartApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per process start, so the push handlers are installed before any message can
        // arrive.
        registerUM();
    }


    /**
     * 注册友盟推送，设置通知点击和消息处理。
     */
    private void registerUM() {
        PushAgent mPushAgent = PushAgent.getInstance(this);
        //开启推送并设置注册的回调处理
        mPushAgent.setNotificationPlaySound(1);
        mPushAgent.setDebugMode(false);
        //点击事件
        UmengNotificationClickHandler nch = new UmengNotificationClickHandler() {
            @Override
            public void launchApp(Context context, final UMessage uMessage) {
                MyLog.e("UM", "openApp");

                // All three click callbacks call pushToApp, so launching the app, opening an
                // activity and a custom action behave the same.
                pushToApp(context, uMessage);
            }

            @Override
            public void openActivity(Context context, final UMessage uMessage) {
                MyLog.e("UM", "openActivity");
                pushToApp(context, uMessage);
            }

            @Override
            public void dealWithCustomAction(Context context, final UMessage uMessage) {

                MyLog.e("UM", "dealWithCustomAction");
                pushToApp(context, uMessage);
            }

        };
        UmengMessageHandler messageHandler = new UmengMessageHandler() {
            @Override
            public void handleMessage(Context context, UMessage uMessage) {
                MyLog.e("handleMessage");
                // A null message does nothing at all, not even the vibration.
                if (uMessage != null) {
                    StringUtils.startVibrator(context);
                    // Each message is shown once, unless it is a forced logout.
                    if (uMessage.extra == null || !uMessage.extra.containsValue("1")) {
                        // The default notification display is skipped whenever any extra value is
                        // "1". For example, extras holding "2" show the notification and also play
                        // the order tip.
                        super.handleMessage(context, uMessage);
                    }
                    if (uMessage.extra != null) {
                        // Only values are matched, never keys. Several matching entries each act,
                        // so two entries with "2" play the tip twice.
                        for (Map.Entry<String, String> entry : uMessage.extra.entrySet()) {
                            if ("1".equals(entry.getValue()))    //退出登陆
                            {
                                MyLog.e("被退出登陆");
                                AppDataCenter.setDriverId("0");//退出登录了。
                                WebViewUtils.clearWebViewCookie();
                                SharedPreferencesUtils.putObject("config", SmartApplication.this, "cookie", "");
                                // The driver id and both cookie stores are cleared before the
                                // dialog appears, so a reload after confirming runs without the
                                // old cookie.
                                logoutApp();
                            } else {
                                if ("2".equals(entry.getValue()))    //派单
                                {
                                    AudioHelper.playOrderTipAudio();
                                } else if ("3".equals(entry.getValue()))    //取消订单
                                {
                                    AudioHelper.playCancelAudio();
                                }
                            }
                        }
                    }
                }

            }

            @Override
            public PendingIntent getDismissPendingIntent(Context context, UMessage msg) {

                // Builds the broadcast fired when a notification is dismissed. The message's raw
                // JSON, message id and task id go with it to NotificationBroadcast.
                Intent i = new Intent();
                //发送消息给另一个广播接收器
                i.setClass(context, NotificationBroadcast.class);
                i.putExtra("MSG", msg.getRaw().toString());
                i.putExtra("ACTION", 11);
                i.putExtra("MESSAGE_ID", msg.message_id);
                i.putExtra("NOTIFICATION_ID", 113);
                i.putExtra("TASK_ID", msg.task_id);
                //不能多次发同样的pendingIntent，所以用系统当前时间。
                return PendingIntent.getBroadcast(context, (int) (System.currentTimeMillis() + 1), i, 113);
            }

        };


        mPushAgent.setDisplayNotificationNumber(10);
        // Both handlers are set before register is called, so messages that arrive after
        // registration are already routed.
        mPushAgent.setNotificationClickHandler(nch);
        mPushAgent.setMessageHandler(messageHandler);

        // The callbacks only log. The device token is not kept anywhere in this class.
        mPushAgent.register(new IUmengRegisterCallback() {

            @Override
            public void onSuccess(String deviceToken) {
                //注册成功会返回device token
                MyLog.e("UM", "device token: " + deviceToken);
            }

            @Override
            public void onFailure(String s, String s1) {
                MyLog.e("UM", "register failed: " + s + " " + s1);
            }
        });
    }

    /**
     * Returns quietly when extras are null. Any exception, for example from starting the activity,
     * is caught and printed, so a tap never crashes the handler. With extras {"a":"2","b":"x"}, no
     * current activity and a live MainActivity, the first entry stops the audio and opens the
     * detail page; the second entry opens nothing because isOpened is set.
     */
    private void pushToApp(Context context, UMessage uMessage) {
        try {
            if (uMessage.extra != null) {
                boolean isOpened = false;
                for (Map.Entry<String, String> entry : uMessage.extra.entrySet()) {
                    MyLog.e("value==" + entry.getValue());
                    if ("2".equals(entry.getValue())) {
                        AudioHelper.stopAudio();
                    }
                    // The current activity is looked up again for each entry, but the isOpened
                    // flag still limits the launch to one.
                    Activity mActivity = MyAppManager.getAppManager().currentActivity();
                    // The detail page opens once, only when no activity is tracked as current but
                    // MainActivity still exists. Otherwise nothing is opened here.
                    if (!isOpened && null == mActivity && MainActivity.getMainInstance() != null) {
                        isOpened = true;
                        mActivity = MainActivity.getMainInstance();
                        Intent i = new Intent(mActivity, DetailActivity.class);
                        i.putExtra("url", Constants.ORDER_DETAIL);
                        // Started for a result with Constants.ACTIVITY_BACK as the request code,
                        // so MainActivity gets the result back when the detail page closes.
                        mActivity.startActivityForResult(i, Constants.ACTIVITY_BACK);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void logoutApp() {
        // Without MainActivity there is no way to reach the UI thread, so no dialog is shown. The
        // login state has already been cleared by then.
        if (MainActivity.getMainInstance() == null) {
            return;
        }
        // Posted to the UI thread because Android dialogs must be built and shown there.
        MainActivity.getMainInstance().runOnUiThread(new Runnable() {
            public void run() {
                // The activity in front is preferred, so the dialog appears over whatever the user
                // is looking at. MainActivity is the fallback.
                Activity mActivity = MyAppManager.getAppManager().currentActivity();
                if (mActivity == null) {
                    mActivity = MainActivity.getMainInstance();
                }
                if (mActivity != null) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
                    // Not cancelable, so back or an outside tap cannot dismiss it and the user
                    // must press the button.
                    dialog.setCancelable(false);
                    dialog.setTitle("退出登陆");
                    dialog.setMessage("你已经在其它设备登陆了，请确认是否是本人操作！");
                    final Activity activity = mActivity;
                    dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Only a BaseActivity has a webView to reload. For any other activity,
                            // the button just closes the dialog.
                            if (activity instanceof BaseActivity) {
                                ((BaseActivity) activity).webView.reload();
                            }
                        }
                    });
                    dialog.show();
                }
            }
        });
    }
}
