/*
 * Keeps this device's state up to date from its JSON replies and turns it into a status label.
 * parseState sorts each reply by the cmd number found in its text: cmd 25 fills the shared
 * LightBean with colour channels or an effect index, cmd 4 and 21 store version and timezone, cmd
 * 9 and 21 store the device clock, and timer replies go on to Light. getState then reads the
 * bean's stat and effect index, plus the frequency kept from the last effect reply, to pick a
 * string. localSend asks for the cmd 25 state over TCP, and colour temperature and scenes are not
 * supported.
 */
package am.doit.dohome.pro.Device;

import am.doit.dohome.pro.Activity.FishTankBulbActivity;
import am.doit.dohome.pro.Bean.LightBean;
import am.doit.dohome.pro.Event.BaseEventModel;
import am.doit.dohome.pro.Event.BulbEvent;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.TimezoneHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.gson.Gson;

import org.json.JSONObject;

public class Tank extends Light {
    /**
     * Values of the bean's stat: off, one constant colour, or a running effect; parseState sets
     * them and getState reads them.
     */
    public final static int TANK_OFF = 0;
    public final static int TANK_CONSTANT_COLOR = 1;
    public final static int TANK_MODE = 2;

    private final String TAG = "Tank";
    /**
     * Frequency from the last type-2 cmd 25 reply; it starts at 0, so the loop label ends in 25
     * until such a reply arrives.
     */
    private int freq = 0 ;

    public Tank(LightBean deviceBean) {
        super(deviceBean);
        devIconId = R.drawable.ic_tank3;
        sceneItemIconId = R.drawable.ic_tank3;
    }

    @Override
    public void goToControlActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context,FishTankBulbActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("devId", getDeviceInfo().getDeviceId());
        intent.putExtra("bundle",bundle);
        context.startActivity(intent);
    }

    @Override
    public void goToSceneActivity(Activity activity, int devColor, int type) {
        Toast.makeText(activity, activity.getString(R.string.un_supported_device), Toast.LENGTH_SHORT).show();
    }

    @Override
    public int[] setColorTemperature(float V, float S) {
        // Both temperature calls return all zeros, so nothing is driven for this device.
        return new int[]{0,0,0,0,0};
    }

    @Override
    public int[] onTemperatureBtnTouched(int id) {
        return new int[]{0,0,0,0,0};
    }

    @Override
    public String getState(Context context) {
        LightBean deviceInfo = (LightBean) getDeviceInfo();
        // Stats other than these three, and effect indices outside 0x19 to 0x20, fall through to
        // the online label.
        if(deviceInfo.getStat() == TANK_OFF){
            return context.getString(R.string.off);
        }else if(deviceInfo.getStat() == TANK_CONSTANT_COLOR){
            return context.getString(R.string.color_mode);
        }else if(deviceInfo.getStat() == TANK_MODE) {

            int index = deviceInfo.getEffectIndex();
            // For this effect, freq 0 to 3 appends 25, 50, 75 or 100 to the loop label; any other
            // freq gives unknown.
            if(index==0x19){
                if(freq==0){
                    return context.getString(R.string.loop) + "25";
                }
                if (freq==1){
                    return context.getString(R.string.loop) + "50";
                }
                if (freq==2){
                    return context.getString(R.string.loop) + "75";
                }
                if (freq==3){
                    return context.getString(R.string.loop) + "100";
                }
                return context.getString(R.string.unknown);
            }
            if (index==0x1A){
                return context.getString(R.string.thunder);
            }
            if (index==0x1B){
                return context.getString(R.string.strong_thunder);
            }
            if (index==0x1C){
                return context.getString(R.string.cloud_a);
            }
            if (index==0x1D){
                return context.getString(R.string.cloud_b);
            }
            if (index==0x1E){
                return context.getString(R.string.pairing_complete);
            }
            if (index==0x1F){
                return context.getString(R.string.sequence_run);
            }
            if (index==0x20){
                return context.getString(R.string.sequence_preview);
            }
        }
        return context.getString(R.string.online);
    }


    @Override
    public void parseState(String stateJson, boolean localFlg) {
        LogUtil.e(TAG,"~~~>  bulb isLocal:"+localFlg+" parseState ="+stateJson);
        // Replies are told apart by substring tests on the raw text, tried in this order; a reply
        // matching none of them is ignored.
        if(stateJson.contains("\"cmd\":25")){
            Gson gson = new Gson();
            LightBean lightBean = (LightBean) getDeviceInfo();
            // Type 1 carries a constant colour, type 2 an effect.
            if (stateJson.contains("\"type\":1")) {//灯
                DeviceStatConstant statConstant;
                try {
                    // A parse failure returns before any bean field changes.
                    statConstant = gson.fromJson(stateJson, DeviceStatConstant.class);
                } catch (Exception e){
                    e.printStackTrace();
                    LogUtil.e(TAG, "gson解析异常1");
                    return;
                }
                lightBean.setStat(statConstant.getType());
                // Channels arrive on a 0 to 5000 scale and are stored on 0 to 255 with integer
                // division; for example 5000 becomes 255 and 2500 becomes 127.
                lightBean.setRecvR(statConstant.getR()*255/5000);
                lightBean.setRecvG(statConstant.getG()*255/5000);
                lightBean.setRecvB(statConstant.getB()*255/5000);
                lightBean.setRecvW(statConstant.getW()*255/5000);
                lightBean.setRecvM(statConstant.getM()*255/5000);
                // The stat copied from the reply is replaced here: all five channels at zero reads
                // as off, any non-zero channel as constant colour.
                if(statConstant.getR() == 0 && statConstant.getG() == 0 &&statConstant.getB() == 0 &&statConstant.getW() == 0 &&statConstant.getM() == 0){
                    lightBean.setStat(TANK_OFF);
                }else{
                    lightBean.setStat(TANK_CONSTANT_COLOR);
                }
            }else if(stateJson.contains("\"type\":2")){//effect

                DeviceStatPreset statPreset;
                try {
                    statPreset = gson.fromJson(stateJson, DeviceStatPreset.class);
                } catch (Exception e){
                    e.printStackTrace();
                    LogUtil.e(TAG, "gson解析异常2");
                    return;
                }
                int index = statPreset.getIndex();
                // freq is kept on the device rather than the bean, and getState reads it only for
                // the loop effect.
                freq = statPreset.getFreq();
                lightBean.setEffectIndex(index);
                lightBean.setStat(statPreset.getType());
            }

        }else if(stateJson.contains("\"cmd\":4")) {

            Gson gson = new Gson();

            // Replies carrying a chip key are read with NewDeviceInfoBean, whose chip name is
            // stored lowercased; replies without it use DeviceInfoBean and leave chip unchanged.
            if (stateJson.contains("\"chip\":")) {
                NewDeviceInfoBean deviceInfoBean;
                try {
                    deviceInfoBean = gson.fromJson(stateJson, NewDeviceInfoBean.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e(TAG, "gson解析异常3");
                    return;
                }

                setDevVersion(deviceInfoBean.getVer());
                setRepeater(deviceInfoBean.getRepeater());
                setTimezone(deviceInfoBean.getTz());
                if (stateJson.contains("tzMinute")) {
                    setTimezoneMinute(deviceInfoBean.getTzMinute());
                } else {
                    // With no tzMinute in the reply, TimezoneHelper.getLocTimeZone is called and
                    // then index 1 of Globals.LocTimeZone is stored; the cmd 21 branch uses the
                    // same fallback.
                    TimezoneHelper.getLocTimeZone();
                    setTimezoneMinute(Globals.LocTimeZone[1]);
                }
                setChip(deviceInfoBean.getChip().toLowerCase());
            } else { // response without chip info

                DeviceInfoBean deviceInfoBean;
                try {
                    deviceInfoBean = gson.fromJson(stateJson, DeviceInfoBean.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e(TAG, "gson解析异常4");
                    return;
                }
                setDevVersion(deviceInfoBean.getVer());
                setRepeater(deviceInfoBean.getRepeater());
                setTimezone(deviceInfoBean.getTz());
                if (stateJson.contains("tzMinute")) {
                    setTimezoneMinute(deviceInfoBean.getTzMinute());
                } else {
                    TimezoneHelper.getLocTimeZone();
                    setTimezoneMinute(Globals.LocTimeZone[1]);
                }

            }

        }else if(stateJson.contains("\"cmd\":21")) {
            // Version, timezone and clock are read only when localFlg is false; a missing key
            // throws and is only logged, so fields set before it keep their new values.
            if(!localFlg){
                try {
                    JSONObject object = new JSONObject(stateJson);
                    setDevVersion(object.getString("ver"));
                    setTimezone(object.getInt("tz"));
                    if (stateJson.contains("tzMinute")) {
                        setTimezoneMinute(object.getInt("tzMinute"));
                    } else {
                        TimezoneHelper.getLocTimeZone();
                        setTimezoneMinute(Globals.LocTimeZone[1]);
                    }

                    setYear(object.getInt("year"));
                    setMonth(object.getInt("mon"));
                    setDay(object.getInt("day"));
                    setHour(object.getInt("hour"));
                    setMinute(object.getInt("min"));
                    setSecond(object.getInt("sec"));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The timer list is read by Light.
            super.parseState(stateJson, localFlg);
        }else if(stateJson.contains("\"cmd\":9")) {

            try {
                JSONObject object = new JSONObject(stateJson);
                setYear(object.getInt("year"));
                setMonth(object.getInt("mon"));
                setDay(object.getInt("day"));
                setHour(object.getInt("hour"));
                setMinute(object.getInt("min"));
                setSecond(object.getInt("sec"));
                // The event is posted only after all six clock fields parse, since any failure
                // jumps to the catch first.
                BulbEvent.sendEvent(new BaseEventModel<String>(1048592,""));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }else if(stateJson.contains("\"cmd\":13") || stateJson.contains("\"cmd\":14") || stateJson.contains("\"cmd\":17")
                || stateJson.contains("\"cmd\":23") || stateJson.contains("\"cmd\":26")) {
            // Timer acks: Light tells the timer screen.
            super.parseState(stateJson, localFlg);
        }
    }

    @Override public void localSend() {

        // The connection is created on demand before sending the cmd 25 query, the request whose
        // reply parseState's first branch decodes.
        if (tcpConn == null) {
            createTcpConnection();
        }

        String cmd = "{\"cmd\":25}\r\n";
        sendCommandSingle(cmd, 0);
    }



}
