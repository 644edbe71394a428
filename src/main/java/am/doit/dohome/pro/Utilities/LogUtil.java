package am.doit.dohome.pro.Utilities;

import android.util.Log;

/**
 * Log output goes through here so the debug switch (DebugSettingPopup) turns it all on or off.
 * TraceDevID is the device picked for tracing in the debug settings or a control screen; Light
 * and Plug log their replies and timers only for that device (for every device while it is empty).
 */
public class LogUtil {
    /** 调试日志开关 */
    public static boolean DEBUG = false;
    /** 跟踪设备ID，空字符串表示全部设备 */
    public static String TraceDevID = "";

    /******************************co-------------日志标签--------------*****************************/
    public static final String TIMER = "TIMER";
    public static final String OTP = "OTP";
    public static final String UPGRADE = "UPGRADE";
    public static final String MusicState = "MusicState";
    public static final String NET = "NET";
    public static final String CMD = "CMD";
    public static final String Music = "Music";
    public static final String TEST = "TEST";
    public static final String Mic = "Mic";
    public static final String FRAG = "FRAG";
    public static final String ALPHA = "ALPHA";
    public static final String KEY = "KEY";
    public static final String F = "F";
    public static final String TEMP = "TEMP";
    public static final String TIME = "TIME";
    public static final String DEV = "DEV";
    public static final String TIMEZONE = "TIMEZONE";
    public static final String FRAGMENT = "FRAGMENT";
    public static final String P = "P";
    public static final String Crash = "Crash";
    public static final String DEVICE_ID = "DEVICE_ID";
    public static final String TIMEOUT = "TIMEOUT";
    public static final String DEV_L = "DEV_L";
    public static final String DEV_R = "DEV_R";

    /**
     * Every method checks DEBUG on each call, so switching it takes effect at once.
     */
    public static void e(String tag, String msg) {
        if (DEBUG) Log.e(tag, msg);
    }

    /** 以对象的类名作为标签 */
    public static void e(Object obj, String msg) {
        // obj must not be null. A String passed as the first argument picks the String overload
        // instead, and is used as the tag itself.
        e(obj.getClass().getSimpleName(), msg);
    }

    public static void d(String tag, String msg) {
        if (DEBUG) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (DEBUG) Log.i(tag, msg);
    }

    /**
     * Same output as d, under the same DEBUG switch.
     */
    public static void debug(String tag, String msg) {
        d(tag, msg);
    }
}
