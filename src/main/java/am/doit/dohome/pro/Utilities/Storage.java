/*
 * Static helpers over several named SharedPreferences files: "keyUser" for the user record, its
 * backup and the profile; "keyColorDB" and "keyWarmColorDB" for colour presets under caller-given
 * keys; and "keyScene" for scene JSON keyed by uid. User records are JSON objects with four
 * fields, which getUser and getUserBackup read back. sceneBeanArrayToString builds the scene
 * format that SceneManager parses: an object with the uid as its only key and an array of scenes
 * as its value. The colour and scene getters seed defaults and save them on the first read.
 */
package am.doit.dohome.pro.Utilities;

import am.doit.dohome.pro.Bean.SceneBean;
import am.doit.dohome.pro.Bean.UserBean;
import am.doit.dohome.pro.Bean.UserColorBean;
import am.doit.dohome.pro.R;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Storage {
    /**
     * A null context is ignored; the write is committed synchronously.
     */
    public static void putData(Context context, String prefName, String dbKey, String dbValue) {
        if (context == null) {
            return;
        }

        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString(dbKey, dbValue);

        editor.commit();
    }

    /**
     * Returns null when the context is null or the key is absent, which callers treat as "nothing
     * stored".
     */
    public static String getData(Context context, String prefName, String dbKey) {
        if (context == null) {
            return null;
        }

        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        if (sp == null) {
            return null;
        }

        String dbValue = sp.getString(dbKey, null);

        return dbValue;
    }

    /**
     * Clears the whole named file, not a single key.
     */
    public static void removeData(Context context, String prefName) {
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        sp.edit().clear().commit();
    }

    public static void removeDataByKey(Context context, String prefName, String dbKey) {
        if (context == null) {
            return;
        }

        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.remove(dbKey);

        editor.commit();
    }

    /**
     * A null JSON string skips the write, so the previous record stays.
     */
    public static void putUser(Context context, UserBean userBean) {
        String str = userBean.getJsonString();
        if (str != null) {
            Storage.putData(context, "keyUser", "keyUserData", str);
        }
    }

    public static void putUserBackup(Context context, UserBean userBean) {
        String str = userBean.getJsonString();
        if (str != null) {
            Storage.putData(context, "keyUser", "keyUserDataBackup", str);
        }
    }

    /**
     * Returns null when nothing is stored or when any of the four keys is missing, because
     * getString throws and the exception is caught.
     */
    public static UserBean getUser(Context context) {
        String str = Storage.getData(context, "keyUser", "keyUserData");
        if (str == null) {
            return null;
        }

        try {
            JSONObject json = new JSONObject(str);
            String uid = json.getString("keyUid");
            String password = json.getString("keyPassword");
            String openId = json.getString("keyOpenId");
            String token = json.getString("keyToken");

            UserBean userBean = new UserBean(uid, password, openId, token);

            return userBean;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same format as getUser, read from the separate backup key.
     */
    public static UserBean getUserBackup(Context context) {
        String str = Storage.getData(context, "keyUser", "keyUserDataBackup");
        if (str == null) {
            return null;
        }

        try {
            JSONObject json = new JSONObject(str);
            String uid = json.getString("keyUid");
            String password = json.getString("keyPassword");
            String openId = json.getString("keyOpenId");
            String token = json.getString("keyToken");

            UserBean userBean = new UserBean(uid, password, openId, token);

            return userBean;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Null input is ignored, so an existing profile is never cleared through this method.
     */
    public static void putUserProfile(Context context, String userInfo) {
        if (context == null || userInfo == null) {
            return;
        }

        Storage.putData(context, "keyUser", "keyUserProfile", userInfo);
    }

    public static String getUserProfile(Context context) {
        String str = Storage.getData(context, "keyUser", "keyUserProfile");
        return str;
    }

    public static void putUserColors(Context context, ArrayList<UserColorBean> colorBeanList, String key) {
        Gson gson = new Gson();

        String str = gson.toJson(colorBeanList);
        if (str == null) {
            return;
        }

        Storage.putData(context, "keyColorDB", key, str);
    }

    /**
     * When nothing is stored under this key, four fixed presets are built, saved and returned, so
     * later reads get the stored array instead.
     */
    public static ArrayList<UserColorBean> getUserColors(Context context, String key) {
        String str = Storage.getData(context, "keyColorDB", key);

        ArrayList<UserColorBean> colorBeanList = new ArrayList<UserColorBean>();

        if (str == null) {
            colorBeanList.add(new UserColorBean(255, 0, 0, 100, 50));
            colorBeanList.add(new UserColorBean(0, 255, 0, 100, 50));
            colorBeanList.add(new UserColorBean(0, 0, 255, 100, 50));
            colorBeanList.add(new UserColorBean(255, 255, 0, 100, 50));

            putUserColors(context, colorBeanList, key);
            return colorBeanList;
        }

        Gson gson = new Gson();
        // Gson rebuilds the stored array, and it is copied into a new list in the stored order.
        UserColorBean[] beanAry = gson.fromJson(str, UserColorBean[].class);
        for (int i = 0; i < beanAry.length; i++) {
            colorBeanList.add(beanAry[i]);
        }

        return colorBeanList;
    }

    public static void putUserWarmColors(Context context, ArrayList<UserColorBean> colorBeanList, String key) {
        Gson gson = new Gson();

        String str = gson.toJson(colorBeanList);
        if (str == null) {
            return;
        }

        Storage.putData(context, "keyWarmColorDB", key, str);
    }

    /**
     * Works like getUserColors but uses the warm-colour file and its own four presets.
     */
    public static ArrayList<UserColorBean> getUserWarmColors(Context context, String key) {
        String str = Storage.getData(context, "keyWarmColorDB", key);

        ArrayList<UserColorBean> colorBeanList = new ArrayList<UserColorBean>();

        if (str == null) {
            colorBeanList.add(new UserColorBean(242, 176, 42, 100, 0));
            colorBeanList.add(new UserColorBean(249, 190, 90, 100, 35));
            colorBeanList.add(new UserColorBean(252, 200, 128, 100, 70));
            colorBeanList.add(new UserColorBean(255, 220, 190, 100, 100));

            putUserWarmColors(context, colorBeanList, key);
            return colorBeanList;
        }

        Gson gson = new Gson();
        UserColorBean[] beanAry = gson.fromJson(str, UserColorBean[].class);
        for (int i = 0; i < beanAry.length; i++) {
            colorBeanList.add(beanAry[i]);
        }

        return colorBeanList;
    }

    /**
     * Scene JSON is stored under the user's uid, so each user has a separate entry; null data is
     * ignored.
     */
    public static void putSceneData(Context context, String sceneData, UserBean userBean) {
        if (sceneData == null) {
            return;
        }

        Storage.putData(context, "keyScene", userBean.getUid(), sceneData);
    }

    /**
     * With nothing stored, it builds four default scenes with localized names and consecutive ids:
     * if Utils.genSceneId gives n, they get n, n+1, n+2 and n+3. It saves them before returning,
     * so the defaults are created only once per uid.
     */
    public static String getSceneData(Context context, UserBean userBean) {
        String str = Storage.getData(context, "keyScene", userBean.getUid());

        if (str != null) {
            return str;
        }

        ArrayList<SceneBean> sceneBeanList = new ArrayList<SceneBean>();

        int sceneId = Utils.genSceneId();
        SceneBean sceneBean = new SceneBean(sceneId, context.getString(R.string.good_morning1), "sceneDayMode");
        sceneBeanList.add(sceneBean);
        sceneBean = new SceneBean(++sceneId, context.getString(R.string.good_evening), "sceneNightMode");
        sceneBeanList.add(sceneBean);
        sceneBean = new SceneBean(++sceneId, context.getString(R.string.go_out), "sceneEntertainment");
        sceneBeanList.add(sceneBean);
        sceneBean = new SceneBean(++sceneId, context.getString(R.string.custom_mode), "sceneCustomMode");
        sceneBeanList.add(sceneBean);

        str = sceneBeanArrayToString(sceneBeanList, userBean);

        putSceneData(context, str, userBean);

        return str;
    }

    /**
     * Does nothing when no user is stored.
     */
    public static void saveSceneData(Context context, ArrayList<SceneBean> sceneBeanList) {
        UserBean userBean = Storage.getUser(context);
        if (userBean == null) {
            return;
        }

        String str = sceneBeanArrayToString(sceneBeanList, userBean);

        putSceneData(context, str, userBean);
    }

    /**
     * Produces {"<uid>":[{"sceneId":…,"sceneName":…,"sceneAttr":…,"devices":"…"}]}, where
     * "devices" is a string that getSceneList parses a second time. An empty list gives
     * {"<uid>":[]}. Any exception, including a null user, returns null, and putSceneData then
     * writes nothing.
     */
    public static String sceneBeanArrayToString(ArrayList<SceneBean> sceneBeanList, UserBean userBean) {
        String str = null;

        try {
            JSONObject sceneJson = new JSONObject();
            JSONArray sceneJsonAry = new JSONArray();

            for (SceneBean sceneBean : sceneBeanList) {
                JSONObject singleSceneJson = new JSONObject();
                singleSceneJson.put("sceneId", sceneBean.getSceneId());
                singleSceneJson.put("sceneName", sceneBean.getSceneName());
                singleSceneJson.put("sceneAttr", sceneBean.getSceneAttr());

                // The device list is stored as a string value, not as a nested array.
                singleSceneJson.put("devices", sceneBean.getSceneDeviceBeanStr());

                sceneJsonAry.put(singleSceneJson);
            }

            sceneJson.put(userBean.getUid(), sceneJsonAry);

            str = sceneJson.toString();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return str;
    }
}
