/*
 * Holds MainActivity's wake lock while the screen is off. On screen-off it acquires the lock if it
 * is not held, and on screen-on it releases the lock if it is held. The isHeld checks keep one
 * acquire paired with one release across repeated broadcasts.
 */
package com.norberel.hx.driver.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norberel.hx.driver.activity.MainActivity;
import com.norberel.hx.driver.utils.MyLog;

/**
 * 监听亮屏和息屏改变广播
 */
public class PowerReceiver extends BroadcastReceiver {

    @SuppressLint("Wakelock")
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            // Acquires only when the lock exists and is not already held, so repeated screen-off
            // broadcasts add no extra holds.
            if (MainActivity.getMainInstance().getWakeLock() != null &&
                    !MainActivity.getMainInstance().getWakeLock().isHeld()) {
                //当锁屏时，获取锁
                MyLog.e("广播接收", "screen off,acquire wake lock!");
                MainActivity.getMainInstance().getWakeLock().acquire();
            }
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            if (MainActivity.getMainInstance().getWakeLock() != null &&
                    MainActivity.getMainInstance().getWakeLock().isHeld()) {
                //当亮屏时，释放锁
                MyLog.e("广播接收", "screen on,release wake lock!");
                // Releases only a held lock.
                MainActivity.getMainInstance().getWakeLock().release();
            }
        }
    }
}
