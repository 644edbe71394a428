/*
 * Wraps the private preferences file "aibulb_share", which holds login fields and a few flags,
 * with typed put and get helpers. The SharedPreferences object is taken from the application
 * context on first use and cached in a static field. Every write goes through commit(), which
 * stores the value synchronously before returning. cleanInfoExceptPhone resets the login fields to
 * empty or default values and leaves every other key in place.
 */
package am.doit.dohome.pro.Utilities;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedUtil {
    public static String USER_ID_KEY = "user_id";

    public static String LOGIN_KEY = "login";//是否登陆 true 登陆， flase 没有

    public static String NICK_NAME_KEY = "nick_name";

    public static String PASSWORD_KEY = "password";

    public static String TOKEN_KEY = "token_key";

    public static String FIRST_INSTALL_KEY = "first_install";

    public static String ACT_DESTROY_KEY = "bulb_destroy_act";

    public static String FRAG_DESTROY_KEY = "bulb_destroy_fragment";
    
    private static String TAG = "SharedUtil";

    private static final String SHARED_PATH = "aibulb_share";

    /**
     * Cached on first use; it comes from the application context, so no activity is held.
     */
    private static SharedPreferences sharedPreferences;

    /**
     * 获取shared preferences
     */
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getApplicationContext().getSharedPreferences(SHARED_PATH, Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    public static void putInt(Context context, String key, int value) {
        LogUtil.i(TAG, "--putInt--key=" + key + ",value" + value);

        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putInt(key, value);
        // commit() blocks until the value is written, so it can be read back right away.
        editor.commit();
    }

    public static int getInt(Context context, String key) {
        return getInt(context, key, 0);
    }


    public static int getInt(Context context, String key, int defaultValue) {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        // The value is read once for the log line and again for the result.
        LogUtil.i(TAG, "---getInt---key=" + key + "--value--" + prefs.getInt(key, defaultValue));
        return prefs.getInt(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        // values may hold passwords or tokens, so only the key is logged
        LogUtil.i(TAG, "--putString--key=" + key);

        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String getString(Context context, String key) {
        // Missing keys yield "" instead of null.
        return getString(context, key, "");
    }
    public static String getString(Context context, String key, String defaultValue) {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        LogUtil.i(TAG, "---getString---key=" + key);
        return prefs.getString(key, defaultValue);
    }

    public static void putFloat(Context context, String key, float value) {

        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    public static float getFloat(Context context, String key) {

        SharedPreferences prefs = getDefaultSharedPreferences(context);
        // Missing keys yield 0f.
        return prefs.getFloat(key, 0f);
    }

    public static void putBoolean(Context context, String key, boolean value) {

        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultvale) {

        SharedPreferences prefs = getDefaultSharedPreferences(context);
        return prefs.getBoolean(key, defaultvale);
    }

    public static void remove(Context context, String key){
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Clears every key in this file, including the keys that cleanInfoExceptPhone keeps.
     */
    public static void removeAll(Context context){
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.clear();
        editor.commit();
    }

    /**
     * 清除除手机号以外的登录信息
     */
    public static void cleanInfoExceptPhone(Context context) {

        // Each put commits on its own, so this is seven separate writes, and an interruption
        // between them leaves some fields reset and others not. The token, password and nickname
        // become "", the user id becomes 0, and login becomes false.
        SharedUtil.putString(context,SharedUtil.TOKEN_KEY,"");
        SharedUtil.putString(context, SharedUtil.PASSWORD_KEY, "");
        SharedUtil.putInt(context, SharedUtil.USER_ID_KEY, 0);
        SharedUtil.putString(context, SharedUtil.NICK_NAME_KEY, "");

        SharedUtil.putBoolean(context, SharedUtil.LOGIN_KEY, false);

        // Both destroy flags are set to true together with the logout.
        SharedUtil.putBoolean(context, SharedUtil.ACT_DESTROY_KEY, true);
        SharedUtil.putBoolean(context, SharedUtil.FRAG_DESTROY_KEY, true);
    }

}
