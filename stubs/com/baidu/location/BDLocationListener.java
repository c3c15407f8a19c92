/*
 * Stand-in for the positioning SDK's listener (a device part that can't be had here).
 */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
