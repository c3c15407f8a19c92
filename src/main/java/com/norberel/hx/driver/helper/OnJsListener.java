/*
 * Callbacks JsCallHelper invokes; three of them pass the page's JavaScript callback name.
 */
package com.norberel.hx.driver.helper;

public interface OnJsListener {

    void onGetLocation(String callbackName);

    void onGetCurrentPoint(String callbackName);

    void clearAppCache();

    void onGetDistance(String callbackName);

}
