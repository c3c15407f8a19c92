/*
 * Checks how links, titles, the login flow, pull-to-refresh, the JSApi bridge and image
 * interception behave across the main, detail and login screens. Links go to the WebView client's
 * shouldOverrideUrlLoading: a true answer plus a started intent shows the app took over
 * navigation. Each started screen is then built from that intent, so chains of screens can be
 * followed. Results are fed back with receiveResult to check what the page is told or whether it
 * reloads. Bridge calls go through js and are checked by the JSON they return, preferences,
 * cookies and shadow records.
 */
package com.norberel.hx.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norberel.hx.driver.activity.DetailActivity;
import com.norberel.hx.driver.activity.LoginActivity;
import com.norberel.hx.driver.base.BaseActivity;
import com.norberel.hx.driver.data.AppDataCenter;
import com.norberel.hx.driver.helper.JsCallHelper;
import com.norberel.hx.driver.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

public class PageTest extends AppTestBase {

    /**
     * Index page URL, used both as the cookie URL and as the page that ends login.
     */
    private static final String HOME = "https://driver.driverapp.example/default/index.html";

    /**
     * Returns the activity's WebView client answer for the URL; true means the app handled the
     * link instead of loading it in place.
     */
    private static boolean link(BaseActivity activity, String url) {
        return shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, url);
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_title)).getText().toString();
    }

    /**
     * Follows a link from any screen and expects a DetailActivity started for result with request
     * code 104. It then builds and sets up that activity from the same intent, so the new screen
     * gets the extras the link produced.
     */
    private DetailActivity openDetail(BaseActivity from, String url) {
        assertTrue(link(from, url));
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(104, started.requestCode);
        assertEquals(DetailActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(DetailActivity.class, started.intent).setup().get();
    }

    @Test
    public void linkOpensDetailTitledByUrlAndComingBackRunsOnBackView() {
        startMain();
        DetailActivity detail = openDetail(main, "https://driver.driverapp.example/order/orderDetail.html?id=3");
        // The detail title is picked from the URL path, and that same URL is loaded into the
        // detail WebView.
        assertEquals("订单详情", title(detail));
        assertEquals("https://driver.driverapp.example/order/orderDetail.html?id=3", lastUrl(detail));
        // The loading animation runs on open and must have stopped after five seconds of looper
        // time.
        ImageView loading = detail.findViewById(R.id.iv_loading);
        assertTrue(((AnimationDrawable) loading.getBackground()).isRunning());
        shadowOf(detail.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(((AnimationDrawable) loading.getBackground()).isRunning());

        // With no page history, back finishes the detail screen. Its cancelled result fed to main
        // makes main run onBackView in the page.
        detail.findViewById(R.id.iv_back).performClick();
        assertTrue(detail.isFinishing());
        shadowOf(main).receiveResult(detail.getIntent(), Activity.RESULT_CANCELED, null);
        assertEquals("javascript:onBackView()", lastUrl(main));
    }

    @Test
    public void detailBackGoesBackInThePageAndHomeClosesAll() {
        startMain();
        DetailActivity first = openDetail(main, "https://driver.driverapp.example/turn/index.html");
        DetailActivity second = openDetail(first, "https://driver.driverapp.example/center/index.html");
        assertEquals("流水", title(first));
        assertEquals("个人中心", title(second));

        // With canGoBack true, both the back button and the hardware back key step back in the
        // WebView instead of finishing, giving two goBack calls.
        shadowOf(second.webView).setCanGoBack(true);
        second.findViewById(R.id.iv_back).performClick();
        assertTrue(second.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(2, shadowOf(second.webView).getGoBackInvocations());
        assertFalse(second.isFinishing());

        // Home finishes every detail screen in the chain but leaves main open.
        second.findViewById(R.id.iv_home).performClick();
        assertTrue(first.isFinishing() && second.isFinishing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void loginLinkOpensLoginFromMainWhoseResultReloadsOrFinishes() {
        startMain();
        DetailActivity detail = openDetail(main, "https://driver.driverapp.example/order/orderMange.html");
        // A login link inside a detail screen is started from main with request code 102, not from
        // the detail screen.
        assertTrue(link(detail, "https://driver.driverapp.example/default/login.html"));
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(102, login.requestCode);
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());

        // RESULT_OK reloads main's page once, while RESULT_CANCELED finishes main.
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(main.webView).getReloadInvocations());
        assertFalse(main.isFinishing());
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void loginPageOpensForgotAndClosesWithOkOnIndex() {
        startMain();
        // The login screen is built directly, with its page given in the url extra.
        Intent intent = new Intent(app, LoginActivity.class).putExtra("url", "https://driver.driverapp.example/default/login.html");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        assertEquals("登录", title(login));
        assertEquals("https://driver.driverapp.example/default/login.html", lastUrl(login));

        // The forgot-password link opens a detail screen with a plain start, not for result, and
        // login stays open.
        assertTrue(link(login, "https://driver.driverapp.example/default/forgot.html"));
        Intent forgot = shadowOf(login).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), forgot.getComponent().getClassName());
        assertFalse(login.isFinishing());

        // Reaching the index URL ends login with RESULT_OK.
        assertTrue(link(login, HOME));
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // A fresh login screen ignores volume keys, but back finishes it with RESULT_CANCELED and
        // leaves main open.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        again.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertFalse(again.isFinishing() || main.isFinishing());
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }

    @Test
    public void pullToRefreshReloadsAndThePageTitleShows() {
        startMain();
        // onRefresh reloads once and shows the spinner until onPageFinished arrives.
        main.onRefresh();
        assertEquals(1, shadowOf(main.webView).getReloadInvocations());
        android.support.v4.widget.SwipeRefreshLayout refresh = main.findViewById(R.id.main_swiperefresh);
        assertTrue(refresh.isRefreshing());
        WebView webView = main.webView;
        shadowOf(webView).getWebViewClient().onPageFinished(webView, HOME);
        assertFalse(refresh.isRefreshing());

        // A received title replaces the toolbar text, but a later empty title keeps the previous
        // one.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "我的订单");
        assertEquals("我的订单", title(main));
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "");
        assertEquals("我的订单", title(main));
    }

    @Test
    public void dbSetAndGetAndUserIdLogsTheDriverIn() throws Exception {
        startMain();
        // db.set trims the content and returns empty data, and db.get returns the stored value.
        // Input that isn't JSON gives empty data rather than an error.
        assertEquals("{\"data\":\"\"}", js(main, "db.set", "{\"key\":\"phone\",\"content\":\" 13800000000 \"}", ""));
        assertEquals("{\"data\":\"13800000000\"}", js(main, "db.get", "{\"key\":\"phone\"}", ""));
        assertEquals("{\"data\":\"\"}", js(main, "db.get", "not json", ""));

        // Setting user_id logs the driver in: the driver id is stored and the cookie for HOME is
        // saved to config/cookie. After three seconds of looper time, backEnd receives the alias
        // android_ plus the saved deviceid along with driver id 42.
        CookieManager.getInstance().setCookie(HOME, "uid=42");
        js(main, "db.set", "{\"key\":\"user_id\",\"content\":\"42\"}", "");
        assertEquals("42", AppDataCenter.getDriverId());
        assertEquals("uid=42", SharedPreferencesUtils.getObject("config", app, "cookie", ""));
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(3));
        String alias = "android_" + SharedPreferencesUtils.getObject("config", app, "deviceid", "");
        await(() -> !backEnd.devices.isEmpty());
        assertEquals(alias, backEnd.devices.get(0).get("alias"));
        assertEquals("42", backEnd.devices.get(0).get("driver_id"));

        // A user_id of 0 logs out, clearing the cookie from both CookieManager and preferences.
        js(main, "db.set", "{\"key\":\"user_id\",\"content\":\"0\"}", "");
        assertEquals("0", AppDataCenter.getDriverId());
        assertNull(CookieManager.getInstance().getCookie(HOME));
        assertEquals("", SharedPreferencesUtils.getObject("config", app, "cookie", "x"));
    }

    @Test
    public void bridgeEventsOfThePage() throws Exception {
        startMain();
        // getVersion must return 12.1.2, and getDevice must return 32 lowercase hex digits that
        // contain the saved deviceid.
        assertEquals("{\"data\":\"12.1.2\"}", js(main, "event.getVersion", "", ""));
        String device = js(main, "event.getDevice", "", "");
        assertTrue(device, device.matches("\\{\"data\":\"[0-9a-f]{32}\"\\}"));
        assertTrue(device.contains((String) SharedPreferencesUtils.getObject("config", app, "deviceid", "")));

        // setOrder writes order and count into the fields of the object registered as JSApi.
        js(main, "event.setOrder", "{\"order\":5,\"count\":3}", "");
        JsCallHelper helper = (JsCallHelper) shadowOf(main.webView).getJavascriptInterface("JSApi");
        assertEquals(5, helper.order);
        assertEquals(3, helper.count);

        // tel opens the dialer with the number rather than placing a call.
        js(main, "event.tel", "{\"tel\":\"110\"}", "");
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:110", dial.getDataString());

        CookieManager.getInstance().setCookie(HOME, "uid=42");
        SharedPreferencesUtils.putObject("config", app, "cookie", "uid=42");
        // clearCookie empties CookieManager and the saved cookie. The default x passed to
        // getObject shows the stored value is an empty string, not missing.
        js(main, "event.clearCookie", "", "");
        assertNull(CookieManager.getInstance().getCookie(HOME));
        assertEquals("", SharedPreferencesUtils.getObject("config", app, "cookie", "x"));

        // clearWebCache does its work later, so the looper is idled before clearHistory is
        // checked.
        js(main, "event.clearWebCache", "", "");
        idle();
        assertTrue(shadowOf(main.webView).wasClearHistoryCalled());

        js(main, "event.playOrderAudio", "", "");
        await(() -> audioStream("newOrderId") != 0);

        // sysBackHome called from a detail screen finishes only that screen.
        DetailActivity detail = openDetail(main, "https://driver.driverapp.example/order/unFinish.html");
        assertEquals("开始救援", title(detail));
        js(detail, "event.sysBackHome", "", "");
        assertTrue(detail.isFinishing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void pageImagesListedForCachingAreServedFromAssets() throws Exception {
        startMain();
        WebView webView = main.webView;
        // An image on the caching list is served from assets as image/jpeg, and its first 676
        // bytes must match the asset file. Images not listed return null, so the WebView loads
        // them itself.
        WebResourceResponse icon = shadowOf(webView).getWebViewClient()
                .shouldInterceptRequest(webView, "https://driver.driverapp.example/img/driverCarPic.jpg");
        assertEquals("image/jpeg", icon.getMimeType());
        byte[] asset = new byte[676];
        assertEquals(676, app.getAssets().open("img/driverCarPic.jpg").read(asset));
        byte[] served = new byte[676];
        assertEquals(676, icon.getData().read(served));
        assertArrayEquals(asset, served);
        assertNull(shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, "https://driver.driverapp.example/img/other.png"));
    }
}
