/*
 * Base for Robolectric tests: before each test it resets static app state, starts the back-end,
 * grants permissions and places a location fix; after each test it tears everything down.
 * Subclasses start MainActivity with startMain, call page APIs with js and poll background work
 * with await.
 */
package com.norberel.hx.driver;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;

import com.norberel.hx.driver.activity.MainActivity;
import com.norberel.hx.driver.base.BaseActivity;
import com.norberel.hx.driver.data.AppDataCenter;
import com.norberel.hx.driver.helper.AudioHelper;
import com.norberel.hx.driver.helper.JsCallHelper;
import com.norberel.hx.driver.service.HxjysjService;
import com.norberel.hx.driver.service.MonitorService;
import com.norberel.hx.driver.utils.MyAppManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSystem;

import java.lang.reflect.Field;
import java.util.List;

import backend.BackEnd;

/**
 * Starts the app as Android would: the back-end stand-in, HxjysjService bound, MainActivity.
 * The JDK's own TLS talks to the stand-in, so Robolectric installs no Conscrypt ahead of it.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTestBase {

    protected BackEnd backEnd;
    protected Application app;
    protected ServiceController<HxjysjService> service;
    protected ActivityController<MainActivity> mainController;
    protected MainActivity main;

    @Before
    public void startBackEnd() throws Exception {
        // Static fields survive from one test to the next, so these MainActivity statics are
        // nulled by reflection before each run.
        for (String name : new String[]{"trace", "client", "entityListener", "pm", "wakeLock", "startTraceListener", "stopTraceListener"}) {
            setStatic(MainActivity.class, name, null);
        }
        setStatic(MainActivity.class, "isRegister", false);
        setStatic(MainActivity.class, "isTraceStart", false);
        // Shared data starts the same way each time: empty driver id, order id "0", no trace
        // entity and a zero start time.
        AppDataCenter.setDriverId("");
        AppDataCenter.setOrderId("0");
        AppDataCenter.setCurrentTraceEntityName("");
        AppDataCenter.setTraceStartTime(0);
        MonitorService.isCheck = false;
        MonitorService.isRunning = false;
        backEnd = new BackEnd().useProxy();
        app = RuntimeEnvironment.getApplication();
        // Permissions are granted up front so startup code finds them already allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The fix lies inside BDLocationUtils.isRangeInDefined's bounds of 73.66 to 135.05 and
        // 3.86 to 53.55.
        fixAt(LocationManager.NETWORK_PROVIDER, 116.397, 39.909);
    }

    @After
    public void stopAll() {
        // Tracked activities are finished, audio is stopped only if the screen was started, the
        // screen and service are torn down, and the back-end stops last.
        MyAppManager.getAppManager().finishAllActivity();
        if (main != null) {
            AudioHelper.stopAudio();
        }
        if (mainController != null) {
            mainController.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
        backEnd.stop();
    }

    protected MainActivity startMain() {
        // bindService is answered with the service's binder; the service is created after the screen, as on a device
        service = Robolectric.buildService(HxjysjService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HxjysjService.class), service.get().onBind(null));
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        service.create();
        // Idling runs what startup posted to the main looper before the caller inspects the
        // screen.
        idle();
        return main;
    }

    protected void fixAt(String provider, double lng, double lat) {
        Location location = new Location(provider);
        location.setLongitude(lng);
        location.setLatitude(lat);
        // Both time stamps come from the test clocks, so the fix looks current.
        location.setTime(ShadowSystem.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
    }

    protected static String js(BaseActivity activity, String name, String parameter, String callback) {
        // The page bridge registered as "JSApi" is called directly on the test thread and its
        // string result returned.
        JsCallHelper api = (JsCallHelper) shadowOf(activity.webView).getJavascriptInterface("JSApi");
        return api.invoke(name, parameter, callback);
    }

    protected static String lastUrl(BaseActivity activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    protected static void idle() {
        // Runs every task due on the paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** waits for work on other threads, running the main looper meanwhile */
    protected static void await(Condition condition) throws Exception {
        await(15, condition);
    }

    protected interface Condition {
        boolean met() throws Exception;
    }

    protected static void await(int seconds, Condition condition) throws Exception {
        // The deadline is measured with nanoTime; with 15 s and a 20 ms sleep the condition is
        // checked roughly 750 times before failing.
        for (long end = System.nanoTime() + seconds * 1_000_000_000L; System.nanoTime() < end; ) {
            // The main looper runs before each check so results posted from pool threads to
            // handlers can land.
            idle();
            if (condition.met()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** sounds played through AudioHelper's pool, and which of its streams are playing */
    protected static int soundsPlayed() throws Exception {
        ShadowSoundPool pool = shadowOf((SoundPool) getStatic(AudioHelper.class, "soundPool"));
        // Reads the shadow's private playedSounds list; its size is the number of recorded plays.
        return ((List<?>) getField(ShadowSoundPool.class, pool, "playedSounds")).size();
    }

    protected static int audioStream(String name) throws Exception {
        // The named static must hold an Integer, since the cast unboxes it.
        return (Integer) getStatic(AudioHelper.class, name);
    }

    protected static Object getStatic(Class<?> type, String name) throws Exception {
        return getField(type, null, name);
    }

    protected static Object getField(Class<?> type, Object target, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // setAccessible lets private fields be read; target is null for static fields.
        field.setAccessible(true);
        return field.get(target);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
