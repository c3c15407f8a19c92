/*
 * Keeps a Baidu LocationClient running in a foreground service, polls the server for new orders,
 * and reports the driver's position through ProtocolManager. Position reports take one of two
 * paths, chosen by isBeginOrder. With no order active, each location callback reports, but at most
 * once every 25 seconds. With an order active, the report timer requests a fix and posts
 * SERVICE_REPORTLOCATION, and the main-thread handler reports the last known location. Bound
 * callers use MyBinder to switch the order state, change the report interval, and read coordinates
 * or an address; getCurrentPoint arms the listener for a one-shot reply. A call-state listener
 * pauses order polling during calls, and a checker thread prompts the user to enable location
 * while no in-range fix arrives.
 */
package com.norberel.hx.driver.service;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.norberel.hx.driver.R;
import com.norberel.hx.driver.activity.MainActivity;
import com.norberel.hx.driver.baidu.BDLocationUtils;
import com.norberel.hx.driver.data.Constants;
import com.norberel.hx.driver.helper.AudioHelper;
import com.norberel.hx.driver.protocol.ProtocolManager;
import com.norberel.hx.driver.utils.MyAppManager;
import com.norberel.hx.driver.utils.MyLog;
import com.norberel.hx.driver.utils.SharedPreferencesUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用内主服务
 * 1>定时检测订单
 * 2>定时回报位置
 * 3>提供当前经纬度信息给页面
 * 4> 手机来电停止播音
 */
public class HxjysjService extends Service {

    public static boolean isFirstSet = false;

    private final String TAG = "服务";

    /**
     * Two separate single-thread schedulers, so a slow order check never delays a location
     * request; onFrequency replaces taskTimer_loc, while taskTimer_order lives until onDestroy.
     */
    private ScheduledExecutorService taskTimer_order = null;
    private ScheduledExecutorService taskTimer_loc = null;
    private LocationClient mLocationClient = null;
    private LocationClientOption defaultOption = null;
    /**
     * Written by the call-state listener and read on the order timer's thread before each poll.
     */
    private boolean isPhoneCalling; //标记是否有电话进来
    private boolean isBeginOrder = false;//订单服务开始，这时将定位使用的是正在使用订单频率设置
    /**
     * Starts at 0, so the first location callback outside an order always passes the 25-second
     * gate.
     */
    private long mLastReportTime; //上次回报位置的时间
    /**
     * Created in onCreate on the main thread, so its messages, including the alert dialog, are
     * handled on the main looper.
     */
    private MyServiceHandler handler = null;
    /**
     * 定义跳转轮询结束的次数
     */
    private int checkCount = 0;

    /**
     * 定位成功后返回当前点的经纬度，因此只执行一次
     */
    private Handler locHandler = null;
    private TelephonyManager telephonyManager = null;
    private MyPhoneStateListener phoneStateListener = null;
    private Thread checkThread = null;
    /**
     * Set together with locHandler by getCurrentPoint and cleared by the listener after one reply
     * is sent.
     */
    private String locCallBack = null;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        MyLog.e(TAG, "服务绑定============");
        return new MyBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        MyLog.e(TAG, "服务解除绑定============");
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MyLog.e(TAG, "服务创建=========");
        //定义handler
        handler = new MyServiceHandler();
        //实例化任务定时器
        taskTimer_loc = Executors.newScheduledThreadPool(1);
        taskTimer_order = Executors.newScheduledThreadPool(1);
        //实例化百度定位客户端对象
        mLocationClient = new LocationClient(getApplicationContext());
        //注册回调
        mLocationClient.registerLocationListener(bdLocationListener);
        //设置参数
        defaultOption = BDLocationUtils.getLocationClientOption(0, false);
        mLocationClient.setLocOption(defaultOption);
        // The listener and options are set before start() so the first callbacks already use them.
        mLocationClient.start();

        // Report interval in seconds, kept as a string in the "config" preferences; a missing or
        // empty value becomes "60", and the value is trimmed before parseInt.
        String frequency = (String) SharedPreferencesUtils.getObject("config", this, Constants.REPORT_INTERVAL_KEY, "60");
        if (TextUtils.isEmpty(frequency)) {
            frequency = "60";
        }
        setReportTimer(Integer.parseInt(frequency.trim()));
        setCheckOrderTimer();

        //初始化一个电话状态监听器
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new MyPhoneStateListener();
        // Registers for call-state changes only; onDestroy unregisters the same listener with
        // LISTEN_NONE.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            //服务前台运行设置
            Intent notificationIntent = new Intent(this, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            Notification notification = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentIntent(pendingIntent)
                    .build();
            // Notification.Builder.build() needs JELLY_BEAN, hence the guard; onDestroy removes
            // this notification with stopForeground(true) under the same guard.
            startForeground(11, notification);
        }


        //增加一个线程，每3秒检查一次是否已获取到位置
        //在第10、20、30次检查时提示用户设置定位
        //第40次提示后结束检查
        checkLocation();


    }


    /**
     * The loop ends once a fix lies in range, and otherwise requests a new fix every 3 seconds.
     * checkCount grows after each sleep, and alerts fire at counts 10, 20, 30 and 40, about 30,
     * 60, 90 and 120 seconds in. For example, with no usable fix for two minutes the user sees
     * four dialogs, and then the thread exits.
     */
    private void checkLocation() {
        (checkThread = new Thread(new Runnable() {
            @Override
            public void run() {

                while (true) {
                    if (mLocationClient != null) {
                        BDLocation location = mLocationClient.getLastKnownLocation();
                        if (location != null) {
                            //判断位置是否在中国范围内
                            boolean isDoubleLog = BDLocationUtils.isDouble(location.getLongitude() + "");
                            boolean isDoubleLat = BDLocationUtils.isDouble(location.getLatitude() + "");
                            if (isDoubleLog && isDoubleLat) {
                                boolean isRange = BDLocationUtils.isRangeInDefined(location.getLongitude(), location.getLatitude());
                                if (isRange) {
                                    MyLog.e("初始化正常获取到位置==log:" + location.getLongitude() + "lat:" + location.getLatitude());
                                    break;
                                } else {
                                    mLocationClient.requestLocation();
                                }
                            } else {
                                mLocationClient.requestLocation();
                            }
                        } else {
                            mLocationClient.requestLocation();
                        }
                    }
                    // onDestroy interrupts this thread. An interrupt during the sleep ends it
                    // here, and one that lands while it is awake makes the next sleep throw at
                    // once.
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        // The service is destroyed.
                        return;
                    }

                    checkCount++;
                    if (checkCount == 40) {
                        // The alert goes through the main-thread handler because the dialog must
                        // be built on the UI thread.
                        handler.sendEmptyMessage(Constants.SERVICE_ALERT);
                        break;
                    } else if (checkCount == 10 || checkCount == 20 || checkCount == 30) {
                        handler.sendEmptyMessage(Constants.SERVICE_ALERT);
                    }
                }
            }
        })).start();
    }

    private BDLocationListener bdLocationListener = new BDLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            // One-shot reply. The first callback after getCurrentPoint answers it, whatever
            // request caused that callback, and clearing both fields stops later fixes from
            // replying again.
            if (locHandler != null) {
                String loc = BDLocationUtils.getLocationResult(bdLocation);
                Message msg = Message.obtain();
                msg.what = Constants.GETCURRENTPOINT;
                Bundle bundle = new Bundle();
                bundle.putString("jscallback", locCallBack);
                bundle.putString("loc_point", loc);
                msg.setData(bundle);
                locHandler.sendMessage(msg);

                locHandler = null;
                locCallBack = null;

            }
            MyLog.e("==========定位成功返回经纬度" + bdLocation.getLongitude()
                    + "<>" + bdLocation.getLatitude());
            //判断当前是否处于订单进行中
            if (!isBeginOrder) {
                //回调定位后，需要判断频率设置
                //这个做一个限制使得最快时间不能小于25秒
                long currentTime = System.currentTimeMillis();
                MyLog.e("百度定位回调时间间隔==" + (currentTime - mLastReportTime));
                // Example: a report at t=0s stores the time, a callback at t=20s is only logged,
                // and one at t=26s reports again.
                if (currentTime - mLastReportTime > 25000) {
                    mLastReportTime = currentTime;
                    ProtocolManager.getInstance().reportLocation(bdLocation.getLongitude()
                            , bdLocation.getLatitude()
                            , "");
                } else MyLog.e("太频繁上报了，请稍后...");
            } else MyLog.e("开始救援中定位返回====");
        }
    };

    /**
     * With fixed delay, the next check starts CHECK_ORDER_INTERVAL seconds after the previous one
     * ends, so slow checks never overlap. Catching everything matters: an uncaught exception would
     * cancel all later runs of a scheduled task.
     */
    private void setCheckOrderTimer() {
        //启动定时检测新订单
        taskTimer_order.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                //当没有通话时，才去检测新订单
                try {
                    if (!isPhoneCalling) {
                        // The order-tip audio plays only when the server check returns true.
                        boolean isExistNewOrder = ProtocolManager.getInstance().isHaveNewOrder(HxjysjService.this);
                        if (isExistNewOrder) {
                            //播放新订单提醒
                            AudioHelper.playOrderTipAudio();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MyLog.e("外部捕获的异常信息");
                }
            }
        }, 0L, Constants.CHECK_ORDER_INTERVAL, TimeUnit.SECONDS);
    }

    /**
     * 启动一个定时任务，控制多久上报位置
     *
     * @param timer 上报间隔，单位秒
     */
    private void setReportTimer(int timer) {
        //启动一个定时任务，控制多久上报位置
        MyLog.e("更新==>执行更新上报的频率" + timer);
        // Runs first with no delay, then every timer seconds; a timer of 0 or less makes
        // scheduleAtFixedRate throw IllegalArgumentException. As with the order timer, the catch
        // keeps one failure from cancelling the schedule.
        taskTimer_loc.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    // Both branches ask for a fix. Only during an order does the timer also post a
                    // report, which sends whatever location is last known when the handler runs;
                    // outside an order, reports come from the listener's gate.
                    if (isBeginOrder) {
                        mLocationClient.requestLocation();
                        handler.sendEmptyMessage(Constants.SERVICE_REPORTLOCATION);
                    } else {
                        mLocationClient.requestLocation();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0, timer, TimeUnit.SECONDS);
    }

    /**
     * Drives isPhoneCalling, which setCheckOrderTimer reads, and stops any playing prompt when a
     * call goes off-hook.
     */
    private class MyPhoneStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    //空闲时，没有任何呼叫或者呼叫通话结束
                    isPhoneCalling = false;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:

                    // Off-hook covers both outgoing and answered calls.
                    isPhoneCalling = true;
                    //摘机状态时，拨出电话和呼叫进入时都认为是摘机状态
                    //因此为准备打电话或接电话
                    //因此要停止播放程序中的提示音
                    AudioHelper.stopAudio();
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    //响铃，这是所需要设置的状态
                    isPhoneCalling = true;
                    break;
                // Any state not matched above counts as not calling.
                default:
                    isPhoneCalling = false;
                    break;
            }
        }
    }

    /**
     * onBind returns a new instance each time; its methods run on the caller's thread and change
     * the enclosing service's shared state.
     */
    public class MyBinder extends Binder {

        /**
         * 当司机开始订单时，结合定位服务，立即记录一下当前坐标
         * ，标记为处置中状态
         */
        public void onBeginOrderAtLOC() {
            // The "begin" point, when a fix is known, is reported before isBeginOrder is set. Once
            // set, the listener stops reporting and the timer reports through 112 instead.
            BDLocation bdLocation = mLocationClient.getLastKnownLocation();
            if (bdLocation != null) {
                ProtocolManager.getInstance().reportLocation(bdLocation.getLongitude(), bdLocation
                        .getLatitude(), "begin");
            }
            mLocationClient.requestLocation();
            isBeginOrder = true;
            // GPS is turned on only for the length of an order; onEndOrderAtLOC turns it off again
            // and calls start() after the change in the same way.
            mLocationClient.getLocOption().setOpenGps(true);
            mLocationClient.start();
        }

        /**
         * 当司机结束订单时，结合定位服务
         * ，立即记录当前点，标记状态为未接单状态
         */
        public void onEndOrderAtLOC() {
            // The "end" point, when a fix is known, is reported before isBeginOrder is cleared. After
            // that, reporting goes back to the listener's 25-second gate.
            BDLocation bdLocation = mLocationClient.getLastKnownLocation();
            if (bdLocation != null) {
                ProtocolManager.getInstance().reportLocation(bdLocation.getLongitude(), bdLocation
                        .getLatitude(), "end");
            }
            mLocationClient.requestLocation();
            isBeginOrder = false;
            mLocationClient.getLocOption().setOpenGps(false);
            mLocationClient.start();
        }

        /**
         * 外部更新上报的时间频率时
         */
        public void onFrequency(int timer) {
            // shutdownNow cancels the pending periodic task, and a new executor is needed because
            // a shut-down one rejects new tasks. The new schedule fires at once. The interval is
            // not written to preferences here, so onCreate still reads the stored value.
            if (taskTimer_loc != null) {
                taskTimer_loc.shutdownNow();
            }
            taskTimer_loc = null;
            //实例化任务定时器
            taskTimer_loc = Executors.newScheduledThreadPool(1);
            setReportTimer(timer);
        }

        /**
         * 对外提供使用的经纬度信息地点
         */
        public String getLongitudeAndLatitude() {
            // No new fix is requested; the result reflects whatever the client last had.
            BDLocation bdLocation = mLocationClient.getLastKnownLocation();
            return BDLocationUtils.getLocationResult(bdLocation);
        }

        /**
         * 定位，并执行一个callback返回当前点经纬度json串
         */
        public void getCurrentPoint(Handler myHandler, String callBack) {
            // The reply reaches myHandler as a GETCURRENTPOINT message whose bundle carries
            // "jscallback" and "loc_point". A second call before any callback overwrites the first
            // handler and callback, so only the latest caller gets a reply.
            mLocationClient.requestLocation();
            HxjysjService.this.locHandler = myHandler;
            HxjysjService.this.locCallBack = callBack;
        }

        /**
         * 返回一个json,告诉页面将用到的地址等信息
         */
        public String getAddress() {
            // Stays "" when there is no client, no known fix, or a JSON error; putOpt leaves out
            // any field whose value is null.
            String result = "";
            if (mLocationClient != null) {
                BDLocation bdLocation = mLocationClient.getLastKnownLocation();
                if (bdLocation != null) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.putOpt("province", bdLocation.getProvince());
                        jsonObject.putOpt("city", bdLocation.getCity());
                        jsonObject.putOpt("district", bdLocation.getDistrict());
                        jsonObject.putOpt("street", bdLocation.getStreet() + bdLocation.getStreetNumber());
                        result = jsonObject.toString();
                        MyLog.e("准备返回页面" + result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MyLog.e(TAG, "服务startCommand=========");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        MyLog.e(TAG, "服务停止=========");
        // Shutdown order: the timers first, then the checker thread, the call-state listener, and
        // finally the location client.
        if (taskTimer_loc != null && !taskTimer_loc.isShutdown()) {
            taskTimer_loc.shutdownNow();
        }
        if (taskTimer_order != null && !taskTimer_order.isShutdown()) {
            taskTimer_order.shutdownNow();
        }
        taskTimer_loc = null;
        taskTimer_order = null;
        // Ends the checker's sleep; if the thread has already exited, the interrupt has no effect.
        checkThread.interrupt();
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        mLocationClient.unRegisterLocationListener(bdLocationListener);
        mLocationClient.stop();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            stopForeground(true);
        }
        super.onDestroy();
    }

    /**
     * 服务内的处理器handler：订单中上报位置、提示用户设置定位
     */
    private class MyServiceHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Sent by the report timer only while an order is active; nothing is reported if the
            // client has no known fix.
            if (msg.what == Constants.SERVICE_REPORTLOCATION) {
                //订单进行中定时上报位置
                BDLocation bdLocation = mLocationClient.getLastKnownLocation();
                if (bdLocation != null) {
                    ProtocolManager.getInstance().reportLocation(bdLocation.getLongitude(),
                            bdLocation.getLatitude(), "");
                    MyLog.e("handler接收到上报位置的信息," +
                            "经度==" + bdLocation.getLongitude()
                            + "<>纬度==" + bdLocation.getLatitude());
                }
            } else if (msg.what == Constants.SERVICE_ALERT) {
                // Falls back to MainActivity's instance when no current activity is tracked; if
                // both are null, the alert is dropped.
                Activity lastActivity = MyAppManager.getAppManager().currentActivity();
                if (lastActivity == null) {
                    lastActivity = MainActivity.getMainInstance();
                }
                if (lastActivity != null) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(lastActivity);
                    // Not cancelable, so the user must choose "取消" or "设置".
                    dialog.setCancelable(false);
                    dialog.setTitle(R.string.loc_tip_title);
                    dialog.setMessage(R.string.loc_tip_message);
                    dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // A final copy is needed because the anonymous click listener captures it.
                    final Activity activity = lastActivity;
                    dialog.setPositiveButton("设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the general system settings screen, not a location-specific
                            // page.
                            Intent intent = new Intent(Settings.ACTION_SETTINGS);
                            activity.startActivity(intent);
                        }
                    });
                    dialog.show();
                }
            }
        }
    }
}
