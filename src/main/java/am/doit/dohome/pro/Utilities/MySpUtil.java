/*
 * Wraps Android SharedPreferences in static typed get/put helpers keyed by a file name and a key;
 * the overloads without a file name go to the FILE_DOHOME file. Built on those helpers, it saves
 * and loads app records as JSON strings, using org.json or fastjson, and parses them back on read:
 * custom lights per user, wake-on-host lists per device MAC, tab order, timers and delayers,
 * device time zones, music download flags, task timers and strip colour data. The timer and
 * delayer readers follow one pattern: they compare a target timestamp stored in FILE_TIMER with
 * the current time, and once it has passed they remove its time and tips entries and return -1.
 * CheckVersionCache compares a stored version record and empties several files when it differs, so
 * anything read before it runs may still come from an older record. Every write ends in commit, so
 * it finishes before the call returns.
 */
package am.doit.dohome.pro.Utilities;

import am.doit.dohome.pro.Bean.MyLight;
import am.doit.dohome.pro.Bean.TimerBean;
import am.doit.dohome.pro.Bean.UserBean;
import am.doit.dohome.pro.Bean.UserColorBean;
import am.doit.dohome.pro.Bean.WakeOnHostBean;
import am.doit.dohome.pro.MyView.PickerView.ColorWheelPicker;
import am.doit.dohome.pro.R;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the class holds no state; each call opens the named preferences file
 * again through the given Context.
 */
public class MySpUtil {
    /******************************co-------------存储文件名称--------------*****************************/
    /** 项目文件夹 */
    public static final String FILE_DOHOME = "DoHome";
    /**
     * Holds wake-on-host lists, one JSON array per device under the key devMac + KEY_HOST;
     * CleanAppCaches empties this file.
     */
    public static final String FILE_HOST = "Host";
    /** 定时器文件夹 */
    public static final String FILE_TIMER = "Timer";
    /** 蓝牙Mesh产品文件夹 */
    public static final String FILE_MESH = "Mesh";
    /** Mesh产品状态控制文件夹 */
    public static final String FILE_STATE = "StateOn";
    /** 一键设置保存文件夹 */
    public static final String FILE_OTP = "Otp";
    /** 首页TAB文件夹 */
    public static final String FILE_TAB = "Tabs";
    /** 颜色选择器保存文件夹 */
    public static final String FILE_PICKER = "Picker";
    /** 调试文件夹 */
    public static final String FILE_DEBUG = "Debug";
    /** 崩溃文件夹 */
    public static final String FILE_CRASH = "Crash";
    /** 装饰灯产品文件夹 */
    public static final String FILE_STRIP = "Strip";
    /** 音乐文件夹 */
    public static final String FILE_MUSIC = "Music";
    /** 定时实体内容文件夹 */
    public static final String FILE_TASK_TIMER = "TimerTask";

    /********************************co-------------存储主键key--------------*****************************/
    /** 存储VerCache的key */
    public static final String KEY_VER_CACHE_STATE = "Ver_cache_state";

    /** 存储语言的key */
    public static final String KEY_LANGUAGE = "language";

    /** 存储模式部分，当界面销毁的时候主动中断执行的最后时间 */
    public static final String KEY_MODE = "__Key_Mode";
    /** 设备开关状态 */
    public static final String KEY_STATE_ON = "__StateOn";
    /** 设备暖光温度状态 */
    public static final String KEY_POWERON_TEMP = "__PowerOnTemp";
    public static final String KEY_STATE_TEMP = "__StateTemp";
    /** 群组BLE产品种类 */
    public static final String KEY_GROUP_TEMP_CATEGORY = "__GroupCategoryTemp";
    /** 群组BLE开灯状态 */
    public static final String KEY_GROUP_TEMP_POWERON = "__GroupPowerOnTemp";
    /** 存储模式和彩光界面是否忽略BLE TimeSync事件 */
    public static final String KEY_SKIP_TIMESYNC = "__SkipTimeSync";
    /** 存储设备时区 */
    public static final String KEY_TIME_ZONE = "__TimeZone";
    /** 存储Mesh ID */
    public static final String KEY_Mesh_Id = "MeshId:";

    /** 存储用户偏好显示风格 */
    public static final String KEY_DISPLAY_STYLE = "Display_style";
    /** 存储彩光色轮数据 */
    public static final String KEY_COLOR = "__Key_Color";
    /** 存储背景色序群索引 */
    public static final String KEY_BG_INDEX = "bg_index";
    /** 存储模式通道值 */
    public static final String KEY_BRIGHT_COLOR = "__Key_Bright_Color";
    /** 存储自定义模式的索引 */
    public static final String KEY_CUSTOM_MODE_INDEX = "__Custom_Mode_Index";
    /** 存储模式部分，彩光灯效的模式（冷） */
    public static final String KEY_BRIGHT_LENG = "__Key_Bright_Leng";
    /** 存储模式部分，彩光灯效的模式（暖） */
    public static final String KEY_BRIGHT_NUAN = "__Key_Bright_Nuan";
    /** 存储模式部分，彩光灯效的模式（彩） */
    public static final String KEY_BRIGHT_TEMP = "__Key_Bright_Temp";
    /** 存储暖光界面 */
    public static final String KEY_WARM_TEMP = "__Key_Warm_Temp";
    /** 存储用户上一次选择的二级页面 */
    public static final String KEY_DEV_CTRL_FRAG_INDEX = "__Key_Frag_Index";
    /** 存储用户上一次选择的模式切换页面 */
    public static final String KEY_DEV_CTRL_MODE_INDEX = "__Key_Mode_Index";
    /** 存储用户点击暖光动作标记 */
    public static final String KEY_WARM_ACTIONl_FLAG = "__Key_Action_Flag";
    /** 存储设备按键开关灯的点动状态 */
    public static final String KEY_INCHING = "__Key_Inching";

    /** 存储彩光一键设置的群组ID */
    public static final String KEY_COLOR_OTP_GROUP_ID = "color_otp_group_id";
    /** 存储彩光一键设置的亮度进度 */
    public static final String KEY_COLOR_OTP_PROGRESS_BR = "key_color_otp_progress_br";
    /** 存储彩光一键设置的色温进度 */
    public static final String KEY_COLOR_OTP_PROGRESS_TEMP = "key_color_otp_progress_temp";
    /** 存储暖光一键设置的群组ID */
    public static final String KEY_WARM_OTP_GROUP_ID = "warm_otp_group_id";
    /** 存储暖光一键设置的亮度进度 */
    public static final String KEY_WARM_OTP_PROGRESS_BR = "key_warm_otp_progress_br";
    /** 存储暖光一键设置的色温进度 */
    public static final String KEY_WARM_OTP_PROGRESS_TEMP = "key_warm_otp_progress_temp";
    /** 存储装饰灯一键设置的群组ID */
    public static final String KEY_STRIP_OTP_GROUP_ID = "strip_otp_group_id";

    /** 存储TAB显示顺序的key */
    public static final String KEY_TAB = "Tabs_";
    /** 存储用户创建的一键设置的key */
    public static final String KEY_OTP = "Otp_";
    /** 存储用户创建的总开关的key */
    public static final String KEY_OTP_DELAYER = "Otp_delayer_groupId_";
    /** 存储网络唤醒主机的key */
    public static final String KEY_HOST = "_Host";

    /** 保存设置定时器的时间 */
    public static final String DATE_TIMER = "Timer_Date";
    /** 保存设置定时器的时间 */
    public static final String FMAT_TIMER_TIME = "%1$s(%2$d)_timer_time";
    /** 保存设置定时器的提示 */
    public static final String FMAT_TIMER_TIPS = "%1$s(%2$d)_timer_tips";
    /** 保存设置定时器的开关 */
    public static final String FMAT_TIMER_ENABLE = "%1$s(%2$d)_timer_enable";

    /** 保存设置总开关定时器的时间 */
    public static final String DATE_DELAYER = "Delayer_Date";
    /** 保存设置总开关定时器的时间 */
    public static final String FMAT_DELAYER_TIME = "%1$s(%2$d)_delayer_time";
    /** 保存设置总开关定时器的提示 */
    public static final String FMAT_DELAYER_TIPS = "%1$s(%2$d)_delayer_tips";

    /** 保存设置系统开关定时器的时间 */
    public static final String FMAT_OTP_DELAYER_TIME = "%1$s(%2$s)_otp_delayer_time";
    /** 保存设置系统开关定时器的提示 */
    public static final String FMAT_OTP_DELAYER_TIPS = "%1$s(%2$s)_otp_delayer_tips";

    /** 存储装饰灯产品部分，模式索引 */
    public static final String KEY_STRIP_MODE_INDEX = "key_strip_mode_index_";
    /** 存储装饰灯调色板模式RGB自定义颜色值 */
    public static final String KEY_STRIP_MODE_RGB = "key_strip_mode_rgb_";
    /** 存储装饰灯产品部分，渐变色的键值 */
    public static final String KEY_STRIP_COLOR_DYNAMIC = "key_strip_color_dynamic";
    /** 存储装饰灯产品部分，选择器颜色样式 */
    public static final String KEY_STRIP_COLOR_STYLE_INFO = "key_Strip_color_style_info_";
    /** 存储装饰灯产品部，颜色色块分类 */
    public static final String KEY_STRIP_COLOR_BlOCK_INDEX = "key_strip_color_block_index";
    /** 存储装饰灯产品部，颜色样式索引 */
    public static final String KEY_STRIP_COLOR_STYLE_INDEX = "key_strip_color_style_index";
    /** 存储装饰灯产品部，自定义颜色索引 */
    public static final String KEY_STRIP_COLOR_COLOR_INDEX = "key_strip_color_color_index";
    /** 存储装饰灯产品部，动感模式选项索引 */
    public static final String KEY_STRIP_MEDIA_MODE_INDEX = "key_strip_mic_option_index";
    /** 存储装饰灯产品部，动感音乐视图TAB索引 */
    public static final String KEY_STRIP_MEDIA_TAB_INDEX = "key_strip_media_tab_index";
    /** 存储装饰灯产品部，是否加载过,控制设备界面装饰灯音乐视图 */
    public static final String KEY_STRIP_MUSIC_LOADED_FLAG = "key_strip_music_loaded_flag";
    /** 存储装饰灯产品部，是否扫描过,播放界面主动扫描文件刷新设备文件 */
    public static final String KEY_STRIP_MUSIC_SCANED_FLAG = "key_strip_music_scaned_flag";
    /** 存储装饰灯产品部，点击MIC的类型:1-专业级;2-初级 */
    public static final String KEY_STRIP_MIC_TYPE = "key_strip_mic_type";
    /** 存储音乐播放文件信息 */
    public static final String KEY_MUSIC_FLAGS = "key_music_flags";
    /** 存储音乐播放文件信息 */
    public static final String KEY_MUSIC_PATH_BE_PLAYING = "key_music_path";
    /** 存储音乐播放文件信息 */
    public static final String KEY_MUSIC_PATH_BE_PLAY_STATE = "key_music_state";
    /** 存储音乐播放文件共享ID */
    public static final String KEY_MUSIC_SHARE_ID = "key_music_share_id";
    /** 存储自动删除标记 */
    public static final String KEY_MUSIC_AUTO_DEL = "key_music_auto_del";
    /** 存储当前设备控制面板，动感界面的索引值 */
    public static final String KEY_STRIP_CTRL_FRAG_INDEX = "__Key_Strip_Frag_Index";
    /** 存储当前设备控制面板，模式界面的索引值 */
    public static final String KEY_STRIP_CTRL_MODE_INDEX = "__Key_Strip_Mode_Index";

    /** 定时任务，记录时分秒的参照点 */
    public static final String KEY_TIME_OFFSET = "key_time_offset";
    /** 定时任务，延时开关的提示语句 */
    public static final String TASK_DELAYER_TIPS = "task_delayer_tips";
    /** 定时任务，延时开关的倒计时时间 */
    public static final String TASK_DELAYER_TIME = "task_delayer_time";
    /** 定时任务，延时开关的记录 */
    public static final String TASK_DELAYER = "key_task_delayer";
    /** 定时任务，延时开关的小时 */
    public static final String TASK_DELAYER_HOUR = "task_delayer_hour";
    /** 定时任务，延时开关的分钟 */
    public static final String TASK_DELAYER_MINU = "task_delayer_minu";
    /** 定时任务，延时开关的执行时间点 */
    public static final String TASK_DEAYER_EXEC = "task_delayer_exec";
    /** 定时任务，延时开关的动作-开还是关 */
    public static final String TASK_DELAYER_ACTION = "task_delayer_action";
    /** 定时任务，开时间记录 */
    public static final String TASK_TIMER_ON = "key_task_timer_on";
    /** 定时任务，关时间记录 */
    public static final String TASK_TIMER_OFF = "key_task_timer_off";
    /** 定时任务，开关倒计时时间记录 */
    public static final String TASK_TIMER_INFO = "key_task_timer_info";

    /**
     * @Title: CheckVersionCache
     * @Description: 检查版本缓存
     * @param context
     * @return void
     */
    public static void CheckVersionCache(Context context) {
        // Starts true, so a missing record, an empty string or a version mismatch all lead to
        // clearing; only a full match turns it off.
        boolean isClearData = true;
        try {
            // 从数据库查询版本缓存
            String state = getString(context, KEY_VER_CACHE_STATE, "");
            // The "" default means no record has been saved yet, so parsing is skipped and the
            // data is cleared.
            if (!"".equals(state)) {
                JSONObject json = new JSONObject(state);
                String app_version = json.getString("app_version");
                int app_build = json.getInt("app_build");
                // Both parts must match exactly: a record with version "5.0.7" but build 83 still
                // clears everything.
                if ("5.0.7".equals(app_version)
                        && 84 == app_build)
                    isClearData = false;
            }

            // The version record lives in FILE_DOHOME, which CleanAppCaches empties, so
            // SaveVerCacheState has to run after the clearing or the new record would be wiped
            // along with the rest.
            if (isClearData) {
                // 与本地版本不一致
                CleanAppCaches(context);

                // 在数据库写入版本缓存
                SaveVerCacheState(context);
            }
        } catch (JSONException e) {
            // A malformed record or a missing field jumps here before clearing or saving, so the
            // stored record stays as it was and the same path runs on the next call.
            e.printStackTrace();
        }
    }

    /**
     * @Title: SaveVerCacheState
     * @Description: 保存版本缓存
     * @param context
     * @return void
     */
    public static void SaveVerCacheState(Context context) {
        // Builds the same version and build pair that CheckVersionCache compares against; the
        // literals in both methods have to change together.
        Map<String, Object> vers = new HashMap<>();
        vers.put("app_version", "5.0.7");
        vers.put("app_build", 84);
        // Goes through the short putString overload, so the record lands in FILE_DOHOME under
        // KEY_VER_CACHE_STATE, where CheckVersionCache reads it.
        putString(context, KEY_VER_CACHE_STATE,
                new JSONObject(vers).toString());
    }

    /**
     * @Title: CleanAppCaches
     * @Description: 清除应用缓存
     * @param context
     * @return void
     */
    public static void CleanAppCaches(Context context) {
        // Drops three entries through Storage, then empties seven preference files; FILE_PICKER,
        // FILE_STRIP, FILE_MUSIC, FILE_TASK_TIMER, FILE_DEBUG, FILE_CRASH and the "keyMyLight"
        // file are not touched and keep their data.
        Storage.removeData(context, "keyScene");
        Storage.removeData(context, "keyColorDB");
        Storage.removeData(context, "keyWarmColorDB");

        ClearItems(context, FILE_DOHOME);
        ClearItems(context, FILE_TIMER);
        ClearItems(context, FILE_MESH);
        ClearItems(context, FILE_STATE);
        ClearItems(context, FILE_OTP);
        ClearItems(context, FILE_TAB);
        ClearItems(context, FILE_HOST);
    }

    /**
     * Returns every entry in the named file with values of whatever type was stored, so callers
     * must cast, as getAllColorStyleInfos does with String.
     */
    public static Map<String, ?> getMap(Context context, String FILE_NAME) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        return sp.getAll();
    }

    // 存储int
    public static void putInt(Context context, String fileName, String key,
                              int value) {
        // Each put opens the file in MODE_PRIVATE and commits synchronously; the boolean result of
        // commit is ignored, so a failed write is not reported.
        SharedPreferences sp = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(key, value);
        edit.commit();
    }

    // 获取int
    public static int getInt(Context context, String fileName, String key,
                             int deValue) {
        SharedPreferences sp = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        return sp.getInt(key, deValue);
    }

    // 存储int
    public static void putInt(Context ctx, String key, int value) {
        // The short overloads without a file name all read and write FILE_DOHOME, the same file
        // that CleanAppCaches empties.
        putInt(ctx, FILE_DOHOME, key, value);
    }

    // 获取int
    public static int getInt(Context ctx, String key, int value) {
        return getInt(ctx, FILE_DOHOME, key, value);
    }

    // 存储long
    public static void putLong(Context context, String fileName, String key,
                               long value) {
        SharedPreferences sp = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putLong(key, value);
        edit.commit();
    }

    // 获取Long类型字段的值
    public static long getLong(Context context, String fileName, String key,
                               long defValue) {
        SharedPreferences sp = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        return sp.getLong(key, defValue);
    }

    // 存储long
    public static void putInt(Context ctx, String key, long value) {
        // This three-argument putInt takes a long and stores it with putLong in FILE_DOHOME, so
        // the value has to be read back with getLong rather than getInt.
        putLong(ctx, FILE_DOHOME, key, value);
    }

    // 获取Long类型字段的值
    public static long getLong(Context ctx, String key, long value) {
        return getLong(ctx, FILE_DOHOME, key, value);
    }

    // 存储String
    public static void putString(Context context, String fileName, String key,
                                 String value) {
        SharedPreferences sp = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(key, value);
        edit.commit();
    }

    // 获取String类型字段的值
    public static String getString(Context context, String fileName, String key,
                                   String defValue) {
        SharedPreferences sp = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        return sp.getString(key, defValue);
    }

    // 存储String
    public static void putString(Context ctx, String key, String value) {
        putString(ctx, FILE_DOHOME, key, value);
    }

    // 获取String类型字段的值
    public static String getString(Context ctx, String key, String value) {
        return getString(ctx, FILE_DOHOME, key, value);
    }

    // 存储Float
    public static void putFloat(Context context, String fileName, String key,
                                float value) {
        SharedPreferences sp = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putFloat(key, value);
        edit.commit();
    }

    // 获取Float类型字段的值
    public static float getFloat(Context context, String fileName, String key,
                                 float defValue) {
        SharedPreferences sp = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        return sp.getFloat(key, defValue);
    }

    // 存储Float
    public static void putFloat(Context ctx, String key, float value) {
        putFloat(ctx, FILE_DOHOME, key, value);
    }

    // 获取Float类型字段的值
    public static float getFloat(Context ctx, String key, float value) {
        return getFloat(ctx, FILE_DOHOME, key, value);
    }

    // 存储boolean
    public static void putBoolean(Context context, String fileName, String key,
                                  boolean value) {
        SharedPreferences sp = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(key, value);
        edit.commit();
    }

    // 获取Boolean类型字段的值
    public static boolean getBoolean(Context context, String fileName,
                                     String key, boolean defValue) {
        SharedPreferences sp = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        return sp.getBoolean(key, defValue);
    }

    // 存储Boolean
    public static void putBoolean(Context ctx, String key, boolean value) {
        putBoolean(ctx, FILE_DOHOME, key, value);
    }

    // 获取Boolean类型字段的值
    public static boolean getBoolean(Context ctx, String key, boolean value) {
        return getBoolean(ctx, FILE_DOHOME, key, value);
    }

    // 清空文件中的所有条目
    public static void ClearItems(Context context, String fileName) {
        SharedPreferences sp = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        // Removes every key in that one file at once; other files are unaffected.
        sp.edit().clear().commit();
    }

    public static void removeItem(Context context, String key) {
        removeItem(context, FILE_DOHOME, key);
    }

    public static void removeItem(Context context, String fileName, String key) {
        // Only removeItem returns quietly on a null context; the other helpers call the context
        // directly.
        if (context == null)
            return;
        SharedPreferences sp = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        sp.edit().remove(key).commit();
    }

    // 判断灯名是否重复
    public static boolean isRepeatName(Context context, UserBean user,
                                       String lightName) {
        // Reads the same "keyMyLight" file, keyed by user uid, that GetMyLights and SaveMyLights
        // use.
        boolean isRepeat = false;
        // 读取数据库中我的灯
        String result = MySpUtil.getString(context, "keyMyLight", user.getUid(),
                "");
        // With no stored list no name can repeat, so the method answers false at once.
        if (result == null || result.trim().equals("")) {
            return false;
        }

        try {
            JSONArray arr = new JSONArray(result);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject object = arr.getJSONObject(i);
                if (object != null) {
                    String light_name = object.getString("light_name");
                    // The comparison is exact and case-sensitive, and the loop stops at the first
                    // match.
                    if (lightName.equals(light_name)) {
                        isRepeat = true;
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            // isRepeat only becomes true right before the break, so a parse failure always returns
            // false here.
            e.printStackTrace();
        }
        return isRepeat;
    }

    public static ArrayList<MyLight> GetMyLights(Context context, UserBean user) {
        // Stays null for a missing user or an empty store; an empty store gives null rather than
        // an empty list, so callers must check for null.
        ArrayList<MyLight> myLights = null;

        // 本地用户未指定
        if (user == null) {
            ToastUtil.showToast(context, context.getString(R.string.load_failed)+ ", " + context.getString(R.string.user_not_found));
            return null;
        }

        // 读取数据库中我的灯
        String result = MySpUtil.getString(context, "keyMyLight", user.getUid(),
                "");
        if (result == null || result.trim().equals(""))
            return null;

        myLights = new ArrayList<MyLight>();
        try {
            // Each element carries its colours as a JSON string, not a nested array, because
            // MyLightArrayToString writes them with toString; they are parsed a second time below.
            JSONArray arr = new JSONArray(result);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject object = arr.getJSONObject(i);
                if (object != null) {
                    String light_id = object.getString("light_id");
                    String light_name = object.getString("light_name");
                    int light_type = object.getInt("light_type");
                    int light_mode = object.getInt("light_mode");
                    int light_repeat = object.getInt("light_repeat");
                    int light_speed = object.getInt("light_speed");
                    String light_colors = object.getString("light_colors");

                    JSONArray colors = new JSONArray(light_colors);
                    List<UserColorBean> UserColors = new ArrayList<>();
                    for (int j = 0; j < colors.length(); j++) {
                        JSONObject c = colors.getJSONObject(j);
                        if (c != null) {
                            UserColorBean uc = null;
                            // Type 1 reads red, green, blue, brightness and temperature; type 2
                            // reads index, freq and loop; any other type leaves uc null, and that
                            // null is still added to the list.
                            if (light_type == 1) {
                                int color_red = c.getInt("color_red");
                                int color_green = c.getInt("color_green");
                                int color_blue = c.getInt("color_blue");
                                int color_brightness = c
                                        .getInt("color_brightness");
                                int color_temperature = c
                                        .getInt("color_temperature");
                                uc = new UserColorBean(color_red, color_green,
                                        color_blue, color_brightness,
                                        color_temperature);
                            }
                            if (light_type == 2) {
                                int color_index = c.getInt("color_index");
                                int color_freq = c.getInt("color_freq");
                                int color_loop = c.getInt("color_loop");
                                uc = new UserColorBean(color_index, color_freq,
                                        color_loop);
                            }
                            UserColors.add(uc);
                        }
                    }
                    // 添加我的灯条目
                    MyLight ml = new MyLight(light_id, light_name, light_type,
                            light_repeat, light_mode, light_speed, UserColors);
                    myLights.add(ml);
                }
            }
        } catch (JSONException e) {
            // A failure at any element throws away the whole list and returns null, including the
            // lights already parsed.
            e.printStackTrace();
            return null;
        }

        return myLights;
    }

    /**
     * user must not be null, since getUid is called without a check; whatever MyLightArrayToString
     * returns, null included, is passed straight to putString.
     */
    public static void SaveMyLights(Context context,
                                    ArrayList<MyLight> myLights, UserBean user) {
        String myLightsJsonStr = MyLightArrayToString(myLights, user);
        // 将“我的灯”记录写到数据库
        MySpUtil.putString(context, "keyMyLight", user.getUid(),
                myLightsJsonStr);
    }

    /**
     * Writes the field names that GetMyLights reads, so a rename on one side has to be made on the
     * other.
     */
    public static String MyLightArrayToString(ArrayList<MyLight> myLights,
                                              UserBean user) {
        try {
            JSONArray mlArray = new JSONArray();
            for (MyLight ml : myLights) {
                // 构建自定义灯配置实体
                JSONObject ml_json = new JSONObject();
                ml_json.put("light_id", ml.Light_Id); // 自定义灯ID
                ml_json.put("light_name", ml.Light_Name); // 自定义灯名称
                ml_json.put("light_type", ml.Light_Type); // 自定义灯类型
                ml_json.put("light_mode", ml.Mode); // 自定义灯配置-模式
                ml_json.put("light_speed", ml.Speed); // 自定义灯配置-速度
                ml_json.put("light_repeat", ml.Repeat); // 自定义灯配置-重复
                ml_json.put("light_repeat", ml.Repeat); // 自定义灯配置-重复
                // A light whose Colors is null is left out of the array, so it is gone after the
                // next save and load.
                if (ml.Colors == null) continue;

                // 构建自定义颜色数组
                JSONArray uc_arr = new JSONArray();
                for (UserColorBean uc : ml.Colors) {
                    JSONObject uc_json = new JSONObject();
                    // The colour fields are chosen by light type exactly as in the reader; any
                    // other type writes an empty object per colour.
                    if (ml.Light_Type == 1) {
                        uc_json.put("color_red", uc.getRed());
                        uc_json.put("color_green", uc.getGreen());
                        uc_json.put("color_blue", uc.getBlue());
                        uc_json.put("color_brightness", uc.getBrightness());
                        uc_json.put("color_temperature", uc.getTemperature());
                    }
                    if (ml.Light_Type == 2) {
                        uc_json.put("color_index", uc.getIndex());
                        uc_json.put("color_freq", uc.getFreq());
                        uc_json.put("color_loop", uc.getLoop());
                    }
                    uc_arr.put(uc_json);
                }
                // Stored as a string inside the object so that the reader's getString followed by
                // new JSONArray round-trips.
                ml_json.put("light_colors", uc_arr.toString());
                mlArray.put(ml_json);
            }
            return mlArray.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Hosts are kept per device in FILE_HOST under devMac + KEY_HOST; for example a devMac "X"
     * uses the key "X_Host".
     */
    public static ArrayList<WakeOnHostBean> GetWakeOnHostList(Context context,
                                                              String devMac) {
        ArrayList<WakeOnHostBean> hosts = null;

        // 读取数据库中的唤醒主机
        String result = MySpUtil.getString(context, FILE_HOST, devMac + KEY_HOST, "");
        if (result == null || result.trim().equals(""))
            return null;

        hosts = new ArrayList<WakeOnHostBean>();
        try {
            JSONArray arr = new JSONArray(result);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject object = arr.getJSONObject(i);
                if (object != null) {
                    String host_id = object.getString("host_id");
                    String host_name = object.getString("host_name");
                    String host_mac = object.getString("host_mac");
                    String host_ip = object.getString("host_ip");
                    int host_port = object.getInt("host_port");

                    WakeOnHostBean host = new WakeOnHostBean(host_id,
                            host_name, host_mac, host_ip, host_port);
                    hosts.add(host);
                }
            }
        } catch (JSONException e) {
            // One bad entry discards the whole list and returns null; nothing stored also returns
            // null, never an empty list.
            e.printStackTrace();
            return null;
        }

        return hosts;
    }

    public static void SaveWakeOnHosts(Context context,
                                       List<WakeOnHostBean> hosts, String devMac) {
        String hostJsonStr = WakeOnHostArrayToString(hosts);
        // 将唤醒主机记录写到数据库
        MySpUtil.putString(context, MySpUtil.FILE_HOST, devMac + MySpUtil.KEY_HOST, hostJsonStr);
    }

    /**
     * Writes the same five field names that GetWakeOnHostList reads back.
     */
    public static String WakeOnHostArrayToString(List<WakeOnHostBean> hosts) {
        try {
            JSONArray mlArray = new JSONArray();
            for (WakeOnHostBean host : hosts) {

                // 构建唤醒实体
                JSONObject host_json = new JSONObject();
                host_json.put("host_id", host.Id); // 唤醒数据ID
                host_json.put("host_name", host.Name); // 唤醒数据名称
                host_json.put("host_mac", host.Mac); // 唤醒数据MAC
                host_json.put("host_ip", host.Ip); // 唤醒数据IP
                host_json.put("host_port", host.Port); // 唤醒数据Port
                mlArray.put(host_json);
            }
            return mlArray.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Appends the timestamp after a marker; prekey "T" with ts 1000 gives "T__TS:1000".
     */
    public static String getLocalTime_key(String prekey, long ts) {
        return prekey + "__TS:" + ts;
    }

    /**
     * Types 0 and 4 give the close label, every other type the open label; repeat 0 gives the once
     * label, anything else the daily label. Numbers are joined without zero padding, so hour 9,
     * minute 5, second 0 gives "9:5:0".
     */
    public static String getLocalTime_value(TimerBean item) {
        String act = (item.getType() == 0 || item.getType() == 4) ? "关闭"
                : "开启";
        String repeat = item.getRepeat() == 0 ? "一次" : "每天";
        return item.getYear() + "-" + item.getMon() + "-" + item.getDay() + " "
                + item.getHour() + ":" + item.getMin() + ":" + item.getSec()
                + "  " + act + ", " + repeat;
    }

    public static void SaveTabsOrder(Context context, String uid,
                                     Map<String, String> TabOrderDic) {
        // Stored in FILE_TAB under KEY_TAB + uid, so uid "u1" uses the key "Tabs_u1".
        JSONObject Save_TabOrderStr = new JSONObject(TabOrderDic);
        putString(context, FILE_TAB, KEY_TAB + uid,
                Save_TabOrderStr.toString());
        // Echoes the saved JSON to standard output.
        System.out.println("Save_TabOrderStr: " + Save_TabOrderStr.toString());
    }

    public static Map<String, String> getTabsOrder(Context context, String uid) {
        String data = getString(context, FILE_TAB, KEY_TAB + uid, "");
        if (data.equals(""))
            return null;

        // Parses by hand instead of with a JSON parser: it drops the outer braces, splits on
        // commas and then colons, and strips the first and last character of each part as quotes.
        // For {"a":"1","b":"2"} this gives a→1 and b→2, so keys and values must be strings without
        // commas, colons or escapes.
        data = data.substring(1, data.length() - 1);
        Map<String, String> dic = new HashMap<>();
        String[] rows = data.split(",");
        for (int i = 0; i < rows.length; i++) {
            String[] kv = rows[i].split(":");
            dic.put(kv[0].substring(1, kv[0].length() - 1), kv[1].substring(1, kv[1].length() - 1));
        }
        return dic;
    }

    // 存储群组延时开关配置
    public static void SaveOtpDelayerDate(Context context, String preKey,
                                          String groupId, long targetTS, String SwitchTimeStr) {
        // The OTP formats use %2$s because groupId is a String: preKey "P" with groupId "g" gives
        // "P(g)_otp_delayer_tips".
        String keyTips = String.format(FMAT_OTP_DELAYER_TIPS, preKey, groupId);
        String keyTime = String.format(FMAT_OTP_DELAYER_TIME, preKey, groupId);
        putString(context, FILE_TIMER, keyTips, SwitchTimeStr);
        // targetTS is epoch milliseconds; GetOtpDelayerTime compares it against the current
        // Calendar time.
        putLong(context, FILE_TIMER, keyTime, targetTS);// 设置定时开关灯值
    }

    // 获取群组延时开关的目标时间
    public static long GetOtpDelayerTime(Context context, String title,
                                         String groupId) {
        // 延时时间的键
        String key = String.format(FMAT_OTP_DELAYER_TIME, title, groupId);
        // 获取延时开关的目标时间
        long time = getLong(context, FILE_TIMER, key, -1);
        // The default -1, and any stored value of 0 or below, skip the expiry check and are
        // returned unchanged.
        if (time > 0) {
            Calendar c_now = Calendar.getInstance();
            long nowTS = c_now.getTimeInMillis();
            // The target counts as expired once it is at or before now; both the time and the tips
            // keys are then removed, so later calls return -1 and "" without checking again.
            if (time - nowTS <= 0) {
                // 倒计时结束以后，要在本地清除延时开关记录
                removeItem(context, FILE_TIMER, key);
                removeItem(context, FILE_TIMER, String.format(FMAT_OTP_DELAYER_TIPS, title, groupId));
                time = -1;
            }
        }
        return time;
    }

    // 获取群组延时开关的提示
    public static String GetOtpDelayerTimeStr(Context context, String title,
                                              String groupId) {
        String SwitchTimeStr;

        long target = GetOtpDelayerTime(context, title, groupId);
        // The tips are read only while the target is pending; the call above may already have
        // deleted expired entries, and a stored 0 is not below zero, so its tips are still
        // returned.
        if (target < 0) {
            SwitchTimeStr = "";
        } else {
            // 延时提示的键
            String key = String.format(FMAT_OTP_DELAYER_TIPS, title, groupId);
            SwitchTimeStr = getString(context, FILE_TIMER, key, "");
        }
        return SwitchTimeStr;
    }

    // 存储设备延时开关配置
    public static void SaveDelayerDate(Context context, String preKey,
                                       long devId, long targetTS, String SwitchTimeStr) {
        // The device formats use %2$d with the long devId: preKey "P" with devId 7 gives
        // "P(7)_delayer_tips".
        String keyTips = String.format(FMAT_DELAYER_TIPS, preKey, devId);
        String keyTime = String.format(FMAT_DELAYER_TIME, preKey, devId);
        putString(context, FILE_TIMER, keyTips, SwitchTimeStr);
        putLong(context, FILE_TIMER, keyTime, targetTS);// 设置定时开关灯值
    }

    // 获取设备延时开关的目标时间
    public static long GetDelayerTime(Context context, String title, long devId) {
        // 延时时间的键
        String key = String.format(FMAT_DELAYER_TIME, title, devId);
        // 获取延时开关的目标时间
        long time = getLong(context, FILE_TIMER, key, -1);
        // Uses the same expiry rule as the group delayer, but keyed by device id with the
        // FMAT_DELAYER formats.
        if (time > 0) {
            Calendar c_now = Calendar.getInstance();
            long nowTS = c_now.getTimeInMillis();
            if (time - nowTS <= 0) {
                // 倒计时结束以后，要在本地清除延时开关记录
                removeItem(context, FILE_TIMER, key);
                removeItem(context, FILE_TIMER, String.format(FMAT_DELAYER_TIPS, title, devId));
                time = -1;
            }
        }
        return time;
    }

    // 获取设备延时开关的提示
    public static String GetDelayerTimeStr(Context context, String title,
                                           long devId) {
        String SwitchTimeStr;

        // Returns "" whenever GetDelayerTime reports -1, including when that call has just deleted
        // the expired entries.
        long target = GetDelayerTime(context, title, devId);
        if (target < 0) {
            SwitchTimeStr = "";
        } else {
            // 延时提示的键
            String key = String.format(FMAT_DELAYER_TIPS, title, devId);
            SwitchTimeStr = getString(context, FILE_TIMER, key, "");
        }
        return SwitchTimeStr;
    }

    // 存储设备定时器配置
    public static void SaveTimerDate(Context context, String preKey, long devId, long targetTS, String SwitchTimeStr) {
        // 定时提示的键
        String keyTips = String.format(FMAT_TIMER_TIPS, preKey, devId);
        // 设备定时时间
        String keyTime = String.format(FMAT_TIMER_TIME, preKey, devId);
        // 设备定时开关
        String keyEnable = String.format(FMAT_TIMER_ENABLE, preKey, devId);
        // 设置定时开关灯值
        putString(context, FILE_TIMER, keyTips, SwitchTimeStr);
        // The target time is stored in epoch milliseconds, and GetTimerTime later compares it with
        // the current time.
        putLong(context, FILE_TIMER, keyTime, targetTS);
        // Every save turns the enable flag back on, whatever it was before.
        putBoolean(context, FILE_TIMER, keyEnable, true);
    }

    // 获取设备定时器的目标时间
    public static long GetTimerTime(Context context, String title, long devId) {
        // 定时时间的键
        String key = String.format(FMAT_TIMER_TIME, title, devId);
        // 获取定时器的目标时间
        long time = getLong(context, FILE_TIMER, key, -1);
        // Expiry removes the time and tips keys but leaves the enable flag in place.
        if (time > 0) {
            Calendar c_now = Calendar.getInstance();
            long nowTS = c_now.getTimeInMillis();
            if (time - nowTS <= 0) {
                // 倒计时结束以后，要在本地清除定时记录
                removeItem(context, FILE_TIMER, key);
                removeItem(context, FILE_TIMER, String.format(FMAT_TIMER_TIPS, title, devId));
                time = -1;
            }
        }
        return time;
    }

    // 获取设备定时器的提示
    public static String GetTimerTimeStr(Context context, String title, long devId) {
        long target = GetTimerTime(context, title, devId);
        if (target < 0)
            return "";

        // 定时提示的键
        String key = String.format(FMAT_TIMER_TIPS, title, devId);
        return getString(context, FILE_TIMER, key, "");
    }

    // 获取设备定时器是否开启
    public static boolean GetTimerEnable(Context context, String title, long devId) {
        // 设备定时开关
        String keyEnable = String.format(FMAT_TIMER_ENABLE, title, devId);
        // Defaults to true, so a device that never saved a timer still reports enabled.
        return getBoolean(context, FILE_TIMER, keyEnable, true);
    }

    // 获取设备定时器的时分秒
    public static String GetTimerSimpleStr(Context context, String title, long devId) {
        long target = GetTimerTime(context, title, devId);
        if (target < 0)
            return "";

        // Formats the target in 24-hour time using the phone's default time zone, not the device
        // zone saved by SaveDevTimezone.
        SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss");
        Date date = new Date(target);
        return f.format(date);
    }


    /**
     * Packs the two offsets into a map and hands off to the map overload, so both overloads store
     * the same shape.
     */
    public static void SaveDevTimezone(Context context, String deviceMac, int offset_hour, int offset_min) {
        Map<String, Integer> tz = new HashMap<>();
        tz.put("offset_hour", offset_hour);
        tz.put("offset_min", offset_min);
        SaveDevTimezone(context, deviceMac, tz);
    }

    public static void SaveDevTimezone(Context context, String deviceMac, Map<String, Integer> tz) {
        JSONObject json = new JSONObject(tz);
        String key = deviceMac + KEY_TIME_ZONE;
        // Stored in FILE_TIMER under deviceMac + KEY_TIME_ZONE, with offset_hour and offset_min as
        // plain JSON numbers.
        putString(context, FILE_TIMER, key, json.toString());
    }

    // 获取设备的时区
    public static int[] GetDevTimezone(Context context, String deviceMac) {
        String dev_dst_str = deviceMac + KEY_TIME_ZONE;
        String dev_dst = getString(context, FILE_TIMER, dev_dst_str, "");
        int dev_dst_int[];
        // With nothing saved, the method falls back to TimezoneHelper.getTimezone for the current
        // date; element 0 is the hour offset and element 1 the minute offset.
        if ("".equals(dev_dst)) {
            dev_dst_int = TimezoneHelper.getTimezone(new Date());
        } else {
            JSONObject json;
            try {
                json = new JSONObject(dev_dst);
                dev_dst_int = new int[]{json.getInt("offset_hour"), json.getInt("offset_min")};
            } catch (JSONException e) {
                // A malformed record falls back to the same current-date result as a missing one.
                dev_dst_int = TimezoneHelper.getTimezone(new Date());
                e.printStackTrace();
            }
        }
        return dev_dst_int;
    }

    public static Map<String, Integer> GetDevTimezoneMap(Context context, String deviceMac) {
        Map<String, Integer> dic = new HashMap<>();
        String dev_dst_str = deviceMac + KEY_TIME_ZONE;
        String dev_dst = getString(context, FILE_TIMER, dev_dst_str, "");
        if ("".equals(dev_dst)) {
            int dev_dst_int[] = TimezoneHelper.getTimezone(new Date());
            dic.put("offset_hour", dev_dst_int[0]);
            dic.put("offset_min", dev_dst_int[1]);
            return dic;
        }

        // Parses the stored JSON by hand, like getTabsOrder: {"offset_hour":8,"offset_min":30}
        // gives offset_hour→8 and offset_min→30. Values must be unquoted whole numbers, since
        // anything else makes Integer.parseInt throw out of the method.
        dev_dst = dev_dst.substring(1, dev_dst.length() - 1);
        String[] rows = dev_dst.split(",");
        for (int i = 0; i < rows.length; i++) {
            String[] kv = rows[i].split(":");
            // 数值在JSON中不带引号
            dic.put(kv[0].substring(1, kv[0].length() - 1), Integer.parseInt(kv[1].trim()));
        }
        return dic;
    }

    /**
     * Removes the whole download-flag map in one step.
     */
    public static void ResetDownloadFlags(Context context) {
        removeItem(context, FILE_MUSIC, KEY_MUSIC_FLAGS);
    }

    /**
     * Loads the whole map, removes one key and writes the whole map back; a key that is absent
     * still causes the rewrite.
     */
    public static void removeDownLoadFlagByKey(Context context, String key) {
        Map<String, Integer> dic = GetDownLoadFlag(context);
        dic.remove(key);
        SaveDownLoadFlag(context, dic);
    }

    public static void SaveDownLoadFlag(Context context, Map<String, Integer> dic) {
        JSONObject Save_DicStr = new JSONObject(dic);
        putString(context, FILE_MUSIC, KEY_MUSIC_FLAGS, Save_DicStr.toString());
    }

    /**
     * Never returns null: nothing stored gives an empty map, and a failure partway keeps the
     * entries read before it.
     */
    public static Map<String, Integer> GetDownLoadFlag(Context context) {
        Map<String, Integer> dic = new HashMap<>();
        String mac_key = MySpUtil.getString(context, FILE_MUSIC, KEY_MUSIC_FLAGS, "");
        if ("".equals(mac_key))
            return dic;

        try {
            JSONObject json = new JSONObject(mac_key);
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                // A value that cannot be read as an int throws, and the loop stops there.
                Integer value = json.getInt(key);
                dic.put(key, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dic;
    }

    public static void RemoveTaskDelayer(Context context) {
        removeItem(context, FILE_TASK_TIMER, TASK_DELAYER);
    }

    /**
     * Stored with fastjson under TASK_DELAYER in FILE_TASK_TIMER; GetTaskDelayer reads the four
     * fields back by these same keys.
     */
    public static void SaveTaskDelayer(Context context, boolean action, int hour, int minu,  long ts) {
        Map<String, Object> delayer = new HashMap();
        delayer.put(TASK_DELAYER_ACTION, action);  // true:Open; false:Close;
        delayer.put(TASK_DELAYER_HOUR, hour);
        delayer.put(TASK_DELAYER_MINU, minu);
        delayer.put(TASK_DEAYER_EXEC, ts);

        String json = JSON.toJSON(delayer).toString();
        putString(context, FILE_TASK_TIMER, TASK_DELAYER, json);
    }

    public static Object[] GetTaskDelayer(Context context) {
        // The slots are 0 for hour, 1 for minute, 2 for the execution timestamp and 3 for the
        // action; these defaults are returned when nothing is stored.
        Object[] data = new Object[]{0, 0, 0, false};
        String json = getString(context, FILE_TASK_TIMER, TASK_DELAYER, "");
        if ("".equals(json)) return data;

        // A key missing from the stored JSON leaves null in its slot, since casting null succeeds.
        Map<String, Object> dic = JSON.parseObject(json);
        data[0] = (Integer) dic.get(TASK_DELAYER_HOUR);
        data[1] = (Integer) dic.get(TASK_DELAYER_MINU);
        data[2] = (Long) dic.get(TASK_DEAYER_EXEC);
        data[3] = (Boolean) dic.get(TASK_DELAYER_ACTION);
        return data;
    }

    public static void SaveTaskTimer(Context context, Map<String, Integer> timer, boolean isOpen) {
        // isOpen picks the on or off key; both records live in FILE_TIMER.
        String key = isOpen ? TASK_TIMER_ON : TASK_TIMER_OFF;
        String json = JSON.toJSON(timer).toString();
        putString(context, FILE_TIMER, key, json);
    }

    /**
     * Inverts the stored map: a saved {"name":3} becomes a SparseArray entry from 3 to "name".
     * When two names share a value, the name iterated last wins.
     */
    public static SparseArray<String> GetTaskTimer(Context context, boolean isOpen) {
        String key = isOpen ? TASK_TIMER_ON : TASK_TIMER_OFF;
        SparseArray<String> Dic = new SparseArray<>();
        String json = getString(context, FILE_TIMER, key, null);
        // The null default tells a record never saved apart from one that was saved; in that case
        // an empty SparseArray comes back.
        if(null == json) return Dic;

        try {
            Map<String, Object> OriDic = (Map<String, Object>) JSON.parseObject(json);
            for (Map.Entry<String, Object> entry : OriDic.entrySet()) {
                // A value that is not an Integer throws ClassCastException, which the catch below
                // swallows, leaving the entries added so far.
                Dic.put((Integer) entry.getValue(), entry.getKey());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Dic;
    }

    public static void SaveTaskTimerInfo(Context context, Map<String, Object> info) {
        String json = JSON.toJSON(info).toString();
        putString(context, FILE_TIMER, TASK_TIMER_INFO, json);
    }

    /**
     * Returns null both when nothing is saved and when parsing fails.
     */
    public static Map<String, Object> getTaskTimerInfo(Context context) {
        String json = getString(context, FILE_TIMER, TASK_TIMER_INFO, null);
        if(null == json) return null;

        try {
            return JSON.parseObject(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // 存储我的设备定时任务配置
    public static void SaveTaskDelayerDate(Context context, long targetTS, String SwitchTimeStr) {
        // These two keys go to FILE_TIMER, while SaveTaskDelayer writes to FILE_TASK_TIMER, so the
        // two records are kept apart and removed separately.
        putString(context, FILE_TIMER, TASK_DELAYER_TIPS, SwitchTimeStr);
        putLong(context, FILE_TIMER, TASK_DELAYER_TIME, targetTS);// 设置定时开关灯值
    }

    public static boolean SaveDynamicColors(Context context, int[] Colors) {
        // Exactly six colours are required; anything else returns false and writes nothing.
        if (Colors == null || Colors.length != 6) return false;

        Map<String, Integer> dic = new HashMap();
        dic.put("Color0", Colors[0]);
        dic.put("Color1", Colors[1]);
        dic.put("Color2", Colors[2]);
        dic.put("Color3", Colors[3]);
        dic.put("Color4", Colors[4]);
        dic.put("Color5", Colors[5]);
        String json = JSON.toJSON(dic).toString();
        putString(context, FILE_STRIP, KEY_STRIP_COLOR_DYNAMIC, json);
        return true;
    }

    public static int[] LoadDynamicColors(Context context) {
        // These defaults are returned when nothing is stored; a stored record overwrites all six
        // slots.
        int[] Colors = new int[]{0xFF00FFFF, 0xFFFF0000, 0xFF00FF00,
                0xFF0000FF, 0xFFFFFF00, 0xFFCCCCCC};
        String json = getString(context, FILE_STRIP, KEY_STRIP_COLOR_DYNAMIC, "");
        if ("".equals(json)) return Colors;

        // Relies on SaveDynamicColors having written all six ColorN keys, because a missing key
        // would unbox null.
        Map<String, Object> dic = JSON.parseObject(json);
        Colors[0] = (Integer) dic.get("Color0");
        Colors[1] = (Integer) dic.get("Color1");
        Colors[2] = (Integer) dic.get("Color2");
        Colors[3] = (Integer) dic.get("Color3");
        Colors[4] = (Integer) dic.get("Color4");
        Colors[5] = (Integer) dic.get("Color5");
        return Colors;
    }

    public static void SaveColorStyleInfo(Context context, String key, ColorWheelPicker.ColorStyleBean info) {
        String json = JSON.toJSON(info).toString();
        // The caller's key follows a fixed prefix in FILE_PICKER, and getAllColorStyleInfos uses
        // that prefix to find these entries again.
        putString(context, FILE_PICKER, KEY_STRIP_COLOR_STYLE_INFO + key, json);
    }

    public static Map<String, ColorWheelPicker.ColorStyleBean> getAllColorStyleInfos(Context context) {
        Map<String, ?> Infos = MySpUtil.getMap(context, MySpUtil.FILE_PICKER);
        // Returns null, not an empty map, when the file is empty or, further down, when no key
        // matches.
        if (Infos == null || Infos.size() == 0) return null;
        Map<String, ColorWheelPicker.ColorStyleBean> styles = null;
        Set<String> keys = Infos.keySet();

        for (String key : keys) {
            // Matches with contains rather than startsWith, and result keys keep the full stored
            // name: a caller key "a" comes back as KEY_STRIP_COLOR_STYLE_INFO + "a".
            if (key != null && key.contains(KEY_STRIP_COLOR_STYLE_INFO)) {
                // The cast assumes every matching entry in FILE_PICKER was written as a String by
                // SaveColorStyleInfo.
                String value = (String) Infos.get(key);
                if (value == null || "".equals(value)) continue;
                if (styles == null) styles = new HashMap<>();
                // fastjson maps the stored fields back onto a new ColorWheelPicker.ColorStyleBean,
                // the same type that SaveColorStyleInfo serialized.
                styles.put(key, JSON.parseObject(value, ColorWheelPicker.ColorStyleBean.class));
            }
        }
        return styles;
    }
}
