/*
 * Stand-in for the route-tracking SDK's start answer.
 */
package com.baidu.trace;

public interface OnStartTraceListener {
    void onTraceCallback(int status, String message);

    void onTracePushCallback(byte type, String message);
}
