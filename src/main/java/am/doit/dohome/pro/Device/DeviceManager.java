/*
 * Keeps one process-wide list of discovered devices and answers lookups, category filters, group
 * and mesh queries over it. createDevice either refreshes the entry that already has the incoming
 * id or builds a new device, picking the concrete class from substrings of the id. It then adds
 * the new device, re-sorts the list and reports it through an optional callback. Both the device
 * list and the current-group list are static, so every caller shares them. Most mutators lock on
 * the singleton, while the queries read without that lock, some after taking a copy. Category
 * codes 8241, 8242 and 8243 group ids into lights, plugs/switches/receptacles and fans/wind.
 */
package am.doit.dohome.pro.Device;

import am.doit.dohome.pro.Bean.BaseDeviceBean;
import am.doit.dohome.pro.Bean.DeviceBean;
import am.doit.dohome.pro.Bean.FanBean;
import am.doit.dohome.pro.Bean.LightBean;
import am.doit.dohome.pro.Bean.PlugBean;
import am.doit.dohome.pro.Bean.UserBean;
import am.doit.dohome.pro.Global.GlobalApplication;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.Storage;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DeviceManager {
    private static DeviceManager instance;

    /**
     * Shared by every caller through the singleton; getDeviceList hands out this same list object,
     * so callers see and can change the live contents.
     */
    private static ArrayList<BaseDevice> deviceList = new ArrayList<BaseDevice>();

    /**
     * Lazily creates the single instance; the method is synchronized on the class, so two threads
     * calling it first cannot each build one.
     */
    public synchronized static DeviceManager shareInstance() {
        if (instance == null) {
            instance = new DeviceManager();
        }

        return instance;
    }

    /**
     * Chooses the device class by testing id substrings in order, and the first match wins, so the
     * order matters: an id containing "_DT-OTP-WYRGB" also contains "_DT-OTP-WY", and only because
     * its branch comes first does it become a colour OTP light. A null id or an id matching no
     * branch yields null.
     */
    private BaseDevice createDevice0(DeviceBean d) {
        if (d.getDeviceId() == null) return null;

        // The device is given its own new bean built from d's fields rather than d itself.
        DeviceBean deviceBean = new DeviceBean(d.getDeviceId(), d.getDeviceKey(), d.getDeviceName(), d.getDeviceStat(), d.getDeviceControl());

        if (d.getDeviceId().contains("_LED")) {
            return new CRBulb(new LightBean(deviceBean));
        } else if (d.getDeviceId().contains("_DT-PLUG")) {
            return new Plug(new PlugBean(deviceBean));
        } else if (d.getDeviceId().contains("_STRIPE")) {
            return new Strip(new LightBean(deviceBean));
        } else if (d.getDeviceId().contains("_TANK")) {
            return new Tank(new LightBean(deviceBean));
        } else if (d.getDeviceId().contains("_DT-WY_")) {
            return new DTWY(new LightBean(deviceBean));
        } else if (d.getDeviceId().contains("_DT-YRGB")) {
            return new DTYRGB(new LightBean(deviceBean));
        } else if (d.getDeviceId().contains("_DT-WRGB")) {
            return new DTWRGB(new LightBean(deviceBean));
        } else if (d.getDeviceId().contains("_DT-WYRGB")) {
            return new DTWYRGB(new LightBean(deviceBean));
        } else if (d.getDeviceId().contains("_DT-RGB")) {
            return new DTRGB(new LightBean(deviceBean));
        } else if (d.getDeviceId().contains("_ASPED")) {
            return new Fan(new FanBean(deviceBean));
        } else if (d.getDeviceId().contains("_WIND")) {
            return new Wind(deviceBean);
        } else if (d.getDeviceId().contains("_DT-ROBOT")) {
            return new Robot(deviceBean);
        } else if (d.getDeviceId().contains("_DT-OTP-WYRGB")) {
            // OTP lights are flagged local and also receive a group key string and an icon that
            // differ per variant.
            LightBean lightBean = new LightBean(deviceBean);
            lightBean.setLocal(true);
            return new OTPLight(lightBean, "color_otp_group_id", R.drawable.ui4_light_color);
        } else if (d.getDeviceId().contains("_DT-OTP-STRIP")) {
            LightBean lightBean = new LightBean(deviceBean);
            lightBean.setLocal(true);
            return new OTPLight(lightBean, "strip_otp_group_id", R.drawable.ui4_strip);
        } else if (d.getDeviceId().contains("_DT-OTP-WY")) {
            LightBean lightBean = new LightBean(deviceBean);
            lightBean.setLocal(true);
            return new OTPLight(lightBean, "warm_otp_group_id", R.drawable.ui4_light_wy);
        }

        return null;
    }

    /**
     * For an id already in the list, it resets removeCount to 4, copies stat and control from d,
     * fills in the user if missing and returns the existing device. That path does no sort and
     * fires no callback. Only a newly built device is added, sorted and reported. The result is
     * null when createDevice0 cannot build a device.
     */
    public BaseDevice createDevice(DeviceBean d, NewDeviceCallback newDeviceCallback) {
        synchronized (this) {
            UserBean usr = Storage.getUser(GlobalApplication.getContext());

            if (deviceList == null) deviceList = new ArrayList<BaseDevice>();

            for (int i = 0; i < deviceList.size(); i++) {
                BaseDevice dev = deviceList.get(i);

                // Matching is by exact id through TextUtils.equals, so the same id seen again
                // never creates a duplicate entry.
                if (dev != null && TextUtils.equals(dev.getDevice_id(), d.getDeviceId())) {
                    dev.setRemoveCount(4);
                    dev.getDeviceInfo().setDeviceStat(d.getDeviceStat());
                    dev.getDeviceInfo().setDeviceControl(d.getDeviceControl());
                    if (dev.getUsr() == null) dev.setUsr(usr);
                    return dev;
                }
            }

            BaseDevice newDevice = createDevice0(d);

            if (newDevice != null) {
                LogUtil.e("Sync", "Add: " + d.getDeviceId() + " , in Thread: " + Thread.currentThread().toString());
                deviceListAdd(newDevice);
                // The sort runs after the add so the new device lands in its ordered position. It
                // stays inside this lock because sortDevice takes no lock of its own.
                sortDevice();
                if (newDevice.getUsr() == null) newDevice.setUsr(usr);
                // The callback runs while the lock on this manager is still held.
                if (newDeviceCallback != null) {
                    newDeviceCallback.onNewDeviceFound(newDevice);
                }
                return newDevice;
            }

            return null;
        }
    }

    /**
     * Takes the same monitor that the two-argument overload locks on again, which Java allows
     * because monitors are reentrant.
     */
    public synchronized BaseDevice createDevice(DeviceBean d) {
        return createDevice(d, null);
    }


    /**
     * Sorts the shared list in place without locking itself; createDevice calls it under the
     * manager lock.
     */
    public void sortDevice() {
        if (deviceList.size() == 0) return;
        Collections.sort(deviceList, new SortByDeviceState());
    }

    /**
     * Orders devices in three ranks: names containing "测试", then OTP lights, then by online state.
     * Null elements compare as equal to everything. Collections.sort is stable, so devices that
     * tie keep their insertion order.
     */
    private class SortByDeviceState implements Comparator {
        public int compare(Object o1, Object o2) {
            BaseDevice s1 = (BaseDevice) o1;
            BaseDevice s2 = (BaseDevice) o2;
            if (s1 != null && s2 != null) {
                //devices named "测试" come first.
                if (s1.getDevice_name().contains("测试") && s2.getDevice_name().contains("测试")) {
                    return 0;
                } else if (s1.getDevice_name().contains("测试")) {
                    return -1;
                } else if (s2.getDevice_name().contains("测试")) {
                    return 1;
                }

                //then OTP lights, then online devices before offline ones.
                if (s1 instanceof OTPLight && s2 instanceof OTPLight) {
                    return 0;
                } else if (s1 instanceof OTPLight) {
                    return -1;
                } else if (s2 instanceof OTPLight) {
                    return 1;
                } else {
                    // Maps online to "0" and offline to "1" so that string comparison puts online
                    // first. For example, an online plug against an offline bulb gives
                    // "0".compareTo("1") = -1, and the plug sorts ahead.
                    String s1StrFLag = s1.isOnline() ? "0" : "1";
                    String s2StrFLag = s2.isOnline() ? "0" : "1";
                    return (s1StrFLag.compareTo(s2StrFLag));
                }
            } else {
                return 0;
            }
        }

    }


    /**
     * Filters a copy of the list, so a concurrent add or remove does not disturb the iteration.
     * The substring set is narrower than category 8241 and leaves out "_DT-WRGB", "_STRIPE" and
     * "_TANK" ids.
     */
    public ArrayList<BaseDevice> getLightList() {
        ArrayList<BaseDevice> lightList = new ArrayList<BaseDevice>();
        ArrayList<BaseDevice> devList = new ArrayList<BaseDevice>(deviceList);
        for (BaseDevice dev : devList) {
            if (dev != null) {
                String deviceId = dev.getDevice_id();
                if (deviceId != null) {
                    if (deviceId.contains("_DT-WYRGB") ||
                            deviceId.contains("_DT-RGB") ||
                            deviceId.contains("_DT-YRGB") ||
                            deviceId.contains("_LED") ||
                            deviceId.contains("_DT-WY_")) {
                        lightList.add(dev);
                    }
                }
            }
        }

        return lightList;
    }

    /**
     * Returns 8241 for light ids, 8242 for plug/switch/receptacle ids, 8243 for fan/wind ids, or 0
     * when nothing matches. deviceId must be non-null.
     */
    public int getCatageryByDeviceId(String deviceId) {
        if (deviceId.contains("_DT-WYRGB") ||
                deviceId.contains("_DT-YRGB") ||
                deviceId.contains("_DT-WRGB") ||
                deviceId.contains("_DT-RGB") ||
                deviceId.contains("_DT-WY_") ||
                deviceId.contains("_STRIPE") ||
                deviceId.contains("_TANK") ||
                deviceId.contains("_LED")) {
            return 8241;
        } else if (deviceId.contains("_DT-PLUG") ||
                deviceId.contains("_SWITCH") ||
                deviceId.contains("_RECPTC")) {
            return 8242;
        } else if (deviceId.contains("_ASPED") ||
                deviceId.contains("_FAN") ||
                deviceId.contains("_WIND")) {
            return 8243;
        }
        return 0;
    }

    /**
     * Uses the same substring sets as getCatageryByDeviceId, over a copy of the list. A category
     * other than the three codes returns an empty list.
     */
    public ArrayList<BaseDevice> getDevicesByCatagery(int category) {
        ArrayList<BaseDevice> devicesList = new ArrayList<BaseDevice>();
        ArrayList<BaseDevice> devList = new ArrayList<BaseDevice>(deviceList);
        for (BaseDevice dev : devList) {
            if (dev != null) {
                String deviceId = dev.getDevice_id();
                if (deviceId != null) {
                    switch (category) {
                        case 8241:
                            if (deviceId.contains("_DT-WYRGB") ||
                                    deviceId.contains("_DT-YRGB") ||
                                    deviceId.contains("_DT-WRGB") ||
                                    deviceId.contains("_DT-RGB") ||
                                    deviceId.contains("_DT-WY_") ||
                                    deviceId.contains("_STRIPE") ||
                                    deviceId.contains("_TANK") ||
                                    deviceId.contains("_LED")) {
                                devicesList.add(dev);
                            }
                            break;
                        case 8242:
                            if (deviceId.contains("_DT-PLUG") ||
                                    deviceId.contains("_SWITCH") ||
                                    deviceId.contains("_RECPTC")) {
                                devicesList.add(dev);
                            }
                            break;
                        case 8243:
                            if (deviceId.contains("_ASPED") ||
                                    deviceId.contains("_FAN") ||
                                    deviceId.contains("_WIND")) {
                                devicesList.add(dev);
                            }
                            break;
                    }
                }
            }
        }

        return devicesList;
    }

    public ArrayList<BaseDevice> getDeviceList() {
        return deviceList;
    }

    /**
     * Builds a diagnostic dump with one line per entry, marking null devices and null ids with
     * fixed tokens.
     */
    public String printDeviceListId() {
        if (deviceList == null || deviceList.size() == 0) {
            return "DeviceList is empty";
        }

        int count = deviceList.size();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            BaseDevice device = deviceList.get(i);
            if (device == null) {
                sb.append("###dev_Null");
                sb.append("\n");
            } else {
                if (device.getDevice_id() == null) {
                    sb.append("###Id_Null");
                    sb.append("\n");
                } else {
                    sb.append(device.getDevice_id());
                    sb.append("\n");
                }
            }
        }

        return sb.toString();
    }

    /**
     * Holds references to devices taken from deviceList, never separate copies; it is rebuilt
     * wholesale by the two setters.
     */
    private static ArrayList<BaseDevice> currGroupDeviceList = new ArrayList<>();

    public ArrayList<BaseDevice> getCurrGroupDeviceList() {
        return currGroupDeviceList;
    }

    /**
     * @param groupDeviceList the current groupDeviceList
     */
    public void setCurGroupDeviceList(String[] groupDeviceList) {
        synchronized (this) {
            currGroupDeviceList.clear();
            if (groupDeviceList != null) {
                int count = groupDeviceList.length;
                for (int i = 0; i < count; i++) {

                    BaseDevice device = getDeviceById(groupDeviceList[i]);
                    if (device != null) {
                        currGroupDeviceList.add(device);
                    }
                }
            }
        }
    }

    /**
     * Same rebuild as setCurGroupDeviceList but keyed by each bean's device id; every array
     * element must be non-null.
     */
    public void setCurrGroupDeviceList(BaseDeviceBean[] groupDeviceList) {
        synchronized (this) {
            currGroupDeviceList.clear();
            if (groupDeviceList != null) {
                int count = groupDeviceList.length;
                for (int i = 0; i < count; i++) {
                    BaseDevice device = getDeviceById(groupDeviceList[i].getDeviceId());
                    if (device != null) {
                        currGroupDeviceList.add(device);
                    }
                }
            }
        }

    }

    /**
     * Compares each device id with every group member, so the cost grows with devices times
     * members. It reads the live list by index without a lock.
     */
    public ArrayList<BaseDevice> getDevicesOutOfCurrGroup() {
        ArrayList<BaseDevice> devList = new ArrayList<>();

        boolean isNotInThisGroup;
        for (int i = 0; i < deviceList.size(); i++) {
            isNotInThisGroup = true;
            //如果currGroupDeviceList.size() == 0, 则忽略该循环, 返回devList为所有的设备列表
            for (int k = 0; k < currGroupDeviceList.size(); k++) {
                if (TextUtils.equals(deviceList.get(i).getDeviceInfo().getDeviceId(), currGroupDeviceList.get(k).getDeviceInfo().getDeviceId())) {
                    isNotInThisGroup = false;
                    break;
                }

            }

            if (isNotInThisGroup) {
                devList.add(deviceList.get(i));
            }

        }
        return devList;
    }

    public synchronized void clearDeviceList() {
        deviceList.clear();
    }

    /**
     * Updates the local flag on the first device with devId and writes deviceState only for
     * non-local updates. It returns that device, or null if no entry matches.
     */
    public BaseDevice refreshDevState(String devId, boolean isLocal, int deviceState) {
        BaseDevice dev;

        int count = deviceList.size();
        for (int i = 0; i < count; i++) {
            dev = deviceList.get(i);
            if (dev != null && TextUtils.equals(dev.getDevice_id(), devId)) {
                dev.setLocal(isLocal);
                if (!isLocal) {
                    dev.setDeviceStat(deviceState);
                }
                return dev;
            }
        }
        return null;
    }

    /**
     * Linear scan where the first match wins. Because TextUtils.equals treats two nulls as equal,
     * a null id matches a device whose id is null.
     */
    public BaseDevice getDeviceById(String id) {
        for (int i = 0; i < deviceList.size(); i++) {
            if (TextUtils.equals(deviceList.get(i).getDevice_id(), id)) {
                return deviceList.get(i);
            }
        }
        return null;
    }

    public ArrayList<BaseDevice> getMeshDevices(String id) {
        //deviceIds: value.split("&")
        ArrayList<BaseDevice> meshDeviceList = new ArrayList<>();

        // Reads the "&"-joined member ids stored in the "Mesh" preferences under "MeshId:" plus
        // id, with "" as the default.
        String tempDeviceIds = MySpUtil.getString(GlobalApplication.getContext(), "Mesh", "MeshId:" + id, "");
        String[] deviceIds = tempDeviceIds.split("&");

        // Skips blanks and the mesh's own id. For id "X" with stored "X&Y&", split gives
        // ["X","Y"], X is skipped, and the result holds the device for Y. An id missing from
        // deviceList adds a null entry.
        for (int i = 0; i < deviceIds.length; i++) {
            if (deviceIds[i] == null || deviceIds[i].equals("") || deviceIds[i].equals(" ") || deviceIds[i].equals(id))
                continue;
            meshDeviceList.add(DeviceManager.shareInstance().getDeviceById(deviceIds[i]));
        }

        LogUtil.e(LogUtil.KEY, " === ===========Mesh_Size: " + meshDeviceList.size() + "=========== ");
        return meshDeviceList;
    }

    /**
     * Unlike getMeshDevices, the mesh's own id is not skipped here, and ids without a known device
     * or simple id are left out. Devices with simple ids "a" and "b" give "a,b".
     */
    public String getMeshSimpleDeviceIds(String id) {
        StringBuilder deviceIdsBuilder = new StringBuilder();
        String tempDeviceIds = MySpUtil.getString(GlobalApplication.getContext(), "Mesh", "MeshId:" + id, "");
        String[] deviceIds = tempDeviceIds.split("&");

        boolean isApped = false;

        for (int i = 0; i < deviceIds.length; i++) {
            if (deviceIds[i] == null || deviceIds[i].equals("") || deviceIds[i].equals(" "))
                continue;

            BaseDevice device = DeviceManager.shareInstance().getDeviceById(deviceIds[i]);
            if (device != null) {
                String simpleDeviceId = device.getSimpleDevice_id();
                if (simpleDeviceId != null) {
                    deviceIdsBuilder.append(simpleDeviceId).append(",");
                    isApped = true;
                }
            }

        }

        // Drops the trailing comma left by the last append, but only when something was appended,
        // so an empty result stays "".
        if (isApped) {
            deviceIdsBuilder.deleteCharAt(deviceIdsBuilder.length() - 1);
        }
        LogUtil.e("%%%%%%", "Get DeviceIds: " + deviceIdsBuilder.toString());

        return deviceIdsBuilder.toString();
    }

    /**
     * The index must be in range; otherwise ArrayList.remove throws IndexOutOfBoundsException.
     */
    public synchronized BaseDevice removeDeviceByIndex(int idx) {
        return deviceList.remove(idx);
    }

    /**
     * Closes and clears the device's TCP connection before removing it from the list. It returns
     * whether the list actually contained the device.
     */
    public synchronized boolean removeDevice(BaseDevice device) {
        if (device != null && device.tcpConn != null) {
            device.tcpConn.close();
            device.tcpConn = null;
        }
        return deviceList.remove(device);
    }


    public synchronized void deviceListAdd(BaseDevice dev) {
        deviceList.add(dev);
    }

    /**
     * Called only for devices that createDevice has just added, never for refreshed ones.
     */
    public interface NewDeviceCallback {
        void onNewDeviceFound(BaseDevice dev);
    }

}
