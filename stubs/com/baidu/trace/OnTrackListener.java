/*
 * Stand-in for the route-tracking SDK's track query answers.
 */
package com.baidu.trace;

import java.util.Map;

public abstract class OnTrackListener {
    public abstract void onRequestFailedCallback(String message);

    public void onQueryHistoryTrackCallback(String response) {
    }

    public void onQueryDistanceCallback(String response) {
    }

    public Map onTrackAttrCallback() {
        return null;
    }
}
