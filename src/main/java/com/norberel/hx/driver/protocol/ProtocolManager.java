/*
 * Talks to the back-end over HTTP: update checks, evidence-photo uploads, APK download, location
 * and device reports, and a new-order poll. All but isHaveNewOrder run on one shared cached thread
 * pool of a lazily created singleton and report back through Handler messages or runOnUiThread.
 * Every call goes through request, which does a GET without a body and a multipart POST with one.
 */
package com.norberel.hx.driver.protocol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.norberel.hx.driver.data.AppDataCenter;
import com.norberel.hx.driver.data.Constants;
import com.norberel.hx.driver.entity.UpdateInfo;
import com.norberel.hx.driver.utils.GsonService;
import com.norberel.hx.driver.utils.MyLog;
import com.norberel.hx.driver.utils.SharedPreferencesUtils;
import com.norberel.hx.driver.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与后台的接口请求，网络操作都在子线程中执行
 */
public class ProtocolManager {

    /**
     * The same boundary is written between upload parts and announced in the POST's Content-Type
     * header, so both must stay in step.
     */
    private static final String BOUNDARY = "----HxDriverBoundary";
    private static ProtocolManager instance;
    /**
     * Each task reuses an idle thread or gets a new one, so requests run in parallel without a
     * queue.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private ProtocolManager() {
    }

    public static synchronized ProtocolManager getInstance() {
        if (instance == null) {
            instance = new ProtocolManager();
        }
        return instance;
    }

    /**
     * 检查更新，有更高版本时发送120
     */
    public void checkUpdate(final Context context, final Handler handler) {
        // Read on the calling thread before the task is queued; the background task only compares
        // against this captured value.
        final String currentVersion = StringUtils.getAppVersion(context);
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // GsonService yields null on malformed JSON; that and a missing appversion
                    // both end without a message.
                    UpdateInfo updateInfo = GsonService.parseJson(new String(request(Constants.UPDATEURL, null), "UTF-8"), UpdateInfo.class);
                    if (updateInfo != null && updateInfo.getAppversion() != null
                            && compareVersion(updateInfo.getAppversion().getVersion(), currentVersion) > 0) {
                        // A message is sent only for a strictly newer version; an equal or older
                        // one, or any IOException, leaves the handler untouched.
                        Message msg = handler.obtainMessage(Constants.CHECKUPDATE);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("update_app", updateInfo);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                } catch (IOException e) {
                    MyLog.e("checkUpdate==" + e);
                }
            }
        });
    }

    /**
     * Compares dot-separated numeric parts in turn, padding the shorter version with zeros; a
     * positive result means offered is newer. For example "1.10" against "1.9" gives 10 - 9 = 1,
     * and "2.0" against "2" gives 0. An empty offered version returns -1, so it never counts as an
     * update.
     */
    private static int compareVersion(String offered, String current) {
        if (TextUtils.isEmpty(offered)) {
            return -1;
        }
        String[] a = offered.split("\\.");
        String[] b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0;
            int y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
            if (x != y) {
                return x - y;
            }
        }
        return 0;
    }

    /**
     * 上传取证图片，成功发送116，失败发送118
     */
    public void asyncUploadEvidencePic(final String path, final String version, final String fileTime,
                                       final String callback, final Handler handler) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // The message starts as the failure code and switches to success only after the
                // upload returns, so an IOException still produces a failure message.
                Message msg = handler.obtainMessage(Constants.UPLOADPIC_ERR);
                try {
                    // The whole multipart body, file included, is assembled in memory before any
                    // connection is opened.
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    writeField(body, "version", version);
                    writeField(body, "filetime", fileTime);
                    writeField(body, "driver_id", AppDataCenter.getDriverId());
                    writeField(body, "order_id", AppDataCenter.getOrderId());
                    File file = new File(path);
                    // The file part is declared as image/jpeg whatever the file's extension.
                    body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                            + file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
                    copy(new FileInputStream(file), body);
                    body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
                    String result = new String(request(Constants.UPLOAD_IMG, body.toByteArray()), "UTF-8");
                    msg.what = Constants.UPLOADPIC_OK;
                    Bundle bundle = new Bundle();
                    // The response text, local path and page callback name travel together so the
                    // receiver can match the result to its request.
                    bundle.putString("result", result);
                    bundle.putString("filepath", path);
                    bundle.putString("jscallback", callback);
                    msg.setData(bundle);
                } catch (IOException e) {
                    MyLog.e("upload==" + e);
                }
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Writes one text part; a null value is written as the text "null" by string concatenation.
     */
    private static void writeField(OutputStream out, String name, String value) throws IOException {
        out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                + value + "\r\n").getBytes("UTF-8"));
    }

    /**
     * 下载apk并打开安装界面
     */
    public void downLoadApk(final Activity activity, final String url) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Always the same name under the app's external files directory, so each
                    // download replaces the previous file.
                    final File apk = new File(activity.getExternalFilesDir(null), "driver.apk");
                    FileOutputStream out = new FileOutputStream(apk);
                    out.write(request(url, null));
                    out.close();
                    // The install screen is started from the UI thread, with the new-task flag set
                    // on the intent.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                        }
                    });
                } catch (IOException e) {
                    MyLog.e("downLoadApk==" + e);
                }
            }
        });
    }

    /**
     * 上报位置，type为""、"begin"或"end"
     */
    public void reportLocation(double lng, double lat, String type) {
        get(Constants.REPORT_LOCATION + "lng=" + lng + "&lat=" + lat + "&type=" + encode(type)
                + "&driver_id=" + encode(AppDataCenter.getDriverId()) + "&order_id=" + encode(AppDataCenter.getOrderId()));
    }

    /**
     * 上报推送别名与司机
     */
    public void reportDevice(String alias) {
        get(Constants.REPORT_DEVICE + "?alias=" + encode(alias) + "&driver_id=" + encode(AppDataCenter.getDriverId()));
    }

    /**
     * Fire-and-forget GET on the pool: the response body is discarded and failures are only logged
     * with the URL.
     */
    private void get(final String url) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    request(url, null);
                } catch (IOException e) {
                    MyLog.e("request==" + url + "==" + e);
                }
            }
        });
    }

    /**
     * 是否有没见过的新订单，在调用线程中同步请求
     */
    public boolean isHaveNewOrder(Context context) throws IOException, JSONException {
        // Runs on the caller's thread and blocks for up to the connect and read timeouts.
        String answer = new String(request(Constants.HAS_NEW_ORDER + "?driver_id=" + encode(AppDataCenter.getDriverId()), null), "UTF-8");
        // optString yields an empty string when the field is absent, which counts as no order.
        String orderId = new JSONObject(answer).optString(Constants.ORDER);
        String key = Constants.PREORDER + orderId;
        // An order id is reported as new at most once: its key is stored the first time, and later
        // polls for the same id find it and return false.
        if (TextUtils.isEmpty(orderId) || SharedPreferencesUtils.contains(Constants.USER_ORDER, context, key)) {
            return false;
        }
        SharedPreferencesUtils.putObject(Constants.USER_ORDER, context, key, orderId);
        return true;
    }

    private static String encode(String value) {
        try {
            // A null value becomes an empty parameter; UTF-8 is always available, so the checked
            // exception is only rethrown unchecked.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * body为null时GET，否则以multipart POST
     */
    private static byte[] request(String url, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        // The body must be written before the response code is requested.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
        }
        try {
            // Any status other than 200 becomes an IOException naming the code and URL, so callers
            // handle it like a network failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + url);
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            copy(connection.getInputStream(), answer);
            return answer.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Copies in 8 KB chunks until end of stream and closes the input but not the output, which
     * stays with the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
    }
}
