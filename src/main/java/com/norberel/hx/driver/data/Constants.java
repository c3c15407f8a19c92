/*
 * Collects app-wide constants in an interface: integer request and message codes, Baidu trace
 * intervals and settings, preference keys, a push alias type and HTTPS endpoints. The integer
 * codes are distinct even numbers from 102 to 126. JsCallHelper uses USER_ID to detect a login and
 * HOME_INDEX for cookie handling. It uses PHOTO_CHOOSE and OPEN_CAMERA as activity request codes
 * and REPORT_TIME_INTERVAL as the default frequency when event.setFrequency gives no time.
 */
package com.norberel.hx.driver.data;

/**
 * 常量数据管理
 */

public interface Constants {

    /**
     * 标记来自登录界面的回退
     */
    int LOGIN_BACK = 102;
    /**
     * 标记来自其他activity的回退
     */
    int ACTIVITY_BACK = 104;
    /**
     * 选择图片请求码
     */
    int PHOTO_CHOOSE = 106;
    /**
     * 相机照相请求码
     */
    int OPEN_CAMERA = 108;
    /**
     * 上报位置的服务
     */
    int SERVICE_REPORTLOCATION = 112;
    /**
     * 启动显示警告窗口
     */
    int SERVICE_ALERT = 114;

    /**
     * 上传图片成功
     */
    int UPLOADPIC_OK = 116;

    /**
     * 上传图片失败
     */
    int UPLOADPIC_ERR = 118;

    /**
     * 检查更新
     */
    int CHECKUPDATE = 120;

    /**
     * 轨迹的距离
     */
    int TRACE_DISTANCE = 122;

    /**
     * 显示警告信息
     */
    int SHOW_WARN = 124;

    /**
     * 动态获取当前位置
     */
    int GETCURRENTPOINT = 126;

    /**
     * 新版持续轨迹追踪，每次追踪的间隔时间
     */
    int baiduTracePackInterval = 10;
    /**
     * 收集周期 持续周期
     */
    int baiduTraceGatherInterval = 5;
    /**
     * 百度轨迹追踪类型
     */
    int baiduTraceType = 2;
    /**
     * 百度轨迹追踪服务ID
     */
    long baiduTraceServiceId = 0L;
    /**
     * 访问设备的键
     */
    String TRACE_ENTITY_NAME = "tracename";

    /**
     * 新版轨迹开启的时间
     */
    String TRACE_START_TIME = "tracetime";
    /**
     * 设备（司机）唯一标识,用于持续轨迹定位的
     */
    String USER_ID = "user_id";

    /**
     * get请求获取订单
     */
    String HAS_NEW_ORDER = "https://admin.driverapp.example/api/getDriverOrder";
    /**
     * 订单详情
     */
    String ORDER_DETAIL = "https://driver.driverapp.example/order/unFinish.html";
    /**
     * Image upload endpoint, declared like the other URLs as an implicitly public static final
     * String.
     */
    String UPLOAD_IMG = "https://img.driverapp.example/uploadImg.php";

    /**
     * 上报位置
     */
    int REPORT_TIME_INTERVAL = 60; //60 秒上报一次
    /**
     * Ends with "?", so callers can append query parameters directly without adding a separator.
     */
    String REPORT_LOCATION = "https://driver.driverapp.example/site/point?";
    /**
     * 上报位置的时间间隔key
     */
    String REPORT_INTERVAL_KEY = "frequency";

    /**
     * 检查间隔时间
     */
    int CHECK_ORDER_INTERVAL = 18;

    /**
     * 上报司机设备
     */
    String REPORT_DEVICE = "https://admin.driverapp.example/api/getdriverdevice";

    /**
     * 首页
     */
    String HOME_INDEX = "https://driver.driverapp.example/default/index.html";

    /**
     * 消息推送指定设备
     */
    String ALIASTYPE = "HXJY";

    /**
     * 接单订单
     */
    String ORDER = "order";

    /**
     * 用户订单
     */
    String USER_ORDER = "visit_orders";
    /**
     * 前缀
     */
    String PREORDER = "s_";

    /**
     * 检查更新
     */
    String UPDATEURL = "https://backstage.driverapp.example/api/updateApp";
}
