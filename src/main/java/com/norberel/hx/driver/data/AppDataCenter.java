/*
 * Holds app-wide mutable state in static fields: the driver id, the trace entity name, the trace
 * start time and the current order id. Each field is read and written through a plain static
 * getter and setter, with no validation or synchronization.
 */
package com.norberel.hx.driver.data;

public class AppDataCenter {

    private static String driverId="";

    private static String traceEntityName = "";
    private static int traceStartTime = 0;
    /**
     * Starts as "0". JsCallHelper sets it to the order id on event.beginOrder and to "" on
     * event.endOrder.
     */
    private static String orderId = "0";

    public static String getDriverId() {
        return driverId;
    }

    public static void setDriverId(String driverId) {
        AppDataCenter.driverId = driverId;
    }

    /**
     * 获取追踪对象标识
     */
    public static String getCurrentTraceEntityName() {
        return traceEntityName;
    }

    public static void setCurrentTraceEntityName(String entityName) {
        AppDataCenter.traceEntityName = entityName;
    }

    public static int getTraceStartTime() {
        return traceStartTime;
    }

    public static void setTraceStartTime(int startTime) {
        AppDataCenter.traceStartTime = startTime;
    }

    public static String getOrderId() {
        return orderId;
    }

    public static void setOrderId(String orderId) {
        AppDataCenter.orderId = orderId;
    }
}
