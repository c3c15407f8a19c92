/*
 * Stand-in for the route-tracking SDK's stop answer.
 */
package com.baidu.trace;

public interface OnStopTraceListener {
    void onStopTraceSuccess();

    void onStopTraceFailed(int status, String message);
}
