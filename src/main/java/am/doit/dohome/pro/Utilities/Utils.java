/*
 * Static helpers used across the app. They cover MD5 hashing, URL encoding, a login check that can
 * prompt the user, and dotted version comparison for app and firmware updates. Others give package
 * and locale info, random scene ids, timestamps, Wi-Fi state, shortcuts to system settings
 * screens, and screen size. The only state they share is Globals.ShowLoginDialog, which
 * isLoginWithDialog clears and its cancel button restores.
 */
package am.doit.dohome.pro.Utilities;

import am.doit.dohome.pro.Activity.LoginActivity;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class Utils {

    /**
     * 32位小写MD5
     */
    public static String encodeMD5(String str) {
        try {
            // The string is hashed as UTF-8 bytes, so non-ASCII text gives the same hash whatever
            // the device's default charset is.
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xFF turns a negative byte such as -1 into 255, which prints as "ff". %02x
                // pads each byte to two digits, so 16 bytes always give 32 characters.
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
            // On this path the caller gets an empty string, not null.
            return "";
        }
    }

    public static String toURLEncoded(String str) {
        try {
            // This is form encoding: a space becomes "+", not "%20". For example, "a b&c" becomes
            // "a+b%26c".
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    /******************************co-------------登录--------------*****************************/

    /**
     * 已保存用户（"keyUser"/"keyUserData"）即为已登录
     */
    public static boolean isLogin(Context context) {
        return Storage.getUser(context) != null;
    }

    /**
     * Returns true when a user is logged in. Otherwise returns false and, while
     * Globals.ShowLoginDialog allows it, asks the user to log in: confirm opens LoginActivity.
     * The flag stays cleared while the prompt or the login screen is up (LoginActivity sets it
     * again when it closes), and cancel sets it again at once.
     */
    public static boolean isLoginWithDialog(final Activity activity) {
        if (isLogin(activity)) return true;
        if (!Globals.ShowLoginDialog) return false;
        Globals.ShowLoginDialog = false;
        // Touches outside the prompt do not close it.
        new XPopup.Builder(activity)
                .dismissOnTouchOutside(false)
                .asConfirm(activity.getString(R.string.not_login), activity.getString(R.string.click_login),
                        new OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                Intent intent = new Intent();
                                intent.setClass(activity, LoginActivity.class);
                                activity.startActivity(intent);
                            }
                        }, new OnCancelListener() {
                            @Override
                            public void onCancel() {
                                Globals.ShowLoginDialog = true;
                            }
                        })
                .setConfirmText(activity.getString(R.string.login))
                .bindLayout(R.layout.my_xpopup_confirm)
                .show();
        // This returns false right away and does not wait for the user's choice, so a caller sees
        // the login only on a later call.
        return false;
    }

    /******************************co-------------版本--------------*****************************/

    /**
     * 版本号按点分段逐段比较数值，newVer 比 curVer 高时返回 true，如 "1.3.10" 高于 "1.3.9"
     */
    public static boolean testHighVersion(String newVer, String curVer) {
        String[] n = newVer.trim().split("\\.");
        String[] c = curVer.trim().split("\\.");
        // The loop runs to the longer length and treats missing parts as 0, so "1.2" equals
        // "1.2.0" and the method returns false.
        int len = Math.max(n.length, c.length);
        for (int i = 0; i < len; i++) {
            int nv = i < n.length ? parseVersionPart(n[i]) : 0;
            int cv = i < c.length ? parseVersionPart(c[i]) : 0;
            // The first part that differs decides. "2.0" against "1.9.9" is settled at index 0,
            // because 2 > 1.
            if (nv != cv) return nv > cv;
        }
        // Equal versions do not count as higher.
        return false;
    }

    /** 只取开头的数字，如 "9b" 取 9，没有数字为 0 */
    private static int parseVersionPart(String part) {
        int value = 0;
        // Digits are read until the first non-digit. "12rc3" gives 12, and an empty part, as
        // between the dots of "1..2", gives 0.
        for (int i = 0; i < part.length() && Character.isDigit(part.charAt(i)); i++) {
            value = value * 10 + (part.charAt(i) - '0');
        }
        return value;
    }

    /**
     * 服务器版本 netVer 比设备版本 devVer 高时才需要升级
     */
    public static boolean canUpgradeFirmware(String netVer, String devVer) {
        // An equal or lower server version means no upgrade.
        return testHighVersion(netVer, devVer);
    }

    public static String getVersion(Activity activity) {
        PackageInfo info = getPackageInfo(activity);
        // If the package info cannot be read, the result is "" here and 0 in getVersionCode.
        return info == null ? "" : info.versionName;
    }

    public static int getVersionCode(Activity activity) {
        PackageInfo info = getPackageInfo(activity);
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getLanguage() {
        // Returns only the language code, such as "en" or "zh", without the country.
        return Locale.getDefault().getLanguage();
    }

    /******************************co-------------生成ID--------------*****************************/

    public static int genSceneId() {
        // Any value from 0 to 99,999,999 inclusive, drawn at random with no check against ids
        // already in use.
        return RandomUtils.getNum(99999999);
    }

    /**
     * 当前时间戳（秒）
     */
    public static long genTs() {
        // Integer division drops the milliseconds, so 1700000000999 ms becomes 1700000000.
        return System.currentTimeMillis() / 1000;
    }

    /******************************co-------------网络--------------*****************************/

    /**
     * 当前连接的WiFi名称，系统返回的名称带双引号
     */
    public static String getWifiSSID(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            // Returns "" when there is no Wi-Fi service or connection info. Without location
            // permission, recent Android versions report "<unknown ssid>" instead of the real
            // name.
            return "";
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return "";
        }
        return wifiInfo.getSSID();
    }

    /**
     * 手机在WiFi中的IP，如 "192.168.4.2"；未连接时为 "0.0.0.0"
     */
    public static String getIPAddress(Activity activity) {
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return "";
        }
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }

    public static boolean isWifiConnect(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A device without a Wi-Fi network type returns null here, which counts as not connected.
        return wifi != null && wifi.isConnected();
    }

    /******************************co-------------系统设置--------------*****************************/

    public static void goToWiFiSettingsView(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    public static void PopWiFiSettingsView(Activity activity) {
        goToWiFiSettingsView(activity);
    }

    public static void goToLocationSettingsView(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // NEW_TASK is needed because this context may not be an Activity. The Wi-Fi variant above
        // always starts from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 本应用的权限设置页
     */
    public static void goToSettingsView(Activity activity) {
        PermissionPageUtil.getInstance(activity).JumpPermissionPage();
    }

    /******************************co-------------文件与屏幕--------------*****************************/

    public static boolean fileIsExists(String path) {
        // Checks only that something exists at the path; a directory also returns true.
        return new File(path).exists();
    }

    /**
     * 屏幕宽高(px)：{宽, 高}
     */
    public static int[] getAndroiodScreenProperty(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The values come from the resources' current display metrics, so width and height follow
        // the current orientation.
        return new int[]{dm.widthPixels, dm.heightPixels};
    }
}
