/*
 * Drives an RGB bulb from a holo color wheel with a linked brightness bar, four saved preset
 * slots, a power button and a bottom sheet with red, green and blue sliders. onActivityCreated
 * registers for bulb events, binds the views in initView and then runs initData, which takes the
 * device from the hosting activity and loads the presets, power state and current color. Dragging
 * the wheel or a popup slider sends a throttled cmd 6 JSON line with channels rescaled to 0–5000.
 * Releasing a control stores a state string and posts a real-time event. The fields curR255/G/B,
 * curProgress, lightState, lastSendTime and skipColorChange are shared by all these paths, the
 * popup included. Brightness and color are saved to preferences under the device id when the
 * fragment is hidden and read back when it is shown again.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.DeviceControlActivity;
import am.doit.dohome.pro.Activity.SceneBulbCtrlActivity;
import am.doit.dohome.pro.Activity.Ui4_DeviceControlActivity;
import am.doit.dohome.pro.Bean.LightBean;
import am.doit.dohome.pro.Bean.UserColorBean;
import am.doit.dohome.pro.Component.ColorValueBtn;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Event.BaseEventModel;
import am.doit.dohome.pro.Event.BulbEvent;
import am.doit.dohome.pro.Global.GlobalApplication;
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
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.FragmentActivity;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.ValueBar;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BottomPopupView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ColorFragment3 extends BaseFragment implements ColorPicker.OnColorChangedListener, View.OnLongClickListener, View.OnClickListener, ColorPicker.OnColorSelectedListener, ValueBar.OnValueChangedListener {
    public static final int COLOR_ALPHA_BASE = 76;
    public static final int COLOR_ALPHA_RANGE = 160;

    private Context mContext;
    private View rootView;

    private MyShadowView colorEffect;

    private AppCompatImageView powerBtn;
    private AppCompatImageView drawerBtn;
    private AppCompatTextView saveAction;
    private AppCompatTextView preset_tip;
    private AppCompatTextView seekBar_Rate;
    private LinearLayout layout_preset;

    private FrameLayout preset_one;
    private FrameLayout preset_two;
    private FrameLayout preset_three;
    private FrameLayout preset_four;

    private TextView tv_preview1;
    private TextView tv_preview2;
    private TextView tv_preview3;
    private TextView tv_preview4;

    private CircleImageView civ_preview1;
    private CircleImageView civ_preview2;
    private CircleImageView civ_preview3;
    private CircleImageView civ_preview4;

    private Group group_lightOn;
    private Group group_lightOn2;

    private ColorValueBtn colorValBtn;
    private ArrayList<UserColorBean> colors;
    private ValueBar seekBar;
    private ColorPicker colorPicker;

    /**
     * Current color channels on a 0–255 scale, written by the wheel, the presets and the stored
     * state, and multiplied by 5000/255 when sent.
     */
    private int curR255, curG255, curB255;
    /**
     * Brightness as a percent from 0 to 100, shown in seekBar_Rate and restored from preferences
     * with a default of 100.
     */
    private int curProgress = 100;
    /**
     * White and warm channels on the device's 0–5000 scale, read from lightBean's getRecvW and
     * getRecvM; applying a preset resets both to 0.
     */
    private int curWhite5000;
    private int curWarm5000;
    private boolean isSceneMode = false;
    private boolean isDrawerOpen = false;

    /**
     * Text of the form "R:.. G:.. B:.. C:.. W:..", saved under the "__StateTemp" key by
     * SyncDevStateRealTime; here C and W are white and warm brought back to 0–255.
     */
    private String lightState;
    private BaseDevice device;
    private LightBean lightBean;
    private Vibrator mVibrator;
    /**
     * Flag most recently passed to SyncDevStateRealTime; it is set back to -1 whenever visibility
     * changes.
     */
    private int lastPowerState = -1;
    /**
     * Shared send throttle: onColorChanged requires a gap of more than 300 ms, the popup's
     * onProgressChanged more than 200 ms.
     */
    private long lastSendTime = 0;
    /**
     * True while the wheel is being set from code, so onColorChanged does not send; a delayed
     * handler clears it afterwards.
     */
    private boolean skipColorChange = false;
    /**
     * Duration handed to ObjectAnimator.setDuration for the preset drawer, in milliseconds.
     */
    public long drawer_time = 0;
    /**
     * Drawer travel in pixels: horizontal for STYLE 1, vertical for STYLE 2.
     */
    public float preset_width = 0;

    private boolean isPowerOn = false;

    /**
     * Selects both the layout and the drawer animation; only the values 1 and 2 inflate a layout.
     */
    public static int STYLE = 2;

    /**
     * On show, redraws from lightBean or preferences. On hide, saves brightness and the opaque
     * current color under the same device-id keys that loadDefaultView reads. Before initData has
     * set the device, only lastPowerState is reset.
     */
    @Override
    protected void HandleFragmentVisible(boolean isVisible) {
        lastPowerState = -1;
        if(device == null || device.getDevice_id() == null)
            return;


        Context mContext = GlobalApplication.getContext();
        if(isVisible){
            LoadContentView(false);
        }else {
            MySpUtil.putInt(mContext, "StateOn", device.getDevice_id() + "__Key_Bright_Color", curProgress);
            MySpUtil.putInt(mContext, "StateOn", device.getDevice_id() + "__Key_Color", Color.argb(0xff, curR255, curG255, curB255));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if(STYLE == 1)
            rootView = inflater.inflate(R.layout.tab_color_fragment3, null);
        else if(STYLE == 2)
            rootView = inflater.inflate(R.layout.tab_color_fragment3_new, null);
        // Used only by onLongClick for haptic feedback when a preset is saved.
        mVibrator = (Vibrator) getActivity().getApplication().getSystemService(Context.VIBRATOR_SERVICE);

        return rootView;
    }

    private void initView() {
        group_lightOn = (Group)rootView.findViewById(R.id.color_group_light_on);
        group_lightOn2 = (Group)rootView.findViewById(R.id.color_group_light_on2);
        saveAction = (AppCompatTextView)rootView.findViewById(R.id.color_scene_save_action);
        layout_preset = (LinearLayout)rootView.findViewById(R.id.color_layout_preset);
        preset_tip = (AppCompatTextView)rootView.findViewById(R.id.color_perset_tip);
        seekBar_Rate = (AppCompatTextView)rootView.findViewById(R.id.color_seekbar_rate);

        preset_one = (FrameLayout)rootView.findViewById(R.id.color_perset_one);
        preset_two = (FrameLayout)rootView.findViewById(R.id.color_perset_two);
        preset_three = (FrameLayout)rootView.findViewById(R.id.color_perset_three);
        preset_four = (FrameLayout)rootView.findViewById(R.id.color_perset_four);

        civ_preview1 = (CircleImageView)rootView.findViewById(R.id.color_perset_preview_one);
        civ_preview2 = (CircleImageView)rootView.findViewById(R.id.color_perset_preview_two);
        civ_preview3 = (CircleImageView)rootView.findViewById(R.id.color_perset_preview_three);
        civ_preview4 = (CircleImageView)rootView.findViewById(R.id.color_perset_preview_four);

        tv_preview1 = (TextView)rootView.findViewById(R.id.color_preset_rate_one);
        tv_preview2 = (TextView)rootView.findViewById(R.id.color_preset_rate_two);
        tv_preview3 = (TextView)rootView.findViewById(R.id.color_preset_rate_three);
        tv_preview4 = (TextView)rootView.findViewById(R.id.color_preset_rate_four);

        colorEffect = (MyShadowView)rootView.findViewById(R.id.color_effect);
        powerBtn = (AppCompatImageView)rootView.findViewById(R.id.color_power_btn);
        drawerBtn = (AppCompatImageView)rootView.findViewById(R.id.color_persets_drawer_indicator);

        colorValBtn = (ColorValueBtn)rootView.findViewById(R.id.color_layout_rgb);
        seekBar = (ValueBar) rootView.findViewById(R.id.color_seekbar);
        colorPicker = (ColorPicker) rootView.findViewById(R.id.color_picker);
        // Hides the picker's center circle so that only the ring and the value bar show the color.
        colorPicker.setShowOldCenterColor(false);
        colorPicker.setDrawCenter(false);
        colorPicker.setOldCenterColor(colorPicker.getColor());

        //使颜色选择环得以恢复界面
        skipColorChange = true;
        // Links the bar to the wheel, so the bar's value scales the color the picker reports.
        colorPicker.addValueBar(seekBar);
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                skipColorChange = false;
            }
        }, 1000);

        setListener();
    }

    private void setListener() {
        // Every listener is this fragment; onClick and onLongClick then dispatch on the view id.
        seekBar.setOnValueChangedListener(this);
        colorPicker.setOnColorChangedListener(this);
        colorPicker.setOnColorSelectedListener(this);
        // The drawer container gets a click only in STYLE 1; the indicator works in both styles.
        if(STYLE == 1)
            rootView.findViewById(R.id.color_persets_drawer).setOnClickListener(this);

        colorValBtn.setOnClickListener(this);
        powerBtn.setOnClickListener(this);

        drawerBtn.setOnClickListener(this);

        // A long press stores the current color in the slot, and a short click applies the slot's
        // color.
        preset_one.setOnLongClickListener(this);
        preset_one.setOnClickListener(this);
        preset_two.setOnLongClickListener(this);
        preset_two.setOnClickListener(this);
        preset_three.setOnLongClickListener(this);
        preset_three.setOnClickListener(this);
        preset_four.setOnLongClickListener(this);
        preset_four.setOnClickListener(this);
    }

    /**
     * Must run after initView, because it changes the visibility of views that initView binds.
     */
    private void initData() {
        mContext = GlobalApplication.getContext();

        FragmentActivity mainActivity = getActivity();
        // A scene host shows the save action, with its clicks going to that activity, and hides
        // the second light-on group.
        if(mainActivity instanceof SceneBulbCtrlActivity){
            SceneBulbCtrlActivity sceneCtrlActivity = (SceneBulbCtrlActivity)mainActivity;

            isSceneMode = true;
            saveAction.setVisibility(View.VISIBLE);
            group_lightOn2.setVisibility(View.GONE);
            saveAction.setOnClickListener(sceneCtrlActivity);

            device = sceneCtrlActivity.getDevice();
        }else {
            isSceneMode = false;
            saveAction.setVisibility(View.GONE);
            group_lightOn2.setVisibility(View.VISIBLE);

            if(mainActivity instanceof DeviceControlActivity) {
                DeviceControlActivity deviceCtrlActivity = (DeviceControlActivity) mainActivity;
                device = deviceCtrlActivity.getDevice();
            }else if(mainActivity instanceof Ui4_DeviceControlActivity){
                Ui4_DeviceControlActivity deviceCtrlActivity = (Ui4_DeviceControlActivity) mainActivity;
                device = deviceCtrlActivity.getDevice();
            }
        }
        // The device info is treated as a LightBean; LoadContentView returns early when it is
        // null.
        lightBean = (LightBean) device.getDeviceInfo();

        drawer_time = Constants.PERSET_DRAWER_TIME;
        // The 10 ms animations start the drawer closed: moved left by preset_width in STYLE 1, or
        // down in STYLE 2.
        if(STYLE==1) {
            preset_width = ColorUtil.dp2px(Constants.PERSET_DRAWER_LENGTH);
            ObjectAnimator.ofFloat(layout_preset, "translationX", 0, -preset_width).setDuration(10).start();
            ObjectAnimator.ofFloat(preset_tip, "translationX", 0, -preset_width).setDuration(10).start();
            isDrawerOpen = false;
        }else if(STYLE==2){
            preset_width = ColorUtil.dp2px(Constants.PERSET_DRAWER_HEIGHT);
            ObjectAnimator.ofFloat(layout_preset, "translationY", 0, preset_width).setDuration(10).start();
            ObjectAnimator.ofFloat(preset_tip, "translationY", 0, preset_width).setDuration(10).start();
            isDrawerOpen = false;
            drawerBtn.setSelected(false);
        }

        // Slots 0–3 are read right away, so the stored list must hold at least four entries.
        colors = Storage.getUserColors(mContext, device.getDevice_id());

        // Each preview is drawn at alpha 200 with its channels scaled by the slot brightness; the
        // label reads like "80%".
        SetPresetColorAndRate(0, getPresetColor(0), colors.get(0).getBrightness() + "%");
        SetPresetColorAndRate(1, getPresetColor(1), colors.get(1).getBrightness() + "%");
        SetPresetColorAndRate(2, getPresetColor(2), colors.get(2).getBrightness() + "%");
        SetPresetColorAndRate(3, getPresetColor(3), colors.get(3).getBrightness() + "%");

        isPowerOn = device.isTurnedOn();
        refreshPowerState(isPowerOn);

        LoadContentView(false);
    }

    /**
     * Called from initData and from every visibility change to shown, so returning to the tab
     * overwrites the cur fields with device or stored values.
     */
    private void LoadContentView(boolean isStopPlay){
        if(lightBean == null)
            return;

        if(lightBean.getStat() == 1)
            loadDefaultView(false, isStopPlay);
        else
            loadDefaultView(true, isStopPlay);
    }

    private void loadDefaultView(boolean loadFromStore, boolean isStopPlay) {
        // Set before the wheel is repositioned below so that this restore sends nothing; cleared
        // 500 ms later.
        skipColorChange = true;

        // Colors are taken from preferences unless the reported state is 1; the default is opaque
        // red. Only the device branch touches white and warm, read from getRecvW and getRecvM.
        if(loadFromStore){
            // The key is the one HandleFragmentVisible writes on hide; with no saved value, red is
            // used.
            int storedColor = MySpUtil.getInt(mContext, "StateOn", device.getDevice_id() + "__Key_Color", Color.parseColor("#FFff0000"));
            curR255 = Color.red(storedColor);
            curG255 = Color.green(storedColor);
            curB255 = Color.blue(storedColor);

        }else {
            curR255 = lightBean.getRecvR();
            curG255 = lightBean.getRecvG();
            curB255 = lightBean.getRecvB();
            curWhite5000 = lightBean.getRecvW();
            curWarm5000 = lightBean.getRecvM();
        }



        colorPicker.setColor(Color.argb(0xff, curR255, curG255, curB255));
        colorValBtn.setColor(curR255, curG255, curB255);

        // Brightness always comes from preferences in both branches, never from lightBean.
        curProgress = MySpUtil.getInt(mContext, "StateOn", device.getDevice_id() + "__Key_Bright_Color", 100);
        seekBar_Rate.setText(curProgress + "%");
        // ValueBar takes a fraction, so 75% becomes 0.75.
        seekBar.setValue(curProgress / 100f);
        // no color set: show the bar in red
        if (curR255 == 0 && curG255 == 0 && curB255 == 0) {
            seekBar.setColor(Color.argb(0xff, 255, 0, 0));
        }else
            seekBar.setColor(Color.argb(0xff, curR255, curG255, curB255));

        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                skipColorChange = false;
            }
        }, 500);
    }

    /**
     * Each stored channel is multiplied by getBrightnessFloat() and truncated; at 0.5 a red of 200
     * becomes 100. Alpha is fixed at 200.
     */
    private int getPresetColor(int position){
        UserColorBean bean = colors.get(position);
        float brightness = bean.getBrightnessFloat();
        int R = (int) (bean.getRed() * brightness);
        int G = (int) (bean.getGreen() * brightness);
        int B = (int) (bean.getBlue() * brightness);

        return Color.argb(200, R, G, B);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registered here and unregistered in onDestroyView, so BaseBulbEvent only arrives while
        // the view exists.
        BulbEvent.register(this);

        initView();
        initData();
    }

    /**
     * Keeps isPowerOn, the button's selected state and the groups in step. In scene mode the save
     * action stays visible and the second group stays hidden whatever the power state.
     */
    private void refreshPowerState(boolean isTurnOn){
        isPowerOn = isTurnOn;

        powerBtn.setSelected(isTurnOn);
        group_lightOn.setVisibility(isTurnOn ? View.VISIBLE : View.GONE);
        if(isSceneMode) {
            saveAction.setVisibility(View.VISIBLE);
            group_lightOn2.setVisibility(View.GONE);
        }else {
            saveAction.setVisibility(View.GONE);
            group_lightOn2.setVisibility(isTurnOn ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Runs when a pick is completed. It ignores its argument and uses the channels onColorChanged
     * last stored. White and warm are rescaled from 0–5000 to 0–255, so 2500 gives 127.
     */
    @Override
    public void onColorSelected(int color) {
        lightState = "R:" + curR255 + " G:" + curG255 + " B:" + curB255 + " C:" +curWhite5000*255/5000+ " W:" + curWarm5000*255/5000;
        SyncDevStateRealTime(mContext, true, lightState, 1);
    }

    /**
     * Updates the channels, the swatch and the overlay, whose alpha comes from the brightness, on
     * every change. A command is sent only when not restoring and more than 300 ms after the last
     * send; 255 maps to 5000 and 128 to 2509. setCurrOperation(0) runs even when no command is
     * sent.
     */
    @Override
    public void onColorChanged(int color) {
        curR255 = Color.red(color);
        curG255 = Color.green(color);
        curB255 = Color.blue(color);
        seekBar_Rate.setText(curProgress +"%");
        colorValBtn.setColor(curR255, curG255, curB255);
        colorEffect.setColor(Color.argb(getSceneAlpha(curProgress /100f), curR255, curG255, curB255));
        if(!skipColorChange && System.currentTimeMillis()-lastSendTime>300) {
            lastSendTime = System.currentTimeMillis();
            device.sendCommand("{\"cmd\":6,\"r\":" + curR255 * 5000 / 255 + ",\"g\":" + curG255 * 5000 / 255 + ",\"b\":" + curB255 * 5000 / 255
                    + ",\"w\":" + curWhite5000 + ",\"m\":" + curWarm5000 + "}" + "\r\n", 1);
            LogUtil.d(LogUtil.CMD, "=== onColorChanged(): R= " + curR255 + ", G=" + curG255 + ", B=" + curB255 + ", White=" + curWhite5000 + ", Warm=" + curWarm5000 + ", P=" + curProgress);
        }
        device.setCurrOperation(0);
    }

    /**
     * Worked values: 0 gives 98, 0.1 gives 119, 0.5 gives 170 and 1.0 gives 240. Near the edges,
     * 0.149 gives 129, 0.15 gives 130, 0.85 gives 209 and 0.86 gives 212.
     */
    public int getSceneAlpha(float alpha){
        int fixedAlpha;
        // piecewise linear mapping of brightness (0~1) to overlay alpha
        if(alpha < 0.15)
            fixedAlpha = (int)(214 * alpha) + 98;
        else if(alpha > 0.85)
            fixedAlpha = (int)(200 * alpha) + 40;
        else
            fixedAlpha = (int)(114 * alpha) + 113;

        LogUtil.e(LogUtil.ALPHA, "彩光Alpha: " + (int)(alpha * 100) + "% ===> " + fixedAlpha);
        return fixedAlpha;
    }

    /**
     * Records the flag, saves the state text only when it is not null, then posts the real-time
     * event with the power value. Passing null keeps the last saved text.
     */
    private void SyncDevStateRealTime(Context mContext, boolean isPower, String lightState, int flag){
        lastPowerState = flag;

        if(lightState != null)
            MySpUtil.putString(mContext, "StateOn", device.getDevice_id()+ "__StateTemp", lightState);

        BulbEvent.sendRealTimeEvent(device.getDevice_id(), isPower);
    }

    @Override
    public boolean onLongClick(View v) {
        // A pattern of no delay followed by 100 ms of vibration; -1 means it does not repeat.
        mVibrator.vibrate(new long[]{0, 100}, -1);

        switch (v.getId()) {
            case R.id.color_perset_one:
                onConfirmSetColor(0);
                break;
            case R.id.color_perset_two:
                onConfirmSetColor(1);
                break;
            case R.id.color_perset_three:
                onConfirmSetColor(2);
                break;
            case R.id.color_perset_four:
                onConfirmSetColor(3);
                break;
        }

        // Returning true consumes the long press, so the slot's onClick does not also apply the
        // color.
        return true;
    }

    /**
     * Takes the channels from the wheel's color by masking and shifting, e.g. 0xFF3080C0 gives 48,
     * 128 and 192. It overwrites the current channels and writes all slots back to Storage.
     */
    private void onConfirmSetColor(int position){
        curR255 = (colorPicker.getColor() & 0xff0000) >> 16;
        curG255 = (colorPicker.getColor() & 0x00ff00) >> 8;
        curB255 = (colorPicker.getColor() & 0x0000ff);

        colors.get(position).setRGB(curR255, curG255, curB255);
        colors.get(position).setBrightness(curProgress);
        Storage.putUserColors(getContext(), colors, device.getDevice_id());

        // The preview shows the wheel color at full alpha, not the brightness-scaled alpha-200
        // color from getPresetColor; that form only appears after the slots are loaded again.
        SetPresetColorAndRate(position, colorPicker.getColor(), curProgress + "%");
    }

    /**
     * Inflates a throwaway item_preset view, paints its background, turns it into a bitmap for the
     * circle image and sets the label. An index outside 0–3 changes nothing.
     */
    private void SetPresetColorAndRate(int index, int colorArgb, String rate) {
        View view = getLayoutInflater().inflate(R.layout.item_preset, null);
        ImageView bg = (ImageView)view.findViewById(R.id.item_preset_bg);
        bg.setBackgroundColor(colorArgb);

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
            default:
                break;
        }
    }

    /**
     * 将布局转化为 Bitmap
     */
    public static Bitmap convertViewToBitmap(View view){
        // With unspecified specs, the view is then given a fixed 20 dp square layout, so the
        // bitmap is always that size.
        view.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int size = ColorUtil.dp2px(20);
        view.layout(0, 0, size, size);

        view.buildDrawingCache();
        // The bitmap is the view's drawing cache, taken from a view that is not attached.
        Bitmap bitmap = view.getDrawingCache();

        return bitmap;
    }

    /**
     * Applies the slot's color and brightness as the current state, with white and warm zeroed. It
     * calls the device's own SyncDevStateRealTime, not this fragment's, so lastPowerState is left
     * unchanged.
     */
    private void PresetColorSelected(int index){
        UserColorBean bean = colors.get(index);
        curProgress = bean.getBrightness();
        curR255 = (int) (1 * bean.getRed());
        curG255 = (int) (1 * bean.getGreen());
        curB255 = (int) (1 * bean.getBlue());

        curWhite5000 = 0;
        curWarm5000 = 0;

        colorPicker.setColor(Color.argb(0xff, curR255, curG255, curB255));
        lightState = "R:" + curR255 + " G:" + curG255 + " B:" + curB255 + " C:0 W:0";
        device.SyncDevStateRealTime(mContext, true, lightState);
        device.setCurrOperation(0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.color_power_btn:
                // The new state is the opposite of the button's selected state; refreshPowerState
                // then makes the button match it.
                boolean isOn = !v.isSelected();
                if(isOn)
                    device.turnOn();
                else
                    device.turnOff();
                refreshPowerState(isOn);

                // The state text is null, so the saved "__StateTemp" text is kept; the flag is 1
                // for on and 0 for off.
                SyncDevStateRealTime(mContext, isOn, null, isOn ? 1 : 0);
                break;
            case R.id.color_persets_drawer:
            case R.id.color_persets_drawer_indicator:
                if(STYLE == 1)
                    startDrawerAnim();
                else if(STYLE == 2)
                    startDrawerAnim_new();
                break;

            case R.id.color_layout_rgb:
                int[] currColor = colorValBtn.getColor();
                // Opens the slider sheet at the color shown by colorValBtn; touching outside the
                // sheet does not close it.
                new XPopup.Builder(mContext)
                        .dismissOnTouchOutside(false)
                        .asCustom(new ColorSetupPopup(getContext(), device, currColor[0], currColor[1], currColor[2])).show();
                break;
            case R.id.color_perset_one:
                PresetColorSelected(0);
                break;
            case R.id.color_perset_two:
                PresetColorSelected(1);
                break;
            case R.id.color_perset_three:
                PresetColorSelected(2);
                break;
            case R.id.color_perset_four:
                PresetColorSelected(3);
                break;
            default:
               break;
        }
    }

    /**
     * For STYLE 2, closed means moved down by preset_width and open means a translation of 0. The
     * indicator's selected state mirrors isDrawerOpen.
     */
    private void startDrawerAnim_new() {
        if(isDrawerOpen){
            ObjectAnimator.ofFloat(layout_preset, "translationY", 0, preset_width).setDuration(drawer_time).start();
            ObjectAnimator.ofFloat(preset_tip, "translationY", 0, preset_width).setDuration(drawer_time).start();
            isDrawerOpen = false;
        }else {
            ObjectAnimator.ofFloat(layout_preset, "translationY", preset_width, 0).setDuration(drawer_time).start();
            ObjectAnimator.ofFloat(preset_tip, "translationY", preset_width, 0).setDuration(drawer_time).start();
            isDrawerOpen = true;
        }
        drawerBtn.setSelected(isDrawerOpen);
    }

    /**
     * For STYLE 1, the drawer slides in from the left by preset_width, and the indicator turns 180
     * degrees on each toggle.
     */
    private void startDrawerAnim(){
        if(isDrawerOpen){
            ObjectAnimator.ofFloat(drawerBtn, "rotation", 180, 360).setDuration(drawer_time).start();
            ObjectAnimator.ofFloat(layout_preset, "translationX", 0, -preset_width).setDuration(drawer_time).start();
            ObjectAnimator.ofFloat(preset_tip, "translationX", 0, -preset_width).setDuration(drawer_time).start();
            isDrawerOpen = false;
        }else {
            ObjectAnimator.ofFloat(drawerBtn, "rotation", 0, 180).setDuration(drawer_time).start();
            ObjectAnimator.ofFloat(layout_preset, "translationX", -preset_width, 0).setDuration(drawer_time).start();
            ObjectAnimator.ofFloat(preset_tip, "translationX", -preset_width, 0).setDuration(drawer_time).start();
            isDrawerOpen = true;
        }
    }

    /**
     * While dragging, only the overlay alpha and the percent label change; nothing is sent until
     * onValueSelected. The value is used as a percent.
     */
    @Override
    public void onValueChanged(int value) {
        curProgress = value;
        colorEffect.setColor(Color.argb(getSceneAlpha(curProgress /100f), curR255, curG255, curB255));
        seekBar_Rate.setText(curProgress+"%");

    }

    /**
     * On release, a value of 0 reports power off with flag 0; any other value reports on with flag
     * 1. The last lightState is passed on, and it is null until a color has been picked.
     */
    @Override
    public void onValueSelected(int value) {
        curProgress = value;

        seekBar_Rate.setText(curProgress +"%");

        SyncDevStateRealTime(mContext, curProgress != 0, lightState, curProgress == 0 ? 0 : 1);
    }

    public int getCurProgress(){
        return  curProgress;
    }
    public int getCurR255(){
        return  curR255;
    }
    public int getCurG255(){
        return  curG255;
    }
    public int getCurB255(){
        return  curB255;
    }

    /**
     * White and warm are returned on the device's 0–5000 scale, unlike the 0–255 color getters.
     */
    public int getCurWhite5000(){
        return  curWhite5000;
    }
    public int getCurWarm5000(){
        return  curWarm5000;
    }

    /**
     * Finds the button by id on each call and reports its selected state as a code, 4 when it is
     * selected.
     */
    public int getPowerOn(){
        View btn = rootView.findViewById(R.id.color_power_btn);
        //change to power off : 5
        return btn.isSelected() ? 4 : 5;
    }

    public boolean isPowerOn(){
        return isPowerOn;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BulbEvent.unregister(this);
    }

    /**
     * Delivered on the main thread. For code 1048576 the data is a map from device id to power
     * state, and only this device's entry is applied.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void BaseBulbEvent(BaseEventModel info) {
        if(info.getCode() == 1048576){
            HashMap<String, Boolean> data = (HashMap<String, Boolean>) info.getData();
            if(data != null && data.containsKey(device.getDevice_id())){
                refreshPowerState(data.get(device.getDevice_id()));
            }
        }
    }

    /**
     * Bottom sheet that edits a color through three 0–100 sliders. It writes the outer
     * colorValBtn, lastSendTime and lightState and calls the outer SyncDevStateRealTime. It does
     * not move the wheel or change curR255/G/B.
     */
    private class ColorSetupPopup extends BottomPopupView implements SeekBar.OnSeekBarChangeListener {
        BaseDevice device;
        private int currR, currG, currB;
        private SeekBar redSlider, greenSlider, blueSlider;
        private TextView redVal, greenVal, blueVal;
        private ImageView sampleView;

        /**
         * This constructor leaves device unset and all three channels at 0.
         */
        public ColorSetupPopup(@NonNull Context context) {
            super(context);
        }

        public ColorSetupPopup(@NonNull Context context, BaseDevice device, int currR, int currG, int currB) {
            super(context);
            this.device = device;
            this.currR = currR;
            this.currG = currG;
            this.currB = currB;
        }

        @Override
        protected void onCreate() {
            super.onCreate();

            redSlider = (SeekBar)findViewById(R.id.color_popup_red_slider);
            blueSlider = (SeekBar)findViewById(R.id.color_popup_blue_slider);
            greenSlider = (SeekBar)findViewById(R.id.color_popup_green_slider);

            // Converts 0–255 to a percent by truncation, so 128 becomes 50; moving back gives
            // 50*255/100 = 127, and a round trip can lose precision.
            redSlider.setProgress((int)(currR * 100 / 255f));
            greenSlider.setProgress((int)(currG * 100 / 255f));
            blueSlider.setProgress((int)(currB * 100 / 255f));

            redSlider.setOnSeekBarChangeListener(this);
            greenSlider.setOnSeekBarChangeListener(this);
            blueSlider.setOnSeekBarChangeListener(this);

            // onProgressChanged and onStopTrackingTouch pick the channel by tag; any tag other
            // than 1 or 2 is treated as blue.
            redSlider.setTag(1);
            greenSlider.setTag(2);
            blueSlider.setTag(3);

            redVal = (TextView)findViewById(R.id.color_popup_red_value);
            greenVal = (TextView)findViewById(R.id.color_popup_green_value);
            blueVal = (TextView)findViewById(R.id.color_popup_blue_value);
            // The labels show 0–255 values, not slider percents.
            redVal.setText(""+currR);
            greenVal.setText(""+currG);
            blueVal.setText(""+currB);

            sampleView = (ImageView)findViewById(R.id.color_popup_sample);
            sampleView.setBackgroundColor(Color.argb(0xff, currR, currG, currB));
        }

        @Override
        protected int getMaxWidth() {
            return super.getMaxWidth();
        }

        @Override
        protected int getMaxHeight() {
            return super.getMaxHeight();
        }

        /**
         * Updates the shared swatch, the sample and the labels on every step. It sends only more
         * than 200 ms after the last send, with white and warm fixed at 0, through the sendCommand
         * overload that takes one argument.
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
            int tag = (int) seekBar.getTag();
            if(tag == 1){
                currR = value * 255 / 100;
            }else if(tag == 2){
                currG = value * 255 / 100;
            }else {
                currB = value * 255 / 100;
            }

            colorValBtn.setColor(currR, currG, currB);

            sampleView.setBackgroundColor(Color.argb(0xff, currR, currG, currB));
            redVal.setText(""+currR);
            greenVal.setText(""+currG);
            blueVal.setText(""+currB);

            if(System.currentTimeMillis()-lastSendTime>200) {
                lastSendTime = System.currentTimeMillis();
                device.sendCommand("{\"cmd\":6,\"r\":" + currR * 5000 / 255 + ",\"g\":" + currG * 5000 / 255 + ",\"b\":" + currB * 5000 / 255
                        + ",\"w\":" + 0 + ",\"m\":" + 0 + "}" + "\r\n" );
                LogUtil.d(LogUtil.CMD, "=== onProgressChanged2(): R= " + currR + ", B=" + currB + ", G=" + currG + ", P=" + value);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        /**
         * Re-reads the final slider position and sends without throttling, so the device ends on
         * the released value even if the last drag step was skipped.
         */
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int tag = (int) seekBar.getTag();
            int value = seekBar.getProgress();

            if(tag == 1){
                currR = value * 255 / 100;
            }else if(tag == 2){
                currG = value * 255 / 100;
            }else {
                currB = value * 255 / 100;
            }

            colorValBtn.setColor(currR, currG, currB);
            sampleView.setBackgroundColor(Color.argb(0xff, currR, currG, currB));
            redVal.setText(""+currR);
            greenVal.setText(""+currG);
            blueVal.setText(""+currB);

            device.sendCommand("{\"cmd\":6,\"r\":" + currR * 5000 / 255 + ",\"g\":" + currG * 5000 / 255 + ",\"b\":" + currB * 5000 / 255
                    + ",\"w\":" + 0 + ",\"m\":" + 0 + "}" + "\r\n", 1);
            LogUtil.d(LogUtil.CMD, "=== onStopTrackingTouch2(): progres= " + value);

            lightState = "R:" + currR + " G:" + currG + " B:" + currB + " C:"+0 + " W:" + 0;
            // The flag is 1 only when all three channels are 0, and the power argument is true
            // only when the flag is 0; black sends flag 1 with power false.
            int flag = (currR == 0 && currG == 0 && currB == 0) ? 1 : 0;
            SyncDevStateRealTime(mContext, flag == 0, lightState, flag);
        }

        @Override
        protected int getImplLayoutId() {
            return R.layout.color_setup_popup;
        }
    }
}
