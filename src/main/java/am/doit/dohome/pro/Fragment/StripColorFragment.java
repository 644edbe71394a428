/*
 * Colour control screen for a light strip: twelve colour blocks, a colour wheel picker, a
 * brightness seekbar, a power switch and a shadow preview that shows the current colour and
 * brightness. Block clicks, picker callbacks, the full-screen popup and the seekbar all update the
 * shared mCurColor and mBrProgress, then go through SendCommand. SendCommand sends a "cmd":6 JSON
 * line, built by SendColorCommand in colour style 0 and by SendWarmCommand otherwise, and a send
 * that is not confirmed is dropped if it comes within CMD_INTERVAL ms of the last one. The
 * selected block index and the six editable colours are saved to preferences in onStop and read
 * back in onStart and when the fragment becomes visible. initView must run first, because those
 * loaders read mColorBlockList.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.StripControlActivity;
import am.doit.dohome.pro.Bean.LightBean;
import am.doit.dohome.pro.Bean.MyColor;
import am.doit.dohome.pro.Component.ColorValueBtn;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.Light;
import am.doit.dohome.pro.Event.BulbEvent;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.MyView.MyColorBlock;
import am.doit.dohome.pro.MyView.PickerView.ColorWheelPicker;
import am.doit.dohome.pro.MyView.Popup.ColorSetupFullSceenPopup;
import am.doit.dohome.pro.MyView.ViewExpand.MyShadowView;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.Constants;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MySpUtil;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import com.lxj.xpopup.XPopup;

import java.util.ArrayList;

public class StripColorFragment extends BaseFragmentNew implements View.OnClickListener, ColorWheelPicker.Listener, SeekBar.OnSeekBarChangeListener {

    /**
     * Minimum gap in milliseconds between two sends that are not confirmed, checked against
     * lastSendTime in both send methods.
     */
    public static final int CMD_INTERVAL = 150;
    public static final int[] RING_LOGO = {R.drawable.logo_ring_cct, R.drawable.logo_ring_wb, R.drawable.logo_ring_rgb};//光环彩色LOGO图标
    public static final int[] DISK_LOGO = {R.drawable.logo_disk_cct, R.drawable.logo_disk_wb, R.drawable.logo_ring_rgb};//光圈彩色LOGO图标
    public static final int[] PIKER_LOGO = {R.drawable.logo_picker_wheel, R.drawable.logo_picker_ring};//二种风格LOGO图标

    private View layout_preset;
    private View layout_space;

    private StripControlActivity parent;
    private BaseDevice device;
    private LightBean lightBean;
    private Group group_lightOn;
    private Group group_lightOn2;
    private long lastSendTime = 0;
    private boolean isPowerOn = false;
    public void setPowerOn(boolean powerOn) {
        isPowerOn = powerOn;
    }

    private MyShadowView mShadowView;
    private ColorValueBtn mColorValue;
    private ImageView mLightSwitcher;
    private ColorWheelPicker mColorPicker;
    private TextView mBrValue;
    private SeekBar mSeekbar;
    private ArrayList<MyColorBlock> mColorBlockList;

    private ImageView mColorStyle;
    private ImageView mPickerStyle;

    /**
     * Chooses between RING_LOGO and DISK_LOGO when SetColorStyle sets the colour style icon.
     */
    private boolean IsStyleRing = true;//彩色风格，初始默认为color Ring

    /**
     * Channel values on the 0..5000 scale that go into the cmd 6 command; mWhite5000 and mWarm5000
     * are only assigned from received device values in loadDefaultView.
     */
    private int mRed5000;
    private int mGreen5000;
    private int mBlue5000;
    private int mWhite5000;
    private int mWarm5000;

    /**
     * Brightness in percent, 0..100; the seekbar paths keep it at least 1.
     */
    private int mBrProgress = 100;
    private int mCurColor;
    private int[] mDynamicColors;

    private int mColorStyleIndex = 0;
    private int mPickerStyleIndex = 0;
    /**
     * Index into mColorBlockList: 0..5 are editable colours (4 and 5 are tied to colour styles 1
     * and 2), and 6..11 are classic colours.
     */
    private int mColorBlockSelected = 0;
    /**
     * Last selected plain block, meaning any block other than 4 or 5; colour style 0 returns to
     * this block.
     */
    private int mRGBColorBlockLatest = 0;
    private MyColorBlock mDynamicE;
    private MyColorBlock mDynamicF;

    /**
     * Set only by SyncDevStateRealTime, to 1 for on and 0 for off.
     */
    private int lastPowerState = -1;

    @Override
    protected int setContentView() {
        return R.layout.fragment_strip_color;
    }

    @Override
    protected void HandleFragmentVisible(boolean isVisible) {
        // Loads the block index before reloading the editable colours, so the index step reads the
        // array already in memory. SendColorCommand always sends on a confirmed call and returns
        // true, so the parent is marked on; SendWarmCommand returns false.
        if (isVisible) {
            //1.  加载上次保存的颜色块索引值
            LoadSelectedColorBlockIndex();
            //2.  加载上次保存的自定义颜色
            LoadAndRefreshDynamicColors();
            //3. Send command while being visible.
            if (SendCommand(true)) {
                parent.setPowerOn(true);
            }
        }
    }
    @Override
    protected void initData() {
        parent = (StripControlActivity) mActivity;
        // The parent's own state is read back into isPowerOn before the parent is marked on.
        device = parent.getDevice();
        isPowerOn = parent.isPowerOn();
        parent.setPowerOn(true);

        lightBean = (LightBean) device.getDeviceInfo();

    }


    @Override
    public void onResume() {
        super.onResume();

        // Debug builds show the preset layout, and other builds show a spacer in its place.
        if(Globals.DEBUG){
            layout_preset.setVisibility(View.VISIBLE);
            layout_space.setVisibility(View.GONE);
        }else{
            layout_preset.setVisibility(View.GONE);
            layout_space.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Restores brightness from preferences (default 100). Colour comes from the device's received
     * RGB, white and warm values when isRecv is true, and otherwise from the stored colour
     * (default red). handleColorAdjustment may zero one RGB channel before the picker, seekbar,
     * label and shadow are refreshed.
     */
    private void loadDefaultView(boolean isRecv, boolean isScannerMode) {
        mBrProgress = MySpUtil.getInt(mContext, "StateOn",
                device.getDevice_id() + "__Key_Bright_Color", 100);
        if (isRecv) {
            handleColorAdjustment(lightBean.getRecvR(), lightBean.getRecvG(), lightBean.getRecvB(), mBrProgress);
            mWhite5000 = lightBean.getRecvW();
            mWarm5000 = lightBean.getRecvM();
        } else {
            int color = MySpUtil.getInt(mContext, "StateOn",
                    device.getDevice_id() + "__Key_Color", Color.RED);
            handleColorAdjustment(Color.red(color), Color.green(color), Color.blue(color), mBrProgress);
        }

        mColorPicker.setColorByInt(mCurColor);

        mSeekbar.setProgress(mBrProgress);
        mBrValue.setText(mBrProgress + "%");

        mShadowView.setColor(getShadowColor());
    }


    @Override
    public void initView() {
        layout_space = mRootView.findViewById(R.id.layout_bottom_space);
        layout_preset = mRootView.findViewById(R.id.strip_color_perset_layout);

        //所有开灯后才显示的View
        group_lightOn = (Group) mRootView.findViewById(R.id.strip_color_group_light_on);

        mShadowView = (MyShadowView) mRootView.findViewById(R.id.strip_color_effect);
        mColorValue = (ColorValueBtn) mRootView.findViewById(R.id.strip_color_rgb_color_value);
        mLightSwitcher = (ImageView) mRootView.findViewById(R.id.strip_color_power_btn);
        mColorPicker = (ColorWheelPicker) mRootView.findViewById(R.id.strip_color_wheel_picker);
        mColorPicker.setColorStyleMap(MySpUtil.getAllColorStyleInfos(getActivity()));

        mBrValue = (TextView) mRootView.findViewById(R.id.strip_color_brightness_value);
        mSeekbar = (SeekBar) mRootView.findViewById(R.id.strip_color_brightness_seekbar);
        mSeekbar.setProgress(mBrProgress);
        mBrValue.setText(mBrProgress + "%");

        mPickerStyle = (ImageView) mRootView.findViewById(R.id.strip_color_picker_style);
        mColorStyle = (ImageView) mRootView.findViewById(R.id.strip_color_color_style);

        // Insertion order is the index contract: the first six are the editable blocks and the
        // next six the classic ones, and every "< 6" and "- 6" test in this class depends on that.
        mColorBlockList = new ArrayList<>();
        mColorBlockList.add((MyColorBlock) mRootView.findViewById(R.id.btv_common_color_01));
        mColorBlockList.add((MyColorBlock) mRootView.findViewById(R.id.btv_common_color_02));
        mColorBlockList.add((MyColorBlock) mRootView.findViewById(R.id.btv_common_color_03));
        mColorBlockList.add((MyColorBlock) mRootView.findViewById(R.id.btv_common_color_04));
        mColorBlockList.add((MyColorBlock) mRootView.findViewById(R.id.btv_common_color_05));
        mColorBlockList.add((MyColorBlock) mRootView.findViewById(R.id.btv_common_color_06));

        mColorBlockList.add((MyColorBlock) mRootView.findViewById(R.id.btv_classic_color_01));
        mColorBlockList.add((MyColorBlock) mRootView.findViewById(R.id.btv_classic_color_02));
        mColorBlockList.add((MyColorBlock) mRootView.findViewById(R.id.btv_classic_color_03));
        mColorBlockList.add((MyColorBlock) mRootView.findViewById(R.id.btv_classic_color_04));
        mColorBlockList.add((MyColorBlock) mRootView.findViewById(R.id.btv_classic_color_05));
        mColorBlockList.add((MyColorBlock) mRootView.findViewById(R.id.btv_classic_color_06));

        mDynamicE = mColorBlockList.get(4);
        mDynamicF = mColorBlockList.get(5);

        //默认刷新加载动态颜色
        LoadAndRefreshDynamicColors();

        //设置经典颜色块
        for (int i = 0; i < 6; i++) {
            mColorBlockList.get(i + 6).setColor(Constants.COLOR[i]);//经典颜色
        }

        setListener();

    }

    /**
     * Reads the six editable colours from preferences and paints blocks 0..5 with them;
     * mDynamicColors is edited in place later and written back in onStop.
     */
    private void LoadAndRefreshDynamicColors() {
        //加载动态颜色色块数组并更新UI
        mDynamicColors = MySpUtil.LoadDynamicColors(mContext);
        for (int i = 0; i < 6; i++) {
            mColorBlockList.get(i).setColor(mDynamicColors[i]);
        }
    }

    private void LoadSelectedColorBlockIndex() {
        mColorBlockSelected =  MySpUtil.getInt(mContext, "key_strip_color_block_index", 0);
        // A stored index above the block count resets to 0.
        mColorBlockSelected = mColorBlockSelected > mColorBlockList.size() ? 0 : mColorBlockSelected;
        int color = 0;
        if (mColorBlockSelected < 6) {
            color = mDynamicColors[mColorBlockSelected];//动态颜色
        } else {
            color = Constants.COLOR[mColorBlockSelected - 6];//经典颜色
        }

        LogUtil.e("Test",  " === LoadSelectedColorBlockIndex: Index=" + mColorBlockSelected + ", Color=" + new MyColor(color).toString());

        // Blocks 4 and 5 restore colour styles 1 and 2 with the default picker style; any other
        // block is remembered as the last plain block and uses colour style 0.
        if (mColorBlockSelected == 4) {
            SwitchPickerStyle(0);
            SwitchColorStyle(1, color);
        } else if (mColorBlockSelected == 5) {
            SwitchPickerStyle(0);
            SwitchColorStyle(2, color);
        } else {
            mRGBColorBlockLatest = mColorBlockSelected;
            SwitchColorStyle(0, color);
        }
    }

    /**
     * Hands the style and colour to the picker, then chooses the style icon. Style 1 uses icon
     * slot 2 and styles 0 and 2 use their own slot, so style 1 with the ring look shows
     * RING_LOGO[2].
     */
    private void SetColorStyle(int styleIndex, int curColor) {
        mCurColor = curColor;

        //全部交给控件处理
        mColorPicker.SetColorStyle(styleIndex, mCurColor);

        mColorStyleIndex = styleIndex;
        int index = mColorStyleIndex == 1 ? 2 : mColorStyleIndex;
        mColorStyle.setImageResource(IsStyleRing ? RING_LOGO[index] : DISK_LOGO[index]);

        mColorPicker.ShowRingPreview(false);//隐藏光盘动画
    }

    /**
     * Registers the same handler on all twelve blocks; onClick tells them apart by falling through
     * to onPersetViewClicked.
     */
    private void setListener() {
        for (int i = 0; i < 12; i++) {
            mColorBlockList.get(i).setOnClickListener(this);
        }
        mPickerStyle.setOnClickListener(this);
        mColorStyle.setOnClickListener(this);
        mLightSwitcher.setOnClickListener(this);
        mColorValue.setOnClickListener(this);
        mColorPicker.setListener(this);
        mSeekbar.setOnSeekBarChangeListener(this);
    }

    private void RefreshPowerState() {
        mLightSwitcher.setSelected(isPowerOn);
        group_lightOn.setVisibility(isPowerOn ? View.VISIBLE : View.GONE);
        mShadowView.setVisibility(isPowerOn ? View.VISIBLE : View.GONE);
    }

    /**
     * Alpha grows with brightness from 50 to 200, so brightness 100 gives 200 and brightness 50
     * gives 50 + 75 = 125, while the RGB of mCurColor is kept.
     */
    private int getShadowColor() {
        int alpha, red, green, blue;

        float real = mBrProgress / 100.0f;
        alpha = (int) (50 + 150 * real);

        red = Color.red(mCurColor);
        green = Color.green(mCurColor);
        blue = Color.blue(mCurColor);

        LogUtil.e(LogUtil.ALPHA, "彩光Alpha: " + (int) (real * 100) + "% => A:" + alpha + ", RGB:" + red + "," + green + "," + blue);
        int color = Color.argb(alpha, red, green, blue);
        return color;
    }

    /**
     * The colour string is stored under the device's "__StateTemp" key only when it is non-null,
     * and the on/off state is always posted through BulbEvent.
     */
    private void SyncDevStateRealTime(Context context, boolean isOn, String color, int onOff) {
        lastPowerState = onOff;
        if (color != null) {
            MySpUtil.putString(context, "StateOn",
                    device.getDevice_id() + "__StateTemp", color);
        }
        BulbEvent.sendRealTimeEvent(device.getDevice_id(), isOn);
    }

    @Override
    public void onClick(View v) {

        if (v == mLightSwitcher) {
            // Turning on restores the stored colour and brightness; turning off saves the current
            // ones under the same keys, so the next turn-on starts where this one ended.
            if (!isPowerOn) {
                device.turnOn();
                isPowerOn = true;

                loadDefaultView(false, false);
            } else {
                device.turnOff();
                isPowerOn = false;

                MySpUtil.putInt(mContext, "StateOn",
                        device.getDevice_id() + "__Key_Bright_Color", mBrProgress);
                MySpUtil.putInt(mContext, "StateOn",
                        device.getDevice_id() + "__Key_Color", mCurColor);
            }
            RefreshPowerState();
            SyncDevStateRealTime(mContext, isPowerOn, null, isPowerOn ? 1 : 0);
            // The switch is not a colour block, so this call deselects all twelve blocks.
            onPersetViewClicked(v);
        } else if (v == mColorValue) {
            // The popup starts from the button's current RGB and brightness, and each change it
            // reports is filtered, shown and sent as a confirmed command.
            int[] colors = mColorValue.getColor();
            new XPopup.Builder(mContext)
                    .dismissOnTouchOutside(false)
                    .asCustom(new ColorSetupFullSceenPopup(getContext(), device, colors[0], colors[1], colors[2],
                            mBrProgress, new ColorSetupFullSceenPopup.Listener() {
                        @Override
                        public void onColorChanged(int r, int g, int b, int br, boolean finished) {
                            handleColorAdjustment(r, g, b, br);
                            SyncColorImmediately(false);//send command 2
                        }
                    }))
                    .show();
        } else if (v == mPickerStyle) {
            // Returns to colour style 0 with the colour of the last plain block before the picker
            // style changes.
            if (mColorStyleIndex != 0) {//如果灰度或是盘点模式需要恢复到彩色模式
                int ci = mRGBColorBlockLatest < 6 ? mDynamicColors[mRGBColorBlockLatest] : Constants.COLOR[mRGBColorBlockLatest - 6];
                SwitchColorStyle(0, ci);
            }
            // Steps through the two picker styles: 0 goes to 1 and 1 goes back to 0.
            int index = mPickerStyleIndex + 1;
            if (index >= PIKER_LOGO.length) index -= PIKER_LOGO.length;
            SwitchPickerStyle(index);
        } else if (v == mColorStyle) {
            if (mPickerStyleIndex != 0) {//先恢复默认取色器风格
                SwitchPickerStyle(0);
            }
            // Steps the colour style forward and maps 2 to 0, so style 0 goes to 1, style 1 goes
            // to 2 and then to 0, and style 2 goes to 0. The colour is then read back from the
            // picker rather than the 0 passed in.
            int index = mColorStyleIndex + 1;
            if (index >= RING_LOGO.length) index -= RING_LOGO.length;
            index = index == 2 ? 0 : index;
            SwitchColorStyle(index, 0);
            mCurColor = mColorPicker.getColor();
            mShadowView.setColor(getShadowColor());
        } else {
            onPersetViewClicked(v);//设置颜色块颜色
            return;
        }
    }

    /**
     * Picker style 0 shows the shadow preview and the power switch, and any other picker style
     * hides both.
     */
    private void SwitchPickerStyle(int index) {
        mPickerStyleIndex = index;
        mPickerStyle.setImageResource(PIKER_LOGO[mPickerStyleIndex]);

        mShadowView.setVisibility(mPickerStyleIndex == 0 ? View.VISIBLE : View.GONE);
        mLightSwitcher.setVisibility(mPickerStyleIndex != 0 ? View.GONE : View.VISIBLE);
        mColorPicker.SetPickerStyle(mPickerStyleIndex);
    }

    /**
     * Styles 1 and 2 select block 4 or 5 and remember the previous plain block; style 0 selects
     * the remembered block again. The picker saves its colour before the switch.
     */
    private void SwitchColorStyle(int index, int curColor) {

        mColorPicker.SaveColorBeforeColorStyleChanged();

        if (index == 1) {//Special Style 1
            mColorBlockList.get(mColorBlockSelected).setSelected(false);
            mDynamicF.setSelected(false);
            if (mColorBlockSelected != 4 && mColorBlockSelected != 5) {
                mRGBColorBlockLatest = mColorBlockSelected;
            }
            mColorBlockSelected = 4;
            mDynamicE.setSelected(true);
        } else if (index == 2) {//Special Style 2
            mColorBlockList.get(mColorBlockSelected).setSelected(false);
            mDynamicE.setSelected(false);
            if (mColorBlockSelected != 4 && mColorBlockSelected != 5) {
                mRGBColorBlockLatest = mColorBlockSelected;
            }
            mColorBlockSelected = 5;
            mDynamicF.setSelected(true);
        } else {// style 0
            mDynamicE.setSelected(false);
            mDynamicF.setSelected(false);
            mColorBlockSelected = mRGBColorBlockLatest;
            mColorBlockList.get(mColorBlockSelected).setSelected(true);

            mLightSwitcher.setVisibility(View.VISIBLE);
        }

        SetColorStyle(index, curColor);
    }

    /**
     * Selects the clicked block and clears the others, then applies its colour: blocks 0..5 use
     * mDynamicColors and 6..11 use Constants.COLOR. Block 4 sets colour style 1 and block 5 sets
     * style 2, both with the default picker and the power switch hidden; all other blocks use
     * style 0. No command is sent from here.
     */
    private void onPersetViewClicked(View mClickedColorBlock) {
        int size  = mColorBlockList.size();
        for (int i=0; i<size; i++) {
            MyColorBlock curBox = mColorBlockList.get(i);
            if (curBox == mClickedColorBlock) {
                parent.setPowerOn(true);//点击preset 直接按开灯逻辑处理
                curBox.setSelected(true);

                // This stores the clicked index i when it is a plain block.
                if (i != 4 && i != 5)
                    mRGBColorBlockLatest = i;//记忆上次颜色块索引

                mColorPicker.SaveColorBeforeColorStyleChanged();
                mColorBlockSelected = i;
                int n = 0;
                if (mColorBlockSelected < 6) {//动态颜色
                    if (mColorBlockSelected == 4) {
                        if (mPickerStyleIndex != 0)
                            SwitchPickerStyle(0);
                        mLightSwitcher.setVisibility(View.GONE);
                        n = 1;
                    } else if (mColorBlockSelected == 5) {
                        if (mPickerStyleIndex != 0)
                            SwitchPickerStyle(0);
                        mLightSwitcher.setVisibility(View.GONE);
                        n = 2;
                    } else {
                        mLightSwitcher.setVisibility(mPickerStyleIndex == 0 ? View.VISIBLE : View.GONE);
                        n = 0;
                    }
                }else if (mColorBlockSelected < 12) {//经典颜色
                    mLightSwitcher.setVisibility(mPickerStyleIndex == 0 ? View.VISIBLE : View.GONE);
                    n = 0;
                }

                SetColorStyle(n, mColorBlockSelected < 6 ? mDynamicColors[mColorBlockSelected] :
                        Constants.COLOR[mColorBlockSelected - 6]);
            } else {
                curBox.setSelected(false);
            }
        }
    }

    /**
     * Sets the brightness and, in picker style 0, zeroes the smallest RGB channel. For example,
     * 200,100,50 becomes 200,100,0, and 100,50,200 becomes 100,0,200. Equal values drop blue, so
     * 100,100,100 becomes 100,100,0. The result is stored as opaque mCurColor and written into the
     * selected editable block.
     */
    public void handleColorAdjustment(int red, int green, int blue, int br) {
        mBrProgress = br;
        //取色轮风格下去掉最小的颜色通道
        if (mPickerStyleIndex == 0) {
            if (red >= green) {
                if (green >= blue) {
                    blue =  0;
                } else {
                    green = 0;
                }
            } else {
                if (green >= blue) {
                    if (red >= blue) {
                        blue = 0;
                    } else {
                        red = 0;
                    }
                } else {
                    if (red >= green) {
                        green = 0;
                    } else {
                        red = 0;
                    }
                }
            }
        }
        parent.setPowerOn(true);

        LogUtil.e(LogUtil.F, "=== ColorAdjust( after): RGB= " + red + "," + green + "," + blue + ", Br=" + mBrProgress);
        mCurColor = Color.argb(255, red, green, blue);

        if (mColorBlockSelected < 6) {//动态颜色才需要操作
            mDynamicColors[mColorBlockSelected] = mCurColor;//刷新颜色滑块数组
            mColorBlockList.get(mColorBlockSelected).setColor(mCurColor);//刷新动态色块show
        }
        mColorPicker.setColorByInt(mCurColor);
    }

    @Override
    public void onColorChanged(ColorWheelPicker picker, int color) {
        handColorChanged(color, false);
    }

    @Override
    public void onColorSelected(ColorWheelPicker picker, int color, ColorWheelPicker.ColorStyleBean bean) {
        // Saves the picker's style info under the style enum's name, then sends as confirmed so
        // the final colour always goes out.
        LogUtil.e(LogUtil.TEST, bean.toString());
        MySpUtil.SaveColorStyleInfo(parent, bean.ColorStyle.name(), bean);
        handColorChanged(color, true);//send command 6
        LogUtil.e(LogUtil.TEST, "-- 【设置颜色6】: 颜色--------------------------------------------------");
    }

    /**
     * Classic blocks 6..11 keep their fixed colour, and only an editable block takes the new
     * colour. The parent is marked on only if a command actually went out.
     */
    private void handColorChanged(int color, boolean confirm) {
        mCurColor = color;
        if (mColorBlockSelected < 6) {//动态颜色才需要操作
            mDynamicColors[mColorBlockSelected] = mCurColor;//刷新动态颜色色块数组
            mColorBlockList.get(mColorBlockSelected).setColor(mCurColor);//刷新动态色块UI
        }
        mShadowView.setColor(getShadowColor());
        if (SendCommand(confirm)) {
            parent.setPowerOn(true);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are handled, so the setProgress call in handleBrightAdjust does not
        // trigger this again. A value of 0 is raised to 1.
        if (fromUser) {
            mBrProgress = progress > 0 ? progress : 1;
            handleBrightAdjust(false);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Releasing the thumb sends a confirmed command, so the last value goes out even if the
        // drag updates before it were throttled.
        mBrProgress = seekBar.getProgress();
        mBrProgress = mBrProgress > 0 ? mBrProgress : 1;
        handleBrightAdjust(true);
        LogUtil.e(LogUtil.TEST, "-- 【设置颜色6】: 亮度= " + mBrProgress + "--------------------------------------------------");
    }

    private void handleBrightAdjust(boolean confirm) {
        mSeekbar.setProgress(mBrProgress);
        mBrValue.setText(mBrProgress + "%");
        mShadowView.setColor(getShadowColor());
        if (SendCommand(confirm)) {
            parent.setPowerOn(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        //1.  加载上次保存的颜色块索引值
        LoadSelectedColorBlockIndex();
        //2.  加载上次保存的自定义颜色
        LoadAndRefreshDynamicColors();
    }


    @Override
    public void onStop() {
        super.onStop();

        //1.  保存 最后设置的颜色块索引值
        MySpUtil.putInt(mContext, "key_strip_color_block_index", mColorBlockSelected);

        //2.  保存 自定义颜色
        MySpUtil.SaveDynamicColors(mContext, mDynamicColors);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mColorBlockList != null) {
            mColorBlockList.clear();
            mColorBlockList = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns at once for background calls; otherwise it refreshes the picker, seekbar, label and
     * shadow and then sends a confirmed command.
     */
    private void SyncColorImmediately(boolean isBackground) {
        if (isBackground)
            return;

        mColorPicker.setColorByInt(mCurColor);
        mSeekbar.setProgress(mBrProgress);
        mBrValue.setText(mBrProgress + "%");
        mShadowView.setColor(getShadowColor());

        SendCommand(true);
    }

    private boolean SendCommand(boolean confirm) {
        if (mColorStyleIndex == 0) {//普通彩色
            return SendColorCommand(confirm);
        } else {
            return SendWarmCommand(confirm);
        }
    }

    /**
     * Scales each RGB channel by brightness and maps it to 0..5000. For example, red 255 at 50%
     * gives 127.5, then 127.5 * 5000 / 255 = 2500.
     */
    private boolean SendColorCommand(boolean confirm) {
        float br = mBrProgress * 1.0f / 100;
        float rAll = Color.red(mCurColor) * br;
        float gAll = Color.green(mCurColor) * br;
        float bAll = Color.blue(mCurColor) * br;
        mRed5000 = (int) (rAll * 5000 / 255);
        mGreen5000 = (int) (gAll * 5000 / 255);
        mBlue5000 = (int) (bAll * 5000 / 255);

        LogUtil.e(LogUtil.CMD, "=== SendColorCommand(): RGBWM(5)= " + mRed5000 + "," + mGreen5000 + "," + mBlue5000 + ", " + mWhite5000 + "," + mWarm5000
                + "  RGBWM= " + rAll + "," + gAll + "," + bAll + ", Br=" + mBrProgress
                + "\n       ------------------------------------------------------------------");

        // Below 10% brightness, with Globals.COMPENSATE on, each channel is multiplied by 10 /
        // brightness. For example, red 255 at 5% gives 250, then 250 * 10 / 5 = 500, the same as
        // at 10%.
        boolean isCompensate = mBrProgress < 10 && Globals.COMPENSATE;
        if (isCompensate) {
            mRed5000 = mRed5000 * 10 / mBrProgress;
            mGreen5000 = mGreen5000 * 10 / mBrProgress;
            mBlue5000 = mBlue5000 * 10 / mBrProgress;
            LogUtil.e(LogUtil.CMD, "=== SendColorCommand(): RGBWM(+)= " + mRed5000 + "," + mGreen5000 + "," + mBlue5000 + ", " + mWhite5000 + "," + mWarm5000
                    + "  RGBWM= " + rAll + "," + gAll + "," + bAll + ", Br=" + mBrProgress
                    + "\n       ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
        }

        // A confirmed call sets lastSendTime to 0 so the interval check passes. The method returns
        // true only when a command was sent.
        if (confirm) {
            lastSendTime = 0;
        }
        boolean channel2 = false;
        if (System.currentTimeMillis() - lastSendTime > CMD_INTERVAL) {
            lastSendTime = System.currentTimeMillis();
            String command = "{\"cmd\":6" +
                    ",\"r\":" + mRed5000 +//注意命令值为5000
                    ",\"g\":" + mGreen5000 +
                    ",\"b\":" + mBlue5000 +
                    ",\"w\":" + mWhite5000 +
                    ",\"m\":" + mWarm5000 +
                    "}\r\n";
            device.sendCommand(command, 1);
            channel2 = true;
            LogUtil.e(LogUtil.TEST, "-- 【设置颜色6】:  RGB5000= " + mRed5000 + "," + mGreen5000 + "," + mBlue5000 + ", WM5000= " + mWhite5000 + "," + mWarm5000);
        }

        device.setCurrOperation(mColorStyleIndex == 1 ? 1 : 0);

        return channel2;
    }

    /**
     * Turns the picker angle into a rate from 0 to 1 (180 degrees gives 0.5), and the Light device
     * turns that rate and the brightness rate into the five channel values. When compensating, 0.1
     * is passed in place of the brightness rate. The device must be a Light for the cast.
     */
    private boolean SendWarmCommand(boolean confirm) {
        float degree = mColorPicker.getDegree();
        float colorRate = degree / 360.0f;
        float brRate = mBrProgress / 100.0f;
        int r5000, g5000, b5000, w5000, m5000;
        LogUtil.e(LogUtil.CMD, "=== SendWarmCommand(): RGBWM(5)= " + mRed5000 + "," + mGreen5000 + "," + mBlue5000 + ", " + mWhite5000 + "," + mWarm5000
                + "  RGBWM= " + (int) (242 - 42 * colorRate) + "," + (int) (176 + 24 * colorRate) + "," + (int) (42 + 158 * colorRate) + ", Br=" + mBrProgress
                + "\n       ------------------------------------------------------------------");
        Light light = (Light) device;
        boolean isCompensate = mBrProgress < 10 && Globals.COMPENSATE;
        int[] ints = light.setColorTemperature(isCompensate ? 0.1f : brRate, colorRate);//load sign of compensate
        String label = isCompensate ? "RGBWM(+)= " : "RGBWM(5)= ";
        String end = isCompensate ? "\n       ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++" : "\n       ------------------------------------------------------------------";
        r5000 = ints[0];
        g5000 = ints[1];
        b5000 = ints[2];
        w5000 = ints[3];
        m5000 = ints[4];
        // Uses the same throttle as SendColorCommand, but the command carries "temp":1 and the
        // method always returns false, so callers never mark the parent on from this path.
        if (confirm) {
            lastSendTime = 0;
        }
        if (System.currentTimeMillis() - lastSendTime > CMD_INTERVAL) {
            lastSendTime = System.currentTimeMillis();
            String command = "{\"cmd\":6" +
                    ",\"r\":" + r5000 +
                    ",\"g\":" + g5000 +
                    ",\"b\":" + b5000 +
                    ",\"w\":" + w5000 +
                    ",\"m\":" + m5000 +
                    ",\"temp\":" + 1 +//标记用户色温命令
                    "}\r\n";
            device.sendCommand(command, 1);
            LogUtil.e(LogUtil.TEST, "-- 【设置色温6】:  RGB5000= " + r5000 + "," + g5000 + "," + b5000 + ", WM5000= " + w5000 + "," + m5000);
            LogUtil.e(LogUtil.CMD, "=== SendWarmCommand: " + label + r5000 + "," + g5000 + "," + b5000 + ", " + w5000 + "," + m5000 + ", Br:" + mBrProgress + ", Pr" + degree + end);
        }
        device.setCurrOperation(mColorStyleIndex == 1 ? 1 : 0);
        return false;
    }
}
