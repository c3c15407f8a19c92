/*
 * Singleton stack of activities: the top is the most recently added one, and finishing removes an
 * activity from the stack before finishing it.
 */
package com.norberel.hx.driver.utils;

import android.app.Activity;

import java.util.Stack;

/**
 * 打开的详情与登录界面栈
 */
public class MyAppManager {

    private static MyAppManager instance;
    private final Stack<Activity> activityStack = new Stack<Activity>();

    private MyAppManager() {
    }

    public static synchronized MyAppManager getAppManager() {
        if (instance == null) {
            instance = new MyAppManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    /**
     * 最新打开的界面，没有时为null
     */
    public Activity currentActivity() {
        return activityStack.isEmpty() ? null : activityStack.lastElement();
    }

    public void finishActivity(Activity activity) {
        if (activity != null) {
            activityStack.remove(activity);
            // An activity already finishing is only dropped from the stack, not finished again.
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    public void finishAllActivity() {
        while (!activityStack.isEmpty()) {
            // Each pass removes the current top, so the loop ends once the stack is empty,
            // duplicate entries included.
            finishActivity(activityStack.lastElement());
        }
    }
}
