package com.norberel.hx.driver.client;

import android.webkit.WebChromeClient;

/**
 * 页面的WebChromeClient，标题与进度由界面各自处理
 */
public class SuperWebChromeClient extends WebChromeClient {
}
