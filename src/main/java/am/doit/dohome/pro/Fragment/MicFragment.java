/*
 * Turns live microphone volume into colour commands for the current light while a mic switch is
 * on. The fragment binds a microphone service, and once the binder arrives it starts noise
 * detection with itself as the listener. Each reported volume reaches onMicVolume, which hands it
 * to handleWifiMicCommand_NEW: OTP lights get a hex action string, and other devices get a JSON
 * command. The switch view's selected state is the lasting on/off flag, and the visibility and
 * lifecycle callbacks use it to restart or stop detection. A quick triple tap on the wave view
 * toggles a decibel readout in the activity title.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.BaseFragmentActivity;
import am.doit.dohome.pro.Activity.Ui4_DeviceControlActivity;
import am.doit.dohome.pro.Activity.Ui4_OTPControlActivity;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.OTPLight;
import am.doit.dohome.pro.Interface.AudioRecordListener;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Service.BulbMicrophoneService;
import am.doit.dohome.pro.Utilities.Conversion;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.PermissionHelper;
import am.doit.dohome.pro.Utilities.ToastUtil;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;

/**
 * Implements AudioRecordListener so the bound service can deliver volumes to onMicVolume; raw
 * samples to onMicData are ignored.
 */
public class MicFragment extends Fragment implements View.OnClickListener, AudioRecordListener {
    private BaseFragmentActivity activity;
    private BaseDevice device;
    private View rootView;
    private View iv_mic_switch;
    /**
     * Null until onServiceConnected runs, which happens after bindService returns, so every use
     * checks for null first.
     */
    private BulbMicrophoneService.MicrophoneBinder microphoneBinder;
    /**
     * Tracks visibility from onHiddenChanged; onStart and onStop read it to decide whether
     * detection should keep running.
     */
    private boolean isPageShow = true;
    private ServiceConnection bulbAudioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // onServiceDisconnected does nothing, so this reference is only replaced by a later
            // connection.
            microphoneBinder = (BulbMicrophoneService.MicrophoneBinder) iBinder;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };
    /**
     * r, g and b hold a 0–255 colour for handleWifiMicCommand_old; g_plus and b_plus are its
     * direction flags (1 rising, -1 falling, 0 idle). toStartRecord resets them.
     */
    private int r = 0;
    private int g = 0;
    private int b = 0;
    private int r_plus = 1;
    private int g_plus = 1;
    private int b_plus = 1;
    /**
     * Multiplier between 0 and 1 applied by the old mapping; every stop path resets it to 1.
     */
    private double brightness = 1;
    /**
     * Set only from the result of openAudioRecord_new and cleared on every stop path; the WiFi
     * send paths check it before sending.
     */
    private boolean isRecordAudio = false;
    private boolean isBound = false;
    /**
     * Previous truncated volume, kept for the Last and AVG figures in the decibel readout.
     */
    private int mLastVolume = 0;
    private boolean ShowDecibels = false;
    /**
     * Timestamps of the last three taps on the wave view, oldest first.
     */
    long[] mHits = new long[3];
    /**
     * Position in the colour cycle. It runs 0–6 in handleWifiMicCommand_NEW and is also set by
     * handleWifiMicCommand.
     */
    private int loopIndex = 0;
    /**
     * Volume-to-pulse-width factor in handleWifiMicCommand, e.g. volume 30 gives 30*80 = 2400.
     */
    private double MIC_SPEED = 80;
    /**
     * The first missing-permission case triggers the system request. Later cases request again
     * only when a rationale should be shown; otherwise they open the manual settings dialog.
     */
    private boolean isAudioPermissionRequested = false;

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding stops detection but leaves the switch selected, so showing the page again resumes
        // recording.
        if (hidden) {
            isPageShow = false;
            brightness = 1;
            isRecordAudio = false;
            if (microphoneBinder != null) microphoneBinder.stopNoiseDetection();
        } else {
            isPageShow = true;
            // Binds again on every show, and isBound takes the latest result.
            bindStartMicrophoneService();
            // Recording resumes only if the user left the switch on, and the power-on state is
            // pushed to the activity's other pages.
            if (iv_mic_switch.isSelected()) {
                isRecordAudio = openAudioRecord_new();
                SyncPowerOnToFrags(true);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // rootView comes from onCreateView, which runs before this callback.
        iv_mic_switch = rootView.findViewById(R.id.iv_start_mic);
        iv_mic_switch.setOnClickListener(this);
        rootView.findViewById(R.id.wave_loading_view).setOnClickListener(this);
        activity = (BaseFragmentActivity) getActivity();
        // The host must be a BaseFragmentActivity or this cast throws.
        device = activity.getDevice();///传递设备对象
        bindStartMicrophoneService();//绑定麦克风服务
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with onStop: recording restarts when the page is visible and the switch is on.
        if (isPageShow && iv_mic_switch.isSelected()) isRecordAudio = openAudioRecord_new();
    }

    private void doMultiClickTask() {
        // Slides the window left and appends the current time. The toggle fires when the oldest of
        // three taps is within 500 ms, e.g. taps at 1000, 1200 and 1400 give 1000 >= 900.
        System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
        mHits[mHits.length - 1] = SystemClock.uptimeMillis();
        if (mHits[0] >= (SystemClock.uptimeMillis() - 500)) {
            ShowDecibels = !ShowDecibels;
            ToastUtil.showToast(activity, ShowDecibels ? "采集分贝值" : "关闭分贝值");
            // A fresh zeroed array means a fourth quick tap cannot toggle again until three new
            // taps are collected.
            mHits = null;
            mHits = new long[3];
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_start_mic:
                ImageView isv = (ImageView) v;
                // Switching off stops detection and resets the recording flag and brightness.
                if (isv.isSelected()) {
                    if (microphoneBinder != null) microphoneBinder.stopNoiseDetection();
                    brightness = 1;
                    isRecordAudio = false;
                    isv.setSelected(false);
                } else {
                    isRecordAudio = openAudioRecord_new();
                    // The switch is selected only if recording actually started, but power-on is
                    // synced either way.
                    isv.setSelected(isRecordAudio);
                    SyncPowerOnToFrags(true);
                }
                break;
            case R.id.wave_loading_view:
                doMultiClickTask();
                break;
            default:
                break;
        }
    }

    ///设置开关
    private void SyncPowerOnToFrags(boolean poweron) {
        // Two independent checks; a host of neither type receives nothing.
        if (activity instanceof Ui4_DeviceControlActivity) {
            ((Ui4_DeviceControlActivity) activity).SyncPowerOnToFrags(poweron);
        }
        if (activity instanceof Ui4_OTPControlActivity) {
            ((Ui4_OTPControlActivity) activity).SyncPowerOnToFrags(poweron);
        }
    }

    private void bindStartMicrophoneService() {
        Intent BulbMicrophoneService = new Intent(getActivity(), BulbMicrophoneService.class);
        // BIND_AUTO_CREATE starts the service if needed. The binder arrives asynchronously, so an
        // immediate openAudioRecord_new can return false.
        isBound = getActivity().bindService(BulbMicrophoneService, bulbAudioConnection, getActivity().BIND_AUTO_CREATE);
    }

    public boolean openAudioRecord_new() {
        // Before API 23, RECORD_AUDIO is granted at install time, so recording starts directly.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // 判断是否需要 向用户解释，为什么要申请该权限
                if (!isAudioPermissionRequested || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECORD_AUDIO)) {
                    // 请求权限
                    isAudioPermissionRequested = true;
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, 0);
                } else {
                    toAuthorizeManually();
                }
                // Every missing-permission path returns false, which leaves the switch unselected.
                return false;
            } else {
                // Even with the permission granted, this helper check can still route the user to
                // the settings dialog.
                if (PermissionHelper.isAudioEnable()) {
                    Toast.makeText(getActivity(), getString(R.string.start_recording), Toast.LENGTH_LONG).show();
                    return toStartRecord();
                } else {
                    toAuthorizeManually();
                    return false;
                }
            }
        } else {
            return toStartRecord();
        }
    }

    /**
     * A non-dismissable dialog. Confirm opens this app's system details page; cancel leaves the
     * control screen through goBack.
     */
    private void toAuthorizeManually() {
        new XPopup.Builder(getActivity())
                .dismissOnTouchOutside(false)
                .asConfirm(
                        getString(R.string.miss_permission),
                        getString(R.string.record_auth_failed),
                        getString(R.string.cancel),
                        getString(R.string.confirm), new OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.parse("package:" + getActivity().getPackageName());
                                intent.setData(uri);
                                getActivity().startActivity(intent);
                            }
                        }, new OnCancelListener() {
                            @Override
                            public void onCancel() {
                                // Three device id strings select the OTP activity and any other id
                                // selects the device control activity; the cast throws if the host
                                // is of another type.
                                if (device.getDevice_id().equals("_DT-OTP-WY") || device.getDevice_id().equals("_DT-OTP-STRIP") || device.getDevice_id().equals("_DT-OTP-WYRGB")) {
                                    ((Ui4_OTPControlActivity) getActivity()).goBack();
                                } else {
                                    ((Ui4_DeviceControlActivity) getActivity()).goBack();
                                }
                            }
                        }, false)
                .show();
    }

    /**
     * Seeds the old mapping with full red and rising green. Returns true only when the binder is
     * already connected and detection has started.
     */
    private boolean toStartRecord() {
        r = 255;
        g = 0;
        b = 0;
        r_plus = 0;
        g_plus = 1;
        b_plus = 0;
        if (microphoneBinder != null) {
            microphoneBinder.startNoiseDetection(this);
            return true;
        }
        return false;
    }

    ///麦克回调返回分贝值
    @Override
    public void onMicVolume(double v) {
        // Truncates the volume and averages it with the previous one, e.g. last 40 and now 61 give
        // (40+61)/2 = 50.
        int value = (int) v;
        int avgValue = (mLastVolume + value) / 2;
        if (ShowDecibels) {
            // The title readout appears only after the triple-tap toggle.
            if (activity instanceof Ui4_DeviceControlActivity) {
                ((Ui4_DeviceControlActivity) activity).setTitleStrInthread(String.format("Cur: %1$d | Last: %2$d | AVG: %3$d", value, mLastVolume, avgValue));
            }
            if (activity instanceof Ui4_OTPControlActivity) {
                ((Ui4_OTPControlActivity) activity).setTitleStrInthread(String.format("Cur: %1$d | Last: %2$d | AVG: %3$d", value, mLastVolume, avgValue));
            }
        }
        // Updated after the readout so that Last shows the previous sample.
        mLastVolume = value;
        handleWifiMicCommand_NEW(value);
    }

    @Override
    public void onMicData(short[] shorts) {
    }

    ///{"cmd":6,"r":5000,"g":5000,"b":5000,"smooth":1,"t":100}
    ///{"cmd":6,"r":5000,"g":0,"b":0}
    private void handleWifiMicCommand_NEW(int value) {
        // Fade time shrinks as volume grows: 0 gives 10, 45 gives 10-4 = 6, and 100 or more gives
        // 0.
        int delay = 0;///RGB变换之间的渐变时间，音量越大时间越短
        if (value >= 100) {
            delay = 0;
        } else {
            delay = 10 - value / 10;
        }
        //根据麦克采集的value进行颜色选取，内部循环变化，红->绿->蓝->紫->黄->青->白->红
        int valueR = 0, valueG = 0, valueB = 0;//[0, 5000];
        // Scales volume to the 0–5000 pulse range, e.g. 40 gives 2600 and 77 gives 5005, which is
        // clamped below.
        int valueRGB = value * 65;//-58dc--3770 -68dc--4420  -78dc--5070 不能超过5000啊
        // A quiet sample of 25 or less keeps all channels at 0 and does not advance loopIndex, so
        // an all-off colour is sent.
        if (value <= 25) {
        } else if (loopIndex == 0) {
            valueR = valueRGB;
            valueG = 0;
            valueB = 0;
            ++loopIndex;
        } else if (loopIndex == 1) {
            valueR = 0;
            valueG = valueRGB;
            valueB = 0;
            ++loopIndex;
        } else if (loopIndex == 2) {
            valueR = 0;
            valueG = 0;
            valueB = valueRGB;
            ++loopIndex;
        } else if (loopIndex == 3) {
            valueR = valueRGB;
            valueG = 0;
            valueB = valueRGB;
            ++loopIndex;
        } else if (loopIndex == 4) {
            valueR = valueRGB;
            valueG = valueRGB;
            valueB = 0;
            ++loopIndex;
        } else if (loopIndex == 5) {
            valueR = 0;
            valueG = valueRGB;
            valueB = valueRGB;
            ++loopIndex;
        } else if (loopIndex == 6) {
            valueR = valueRGB;
            valueG = valueRGB;
            valueB = valueRGB;
            loopIndex = 0;
        }
        // Clamps each channel to [0, 5000] before either device branch.
        if (valueR >= 5000) valueR = 5000;
        if (valueG >= 5000) valueG = 5000;
        if (valueB >= 5000) valueB = 5000;
        if (valueR <= 0) valueR = 0;//防止负值
        if (valueG <= 0) valueG = 0;
        if (valueB <= 0) valueB = 0;

        ///OTP麦克风控制
        if (device instanceof OTPLight) {
            OTPLight otpLight = (OTPLight) device;
            if (otpLight == null) return;
            // Rescales to 0–255 for OTP lights, e.g. 2600*255/5000 = 132.
            valueR = valueR * 255 / 5000;
            valueG = valueG * 255 / 5000;
            valueB = valueB * 255 / 5000;
            int valueW = 0;
            String groupid = Conversion.intToHexStr(otpLight.getGroupID(), 2);
            String strR = Conversion.intToHexStr(valueR, 2);
            String strG = Conversion.intToHexStr(valueG, 2);
            String strB = Conversion.intToHexStr(valueB, 2);
            String strW = Conversion.intToHexStr(valueW, 2);
            // Concatenates a fixed prefix, R, G, B, W (always 0), the group id and a trailing zero
            // field.
            String mic_singleColorPlay = "80" + strR + strG + strB + strW + groupid + "0000";
            otpLight.doAction(activity, mic_singleColorPlay, true);
            LogUtil.e(LogUtil.OTP, "操作: 音乐播放---> RGB= " + valueR + ", " + valueG + ", " + valueB);
        } else if (isRecordAudio) {
            String strScriptDir = "";
            // With no delay the colour jumps (smooth 0). Otherwise smooth 1 with t set to the
            // delay, e.g. volume 45 sends t 6.
            if (delay == 0) {
                strScriptDir = "{\"cmd\":6,\"" + "r" + "\":" + valueR + ",\"" + "g" + "\":" + valueG + ",\"" + "b" + "\":" + valueB + ",\"w\":" + 0 + ",\"m\":" + 0 + ",\"smooth\":" + 0 + "}\r\n";
                device.sendCommand(strScriptDir, 3);
            } else {
                strScriptDir = "{\"cmd\":6,\"" + "r" + "\":" + valueR + ",\"" + "g" + "\":" + valueG + ",\"" + "b" + "\":" + valueB + ",\"w\":" + 0 + ",\"m\":" + 0 + ",\"smooth\":" + 1 + ",\"t\":" + delay + "}\r\n";
                device.sendCommand(strScriptDir, 3);
            }
            String strLog = "=== Mic 声音采集:  Value = " + value + " ---> RGB(5)= " + valueR + "," + valueG + "," + valueB + ", 0,0\n       ------------------------------------------------------------------";
            LogUtil.e(LogUtil.Mic, strLog);
        }
    }

    /**
     * Band-based mapping. Volumes 21–28 step through four colours using loopIndex, and higher
     * bands pick a fixed colour and reset loopIndex. E.g. 40 gives green 3200; 90 gives green 5000
     * and blue 7200, which is clamped to 5000.
     */
    private void handleWifiMicCommand(int value) {
        int valueR = 0, valueG = 0, valueB = 0;//[0, 5000];
        if (value <= 20) {
        } else if (value <= 28) {
            if (loopIndex == 0) {
                loopIndex = 1;
                valueR = (int) (0 + MIC_SPEED * value);
            } else if (loopIndex == 1) {
                loopIndex = 2;
                valueG = (int) (0 + MIC_SPEED * value);
            } else if (loopIndex == 2) {
                loopIndex = 3;
                valueB = (int) (0 + MIC_SPEED * value);
            } else {
                loopIndex = 0;
                valueR = (int) (0 + MIC_SPEED * value);
                valueB = (int) (0 + MIC_SPEED * value);
            }
        } else if (value <= 36) {
            valueR = (int) (0 + MIC_SPEED * value);
            valueG = (int) (0 + MIC_SPEED * value);
            loopIndex = 3;
        } else if (value <= 44) {
            valueG = (int) (0 + MIC_SPEED * value);
            loopIndex = 1;
        } else if (value <= 54) {
            valueG = valueB = (int) (0 + MIC_SPEED * value);
            loopIndex = 4;
        } else if (value <= 64) {
            valueB = (int) (0 + MIC_SPEED * value);
            loopIndex = 2;
        } else if (value <= 74) {
            valueR = valueB = (int) (0 + MIC_SPEED * value);
            loopIndex = 0;
        } else if (value <= 84) {
            valueR = (int) (0 + MIC_SPEED * value);
            valueG = 5000;
            loopIndex = 3;
        } else {
            valueG = 5000;
            valueB = (int) (0 + MIC_SPEED * value);
            loopIndex = 3;
        }
        if (valueR >= 5000) valueR = 5000;
        if (valueG >= 5000) valueG = 5000;
        if (valueB >= 5000) valueB = 5000;
        if (valueR <= 0) valueR = 0;//防止负值
        if (valueG <= 0) valueG = 0;
        if (valueB <= 0) valueB = 0;

        // Sends only while recording, with no smoothing fields.
        if (isRecordAudio) {
            String strScriptDir = "{\"cmd\":6,\"" + "r" + "\":" + valueR + ",\"" + "g" + "\":" + valueG + ",\"" + "b" + "\":" + valueB + ",\"w\":" + 0 + ",\"m\":" + 0 + ",\"smooth\":" + 0 + "}\r\n";
            device.sendCommand(strScriptDir, 3);
            String strLog = "=== Mic 声音采集:  Value = " + value + " ---> RGB(5)= " + valueR + "," + valueG + "," + valueB + ", 0,0\n       ------------------------------------------------------------------";
            LogUtil.e(LogUtil.Mic, strLog);
        }
    }

    /**
     * Volume above 20 drives the colour. g ramps up to 255 and back to 0, then b does the same,
     * and the ramp alternates between them. Brightness is (v+10)/100 capped at 1, e.g. value 50
     * gives v 30 and brightness 0.4.
     */
    private void handleWifiMicCommand_old(int value) {
        // 这里是处理音量值
        int v = value - 20;
        if (v < 0) v = 0;
        if (g_plus == 1) {
            g += v;
            if (g > 255) {
                g = 255;
                g_plus = -1;
            }
        } else if (g_plus == -1) {
            g -= v;
            if (g < 0) {
                g = 0;
                g_plus = 0;
                b_plus = 1;
            }
        } else if (b_plus == 1) {
            b += v;
            if (b > 255) {
                b = 255;
                b_plus = -1;
            }
        } else if (b_plus == -1) {
            b -= v;
            if (b < 0) {
                b = 0;
                b_plus = 0;
                g_plus = 1;
            }
        }

        v += 10;
        brightness = (double) v / 100;
        if (brightness > 1) brightness = 1;

        // Skips the send when the fragment is detached, since the command is posted to the UI
        // thread.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isRecordAudio) {
                    // Brightness is applied and truncated before scaling, e.g. 255 at 0.4 gives
                    // 102*5000/255 = 2000.
                    int valueR = (int) (r * brightness) * 5000 / 255;//脉宽上限5000
                    int valueG = (int) (g * brightness) * 5000 / 255;//脉宽上限5000
                    int valueB = (int) (b * brightness) * 5000 / 255;//脉宽上限5000
                    String strScriptDir = "{\"cmd\":6,\"" + "r" + "\":" + valueR + ",\"" + "g" + "\":" + valueG + ",\"" + "b" + "\":" + valueB + ",\"w\":" + 0 + ",\"m\":" + 0 + "}\r\n";
                    device.sendCommand(strScriptDir, 3);
                }
            }
        });
    }

    /**
     * Sends an OTP sound command with the volume scaled from 0–100 to 0–255, e.g. 60 gives 153,
     * plus the group id.
     */
    private void handleOtpMicCommand(double value) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isRecordAudio) {
                    ///声控指令[0x89]：分贝值(0x00~0xFF) + 组别
                    OTPLight otpLight = (OTPLight) device;
                    String groupid = Conversion.intToHexStr(otpLight.getGroupID(), 2);
                    int intValue = (int) (value * 255.0 / 100.0);
                    String strValue = Conversion.intToHexStr(intValue, 2);
                    String string = "89" + strValue + "000000" + groupid + "0000";
                    otpLight.doAction(getActivity(), string, true);
                    String strLog = "操作: 声控---> 参考分贝= " + value + ", decibel= " + intValue + " 分贝[ " + strValue + " ]";
                    LogUtil.e(LogUtil.OTP, strLog);
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops only when the page is hidden or the switch is off. A visible, switched-on page
        // keeps detecting after onStop, and onStart opens it again.
        if (!isPageShow || !iv_mic_switch.isSelected()) {
            brightness = 1;
            isRecordAudio = false;//停止发送麦克风声音
            iv_mic_switch.setSelected(false);//关闭麦克风开关
            if (microphoneBinder != null) microphoneBinder.stopNoiseDetection();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        iv_mic_switch.setSelected(false);
        isRecordAudio = false;
        if (microphoneBinder != null) microphoneBinder.stopNoiseDetection();
        brightness = 1;
        if (bulbAudioConnection != null) {
            if (isBound) {
                // Unbinds only if the last bind succeeded, then stops the service itself.
                getActivity().unbindService(bulbAudioConnection);
                isBound = false;
            }
        }
        getActivity().stopService(new Intent(getActivity(), BulbMicrophoneService.class));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated with no parent; onActivityCreated later looks up its views.
        rootView = inflater.inflate(R.layout.tab_mic_fragment, null);
        return rootView;
    }
}
