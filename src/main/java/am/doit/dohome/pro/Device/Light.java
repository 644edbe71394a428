/*
 * Models a light bulb. It builds the JSON text commands that switch the bulb or replay a scene,
 * and it parses the bulb's JSON replies into the shared LightBean, the inherited timezone, clock
 * and timer fields, and BulbEvent broadcasts. Every outgoing command is one JSON object followed
 * by CRLF, sent through the inherited sendCommand, with channel levels on a 0 to 5000 scale.
 * parseState takes each raw reply, picks a branch by searching the text for a "cmd" value, updates
 * state and then posts events. getState and isTurnedOn only read what the last parsed reply
 * stored, and concrete subclasses supply the colour-temperature behaviour.
 */
package am.doit.dohome.pro.Device;

import am.doit.dohome.pro.Activity.SceneBulbCtrlActivity;
import am.doit.dohome.pro.Activity.Ui4_DeviceControlActivity;
import am.doit.dohome.pro.Bean.LightBean;
import am.doit.dohome.pro.Bean.SceneDeviceBean;
import am.doit.dohome.pro.Bean.TimerBean;
import am.doit.dohome.pro.Event.BaseEventModel;
import am.doit.dohome.pro.Event.BulbEvent;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.Constants;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.TimezoneHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract. A subclass must implement the two colour-temperature methods, and it inherits the
 * command building, reply parsing and screen navigation below.
 */
public abstract class Light extends BaseDevice {

    /**
     * LED count and pin order. They are filled from the ws_num and ws_type fields of cmd 4 and cmd
     * 21 replies, and they stay 0 until such a reply arrives. A cmd 4 reply with "res":0 publishes
     * them together as a pair.
     */
    private int mLedSize;
    private int mPinOrderIndex;
    public int getLedSize() {
        return mLedSize;
    }

    public void setLedSize(int mLedSize) {
        this.mLedSize = mLedSize;
    }

    public int getPinOrderIndex() {
        return mPinOrderIndex;
    }

    public void setPinOrderIndex(int mPinOrderIndex) {
        this.mPinOrderIndex = mPinOrderIndex;
    }

    /**
     * Two distinct int codes, 1 and 2, naming which of two buttons was touched.
     */
    public static final int LEFT_BTN_TOUCHED = 1;
    public static final int RIGHT_BTN_TOUCHED = 2;

    public Light(LightBean deviceBean) {
        super(deviceBean);
    }

    /**
     * Each subclass implements this, and the layout of the returned int array is defined there.
     */
    public abstract int[] onTemperatureBtnTouched(int touchState);

    /**
     * Each subclass implements this, and the subclass decides how level and limit map to the
     * returned array.
     */
    public abstract int[] setColorTemperature(float level, float limit);

    @Override
    public void turnOn() {
        // Power on with only the w channel lit at 2500 of the 0 to 5000 scale, that is half scale.
        // The r, g, b and m channels are zero, and "on":1 sets the power flag.
        String command = "{\"cmd\":6,\"r\":0,\"g\":0,\"b\":0,\"w\":2500,\"m\":0,\"on\":1}\r\n";
        // The variants without an address pass 1 as the second argument to sendCommand. The
        // overload below sends the same text to the given ip instead.
        sendCommand(command, 1);
    }

    @Override
    public void turnOn(String ip) {
        String command = "{\"cmd\":6,\"r\":0,\"g\":0,\"b\":0,\"w\":2500,\"m\":0,\"on\":1}\r\n";
        sendCommand(command, ip);
    }

    @Override
    public void turnOff() {
        // Power off clears every channel and sends "on":0. The text is otherwise identical to
        // turnOn, so the two must stay in step if the format changes.
        String command = "{\"cmd\":6,\"r\":0,\"g\":0,\"b\":0,\"w\":0,\"m\":0,\"on\":0}\r\n";
        sendCommand(command, 1);
    }

    @Override
    public void turnOff(String ip) {
        String command = "{\"cmd\":6,\"r\":0,\"g\":0,\"b\":0,\"w\":0,\"m\":0,\"on\":0}\r\n";
        sendCommand(command, ip);
    }

    @Override
    public void setDeviceStat(int stat) {
        LightBean bean = (LightBean) getDeviceInfo();
        if (bean != null) {
            bean.setStat(stat);
        }
    }

    @Override
    public int getDeviceStat() {
        LightBean bean = (LightBean) getDeviceInfo();
        if (bean != null) {
            return bean.getStat();
        }
        return 0;
    }

    @Override
    public String getState(Context context) {
        LightBean deviceBean = (LightBean) getDeviceInfo();

        if (deviceBean.getStat() == 0) {
            return context.getString(R.string.off);
        }
        if (deviceBean.getStat() == 1) {
            // The Recv values were already scaled to 0 to 255 by parseState, so a full-scale red
            // reply reads "R:255 G:0 B:0 C:0 W:0". The C label shows recvW and the W label shows
            // recvM.
            return "R:" + deviceBean.getRecvR()
                    + " G:" + deviceBean.getRecvG()
                    + " B:" + deviceBean.getRecvB()
                    + " C:" + deviceBean.getRecvW()
                    + " W:" + deviceBean.getRecvM();
        }
        if (deviceBean.getStat() == 2) {
            // effectIndex counts from 1, and parseState keeps it within 1 to 24. An index of 1
            // reads PRESET_EFFECT_ID[0].
            return context.getString(Constants.PRESET_EFFECT_ID[deviceBean.getEffectIndex() - 1]);
        }
        if (deviceBean.getStat() == 3) {
            return context.getString(R.string.custom_color);
        }
        if (deviceBean.getStat() == 4) {
            return context.getString(R.string.temperature_mode);
        }
        // Any stat outside 0 to 4 also reads as off.
        return context.getString(R.string.off);
    }

    @Override
    public boolean isTurnedOn() {
        LightBean lightBean = (LightBean) getDeviceInfo();
        // The bulb counts as on only when both the bean's stat and the bean's own getDeviceStat()
        // value are nonzero. Either one being 0 reports off.
        return lightBean.getStat() != 0 && getDeviceInfo().getDeviceStat() != 0;
    }

    /**
     * Gson target for a cmd 25 reply whose text contains "type":2. The field names match the JSON
     * keys that parseState reads: index and type.
     */
    public class DeviceStatPreset {
        private int res = 0;
        private int cmd = 25;
        private int index = 0;
        private int freq = 0;
        private int type = 2;

        public void setRes(int res) {
            this.res = res;
        }

        public void setCmd(int cmd) {
            this.cmd = cmd;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setFreq(int freq) {
            this.freq = freq;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getRes() {
            return res;
        }

        public int getCmd() {
            return cmd;
        }

        public int getIndex() {
            return index;
        }

        public int getFreq() {
            return freq;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * Gson target for a cmd 25 reply whose text contains "type":1. The fields r, g, b, w and m are
     * raw channel levels on the device's 0 to 5000 scale, which parseState converts to 0 to 255.
     */
    public class DeviceStatConstant {
        private int res = 0;
        private int cmd = 25;
        private int type = 1;
        private int r = 0;
        private int g = 0;
        private int b = 0;
        private int w = 0;
        private int m = 0;

        public void setRes(int res) {
            this.res = res;
        }

        public void setCmd(int cmd) {
            this.cmd = cmd;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setR(int r) {
            this.r = r;
        }

        public void setG(int g) {
            this.g = g;
        }

        public void setB(int b) {
            this.b = b;
        }

        public void setW(int w) {
            this.w = w;
        }

        public void setM(int m) {
            this.m = m;
        }

        public int getRes() {
            return res;
        }

        public int getCmd() {
            return cmd;
        }

        public int getType() {
            return type;
        }

        public int getR() {
            return r;
        }

        public int getG() {
            return g;
        }

        public int getB() {
            return b;
        }

        public int getW() {
            return w;
        }

        public int getM() {
            return m;
        }
    }

    /**
     * Gson target for a cmd 4 reply. The field names follow the JSON keys, so ws_num and ws_type
     * are reached through the LED-size and pin-order accessors that the outer class uses.
     */
    public class  DeviceInfoBean{
        private int res = 0;
        private int cmd = 4;
        private int tz = 0;
        /**
         * tzMinute is only read when the reply text contains "tzMinute". Otherwise parseState
         * takes the minute value from the local zone, and this initial value is not used.
         */
        private int tzMinute = -1; //当前appp所在时区的分钟数（time zone Minute）
        private String ver;
        private String dev_id;
        private int conn;
        private int remember;
        private int remote;
        private int save_off_stat;
        private int repeater;
        private int portal;
        private int ws_num;
        private int ws_type;

        /**
         * Maps the JSON key ws_num to the outer class's LED size. Likewise, ws_type below maps to
         * the pin order index.
         */
        public int getLedSize() {
            return ws_num;
        }

        public void setLedSize(int mLedSize) {
            this.ws_num = mLedSize;
        }

        public int getPinOrderIndex() {
            return ws_type;
        }

        public void setPinOrderIndex(int mPinOrderIndex) {
            this.ws_type = mPinOrderIndex;
        }

        public int getRemember() {
            return remember;
        }

        public void setRemember(int remember) {
            this.remember = remember;
        }

        public int getRes() {
            return res;
        }

        public int getCmd() {
            return cmd;
        }

        public int getTz() {
            return tz;
        }

        public String getVer() {
            return ver;
        }

        public String getDev_id() {
            return dev_id;
        }

        public int getConn() {
            return conn;
        }

        public int getRemote() {
            return remote;
        }

        public int getSave_off_stat() {
            return save_off_stat;
        }

        public int getRepeater() {
            return repeater;
        }

        public int getPortal() {
            return portal;
        }

        public void setRes(int res) {
            this.res = res;
        }

        public void setCmd(int cmd) {
            this.cmd = cmd;
        }

        public void setTz(int tz) {
            this.tz = tz;
        }

        public void setVer(String ver) {
            this.ver = ver;
        }

        public void setDev_id(String dev_id) {
            this.dev_id = dev_id;
        }

        public void setConn(int conn) {
            this.conn = conn;
        }

        public void setRemote(int remote) {
            this.remote = remote;
        }

        public void setSave_off_stat(int save_off_stat) {
            this.save_off_stat = save_off_stat;
        }

        public void setRepeater(int repeater) {
            this.repeater = repeater;
        }

        public void setPortal(int portal) {
            this.portal = portal;
        }

        public int getTzMinute() {
            return tzMinute;
        }

        public void setTzMinute(int tzMinute) {
            this.tzMinute = tzMinute;
        }
    }

    /**
     * parseState picks this subtype only when the reply text contains a "chip" key. It adds only
     * the chip string.
     */
    public class NewDeviceInfoBean extends DeviceInfoBean {

        public String getChip() {
            return chip;
        }

        public void setChip(String chip) {
            this.chip = chip;
        }

        private String chip;

    }

    @Override
    public void parseState(String ret, boolean isModifyTimezone) {
        System.out.println("~~~>  bulb parseState ="+ret);
        // Trace logging runs when LogUtil.TraceDevID is empty or equals this device's short id.
        // The same test guards every later log line in this method.
        if(LogUtil.TraceDevID.equals("")||LogUtil.TraceDevID.equals(getSimpleDevice_id())){
            LogUtil.e(LogUtil.KEY, "====》收到响应：light[ "+getSimpleDevice_id() + " ] ret: "+ ret);
        }
        Gson gson;
        try {

            // The order of these tests matters because matching is by substring. "cmd":41 must be
            // caught here, before the later "cmd":4 test, which would also match it. The cmd 41
            // and 16 replies are forwarded raw, and the method returns at once.
            if(ret.contains("\"cmd\":41")){
                BulbEvent.sendEvent(new BaseEventModel<>(2097152,  ret));
                return;
            }

            else if(ret.contains("\"cmd\":16")){
                BulbEvent.sendEvent(new BaseEventModel<>(2097153,  ret));
                return;
            }

            else if (ret.contains("\"cmd\":200")) {
                // A cmd 200 reply is passed whole to the hooks object when one is set, and is
                // otherwise dropped.
                if(hooks != null)
                    hooks.cmd200Hook(ret);
            } else if (ret.contains("\"cmd\":25")) {
                // A cmd 25 reply is the current light state. Its type decides which stat the bean
                // gets.
                gson = new Gson();

                LightBean deviceBean = (LightBean) getDeviceInfo();

                if (ret.contains("\"type\":" + 1)) {
                    DeviceStatConstant deviceStatus = gson.fromJson(ret, DeviceStatConstant.class);
                    int recvR = deviceStatus.getR();
                    int recvG = deviceStatus.getG();
                    int recvB = deviceStatus.getB();
                    int recvW = deviceStatus.getW();
                    int recvM = deviceStatus.getM();
                    // Converts the 0 to 5000 scale to 0 to 255 with integer math. For example,
                    // 5000 becomes 255, and 2500 gives 637500 / 5000 = 127 after truncation.
                    deviceBean.setRecvR(recvR * 255 / 5000);
                    deviceBean.setRecvG(recvG * 255 / 5000);
                    deviceBean.setRecvB(recvB * 255 / 5000);
                    deviceBean.setRecvW(recvW * 255 / 5000);
                    deviceBean.setRecvM(recvM * 255 / 5000);
                    // All five raw channels at zero means the light is dark, so stat 0. Any
                    // nonzero channel gives stat 1, which getState shows as channel values.
                    if (recvR == 0 && recvG == 0 && recvB == 0 && recvW == 0 && recvM == 0) {
                        deviceBean.setStat(0);
                    } else {
                        deviceBean.setStat(1);
                    }
                } else if (ret.contains("\"type\":" + 2)) {
                    DeviceStatPreset devStatPreset = gson.fromJson(ret, DeviceStatPreset.class);
                    // Effect indexes above 24, or below 1, are clamped to 1 because getState looks
                    // up PRESET_EFFECT_ID[effectIndex - 1].
                    if (devStatPreset.getIndex() > 24 || devStatPreset.getIndex() < 1) {
                        deviceBean.setEffectIndex(1);
                    } else {
                        deviceBean.setEffectIndex(devStatPreset.getIndex());
                    }
                    // The stat is copied from the reply's own type field, which for this branch
                    // lines up with getState's stat 2 case. That case shows the effect name.
                    deviceBean.setStat(devStatPreset.getType());
                } else if (ret.contains("\"type\":" + 3)) {
                    // Type 3 only marks custom colour. No channel values are stored, and a reply
                    // with no recognised type falls through to stat 4, temperature mode.
                    deviceBean.setStat(3);
                } else {
                    deviceBean.setStat(4);
                }
            }
            else if (ret.contains("\"cmd\":4")) {
                // A cmd 4 reply carries version, repeater, timezone and LED settings.
                gson = new Gson();
                // The presence of a chip key chooses the subtype. Both branches otherwise set the
                // same fields in the same order.
                if(ret.contains("\"chip\":")){

                    NewDeviceInfoBean deviceInfo = gson.fromJson(ret, NewDeviceInfoBean.class);

                    setDevVersion(deviceInfo.getVer());
                    setRepeater(deviceInfo.getRepeater());
                    setTimezone(deviceInfo.getTz());
                    if(ret.contains("tzMinute")) {
                        setTimezoneMinute(deviceInfo.getTzMinute());
                    }else{
                        //为保持向后兼容, 如果返回的数据不带时区分钟数值,取本地时区值
                        TimezoneHelper.getLocTimeZone();
                        // The helper call runs before Globals.LocTimeZone[1] is read, so these two
                        // lines must keep their order. The same pair appears in the other cmd 4
                        // branch and in cmd 21.
                        setTimezoneMinute(Globals.LocTimeZone[1]);
                    }

                    setLedSize(deviceInfo.getLedSize());
                    setPinOrderIndex(deviceInfo.getPinOrderIndex());
                    // The chip is stored lowercased. A reply with a null chip value throws here,
                    // and the outer catch then skips the hooks and events below.
                    setChip(deviceInfo.getChip().toLowerCase());
                }else{
                    DeviceInfoBean deviceInfo = gson.fromJson(ret, DeviceInfoBean.class);

                    setDevVersion(deviceInfo.getVer());
                    setRepeater(deviceInfo.getRepeater());
                    setTimezone(deviceInfo.getTz());
                    if(ret.contains("tzMinute")) {
                        setTimezoneMinute(deviceInfo.getTzMinute());
                    } else {
                        TimezoneHelper.getLocTimeZone();
                        setTimezoneMinute(Globals.LocTimeZone[1]);
                    }

                    setLedSize(deviceInfo.getLedSize());
                    setPinOrderIndex(deviceInfo.getPinOrderIndex());
                }

                // Hooks run after every field has been set, so a hook sees this reply's values.
                if (hooks != null) {
                    hooks.cmd4Hook(ret);
                }

                if (LogUtil.TraceDevID.equals("") || LogUtil.TraceDevID.equals(getSimpleDevice_id())) {
                    LogUtil.e(LogUtil.TIMER, "~~~~>  light[ " + getSimpleDevice_id() + " ] 当前时区(Cmd:4): " + getTimezone());
                }

                // Only a reply whose text contains "res":0 broadcasts. Each of the three events
                // carries a one-entry map keyed by the full device id: timezone with minutes, the
                // version string, and LED size with pin order.
                if (ret.contains("\"res\":" + 0)) {
                    HashMap<String, Integer[]> mapTimezoneTimezoneMinutes = new HashMap<>();
                    mapTimezoneTimezoneMinutes.put(getDevice_id(), new Integer[]{timezone, timezoneMinute});
                    BulbEvent.sendEvent(new BaseEventModel<>(1048594, mapTimezoneTimezoneMinutes));

                    HashMap<String, String> mapDevVersion = new HashMap<>();
                    mapDevVersion.put(getDevice_id(), devVersion);
                    BulbEvent.sendEvent(new BaseEventModel<>(1048595, mapDevVersion));

                    HashMap<String, Integer[]> mapLedSizeOrder = new HashMap<>();
                    mapLedSizeOrder.put(getDevice_id(), new Integer[]{mLedSize,mPinOrderIndex});
                    BulbEvent.sendEvent(new BaseEventModel<>(2097156, mapLedSizeOrder));
                }
            } else if(ret.contains("\"cmd\":21")) {
                // A cmd 21 reply repeats the header fields and adds the full timer list. Failures
                // in the timer part are caught at its own level, so they never reach the outer
                // handler.
                try {
                    if(!isModifyTimezone) {
                        try {
                            // The header fields get their own try, so a bad or missing header
                            // value is printed and timer reconciliation still runs below.
                            JSONObject jsonArray_Object = new JSONObject(ret);

                            if (ret.contains("ver"))
                                setDevVersion(jsonArray_Object.getString("ver"));

                            if (ret.contains("tz"))
                                setTimezone(jsonArray_Object.getInt("tz"));

                            if(ret.contains("tzMinute")) {
                                setTimezoneMinute(jsonArray_Object.getInt("tzMinute"));
                            }else{
                                //为保持向后兼容, 如果返回的数据不带时区分钟数值,取本地时区值
                                TimezoneHelper.getLocTimeZone();
                                setTimezoneMinute(Globals.LocTimeZone[1]);
                            }
                            // The clock keys are required. A missing one throws before the LED
                            // fields and events, but timers are still handled afterwards.
                            setYear(jsonArray_Object.getInt("year"));
                            setMonth(jsonArray_Object.getInt("mon"));
                            setDay(jsonArray_Object.getInt("day"));
                            setHour(jsonArray_Object.getInt("hour"));
                            setMinute(jsonArray_Object.getInt("min"));
                            setSecond(jsonArray_Object.getInt("sec"));

                            if (ret.contains("ws_num"))
                                setLedSize(jsonArray_Object.getInt("ws_num"));
                            if (ret.contains("ws_type"))
                                setPinOrderIndex(jsonArray_Object.getInt("ws_type"));

                            if (LogUtil.TraceDevID.equals("") || LogUtil.TraceDevID.equals(getSimpleDevice_id())) {
                                LogUtil.e(LogUtil.TIMER, "~~~~>  light[ " + getSimpleDevice_id() + " ] (Cmd:21)当前时区: " + getTimezone() + ", 设备时间：" + getDeviceTime());
                            }
                            // On "res":0, the timezone, device time and version events are sent in
                            // that order, each keyed by the full device id.
                            if (ret.contains("\"res\":" + 0)) {
                                HashMap<String, Integer[]> mapTimezoneTimezoneMinutes = new HashMap<>();
                                mapTimezoneTimezoneMinutes.put(getDevice_id(), new Integer[]{timezone, timezoneMinute});
                                BulbEvent.sendEvent(new BaseEventModel<>(1048594, mapTimezoneTimezoneMinutes));

                                HashMap<String, String> mapDeviceTime = new HashMap<>();
                                mapDeviceTime.put(getDevice_id(), getDeviceTime());
                                BulbEvent.sendEvent(new BaseEventModel<>(1048592, mapDeviceTime));

                                HashMap<String, String> mapDevVersion = new HashMap<>();
                                mapDevVersion.put(getDevice_id(), devVersion);
                                BulbEvent.sendEvent(new BaseEventModel<>(1048595, mapDevVersion));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // org.json's getJSONArray throws when "timers" is absent. That exception lands
                    // in the catch below and skips pruning and the final event.
                    JSONArray jsonArray = new JSONObject(ret).getJSONArray("timers");
                    if (jsonArray == null) return;


                    if (LogUtil.TraceDevID.equals("") || LogUtil.TraceDevID.equals(getSimpleDevice_id()))
                        LogUtil.e(LogUtil.TIMER,
                                " -------------------- Timer[ " + getSimpleDevice_id() + " ] ------------------ ");
                    // Each timer in the reply is rebuilt from its keys and handed to addTimer. A
                    // missing key in any entry throws and stops the loop at that entry.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonArray_Object = jsonArray.getJSONObject(i);
                        if (jsonArray_Object == null) continue;
                        TimerBean timerBean = new TimerBean();
                        timerBean.setYear(jsonArray_Object.getInt("year"));
                        timerBean.setMon(jsonArray_Object.getInt("mon"));
                        timerBean.setDay(jsonArray_Object.getInt("day"));
                        timerBean.setHour(jsonArray_Object.getInt("hour"));
                        timerBean.setMin(jsonArray_Object.getInt("min"));
                        timerBean.setSec(jsonArray_Object.getInt("sec"));
                        timerBean.setIndex(jsonArray_Object.getInt("index"));
                        timerBean.setTs(jsonArray_Object.getInt("ts"));
                        timerBean.setType(jsonArray_Object.getInt("type"));
                        timerBean.setRepeat(jsonArray_Object.getInt("repeat"));
                        addTimer(timerBean);

                        if (LogUtil.TraceDevID.equals("") || LogUtil.TraceDevID.equals(getSimpleDevice_id())) {
                            LogUtil.e(LogUtil.TIMER, "light[ " + getSimpleDevice_id() + " ] ->Timer: " + timerBean.toString());
                        }
                    }
                    if (LogUtil.TraceDevID.equals("") || LogUtil.TraceDevID.equals(getSimpleDevice_id())) {
                        LogUtil.e(LogUtil.TIMER, "-----------------------------------------------------");
                    }

                    //装置返回的定时器中没有timers中的定时器，删除该定时器
                    for (int i = 0; i < timers.size(); i++) {
                        // A local timer survives only if some reply timer has the same ts. For
                        // example, local ts values 10 and 20 against a reply holding only 10
                        // leaves just 10.
                        TimerBean timer = timers.get(i);
                        boolean removeTimer = true;
                        for (int j = 0; j < jsonArray.length(); j++) {
                            JSONObject jsonArray_Object = jsonArray.getJSONObject(j);
                            if ((jsonArray_Object != null) && (timer != null)) {
                                if (jsonArray_Object.getInt("ts") == timer.getTs()) {
                                    removeTimer = false;
                                }
                            }
                        }
                        if (removeTimer) {
                            timers.remove(timer);
                            // Stepping back one index makes the loop revisit slot i, which now
                            // holds the element that shifted down after the removal.
                            i--;
                        }
                    }
                    // delayTimers are pruned by the same ts match, so a delay timer the device no
                    // longer reports is dropped too.
                    for (int i = 0; i < delayTimers.size(); i++) {
                        TimerBean timer = delayTimers.get(i);
                        boolean removeTimer = true;
                        for (int j = 0; j < jsonArray.length(); j++) {
                            JSONObject jsonArray_Object = jsonArray.getJSONObject(j);
                            if ((jsonArray_Object != null) && (timer != null)) {
                                if (jsonArray_Object.getInt("ts") == timer.getTs()) {
                                    removeTimer = false;
                                }
                            }
                        }
                        if (removeTimer) {
                            delayTimers.remove(timer);
                            i--;
                        }
                    }
                    // The raw reply is broadcast only after both lists match the device.
                    BulbEvent.sendEvent(new BaseEventModel<>(1048596, ret));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(ret.contains("\"cmd\":9")){
                try {
                    // A cmd 9 reply sets the device clock from six required keys. A missing key is
                    // printed, and no event is sent.
                    JSONObject jsonArray_Object = new JSONObject(ret);
                    setYear(jsonArray_Object.getInt("year"));
                    setMonth(jsonArray_Object.getInt("mon"));
                    setDay(jsonArray_Object.getInt("day"));
                    setHour(jsonArray_Object.getInt("hour"));
                    setMinute(jsonArray_Object.getInt("min"));
                    setSecond(jsonArray_Object.getInt("sec"));
                    if (LogUtil.TraceDevID.equals("") || LogUtil.TraceDevID.equals(getSimpleDevice_id())) {
                        LogUtil.e(LogUtil.TIMER, "~~~~> light[ " + getSimpleDevice_id() + " ]响应 Cmd:9-->设备时间:" + getDeviceTime());
                    }
                    // The device time event carries a one-entry map keyed by the full device id,
                    // sent only on "res":0.
                    if(ret.contains("\"res\":"+0)) {
                        HashMap<String, String> mapDeviceTime = new HashMap<>();
                        mapDeviceTime.put(getDevice_id(), getDeviceTime());
                        BulbEvent.sendEvent(new BaseEventModel<>(1048592, mapDeviceTime));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(ret.contains("\"cmd\":19") || ret.contains("\"cmd\":30")){
                // these responses are ignored
            } else if(ret.contains("\"cmd\":13") || ret.contains("\"cmd\":14") || ret.contains("\"cmd\":17")){ //添加定时器返回:13,14,17

                if (LogUtil.TraceDevID.equals("") || LogUtil.TraceDevID.equals(getSimpleDevice_id())) {
                    LogUtil.e(LogUtil.TIMER, "~~~~> light[ " + getSimpleDevice_id() + " ]响应 Cmd:13,14,17 -->添加定时器 ");
                }

                // Add-timer replies are broadcast raw, without checking res, so listeners must
                // read the result themselves.
                BulbEvent.sendEvent(new BaseEventModel<>(1048597, ret));
            } else if(ret.contains("\"cmd\":23")){ //删除定时器返回

                if (LogUtil.TraceDevID.equals("") || LogUtil.TraceDevID.equals(getSimpleDevice_id())) {
                    LogUtil.e(LogUtil.TIMER, "~~~~> light[ " + getSimpleDevice_id() + " ]响应 Cmd:23 -->删除定时器 ");
                }

                // The delete reply is reduced to a success flag: true when the text contains
                // "res":0.
                BulbEvent.sendEvent(new BaseEventModel<>(1048598, ret.contains("\"res\":"+0)));
            } else if(ret.contains("\"cmd\":29")){

                if (LogUtil.TraceDevID.equals("") || LogUtil.TraceDevID.equals(getSimpleDevice_id())) {
                    LogUtil.e(LogUtil.TIMER, "~~~~> light[ " + getSimpleDevice_id() + " ]响应 Cmd:29 -->设置时区 ");
                }

                // The timezone-set reply is reduced to a success flag in the same way.
                BulbEvent.sendEvent(new BaseEventModel<>(1048593, ret.contains("\"res\":"+0)));
            } else if(ret.contains("\"cmd\":26")) { //修改定时器返回
                if (LogUtil.TraceDevID.equals("") || LogUtil.TraceDevID.equals(getSimpleDevice_id())) {
                    LogUtil.e(LogUtil.TIMER, "~~~~> light[ " + getSimpleDevice_id() + " ]响应 Cmd:26 -->修改定时器 ");
                }
                // The modify-timer reply is reduced to a success flag in the same way.
                BulbEvent.sendEvent(new BaseEventModel<>(1048599, ret.contains("\"res\":"+0)));

            } else if (ret.contains("\"cmd\":35")) {

                // A cmd 35 reply is parsed with fastjson and sent as an object. A parse failure
                // reaches the outer catch, and no event is sent.
                BulbEvent.sendEvent(new BaseEventModel<>(2097157, JSON.parseObject(ret)));

            }
        } catch (Exception e) {
            // Exceptions from any branch not caught inside it end here. Updates already applied to
            // the bean and inherited fields are not rolled back.
            e.printStackTrace();
        }
    }


    @Override
    public void goToControlActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, Ui4_DeviceControlActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("devId", getDeviceInfo().getDeviceId());
        intent.putExtra("bundle", bundle);
        context.startActivity(intent);
    }

    @Override
    public void goToSceneActivity(Activity activity, int position, int requestCode) {
        Intent intent = new Intent();
        intent.setClass(activity, SceneBulbCtrlActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("devId", getDeviceInfo().getDeviceId());
        bundle.putInt("sceneIndex", position);
        intent.putExtra("bundle", bundle);
        activity.startActivityForResult(intent, requestCode);
    }


    @Override
    public void performAction(SceneDeviceBean device) {
        // Entries that were never configured are skipped without sending anything.
        if (!device.getIsSet()) {
            return;
        }
        if (device.getType() == 1) {
            // Brightness scales 0 to 255 colour values onto the device's 0 to 5000 range. For
            // example, brightness 50 with R 255 gives 0.5 * 255 * 5000 / 255 = 2500, truncated to
            // an int.
            float bright = (float) device.getBrightness() / 100.0f;
            int r = (int) (bright * device.getR() * 5000 / 255);
            int g = (int) (bright * device.getG() * 5000 / 255);
            int b = (int) (bright * device.getB() * 5000 / 255);
            // This colour command zeroes w and m and has no "on" flag, unlike turnOn.
            String command = "{\"cmd\":6,\"r\":" + r
                    + ",\"g\":" + g
                    + ",\"b\":" + b
                    + ",\"w\":" + 0
                    + ",\"m\":" + 0 + "}\r\n";
            sendCommand(command, 1);
        } else if (device.getType() == 2) {
            // The stored index is sent plus one, so a stored 0 goes out as index 1, the lowest
            // effect index parseState accepts back. freq is passed unchanged.
            String command = "{\"cmd\":7,\"index\":" + (device.getIndex() + 1)            // index+1
                    + ",\"freq\":" + device.getFreq()
                    + "}\r\n";
            sendCommand(command, 1);
        } else if (device.getType() == 3) {

            float bright = (float) device.getBrightness() / 100.0f;
            int r = (int) (bright * device.getR() * 5000 / 255);
            int g = (int) (bright * device.getG() * 5000 / 255);
            int b = (int) (bright * device.getB() * 5000 / 255);
            // The same brightness scaling as type 1 is applied to all five channels, so a scene
            // can mix colour with the w and m channels.
            int w = (int) (bright * device.getW() * 5000 / 255);
            int m = (int) (bright * device.getM() * 5000 / 255);
            // Unlike type 1, this command also carries "temp":1.
            String command = "{\"cmd\":6,\"r\":" + r
                    + ",\"g\":" + g
                    + ",\"b\":" + b
                    + ",\"w\":" + w
                    + ",\"m\":" + m
                    + ",\"temp\":" + 1
                    + "}\r\n";
            sendCommand(command, 1);

        } else if (device.getType() == 4) {
            // Types 4 and 5 reuse the plain power commands, with their fixed half-scale w level on
            // switch-on.
            turnOn();
        } else if (device.getType() == 5) {
            turnOff();
        }
    }
}
