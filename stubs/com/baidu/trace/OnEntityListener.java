/*
 * Stand-in for the route-tracking SDK's entity listener.
 */
package com.baidu.trace;

public abstract class OnEntityListener {
    public abstract void onRequestFailedCallback(String message);

    public abstract void onReceiveLocation(TraceLocation location);
}
