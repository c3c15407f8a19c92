/*
 * Hosts the driver app's home page in a web view and runs order tracking around it: it restores
 * saved cookies, binds HxjysjService for location and address data, and starts or stops
 * LBSTraceClient tracking for each order. The trace client, its listeners, the wake lock and
 * several flags are static, so they outlive a single activity instance, and getMainInstance lets
 * other code reach the live activity. beginTrace needs the service binder to be connected and
 * initBaiduTrace to have run; endTrace acts only after the start callback has set isTraceStart.
 * Pending order warnings kept in the "orderwran" preferences are re-checked through baseHandler as
 * vibration and audio alerts, and runtime permissions are requested at startup.
 */
package com.norberel.hx.driver.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.Toast;

import com.baidu.trace.LBSTraceClient;
import com.baidu.trace.LocationMode;
import com.baidu.trace.OnEntityListener;
import com.baidu.trace.OnStartTraceListener;
import com.baidu.trace.OnStopTraceListener;
import com.baidu.trace.OnTrackListener;
import com.baidu.trace.Trace;
import com.baidu.trace.TraceLocation;
import com.bumptech.glide.Glide;
import com.csycc.androidphotoselector.PhotoSelector;
import com.norberel.hx.driver.R;
import com.norberel.hx.driver.base.BaseActivity;
import com.norberel.hx.driver.data.AppDataCenter;
import com.norberel.hx.driver.data.Constants;
import com.norberel.hx.driver.helper.AudioHelper;
import com.norberel.hx.driver.protocol.ProtocolManager;
import com.norberel.hx.driver.service.HxjysjService;
import com.norberel.hx.driver.service.MonitorService;
import com.norberel.hx.driver.service.PowerReceiver;
import com.norberel.hx.driver.utils.FileUtils;
import com.norberel.hx.driver.utils.HttpUtils;
import com.norberel.hx.driver.utils.MyLog;
import com.norberel.hx.driver.utils.PictureUtils;
import com.norberel.hx.driver.utils.SharedPreferencesUtils;
import com.norberel.hx.driver.utils.StringUtils;
import com.norberel.hx.driver.utils.TimeUtils;
import com.norberel.hx.driver.utils.WebViewUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * initBaiduTrace creates each static trace object only when its field is still null, so later
 * calls from beginTrace or the stop callback reuse the existing objects.
 */
public class MainActivity extends BaseActivity {
    //首页地址
    private static final String INDEX_URL = Constants.HOME_INDEX;
    //鹰眼服务id
    private static final long TRACE_SERVICE_ID = Constants.baiduTraceServiceId;
    /**
     * Set in onCreate, set again in onResume only when null, and cleared in onDestroy, so
     * getMainInstance returns null before creation and after destruction.
     */
    private static MainActivity mainInstance = null;
    private static Trace trace = null;
    private static LBSTraceClient client = null;
    private static OnEntityListener entityListener = null;
    private static PowerManager pm = null;
    private static PowerManager.WakeLock wakeLock = null;
    /**
     * Pairs registerReceiver with unregisterReceiver so powerReceiver is registered at most once
     * while tracking.
     */
    private static boolean isRegister = false;
    private static OnStartTraceListener startTraceListener = null;
    private static OnStopTraceListener stopTraceListener = null;
    /**
     * Becomes true only inside the start callback for accepted status codes and false after a
     * successful stop; endTrace and showOrderWarn branch on it.
     */
    private static boolean isTraceStart = false;
    private PowerReceiver powerReceiver = new PowerReceiver();
    private Intent monitorIntent = null;

    /**
     * Milliseconds of the last audible warning; starting at 0 lets the first warning pass the
     * 60-second gate in showOrderWarn.
     */
    private long warnTime = 0;
    /**
     * Stays null until onServiceConnected runs, yet beginTrace, endTrace and getAddress call it
     * directly.
     */
    private HxjysjService.MyBinder binder;
    public static String version;
    private String permissionInfo;
    private MyServiceConnection connection = new MyServiceConnection();
    private static PhotoSelector.ImageLoader imageLoader;


    private class MyServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works only if the service's onBind returns a HxjysjService.MyBinder.
            binder = (HxjysjService.MyBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findView(R.id.main_webview);
        swipeRefreshLayout = findView(R.id.main_swiperefresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.gplus_color_1);
        tv_title = findView(R.id.tv_title);
        tv_title.setText("首页");
        // Assigned before initData so the instance is already published when the service binding
        // and the trace setup start.
        mainInstance = this;
        initUM();//初始化友盟SDK
        checkGpsEnable();//检查gps是否开启
        getPermissions();//申请权限
        initWebViewSetting();//初始化加载首页
        initData();//初始化数据
    }

    private void initUM() {
        MobclickAgent.setDebugMode(false);//关闭调试模式
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);//设置统计场景类型
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only refills the field when it was cleared, and never replaces an existing instance.
        if (mainInstance==null){
            mainInstance = this;
        }
    }

    public static MainActivity getMainInstance() {
        return mainInstance;
    }

    public HxjysjService.MyBinder getMainBinder() {
        return binder;
    }

    public PowerManager.WakeLock getWakeLock() {
        return wakeLock;
    }

    public Trace getTrace() {
        return trace;
    }

    public LBSTraceClient getClient() {
        return client;
    }

    /**
     * 初始化webview设置
     */
    private void initWebViewSetting() {
        loadWebSettings();
        initCookie();
        // initCookie runs first so the saved cookies are in place before the home page request is
        // made.
        webView.loadUrl(INDEX_URL);
    }

    /**
     * 初始化cookie
     */
    private void initCookie() {
        // Reads the "cookie" entry from the "config" preferences, with an empty default; when
        // empty, nothing is set.
        String cookie = (String) SharedPreferencesUtils.getObject("config", this, "cookie", "");
        if (!TextUtils.isEmpty(cookie)) {
            // Example: "a=1; PHPSESSID=x; b=2" splits into three parts; a=1 and b=2 are set on
            // INDEX_URL and the PHPSESSID part is skipped.
            String[] cookies = cookie.split("; ");
            for (String str : cookies) {
                if (!str.contains("PHPSESSID")) {
                    WebViewUtils.setWebViewCookie(webView, INDEX_URL, str);
                    MyLog.e("sp文件获取到cookie==" + str);
                }
            }
        }
    }

    /**
     * 检查设备GPS位置是否开启
     */
    private void checkGpsEnable() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked. When it is off, the dialog offers the location
        // settings screen, and the negative button just closes it.
        boolean isEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!isEnable) {
            // Captured as final so the anonymous click listener can start the settings activity.
            final MainActivity activity = this;
            new AlertDialog.Builder(this).setTitle("开启GPS")
                    .setMessage("开启GPS获取更高的定位精度")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            activity.startActivity(intent);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        }
    }

    /**
     * 初始化数据
     */
    private void initData() {
        Intent intent = new Intent(this, HxjysjService.class);
        // Binding is asynchronous; binder remains null until onServiceConnected is delivered.
        bindService(intent, connection, BIND_AUTO_CREATE);
        AudioHelper.initContext(this);//初始化音频资源
        if (HttpUtils.isNetworkAvailable(this)) {
            // The update check reports back through baseHandler; without a network only a toast is
            // shown.
            ProtocolManager.getInstance().checkUpdate(this, baseHandler);//检查更新
        } else {
            Toast.makeText(this, "当前没有网络哦,请先开启网络后再尝试连接吧...", Toast.LENGTH_LONG).show();
        }
        //删除缓存的照片文件夹
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FileUtils.deleteDir(PictureUtils.getPicDir(MainActivity.this));
                    FileUtils.deleteDir(PictureUtils.getSiteDir(MainActivity.this));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                checkOrderWarn();//检查有无接单状态预警
            }
        }).start();
        initBaiduTrace();
        version = StringUtils.getAppVersion(this);
        initImageLoader();
    }

    /**
     * 初始化图片加载
     */
    public void initImageLoader() {
        // Kept in a static field and handed to PhotoSelector.init; Glide loads each local file
        // path and shows aps_default_img until the image arrives.
        imageLoader = new PhotoSelector.ImageLoader() {
            @Override
            public void loadImage(Context context, ImageView imageView, String imagePath) {
                Glide.with(context)
                        .load(new File(imagePath))
                        .placeholder(R.drawable.aps_default_img)
                        .into(imageView);
            }
        };
        PhotoSelector.init(imageLoader);
    }

    /**
     * 百度鹰眼初始化
     */
    private void initBaiduTrace() {
        // The client is rebuilt here only after the stop callback has nulled it, each time with
        // the same location mode and intervals from Constants.
        if (client == null) {
            client = new LBSTraceClient(getApplicationContext());
            client.setLocationMode(LocationMode.High_Accuracy);//设置服务的定位模式
            client.setInterval(Constants.baiduTraceGatherInterval, Constants.baiduTracePackInterval);//设置定位和打包周期时间
            client.setProtocolType(0);
        }
        if (entityListener == null) {
            entityListener = new OnEntityListener() {
                @Override
                public void onRequestFailedCallback(String s) {
                    MyLog.e("entityListener请求失败==" + s);
                }

                @Override
                public void onReceiveLocation(TraceLocation traceLocation) {
                    MyLog.e("entityListener实时定位回调==" + traceLocation.toString());
                }
            };
        }
        if (startTraceListener == null) {
            startTraceListener = new OnStartTraceListener() {
                @Override
                public void onTraceCallback(int i, String s) {
                    // Status codes 0, 10006, 10008 and 10009 all count as a started trace; any
                    // other code leaves isTraceStart false and is not logged.
                    if (0 == i || 10006 == i || 10008 == i || 10009 == i) {
                        isTraceStart = true;
                        MyLog.e("startTraceListener==" + i + "s==" + s);
                    }
                }

                @Override
                public void onTracePushCallback(byte b, String s) {
                    MyLog.e("onTracePushCallback==" + s);
                }
            };
        }
        if (stopTraceListener == null) {
            stopTraceListener = new OnStopTraceListener() {
                @Override
                public void onStopTraceSuccess() {
                    MyLog.e("onStopTraceSuccess停止鹰眼服务成功");
                    isTraceStart = false;
                    client.onDestroy();//关闭客户端
                    // A destroyed client can't start again, so the next order gets a new one.
                    client = null;
                    // Only the client field was nulled, so this call creates a new client and
                    // keeps the existing listeners and Trace object.
                    initBaiduTrace();
                }

                @Override
                public void onStopTraceFailed(int i, String s) {
                    MyLog.e("onStopTraceFailed停止鹰眼服务失败");
                }
            };
        }
        if (trace == null) {
            // The initial entity name "unlogin" is overwritten by setEntityName in beginTrace
            // before every start.
            trace = new Trace(getApplicationContext(), TRACE_SERVICE_ID, "unlogin", Constants.baiduTraceType);
        }
    }

    /**
     * 开启轨迹跟踪
     *
     * @param orderNum 订单号
     */
    public void beginTrace(String orderNum) {
        MyLog.e("开始鹰眼服务时订单号==" + orderNum);
        initBaiduTrace();//初始化鹰眼
        binder.onBeginOrderAtLOC();//开启贴图定位
        // Example: driver id 12 and order A7 with date string d give "12_A7_d"; the date format
        // comes from TimeUtils.
        String entityName = AppDataCenter.getDriverId() + "_" + orderNum + "_" + TimeUtils.getTraceCurrentDate();
        int startTime = TimeUtils.getCurrentSecond();
        AppDataCenter.setCurrentTraceEntityName(entityName);//将entityName保存到内存中
        AppDataCenter.setTraceStartTime(startTime);//将开始时间保存到内存当中
        // Name and start time are written both to memory and to "config" preferences, so
        // getDistance can still find them when the in-memory values are empty or 0.
        SharedPreferencesUtils.putObject("config", this, Constants.TRACE_ENTITY_NAME, entityName);//将entityName保存到sp中
        SharedPreferencesUtils.putObject("config", this, Constants.TRACE_START_TIME, startTime);//将开始时间保存到sp当中
        trace.setEntityName(entityName);
        // Starting is asynchronous; isTraceStart changes only when startTraceListener receives an
        // accepted code.
        client.startTrace(trace, startTraceListener);
        //注册广播，监听系统变化
        startAssistCheck();
    }

    /**
     * 结束轨迹跟踪
     */
    public void endTrace() {
        // If no accepted start callback ever arrived, nothing is stopped here and the monitor
        // service and receiver stay active.
        if (isTraceStart) {
            try {
                MyLog.e("main结束鹰眼");
                binder.onEndOrderAtLOC();//停止贴图定位
                stopAssistCheck();//注销广播并停止监控服务
                // Stopping is asynchronous; on success stopTraceListener clears isTraceStart and
                // rebuilds the client for the next order.
                client.stopTrace(trace, stopTraceListener);
            } catch (Exception e) {
                MyLog.e(e.toString());
            }

        }
    }

    /**
     * 开启监控服务并注册屏幕开关广播
     */
    private void startAssistCheck() {
        // The MonitorService static flags are set before startService and reset in
        // stopAssistCheck, so repeated beginTrace calls start the service only once.
        if (!MonitorService.isRunning) {
            MonitorService.isCheck = true;
            MonitorService.isRunning = true;
            monitorIntent = new Intent(this, MonitorService.class);
            startService(monitorIntent);
        }
        if (!isRegister) {
            if (pm == null) {
                pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            }
            if (wakeLock == null) {
                // The wake lock is created here but not acquired in this class; getWakeLock hands
                // it to other code.
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "hx_driver_track");
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            // Screen on and off broadcasts are delivered only to receivers registered at runtime,
            // which is why powerReceiver is registered here rather than declared.
            registerReceiver(powerReceiver, filter);
            isRegister = true;
        }
    }

    /**
     * 停止系统变化监听
     */
    private void stopAssistCheck() {
        if (isRegister) {
            try {
                // If unregistering throws, isRegister stays true and the error is only logged.
                unregisterReceiver(powerReceiver);
                isRegister = false;
            } catch (Exception e) {
                MyLog.e(e.toString());
            }
        }
        MonitorService.isCheck = false;
        MonitorService.isRunning = false;
        // monitorIntent is assigned only in startAssistCheck, when the service was not already
        // running.
        stopService(monitorIntent);
    }


    /**
     * 查询当前配送里程
     */
    public void getDistance(final OnTrackListener trackListener) {
        //entityName由司机id，订单号，开始轨迹的日期组成
        String entityName = AppDataCenter.getCurrentTraceEntityName();
        // Lookup order is the in-memory name first, then the "config" preferences, and finally an
        // empty string.
        if (TextUtils.isEmpty(entityName)) {
            entityName = (String) SharedPreferencesUtils.getObject("config", this, Constants.TRACE_ENTITY_NAME, "");
        }
        boolean isProcessed = true;//表示返回的轨迹坐标经过纠偏处理之后的结果
        String supplementMode = "driving";//补偿模式
        // Passed unchanged to queryDistance as the processing options for the distance
        // calculation.
        String processOption = "need_denoise=1,need_vacuate=1,need_mapmatch=1,radius_threshold=500,transport_mode=1";
        // 23 hours in seconds, 82800. Example: with the current second at 100000 and no saved
        // start, startTime becomes 17200.
        int _23Hour = 3600 * 23;
        int startTime = AppDataCenter.getTraceStartTime();//先用内存中的
        // A start time of 0 in memory means it was never set, so the value saved in preferences is
        // used instead.
        if (startTime == 0) {//没有再用sp中的
            startTime = (int) SharedPreferencesUtils.getObject("config", this, Constants.TRACE_START_TIME, TimeUtils.getCurrentSecond() - _23Hour);
        }
        int endTime = TimeUtils.getCurrentSecond();
        // The same listener is set on the client and passed to queryDistance, and the distance
        // result arrives asynchronously through it.
        client.setOnTrackListener(trackListener);
        // isProcessed is fixed to true here, so 1 is always sent.
        client.queryDistance(TRACE_SERVICE_ID, entityName, isProcessed ? 1 : 0, processOption, supplementMode, startTime, endTime, trackListener);
        MyLog.e("准备查询里程==entityName=" + entityName + "开始与结束时间：" + startTime + "," + endTime);
        MyLog.e("开始与结束时间相差==" + (endTime - startTime));
    }

    /**
     * 检查订单接单预警
     */
    private void checkOrderWarn() {
        // Reads every entry of the "orderwran" preferences as order ids; an empty map schedules
        // nothing.
        HashMap<String, Integer> acceptOrder = (HashMap<String, Integer>) SharedPreferencesUtils.getAll("orderwran", this);
        Iterator iterator = acceptOrder.entrySet().iterator();
        // Only the first entry the iterator yields is handled, so at most one warning is posted
        // per call.
        if (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            final String orderId = (String) entry.getKey();
            // showOrderWarn runs 3000 ms later on baseHandler's thread.
            baseHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showOrderWarn(orderId);
                }
            }, 3000);
            MyLog.e("本地保存的订单信息：", "key==" + entry.getKey() + "==>value==" + entry.getValue());
        }
    }


    /**
     * 添加延时预告
     */
    public void addDelayedWarn(String orderId) {
        Message msg = baseHandler.obtainMessage();
        msg.what = Constants.SHOW_WARN;
        msg.obj = orderId;
        // 1000 * 60 * 30 = 1,800,000 ms, or 30 minutes.
        long delayedTime = 1000 * 60 * 30;
        baseHandler.sendMessageDelayed(msg, delayedTime);
    }


    /**
     * 移除延时预告
     */
    private void removeDelayedWarn() {
        // Removes every pending SHOW_WARN message, whatever order id it carries.
        baseHandler.removeMessages(Constants.SHOW_WARN);
    }


    /**
     * 获取地址定位信息
     */
    public String getAddress() {
        // Depends on the binder from the service connection and cannot answer before binding
        // completes.
        return binder.getAddress();
    }

    /**
     * 显示接单预警
     */
    public void showOrderWarn(String orderNum) {
        MyLog.e("准备进行未救援提示,订单号===" + orderNum);
        // While a trace is running no alert is played; the check is only rescheduled 30 minutes
        // later, and only while the order is still in "orderwran".
        if (isTraceStart) {
            if (SharedPreferencesUtils.contains("orderwran", this, orderNum)){
                addDelayedWarn(orderNum);
            }
        } else {
            // Outside tracing, alerts are limited to one per 60 s. Example: with warnTime 0 the
            // first call alerts, and a second call 30 s later is skipped.
            if (SharedPreferencesUtils.contains("orderwran", this, orderNum) && System.currentTimeMillis() - warnTime > 60 * 1000) {
                warnTime = System.currentTimeMillis();//重置警告时间
                StringUtils.startVibrator(this);
                AudioHelper.playWarnAudio();//播放接单预警
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean b = true;
        String url = webView.getUrl();
        // Back on the home page (a url containing "/default/index" or equal to INDEX_URL) sends
        // the task to the background instead of finishing the activity; otherwise back navigates
        // the web history, and only after that falls to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && !TextUtils.isEmpty(url) && (url.contains("/default/index") || url.equals(INDEX_URL))) {
            //如果加载的是首页就退到后台
            moveTaskToBack(true);
        } else if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();// 返回前一个页面
        } else {
            b = super.onKeyDown(keyCode, event);
        }
        // Returns true for the two handled back cases, which marks the key as consumed.
        return b;
    }

    @Override
    protected void onDestroy() {
        // Unbinds only after onServiceConnected has set binder.
        if (binder != null && connection != null) {
            unbindService(connection);
        }
        AudioHelper.releaseResource();
        removeDelayedWarn();
        client.onDestroy();
        mainInstance = null;
        MobclickAgent.onKillProcess(this);//结束进程前保存统计数据
        // Ending the process resets every static field, so the next launch rebuilds the trace
        // client, listeners and flags from null.
        android.os.Process.killProcess(android.os.Process.myPid());
        super.onDestroy();
        MyLog.e("Main--onDestroy");
    }


    /**
     * 动态申请权限
     */
    @TargetApi(23)
    private void getPermissions() {
        // Below API 23 nothing is requested here.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            MyLog.e("版本6.0以上，需要申请权限");
            ArrayList<String> permissions = new ArrayList<String>();
            // 定位精确位置
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            // addPermission returns true when it did not add the permission, which is when the
            // permission is already granted or a rationale should be shown; only then is a line
            // appended to permissionInfo.
            if (addPermission(permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permissionInfo += "Manifest.permission.WRITE_EXTERNAL_STORAGE Deny \n";
            }
            if (addPermission(permissions, Manifest.permission.READ_PHONE_STATE)) {
                permissionInfo += "Manifest.permission.READ_PHONE_STATE Deny \n";
            }
            if (permissions.size() > 0) {
                for (String pe : permissions) {
                    MyLog.e("地图测试==", pe);
                }
                // Request code 107 is the only code checked in onRequestPermissionsResult.
                requestPermissions(permissions.toArray(new String[permissions.size()]), 107);
            }
        }
    }


    @TargetApi(23)
    private boolean addPermission(ArrayList<String> permissionsList, String permission) {
        // Returns false only when the permission is missing and no rationale is requested, which
        // is also the only case in which it is added to the list.
        boolean shouldShowPermission = true;
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED && !shouldShowRequestPermissionRationale(permission)) {
            permissionsList.add(permission);
            shouldShowPermission = false;
        }
        return shouldShowPermission;
    }

    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MyLog.e("申请权限回调===");
        MyLog.e("permissionInfo==" + permissionInfo);
        for (int g : grantResults) {
            MyLog.e("grant" + g);
        }

        // Results for any other request code are only logged.
        if (requestCode == 107) {
            if (hasAllPermissionsGranted(grantResults)) {
                MyLog.e("权限回调--全部同意");
            } else {
                showMissingPermissionDialog();
            }
        }
    }

    /**
     * 对应 onRequestPermissionsResult
     */
    private boolean hasAllPermissionsGranted(int[] grantResults) {
        // An empty results array has no denial, so it counts as all granted.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    private void showMissingPermissionDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.permission_title);
        builder.setMessage(R.string.permission_help);
        // The dialog cannot be dismissed, so the user must pick Cancel, which finishes the
        // activity and reaches onDestroy, or Settings.
        builder.setCancelable(false);
        // 取消则退出
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        // 打开系统设置界面
        builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the general system settings screen, not the app's own permission page.
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                startActivity(intent);
            }
        });
        builder.show();
    }


}
