package com.norberel.hx.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.norberel.hx.driver.application.SmartApplication;
import com.norberel.hx.driver.utils.SharedPreferencesUtils;
import com.umeng.message.PushAgent;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void startShowsHomePageWithSavedCookiesAndBindsService() {
        SharedPreferencesUtils.putObject("config", app, "cookie", "token=abc; PHPSESSID=s1; city=bj");
        startMain();
        assertTrue(app instanceof SmartApplication);
        assertNotNull(PushAgent.getInstance(app).getMessageHandler());
        assertEquals("首页", ((TextView) main.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("http://app.example/default/index.html", lastUrl(main));
        String cookie = android.webkit.CookieManager.getInstance().getCookie("http://app.example/default/index.html");
        assertTrue(cookie, cookie.contains("token=abc") && cookie.contains("city=bj") && !cookie.contains("PHPSESSID"));
        assertNotNull(main.getMainBinder());
    }
}
