/*
 * Drives the main screen and its bound service under Robolectric to check location-related page
 * calls. These cover one-off and next fixes, the geocoded address, order begin and end reporting
 * with trace, monitor and wake lock, distance, the reporting interval, the prompt for fixes
 * outside China, and order sound and warning timing. Each test starts the main screen, feeds fixes
 * through fixAt and advances the main looper. It then checks the last JavaScript URL loaded into
 * the page, the points recorded on backEnd, preferences or static flags.
 */
package com.norberel.hx.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.trace.OnStopTraceListener;
import com.norberel.hx.driver.activity.MainActivity;
import com.norberel.hx.driver.data.AppDataCenter;
import com.norberel.hx.driver.service.HxjysjService;
import com.norberel.hx.driver.service.MonitorService;
import com.norberel.hx.driver.utils.SharedPreferencesUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

public class LocationTest extends AppTestBase {

    /**
     * Counts points on backEnd whose "type" entry equals the given type. An empty type matches
     * only points whose type is the empty string, not every point, and points with no type entry
     * are never counted.
     */
    private long points(String type) {
        return backEnd.points.stream().filter(p -> type.equals(p.get("type"))).count();
    }

    private boolean started(Class<?> service) {
        // Drains the started-service queue until an intent for the given class turns up. Intents
        // read before the match are consumed, so a later call can't see them again; false means
        // the queue ran dry.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return true;
            }
        }
        return false;
    }

    private void later(int seconds) {
        // Moves the main looper's clock forward by the given seconds and runs every message due in
        // that span, so delayed callbacks fire without real waiting.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void getLocationCurrPointAndAddress() throws Exception {
        // The expected results follow from these parts: province comes from the admin area,
        // district from the sub-locality, and street is thoroughfare plus sub-thoroughfare, giving
        // the joined street string asserted below.
        Address address = new Address(Locale.CHINA);
        address.setAdminArea("北京市");
        address.setLocality("北京市");
        address.setSubLocality("东城区");
        address.setThoroughfare("长安街");
        address.setSubThoroughfare("1号");
        startMain();
        // Reaches the location client held by the running service and sets its geocoder's answer
        // through the shadow, so getAddress reads this address rather than doing a lookup.
        Object client = getField(HxjysjService.class, service.get(), "mLocationClient");
        shadowOf((Geocoder) getField(LocationClient.class, client, "geocoder")).setFromLocation(Collections.singletonList(address));
        fixAt(LocationManager.NETWORK_PROVIDER, 116.397, 39.909);
        idle();

        // getLocation returns the fix as JSON at once and also calls locCb with the same JSON,
        // which only shows up in lastUrl after the looper is idled.
        String fix = js(main, "event.getLocation", "", "locCb");
        assertEquals(116.397, new JSONObject(fix).getDouble("longitude"), 1e-9);
        idle();
        assertEquals("javascript:locCb('" + fix + "')", lastUrl(main));

        // getCurrPoint answers with the first fix after the call (116.5, 39.95). The later fix at
        // 116.6 must leave the last URL unchanged, so the callback fires once per call.
        js(main, "event.getCurrPoint", "", "pointCb");
        fixAt(LocationManager.NETWORK_PROVIDER, 116.5, 39.95);
        idle();
        assertEquals("javascript:pointCb('{\"longitude\":116.5,\"latitude\":39.95}')", lastUrl(main));
        fixAt(LocationManager.NETWORK_PROVIDER, 116.6, 39.96);
        idle();
        assertEquals("javascript:pointCb('{\"longitude\":116.5,\"latitude\":39.95}')", lastUrl(main));

        // getAddress returns the geocoded parts synchronously, so no callback name is passed.
        JSONObject place = new JSONObject(js(main, "event.getAddress", "", ""));
        assertEquals("北京市", place.getString("province"));
        assertEquals("东城区", place.getString("district"));
        assertEquals("长安街1号", place.getString("street"));
    }

    @Test
    public void beginAndEndOrderReportTraceMonitorAndWakeLock() throws Exception {
        startMain();
        // The driver id is set before beginOrder because both the begin point and the trace name
        // carry it.
        AppDataCenter.setDriverId("42");
        js(main, "event.beginOrder", "{\"order_id\":\"88\"}", "");
        idle();
        // Reporting is awaited rather than read at once, and exactly one begin point must arrive
        // for order 88.
        await(() -> points("begin") == 1);
        Map<String, String> begin = backEnd.points.stream().filter(p -> "begin".equals(p.get("type"))).findFirst().get();
        assertEquals("88", begin.get("order_id"));
        assertEquals("42", begin.get("driver_id"));
        // The trace name is driver id, order id and a ten-digit suffix, such as 42_88_ followed by
        // ten digits, and the same name is persisted under config/tracename.
        assertTrue(AppDataCenter.getCurrentTraceEntityName().matches("42_88_\\d{10}"));
        assertEquals(AppDataCenter.getCurrentTraceEntityName(), SharedPreferencesUtils.getObject("config", app, "tracename", ""));
        assertTrue(started(MonitorService.class));
        assertTrue(MonitorService.isRunning && MonitorService.isCheck);

        // Screen off must acquire a wake lock and screen on release it. The lock is fetched right
        // after screen off, so it is the one acquired by that broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertFalse(wakeLock.isHeld());

        // A one-second frequency should yield at least three untyped points. The exact count
        // depends on timing, hence the >= check.
        js(main, "event.setFrequency", "{\"time\":\"1\"}", "");
        await(() -> points("") >= 3);

        // Ending the order reports one end point, stops MonitorService and clears isRunning,
        // isCheck and the trace flag.
        js(main, "event.endOrder", "", "");
        idle();
        await(() -> points("end") == 1);
        assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(MonitorService.isRunning || MonitorService.isCheck || traceStarted());

        // A second order after the end starts the trace again, so the flag is reset rather than
        // left stuck.
        js(main, "event.beginOrder", "{\"order_id\":\"90\"}", "");
        idle();
        assertTrue(traceStarted());
    }

    /**
     * Reads MainActivity's static isTraceStart by reflection; the cast unboxes, so a null value
     * would throw.
     */
    private static boolean traceStarted() throws Exception {
        return (Boolean) getStatic(MainActivity.class, "isTraceStart");
    }

    @Test
    public void anOrderBegunAndEndedBeforeAnyFixReportsNoPoint() throws Exception {
        // With no last known network location, no fix exists when the order begins.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        startMain();
        js(main, "event.beginOrder", "{\"order_id\":\"91\"}", "");
        idle();
        js(main, "event.setFrequency", "{\"time\":\"1\"}", "");
        // The real half-second sleep lets background work run before idling. With no fix, backEnd
        // must receive no point at all, not even begin or end, while the trace still starts and
        // stops.
        Thread.sleep(500);
        idle();
        assertTrue(traceStarted());
        js(main, "event.endOrder", "", "");
        idle();
        assertFalse(traceStarted());
        assertTrue(backEnd.points.toString(), backEnd.points.isEmpty());
    }

    @Test
    public void distanceIsMeasuredAlongTheTraceKeptByTheMonitor() throws Exception {
        startMain();
        js(main, "event.getDistance", "", "distCb");
        idle();
        // Before any order the distance comes back with two decimals as 0.00.
        assertEquals("javascript:distCb('0.00')", lastUrl(main));

        AppDataCenter.setDriverId("42");
        js(main, "event.beginOrder", "{\"order_id\":\"89\"}", "");
        idle();
        // Stops the trace that beginOrder started using empty listeners, then builds
        // MonitorService directly so that it tracks the following fixes.
        main.getClient().stopTrace(main.getTrace(), new OnStopTraceListener() {
            @Override
            public void onStopTraceSuccess() {
            }

            @Override
            public void onStopTraceFailed(int i, String s) {
            }
        });
        MonitorService monitor = Robolectric.buildService(MonitorService.class).create().startCommand(0, 1).get();
        // The two fixes are 0.009 degrees of latitude apart, ten seconds of looper time apart. At
        // about 111.2 km per degree that is roughly 1000 m, hence the 1000 within 5 check.
        later(10);
        fixAt(LocationManager.NETWORK_PROVIDER, 116.397, 39.909);
        later(10);
        fixAt(LocationManager.NETWORK_PROVIDER, 116.397, 39.918);
        later(10);
        js(main, "event.getDistance", "", "distCb");
        idle();
        // Strips the javascript:distCb('...') wrapper to get the bare number, which must have
        // exactly one decimal digit during an order.
        String distance = lastUrl(main).replaceAll("javascript:distCb\\('(.*)'\\)", "$1");
        assertTrue(distance, distance.matches("\\d+\\.\\d"));
        assertEquals(1000, Double.parseDouble(distance), 5);
        monitor.onDestroy();
        assertFalse(MonitorService.isRunning);
    }

    @Test
    public void outsideAnOrderFixesAreReportedAtMostEvery25Seconds() throws Exception {
        startMain();
        // Startup reports one untyped point. The fix right after it falls inside the 25-second
        // window and adds nothing. After the 25.1-second sleep the next fix becomes the second
        // point and carries longitude 116.41.
        await(() -> points("") == 1);
        fixAt(LocationManager.NETWORK_PROVIDER, 116.4, 39.91);
        idle();
        Thread.sleep(25_100);
        fixAt(LocationManager.NETWORK_PROVIDER, 116.41, 39.92);
        await(() -> points("") == 2);
        assertEquals("116.41", backEnd.points.get(1).get("lng"));
    }

    @Test
    public void noFixInsideChinaBringsTheLocationPrompt() throws Exception {
        // Longitude -0.12, latitude 51.5 lies outside China, so startup must end up showing the
        // dialog titled loc_tip_title.
        fixAt(LocationManager.NETWORK_PROVIDER, -0.12, 51.5);
        startMain();
        await(40, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView title = ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals(app.getString(R.string.loc_tip_title), title.getText().toString());
        fixAt(LocationManager.NETWORK_PROVIDER, 116.4, 39.91);
        idle();
    }

    @Test
    public void aNewOrderPlaysTheOrderSoundAndACallPausesAndSilences() throws Exception {
        AppDataCenter.setDriverId("42");
        // backEnd offers order 900 to driver 42. Playback shows as a nonzero stream id for
        // newOrderId, and the order is recorded as s_900 in visit_orders.
        backEnd.orders.put("42", "900");
        startMain();
        await(() -> audioStream("newOrderId") != 0);
        assertTrue(SharedPreferencesUtils.contains("visit_orders", app, "s_900"));

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // An off-hook call stops the order sound, dropping its stream id to 0.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        idle();
        assertEquals(0, audioStream("newOrderId"));

        // While the phone rings, order 901 must neither sound nor be recorded in visit_orders,
        // even after 19 seconds of real time.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        backEnd.orders.put("42", "901");
        Thread.sleep(19_000);
        idle();
        assertEquals(0, audioStream("newOrderId"));
        assertFalse(SharedPreferencesUtils.contains("visit_orders", app, "s_901"));
    }

    @Test
    public void acceptedOrderWarnsAfterHalfAnHourUntilItBegins() throws Exception {
        startMain();
        // Accepting order 77 stores an orderwran entry keyed by the order id. The warning sound
        // must not fire within 29 minutes of looper time, but must fire once with vibration by 30
        // minutes.
        js(main, "event.acceptOrder", "{\"order_id\":\"77\"}", "");
        assertTrue(SharedPreferencesUtils.contains("orderwran", app, "77"));
        int played = soundsPlayed();
        later(29 * 60);
        assertEquals(played, soundsPlayed());
        later(60);
        assertEquals(played + 1, soundsPlayed());
        ShadowVibrator vibrator = shadowOf((android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        assertTrue(vibrator.isVibrating());

        // Beginning order 78 right after accepting it removes its orderwran entry, so a further 30
        // minutes plays no extra sound.
        js(main, "event.acceptOrder", "{\"order_id\":\"78\"}", "");
        js(main, "event.beginOrder", "{\"order_id\":\"78\"}", "");
        idle();
        assertFalse(SharedPreferencesUtils.contains("orderwran", app, "78"));
        later(30 * 60);
        assertEquals(played + 1, soundsPlayed());
    }
}
