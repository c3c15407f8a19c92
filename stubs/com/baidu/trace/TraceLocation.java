/*
 * Stand-in for the route-tracking SDK's real-time point.
 */
package com.baidu.trace;

public class TraceLocation {
}
