/*
 * Feeds push messages to the push agent's message and click handlers, then checks vibration,
 * session clearing, notifications, order sounds and navigation. message builds a message whose
 * extra type selects the handling path. deliver hands it to the message handler and idles the
 * looper so posted work runs. notifications returns every notification posted so far, so tests
 * compare counts against a baseline taken first.
 */
package com.norberel.hx.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Vibrator;
import android.webkit.CookieManager;

import com.norberel.hx.driver.activity.DetailActivity;
import com.norberel.hx.driver.data.AppDataCenter;
import com.norberel.hx.driver.data.Constants;
import com.norberel.hx.driver.utils.SharedPreferencesUtils;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

public class PushTest extends AppTestBase {

    /**
     * msg_id and task_id are the value prefixed with m and t, so a message is traceable in logs,
     * and extra.type carries the value itself.
     */
    private static UMessage message(String value) throws Exception {
        return new UMessage(new JSONObject().put("msg_id", "m" + value).put("task_id", "t" + value)
                .put("body", new JSONObject().put("title", "救援").put("text", "订单消息").put("after_open", "go_app"))
                .put("extra", new JSONObject().put("type", value)));
    }

    private void deliver(String value) throws Exception {
        PushAgent.getInstance(app).getMessageHandler().handleMessage(app, message(value));
        idle();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void logoutMessageVibratesClearsTheSessionAndAsksToConfirm() throws Exception {
        startMain();
        AppDataCenter.setDriverId("42");
        CookieManager.getInstance().setCookie("https://driver.driverapp.example/default/index.html", "uid=42");
        SharedPreferencesUtils.putObject("config", app, "cookie", "uid=42");
        int shown = notifications().size();
        // Type 1 vibrates and logs the driver out: the id becomes 0 and cookies are cleared. It
        // posts no notification, only a dialog.
        deliver("1");
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals("0", AppDataCenter.getDriverId());
        assertNull(CookieManager.getInstance().getCookie("https://driver.driverapp.example/default/index.html"));
        assertEquals("", SharedPreferencesUtils.getObject("config", app, "cookie", "x"));
        assertEquals(shown, notifications().size());

        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Back leaves the dialog showing. Only the positive button closes it, and that reloads
        // main's page once.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, shadowOf(main.webView).getReloadInvocations());
    }

    @Test
    public void orderAndCancelMessagesNotifySoundAndReportTheDismissal() throws Exception {
        startMain();
        int shown = notifications().size();
        // Type 2 posts a notification and starts the new-order sound but not the cancel sound.
        // Type 3 starts the cancel sound, and a message with no extra still posts a notification.
        deliver("2");
        assertEquals(shown + 1, notifications().size());
        await(() -> audioStream("newOrderId") != 0);
        assertEquals(0, audioStream("cancelOrderId"));
        deliver("3");
        assertTrue(audioStream("cancelOrderId") != 0);
        assertEquals(shown + 2, notifications().size());
        UMessage plain = message("4");
        plain.extra = null;
        PushAgent.getInstance(app).getMessageHandler().handleMessage(app, plain);
        assertEquals(shown + 3, notifications().size());

        // Sending the delete intent of the first notification that has one must log a dismissed
        // line for its message id under the UTrack tag.
        notifications().stream().filter(n -> n.deleteIntent != null).findFirst().get().deleteIntent.send();
        idle();
        assertTrue(ShadowLog.getLogsForTag("UTrack").stream().anyMatch(log -> log.msg.startsWith("dismissed m")));
    }

    @Test
    public void clickOnAnOrderStopsItsSoundAndOpensUnfinishedOrdersWhenNoScreenIsOpen() throws Exception {
        startMain();
        // Two playOrderAudio calls must play the sound only once, which is checked after a short
        // sleep.
        js(main, "event.playOrderAudio", "", "");
        js(main, "event.playOrderAudio", "", "");
        await(() -> audioStream("newOrderId") != 0);
        Thread.sleep(200);
        assertEquals(1, soundsPlayed());
        // Clicking an order notification stops the sound. With only main open, it starts a detail
        // screen for ORDER_DETAIL with request code 104.
        PushAgent.getInstance(app).getNotificationClickHandler().handleMessage(app, message("2"));
        assertEquals(0, audioStream("newOrderId"));
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(104, opened.requestCode);
        assertEquals(DetailActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(Constants.ORDER_DETAIL, opened.intent.getStringExtra("url"));

        // Once a detail screen exists, a second click starts nothing from main.
        Robolectric.buildActivity(DetailActivity.class, opened.intent).setup();
        PushAgent.getInstance(app).getNotificationClickHandler().handleMessage(app, message("2"));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }
}
