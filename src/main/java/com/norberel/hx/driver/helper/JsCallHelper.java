/*
 * Bridges a WebView's JavaScript to native code: invoke is exposed to the page, dispatches on a
 * command name and usually returns a JSON string of the form {"data": ...}. Depending on the
 * command it stores or reads keys in the "config" preferences, or asks the OnJsListener for
 * location, point or distance work. Other commands start and end order tracing through
 * MainActivity, or open the photo picker, camera or dialer. The listener must also be the
 * Activity, because the constructor casts it. Upload state (callback name, evidence flag, order
 * and photo count) lives in fields exposed through getters.
 */
package com.norberel.hx.driver.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.csycc.androidphotoselector.PhotoSelector;
import com.norberel.hx.driver.R;
import com.norberel.hx.driver.activity.MainActivity;
import com.norberel.hx.driver.data.AppDataCenter;
import com.norberel.hx.driver.data.Constants;
import com.norberel.hx.driver.entity.DbBean;
import com.norberel.hx.driver.entity.OrderBean;
import com.norberel.hx.driver.protocol.ProtocolManager;
import com.norberel.hx.driver.utils.GsonService;
import com.norberel.hx.driver.utils.MyAppManager;
import com.norberel.hx.driver.utils.MyLog;
import com.norberel.hx.driver.utils.PictureUtils;
import com.norberel.hx.driver.utils.SharedPreferencesUtils;
import com.norberel.hx.driver.utils.StringUtils;
import com.norberel.hx.driver.utils.TimeUtils;
import com.norberel.hx.driver.utils.WebViewUtils;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Title:js执行操作类
 */
public class JsCallHelper {

    /**
     * 拍照名称
     */
    private File cameraFile;

    private Activity mActivity;

    private OnJsListener listener;

    /**
     * Both are set by event.setOrder. count caps picking at 9 - count images and blocks evidence
     * uploads at 9 or more, and order is passed to PictureUtils.createImageFile.
     */
    public int count;
    private String uploadFileCallBack;
    private boolean isEvidenceUpload;
    public int order;

    public JsCallHelper(OnJsListener listener) {
        this.listener = listener;
        // The cast throws ClassCastException if the listener is not an Activity.
        mActivity = (Activity) listener;
    }

    public String getUploadFileCallBack() {
        return uploadFileCallBack;
    }

    public boolean isEvidenceUpload() {
        return isEvidenceUpload;
    }

    public File getCameraFile() {
        return cameraFile;
    }

    public void setUploadFileCallBack(String upLoadFileCallBack) {
        this.uploadFileCallBack = upLoadFileCallBack;
    }

    /*
       Js调用Android接口
    */
    @JavascriptInterface
    public String invoke(String name, String parameter, String callbackfunc) {
        // JavascriptInterface methods run on a thread owned by the WebView, not on the UI thread.
        // Unless a branch sets objectData or returns early, the page receives {"data":""}.
        MyLog.e("JSApi===>", "name=" + name + "<>params=" + parameter + "<>callback=" + callbackfunc);
        String objectData = "";

        // This check stands apart from the chain below. For "event.setOrder" the chain then
        // reaches the else branch, matches nothing and returns empty data.
        if ("event.setOrder".equals(name)) {
            OrderBean orderBean = GsonService.parseJson(parameter, OrderBean.class);
            if (orderBean != null) {
                order = orderBean.getOrder();
                count = orderBean.getCount();
            }
        }

        if ("db.set".equals(name)) {
            DbBean dbBean = GsonService.parseJson(parameter, DbBean.class);
            if (dbBean != null) {
                // Only the key user_id triggers login handling, and it is compared after trimming.
                // The content is trimmed for both login and storage, while the key is stored as
                // given.
                if (Constants.USER_ID.equals(dbBean.getKey().trim())) {
                    initLoginInfo(dbBean.getContent().trim());
                }
                SharedPreferencesUtils.putObject("config", mActivity, dbBean.getKey(), dbBean.getContent().trim());
            }
        } else if ("db.get".equals(name)) {
            DbBean dbBean = GsonService.parseJson(parameter, DbBean.class);
            if (dbBean != null) {
                // A missing key yields the default "", and the cast expects the stored value to be
                // a String.
                objectData = (String) SharedPreferencesUtils.getObject("config", mActivity, dbBean.getKey(), "");
            }
        } else {
            if ("event.getLocation".equals(name)) {
                listener.onGetLocation(callbackfunc);
                // Returns the binder's string as it is, without the {"data":...} wrapper, after
                // asking the listener to handle the callback.
                return MainActivity.getMainInstance().getMainBinder().getLongitudeAndLatitude();
            } else if ("event.getCurrPoint".equals(name)) {
                //获取当前点
                listener.onGetCurrentPoint(callbackfunc);
            } else if ("event.beginOrder".equals(name)) {
                //开始追踪
                String orderId = getJsonParameter(parameter, "order_id", "10000");
                if (!"10000".equals(orderId)) {
                    //关闭延时语音接单提醒
                    SharedPreferencesUtils.remove("orderwran", mActivity, orderId);
                    AppDataCenter.setOrderId(orderId);
                }
                MainActivity.getMainInstance().beginTrace(orderId);
            } else if ("event.endOrder".equals(name)) {
                //结束轨迹追踪
                AppDataCenter.setOrderId("");
                MainActivity.getMainInstance().endTrace();
            } else if ("event.getDistance".equals(name)) {
                listener.onGetDistance(callbackfunc);
            } else if ("event.uploadPic".equals(name)) {
                isEvidenceUpload = false;
                uploadFileCallBack = callbackfunc;
                gotoUploadPic();
            } else if ("event.uploadPhoto".equals(name)) {
                isEvidenceUpload = true;
                uploadFileCallBack = callbackfunc;
                gotoUploadPhoto();
            } else if ("event.reuploadPhoto".equals(name)) {

            } else if ("event.playOrderAudio".equals(name)) {
                AudioHelper.playOrderTipAudio();
            } else if ("event.tel".equals(name)) {
                // ACTION_DIAL only opens the dialer with the number filled in. "10086" is used
                // when tel is absent.
                String tel = "tel:" + getJsonParameter(parameter, "tel", "10086");
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(tel));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mActivity.startActivity(intent);
            } else if ("event.setFrequency".equals(name)) {
                String time = getJsonParameter(parameter, "time", Constants.REPORT_TIME_INTERVAL + "");
                // The time defaults to 60. A non-numeric value makes parseInt throw
                // NumberFormatException out of invoke.
                MainActivity.getMainInstance().getMainBinder().onFrequency(Integer.parseInt(time));

            } else if ("event.clearWebCache".equals(name)) {
                MyLog.e("清除缓存");
                listener.clearAppCache();
            } else if ("event.acceptOrder".equals(name)) {
                String orderId = getJsonParameter(parameter, "order_id", "10000");
                if (!"10000".equals(orderId)) {
                    // Records the current second under the order id. MainActivity.addDelayedWarn
                    // is called, and event.beginOrder removes the entry again.
                    SharedPreferencesUtils.putObject("orderwran", mActivity, orderId, TimeUtils.getCurrentSecond());
                    MainActivity.getMainInstance().addDelayedWarn(orderId);
                }

            } else if ("event.getAddress".equals(name)) {
                // Also returns the raw address string, without the {"data":...} wrapper.
                return MainActivity.getMainInstance().getAddress();
            } else if ("event.sysBackHome".equals(name)) {
                MyAppManager.getAppManager().finishAllActivity();
            } else if ("event.clearCookie".equals(name)) {
                CookieManager cookieManager = CookieManager.getInstance();
                // Blanks the cookie for HOME_INDEX, removes all cookies, and then clears the
                // cookie saved in "config".
                cookieManager.setCookie(Constants.HOME_INDEX, "");
                cookieManager.removeAllCookie();
                SharedPreferencesUtils.putObject("config", mActivity, "cookie", "");
            } else if ("event.getDevice".equals(name)) {
                objectData = StringUtils.getDeviceId(mActivity);
            } else if ("event.getVersion".equals(name)) {
                objectData = StringUtils.getAppVersion(mActivity);
            }
        }
        // JSONObject.quote escapes the value, so objectData a"b becomes {"data":"a\"b"}.
        return "{\"data\":" + JSONObject.quote(String.valueOf(objectData)) + "}";

    }

    private void initLoginInfo(String loginDriverId) {
        MyLog.e("device==", StringUtils.getDeviceId(mActivity));

        // Acts only when the driver id changes, so storing the same id again does nothing. An
        // empty id or "0" counts as logout: the WebView cookies are cleared and "" is saved.
        if (!loginDriverId.equals(AppDataCenter.getDriverId())) {
            MyLog.e("司机ID不一样,线程==" + Thread.currentThread().getName());
            AppDataCenter.setDriverId(loginDriverId);
            String cookie = "";
            if (TextUtils.isEmpty(loginDriverId) || "0".equals(loginDriverId)) {
                WebViewUtils.clearWebViewCookie();
            } else {
                cookie = WebViewUtils.getWebViewCookie(Constants.HOME_INDEX);
                MyLog.e("JsCallHelper", "cookie==" + cookie);

                // After 3 * 1000 ms it registers an exclusive push alias built from "android_"
                // plus the device id, not the driver id. The device is reported only when
                // registration succeeds.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final String finalDriverId = "android_" + StringUtils.getDeviceId(mActivity);
                        PushAgent mPushAgent = PushAgent.getInstance(mActivity);
                        mPushAgent.addExclusiveAlias(finalDriverId, Constants.ALIASTYPE, new UTrack.ICallBack() {
                            @Override
                            public void onMessage(boolean s, String s1) {
                                MyLog.e("UM_ADDalias", "state= " + s + "<> msg= " + s1);
                                if (s)
                                    ProtocolManager.getInstance().reportDevice(finalDriverId);
                            }
                        });
                    }
                }, 3 * 1000);
            }
            // Saves "" on logout, otherwise the current WebView cookie for HOME_INDEX.
            SharedPreferencesUtils.putObject("config", mActivity, "cookie", cookie);
        }
    }

    /**
     * 上传图片
     */
    private void gotoUploadPic() {
        // The camera file path is set before the selector opens. Evidence uploads allow 9 - count
        // images (count 3 gives 6); other uploads allow 1.
        String cameraFileName = PictureUtils.createImageFile(order, mActivity).getAbsolutePath();
        PhotoSelector.setCameraFilePath(cameraFileName);
        if (isEvidenceUpload) {
            PhotoSelector.startSelector(mActivity,
                    Constants.PHOTO_CHOOSE, 9 - count);
        } else {
            PhotoSelector.startSelector(mActivity,
                    Constants.PHOTO_CHOOSE, 1);
        }
    }

    /**
     * 提货状态下,监听只能提出且不超过9张证明
     */
    private void gotoUploadPhoto() {
        // At 9 or more photos only a toast is shown. Otherwise the dialog offers a local pick
        // (item 0) or the camera (item 1).
        if (count >= 9) {
            Toast.makeText(mActivity, "取证照片不能超过9张哦...", Toast.LENGTH_SHORT).show();
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
            dialog.setTitle(R.string.uploadphoto);
            dialog.setItems(new String[]{mActivity.getString(R.string.local_upload), mActivity.getString(R.string.take_photo)}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0: {
                            gotoUploadPic();
                            break;
                        }
                        case 1: {
                            takePhotoUpload();
                            break;
                        }
                    }
                    dialog.dismiss();
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.create().show();
        }
    }

     /*
      *拍照上传
      */

    private void takePhotoUpload() {
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The camera writes the image to this file through EXTRA_OUTPUT, and the file stays in the
        // field that getCameraFile returns.
        cameraFile = PictureUtils.createImageFile(order, mActivity);
        i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        mActivity.startActivityForResult(i, Constants.OPEN_CAMERA);
    }

    /**
     * 获取js请求参数
     *
     * @param json
     * @param key
     * @param defaultValue
     * @return
     */
    private String getJsonParameter(String json, String key, String defaultValue) {
        // Null input, or a string of 2 characters or fewer such as "{}", skips parsing. Malformed
        // JSON is logged and also falls back to the default, as does a missing key through
        // optString.
        if (json != null && json.length() > 2) {
            try {
                JSONObject object = new JSONObject(json);
                return object.optString(key, defaultValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return defaultValue;
    }


}
