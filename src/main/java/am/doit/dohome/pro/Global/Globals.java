/*
 * Mutable static values that other code reads and writes as app-wide settings and runtime state.
 * These cover feature flags, tab and page limits, the last router credentials, time-sync offsets,
 * timer display values and the drawable list for custom effect icons. Nothing here is synchronized
 * or persisted, so all values reset to these defaults when the process restarts.
 */
package am.doit.dohome.pro.Global;

import am.doit.dohome.pro.R;

import java.util.Date;

public class Globals {
    public static boolean DEBUG = false;
    public static boolean ShowTips = false;
    // 应用界面样式版本
    public static int Style_UI = 3;

    //是否支持独立的升级模块
    public static boolean UPGRADE_FROM_APP = true;
    //是否显示登录对话框
    public static boolean ShowLoginDialog = true;
    //是否支持响应离线补偿设备时间
    public static boolean COMPENSATE = true;
    // 是否本地定时计时器设置进入超时
    public static boolean TIMER_LOCAL_TIME_OUT_TEST = false;

    public static boolean OtpSendState = false;
    public static boolean SHOW_SIMPLE_DATE = false;
    public static boolean SHOW_DEV_STATE_RGB = false;
    //首页 DoHome 版tab总数量
    public static int gMaxTabIndex_DoHome = 10;
    //Homekit 版本 tab总数量
    public static int gMaxTabIndex_Homekit = 8;
    //首页 临时模式保存界面的个数
    public static int gMaxPageSize = 10;

    public static String profileData; // for profile parameter
    /**
     * These start as the literal text "null", not a null reference, so a check for null does not
     * detect that no value was set.
     */
    public static String gSsid = "null";
    public static String gPassword = "null";
    public static String gBssid = "null";
    //终端所在时区
    public static int LocTimeZone[] = {0, 0};

    /*设备时刻是否已同步*/
    public static boolean SyncTimeComplete = false;
    // 北京时间
    public static Date BeijingDate = null;
    // 本地时间（到标准时刻）的差值
    public static long TIME_OFFSET = 0;
    // 本地时间（到控制设备的标准时刻）的差值
    public static long TIME_OFFSET_TO_DEV_STANDARD_TIME = 0;

    public static int OFF_TIME = 0; // 当前显示的定时时长
    public static int OFF_HOUR = 0;
    public static int OFF_MINU = 0;

    // 自定义效果图标
    public static int[] CUSTOM_ICON = {
            R.drawable.eff_red_blink, R.drawable.eff_green_blink,
            R.drawable.eff_blue_blink, R.drawable.eff_red_gradient,
            R.drawable.eff_green_gradient, R.drawable.eff_blue_gradient,
            R.drawable.eff_rgb_gradient, R.drawable.eff_rgb_fading,
            R.drawable.eff_rgb_blink, R.drawable.eff_color_gradient,
            R.drawable.eff_color_fading, R.drawable.eff_color_blink};
}
