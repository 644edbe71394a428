/*
 * Drives a warm/cold white light screen: two seek bars set brightness and colour temperature, two
 * buttons jump to full warm or full cold, and four presets can be recalled by tap and saved by
 * long press. Every change ends in a cmd 6 JSON line built from the five values the Light returns
 * for a brightness and temperature, and the same RGB formula tints the glow behind the power
 * button. Slider positions, the last warm/cold action and the mode are kept per device in the
 * "StateOn" preferences and read back when the page is shown. A set of action flags keeps
 * setProgress calls made by code from sending a second command.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.BaseFragmentActivity;
import am.doit.dohome.pro.Bean.LightBean;
import am.doit.dohome.pro.Bean.UserColorBean;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.Light;
import am.doit.dohome.pro.Event.BulbEvent;
import am.doit.dohome.pro.Global.GlobalApplication;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.MyView.ViewExpand.MyAppCompatSeekBar;
import am.doit.dohome.pro.MyView.ViewExpand.MyShadowView;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.ColorUtil;
import am.doit.dohome.pro.Utilities.Constants;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.Storage;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Group;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class WarmColorFragment4 extends BaseFragment implements View.OnLongClickListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener, MyAppCompatSeekBar.MyListener {

    private View rootView;
    /**
     * handleColorChanged drops sends that come sooner than this after the previous one, so a fast
     * drag sends at most one command per 150 ms; the stop handlers zero lastSendTime so the final
     * value is never dropped.
     */
    public final static int CMD_INTERVAL = 150; //发送指令的最小间隔(毫秒)

    /**
     * Chooses which drawer animation and which translation axis initData and onClick use; any
     * value other than 1 or 2 leaves the drawer still and unanimated.
     */
    public static int STYLE = 2; //滑动抽屉样式：1: 横向, 2:竖向

    protected BaseDevice device; //当前设备
    protected LightBean lightBean; //当前设备对应的消息实体

    //预设
    private LinearLayout layout_preset;
    private AppCompatTextView preset_tip;
    private FrameLayout preset_one;
    private FrameLayout preset_two;
    private FrameLayout preset_three;
    private FrameLayout preset_four;
    private CircleImageView civ_preview1, civ_preview2, civ_preview3, civ_preview4;
    private TextView tv_preview1;
    private TextView tv_preview2;
    private TextView tv_preview3;
    private TextView tv_preview4;

    //冷暖
    private LinearLayout layout_lengnuan;

    //按钮
    private MyShadowView effectShadow;
    private Group group_lightOn;
    private AppCompatImageView powerBtn;

    //亮度滚动条
    private AppCompatTextView br_percent; //亮度百分比
    private MyAppCompatSeekBar seekBar_br;
    private MyAppCompatSeekBar seekBar_temp;

    /**
     * Duration in milliseconds of each drawer open or close animation.
     */
    public long drawer_time = Constants.PERSET_DRAWER_TIME; //抽屉滑动时间
    /**
     * Holds the preset drawer's slide distance in pixels: its width with STYLE 1 but its height
     * with STYLE 2.
     */
    public float preset_width = 0; //预设板宽度
    public float lengnuan_width = 0; //冷暖板宽度
    public float lengnuan_height = 0; //冷暖板高度
    private boolean IsTurnOn = false; //是否开灯
    private int progress_br = 50;
    private int progress_temp = 50;
    /**
     * Shadow colour for the current temperature, recomputed wherever progress_temp changes and
     * read by getShadowColor and onConfirmSetColor.
     */
    private int Red, Green, Blue;
    private long lastSendTime = 0; //最后发送命令时间
    private boolean isDrawerOpen = false;
    /**
     * Set only by onSeekBarTouched on ACTION_DOWN and cleared by resetActionState, so
     * onProgressChanged reacts to finger drags but not to setProgress calls made by code.
     */
    private boolean isLumSeekBarTouched = false;
    private boolean isTempSeekBarTouched = false;
    private boolean isLengNuanAction = false; //是否是「冷暖」动作
    private boolean isPresetAction = false; //是否是「预设颜色」动作
    /**
     * Stored under "__Key_Action_Flag" by SyncSeekBarProgress; SyncColorImmediately replays warm
     * or cold light from it instead of the slider values.
     */
    private int lastActionFlag = 0; //最后动作类型(0:无, 1:暖光, 2:冷光)
    public int getActionFlag() {
        return lastActionFlag;
    }
    public int getProgress_br() {
        return progress_br;
    }
    public int getProgress_temp() {
        return progress_temp;
    }

    private boolean isPowerOn = false;
    public boolean isPowerOn() {
        return isPowerOn;
    }
    public void setPowerOn(boolean powerOn) {
        isPowerOn = powerOn;
    }

    /**
     * -1 means nothing has been reported yet, 0 off and 1 on; RealTimeSync skips a report equal to
     * this, and HandleFragmentVisible resets it so the next report always goes out.
     */
    private int lastPowerState = -1;
    /**
     * Four preset entries for this device, loaded in initData; indices 0 to 3 are read without
     * bounds checks, so the stored list must hold at least four.
     */
    private ArrayList<UserColorBean> colors;
    private Vibrator mVibrator;
    private Context mContext;

    /**
     * Only swaps the device reference; lightBean, the presets and the slider values still belong
     * to the previous device until initData or loadDefaultView runs again.
     */
    public void resetDevice(BaseDevice device){
        this.device = device;
    }

    //处理颜色改变逻辑
    private int White, Warm;
    /**
     * Maps progress 0..100 to 0..1 and places the shadow colour on a straight line from warm
     * (242,176,42) at 0 to (200,200,200) at 1; at 50 it gives (221,188,121). Sending is throttled
     * by CMD_INTERVAL, but the shadow is repainted on every call.
     */
    private void handleColorChanged(boolean isTempMode, boolean isStopTracking) {
        float temprature = progress_temp / 100f;
        float brightness = progress_br / 100f;

        //计算出颜色色值
        Red = (int) (-42f * temprature + 242);
        Green = (int) (24f * temprature + 176);
        Blue = (int) (158f * temprature + 42);

        if (System.currentTimeMillis() - lastSendTime > CMD_INTERVAL) {
            // Below 10% brightness with Globals.COMPENSATE set, the device is sent brightness 0.1
            // instead of the slider value, so a slider at 5 is sent as 0.1 while the shadow still
            // uses 0.05.
            boolean useCompensate = (progress_br < 10 && Globals.COMPENSATE);
            float br = useCompensate? 0.1f : brightness;
            Light light = ((Light) device);
            int[] ints = light.setColorTemperature(br, temprature);
            String msg_prefix_tag = useCompensate? "RGBWM(+)= " : "RGBWM(5)= ";
            String msg_postfix_tag = useCompensate? "\n       ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++" :
                    "\n       ------------------------------------------------------------------";
            // Both branches send the same JSON; they differ only in the second sendCommand
            // argument, 1 when the drag ends and 3 while dragging, and in the log tag.
            if (isStopTracking) {
                device.sendCommand("{\"cmd\":6,\"r\":" + ints[0] + ",\"g\":" + ints[1] + ",\"b\":" + ints[2] + ",\"w\":" + ints[3] + ",\"m\":" + ints[4] + ",\"temp\":1}\r\n", 1);
                LogUtil.e(LogUtil.CMD, "=== onStopTracking: " + msg_prefix_tag + ints[0] + "," + ints[1] + "," + ints[2] + ", " + ints[3] + "," + ints[4] + ", Br:" + progress_br + msg_postfix_tag);
            } else {
                device.sendCommand("{\"cmd\":6,\"r\":" + ints[0] + ",\"g\":" + ints[1] + ",\"b\":" + ints[2] + ",\"w\":" + ints[3] + ",\"m\":" + ints[4] + ",\"temp\":1}\r\n", 3);
                LogUtil.e(LogUtil.CMD, "=== onColorChanged: " + msg_prefix_tag + ints[0] + "," + ints[1] + "," + ints[2] + ", " + ints[3] + "," + ints[4] + ", Br:" + progress_br + msg_postfix_tag);
            }
            // Marks the device as busy with a user operation after every sent command, as each
            // send path in this class does.
            device.setCurrOperation(1); //标记正在操作
            lastSendTime = System.currentTimeMillis();
        }

        //设置灯泡背景影子色值
        effectShadow.setColor(getShadowColor(brightness));
    }

    //旧版世界影子Alpha
    public int getSceneAlpha_old(float degrees) {
        // Piecewise linear map of 0..1 to an alpha that falls as degrees grows, with a steeper
        // slope in each later segment; at 0.01 it yields 255, and each (int) cast truncates the
        // subtracted amount.
        int tmpAlpha;
        if (degrees <= 0.15) {
            tmpAlpha = 255 - (int) (5 * 7 * (degrees - 0.01f));
        } else if (degrees <= 0.85) {
            tmpAlpha = 250 - (int) (5 * 20 * (degrees - 0.15f));
        } else {
            tmpAlpha = 180 - (int) (5 * 40 * (degrees - 0.85f));
        }
        LogUtil.e(LogUtil.ALPHA,"色温Alpha: " + (int)(degrees * 100) + "% ===> " + tmpAlpha);
        return tmpAlpha;
    }

    //根据进度更改按钮背景影子颜色
    private int getShadowColor(float brightness) {
        // Alpha grows linearly with brightness from 50 at 0 to 200 at 1, so 0.5 gives 125; RGB
        // comes from the fields, so they must be set before this is called.
        int tempAlpha = (int) (150 * brightness) + 50;
        LogUtil.e(LogUtil.ALPHA,"色温Alpha: " + (int)(brightness * 100) + "% ===> " + tempAlpha);
        return Color.argb(tempAlpha, Red, Green, Blue);
    }

    //世界影子Alpha
    public int getSceneAlpha(float degrees) {
        // Rising counterpart of getSceneAlpha_old with three linear segments split at 0.15 and
        // 0.85; at 0.01 it yields 20, and each segment restarts from its own offset of 20, 48 or
        // 202.
        int tmpAlpha;
        if (degrees <= 0.15) {
            tmpAlpha = (int) (20 * (degrees - 0.01f)) + 20;
        } else if (degrees <= 0.85) {
            tmpAlpha = (int) (220 * (degrees - 0.15f)) + 48;
        } else {
            tmpAlpha = (int) (350 * (degrees - 0.85f)) + 202;
        }
        LogUtil.e(LogUtil.ALPHA,"色温Alpha: " + (int)(degrees * 100) + "% ===> " + tmpAlpha);
        return tmpAlpha;
    }


    /**
     * Temperature slider listener; kept apart from the brightness handlers the fragment itself
     * implements, since both bars share the same callback signatures.
     */
    private final SeekBar.OnSeekBarChangeListener TEMP_LISTENER = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // handleLengNuanCmd and handlePresetClicked set these flags before calling
            // setProgress, so the callback that follows returns here instead of sending a second
            // command.
            if (isPresetAction || isLengNuanAction) return; //避免会发送两次
            if (!isTempSeekBarTouched) return;
            // A manual temperature change leaves the warm/cold action, so SyncColorImmediately
            // later restores slider values rather than replaying a button.
            lastActionFlag = 0; //手动调节色温，重置动作
            progress_temp = progress;
            handleColorChanged(true, false);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Unlike onProgressChanged, this skips the touch check, since the stop event only
            // comes from a real drag.
            if (isPresetAction || isLengNuanAction) return; //避免会发送两次
            lastActionFlag = 0; //手动调节色温，重置动作
            progress_temp = seekBar.getProgress();
            lastSendTime = 0; //结束拖动后方便立即执行
            handleColorChanged(true, true);
            RealTimeSync(true); //同步
            // Saves the temperature and mode 4 so SyncSeekBarProgress restores this position when
            // the page is shown again.
            MySpUtil.putInt(mContext, "StateOn", device.getDevice_id() + "__Key_Warm_Temp", progress_temp); //存储色温进度
            MySpUtil.putInt(mContext, "StateOn", device.getDevice_id() + "__Key_Mode", 4); //存储当前模式
            device.setCurrOperation(1); //标记正在操作
        }
    };

    /**
     * Resends the light state when the page is shown, bypassing the send throttle; does nothing
     * while the power is off so showing the page never turns the light on.
     */
    private void SyncColorImmediately(boolean powerStateOff) {
        if (powerStateOff) return; //关灯状态下不改变

        lastActionFlag = MySpUtil.getInt(mContext, "StateOn", device.getDevice_id() + "__Key_Action_Flag", 0);
        // Flag 0 sends the slider values with the same compensation rule as handleColorChanged; 1
        // or 2 replays the warm or cold button, which also moves both sliders to that preset.
        if (lastActionFlag == 0) { //恢复正常色温
            float temprature = progress_temp / 100f;
            float brightness = progress_br / 100f;
            Red = (int) (-42f * temprature + 242);
            Green = (int) (24f * temprature + 176);
            Blue = (int) (158f * temprature + 42);
            effectShadow.setColor(getShadowColor(brightness)); //设置灯泡背景影子色值

            boolean useCompensate = (progress_br < 10 && Globals.COMPENSATE);
            float br = useCompensate? 0.1f : brightness;
            Light light = ((Light) device);
            int[] ints = light.setColorTemperature(br, temprature);
            device.sendCommand("{\"cmd\":6,\"r\":" + ints[0] + ",\"g\":" + ints[1] + ",\"b\":" + ints[2] + ",\"w\":" + ints[3] + ",\"m\":" + ints[4] + ",\"temp\":1}\r\n", 1);
            String msg_prefix_tag = useCompensate? "RGBWM(+)= " : "RGBWM(5)= ";
            String msg_postfix_tag = useCompensate? "\n       ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++" :
                    "\n       ------------------------------------------------------------------";
            LogUtil.e(LogUtil.CMD, "=== SyncColorImmediately(): " + msg_prefix_tag + ints[0] +","+ints[1]+","+ints[2]+", "+ints[3]+","+ints[4]+
                    "  RGBWM= "+ Red + "," + Green+ "," +Blue + ", " + White + "," + Warm + ", Br="+progress_br + msg_postfix_tag);
            device.setCurrOperation(1); //标记正在操作
        } else {
            if (lastActionFlag == 1) { //暖光
                handleLengNuanCmd(1);
            } else if (lastActionFlag == 2) { //冷光
                handleLengNuanCmd(2);
            }
        }
    }

    /**
     * With fromTabSwitch true, loads stored progress into the fields; otherwise saves the fields.
     * Brightness is clamped to at least 1 both ways, so a stored 0 loads as 1. Returns early
     * without a device id, as every key is prefixed with it.
     */
    private void SyncSeekBarProgress(boolean fromTabSwitch, boolean tab4ColorMode) {
        if (device == null || null== device.getDevice_id()) return;

        if (fromTabSwitch) { //读取存储的进度
            lastActionFlag = MySpUtil.getInt(mContext, "StateOn", device.getDevice_id() + "__Key_Action_Flag", 0);
            progress_temp = MySpUtil.getInt(mContext, "StateOn", device.getDevice_id() + "__Key_Warm_Temp", 50);
            // tab4ColorMode picks which brightness key to read: "__Key_Bright_Temp" for this page
            // or "__Key_Bright_Color"; defaults are flag 0, temperature 50 and brightness 100.
            progress_br = MySpUtil.getInt(mContext, "StateOn", device.getDevice_id() + (tab4ColorMode? "__Key_Bright_Temp" : "__Key_Bright_Color"), 100);
            if (progress_br <= 1) progress_br = 1;
        } else { //存储当前进度
            if (progress_br <= 1) progress_br = 1;
            MySpUtil.putInt(mContext, "StateOn", device.getDevice_id() + "__Key_Warm_Temp", progress_temp); //保持色温进度条, 存储临时色温
            // Brightness is written only in temperature mode, while temperature and the action
            // flag are written either way.
            if (tab4ColorMode) {
                MySpUtil.putInt(mContext, "StateOn", device.getDevice_id() + "__Key_Bright_Temp", progress_br); //存储色温模式亮度
            }
            MySpUtil.putInt(mContext, "StateOn", device.getDevice_id() + "__Key_Action_Flag", lastActionFlag); //保持动作状态
        }
    }

    @Override
    protected void HandleFragmentVisible(boolean fragment_visible) {

        // Cleared before the device check so the next RealTimeSync reports even an unchanged power
        // state.
        lastPowerState = -1; //重置已同步的电源状态
        if (device == null || device.getDevice_id() == null) return;

        if (fragment_visible) { //页面处于显示状态
            // Same three-step refresh as the end of initData: power button first, then stored
            // sliders, then the device, which is only sent to while the power is on.
            RefreshPowerState(); //设置初始「电源按钮」样式
            loadDefaultView(false, false); //设置初始滚动条进度和背景
            SyncColorImmediately(!isPowerOn); //同步色温

        } else { //页面不显示时
            // Saves the sliders when the page is hidden so the next show or a power-off sees the
            // latest values.
            SyncSeekBarProgress(false, true); //处理滚动条
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.tab_warm_fragment4, null);

        // Taken from the application context; onLongClick uses it for the 100 ms vibration.
        mVibrator = (Vibrator) getActivity().getApplication().getSystemService(Context.VIBRATOR_SERVICE);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initView must run first because initData and the calls it makes write to the views it
        // looks up.
        initView();
        initData();

        // Starts the throttle window now, so a drag within the first 150 ms sends nothing until it
        // ends.
        lastSendTime = System.currentTimeMillis();
    }

    private void initView() {
        group_lightOn = rootView.findViewById(R.id.warm_group_light_on);

        layout_preset = rootView.findViewById(R.id.warm_layout_preset);
        layout_lengnuan = rootView.findViewById(R.id.warm_layout_leng_nuan);
        preset_tip = rootView.findViewById(R.id.warm_perset_tip);
        preset_one = rootView.findViewById(R.id.warm_perset_one);
        preset_two = rootView.findViewById(R.id.warm_perset_two);
        preset_three = rootView.findViewById(R.id.warm_perset_three);
        preset_four = rootView.findViewById(R.id.warm_perset_four);

        br_percent = rootView.findViewById(R.id.warm_br_rate);
        civ_preview1 = rootView.findViewById(R.id.warm_perset_preview_one);
        civ_preview2 = rootView.findViewById(R.id.warm_perset_preview_two);
        civ_preview3 = rootView.findViewById(R.id.warm_perset_preview_three);
        civ_preview4 = rootView.findViewById(R.id.warm_perset_preview_four);
        tv_preview1 = rootView.findViewById(R.id.warm_preset_rate_one);
        tv_preview2 = rootView.findViewById(R.id.warm_preset_rate_two);
        tv_preview3 = rootView.findViewById(R.id.warm_preset_rate_three);
        tv_preview4 = rootView.findViewById(R.id.warm_preset_rate_four);
        effectShadow = rootView.findViewById(R.id.warm_power_scene);
        powerBtn = rootView.findViewById(R.id.warm_power_btn);

        seekBar_br = rootView.findViewById(R.id.warm_seekbar_brightness);
        // Registers the touch callback that arms the brightness slider; without it
        // onProgressChanged would ignore every drag.
        seekBar_br.setListener(this); //触摸监听
        seekBar_temp = rootView.findViewById(R.id.warm_seekbar_temp);
        seekBar_temp.setListener(this); //触摸监听

        initListener();
    }

    private void initListener() {
        // The drawer handle gets a click listener in both horizontal and vertical style.
        if (STYLE == 1 || STYLE == 2)
            rootView.findViewById(R.id.warm_persets_drawer).setOnClickListener(this); //Drawer
        rootView.findViewById(R.id.warm_nuan).setOnClickListener(this); //暖光
        rootView.findViewById(R.id.warm_leng).setOnClickListener(this); //冷光

        //1
        preset_one.setOnLongClickListener(this);
        preset_one.setOnClickListener(this);
        //2
        preset_two.setOnLongClickListener(this);
        preset_two.setOnClickListener(this);
        //3
        preset_three.setOnLongClickListener(this);
        preset_three.setOnClickListener(this);
        //4
        preset_four.setOnLongClickListener(this);
        preset_four.setOnClickListener(this);

        //开关
        powerBtn.setOnClickListener(this);

        //亮度
        seekBar_br.setOnSeekBarChangeListener(this);
        //色温
        seekBar_temp.setOnSeekBarChangeListener(TEMP_LISTENER);
    }

    private void initData() {
        // Device state comes from the hosting activity, which therefore must be a
        // BaseFragmentActivity holding a device whose info is a LightBean.
        mContext = GlobalApplication.getContext();
        device = ((BaseFragmentActivity) getActivity()).getDevice();
        isPowerOn = ((BaseFragmentActivity) getActivity()).isPowerOn(); //同步Activity状态
        lightBean = (LightBean) device.getDeviceInfo();
        drawer_time = Constants.PERSET_DRAWER_TIME;

        if (STYLE == 1) { //横向
            preset_width = ColorUtil.dp2px(Constants.PERSET_DRAWER_LENGTH); //获取全局变量
            lengnuan_width = ColorUtil.dp2px(Constants.PERSET_DRAWER_LENGTH_LENGNUAN);

            //默认状态：预设、关闭
            ObjectAnimator.ofFloat(layout_preset, "translationX", 0, -preset_width).setDuration(10).start();
            ObjectAnimator.ofFloat(preset_tip, "translationX", 0, -preset_width).setDuration(10).start();
            isDrawerOpen = false;
        } else if (STYLE == 2) { //竖向
            preset_width = ColorUtil.dp2px(Constants.PERSET_DRAWER_HEIGHT); //获取全局变量
            lengnuan_height = ColorUtil.dp2px(Constants.PERSET_DRAWER_HEIGHT_LENGNUAN);

            //默认状态：预设、关闭
            ObjectAnimator.ofFloat(layout_preset, "translationY", 0, preset_width).setDuration(10).start();
            ObjectAnimator.ofFloat(preset_tip, "translationY", 0, preset_width).setDuration(10).start();
            isDrawerOpen = false;
        }

        //预设四个颜色初始值
        colors = Storage.getUserWarmColors(getContext(), device.getDevice_id());
        SetPresetColorAndRate(0, getPresetColor(0), colors.get(0).getBrightness() + "%");
        SetPresetColorAndRate(1, getPresetColor(1), colors.get(1).getBrightness() + "%");
        SetPresetColorAndRate(2, getPresetColor(2), colors.get(2).getBrightness() + "%");
        SetPresetColorAndRate(3, getPresetColor(3), colors.get(3).getBrightness() + "%");

        RefreshPowerState(); //设置初始「电源按钮」样式
        loadDefaultView(false, false); //设置初始滚动条进度和背景
        SyncColorImmediately(!isPowerOn); //同步色温
    }

    /**
     * Reloads stored progress, clears action flags, then moves both sliders; because the touch
     * flags were just cleared, these setProgress calls send nothing. With sendCommand false, as
     * every call in this class passes, only the shadow is recomputed.
     */
    private void loadDefaultView(boolean forceOpen, boolean sendCommand) {
        SyncSeekBarProgress(true, true); //处理滚动条
        resetActionState();

        br_percent.setText(progress_br + "%"); //亮度百分比
        seekBar_br.setProgress(progress_br); //默认亮度
        seekBar_temp.setProgress(progress_temp);
        if (sendCommand) {
            lastSendTime = 0; //立即发送
            handleColorChanged(progress_br == 1, true);
        } else {
            float temperature = progress_temp / 100f;
            float brightness = progress_br / 100f;
            // Same warm-to-cold line as handleColorChanged, duplicated here so the shadow can be
            // updated without sending.
            Red = (int) (-42f * temperature + 242); //暖(242,176,42)~冷(200,200,200) <--- (-42, 24, 158)
            Green = (int) (24f * temperature + 176);
            Blue = (int) (158f * temperature + 42);
            effectShadow.setColor(getShadowColor(brightness)); //设置灯泡背景影子色值
        }
    }

    //获取预设颜色
    private int getPresetColor(int position) {
        UserColorBean u = colors.get(position);
        float temprature = u.getTemperatureFloat();
        float brightness = u.getBrightnessFloat();
        int r = (int) (-42f * temprature + 242);
        int g = (int) (24f * temprature + 176);
        int b = (int) (158f * temprature + 42);
        return Color.argb(200, (int) (r * brightness), (int) (g * brightness), (int) (b * brightness));
    }

    /**
     * The light-on group, which includes the controls, is hidden entirely while the power is off.
     */
    private void RefreshPowerState() {
        powerBtn.setSelected(isPowerOn);
        group_lightOn.setVisibility(isPowerOn? View.VISIBLE : View.GONE);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (isPresetAction || isLengNuanAction) return; //避免会发送两次
        if (!isLumSeekBarTouched) return;
        // Clamps to at least 1 so brightness 0 is never sent; progress 0 is sent as 1.
        progress_br = progress > 1? progress : 1;
        br_percent.setText(progress_br + "%");
        handleColorChanged(false, false);
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (isPresetAction || isLengNuanAction) return; //避免会发送两次
        // Reads the bar directly because onProgressChanged may have returned early on this drag's
        // last step.
        progress_br = seekBar.getProgress();
        if (progress_br <= 1) progress_br = 1; //结束拖动时
        br_percent.setText(progress_br + "%");
        lastSendTime = 0; //结束拖动后方便立即执行
        handleColorChanged(false, true);
        RealTimeSync(progress_br != 0); //同步
        // Stored under the temperature-mode brightness key, the same one SyncSeekBarProgress reads
        // for this page.
        MySpUtil.putInt(mContext, "StateOn", device.getDevice_id() + "__Key_Bright_Temp", progress_br); //存储亮度进度
        MySpUtil.putInt(mContext, "StateOn", device.getDevice_id() + "__Key_Mode", 4); //存储当前模式
        device.setCurrOperation(1); //标记正在操作
    }



    /**
     * Vertical drawer: opening slides the warm/cold panel up by its height and brings the preset
     * panel and tip up from preset_width to 0; closing reverses both. Each call toggles
     * isDrawerOpen.
     */
    private void startDrawerAnim_new() {
        if (isDrawerOpen) {
            ObjectAnimator.ofFloat(layout_lengnuan, "translationY", -lengnuan_height, 0).setDuration(drawer_time).start();
            ObjectAnimator.ofFloat(layout_preset, "translationY", 0, preset_width).setDuration(drawer_time).start();
            ObjectAnimator.ofFloat(preset_tip, "translationY", 0, preset_width).setDuration(drawer_time).start();
            isDrawerOpen = false;
        } else {
            ObjectAnimator.ofFloat(layout_lengnuan, "translationY", 0, -lengnuan_height).setDuration(drawer_time).start();
            ObjectAnimator.ofFloat(layout_preset, "translationY", preset_width, 0).setDuration(drawer_time).start();
            ObjectAnimator.ofFloat(preset_tip, "translationY", preset_width, 0).setDuration(drawer_time).start();
            isDrawerOpen = true;
        }
    }

    /**
     * Horizontal drawer: opening pushes the warm/cold panel right by its width while the preset
     * panel and tip slide in from the left; closing reverses.
     */
    private void startDrawerAnim() {
        if (isDrawerOpen) {
            ObjectAnimator.ofFloat(layout_lengnuan, "translationX", lengnuan_width, 0).setDuration(drawer_time).start();
            ObjectAnimator.ofFloat(layout_preset, "translationX", 0, -preset_width).setDuration(drawer_time).start();
            ObjectAnimator.ofFloat(preset_tip, "translationX", 0, -preset_width).setDuration(drawer_time).start();
            isDrawerOpen = false;
        } else {
            ObjectAnimator.ofFloat(layout_lengnuan, "translationX", 0, lengnuan_width).setDuration(drawer_time).start();
            ObjectAnimator.ofFloat(layout_preset, "translationX", -preset_width, 0).setDuration(drawer_time).start();
            ObjectAnimator.ofFloat(preset_tip, "translationX", -preset_width, 0).setDuration(drawer_time).start();
            isDrawerOpen = true;
        }
    }

    //冷暖动作处理
    public void handleLengNuanCmd(int type) { //type： 1:暖光, 2:冷光
        // Clears the touch flags and then sets isLengNuanAction, so the setProgress calls below do
        // not trigger a second send.
        resetActionState();
        isLengNuanAction = true; //区分页面滚动条手动操作

        Light light = ((Light) device);
        // The Light returns the five values for the button type; the 1.0f factor in the command
        // leaves each value unchanged before the cast to int.
        int[] ints = light.onTemperatureBtnTouched(type);

        device.sendCommand("{\"cmd\":6,\"r\":" + (int)(1.0f * ints[0]) + ",\"g\":" + (int)(1.0f * ints[1]) + ",\"b\":" + (int)(1.0f * ints[2]) + ",\"w\":" + (int)(1.0f * ints[3]) + ",\"m\":" + (int)(1.0f * ints[4]) + ",\"temp\":1}\r\n", 1);
        LogUtil.e(LogUtil.CMD, "=== handleLengNuanCmd(): RGBWM(5)= " + ints[0] + "," + ints[1] + "," + ints[2] + ", " + ints[3] + "," + ints[4] + ", Br:100");

        //动作处理
        if (type == 1) { //暖光
            lastActionFlag = 1;
            progress_temp = 0;
        } else if (type == 2) { //冷光
            lastActionFlag = 2;
            progress_temp = 100;
        }
        //同步改变滚动条位置
        seekBar_temp.setProgress(progress_temp);
        progress_br = 100;
        seekBar_br.setProgress(progress_br);
        br_percent.setText(progress_br + "%");

        device.setCurrOperation(1); //标记正在操作

        //同步改变背景颜色
        float temperature = progress_temp / 100f;
        Red = (int) (-42f * temperature + 242); //暖(242,176,42)~冷(200,200,200) <--- (-42, 24, 158)
        Green = (int) (24f * temperature + 176);
        Blue = (int) (158f * temperature + 42);
        // Brightness 1.0 gives the highest shadow alpha, 200, to match the full brightness just
        // sent.
        effectShadow.setColor(getShadowColor(1.0f)); //设置灯泡背景影子色值
    }

    /**
     * Called at the start of every new action so that only the most recent one can pass the
     * listener guards.
     */
    private void resetActionState() {
        isLumSeekBarTouched = false;
        isTempSeekBarTouched = false;
        isLengNuanAction = false;
        isPresetAction = false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Indicator and handle share the drawer toggle; STYLE decides the axis.
            case R.id.warm_persets_drawer_indicator: //Drawer
            case R.id.warm_persets_drawer: //Drawer
                if (STYLE == 1)
                    startDrawerAnim();
                else if (STYLE == 2)
                    startDrawerAnim_new();
                break;
            case R.id.warm_perset_one:
                handlePresetClicked(0);
                break;
            case R.id.warm_perset_two:
                handlePresetClicked(1);
                break;
            case R.id.warm_perset_three:
                handlePresetClicked(2);
                break;
            case R.id.warm_perset_four:
                handlePresetClicked(3);
                break;

            case R.id.warm_power_btn: //开关
                // Turning on reloads stored sliders and sends them directly, without the throttle
                // or low-brightness compensation that handleColorChanged applies.
                if (!isPowerOn) { //如果关着，则打开
                    isPowerOn = true;
                    loadDefaultView(false, false);
                    Light light = ((Light) device);
                    int[] ints = light.setColorTemperature(progress_br / 100f, progress_temp / 100f);
                    device.sendCommand("{\"cmd\":6,\"r\":" + ints[0] + ",\"g\":" + ints[1] + ",\"b\":" + ints[2] + ",\"w\":" + ints[3] + ",\"m\":" + ints[4] + ",\"temp\":1}\r\n", 1);
                } else { //如果开着，则关闭
                    // Off also saves the slider state, so the next turn-on or page show restores
                    // it.
                    device.turnOff();
                    isPowerOn = false;
                    SyncSeekBarProgress(false, true); //当关灯时被动存储一次亮度值
                }
                // Runs for both branches, so the button, control group and external state report
                // always follow the new isPowerOn.
                RefreshPowerState();
                RealTimeSync(isPowerOn);
                break;

            case R.id.warm_nuan: //暖光
                handleLengNuanCmd(1);
                break;
            case R.id.warm_leng: //冷光
                handleLengNuanCmd(2);
                break;
        }
    }

    /**
     * Applies a saved preset: sends its brightness and temperature, records mode 4, moves both
     * sliders under isPresetAction so their listeners stay silent, and repaints the shadow. The
     * slider progress itself is not saved to preferences here.
     */
    private void handlePresetClicked(int position) {
        resetActionState();
        isPresetAction = true;

        Light light = ((Light) device);
        progress_temp = colors.get(position).getTemperature();
        progress_br = colors.get(position).getBrightness();
        int[] ints = light.setColorTemperature(progress_br / 100f, progress_temp / 100f);
        device.sendCommand("{\"cmd\":6,\"r\":" + ints[0] + ",\"g\":" + ints[1] + ",\"b\":" + ints[2] + ",\"w\":" + ints[3] + ",\"m\":" + ints[4] + ",\"temp\":1}\r\n", 1);

        MySpUtil.putInt(mContext, "StateOn", device.getDevice_id() + "__Key_Mode", 4);
        device.setCurrOperation(1); //标记正在操作

        //同步改变滚动条位置
        seekBar_temp.setProgress(progress_temp);
        seekBar_br.setProgress(progress_br);
        br_percent.setText(progress_br + "%");

        float temperature = progress_temp / 100f;
        float brightness = progress_br / 100f;
        Red = (int) (-42f * temperature + 242); //暖(242,176,42)~冷(200,200,200) <--- (-42, 24, 158)
        Green = (int) (24f * temperature + 176);
        Blue = (int) (158f * temperature + 42);
        effectShadow.setColor(getShadowColor(brightness)); //设置灯泡背景影子色值

        RealTimeSync(true); //同步
    }

    @Override
    public boolean onLongClick(View v) {
        // A single 100 ms pulse with no delay; -1 means the pattern does not repeat.
        mVibrator.vibrate(new long[]{0, 100},-1);
        switch (v.getId()) {
            case R.id.warm_perset_one:
                onConfirmSetColor(0);
                break;
            case R.id.warm_perset_two:
                onConfirmSetColor(1);
                break;
            case R.id.warm_perset_three:
                onConfirmSetColor(2);
                break;
            case R.id.warm_perset_four:
                onConfirmSetColor(3);
                break;
        }
        // Returning true consumes the long press, so the preset's click handler does not also
        // fire.
        return true;
    }

    //保存预设颜色
    private void onConfirmSetColor(int position) {
        colors.get(position).setRGB(Red, Green, Blue); //RGB跟随色温改变
        colors.get(position).setBrightness(progress_br);
        colors.get(position).setTemperature(progress_temp);
        Storage.putUserWarmColors(mContext, colors, device.getDeviceInfo().getDeviceId());

        MySpUtil.putInt(mContext, "StateOn", device.getDevice_id() + "__Key_Mode", 4);
        device.setCurrOperation(1); //标记正在操作

        // Integer scaling at full alpha, unlike getPresetColor's alpha 200, so the preview may
        // look different after a restart; Red 242 at 50% gives 121.
        int color = Color.argb(255, Red * progress_br / 100, Green * progress_br / 100, Blue * progress_br / 100);
        SetPresetColorAndRate(position, color, progress_br + "%");
    }

    //设置预设颜色
    private void SetPresetColorAndRate(int position, int color, String rate) {
        View v = getLayoutInflater().inflate(R.layout.item_preset, null);
        ImageView bg1 = v.findViewById(R.id.item_preset_bg);
        bg1.setBackgroundColor(color);
        switch (position) {
            case 0:
                civ_preview1.setImageBitmap(convertViewToBitmap(v));
                tv_preview1.setText(rate);
                break;
            case 1:
                civ_preview2.setImageBitmap(convertViewToBitmap(v));
                tv_preview2.setText(rate);
                break;
            case 2:
                civ_preview3.setImageBitmap(convertViewToBitmap(v));
                tv_preview3.setText(rate);
                break;
            case 3:
                civ_preview4.setImageBitmap(convertViewToBitmap(v));
                tv_preview4.setText(rate);
                break;
        }
    }

    //将一个view对象转换成bitmap对象
    public static Bitmap convertViewToBitmap(View view) {
        // The view is measured unconstrained, then laid out as a 20 dp square before being drawn
        // into its drawing cache, which supplies the bitmap.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int size = ColorUtil.dp2px(20);
        view.layout(0, 0, size, size);
        view.buildDrawingCache();
        return view.getDrawingCache();
    }

    //同步灯泡状态
    private void RealTimeSync(boolean on) {
        // Repeated calls with the same state do nothing until HandleFragmentVisible resets
        // lastPowerState.
        if (lastPowerState == (on? 1 : 0)) return; //状态未变化时不重复同步
        lastPowerState = on? 1 : 0;

        String device_id = device.getDevice_id();
        MySpUtil.putString(mContext, "StateOn", device_id + "__StateTemp", mContext.getString(R.string.temperature_mode));
        BulbEvent.sendRealTimeEvent(device_id, on);
    }

    @Override
    public void onSeekBarTouched(MyAppCompatSeekBar seekBar, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) { //按下
            resetActionState();
            if (seekBar == seekBar_br) isLumSeekBarTouched = true;
            else if (seekBar == seekBar_temp) isTempSeekBarTouched = true;
        }
    }
}
