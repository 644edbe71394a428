/*
 * Keeps the signed-in user's scenes in one static in-memory list, filled from the per-user JSON
 * that Storage holds and written back through syncData after each edit. getSceneList parses
 * storage only while shouldReload is set, and every mutator sets it again, so the next read clears
 * the same list and refills it with new SceneBean objects. Each stored device entry is read with
 * Gson and paired with the live BaseDevice that DeviceManager returns for its device id. The query
 * helpers build candidate lists by comparing DeviceManager's device list with a scene's devices by
 * device id.
 */
package am.doit.dohome.pro.Utilities;

import am.doit.dohome.pro.Bean.SceneBean;
import am.doit.dohome.pro.Bean.SceneDeviceBean;
import am.doit.dohome.pro.Bean.UserBean;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.Device.SceneDevice;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SceneManager {
    private static SceneManager instance;

    /**
     * getSceneList always returns this same ArrayList instance, so callers share it, and a reload
     * clears and refills it under them.
     */
    private static ArrayList<SceneBean> sceneList = new ArrayList<>();

    /**
     * Starts true, so the first getSceneList call parses storage.
     */
    private boolean shouldReload = true;

    /**
     * Creates the singleton lazily under the class lock.
     */
    public static synchronized SceneManager shareInstance() {
        if (instance == null) {
            instance = new SceneManager();
        }
        return instance;
    }

    public void setShouldReload(boolean sr) {
        this.shouldReload = sr;
    }

    public ArrayList<SceneBean> getSceneListWithReload(Context context) {
        shouldReload = true;
        return getSceneList(context);
    }

    public ArrayList<SceneBean> getSceneList(Context context) {
        // Cached path: the list is returned as it is until a mutator or getSceneListWithReload
        // sets the flag again.
        if (shouldReload == false) {
            return sceneList;
        }

        // The flag is cleared before loading, so a missing user or a parse error is not retried
        // until something sets the flag again.
        shouldReload = false;

        UserBean userBean = Storage.getUser(context);
        if (userBean == null) {
            return sceneList;
        }

        // getSceneData seeds and saves four default scenes when nothing is stored for this uid, so
        // a first run still yields scenes here.
        String sceneDataStr = Storage.getSceneData(context, userBean);
        sceneList.clear();
        try {
            Gson gson = new Gson();
            JSONObject jsonObject = new JSONObject(sceneDataStr);
            // Stored data is an object whose single key is the uid; getJSONArray throws when that
            // key is absent, which the catch below turns into an empty list.
            JSONArray sceneListJson = jsonObject.getJSONArray(userBean.getUid());
            if (sceneListJson != null) {
                for (int i = 0; i < sceneListJson.length(); i++) {
                    JSONObject sceneJson = sceneListJson.getJSONObject(i);

                    SceneBean sceneBean = new SceneBean();
                    sceneBean.setSceneId(sceneJson.getInt("sceneId"));
                    sceneBean.setSceneName(sceneJson.getString("sceneName"));
                    sceneBean.setSceneAttr(sceneJson.getString("sceneAttr"));

                    // Each scene's devices are saved as a JSON string rather than a nested array,
                    // so they are parsed a second time here.
                    String devicess = sceneJson.getString("devices");

                    JSONArray devicess001 = null;
                    if (devicess != null) {
                        devicess001 = new JSONArray(devicess);
                    }

                    if (devicess001 != null) {
                        for (int j = 0; j < devicess001.length(); j++) {
                            SceneDeviceBean sceneDeviceBean = gson.fromJson(devicess001.get(j).toString(), SceneDeviceBean.class);

                            // The stored bean is kept next to whatever the lookup by stored device
                            // id returns, so the scene's saved settings stay with the entry.
                            BaseDevice baseDevice = DeviceManager.shareInstance().getDeviceById(sceneDeviceBean.getDevId());

                            SceneDevice sceneDevice = new SceneDevice();
                            sceneDevice.setDevice(baseDevice);
                            sceneDevice.setDeviceBean(sceneDeviceBean);

                            sceneBean.getDevices().add(sceneDevice);
                        }
                    }


                    sceneList.add(sceneBean);
                }
            }

        } catch (Exception e) {
            // Any parse error stops the loop; scenes already added stay in the list, and later
            // ones are lost until the next reload.
            e.printStackTrace();
        }

        return sceneList;
    }

    /**
     * Linear search by scene-device id; TextUtils.equals treats two nulls as equal. Returns the
     * first match, or null.
     */
    public SceneDevice getSceneDeviceById(SceneBean sceneBean, String scdId) {
        for (SceneDevice sceneDevice : sceneBean.getDevices()) {
            if (TextUtils.equals(scdId, sceneDevice.getSceneDeviceId())) {
                return sceneDevice;
            }
        }

        return null;
    }

    /**
     * Writes the whole in-memory list under the current user; with no stored user,
     * sceneBeanArrayToString returns null and putSceneData then writes nothing.
     */
    public void syncData(Context context) {
        UserBean userBean = Storage.getUser(context);

        String sceneListStr = Storage.sceneBeanArrayToString(sceneList, userBean);

        Storage.putSceneData(context, sceneListStr, userBean);
    }

    /**
     * Appends each given device that the scene lacks, matched by scene-device id, then persists.
     * Returns false for empty input, an unknown scene id or a null device list. Example: the scene
     * holds A and B, with B marked deleted; adding B and C appends both, because a deleted B does
     * not count as present.
     */
    public boolean addDeviceToScene(Context context, ArrayList<SceneDevice> devices, int sceneId) {
        if (devices == null || devices.size() == 0) {
            return false;
        }

        //reload next time
        shouldReload = true;

        boolean found = false;

        for (SceneBean sceneBean : sceneList) {
            if (sceneBean.getSceneId() == sceneId) {
                found = true;

                ArrayList<SceneDevice> srcDevices = sceneBean.getDevices();
                if (srcDevices == null) {
                    return false;
                }

                for (SceneDevice device : devices) {
                    boolean deviceExist = false;
                    for (SceneDevice d2 : srcDevices) {
                        // Null and deleted entries are skipped, so a deleted device can be added
                        // again as a new entry.
                        if (d2 != null && d2.isDeleted() == false) {
                            if (TextUtils.equals(d2.getSceneDeviceId(), device.getSceneDeviceId())) {
                                deviceExist = true;
                                break;
                            }
                        }
                    }
                    if (deviceExist == false) {
                        srcDevices.add(device);
                    }
                }

                // Only the first scene with this id is edited; genSceneId keeps new ids unique.
                break;
            }
        }

        if (found == false) {
            return false;
        }

        // Persisting here and setting shouldReload earlier make the next getSceneList rebuild from
        // what was just saved.
        syncData(context);

        return true;
    }

    /**
     * Removes the first device with the given scene-device id and persists. Returns true whenever
     * the scene exists, even if no device matched.
     */
    public boolean removeSceneDeviceById(Context context, String scdId, int sceneId) {
        //reload next time
        shouldReload = true;

        boolean found = false;
        for (SceneBean sceneBean : sceneList) {
            if (sceneBean.getSceneId() == sceneId) {
                found = true;

                ArrayList<SceneDevice> srcDevices = sceneBean.getDevices();
                if (srcDevices == null) {
                    return false;
                }

                for (SceneDevice device : srcDevices) {
                    if (TextUtils.equals(device.getSceneDeviceId(), scdId)) {
                        // The break right after remove is needed: continuing the for-each over the
                        // modified list would throw ConcurrentModificationException.
                        srcDevices.remove(device);
                        break;
                    }
                }
                break;
            }
        }

        if (!found) {
            return false;
        }

        syncData(context);

        return true;
    }

    /**
     * For each device passed in, removes the first entry in the scene with the same scene-device
     * id. Returns true whenever the scene exists, whether or not anything matched.
     */
    public boolean removeDeviceFromScene(Context context, ArrayList<SceneDevice> srcDevices, int sceneId) {
        if (srcDevices == null || srcDevices.size() == 0) {
            return false;
        }

        //reload next time
        shouldReload = true;

        boolean found = false;
        for (SceneBean sceneBean : sceneList) {
            if (sceneBean.getSceneId() == sceneId) {
                found = true;

                ArrayList<SceneDevice> devices = sceneBean.getDevices();
                if (devices == null) {
                    return false;
                }

                for (SceneDevice srcDevice : srcDevices) {
                    for (SceneDevice device : devices) {
                        if (TextUtils.equals(device.getSceneDeviceId(), srcDevice.getSceneDeviceId())) {
                            // The break ends the inner for-each immediately after the removal,
                            // which keeps the iterator from seeing the changed list.
                            devices.remove(device);
                            break;
                        }

                    }

                }

                break;
            }
        }

        if (!found) {
            return false;
        }

        syncData(context);

        return true;
    }

    /**
     * Lists DeviceManager's devices that the scene does not contain yet, each wrapped in a new
     * SceneDevice with a fresh SceneDeviceBean for its id. Scene entries with no live device take
     * no part in the comparison.
     */
    public ArrayList<SceneDevice> getDevicesCanAdd(SceneBean sceneBean) {
        ArrayList<SceneDevice> devices001 = new ArrayList<>();

        ArrayList<SceneDevice> devices = sceneBean.getDevices();

        for (BaseDevice dev : DeviceManager.shareInstance().getDeviceList()) {
            // devices of category 8244 are never offered for a scene
            if (dev.getCategory() == 8244) {
                continue;
            }

            boolean skip = false;
            for (SceneDevice sceneDevice : devices) {
                if (sceneDevice == null || sceneDevice.getDevice() == null) {
                    continue;
                }
                // There is no break, but skip only ever turns true, so a later entry cannot undo a
                // match.
                if (TextUtils.equals(dev.getDevice_id(), sceneDevice.getDevice().getDevice_id())) {
                    skip = true;
                }
            }
            if (skip == false) {
                SceneDevice dev001 = new SceneDevice();
                dev001.setDevice(dev);

                SceneDeviceBean sceneDeviceBean = new SceneDeviceBean(dev.getDevice_id());

                dev001.setDeviceBean(sceneDeviceBean);

                devices001.add(dev001);
            }
        }

        return devices001;
    }

    /**
     * Returns scene-device ids in the scene's order, only for entries that have a live device.
     */
    public ArrayList<String> getSceneDeviceIds(SceneBean sceneBean) {
        ArrayList<String> scds = new ArrayList<>();

        for (SceneDevice device : sceneBean.getDevices()) {
            if (device != null && device.getDevice() != null)
                scds.add(device.getSceneDeviceId());
        }

        return scds;
    }

    /**
     * Returns live devices found in the scene as new wrappers with fresh beans, not the scene's
     * stored beans. A device listed twice in the scene appears twice in the result.
     */
    public ArrayList<SceneDevice> getDeviceCanRemove(SceneBean sceneBean) {
        ArrayList<SceneDevice> devices001 = new ArrayList<>();

        ArrayList<SceneDevice> devices = sceneBean.getDevices();

        for (BaseDevice dev : DeviceManager.shareInstance().getDeviceList()) {
            for (SceneDevice sceneDevice : devices) {
                if (sceneDevice == null || sceneDevice.getDevice() == null) {
                    continue;
                }

                if (TextUtils.equals(dev.getDevice_id(), sceneDevice.getDevice().getDevice_id())) {
                    SceneDevice dev001 = new SceneDevice();
                    dev001.setDevice(dev);

                    SceneDeviceBean sceneDeviceBean = new SceneDeviceBean(dev.getDevice_id());

                    dev001.setDeviceBean(sceneDeviceBean);

                    devices001.add(dev001);
                }
            }
        }

        return devices001;
    }

    /**
     * A null name returns false, but an empty name is accepted. The new scene is appended and
     * saved, and the method then returns true.
     */
    public boolean addNewScene(Context context, String name) {
        if (name == null) {
            return false;
        }

        //reload next time
        shouldReload = true;

        int newSceneId = genSceneId();

        SceneBean sceneBean = new SceneBean(newSceneId, name);
        sceneList.add(sceneBean);

        syncData(context);

        return true;
    }

    /**
     * Returns false when no scene has this id; otherwise removes it and saves.
     */
    public boolean removeScene(Context context, int sceneId) {
        //reload next time
        shouldReload = true;

        SceneBean foundSb = getSceneById(sceneId);
        if (foundSb == null) {
            return false;
        } else {
            sceneList.remove(foundSb);
        }

        syncData(context);

        return true;
    }

    private SceneBean getSceneById(int sceneId) {
        for (SceneBean sceneBean : sceneList) {
            if (sceneBean.getSceneId() == sceneId) {
                return sceneBean;
            }
        }

        return null;
    }

    /**
     * Draws ids from Utils.genSceneId until none matches a scene in the in-memory list, restarting
     * the scan after each collision. Only the loaded list is checked, not storage.
     */
    private int genSceneId() {
        int newSceneId = Utils.genSceneId();

        boolean duplicate = true;

        while (duplicate) {
            duplicate = false;

            for (SceneBean sceneBean : sceneList) {
                if (sceneBean.getSceneId() == newSceneId) {
                    newSceneId = Utils.genSceneId();
                    duplicate = true;
                    break;
                }
            }
        }

        return newSceneId;
    }
}
