/*
 * Stand-in for the route-tracking SDK's location modes.
 */
package com.baidu.trace;

public enum LocationMode {
    High_Accuracy
}
