/*
 * Base WebView client that hands URL-based loading decisions to a subclass hook and answers
 * selected image requests from the app's assets instead of the network.
 */
package com.norberel.hx.driver.client;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norberel.hx.driver.data.CacheConfig;
import com.norberel.hx.driver.utils.MyLog;

import java.io.IOException;

/**
 * 链接交给子类处理；CacheConfig中的页面图片从assets读取
 */
public abstract class SuperWebViewClient extends WebViewClient {

    protected abstract boolean onOverrideUriLoading(WebView view, String url);

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return onOverrideUriLoading(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        for (String img : CacheConfig.imgCache) {
            // A URL matches when it ends with "/" plus a name from CacheConfig.imgCache, and the
            // asset of that same name is returned.
            if (url.endsWith("/" + img)) {
                try {
                    // Names ending in .jpg are served as JPEG and every other match as PNG; if the
                    // asset cannot be opened the error is logged and the remaining names are still
                    // checked before the normal load.
                    String mimeType = img.endsWith(".jpg") ? "image/jpeg" : "image/png";
                    return new WebResourceResponse(mimeType, null, view.getContext().getAssets().open(img));
                } catch (IOException e) {
                    MyLog.e(e.toString());
                }
            }
        }
        return super.shouldInterceptRequest(view, url);
    }
}
