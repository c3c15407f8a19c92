/*
 * Static helpers that set up a WebView for script-driven pages, manage cookies through the
 * process-wide CookieManager, and forward lifecycle calls while ignoring a null view.
 */
package com.norberel.hx.driver.utils;

import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * WebView设置与cookie工具类
 */
public class WebViewUtils {

    public static void settingWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // File access lets pages load file URLs; LOAD_DEFAULT follows the usual HTTP cache
        // headers.
        settings.setAllowFileAccess(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    public static void setWebViewCookie(WebView webView, String url, String cookie) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Cookies live in the shared CookieManager, so they apply to every WebView in the process.
        cookieManager.setCookie(url, cookie);
    }

    public static String getWebViewCookie(String url) {
        // CookieManager returns null when the URL has no cookies.
        return CookieManager.getInstance().getCookie(url);
    }

    public static void clearWebViewCookie() {
        CookieManager.getInstance().removeAllCookie();
    }

    public static void webViewOnResume(WebView webView) {
        if (webView != null) {
            webView.onResume();
        }
    }

    public static void webViewOnPause(WebView webView) {
        if (webView != null) {
            webView.onPause();
        }
    }

    public static void webViewOnDestroy(WebView webView) {
        if (webView != null) {
            // Loading is stopped before destroy; the view must not be used afterwards.
            webView.stopLoading();
            webView.destroy();
        }
    }
}
