/*
 * Checks what startup does before and just after the main screen shows. This covers the
 * application class and push handler, cookie restore, GPS, permission and offline prompts, cleanup
 * of cached photos, replay of saved order warnings, and the upgrade dialog driven by the version
 * backEnd offers. Each test sets preferences, shadow services or backEnd before startMain, then
 * asserts on dialogs, toasts, started intents and files.
 */
package com.norberel.hx.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.TextView;

import com.norberel.hx.driver.application.SmartApplication;
import com.norberel.hx.driver.data.Constants;
import com.norberel.hx.driver.utils.PictureUtils;
import com.norberel.hx.driver.utils.SharedPreferencesUtils;
import com.norberel.hx.driver.view.UpgradeDialog;
import com.umeng.message.PushAgent;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

public class StartTest extends AppTestBase {

    @Test
    public void startShowsHomePageWithSavedCookiesAndBindsService() {
        // Of the saved cookie pairs, token and city are restored to CookieManager but PHPSESSID is
        // left out.
        SharedPreferencesUtils.putObject("config", app, "cookie", "token=abc; PHPSESSID=s1; city=bj");
        startMain();
        assertTrue(app instanceof SmartApplication);
        assertNotNull(PushAgent.getInstance(app).getMessageHandler());
        assertEquals("首页", ((TextView) main.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(Constants.HOME_INDEX, lastUrl(main));
        String cookie = android.webkit.CookieManager.getInstance().getCookie(Constants.HOME_INDEX);
        assertTrue(cookie, cookie.contains("token=abc") && cookie.contains("city=bj") && !cookie.contains("PHPSESSID"));
        // getMainBinder must be non-null, and the service's last foreground notification must
        // carry a small icon.
        assertNotNull(main.getMainBinder());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification().getSmallIcon());
    }

    @Test
    public void startAsksForGpsAndPermissionsAndToastsWhenOffline() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, fine location denied and no active network, startup shows the offline
        // toast and the GPS dialog, and requests permissions.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        startMain();
        assertEquals("当前没有网络哦,请先开启网络后再尝试连接吧...", ShadowToast.getTextOfLatestToast());

        android.app.AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("开启GPS", shadowOf(gps).getTitle().toString());
        // Earlier started activities are cleared, so the next one read is the location settings
        // intent from the positive button.
        shadowOf(main).clearNextStartedActivities();
        gps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(107, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // A denied result for request code 107 shows a dialog whose negative button finishes main.
        main.onRequestPermissionsResult(107, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        android.support.v7.app.AlertDialog denied = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(denied.isShowing());
        denied.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void startClearsCachedPhotosAndRaisesASavedOrderWarning() throws Exception {
        // Seeds a saved orderwran entry and a file named s_old.jpg in the picture directory;
        // startup must delete the file and play the warning sound once, with vibration.
        SharedPreferencesUtils.putObject("orderwran", app, "66", 1700000000);
        File cached = new File(PictureUtils.getPicDir(app), "s_old.jpg");
        assertTrue(cached.createNewFile());
        startMain();
        await(() -> !cached.exists());
        // Each poll moves the main looper forward one second, since the warning sound is scheduled
        // on it.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return soundsPlayed() == 1;
        });
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void newerVersionShowsTheUpgradeDialogAndConfirmInstallsIt() throws Exception {
        byte[] apk = "apk 12.2.0".getBytes(StandardCharsets.UTF_8);
        // 12.2.0 is newer than the 12.1.2 that getVersion reports, so the dialog shows the notes.
        // Confirm closes it, and the install intent's file must hold exactly the offered bytes.
        backEnd.offerVersion("12.2.0", "1.修复定位\r\n2.优化上传", false, apk);
        startMain();
        await(() -> ShadowDialog.getLatestDialog() instanceof UpgradeDialog);
        UpgradeDialog dialog = (UpgradeDialog) ShadowDialog.getLatestDialog();
        assertEquals("1.修复定位\r\n2.优化上传", ((TextView) dialog.findViewById(R.id.tv_upgrade_message)).getText().toString());
        dialog.findViewById(R.id.btn_upgrade_confirm).performClick();
        assertFalse(dialog.isShowing());
        Intent[] install = new Intent[1];
        // The one-element array lets the lambda keep the intent it polled.
        await(() -> (install[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertArrayEquals(apk, Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
    }

    @Test
    public void mandatoryUpdateCannotBeDismissed() throws Exception {
        // With the mandatory flag, neither cancel nor back closes the dialog, and a toast asks for
        // the update.
        backEnd.offerVersion("13.0", "重要更新", true, new byte[1]);
        startMain();
        await(() -> ShadowDialog.getLatestDialog() instanceof UpgradeDialog);
        UpgradeDialog dialog = (UpgradeDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_upgrade_cancel).performClick();
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertEquals("重要更新，请更新后再运行...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sameOrOlderVersionShowsNoDialog() throws Exception {
        // An offered version equal to the current one shows no upgrade dialog, even after 1.5
        // seconds of real time and idling.
        backEnd.offerVersion("12.1.2", "当前版本", false, new byte[1]);
        startMain();
        Thread.sleep(1500);
        idle();
        assertFalse(ShadowDialog.getLatestDialog() instanceof UpgradeDialog);
    }
}
