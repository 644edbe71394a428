/*
 * Gathers the app's fixed values in one place: cloud HTTP endpoints, local-network addresses and
 * ports, storage keys, device-type name fragments with their numeric codes, ready-made JSON light
 * commands, protocol byte codes, player states and arrays of Android resource ids. Its one method,
 * lanIp, is a System.getProperty lookup, and every other member is a field that callers read
 * directly. Static final primitives and Strings set from constant expressions are inlined into
 * each using class when it compiles, so changing one needs a rebuild of every user. The arrays and
 * the non-final drawer fields can change at run time, and any change is seen process-wide.
 */
package am.doit.dohome.pro.Utilities;

import am.doit.dohome.pro.R;

public class Constants {
    // 区分是否为debug模式
    public static final boolean IS_DBG_MODE = false;
    /**
     * Build number and version string are separate literals; nothing here derives one from the
     * other, so updating one leaves the other unchanged.
     */
    public static final int APP_BUILD = 84;
    public static final String APP_VERSION = "5.0.7";



    // 版本号字符串
    public static final String VER_1_3_9 = "1.3.9";

    /**
     * Each endpoint is a full literal URL rather than a path joined to a shared base, so moving a
     * host means editing every string on that host.
     */
    public static final String URL_APP_UPGRADE = "https://update.example/upgrade/android.php";

    // 固件升级接口
    public static final String URL_FIRMWARE_UPGRADE = "https://cloud.example/upgrade/u.php";
    /**
     * These hold only addresses under one mobile_app path; the request format for each page is not
     * defined in this class.
     */
    public static final String URL_REGISTRATION = "https://cloud.example/mobile_app/reg.php";
    public static final String URL_FOGOT_PASSWORD = "https://cloud.example/mobile_app/Fotgot.php";
    public static final String URL_REMOVE_DEVICE = "https://cloud.example/mobile_app/device_delete.php";
    public static final String URL_GET_DEVICE_LIST = "https://cloud.example/mobile_app/device_list_led.php";
    public static final String URL_DEVICE_RENAME = "https://cloud.example/mobile_app/device_modify.php";
    public static final String URL_BIND_DEVICE = "https://cloud.example/mobile_app/device_bind.php";
    public static final String URL_UNBIND_ACCOUNT = "https://cloud.example/mobile_app/unbind_device_user.php";
    public static final String URL_PUBLISH_CMD = "https://cloud.example/mobile_app/publish.php";
    public static final String URL_GET_RMT_DEV_STATUS = "https://cloud.example/mobile_app/wx.php";
    public static final String URL_GET_GROUP_ITEMS = "https://cloud.example/mobile_app/device_group_list.php";
    public static final String URL_ADD_DEVICE_TO_GROUP = "https://cloud.example/mobile_app/device_group_add.php";
    public static final String URL_REMOVE_DEV_FROM_GROUP = "https://cloud.example/mobile_app/device_group_delete.php";
    public static final String URL_GET_GROUP_LIST = "https://cloud.example/mobile_app/group_list.php";
    /**
     * Plain and _WITH_TYPE group pages are distinct addresses, so picking the wrong constant
     * reaches a different page rather than failing at compile time.
     */
    public static final String URL_GET_GROUP_LIST_WITH_TYPE = "https://cloud.example/mobile_app/group_list_type.php";
    public static final String URL_CREATE_GROUP = "https://cloud.example/mobile_app/group_add.php";
    public static final String URL_CREATE_GROUP_WITH_TYPE = "https://cloud.example/mobile_app/group_add_type.php";
    public static final String URL_REMOVE_GROUP = "https://cloud.example/mobile_app/group_delete.php";
    public static final String URL_RENAME_GROUP = "https://cloud.example/mobile_app/group_modify.php";
    public static final String URL_GET_DEVICE_USERS = "https://cloud.example/mobile_app/get_device_user.php";
    public static final String URL_GET_OPEN_ID = "https://cloud.example/mobile_app/get_open_id.php";

    // 是否可以进入设置页面的URL
    public static final String URL_CAN_GOTO_SETTINGS_PAGE = "https://cloud.example/ios/g.php";
    /**
     * Same string as URL_PUBLISH_CMD, so both names reach one page; editing one does not update
     * the other.
     */
    public static final String URL_SEND_REMOTE_COMMAND = "https://cloud.example/mobile_app/publish.php";

    /**
     * The Google Play link uses the id am.doit.dohome.pro, the same as this class's package root,
     * while the next store link uses a different id.
     */
    public static final String APP_GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id=am.doit.dohome.pro";
    public static final String APP_XIAOMI_PLAY_URL = "http://app.mi.com/details?id=led.am.doit.dohome&ref=search";
    public static final String APP_VIVO_PLAY_URL = "http://appdetailh5.vivo.com.cn/detail/2210265?source=7";
    public static final String APP_HUAWEI_PLAY_URL = "http://app.hicloud.com/app/C100365477";
    public static final String SHARE_BULB_APP = "http://update.example/upgrade/dlhome.php";

    /**
     * Uses plain http, like the store and share links, while the cloud API endpoints above use
     * https.
     */
    public static final String URL_GET_BEIJING_TIME = "http://update.example/iot_api/get_iot_time.php";

    public static final String DEF_AP_PASSWORD = "12345678";
    /**
     * Fallback version text that is not in dotted numeric form like VER_1_3_9, so any code that
     * parses versions needs a case for it.
     */
    public static final String DEF_DEV_VER = "Unknown";

    /**
     * Chip names are plain strings: CHIP_W600 is upper-case while the other two are lower-case,
     * and String.equals is case-sensitive.
     */
    public static final String CHIP_ESP8266 = "esp8266";
    public static final String CHIP_RTL8710 = "rtl8710";
    public static final String CHIP_W600 = "W600";

    /**
     * Every KEY_ string in this class has a distinct value, so values saved under different keys
     * in one store never overwrite each other.
     */
    public static final String KEY_USER = "keyUser";
    public static final String KEY_UID = "keyUid";
    public static final String KEY_TOKEN = "keyToken";
    public static final String KEY_SCENE = "keyScene";
    public static final String KEY_PASSWORD = "keyPassword";
    public static final String KEY_USER_PROFILE = "keyUserProfile";
    public static final String KEY_USER_DATA = "keyUserData";
    public static final String KEY_USER_DATA_BACKUP = "keyUserDataBackup";
    public static final String KEY_MYLIGHT = "keyMyLight";
    public static final String KEY_MYLIGHT_INTENT = "keyMyLight_intent";
    /**
     * This key starts with a capital K and an underscore, unlike keyMyLight above, so lookups must
     * go through the constant rather than a retyped string.
     */
    public static final String KEY_MYLIGHT_INDEX = "Key_myLight_index";
    public static final String KEY_BT_TYPE = "Key_bt_type";
    public static final String KEY_WARM_COLOR_DB = "keyWarmColorDB";
    public static final String KEY_COLOR_DB = "keyColorDB";

    public static final String KEY_OPEN_ID = "keyOpenId";

    //存储BT设备
    public static final String KEY_CHILD_NAME = "bt_child_name";
    public static final String KEY_CHILD_ID = "bt_child_id";
    public static final String KEY_GROUP_NAME = "bt_group_name";
    public static final String KEY_GROUP_ID = "bt_group_id";

    //存储color参数
    public static final String KEY_COLOR_RED = "color_red";
    public static final String KEY_COLOR_GREEN = "color_green";
    public static final String KEY_COLOR_BLUE = "color_blue";
    public static final String KEY_COLOR_TEMP = "color_temperature";
    public static final String KEY_COLOR_BRIGHT = "color_brightness";
    public static final String KEY_COLOR_INDEX = "color_index";
    public static final String KEY_COLOR_FREQ = "color_freq";
    public static final String KEY_COLOR_LOOP = "color_loop";

    public static final String KEY_HOST_NAME = "host_name";
    public static final String KEY_HOST_ID = "host_id";
    public static final String KEY_HOST_IP = "host_ip";
    public static final String KEY_HOST_PORT = "host_port";
    public static final String KEY_HOST_MAC = "host_mac";

    public static final String KEY_OTP_TYPE = "Key_otp_type";

    public static final String OTP_COLOR_TEMP_SWITCH = "otp_color_temp_switch";

    /**
     * OTP_ON, OTP_OFF and OTP_MIX are three distinct strings, so a switch over them has exactly
     * three named cases.
     */
    public static final String OTP_ON = "otp_on";
    public static final String OTP_OFF = "otp_off";
    public static final String OTP_MIX = "otp_mix";

    public static final String OTP_LUM = "otp_lum";
    public static final String OTP_TEMP = "otp_temp";

    /**
     * Lower and upper bounds are separate keys for luminance and temperature; nothing here makes
     * lower stay at or below upper, so a reader of the pair has to check it.
     */
    public static final String OTP_LUM_LOWER = "otp_lum_lower";
    public static final String OTP_LUM_UPPER = "otp_lum_upper";
    public static final String OTP_TEMP_LOWER = "otp_temp_lower";
    public static final String OTP_TEMP_UPPER = "otp_temp_upper";


    // 灯光参数KEY
    public static final String KEY_LIGHT_ID = "light_id";
    public static final String KEY_LIGHT_TYPE = "light_type";
    public static final String KEY_LIGHT_NAME = "light_name";
    public static final String KEY_LIGHT_MODE = "light_mode";
    public static final String KEY_LIGHT_SPEED = "light_speed";
    public static final String KEY_LIGHT_REPEAT = "light_repeat";
    public static final String KEY_LIGHT_COLORS = "light_colors";
    public static final String KEY_LIGHT_USER = "light_user";

    /**
     * Fixed device-side socket address and port, both compile-time constants; lanIp can supply a
     * different address at run time without touching this field.
     */
    public static final String DEV_SOCKET_IP = "192.168.4.1";
    public static final int DEV_SOCKET_PORT = 5555;
    public static final String UDP_BROADCAST_IP = "255.255.255.255";
    /** The one LAN address setting: unset, the address given is used; runs and tests set -Ddohome.lan.ip=127.0.0.1. */
    public static String lanIp(String ip) { return System.getProperty("dohome.lan.ip", ip); }
    /**
     * Three UDP ports spaced by two (6091, 6093, 6095), all distinct from DEV_SOCKET_PORT 5555, so
     * a socket bound to one never receives traffic sent to another.
     */
    public static final int UDP_PORT = 6091;
    public static final int OTA_SEND_PORT = 6093;
    public static final int DEV_BROADCAST_PORT = 6095;
    /**
     * 240 is below 255, so this size fits in one unsigned byte.
     */
    public static final int PAYLOAD_SIZE = 240;
    public static final String DBG_TAG = "DOHOME_DBG";
    /**
     * Plain-text ping ending in CR LF, the same terminator as the JSON commands further down, so a
     * line-based reader sees each as exactly one line.
     */
    public static final String UDP_CMD_PING = "cmd=ping\r\n";

    /**
     * Several fragments are contained in longer ones, such as _HOMEKIT inside _HOMEKIT_WOL and
     * _STRIPE inside _STRIPE-WS2812, so a contains test for the shorter one also matches the
     * longer; test the longer fragment first.
     */
    public static final String DOIT_ID = "_DOIT";
    public static final String HOMEKIT_ID = "_HOMEKIT";
    public static final String HOMEKIT_WOL_ID = "_HOMEKIT_WOL";
    public static final String DEV_TYPE_STRIPE = "_STRIPE";
    public static final String DEV_TYPE_STRIPE_COLORFUL = "_STRIPE-WS2812";           // 彩灯
    public static final String DEV_TYPE_BULB = "_LED";
    public static final String DEV_TYPE_SWITCH = "_SWITCH";

    public static final String DEV_TYPE_ROBOT = "_DT-ROBOT";

    public static final String DEV_TYPE_DT_PLUG = "_DT-PLUG";                       // 插座
    public static final String DEV_TYPE_TANK = "_TANK";
    public static final String DEV_TYPE_FAN = "_FAN";
    public static final String DEV_TYPE_WIND = "_WIND";
    public static final String DEV_TYPE_BALL = "_BALL";
    public static final String DEV_TYPE_ASPED = "_ASPED";
    public static final String DEV_TYPE_RECEPTACLE = "_RECPTC";


    public static final String DEV_TYPE_DT_RGB = "_DT-RGB";
    public static final String DEV_TYPE_DT_YRGB = "_DT-YRGB";
    /**
     * The trailing underscore keeps _DT-WY_ from being found inside _DT-WYRGB, which a bare _DT-WY
     * would be.
     */
    public static final String DEV_TYPE_DT_WY = "_DT-WY_";
    public static final String DEV_TYPE_DT_WRGB = "_DT-WRGB";
    public static final String DEV_TYPE_DT_WYRGB = "_DT-WYRGB";

    // 带蓝牙模块的设备类型
    public static final String DEV_TYPE_BT_STRIP_KEY            = "_DT-BT-STRIP";
    public static final String DEV_TYPE_BT_COLOR_KEY            = "_DT-BT-WYRGB";
    /**
     * _DT-BT-WY is contained in _DT-BT-WYRGB, so a contains check for the warm key also matches
     * the color key unless the color key is tested first.
     */
    public static final String DEV_TYPE_BT_WARM_KEY             = "_DT-BT-WY";

    // OTP设备类型
    public static final String DEV_TYPE_OTP_WARM                = "_DT-OTP-WY";
    /**
     * _DT-OTP-WY above is likewise contained in _DT-OTP-WYRGB, so the same test order applies.
     */
    public static final String DEV_TYPE_OTP_COLOR               = "_DT-OTP-WYRGB";
    public static final String DEV_TYPE_OTP_STRIP               = "_DT-OTP-STRIP";

    /**
     * Starts with a hyphen rather than the underscore used by the type fragments, and appears
     * inside none of them.
     */
    public static final String DEV_EXTER_MIC_KEY                = "-MIC";           // 外部MIC key


    public static final int DEV_TYPE_WIFI = 0;
    public static final int DEV_TYPE_RF = 1;
    public static final int DEV_TYPE_BT = 2;
    public static final int DEV_TYPE_OTHER = 3;

    /**
     * Dividing a sub-type code by 100 gives its transport code (101 / 100 = 1 = DEV_TYPE_RF, 203 /
     * 100 = 2 = DEV_TYPE_BT), and the last digit is the same kind on both transports: 1 color, 2
     * warm, 3 strip. Declaration order here is not value order.
     */
    public static final int DEV_TYPE_RF_COLOR = 101;
    public static final int DEV_TYPE_RF_STRIP = 103;
    public static final int DEV_TYPE_RF_WARM = 102;
    public static final int DEV_TYPE_BT_COLOR = 201;
    public static final int DEV_TYPE_BT_WARM = 202;
    public static final int DEV_TYPE_BT_STRIP = 203;

    /**
     * Category codes run from 0x2030 (8240) for ALL through 0x2035 (8245), with UNKNOW at 0x2039
     * (8249), so they never collide with the 0 to 3 or 101 to 203 device-type codes.
     */
    public static final int CATAGERY_LIGHT                      = 0x2031;
    public static final int CATAGERY_PLUG                       = 0x2032;
    public static final int CATAGERY_FAN                        = 0x2033;
    public static final int CATAGERY_OTP                        = 0x2034;
    public static final int CATAGERY_STRIP_NEW                  = 0x2035;
    public static final int CATAGERY_ALL                        = 0x2030;
    public static final int CATAGERY_UNKNOW                     = 0x2039;


    /**
     * _STRIPE-RGB is contained in _STRIPE-RGB-IR, and every LED_TYPE string contains
     * DEV_TYPE_STRIPE, so matching with contains must try the longest string first.
     */
    public static final String LED_TYPE_RGB = "_STRIPE-RGB";
    public static final String LED_TYPE_RGB_ = "_STRIPE-RGB-IR";
    public static final String LED_TYPE_WRGB = "_STRIPE-WRGB";
    public static final String LED_TYPE_YRGB = "_STRIPE-YRGB";
    public static final String LED_TYPE_WYRGB = "_STRIPE-WYRGB";

    public static final String FW_NAME1 = "u1.bin";
    public static final String FW_NAME2 = "u2.bin";

    /**
     * Styles start at 1, so 0 is not one of these values.
     */
    public static final int DEV_DISPLAY_STYLE_LIST = 1;
    public static final int DEV_DISPLAY_STYLE_GRID = 2;

    public static final String CUR_PLAY_INDEX = "index";
    // 最近音乐地址
    public static final String LOCAL_TRACK_ARRAY = "tracks";

    public static final String SCENE_ATTR_DAY_MODE = "sceneDayMode";
    public static final String SCENE_ATTR_NIGHT_MODE = "sceneNightMode";
    public static final String SCENE_ATTR_CUSTOM_MODE = "sceneCustomMode";
    public static final String SCENE_ATTR_ENTERTAINMENT = "sceneEntertainment";

    // 拖拽视图相关参数
    public static long PERSET_DRAWER_TIME = 300;
    /**
     * The drawer fields are static but not final, so any code can reassign them and every later
     * reader sees the new value; unlike the final constants they are read at run time, not
     * inlined.
     */
    public static int PERSET_DRAWER_LENGTH = 240;
    public static int PERSET_DRAWER_HEIGHT = 150;
    public static int PERSET_DRAWER_LENGTH_LENGNUAN = 150;
    public static int PERSET_DRAWER_HEIGHT_LENGNUAN = 50;

    public static final String KEY_TEST_DEVICE_ID = "key_test_device_id";
    public static final String KEY_TIMER_BEAN = "key_timer_bean";

    /**
     * Canned cmd 6 payloads set five channels r, g, b, w and m to values from 0 to 5000, the
     * MAX_COLOR_VALUE; for example READ_3 sends r 5000, g 5000 and b 3000. NIGHT_3 and NIGHT_4
     * hold identical text, as do RELAXA_4 and READ_5.
     */
    public static final String MODE_WIFI_NIGHT_3 = "{\"cmd\":6,\"r\":5000,\"g\":2500,\"b\":500,\"w\":0,\"m\":0}\r\n";
    public static final String MODE_WIFI_NIGHT_4 = "{\"cmd\":6,\"r\":5000,\"g\":2500,\"b\":500,\"w\":0,\"m\":0}\r\n";
    public static final String MODE_WIFI_NIGHT_5 = "{\"cmd\":6,\"r\":0,\"g\":0,\"b\":0,\"w\":500,\"m\":0}\r\n";         // 暖
    public static final String MODE_WIFI_NIGHT_6 = "{\"cmd\":6,\"r\":0,\"g\":0,\"b\":0,\"w\":0,\"m\":500}\r\n";         // 自然
    /**
     * cmd 7 carries index 25 and freq 30 instead of channel values.
     */
    public static final String MODE_WIFI_COLORFUL = "{\"cmd\":7,\"index\":25,\"freq\":30}\r\n";
    public static final String MODE_WIFI_RELAXA_3 = "{\"cmd\":6,\"r\":5000,\"g\":3750,\"b\":1750,\"w\":0,\"m\":0}\r\n";
    public static final String MODE_WIFI_RELAXA_4 = "{\"cmd\":6,\"r\":0,\"g\":0,\"b\":0,\"w\":2500,\"m\":2500}\r\n";
    public static final String MODE_WIFI_RELAXA_5 = "{\"cmd\":6,\"r\":0,\"g\":0,\"b\":0,\"w\":1250,\"m\":1250}\r\n";
    public static final String MODE_WIFI_READ_3 = "{\"cmd\":6,\"r\":5000,\"g\":5000,\"b\":3000,\"w\":0,\"m\":0}\r\n";
    public static final String MODE_WIFI_READ_4 = "{\"cmd\":6,\"r\":0,\"g\":0,\"b\":0,\"w\":5000,\"m\":5000}\r\n";
    public static final String MODE_WIFI_READ_5 = "{\"cmd\":6,\"r\":0,\"g\":0,\"b\":0,\"w\":2500,\"m\":2500}\r\n";

    /**
     * These two add an on field: 1 with w at 2500 for on, and 0 with every channel at 0 for off.
     */
    public static final String TURN_ON_LIGHT = "{\"cmd\":6,\"r\":0,\"g\":0,\"b\":0,\"w\":2500,\"m\":0,\"on\":1}\r\n";     // 开灯
    public static final String TURN_OFF_LIGHT = "{\"cmd\":6,\"r\":0,\"g\":0,\"b\":0,\"w\":0,\"m\":0,\"on\":0}\r\n";        // 关灯

    /**
     * Mode codes are consecutive from 0x40 (64) to 0x47 (71), so a mode's offset from MODE_MIC is
     * 0 to 7; MODE_NIGHT 0x46 minus 0x40 gives 6.
     */
    public static final int MODE_MIC = 0x40;            // 声光模式
    public static final int MODE_MUSIC = 0x41;          // 音乐模式
    public static final int MODE_SHARK = 0x42;          // 摇一摇模式
    public static final int MODE_CUSTOM = 0x43;         // 随心订制模式
    public static final int MODE_RELAXA = 0x44;         // 放松模式
    public static final int MODE_COLORFUL = 0x45;       // 动感模式
    public static final int MODE_NIGHT = 0x46;          // 晚安模式
    public static final int MODE_READ = 0x47;           // 阅读模式

    /**
     * Values 122 and 111 differ, so a returned result can be matched to the request that made it.
     */
    public static final int OTP_REQ_FOR_MUSIC = 122;    // OTP动感模式请求码
    public static final int WIFI_REQ_FOR_MUSIC = 111;    // wifi 动感模式请求码

    public static final int[] PIN_ORDER = {
    };

    // 彩灯模式集合
    public static final int[] STRIP_COLORFUL_EFFECT = {
            R.string.colorful_mode_2,
            R.string.colorful_mode_3,
            R.string.colorful_mode_4,
            R.string.colorful_mode_5,
            R.string.colorful_mode_6,
            R.string.colorful_mode_7,
            R.string.colorful_mode_8,
            R.string.colorful_mode_9,
            R.string.colorful_mode_10,
            R.string.colorful_mode_11,
            R.string.colorful_mode_12,
            R.string.colorful_mode_13,
            R.string.colorful_mode_14,
            R.string.colorful_mode_15,
            R.string.colorful_mode_16,
            R.string.colorful_mode_17,
    };

    // RGB彩光灯模式集合
    public static final int[] PRESET_EFFECT_ID = {
            R.string.colorful_jump,
            R.string.red_gradual,
            R.string.green_gradual,
            R.string.blue_gradual,
            R.string.yellow_gradual,
            R.string.cyan_gradual,
            R.string.purple_gradual,
            R.string.white_gradual,
            R.string.red_strobe,
            R.string.green_strobe,
            R.string.blue_strobe,
            R.string.yellow_strobe,
            R.string.red_green_gradual,
            R.string.red_blue_gradual,
            R.string.green_blue_gradual,
            R.string.red_green_jump,
            R.string.red_blue_jump,
            R.string.green_blue_jump,
            R.string.red_green_strobe,
            R.string.red_blue_strobe,
            R.string.green_blue_strobe,
            R.string.colorful_gradual,
            R.string.colorful_strobe,
            R.string.white_strobe,
    };
    // 跟RGB彩光灯模式顺序，排列的预设模式的图标
    public static final int[] PRESET_EFFECT_ICON_ID = {
            R.drawable.eff_seven_color,
            R.drawable.eff_red_fading,
            R.drawable.eff_green_fading,
            R.drawable.eff_blue_fading,
            R.drawable.eff_yellow_fading,
            R.drawable.eff_cyan_fading,
            R.drawable.eff_purple_fading,
            R.drawable.eff_white_fading,
            R.drawable.eff_red_blink,
            R.drawable.eff_green_blink,
            R.drawable.eff_blue_blink,
            R.drawable.eff_yellow_blink,
            R.drawable.eff_red_green_fading,
            R.drawable.eff_red_blue_fading,
            R.drawable.eff_blue_green_fading,
            R.drawable.eff_green_red_gradient,
            R.drawable.eff_blue_red_gradient,
            R.drawable.eff_green_blue_gradient,
            R.drawable.eff_red_green_blink,
            R.drawable.eff_blue_red_blink,
            R.drawable.eff_green_blue_blink,
            R.drawable.eff_seven_color,
            R.drawable.eff_seven_color,
            R.drawable.eff_white_blink,
    };

    // 颜色集合
    public static final int[] COLOR = {0xffff0000, 0xffff00ff, 0xff0000ff, 0xff00ffff, 0xff00ff00, 0xffffff00};

    /**
     * Server codes 0x06, 0x07, 0x08 and 0x0a and client codes 0x02 and 0x09 share no value, so a
     * received byte matches at most one of the six names. All are below 0x80, so they stay
     * positive as Java bytes.
     */
    public static final byte SRV_RESP_SLOT = 0x06;
    public static final byte SRV_RESP_STARTED = 0x07;
    public static final byte SRV_REQ_NEXT_PKG = 0x08;
    public static final byte SRV_RESP_LAST_PKG = 0x0a;

    public static final byte CLI_SEND_NEXT_PKG = 0x02;
    public static final byte CLI_SEND_LAST_PKG = 0x09;

    // 最大色值
    public static final int MAX_COLOR = 200;
    /**
     * MAX_COLOR (200) and MAX_COLOR_VALUE (5000) are separate scales; the canned JSON commands
     * above use the 0 to 5000 one.
     */
    public static final int MAX_COLOR_VALUE = 5000;

    /**
     * Per-channel warm caps, each within the 0 to 255 range of an 8-bit channel.
     */
    public static final int WARM_RED_MAX = 242;
    public static final int WARM_GREE_MAX = 176;
    public static final int WARM_BLUE_MAX = 42;

    /**
     * A final false boolean is a compile-time constant, and javac may drop code guarded by it, so
     * flipping this or IS_DBG_MODE needs callers to be rebuilt.
     */
    public static final boolean CAN_SELECT_WIFI = false;

    /**
     * Six assistant links in the same order as the first six SPEAKER_URL_TITLE entries.
     */
    public static final String[] SPEAKER_URL_OLD = {
            "https://cloud.example/echo/doc/link_alexa.html",
            "https://cloud.example/echo/doc/link_google.html",
            "https://cloud.example/echo/doc/link_tmall.php",
            "https://cloud.example/echo/doc/link_mi.html",
            "https://cloud.example/echo/doc/link_baidu.html",
            "https://cloud.example/echo/doc/link_jingdong.html"};
    /**
     * Indexes 0 to 5 hold the same six assistant pages as SPEAKER_URL_OLD, as .php pages and in
     * the same order, and index 6 reuses the index 5 address. The last of the 16 entries is a
     * String.format template whose positional specifiers take three strings and an int; a
     * non-integer for %4$d throws IllegalFormatConversionException. SPEAKER_URL_TITLE has 15
     * entries, so a loop bounded by the title array never reaches the template.
     */
    public static final String[] SPEAKER_URL = {
            "https://cloud.example/echo/doc/link_alexa.php",
            "https://cloud.example/echo/doc/link_google.php",
            "https://cloud.example/echo/doc/link_tmall_new.php",
            "https://cloud.example/echo/doc/link_mi.php",
            "https://cloud.example/echo/doc/link_baidu.php",
            "https://cloud.example/echo/doc/link_jingdong.php",
            "https://cloud.example/echo/doc/link_jingdong.php",//ifttt

            "https://support.example/",
            "https://support.example/",

            "https://cloud.example/faq/faq.php",

            "http://docs.example/docs/app/doc.html",
            "http://docs.example/docs/app/doc_en.html",

            "http://docs.example/docs/app/main_doc.html",
            "http://docs.example/docs/app/doc_en.html",
            "https://cloud.example/echo/privacy/privacy.php",
            "http://support.example/index.php?language=%1$s&device_type=%2$s&verion=%3$s&type=%4$d"
    };

    /**
     * Titles follow the assistant order of SPEAKER_URL: alexa, google, tmall, mi, baidu and
     * jingdong, then ifttt at index 6; direction_for_use_otp fills four slots in a row.
     */
    public static final int[] SPEAKER_URL_TITLE = {
            R.string.alexa, R.string.google_assistance, R.string.tmall, R.string.mi, R.string.baidu, R.string.jingdong, R.string.ifttt,
            R.string.direction_for_use, R.string.trouble_shooting, R.string.set_routing_from_network,
            R.string.direction_for_use_otp, R.string.direction_for_use_otp, R.string.direction_for_use_otp, R.string.direction_for_use_otp,
            R.string.privacy
    };

    // 背景资源和名称
    public static final int[] ResId_BgIcon = {
            R.drawable.app_default_bg, R.drawable.device_bg, R.drawable.scene_detail_bg
    };
    /**
     * Timer caps are 1, 6 and 2, and each is separate from DELAY_TIMER (4) further down.
     */
    public static final int MAX_DELAY_TIMERS_NUM = 0x01;             // 最大定时器数量 定时点亮
    public static final int MAX_TIMERS_NUM = 0x06;                   // 最大定时器数量 普通设备
    public static final int MAX_TIMERS_NUM_FOR_HOMEKIT = 0x02;       // HomeKit 设备定时器个数
    /**
     * Three background names in the same order as the three ResId_BgIcon drawables, so index i
     * names icon i.
     */
    public static final int[] ResId_BgName = {
            R.string.bg_name_none, R.string.bg_name_wenxin, R.string.bg_name_qianse
    };

    // 每个设备类型对应的数量
    public static final int WIFI_DEVICE_TYPE_NUM = 0x05;
    /**
     * Counts are written in hex but are small numbers: 0x05 is 5 and 0x000 is 0, so a list built
     * from a zero count is empty.
     */
    public static final int BLUETOOTH_DEVICE_TYPE_NUM = 0x02;
    public static final int BLE_LIGHT_TYPE_NUM = 0x01;
    public static final int OTHER_DEVICE_TYPE_NUM = 0x00;
    public static final int BLE_PLUG_TYPE_NUM              = 0x000;
    public static final int LIGHT_TYPE_NUM                 = 0x004;
    public static final int PLUG_TYPE_NUM                  = 0x002;
    public static final int FAN_TYPE_NUM                   = 0x002;
    public static final int ROBOT_TYPE_NUM                 = 0x002;
    public static final int CAMERA_TYPE_NUM                = 0x002;

    public static final String[] FAQ_ITEM_URL = {
            "http://cloud.example/document/help.html",         // 使用指导
            "http://cloud.example/document/faq.html",          // 故障排除
            "http://cloud.example/document/others.html",       // 讨论帖
    };

    public static final int DELAY_TIMER = 0x04;

    //opt play module
    public static final int PLAYER_STATE_IDEL = -1;
    /**
     * Player states are not in value order: STOP is 2 and COMPLETE is 3. The STATE_ set below
     * numbers differently, with 2 as PAUSE and 3 as STOP, so the two sets must not be mixed.
     */
    public static final int PLAYER_STATE_PAUSE = 0;
    public static final int PLAYER_STATE_PLAYING = 1;
    public static final int PLAYER_STATE_COMPLETE = 3;
    public static final int PLAYER_STATE_STOP = 2;

    /**
     * ERROR (99) and PLAYER_STATE_NO_PERMISSIONS (1000) lie outside the -1 to 3 range of the
     * normal states.
     */
    public static final int PLAYER_STATE_ERROR = 99;

    //music for brige handle message
    public static final int MUSIC_LOAD_DOWN_LOAD = 0x0A;
    /**
     * In decimal these message codes are 10, 5 and 30.
     */
    public static final int MUSIC_LOAD_MIN = 0x05;
    public static final int MUSIC_LOAD_ALL_SDCARD = 0x1E;

    /**
     * Idle to stop numbered 0 to 3 in order, unlike the player states above.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_PLAYING = 1;
    public static final int STATE_PAUSE = 2;
    public static final int STATE_STOP = 3;
    public static final int PLAYER_STATE_NO_PERMISSIONS = 1000;

    //function model message
    public static final int MUSIC_RES_STATE_OK = 0x64;

    /**
     * 0x7e is 126, positive as a Java byte, so a byte read from a stream compares equal to it with
     * no sign handling.
     */
    public static final byte PKG_TAIL = 0x7e;


    //slot num
    public static final int SLOT1 = 1;
    public static final int SLOT2 = 2;

    /**
     * Transport choices: RANDOM 0, BOTH 1, TCP 2, UDP 3; declaration order is not value order.
     */
    public static final int BOTH_TCP_UDP = 1;
    public static final int RANDOM_TCP_UDP = 0;
    public static final int TCP_ONLY = 2;
    public static final int UDP_ONLY = 3;
    public static final int MAX_UDP_SCAN_COUNT = 1;

}
