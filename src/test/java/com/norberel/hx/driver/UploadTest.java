/*
 * Drives the driver app's picture uploads under Robolectric. Each test starts the main activity,
 * asks the page's bridge for an upload, answers the pending picker or camera request through the
 * shadow activity, and waits for the back end's record or the page's callback. Files in the cache
 * directory get a real JPEG asset, so decoding and compression see genuine data. The checks cover
 * the uploaded form fields, the bridge's evidence count, the progress dialog and the failure
 * toasts.
 */
package com.norberel.hx.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.database.Cursor;
import android.os.Bundle;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.norberel.hx.driver.data.AppDataCenter;
import com.norberel.hx.driver.helper.JsCallHelper;
import com.norberel.hx.driver.utils.PictureUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Map;

public class UploadTest extends AppTestBase {

    /** a real JPEG at the path given */
    private File photo(File file) throws Exception {
        // Copies a bundled JPEG asset over the file, so the app works on real image data.
        // REPLACE_EXISTING lets a name be reused, and the camera test writes to the path the app
        // chose for the shot.
        try (InputStream in = app.getAssets().open("img/driverCarPic.jpg")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    private ShadowActivity.IntentForResult picker(int requestCode) {
        // Takes the next activity the main activity started for a result and checks its request
        // code: 106 for the picker and 108 for the camera in these tests. The result later fed
        // back by receiveResult then goes to that request.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    private JsCallHelper helper() {
        // The object the page reaches as JSApi; the tests read its count field to see how many
        // evidence photos were counted.
        return (JsCallHelper) shadowOf(main.webView).getJavascriptInterface("JSApi");
    }

    @Test
    public void uploadPicCompressesUploadsAndHandsTheAnswerToThePage() throws Exception {
        startMain();
        AppDataCenter.setDriverId("42");
        AppDataCenter.setOrderId("88");
        File photo = photo(new File(app.getCacheDir(), "shot.jpg"));
        js(main, "event.uploadPic", "", "picCb");
        ShadowActivity.IntentForResult pick = picker(106);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The default of true means this passes only if the intent carries EXTRA_ALLOW_MULTIPLE
        // set to false, so this path picks one photo.
        assertFalse(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));

        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog must already show once the result is handled, before the upload has
        // finished.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        await(() -> lastUrl(main).startsWith("javascript:picCb("));
        assertTrue(lastUrl(main), lastUrl(main).contains("\"success\":true"));
        Map<String, String> upload = backEnd.uploads.get(0);
        // The back end records the compressed copy's name, which is the picked name with an s_
        // prefix, along with the driver and order ids set above.
        assertEquals("s_shot.jpg", upload.get("filename"));
        assertEquals("42", upload.get("driver_id"));
        assertEquals("88", upload.get("order_id"));
        assertEquals("12.1.2", upload.get("version"));
        assertTrue(upload.get("filetime").matches("\\d{14}"));
        File compressed = new File(PictureUtils.getPicDir(app), "s_shot.jpg");
        // The compressed copy is expected to be removed once the upload is done. The test waits
        // because that need not have happened when the callback arrives.
        await(() -> !compressed.exists());
        assertFalse(progress.isShowing());
        assertEquals(0, helper().count);
    }

    @Test
    public void uploadPhotoUploadsEachPickedPhotoAndCountsEvidenceToNine() throws Exception {
        startMain();
        // Seeds the count at 7, so of the three photos picked below only two fit under nine (7 + 2
        // = 9), and the back end sees exactly two uploads.
        js(main, "event.setOrder", "{\"order\":5,\"count\":7}", "");
        js(main, "event.uploadPhoto", "", "photoCb");
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("本地上传", "拍照上传"), Arrays.asList(shadowOf(choice).getItems()));
        shadowOf(choice).clickOnItem(0);
        ShadowActivity.IntentForResult pick = picker(106);
        // Here the default of false makes the check pass only if multiple selection is asked for.
        assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, picked(photo(new File(app.getCacheDir(), "a.jpg")),
                photo(new File(app.getCacheDir(), "b.jpg")), photo(new File(app.getCacheDir(), "c.jpg"))));
        await(() -> helper().count == 9);
        assertEquals(2, backEnd.uploads.size());
        assertTrue(lastUrl(main).startsWith("javascript:uploadPhotoCB("));
        assertEquals("取证图片达到9张了...", ShadowToast.getTextOfLatestToast());
        await(() -> !ShadowDialog.getLatestDialog().isShowing());

        js(main, "event.uploadPhoto", "", "photoCb");
        // At nine, a further call only shows the limit toast and opens no dialog, so the latest
        // dialog is still the closed progress dialog.
        assertEquals("取证照片不能超过9张哦...", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** the system's media provider: it answers the scan Android asks for before a camera intent with the file itself */
    public static class MediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            // Whatever the method or extras, each call returns a Bundle holding a file URI built
            // from the path argument under EXTRA_STREAM. The other operations answer null or 0, so
            // queries and inserts find nothing.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void takenPhotoGoesToTheGalleryAndIsUploadedWithItsTime() throws Exception {
        // Registers MediaProvider under the media store's authority before the app starts, so
        // media-store calls in this test reach it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        startMain();
        js(main, "event.uploadPhoto", "", "photoCb");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult camera = picker(108);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File shot = photo(new File(output.getPath()));
        assertTrue(shot.getName().matches("0order\\d{14}\\.jpg"));

        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The shot must be announced to the media scanner with the same URI that was given as
        // EXTRA_OUTPUT.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && output.equals(i.getData())));
        await(() -> helper().count == 1);
        assertEquals("s_" + shot.getName(), backEnd.uploads.get(0).get("filename"));
        // The name is 0order (indexes 0 to 5) followed by 14 digits, so indexes 6 to 19 are those
        // digits, and they must equal the upload's filetime field.
        assertEquals(shot.getName().substring(6, 20), backEnd.uploads.get(0).get("filetime"));
    }

    /** the gallery's answer when several photos are picked */
    private static Intent picked(File... files) {
        // The first file opens the clip with an empty label and the rest are added as items. At
        // least one file is needed, since calling picked() with none throws
        // ArrayIndexOutOfBoundsException.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) {
            clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        }
        Intent picked = new Intent();
        picked.setClipData(clip);
        return picked;
    }

    private void pickFromGallery(File... files) {
        js(main, "event.uploadPhoto", "", "photoCb");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(main).receiveResult(picker(106).intent, Activity.RESULT_OK, picked(files));
    }

    @Test
    public void photosThatCanNotBeReadOrSentToastAndCloseTheProgress() throws Exception {
        startMain();
        // With invalid image data disallowed, Robolectric's decoder returns null for bytes that
        // are not an image. As a result, broken.jpg fails to read instead of yielding a
        // placeholder bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File broken = new File(app.getCacheDir(), "broken.jpg");
        Files.write(broken.toPath(), "not a photo".getBytes());
        pickFromGallery(broken, photo(new File(app.getCacheDir(), "e.jpg")));
        await(() -> backEnd.uploads.size() == 1 && !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowToast.showedToast("文件读取错误，请重新尝试..."));

        // With no active network the app uploads neither f.jpg nor g.jpg, so the back end still
        // holds only the single upload from e.jpg.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        pickFromGallery(photo(new File(app.getCacheDir(), "f.jpg")), photo(new File(app.getCacheDir(), "g.jpg")));
        await(() -> ShadowToast.showedToast("当前没有网络，请开启网络后进行重试...") && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, backEnd.uploads.size());
    }

    @Test
    public void failedUploadShowsItsToastAndCountsNothing() throws Exception {
        startMain();
        // Replaces the HTTPS proxy port with 1, so the upload request fails and the failure toast
        // is expected.
        System.setProperty("https.proxyPort", "1");
        js(main, "event.uploadPhoto", "", "photoCb");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult pick = picker(106);
        File photo = photo(new File(app.getCacheDir(), "d.jpg"));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        await(() -> "图片上传失败,请重新上传.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, helper().count);
    }
}
