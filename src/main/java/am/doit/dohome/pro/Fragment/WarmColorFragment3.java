/*
 * Provides the warm/cool white control screen for a light: a brightness slider, a temperature
 * slider, warm and cool shortcut buttons, a power button and four savable preset slots shown in a
 * sliding drawer. Slider drags, preset taps and the shortcut buttons all work out a temperature
 * and brightness, send a cmd 6 JSON line through the device, and repaint the glow shadow from the
 * same linear temperature-to-RGB mapping. The current slider values live in progress_br and
 * progress_temp and are saved per device id in the "StateOn" preferences when the fragment is
 * hidden. They are read back from there when it becomes visible again. A set of flags is set on
 * touch-down and by preset or shortcut actions, and it decides whether slider callbacks are user
 * drags to act on or programmatic updates to ignore. Power changes are pushed to the rest of the
 * app through BulbEvent, and this fragment listens for the same bus to keep its power display in
 * step.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.DeviceControlActivity;
import am.doit.dohome.pro.Activity.SceneBulbCtrlActivity;
import am.doit.dohome.pro.Activity.SceneDTWYCtrlActivity;
import am.doit.dohome.pro.Activity.TwoColorBulbActivity;
import am.doit.dohome.pro.Activity.Ui4_DeviceControlActivity;
import am.doit.dohome.pro.Bean.LightBean;
import am.doit.dohome.pro.Bean.UserColorBean;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.Light;
import am.doit.dohome.pro.Event.BaseEventModel;
import am.doit.dohome.pro.Event.BulbEvent;
import am.doit.dohome.pro.Global.GlobalApplication;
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
import androidx.fragment.app.FragmentActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WarmColorFragment3 extends BaseFragment implements View.OnLongClickListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener, MyAppCompatSeekBar.MyListener {
    /**
     * Static, so every instance shares it: 1 selects the horizontal drawer layout and animations,
     * 2 selects the vertical ones.
     */
    public static int STYLE = 2;
    private View rootView;
    private Vibrator mVibrator;
    private Context mContext;
    private Group group_lightOn;
    private Group group_lightOn2;
    private AppCompatTextView saveAction;
    private AppCompatImageView drawerBtn;
    private MyShadowView effectShadow;
    private ArrayList<UserColorBean> colors;
    private LinearLayout layout_preset;
    private LinearLayout layout_lengnuan;
    private FrameLayout preset_one;
    private FrameLayout preset_two;
    private FrameLayout preset_three;
    private FrameLayout preset_four;
    private MyAppCompatSeekBar seekBar_br;
    private MyAppCompatSeekBar seekBar_temp;
    private CircleImageView civ_preview1;
    private CircleImageView civ_preview2;
    private CircleImageView civ_preview3;
    private CircleImageView civ_preview4;
    private TextView tv_preview1;
    private TextView tv_preview2;
    private TextView tv_preview3;
    private TextView tv_preview4;
    private AppCompatTextView br_percent;
    private AppCompatTextView preset_tip;
    /**
     * Duration in milliseconds of the drawer open and close animations.
     */
    public long drawer_time = Constants.PERSET_DRAWER_TIME;
    /**
     * Distance in pixels the preset drawer is slid off-screen: a width in STYLE 1 and a height in
     * STYLE 2.
     */
    public float preset_width = 0;
    public float lengnuan_width = 0;
    public float lengnuan_height = 0;

    private AppCompatImageView powerBtn;
    protected BaseDevice device;
    protected LightBean lightBean;
    /**
     * Red, Green and Blue hold the unscaled preview color last computed from progress_temp; a
     * long-pressed preset slot stores them.
     */
    private int Red;
    private int White;
    private int Blue;
    private int Green;
    private int Warm;

    /**
     * Brightness percentage, kept at 1 or above by every path that reads it from a slider or
     * storage.
     */
    private int progress_br = 100;
    /**
     * Temperature slider position from 0 to 100; 0 is the warm end (nuan button) and 100 the cool
     * end (leng button).
     */
    private int progress_temp = 50;
    /**
     * Time of the last sent color command, used to throttle drag updates; setting it to 0 forces
     * the next handleColorChanged to send.
     */
    private long lastSendTime = 0;

    /**
     * Of these action flags, onSeekBarTouched sets the touched ones on finger-down, and the preset
     * and shortcut handlers set the action ones so that their own setProgress calls are not
     * treated as drags.
     */
    private boolean isPowerOn = false;
    private boolean isSceneMode = false;
    private boolean isDrawerOpen = false;
    private boolean isLumSeekBarTouched = false;
    private boolean isTempSeekBarTouched = false;
    private boolean isLengNuanAction = false;
    private boolean isPresetAction = false;

    /**
     * Last power state sent by RealTimeSync: -1 unknown, 0 off, 1 on; it suppresses repeated
     * events for the same state.
     */
    private int lastPowerState = -1;

    public int getProgress_br() {
        return progress_br;
    }

    public int getProgress_temp() {
        return progress_temp;
    }

    public boolean isPowerOn() {
        return isPowerOn;
    }

    /**
     * Recomputes the preview color, sends a color command if more than 300 ms have passed since
     * the last one, and paints the shadow. The device is cast to Light, so this needs a Light
     * device.
     */
    private void handleColorChanged(){
        // Preview color is interpolated linearly over the temperature value
        float temperatureFloat = (float) progress_temp / 100;
        float brightnessFloat = (float) progress_br / 100;

        Red = (int) ((float) (-42 * temperatureFloat) + 242);
        Green = (int) ((float) (24 * temperatureFloat) + 176);
        Blue = (int) ((float) (158 * temperatureFloat) + 42);

        // Throttles continuous drags to at most one command per 300 ms; callers that need the
        // final value sent first zero lastSendTime.
        if ((System.currentTimeMillis()-lastSendTime) > 300){
            // The device turns the brightness and temperature fractions into an array whose first
            // five entries fill the r, g, b, w and m fields of the command.
            int[] temperature = ((Light)device).setColorTemperature(brightnessFloat, temperatureFloat);

            device.sendCommand("{\"cmd\":6,\"r\":" + temperature[0] + ",\"g\":" + temperature[1] + ",\"b\":" + temperature[2] + ",\"w\":" + temperature[3] + ",\"m\":" + temperature[4] + ",\"temp\":1}\r\n", 1);
            device.setCurrOperation(1);

            lastSendTime = System.currentTimeMillis();
        }

        // Brightness scales both the RGB channels and, through getSceneAlpha, the opacity; for
        // example brightness 0.5 at temperature 0.5 gives alpha 110 and RGB (110,94,60).
        int sceneColor = Color.argb(getSceneAlpha(brightnessFloat), (int) ((float) Red * brightnessFloat), (int) ((float) Green * brightnessFloat), (int) ((float) Blue * brightnessFloat));

        effectShadow.setColor(sceneColor);
    }

    /**
     * Maps a 0 to 1 brightness to a shadow alpha in three bands, each with its own slope and
     * offset. For example, 0.1 gives 18+48=66, 0.5 gives 50+60=110 and 0.9 gives 100+50=150, the
     * product being truncated before the offset is added.
     */
    public int getSceneAlpha(float brightness){
        int alpha;
        if (((double)brightness)<0.15){
            alpha=(int) (180 * brightness) + 48;
        }else if (((double)brightness)>0.85){
            alpha=(int) (112 * brightness) + 50;
        }else {
            alpha=(int) (100 * brightness) + 60;
        }
        LogUtil.e(LogUtil.ALPHA, "色温Alpha: " + ((int)(brightness*100)) + "% ===> " + alpha);
        return alpha;
    }

    @Override
    protected void HandleFragmentVisible(boolean visible) {
        // Clears the last sent power state so the next RealTimeSync after a visibility change
        // always posts an event.
        lastPowerState = -1;

        if(device == null || device.getDevice_id() == null){
            return;
        }
        // Becoming visible reloads the sliders from storage without sending a command; being
        // hidden saves the current values.
        if(visible){
            LoadContentView(false);
        }else{
            SyncSeekBarProgress(false, true);
        }
    }

    /**
     * Reads from storage when isGetOrUpdate is true and writes to it otherwise, using keys
     * prefixed with the device id. Reading defaults to temperature 50 and brightness 100. Writing
     * saves the brightness only in day mode.
     */
    private void SyncSeekBarProgress(boolean isGetOrUpdate, boolean isDayMode){
        if(device == null || device.getDevice_id() == null){
            return;
        }
        if(isGetOrUpdate){
            progress_temp = MySpUtil.getInt(mContext, "StateOn", device.getDevice_id() + "__Key_Warm_Temp", 50);
            progress_br = MySpUtil.getInt(mContext, "StateOn", device.getDevice_id() + (isDayMode?"__Key_Bright_Temp":"__Key_Bright_Color"), 100);
            // A stored brightness of 0 or 1 is raised to 1 so the light is never driven to zero
            // through this screen.
            if (progress_br <= 1) progress_br=1;
        }else{
            if (progress_br <= 1) progress_br=1;
            MySpUtil.putInt(mContext, "StateOn", device.getDevice_id() + "__Key_Warm_Temp", progress_temp);
            if (isDayMode) MySpUtil.putInt(mContext, "StateOn", device.getDevice_id() + "__Key_Bright_Temp", progress_br);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The STYLE value picks between the two layouts; initView and initListener expect ids
        // found in the chosen layout.
        if(STYLE == 1){
            rootView = inflater.inflate(R.layout.tab_warm_fragment3, null);
        }else if(STYLE == 2){
            rootView = inflater.inflate(R.layout.tab_warm_fragment3_new, null);
        }
        // Vibrator used for haptic feedback when a preset slot is long-pressed.
        mVibrator = (Vibrator) getActivity().getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers on the event bus before the views are set up; onDestroyView unregisters it.
        BulbEvent.register(this);
        // initView must run before initData, because initData sets the visibility of views that
        // initView finds.
        initView();
        initData();
        // Starts the throttle window now, so a drag in the first 300 ms after creation does not
        // send until its finger-up.
        lastSendTime = System.currentTimeMillis();
    }

    private void initView(){
        group_lightOn = rootView.findViewById(R.id.warm_group_light_on);
        group_lightOn2 = rootView.findViewById(R.id.warm_group_light_on2);
        saveAction = rootView.findViewById(R.id.warm_scene_save_action);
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
        drawerBtn = rootView.findViewById(R.id.warm_persets_drawer_indicator);
        seekBar_br = rootView.findViewById(R.id.warm_seekbar_brightness);
        // Both sliders report raw touch events back here through MyListener, which is how a user
        // drag is told apart from setProgress calls.
        seekBar_br.setListener(this);
        seekBar_temp = rootView.findViewById(R.id.warm_seekbar_temp);
        seekBar_temp.setListener(this);
        initListener();
    }

    private void initListener(){
        // Only the STYLE 1 layout has a separate drawer handle; both styles use the indicator
        // button.
        if(STYLE == 1) rootView.findViewById(R.id.warm_persets_drawer).setOnClickListener(this);
        rootView.findViewById(R.id.warm_nuan).setOnClickListener(this);
        rootView.findViewById(R.id.warm_leng).setOnClickListener(this);
        preset_one.setOnLongClickListener(this);
        preset_one.setOnClickListener(this);
        preset_two.setOnLongClickListener(this);
        preset_two.setOnClickListener(this);
        preset_three.setOnLongClickListener(this);
        preset_three.setOnClickListener(this);
        preset_four.setOnLongClickListener(this);
        preset_four.setOnClickListener(this);
        powerBtn.setOnClickListener(this);
        drawerBtn.setOnClickListener(this);
        seekBar_br.setOnSeekBarChangeListener(this);
        // The temperature slider uses its own listener, so the fragment's own SeekBar callbacks
        // only ever serve the brightness slider.
        seekBar_temp.setOnSeekBarChangeListener(TEMP_LISTENER);
    }

    /**
     * Takes the device and its LightBean from the host activity. The two scene editor activities
     * show the save button, route its click to the activity and hide the second light-on group.
     * The three direct-control activities hide the save button instead.
     */
    private void initData(){
        mContext = GlobalApplication.getContext();
        FragmentActivity activity = getActivity();
        if(activity instanceof SceneDTWYCtrlActivity){
            isSceneMode = true;
            saveAction.setVisibility(View.VISIBLE);
            group_lightOn2.setVisibility(View.GONE);
            SceneDTWYCtrlActivity activity1 = (SceneDTWYCtrlActivity) activity;
            saveAction.setOnClickListener(activity1);
            device = activity1.getDevice();
            lightBean = (LightBean) device.getDeviceInfo();
        }else if(activity instanceof SceneBulbCtrlActivity){
            isSceneMode = true;
            saveAction.setVisibility(View.VISIBLE);
            group_lightOn2.setVisibility(View.GONE);
            SceneBulbCtrlActivity activity1 = (SceneBulbCtrlActivity) activity;
            saveAction.setOnClickListener(activity1);
            device = activity1.getDevice();
            lightBean = (LightBean) device.getDeviceInfo();
        }else if (activity instanceof TwoColorBulbActivity){
            isSceneMode = false;
            saveAction.setVisibility(View.GONE);
            group_lightOn2.setVisibility(View.VISIBLE);
            device = ((TwoColorBulbActivity) activity).getDevice();
            lightBean = (LightBean) device.getDeviceInfo();
        }else if (activity instanceof DeviceControlActivity){
            isSceneMode = false;
            saveAction.setVisibility(View.GONE);
            group_lightOn2.setVisibility(View.VISIBLE);
            device = ((DeviceControlActivity) activity).getDevice();
            lightBean = (LightBean) device.getDeviceInfo();
        }else if (activity instanceof Ui4_DeviceControlActivity){
            isSceneMode = false;
            saveAction.setVisibility(View.GONE);
            group_lightOn2.setVisibility(View.VISIBLE);
            device = ((Ui4_DeviceControlActivity) activity).getDevice();
            lightBean = (LightBean) device.getDeviceInfo();
        }
        drawer_time= Constants.PERSET_DRAWER_TIME;
        // Starts with the drawer closed: a 10 ms animation pushes the presets and their tip off by
        // preset_width, to the left in STYLE 1 and downward in STYLE 2.
        if(STYLE == 1){
            preset_width = ColorUtil.dp2px(Constants.PERSET_DRAWER_LENGTH);
            lengnuan_width = ColorUtil.dp2px(Constants.PERSET_DRAWER_LENGTH_LENGNUAN);
            ObjectAnimator.ofFloat(layout_preset, "translationX", 0, -preset_width).setDuration(10).start();
            ObjectAnimator.ofFloat(preset_tip, "translationX", 0, -preset_width).setDuration(10).start();
            isDrawerOpen = false;
        }else if(STYLE == 2){
            preset_width = ColorUtil.dp2px(Constants.PERSET_DRAWER_HEIGHT);
            lengnuan_height = ColorUtil.dp2px(Constants.PERSET_DRAWER_HEIGHT_LENGNUAN);
            ObjectAnimator.ofFloat(layout_preset, "translationY", 0, preset_width).setDuration(10).start();
            ObjectAnimator.ofFloat(preset_tip, "translationY", 0, preset_width).setDuration(10).start();
            isDrawerOpen = false;
            drawerBtn.setSelected(false);
        }

        // Loads this device's stored warm presets; the four calls below read indexes 0 to 3, so
        // the list must hold at least four entries.
        colors = Storage.getUserWarmColors(getContext(), device.getDevice_id());
        SetPresetColorAndRate(0, getPresetColor(0), colors.get(0).getBrightness()+"%");
        SetPresetColorAndRate(1, getPresetColor(1), colors.get(1).getBrightness()+"%");
        SetPresetColorAndRate(2, getPresetColor(2), colors.get(2).getBrightness()+"%");
        SetPresetColorAndRate(3, getPresetColor(3), colors.get(3).getBrightness()+"%");

        // Power display starts from the device's own state rather than from stored preferences.
        isPowerOn = device.isTurnedOn();
        RefreshPowerState(isPowerOn);
        LoadContentView(false);
    }

    /**
     * A stat of 4 passes true and any other stat passes false; either way the sliders are reloaded
     * from storage.
     */
    private void LoadContentView(boolean sendColorCmd){
        if (lightBean == null) return;
        if(lightBean.getStat() == 4){
            loadDefaultView(true, sendColorCmd);
        }else if(lightBean.getStat() == 1){
            loadDefaultView(false, sendColorCmd);
        }else {
            loadDefaultView(false, sendColorCmd);
        }
    }

    private void loadDefaultView(boolean isDayMode, boolean sendColorCmd){
        // Always reads with the day-mode brightness key.
        SyncSeekBarProgress(true, true);
        // Clearing the touched flags before the setProgress calls below keeps the slider callbacks
        // from treating them as drags and sending commands.
        resetActionState();
        br_percent.setText(progress_br +"%");
        seekBar_br.setProgress(progress_br);
        seekBar_temp.setProgress(progress_temp);

        // With sendColorCmd, zeroing lastSendTime makes handleColorChanged send at once. Otherwise
        // only the preview is computed, with the same formulas and no command.
        if(sendColorCmd){
            lastSendTime = 0;
            handleColorChanged();
        }else{
            float temperatureFloat = (float) progress_temp / 100;
            float brightnessFloat = (float) progress_br / 100;

            Red = (int) ((float) (-42 * temperatureFloat) + 242);
            Green = (int) ((float) (24 * temperatureFloat) + 176);
            Blue = (int) ((float) (158 * temperatureFloat) + 42);

            int sceneColor = Color.argb(getSceneAlpha(brightnessFloat), (int) ((float) Red * brightnessFloat), (int) ((float) Green * brightnessFloat), (int) ((float) Blue * brightnessFloat));

            effectShadow.setColor(sceneColor);
        }
    }

    /**
     * Builds a preset's thumbnail color: the same temperature mapping scaled by its brightness, at
     * a fixed alpha of 200.
     */
    private int getPresetColor(int index){
        UserColorBean colorBean = colors.get(index);
        float temperatureFloat = colorBean.getTemperatureFloat();
        float brightnessFloat = colorBean.getBrightnessFloat();

        int Red = (int) ((float) (-42 * temperatureFloat) + 242);
        int Green = (int) ((float) (24 * temperatureFloat) + 176);
        int Blue = (int) ((float) (158 * temperatureFloat) + 42);

        return Color.argb(200, (int) ((float)Red * brightnessFloat), (int) ((float)Green * brightnessFloat), (int) ((float)Blue * brightnessFloat));
    }

    /**
     * Updates the flag, the power button's selected state and the light-on group. In scene mode
     * the second group stays hidden and the save button visible whatever the power state.
     */
    private void RefreshPowerState(boolean on){
        isPowerOn = on;
        powerBtn.setSelected(isPowerOn);
        group_lightOn.setVisibility(isPowerOn ? View.VISIBLE : View.GONE);
        if(isSceneMode){
            group_lightOn2.setVisibility(View.GONE);
            saveAction.setVisibility(View.VISIBLE);
        }else{
            group_lightOn2.setVisibility(isPowerOn ? View.VISIBLE : View.GONE);
            saveAction.setVisibility(View.GONE);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // seekbar事件监听
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Ignores changes made while a preset or shortcut action is in progress, since those come
        // from that action's own setProgress calls.
        if (isPresetAction || isLengNuanAction){
            return;
        }
        // Only a drag that began on the brightness slider is applied; a drag to 0 or 1 becomes
        // brightness 1.
        if(isLumSeekBarTouched){
            progress_br = i > 1 ? i : 1;
            br_percent.setText(progress_br +"%");
            handleColorChanged();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar rgbSeekBar) {

    }

    /**
     * On finger-up the final brightness is always sent by zeroing the throttle; the stored mode
     * key is set to 4 and the device's current operation to 1.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (isPresetAction || isLengNuanAction){
            return;
        }
        progress_br = seekBar.getProgress();
        if (progress_br <= 1) progress_br=1;
        br_percent.setText(progress_br +"%");
        lastSendTime = 0;
        handleColorChanged();

        RealTimeSync(progress_br != 0);

        MySpUtil.putInt(mContext, "StateOn", device.getDevice_id() + "__Key_Mode", 4);
        device.setCurrOperation(1);
    }

    /**
     * Temperature slider listener; it mirrors the brightness callbacks but writes progress_temp,
     * which needs no minimum clamp.
     */
    private final SeekBar.OnSeekBarChangeListener TEMP_LISTENER = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            if (isPresetAction || isLengNuanAction){
                return;
            }
            if (isTempSeekBarTouched){
                progress_temp = i;
                handleColorChanged();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (isPresetAction || isLengNuanAction){
                return;
            }
            progress_temp = seekBar.getProgress();
            lastSendTime = 0;
            handleColorChanged();

            RealTimeSync(true);

            MySpUtil.putInt(mContext, "StateOn", device.getDevice_id() + "__Key_Mode", 4);
            device.setCurrOperation(1);
        }
    };

    /**
     * STYLE 2 drawer toggle: opening slides the shortcut row up by lengnuan_height and the presets
     * up into view, and closing reverses both. The indicator's selected state follows the new open
     * state.
     */
    private void startDrawerAnim_new(){
        if (isDrawerOpen){
            ObjectAnimator.ofFloat(layout_lengnuan, "translationY", -lengnuan_height, 0).setDuration(drawer_time).start();
            ObjectAnimator.ofFloat(layout_preset, "translationY", 0, preset_width).setDuration(drawer_time).start();
            ObjectAnimator.ofFloat(preset_tip, "translationY", 0, preset_width).setDuration(drawer_time).start();
            isDrawerOpen = false;
        }else{
            ObjectAnimator.ofFloat(layout_lengnuan, "translationY", 0, -lengnuan_height).setDuration(drawer_time).start();
            ObjectAnimator.ofFloat(layout_preset, "translationY", preset_width, 0).setDuration(drawer_time).start();
            ObjectAnimator.ofFloat(preset_tip, "translationY", preset_width, 0).setDuration(drawer_time).start();
            isDrawerOpen = true;
        }
        drawerBtn.setSelected(isDrawerOpen);
    }

    /**
     * STYLE 1 drawer toggle: the same idea along the x axis, with the indicator rotated half a
     * turn each way instead of being selected.
     */
    private void startDrawerAnim(){
        if (isDrawerOpen){
            ObjectAnimator.ofFloat(drawerBtn, "rotation", 180, 360).setDuration(drawer_time).start();
            ObjectAnimator.ofFloat(layout_lengnuan, "translationX", lengnuan_width, 0).setDuration(drawer_time).start();
            ObjectAnimator.ofFloat(layout_preset, "translationX", 0, -preset_width).setDuration(drawer_time).start();
            ObjectAnimator.ofFloat(preset_tip, "translationX", 0, -preset_width).setDuration(drawer_time).start();
            isDrawerOpen = false;
        }else{
            ObjectAnimator.ofFloat(drawerBtn, "rotation", 0, 180).setDuration(drawer_time).start();
            ObjectAnimator.ofFloat(layout_lengnuan, "translationX", 0, lengnuan_width).setDuration(drawer_time).start();
            ObjectAnimator.ofFloat(layout_preset, "translationX", -preset_width, 0).setDuration(drawer_time).start();
            ObjectAnimator.ofFloat(preset_tip, "translationX", -preset_width, 0).setDuration(drawer_time).start();
            isDrawerOpen = true;
        }
    }

    /**
     * Applies the device's preset values for the warm (1) or cool (2) button, scaling each one by
     * the current brightness; at brightness 50 every value is halved. The temperature slider then
     * jumps to 0 or 100. isLengNuanAction stays set until the next touch-down, so that setProgress
     * call is ignored.
     */
    public void handleLengNuanCmd(int type){
        resetActionState();
        isLengNuanAction = true;
        Light light = (Light) device;

        float brightnessFloat = (float) progress_br / 100;
        int[] temperature = light.onTemperatureBtnTouched(type);
        light.sendCommand("{\"cmd\":6,\"r\":" + (int)(temperature[0] * brightnessFloat) + ",\"g\":" + (int)(temperature[1] * brightnessFloat) + ",\"b\":" + (int)(temperature[2] * brightnessFloat) + ",\"w\":" + (int)(temperature[3] * brightnessFloat) + ",\"m\":" + (int)(temperature[4] * brightnessFloat) + ",\"temp\":1}\r\n", 1);

        if(type == 1){
            progress_temp = 0;
        }else if(type == 2){
            progress_temp = 100;
        }
        seekBar_temp.setProgress(progress_temp);

        // Recomputes the preview for the new end-point temperature, for example 0 gives
        // (242,176,42) before brightness scaling.
        float temperatureFloat = (float) progress_temp / 100;
        Red = (int) ((float) (-42 * temperatureFloat) + 242);
        Green = (int) ((float) (24 * temperatureFloat) + 176);
        Blue = (int) ((float) (158 * temperatureFloat) + 42);

        int sceneColor = Color.argb(getSceneAlpha(brightnessFloat), (int) ((float) Red * brightnessFloat), (int) ((float) Green * brightnessFloat), (int) ((float) Blue * brightnessFloat));

        effectShadow.setColor(sceneColor);

        device.setCurrOperation(1);
    }

    private void resetActionState(){
        isLumSeekBarTouched = false;
        isTempSeekBarTouched = false;
        isLengNuanAction = false;
        isPresetAction = false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.warm_leng:
                handleLengNuanCmd(2);
                break;
            case R.id.warm_nuan:
                handleLengNuanCmd(1);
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
            case R.id.warm_power_btn:
                // The new power state is the inverse of the button's current selected state; the
                // device is switched first, then the UI, then the other screens are notified.
                boolean isPowerOn = !view.isSelected();
                if (isPowerOn) device.turnOn();
                else device.turnOff();
                RefreshPowerState(isPowerOn);
                RealTimeSync(isPowerOn);
                break;
            case R.id.warm_persets_drawer:
            case R.id.warm_persets_drawer_indicator:
                if(STYLE == 1){
                    startDrawerAnim();
                }else if(STYLE == 2){
                    startDrawerAnim_new();
                }
                break;
        }
    }

    /**
     * Loads the tapped preset's temperature and brightness, sends them at once without throttling,
     * and moves both sliders and the preview to match. isPresetAction keeps the slider callbacks
     * from acting on these setProgress calls until the next touch-down.
     */
    private void handlePresetClicked(int index){
        resetActionState();
        isPresetAction = true;
        Light lum = (Light) device;
        progress_temp = colors.get(index).getTemperature();
        progress_br = colors.get(index).getBrightness();

        float brightnessFloat = (float) progress_br / 100;
        float temperatureFloat = (float) progress_temp / 100;

        int[] temperature = lum.setColorTemperature(brightnessFloat, temperatureFloat);
        device.sendCommand("{\"cmd\":6,\"r\":" + temperature[0] + ",\"g\":" + temperature[1] + ",\"b\":" + temperature[2] + ",\"w\":" + temperature[3] + ",\"m\":" + temperature[4] + ",\"temp\":1}\r\n", 1);
        MySpUtil.putInt(mContext, "StateOn", device.getDevice_id() + "__Key_Mode", 4);
        device.setCurrOperation(1);
        seekBar_temp.setProgress(progress_temp);
        seekBar_br.setProgress(progress_br);
        br_percent.setText(progress_br +"%");

        Red = (int) ((float) (-42 * temperatureFloat) + 242);
        Green = (int) ((float) (24 * temperatureFloat) + 176);
        Blue = (int) ((float) (158 * temperatureFloat) + 42);

        int sceneColor = Color.argb(getSceneAlpha(brightnessFloat), (int) ((float) Red * brightnessFloat), (int) ((float) Green * brightnessFloat), (int) ((float) Blue * brightnessFloat));

        effectShadow.setColor(sceneColor);

        RealTimeSync(true);
    }

    @Override
    public boolean onLongClick(View view) {
        // A single 100 ms vibration with no repeat (-1).
        mVibrator.vibrate(new long[]{0, 100}, -1);
        switch (view.getId()){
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
        // Returning true consumes the long press, so releasing it does not also fire onClick for
        // the same slot.
        return true;
    }

    private void onConfirmSetColor(View view, int index){
        colors.get(index).setRGB(Red, Green, Blue);
        colors.get(index).setBrightness(progress_br);
        colors.get(index).setTemperature(progress_temp);
        Storage.putUserWarmColors(mContext, colors, device.getDeviceInfo().getDeviceId());
        MySpUtil.putInt(mContext, "StateOn", device.getDevice_id() + "__Key_Mode", 4);
        device.setCurrOperation(1);
        ((TextView) view).setText(progress_br +"%");

        int BrR = Red*progress_br/100;
        int BrG = Green*progress_br/100;
        int BrB = Blue*progress_br/100;

        view.setBackground(ColorUtil.DrawableTint(R.drawable.color_perset_bg, Color.argb(255, BrR, BrG, BrB)));
    }

    /**
     * Saves the current temperature, brightness and last computed RGB into the preset slot and
     * stores the whole list for this device. The slot's thumbnail is then redrawn at full alpha.
     * Scaling uses integer math, so Red 221 at brightness 50 shows as 110.
     */
    private void onConfirmSetColor(int index){
        colors.get(index).setRGB(Red, Green, Blue);
        colors.get(index).setBrightness(progress_br);
        colors.get(index).setTemperature(progress_temp);
        Storage.putUserWarmColors(mContext, colors, device.getDeviceInfo().getDeviceId());
        MySpUtil.putInt(mContext, "StateOn", device.getDevice_id() + "__Key_Mode", 4);
        device.setCurrOperation(1);

        int BrR = Red*progress_br/100;
        int BrG = Green*progress_br/100;
        int BrB = Blue*progress_br/100;

        SetPresetColorAndRate(index, Color.argb(255, BrR, BrG, BrB), progress_br +"%");
    }

    /**
     * Inflates a small preset item, fills its background with the color and renders it to a bitmap
     * for the matching circle preview. Indexes outside 0 to 3 change nothing.
     */
    private void SetPresetColorAndRate(int index, int color, String rate){
        View view = getLayoutInflater().inflate(R.layout.item_preset, null);
        ImageView bg = view.findViewById(R.id.item_preset_bg);
        bg.setBackgroundColor(color);
        switch (index){
            case 0:
                civ_preview1.setImageBitmap(convertViewToBitmap(view));
                tv_preview1.setText(rate);
                break;
            case 1:
                civ_preview2.setImageBitmap(convertViewToBitmap(view));
                tv_preview2.setText(rate);
                break;
            case 2:
                civ_preview3.setImageBitmap(convertViewToBitmap(view));
                tv_preview3.setText(rate);
                break;
            case 3:
                civ_preview4.setImageBitmap(convertViewToBitmap(view));
                tv_preview4.setText(rate);
                break;
        }
    }

    /**
     * Measures the view with no constraints, forces it into a 20 dp square and returns its drawing
     * cache as the bitmap.
     */
    public static Bitmap convertViewToBitmap(View view){
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = ColorUtil.dp2px(20);
        int height = ColorUtil.dp2px(20);
        view.layout(0, 0, width, height);
        view.buildDrawingCache();
        return view.getDrawingCache();
    }

    /**
     * Saves the temperature-mode label under the device's state key and posts a real-time power
     * event, but only when the state differs from the last one sent. For example, two power-on
     * syncs in a row post a single event until HandleFragmentVisible clears lastPowerState.
     */
    private void RealTimeSync(boolean on){
        if (lastPowerState == (on ? 1:0)){
            return;
        }
        lastPowerState = on ? 1:0;
        String device_id = device.getDevice_id();
        MySpUtil.putString(mContext, "StateOn", device_id + "__StateTemp", mContext.getString(R.string.temperature_mode));
        BulbEvent.sendRealTimeEvent(device_id, on);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BulbEvent.unregister(this);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Event Bus事件通知
    ///////////////////////////////////////////////////////////////////////////
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void BaseBulbEvent(BaseEventModel model){
        // For events with code 1048576 the data is a map from device id to power state; only an
        // entry for this fragment's device updates the display.
        if(model.getCode() == 1048576){
            HashMap map = (HashMap) model.getData();
            if(map != null && map.containsKey(device.getDevice_id())) RefreshPowerState((Boolean) map.get(device.getDevice_id()));
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // SeekBar Touch事件
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onSeekBarTouched(MyAppCompatSeekBar seekBar, MotionEvent event){
        // Each new touch-down clears every action flag and marks which slider is being dragged, so
        // later progress callbacks from that slider are applied.
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            resetActionState();

            if(seekBar == seekBar_br){
                isLumSeekBarTouched = true;
            }else if(seekBar == seekBar_temp){
                isTempSeekBarTouched = true;
            }
        }
    }
}
