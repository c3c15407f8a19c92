/*
 * Hosts a WebView page and serves its JavaScript bridge, sending callback results back into the
 * page on the UI thread. Subclasses supply the WebView, title and refresh views, then call
 * loadWebSettings so links open new activities and the page can ask for location, distance, cache
 * clearing and photo uploads. Photo results from the camera or picker are compressed on a single
 * background executor, uploaded, and answered through BaseHandler, which also handles location,
 * distance and update-check messages. uploadPhotoCount and isMorePhoto are shared between the
 * picker path, the progress dialog and the upload callbacks so one dialog covers a whole
 * multi-photo batch.
 */
package com.norberel.hx.driver.base;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.csycc.androidphotoselector.PhotoSelector;
import com.norberel.hx.driver.activity.DetailActivity;
import com.norberel.hx.driver.activity.LoginActivity;
import com.norberel.hx.driver.activity.MainActivity;
import com.norberel.hx.driver.baidu.BaiduTrackListenerImpl;
import com.norberel.hx.driver.client.SuperWebChromeClient;
import com.norberel.hx.driver.client.SuperWebViewClient;
import com.norberel.hx.driver.data.Constants;
import com.norberel.hx.driver.entity.ReSponseBean;
import com.norberel.hx.driver.entity.UpdateInfo;
import com.norberel.hx.driver.helper.JsCallHelper;
import com.norberel.hx.driver.helper.OnJsListener;
import com.norberel.hx.driver.protocol.ProtocolManager;
import com.norberel.hx.driver.utils.FileUtils;
import com.norberel.hx.driver.utils.GsonService;
import com.norberel.hx.driver.utils.HttpUtils;
import com.norberel.hx.driver.utils.MyLog;
import com.norberel.hx.driver.utils.PictureUtils;
import com.norberel.hx.driver.utils.StringUtils;
import com.norberel.hx.driver.utils.TimeUtils;
import com.norberel.hx.driver.utils.WebViewUtils;
import com.norberel.hx.driver.view.UpgradeDialog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 描述:BaseActivity
 */

public class BaseActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, OnJsListener {

    /**
     * Created in onCreate and handed to other components, which send results back here as messages
     * with the what codes that BaseHandler switches on.
     */
    protected BaseHandler baseHandler;
    /**
     * Public and nullable; subclasses assign it, and every callback that writes to the page checks
     * it first.
     */
    public WebView webView;
    protected TextView tv_title;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected JsCallHelper jsCallHelper;
    protected ProgressDialog upLoadProgress;
    protected ExecutorService executor = null;
    /**
     * Photos still waiting for a result in a multi-photo batch; dismissDialog counts it down.
     */
    private int uploadPhotoCount = 0;
    /**
     * Set before compressPhoto runs, so showDialog and dismissDialog see the mode of the current
     * batch.
     */
    private boolean isMorePhoto = false;// 是否选择了多张照片
    /**
     * Created on the first distance request and reused, so only the latest callback name is kept.
     */
    private BaiduTrackListenerImpl trackListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before anything else, because the bridge callbacks and lifecycle code all post
        // through it.
        baseHandler = new BaseHandler(this);
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.onAppStart();

    }

    /**
     * 下拉刷新监听回调
     */
    @Override
    public void onRefresh() {
        // The reload's onPageFinished normally ends the spinner; the 6000 ms post is a fallback in
        // case it never fires.
        swipeRefreshLayout.setRefreshing(true);
        webView.reload();
        baseHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopRefresh();
            }
        }, 6000);
    }

    protected void stopRefresh() {
        // The null and isRefreshing checks let both the page-finished callback and the delayed
        // fallback call this without harm.
        if (null != swipeRefreshLayout && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }
    /**
     * Hook called once load progress passes 90; empty here so subclasses can hide their own
     * loading view.
     */
    protected void stopLoading() {
    }

    // 转义后放入js单引号字符串中
    private static String escapeJs(String value) {
        // Escapes a value so it can sit inside a single-quoted JavaScript string literal.
        if (value == null) {
            return null;
        }
        // Backslashes must be doubled first; otherwise the backslashes added for quotes would be
        // doubled too. Example: a'b\c becomes a\'b\\c.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Needs webView, tv_title and swipeRefreshLayout already set, since the installed clients use
     * all three.
     */
    protected void loadWebSettings() {

        // WebViewClient
        webView.setWebViewClient(new SuperWebViewClient() {
            @Override
            protected boolean onOverrideUriLoading(WebView view, String url) {
                // Returns true in every case, so the WebView never navigates by itself; each URL
                // opens a new activity.
                if (url != null) {
                    // Any URL containing "login" is opened from MainActivity, so the LOGIN_BACK
                    // result goes to MainActivity rather than this activity.
                    if (url.contains("login")) {
                        // 如果是登录需要用主页面的MainActivity打开
                        Intent intent = new Intent(MainActivity.getMainInstance(), LoginActivity.class);
                        intent.putExtra("url", url);
                        MainActivity.getMainInstance().startActivityForResult(intent, Constants.LOGIN_BACK);
                    } else {
                        // The DetailActivity result comes back here as ACTIVITY_BACK, where the
                        // page is told to run onBackView().
                        Intent intent = new Intent(BaseActivity.this, DetailActivity.class);
                        intent.putExtra("url", url);
                        startActivityForResult(intent, Constants.ACTIVITY_BACK);
                    }
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                if (!swipeRefreshLayout.isRefreshing()) {
                }

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // 加载页面结束隐藏掉下拉.
                stopRefresh();
            }
        });

        // WebChromeClient
        webView.setWebChromeClient(new SuperWebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (!TextUtils.isEmpty(title)) {
                    tv_title.setText(title);
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
               // Fires stopLoading once progress reaches 91 or more, before the page is fully
               // done.
               if (newProgress >90){
                   stopLoading();
               }
            }



        });

        // 基本设置
        WebViewUtils.settingWebView(webView);

        // 与js的交互实现
        jsCallHelper = new JsCallHelper(this);
        // The page reaches JsCallHelper as window.JSApi; the helper calls back into this class
        // through OnJsListener.
        webView.addJavascriptInterface(jsCallHelper, "JSApi");
    }

    /**
     * 获取经纬度  异步回调
     */

    @Override
    public void onGetLocation(String callBack) {
        // The location string is read right away; only writing it into the page is posted to the
        // UI thread.
        final String result = MainActivity.getMainInstance().getMainBinder().getLongitudeAndLatitude();
        // JavaScript bridge calls arrive on a WebView background thread, and loadUrl must run on
        // the UI thread, so the call is posted to baseHandler.
        baseHandler.post(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    MyLog.e("\u5f02\u6b65callBack\u8fd4\u56de\u7ed3\u679c==" + result);
                    // Runs callBack('result') in the page, with the result escaped for the quoted
                    // literal.
                    webView.loadUrl("javascript:" + callBack + "('" + escapeJs(result) + "')");
                } else {
                    Toast.makeText(MainActivity.getMainInstance(), "\u8bf7\u5237\u65b0\u9875\u9762\u540e\u518d\u5c1d\u8bd5...", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 获取当前位置
     */
    @Override
    public void onGetCurrentPoint(String callBack) {
        if (null != MainActivity.getMainInstance()) {
            // The answer comes back later through baseHandler as a GETCURRENTPOINT message with
            // "jscallback" and "loc_point" extras.
            MainActivity.getMainInstance().getMainBinder().getCurrentPoint(baseHandler, callBack);
        }
    }

    /**
     * 获取纠正后的里程
     */
    @Override
    public void onGetDistance(String callBack) {
        if (trackListener == null) {
            trackListener = new BaiduTrackListenerImpl(baseHandler);
        }
        // The callback name is replaced on each call, so if two requests overlap, the later name
        // gets the distance.
        trackListener.setCallBack(callBack);
        if (null != MainActivity.getMainInstance()) {
            // The distance comes back through baseHandler as a TRACE_DISTANCE message.
            MainActivity.getMainInstance().getDistance(trackListener);
        }
    }

    @Override
    public void clearAppCache() {
        // 清空缓存需在主线程执行.
        baseHandler.post(new Runnable() {
            @Override
            public void run() {
                if (null != webView) {
                    webView.clearCache(true);
                    webView.clearHistory();
                    webView.clearFormData();
                    // Also removes the WebView database files by name, besides clearing the cache,
                    // history and form data above.
                    deleteDatabase("webview.db");
                    deleteDatabase("webviewCache.db");
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (null == webView) {
            Toast.makeText(this, "\u8bf7\u91cd\u65b0\u8fdb\u5165\u9875\u9762...", Toast.LENGTH_SHORT).show();
            finish();
        }
        // Routes each result by request code; the photo codes start compression and upload.
        switch (requestCode) {
            case Constants.LOGIN_BACK:
                // 登录带回的页面
                MyLog.e("login===back");
                if (resultCode == RESULT_OK) {
                    if (webView != null) {
                        webView.reload();
                    }
                } else {
                    // 没有登录成功就finish掉这个界面.
                    finish();
                }
                break;
            case Constants.ACTIVITY_BACK:// 详情页返回
                String refresh = "javascript:onBackView()";
                webView.loadUrl(refresh);
                break;

            case Constants.OPEN_CAMERA:
                openCamera(resultCode, data);
                break;
            case Constants.PHOTO_CHOOSE:
                // 多选图片
                customChooserPhoto(resultCode, data);
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * 返回可以多选的图片
     */

    private void customChooserPhoto(int resultCode, Intent data) {
        // A cancelled or failed pick does nothing and shows no dialog.
        if (resultCode == RESULT_OK) {
            // 返回多张照片的路径
            ArrayList<String> photoPathList = PhotoSelector.getPhotoPathListFromIntentData(data);
            // 当前选了多张图片逻辑
            if (photoPathList.size() > 1) {
                // A batch of more than one photo reports to the fixed callback "uploadPhotoCB" and
                // counts down from the batch size; for example, 3 photos set uploadPhotoCount to
                // 3.
                jsCallHelper.setUploadFileCallBack("uploadPhotoCB");
                uploadPhotoCount = photoPathList.size();// 总数
                isMorePhoto = true;
            } else {
                isMorePhoto = false;
            }
            for (String photoPath : photoPathList) {
                String fileTime;
                // Paths containing "order" take their time from the file name; others use
                // TimeUtils.getFileTime on the path.
                if (photoPath.contains("order")) {
                    fileTime = FileUtils.getTimeAtFileName(photoPath);
                } else {
                    fileTime = TimeUtils.getFileTime(photoPath);
                }
                MyLog.e("\u9009\u62e9\u7684\u56fe\u7247\u8def\u5f84\u3001\u65f6\u95f4==" + photoPath + "<>" + fileTime);
                // Each photo is queued on its own; the single-thread executor compresses them one
                // after another.
                compressPhoto(photoPath, fileTime, true);
            }
        }
    }

    // 单选的图片获取
    private void chooserPhoto(int resultCode, Intent data) {
        if ((data == null) || (resultCode != RESULT_OK)) {
            Toast.makeText(BaseActivity.this,
                    "\u76f8\u518c\u83b7\u53d6\u4e0d\u5230\u7167\u7247...", Toast.LENGTH_SHORT).show();

            return;
        }
        MyLog.e("data==" + data.toString() + "result==" + resultCode);

        Uri uri = data.getData();
        String filePath = PictureUtils.getRealPathFromUri(BaseActivity.this, uri);
        if (!TextUtils.isEmpty(filePath)) {
            String fileTime = TimeUtils.getFileTime(filePath);
            compressPhoto(filePath, fileTime, true);// 照片压缩
        } else {

            Toast.makeText(BaseActivity.this, "\u6587\u4ef6\u8def\u5f84\u6709\u8bef\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9...", Toast.LENGTH_LONG).show();

        }
    }

    // 获取拍摄的照片.
    private void openCamera(int resultCode, Intent data) {
        // Camera shots are always treated as single photos, so the 9-second dialog fallback
        // applies.
        if (resultCode == RESULT_OK) {
            isMorePhoto = false;
            File file = jsCallHelper.getCameraFile();// 真实的照片文件,有可能位置读不到照片文件.
            if (file.exists()) {
                // 保存到本地相册
                PictureUtils.galleryAddPic(this, file);
                String fileTime = FileUtils.getTimeAtFileName(file.getName());
                compressPhoto(file.getAbsolutePath(), fileTime, false);// 照片压缩

            } else {
                Toast.makeText(this, "\u6587\u4ef6\u8def\u5f84\u6709\u8bef\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9...", Toast.LENGTH_SHORT).show();
            }

        }
    }

    private void compressPhoto(final String filePath, final String fileTime, final boolean isPhotoSelect) {
        // The executor is created lazily and shared with deleteTempFile, so compressions and
        // deletions run in order on one thread.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        // 负责压缩照片
        showDialog();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String compressPhoto = PictureUtils.compressPhoto(filePath, BaseActivity.this, isPhotoSelect);
                    // Upload starts back on the UI thread once the compressed file path is ready.
                    baseHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // 上传照片
                            upLoadFileToServer(compressPhoto, fileTime);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    baseHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(BaseActivity.this, "\u6587\u4ef6\u8bfb\u53d6\u9519\u8bef\uff0c\u8bf7\u91cd\u65b0\u5c1d\u8bd5...", Toast.LENGTH_LONG).show();
                            // A failed compression counts as one finished photo, so a batch can
                            // still close its dialog.
                            dismissDialog();
                        }
                    });
                }
            }
        });


    }

    // 对照片进行上传操作
    private void upLoadFileToServer(String compressPhoto, String fileTime) {
        // With a network, the result arrives later as UPLOADPIC_OK or UPLOADPIC_ERR; without one,
        // dismissDialog is called at once and the photo counts as finished.
        if (HttpUtils.isNetworkAvailable(this)) {
            MyLog.e("\u8981\u4e0a\u4f20\u7684\u6587\u4ef6\u8def\u5f84==" + compressPhoto + "<>\u6587\u4ef6\u65f6\u95f4==" + fileTime);
            MyLog.e("\u5f53\u524d\u7684callback==" + jsCallHelper.getUploadFileCallBack());

            // Uses MainActivity's static version when it is set, otherwise reads the app version.
            String version = MainActivity.version;
            if (TextUtils.isEmpty(version)) {
                version = StringUtils.getAppVersion(this);
            }
            ProtocolManager.getInstance().
                    asyncUploadEvidencePic(compressPhoto, version, fileTime, jsCallHelper.getUploadFileCallBack(), baseHandler);
        } else {
            Toast.makeText(BaseActivity.this, "\u5f53\u524d\u6ca1\u6709\u7f51\u7edc\uff0c\u8bf7\u5f00\u542f\u7f51\u7edc\u540e\u8fdb\u884c\u91cd\u8bd5...", Toast.LENGTH_LONG).show();
            dismissDialog();
        }
    }

    /**
     * 删除临时文件
     */

    private void deleteTempFile(final String filePath) {
        // Uses the same single-thread executor as compression, so a deletion never runs alongside
        // a queued compression.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // 删除临时压缩文件
                FileUtils.deleteTempFile(filePath);
            }
        });
    }

    /**
     * 显示升级界面
     */
    private void showUpgradeDialog(UpdateInfo updateInfo) {

        // Turns the four literal characters \r\n in the description into a real CRLF line break.
        final String msg = updateInfo.getAppversion().getDescribe().replace("\\r\\n", "\r\n");

        final boolean isMustUpdate = updateInfo.getAppversion().isMustupdate();
        final String downLoadUrl = updateInfo.getAppversion().getDownloadurl();

        final UpgradeDialog dialog = new UpgradeDialog(this, msg, isMustUpdate);
        dialog.setOnBtnClickListener(new UpgradeDialog.BtnClickListener() {
            @Override
            public void onCancel() {
                // For a mandatory update, cancel only shows a toast and leaves the dialog open.
                if (isMustUpdate) {
                    Toast.makeText(BaseActivity.this, "\u91cd\u8981\u66f4\u65b0\uff0c\u8bf7\u66f4\u65b0\u540e\u518d\u8fd0\u884c...", Toast.LENGTH_LONG).show();
                } else {
                    dialog.dismiss();
                }
            }

            @Override
            public void onConfirm() {
                // 下载apk
                ProtocolManager.getInstance().downLoadApk(MainActivity.getMainInstance(), downLoadUrl);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * dismissDialog
     */
    private synchronized void dismissDialog() {
        MyLog.e("\u5f53\u524duploadPhotoCount===" + uploadPhotoCount + "\u5f53\u524d\u72b6\u6001\u662f\u5426\u662f\u9009\u62e9\u591a\u5f20\u56fe\u7247==" + isMorePhoto);
        // In batch mode the dialog stays up until the count reaches 0. For a batch of 3, the first
        // two calls return early and the third closes it.
        if (isMorePhoto) {
            uploadPhotoCount--;
            if (uploadPhotoCount > 0) {// 总数大于0,且是多张.
                return;
            }
        }
        // The isShowing check makes extra calls harmless, such as the 9-second timer firing after
        // the upload already closed the dialog.
        if (null != upLoadProgress && upLoadProgress.isShowing()) {
            upLoadProgress.dismiss();
        }
    }

    //  显示dialog
    private void showDialog() {
        if (null == upLoadProgress) {
            upLoadProgress = new ProgressDialog(this);
        }
        if (!upLoadProgress.isShowing()) {
            upLoadProgress.setMessage("\u6b63\u5728\u62fc\u547d\u4e0a\u4f20\u56fe\u7247\u4e2d,\u8bf7\u7a0d\u5019......");
            // Not cancelable, so the user cannot dismiss it during an upload.
            upLoadProgress.setCancelable(false);
            upLoadProgress.show();
        }
        // 单张时9秒后关闭弹窗.
        if (!isMorePhoto) {
            baseHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissDialog();
                }
            }, 9000);
        }
    }


    /**
     * Static with a WeakReference, so pending messages do not keep a destroyed activity alive; a
     * collected activity makes each message a no-op.
     */
    public static class BaseHandler extends Handler {

        private final WeakReference<BaseActivity> mActivity;

        public BaseHandler(BaseActivity activity) {
            mActivity = new WeakReference<BaseActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseActivity activity = mActivity.get();
            if (null == activity) {
                return;
            }
            switch (msg.what) {
                // Answers the page's current-point request with the "loc_point" value, escaped for
                // the JavaScript literal.
                case Constants.GETCURRENTPOINT: {
                    if (activity.webView != null) {
                        Bundle bundle = msg.getData();
                        String jsCallBackFunc = bundle.getString("jscallback");
                        String result = bundle.getString("loc_point");
                        MyLog.e("getCurrentPoint" + jsCallBackFunc + "==" + result);
                        activity.webView.loadUrl("javascript:" + jsCallBackFunc + "('" + escapeJs(result) + "')");
                    }
                    break;
                }

                // 让主界面来进行当前的订单弹窗.
                case Constants.SHOW_WARN:
                    if (null != MainActivity.getMainInstance()) {
                        // The order id travels in msg.obj, not in the bundle, and MainActivity
                        // shows the warning.
                        String orderId = (String) msg.obj;
                        MainActivity.getMainInstance().showOrderWarn(orderId);
                    }
                    break;
                case Constants.UPLOADPIC_OK:// 上传照片成功的回调
                    // Counted before anything else so the batch dialog closes even if the webView
                    // is gone.
                    activity.dismissDialog();
                    Bundle bundle = msg.getData();
                    String jsCallBackFunc = bundle.getString("jscallback");
                    String result = bundle.getString("result");
                    String filePath = bundle.getString("filepath");
                    MyLog.e("\u4e0a\u4f20\u8fd4\u56de\u7ed3\u679c==" + result);
                    if (null != activity.webView) {
                        // json分两种回调成功与失败.
                        activity.webView.loadUrl("javascript:" + jsCallBackFunc + "('" + escapeJs(result) + "')");
                        // Parsed only for the toast, the evidence count and cleanup; if the result
                        // does not parse, the temporary file is kept.
                        ReSponseBean reSponseBean = GsonService.parseJson(result, ReSponseBean.class);
                        if (null != reSponseBean) {
                            if (reSponseBean.isSuccess()) {
                                Toast.makeText(activity, "\u56fe\u7247\u4e0a\u4f20\u6210\u529f...", Toast.LENGTH_SHORT).show();
                                // Only evidence uploads raise jsCallHelper.count; from the ninth
                                // success on, each success shows a reminder toast.
                                if (activity.jsCallHelper.isEvidenceUpload()) {// 取证图片上传时才进行照片计数.
                                    activity.jsCallHelper.count++;
                                    if (activity.jsCallHelper.count >= 9){
                                        Toast.makeText(activity, "\u53d6\u8bc1\u56fe\u7247\u8fbe\u52309\u5f20\u4e86...", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                            // 无论成功与失败,都要删除临时底图文件.
                            activity.deleteTempFile(filePath);
                        }
                    }
                    break;
                case Constants.UPLOADPIC_ERR:// 上传失败
                    // Counts one finished photo toward the batch, as a success does.
                    activity.dismissDialog();
                    Toast.makeText(activity, "\u56fe\u7247\u4e0a\u4f20\u5931\u8d25,\u8bf7\u91cd\u65b0\u4e0a\u4f20.", Toast.LENGTH_SHORT).show();
                    break;
                case Constants.CHECKUPDATE:
                    // The update info travels as a Parcelable under "update_app".
                    UpdateInfo updateInfo = msg.getData().getParcelable("update_app");
                    if (null != updateInfo) {
                        activity.showUpgradeDialog(updateInfo);
                    }
                    break;
                //  直接进行回调
                case Constants.TRACE_DISTANCE:
                    // Writes the distance into the page; if the webView is gone, the activity
                    // finishes instead.
                    if (activity.webView != null) {
                        Bundle bundleDistance = msg.getData();
                        String distanceCallBack = bundleDistance.getString("jscallback");
                        String distanceCurrent = bundleDistance.getString("jscalldistance");
                        activity.webView.loadUrl("javascript:" + distanceCallBack + "('" + escapeJs(distanceCurrent) + "')");
                    } else {
                        Toast.makeText(activity, "\u8bf7\u91cd\u65b0\u8fdb\u5165\u9875\u9762...", Toast.LENGTH_SHORT).show();
                        activity.finish();
                    }
                    break;
            }
        }
    }

    /**
     * Unchecked cast: T is taken from the caller's target type, so a wrong type fails with
     * ClassCastException at the assignment.
     */
    protected <T> T findView(int id) {
        return (T) findViewById(id);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics and the WebView are resumed and paused together with the activity.
        MobclickAgent.onResume(this);
        WebViewUtils.webViewOnResume(webView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        WebViewUtils.webViewOnPause(webView);
    }

    @Override
    protected void onDestroy() {
        // The WebView is torn down before super.onDestroy.
        WebViewUtils.webViewOnDestroy(webView);
        if (executor != null) {
            // shutdown lets queued compressions and deletions finish but accepts no new ones;
            // clearing the field makes the next compressPhoto create a new executor.
            executor.shutdown();
            executor = null;
        }
        super.onDestroy();

    }
}
