/*
 * Service that, while running, periodically asks MainActivity's trace client to start the trace
 * again whenever isCheck is set. The task reschedules itself on every tick, so it keeps ticking
 * while isCheck is false and only stops when the service is destroyed.
 */
package com.norberel.hx.driver.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.baidu.trace.OnStartTraceListener;
import com.norberel.hx.driver.activity.MainActivity;
import com.norberel.hx.driver.data.Constants;
import com.norberel.hx.driver.utils.MyLog;

/**
 * 订单进行中的监控服务：isCheck时定时保持鹰眼轨迹开启
 */
public class MonitorService extends Service {

    /**
     * Static flags read and written from outside; isRunning is set by onStartCommand and cleared
     * by onDestroy.
     */
    public static boolean isCheck = false;
    public static boolean isRunning = false;

    private final Handler handler = new Handler();

    private final OnStartTraceListener startTraceListener = new OnStartTraceListener() {
        @Override
        public void onTraceCallback(int i, String s) {
            MyLog.e("MonitorService==" + i + "s==" + s);
        }

        @Override
        public void onTracePushCallback(byte b, String s) {
        }
    };

    private final Runnable checkTrace = new Runnable() {
        @Override
        public void run() {
            MainActivity main = MainActivity.getMainInstance();
            // Each reference is checked because MainActivity may be gone or may not yet have built
            // its client and trace.
            if (isCheck && main != null && main.getClient() != null && main.getTrace() != null) {
                main.getClient().startTrace(main.getTrace(), startTraceListener);
            }
            // The interval is in seconds and converted to milliseconds; a value of 30 gives a
            // 30000 ms delay.
            handler.postDelayed(this, Constants.baiduTracePackInterval * 1000);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        isRunning = true;
        // Removing first keeps repeated start commands from stacking several loops.
        handler.removeCallbacks(checkTrace);
        handler.postDelayed(checkTrace, Constants.baiduTracePackInterval * 1000);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(checkTrace);
        isRunning = false;
        super.onDestroy();
    }
}
