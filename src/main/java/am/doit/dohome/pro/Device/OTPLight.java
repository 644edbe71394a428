/*
 * Turns UI actions for OTP lights into 8-byte commands written as 16 hex characters and passes
 * them, with the current group id, to the shared OTPHelper for broadcasting. The group id defaults
 * to 255, the value the ungrouped paths send. setGroupID stores it in the "Otp" preferences under
 * a key chosen from the device id. Colour-temperature values are cached by setColorTemperature and
 * encoded later by parseCmd6 when a JSON command with cmd "6" and a "temp" entry reaches
 * sendCommand.
 */
package am.doit.dohome.pro.Device;

import am.doit.dohome.pro.Activity.Ui4_OTPControlActivity;
import am.doit.dohome.pro.Bean.LightBean;
import am.doit.dohome.pro.Global.GlobalApplication;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.Conversion;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.ToastUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>用于定义OTP 灯的“功能指令”</p>
 * <b> OTPLight 作为实际界面的等价类，处理UI 交互指令的逻辑，绝不进行实际的蓝牙数据包的处理；<b/>
 * <p>OTPLight 实际的数据包处理 交给 {@link OTPHelper} 进行操作</p>
 */
public class OTPLight extends Light {

    //region 全局变量
    private static OTPHelper mOTPHelper;
    /**
     * Group for which the "group changed" toast was last shown; it starts at 0, so the first
     * non-255 group triggers the toast once.
     */
    private int mLastGroupId;
    /**
     * 255 is the default and the group sent by the ungrouped paths. It never triggers the
     * group-changed toast.
     */
    private int mGroupID = 255;
    private Context mContext;
    //endregion

    //region Constructors
    public OTPLight(LightBean lightBean, String homeId, int icon) {
        super(lightBean);
        devIconId = icon;
        mContext = GlobalApplication.getContext();
        mOTPHelper = OTPHelper.getInstance();
    }

    /**
     * 自动推断附近OTP 灯光设备，调用此构造函数
     */
    public OTPLight(LightBean lightBean, String homeId, boolean isColorLight) {
        super(lightBean);
        devIconId = isColorLight ? R.drawable.ui4_light_color : R.drawable.ui4_light_wy;
        mContext = GlobalApplication.getContext();
        MySpUtil.putInt(mContext, "Otp", homeId, mGroupID);//首次创建该OTP灯，将GroupID置为默认255
        mOTPHelper = OTPHelper.getInstance();
    }
    //endregion

    @Override
    public boolean isTurnedOn() {
        return false;
    }

    @Override
    public String getState(Context context) {
        return null;
    }

    public int getGroupID() {
        return mGroupID;
    }

    /**
     * Device ids other than the three listed only update the field and are not saved to
     * preferences.
     */
    public synchronized void setGroupID(int groupID) {
        mGroupID = groupID;
        // 记录分组ID到SP
        String strDEVICE_ID = getDevice_id();
        if (strDEVICE_ID.equals("_DT-OTP-WYRGB")) {
            MySpUtil.putInt(mContext, "Otp", "color_otp_group_id", groupID);
        } else if (strDEVICE_ID.equals("_DT-OTP-STRIP")) {
            MySpUtil.putInt(mContext, "Otp", "strip_otp_group_id", groupID);
        } else if (strDEVICE_ID.equals("_DT-OTP-WY")) {
            MySpUtil.putInt(mContext, "Otp", "warm_otp_group_id", groupID);
        }

    }

    public void turnOn(Activity activity, boolean group, boolean on) {
        // The first command byte is 01 for on and 00 for off.
        String host = on ? "01" : "00";
        if (group) {
            //0100000000FF0000
            mOTPHelper.StartOTP(Conversion.hexStringToBytes(
                    host + "00000000" + Conversion.intToHexStr(mGroupID, 2) + "0000"), mGroupID, true);
        } else {
            //GroupID is 0xFF
            mOTPHelper.StartOTP(Conversion.hexStringToBytes(host + "00000000FF0000"), 255, true);
        }

        // The toast is shown after the command is sent and only when the group differs from the
        // last one shown.
        if (mGroupID != 255 && mLastGroupId != mGroupID) {
            ToastUtil.showLongToast(activity, R.string.tips_otp_group_changed);
            mLastGroupId = mGroupID;
        }
    }

    @SuppressWarnings("all")
    @Override
    public void turnOn() {
        // Always targets group 255, whatever mGroupID holds.
        mOTPHelper.StartOTP(Conversion.hexStringToBytes("0100000000FF0000"), 255, true);
    }

    @SuppressWarnings("all")
    @Override
    public void turnOff() {
        mOTPHelper.StartOTP(Conversion.hexStringToBytes("0000000000FF0000"), 255, true);
    }

    /**
     * Send pairing Light-Action.
     */
    public void doPairing(boolean pairing) {
        //B100000000FF0000
        //B200000000FF0000
        if (pairing)
            mOTPHelper.StartOTP(Conversion.hexStringToBytes("B100000000" + Conversion.intToHexStr(mGroupID, 2) + "0000"), mGroupID, true);
        else
            mOTPHelper.StartOTP(Conversion.hexStringToBytes("B200000000" + Conversion.intToHexStr(mGroupID, 2) + "0000"), mGroupID, true);
    }

    /**
     * 对OTP 灯光设备 进行“操作指令”
     */
    public void doAction(Activity activity, final String cmd, boolean createNewEventID) {
        if (mGroupID != 255 && mLastGroupId != mGroupID) {
            ToastUtil.showLongToast(activity, R.string.tips_otp_group_changed);
            mLastGroupId = mGroupID;
        }
        // createNewEventID is passed as OTPHelper's increaseEvent; false resends with the same
        // event id.
        mOTPHelper.StartOTP(Conversion.hexStringToBytes(cmd), mGroupID, createNewEventID);
    }

    @Override
    public void sendCommand(String cmd6) {
        // Always uses channel 0, and sendCommandSingle does not use the channel value.
        sendCommandSingle(cmd6, 0);
    }

    @Override
    public void sendCommandSingle(String cmd6, int channel) {
        // A null result means nothing is broadcast; parseCmd6 may already have shown a toast.
        String otpCmd7 = parseCmd6(cmd6);
        if (otpCmd7 == null) {
            //特殊指令
            return;
        }
        byte[] bytes = Conversion.hexStringToBytes(otpCmd7);
        mOTPHelper.StartOTP(bytes, mGroupID, true);
    }

    /**
     * 将六位指令转成OPT 能识别的指令
     */
    private String parseCmd6(String cmd6) {
        try {
            JSONObject jsonObject = new JSONObject(cmd6);
            // getString throws JSONException when "cmd" is missing; that is caught below and ends
            // with null.
            String cmd = jsonObject.getString("cmd").trim();
            if (cmd == null) return null;
            if ("".equals(cmd)) return null;
            if ("6".equals(cmd)) {

                StringBuilder sb = new StringBuilder();
                String groupID = Conversion.intToHexStr(mGroupID, 2);


                // Checks the raw JSON text, so "temp" appearing anywhere in it, as a key or a
                // value, selects the colour-temperature packet.
                if (cmd6.contains("temp")) {
                    int brightness = (int) (mBrightness * 100);
                    // Maps brightness 0..1 to 0..100 and proportion 0..1 to 2000..9000. Example:
                    // proportion 0.5 gives 5500 = 0x157C (D_1 "15", D_2 "7C"), and brightness 0.5
                    // gives 50 = "32". With group 255 the packet is "81157C3200FF0000".
                    int temperature = 2000 + (int) (mProportion * (9000 - 2000));

                    LogUtil.e(LogUtil.OTP, "色温= " + temperature + " { " + mProportion + " }" + "， 亮度= " + brightness + " { " + mBrightness + " }");

                    String tempData = String.format("%04X", temperature);
                    String D_1 = tempData.substring(0, 2);
                    String D_2 = tempData.substring(2, 4);
                    String D_3 = String.format("%02X", brightness);

                    LogUtil.e(LogUtil.OTP, "Str= " + tempData + ", D1= "
                            + D_1 + ", D2= " + D_2 + ", D3= " + D_3);

                    sb.append("81").append(D_1).append(D_2).append(D_3).append("00").append(groupID).append("00").append("00");

                } else {
                    int r = Integer.parseInt(jsonObject.getString("r").trim());
                    int g = Integer.parseInt(jsonObject.getString("g").trim());
                    int b = Integer.parseInt(jsonObject.getString("b").trim());
                    int w = Integer.parseInt(jsonObject.getString("w").trim());
                    int s = Integer.parseInt(jsonObject.getString("m").trim());

                    // Scales a 0..5000 channel value to 0..255 with integer division, e.g. 2500 ×
                    // 255 / 5000 = 127 = "7F". The value read from "m" ends up in the last byte,
                    // after the group id and 00.
                    String D_1 = String.format("%02X", r * 255 / 5000);//0~FF
                    String D_2 = String.format("%02X", g * 255 / 5000);
                    String D_3 = String.format("%02X", b * 255 / 5000);
                    String D_4 = String.format("%02X", w * 255 / 5000);
                    String D_5 = String.format("%02X", s * 255 / 5000);


                    sb.append("80").append(D_1).append(D_2).append(D_3).append(D_4).append(groupID).append("00").append(D_5);

                }
                return sb.toString();


            } else if (!"4".equals(cmd) && !"25".equals(cmd) && !"9".equals(cmd)) {
                //当命令不是 开，关，自动时，提示“OTP设备暂不支持此操作指令”
                ToastUtil.showToast(GlobalApplication.getContext(), R.string.otp_not_support_this_operation);
            }

        } catch (JSONException e) {
            // A malformed command is only printed, and the method falls through to return null.
            e.printStackTrace();
        }
        return null;
    }


    //region UI 操作类逻辑

    @Override
    public void goToControlActivity(Context activity) {
        // The control screen receives the device id as "devId" inside a bundle stored under the
        // extra "bundle".
        Intent intent = new Intent();
        intent.setClass(activity, Ui4_OTPControlActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString("devId", getDeviceInfo().getDeviceId());
        intent.putExtra("bundle", bundle);
        activity.startActivity(intent);
    }

    @Override
    public void goToSceneActivity(Activity activity, int mDeviceType, int aType) {
    }

    //endregion

    //region Light - 子类实现的方法
    private float mBrightness;
    private float mProportion;

    @Override
    public int[] setColorTemperature(float brightness, float proportion) {
        // Only caches the values for the next "temp" command; nothing is sent here, and an
        // all-zero array is returned.
        this.mBrightness = brightness;
        this.mProportion = proportion;
        return new int[]{0, 0, 0, 0, 0};
    }

    @Override
    public int[] onTemperatureBtnTouched(int button) {
        // Button 1 sets index 4 to 5000 and button 2 sets index 3 to 5000; any other button
        // returns all zeros.
        int[] channelBrightness = new int[]{0, 0, 0, 0, 0};
        if (button == 1) {
            channelBrightness[4] = 5000;//幻彩
        } else if (button == 2) {
            channelBrightness[3] = 5000;//白光
        }
        return channelBrightness;
    }


    public float getBrightness() {
        return mBrightness;
    }
    //endregion
}
