/*
 * Runs the colour tab for a light device. A hue wheel with a linked brightness bar turns the
 * user's choices into cmd 6 RGB strings sent to the device, and colour and brightness are saved
 * per device in shared preferences. onActivityCreated calls initView to bind the views and
 * listeners, then initData to fetch the device from the host activity, reload saved state and push
 * it when the power flag is set. The skipColorChange flag is set whenever code moves the wheel or
 * bar itself, and only a touch on either control clears it, so programmatic moves are not sent
 * back to the device as commands. Visibility changes reload or save state, and the power button
 * and full-screen popup are further ways to change it.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.BaseFragmentActivity;
import am.doit.dohome.pro.Bean.LightBean;
import am.doit.dohome.pro.Bean.UserColorBean;
import am.doit.dohome.pro.Component.ColorValueBtn;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Event.BulbEvent;
import am.doit.dohome.pro.Global.GlobalApplication;
import am.doit.dohome.pro.MyView.Popup.ColorSetupFullSceenPopup;
import am.doit.dohome.pro.MyView.ViewExpand.MyShadowView;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.Constants;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.Storage;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Group;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.ValueBar;
import com.lxj.xpopup.XPopup;

import java.util.ArrayList;

/**
 * One instance listens to the wheel, the bar, touches and clicks, and each callback tells the
 * controls apart by comparing the view instance or its id.
 */
public class ColorFragment4 extends BaseFragment implements ColorPicker.OnColorChangedListener,
        View.OnClickListener, ColorPicker.OnColorSelectedListener, ValueBar.OnValueChangedListener,
        View.OnTouchListener {

    // ---------------------------------------------- 变量定义 -----------------------------------------------
    public static final int CMD_INTERVAL =             150; // 命令发送间隔150ms
    private View rootView;
    private Group group_lightOn, group_lightOn2;
    private AppCompatTextView seekBar_Rate;
    private ColorValueBtn colorValBtn;
    private ColorPicker colorPicker;
    private MyShadowView colorEffect;
    private ValueBar seekBar;
    private AppCompatImageView powerBtn;

    /**
     * Brightness percent; the bar takes it as a 0..1 fraction, so 75 becomes 0.75.
     */
    private int curProgress = 100;     // 当前档位(0~100)
    private int curR255, curG255, curB255;         // 当前RGB(0~255)
    /**
     * Colour drawn by the shadow view; while the bar is being touched it stays frozen, so dimming
     * only changes the shadow's alpha, not its hue.
     */
    private int lockR255, lockG255, lockB255;      // 锁定RGB(0~255)
    /**
     * Kept in the device's 0..5000 scale and sent unchanged in every cmd 6 string; only the
     * broadcast branch of loadDefaultView assigns them.
     */
    private int curWhite5000, curWarm5000;         // 当前冷白/暖白(0~5000)
    private boolean IsColorLocked = false;         // 锁定颜色(触摸档位条时为true)

    private BaseFragmentActivity activity;
    private Context mContext;
    private BaseDevice device;
    private LightBean lightBean;
    private boolean isDrawerOpen = false;
    /**
     * Reset to -1 whenever visibility changes; SyncDevStateRealTime overwrites it.
     */
    private int lastPowerState = -1;
    private String lightState;
    private ArrayList<UserColorBean> colors;
    /**
     * Time of the last throttled send from onColorChanged; 0 lets the next drag event send at
     * once.
     */
    private long lastSendTime = 0; // 记录上次发送时间
    /**
     * True while code itself moves the wheel or bar; only onTouch sets it back to false.
     */
    private boolean skipColorChange = false;
    public long drawer_time = 0;
    public float preset_width = 0;
    /**
     * Replaces the device reference only; views and cached colour are not reloaded here.
     */
    public void resetDevice(BaseDevice device) {
        this.device = device;
    }
    /**
     * Changes only the flag; views and device follow on the next visibility change or power click.
     */
    public void setPowerOn(boolean powerOn) {
        isPowerOn = powerOn;
    }
    private boolean isPowerOn = false;

    // ---------------Fragment可见性变化时刷新界面或保存当前状态--------------
    @Override
    protected void HandleFragmentVisible(boolean isVisibleToUser) {
        lastPowerState = -1;
        // Device-bound keys need an id, so nothing is loaded or saved without one.
        if(device == null || device.getDevice_id() == null) return;

        Context context = GlobalApplication.getContext();
        if(isVisibleToUser) {   // 可见
            RefreshPowerState();
            loadDefaultView(false, false); // isFromBroadcast
            // Sends the reloaded colour only when the power flag is set; otherwise the device is
            // left as it is.
            SyncColorImmediately(!isPowerOn);
        }
        else {                                           // 不可见
            // Saving on hide lets the next show, or initData, restore the same brightness and
            // colour.
            MySpUtil.putInt(context, "StateOn", device.getDevice_id()+"__Key_Bright_Color", curProgress);
            MySpUtil.putInt(context, "StateOn", device.getDevice_id()+"__Key_Color", Color.argb(255, curR255, curG255, curB255));
        }
    }

    /**
     * Syncs views and device from the cur fields. The view updates run with skipColorChange set,
     * so they fire no commands; then one cmd 6 string is sent.
     */
    private void SyncColorImmediately(boolean skipSync) {
        if (skipSync) {
            return;
        }
        skipColorChange = true;
        colorPicker.setColor(Color.argb(255, curR255, curG255, curB255));
        seekBar.setValue(curProgress / 100f);
        colorValBtn.setColor(curR255, curG255, curB255);
        seekBar_Rate.setText(curProgress + "%");
        seekBar.setColor(Color.argb(255, curR255, curG255, curB255));
        colorEffect.setColor(getShadowColor());

        // Scales 0..255 to the device's 0..5000 with integer division, e.g. 255 gives 5000 and 128
        // gives 640000/255 = 2509.
        int r5000 = curR255 * 5000 / 255;
        int g5000 = curG255 * 5000 / 255;
        int b5000 = curB255 * 5000 / 255;
        LogUtil.e(LogUtil.CMD, "=== SyncColorImmediately(): RGBWM(5)= "+r5000+","+g5000+","+b5000+", "
                +curWhite5000+","
                +curWarm5000+"  "
                +"RGBWM= "+curR255+","+curG255+","+curB255+", Br="+curProgress
                + "\n       ------------------------------------------------------------------");
        device.sendCommand("{\"cmd\":6,\"r\":"+r5000+",\"g\":"+g5000+",\"b\":"+b5000+",\"w\":"+ + curWhite5000+",\"m\":"+curWarm5000+"}\r\n",1);
        // This state string reports C and W as 0, whatever the white and warm fields hold.
        lightState = "R:"+ curR255+" G:"+ curG255+" B:"+ curB255+" C:0"+" W:0";
        // A fully black colour counts as off.
        int newPowerState = (curR255 == 0 && curG255 == 0 && curB255 == 0) ? 0 : 1;
        SyncDevStateRealTime(mContext, newPowerState != 0, lightState, newPowerState ^ 1);
    }

    // ------------------------------------------ Fragment控制 ------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.tab_color_fragment4, null);
        return rootView;
    }

    private void initView() {
        group_lightOn = rootView.findViewById(R.id.ui4_color_group_light_on);

        seekBar_Rate = rootView.findViewById(R.id.ui4_color_seekbar_rate);
        colorEffect = rootView.findViewById(R.id.ui4_color_effect);
        powerBtn = rootView.findViewById(R.id.ui4_color_power_btn);
        colorValBtn = rootView.findViewById(R.id.ui4_color_layout_rgb);

        // ------------------------------ 二级控件：颜色调节 ------------------------------
        seekBar = rootView.findViewById(R.id.ui4_color_seekbar);
        colorPicker = rootView.findViewById(R.id.ui4_color_picker);
        // The library's centre circle and old-colour half are turned off; the separate preview
        // views show the colour instead.
        colorPicker.setShowOldCenterColor(false);
        colorPicker.setDrawCenter(false);
        // 色盘与档位条联动
        colorPicker.setOldCenterColor(colorPicker.getColor());
        skipColorChange = true; // 绑定色调条过程中跳过颜色调整事件的响应，防止Seek Bar初始化时跳色
        // Linking the bar makes it follow the wheel's hue, and linking can fire change callbacks,
        // which the flag set just above drops.
        colorPicker.addValueBar(seekBar);
        setListener();
    }

    private void setListener() {
        seekBar.setOnValueChangedListener(this);
        seekBar.setOnTouchListener(this);
        colorPicker.setOnColorChangedListener(this);
        colorPicker.setOnColorSelectedListener(this);
        colorPicker.setOnTouchListener(this);
        colorValBtn.setOnClickListener(this);
        powerBtn.setOnClickListener(this);
    }
    /**
     * Marks a user gesture: a touch on the wheel releases the lock and a touch on the bar locks
     * the shadow colour. Returning false lets each view still handle the event itself.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v == colorPicker) {
            IsColorLocked = false;
            if(skipColorChange) {
                LogUtil.e(LogUtil.CMD, "=== onTouch(): colorPicker ");
            }
            skipColorChange = false;
        } else if (v == seekBar) {
            IsColorLocked = true;
            if(skipColorChange) {
                LogUtil.e(LogUtil.CMD, "=== onTouch(): seekBar ");
            }
            skipColorChange = false;
        }
        return false;
    }

    /**
     * Must run after initView, because loadDefaultView and SyncColorImmediately write to the bound
     * views; the host activity has to be a BaseFragmentActivity or the cast fails.
     */
    private void initData() {
        mContext = GlobalApplication.getContext();
        activity = (BaseFragmentActivity) getActivity();
        device = activity.getDevice();
        isPowerOn = activity.isPowerOn();
        lightBean = (LightBean) device.getDeviceInfo();
        drawer_time = Constants.PERSET_DRAWER_TIME;
        colors = Storage.getUserColors(mContext, device.getDevice_id());
        RefreshPowerState ();
        loadDefaultView(false, false);
        SyncColorImmediately(!isPowerOn);
    }

    /**
     * Reloads brightness (default 100) and colour (default red) from preferences, or takes the
     * device's reported values when isBroadCastAdj is true. It passes them through
     * handleColorAdjustment and then sets every view with skipColorChange on.
     */
    private void loadDefaultView(boolean isBroadCastAdj, boolean restoreState) {
        skipColorChange = true;
        curProgress = MySpUtil.getInt(mContext, "StateOn", device.getDevice_id()+"__Key_Bright_Color",100);

        if(isBroadCastAdj) {
            // The broadcast branch takes RGB from the received state but still uses the saved
            // brightness.
            handleColorAdjustment(lightBean.getRecvR(), lightBean.getRecvG(), lightBean.getRecvB(), curProgress);
            curWhite5000 = lightBean.getRecvW();
            curWarm5000 = lightBean.getRecvM();
        }
        else {
            int color = MySpUtil.getInt(mContext, "StateOn", device.getDevice_id()+"__Key_Color",Color.RED);
            handleColorAdjustment(Color.red(color), Color.green(color), Color.blue(color), curProgress);
        }

        colorPicker.setColor(Color.argb(255, curR255, curG255, curB255));
        seekBar.setValue(curProgress / 100f);
        colorValBtn.setColor(curR255, curG255, curB255);
        seekBar_Rate.setText(curProgress + "%");
        seekBar.setColor(Color.argb(255, curR255, curG255, curB255));
        colorEffect.setColor(getShadowColor());
    }

    /**
     * Used by the popup for live preview: updates the button and device but leaves the cur and
     * lock fields untouched.
     */
    private void setSpecificColor(int r, int g, int b) {
        colorValBtn.setColor(r, g, b);
        int r5000 = r * 5000 / 255;
        int g5000 = g * 5000 / 255;
        int b5000 = b * 5000 / 255;
        device.sendCommand("{\"cmd\":6,\"r\":"+r5000+",\"g\":"+g5000+",\"b\":"+b5000+",\"w\":"+ + curWhite5000+",\"m\":"+curWarm5000+"}\r\n", 1);
    }

    /**
     * Zeroes the smallest of the three channels and keeps the other two unscaled. For example
     * (200,120,40) becomes (200,120,0) and (100,50,200) becomes (100,0,200). On ties the
     * later-tested channel is dropped, so (90,90,90) becomes (90,90,0).
     */
    public void handleColorAdjustment(int r, int g, int b, int progress) {
        LogUtil.e(LogUtil.CMD, "=== ColorAdjust(before): RGB= "+r+","+g+","+b+", Br="+progress);
        this.curProgress = progress;
        if (r >= g) {
            curR255 = r;
            if (g >= b) {   // 保留 R & G
                curG255 = g;
                curB255 = 0;
            } else { // 保留 R & B
                curG255 = 0;
                curB255 = b;
            }
        } else if (g >= b) {
            curG255 = g;
            if (r >= b) {  // 保留 G & R
                curR255 = r;
                curB255 = 0;
            } else {    // 保留 G & B
                curR255 = 0;
                curB255 = b;
            }
        } else {
            curB255 = b;
            if (r >= g) {  // 保留 B & R
                curR255 = r;
                curG255 = 0;
            } else {    // 保留 B & G
                curR255 = 0;
                curG255 = g;
            }
        }

        // While the bar is touched the shadow keeps its earlier colour; otherwise it follows the
        // reduced colour.
        boolean needRecord = !IsColorLocked;
        if(needRecord) {
            lockR255 = curR255;
            lockG255 = curG255;
            lockB255 = curB255;
        }
        String state = "R:" + curR255 + " G:" + curG255 + " B:" + curB255
                + " C:" + curWhite5000 * 255 / 5000 + " W:" + curWarm5000 * 255 / 5000;
        MySpUtil.putString(mContext, "StateOn", device.getDevice_id()+"__StateTemp", state);
        LogUtil.e(LogUtil.CMD, "=== ColorAdjust( after): RGB= "+curR255+","+curG255+","+curB255+", Br="+curProgress);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initView must come first: initData reads and writes the views it binds.
        super.onActivityCreated(savedInstanceState);
        initView();
        initData();
    }

    private void RefreshPowerState () {
        powerBtn.setSelected(isPowerOn);
        // Wheel and bar controls are hidden while off.
        group_lightOn.setVisibility(isPowerOn ? View.VISIBLE : View.GONE);
    }

    // =============================================================================
    // method handle : 色盘操作
    // =============================================================================
    @Override /*** color selected listener ***/
    public void onColorSelected(int color) {
        // Dropped when the wheel was moved by code; only a user touch clears the flag.
        if (skipColorChange) {
            return;
        }

        curR255 = Color.red(color);
        curG255 = Color.green(color);
        curB255 = Color.blue(color);
        // Divides out the brightness to store the undimmed colour for the shadow, e.g. red 100 at
        // 50% is stored as 200; the check on zero avoids dividing by zero.
        if(!IsColorLocked && curProgress > 0) {
            lockR255 = curR255 * 100 / curProgress;
            lockG255 = curG255 * 100 / curProgress;
            lockB255 = curB255 * 100 / curProgress;
        }
        seekBar_Rate.setText(curProgress + "%");
        colorValBtn.setColor(curR255, curG255, curB255);
        colorEffect.setColor(getShadowColor());

        // 发送颜色命令
        int r5000 = curR255 * 5000 / 255;
        int g5000 = curG255 * 5000 / 255;
        int b5000 = curB255 * 5000 / 255;
        LogUtil.e(LogUtil.CMD, "=== onColorSelectd():  RGBWM(5)= "+r5000+","+g5000+","+b5000+", "
                +curWhite5000+","+curWarm5000+"   "
                +"RGBWM= "+curR255+","+curG255+","+curB255+", "+curWhite5000+","+curWarm5000+", Br="+curProgress
                + "\n       ------------------------------------------------------------------");
        // Sends unthrottled, unlike onColorChanged, so the final colour of a gesture reaches the
        // device even if drag events were skipped.
        device.sendCommand("{\"cmd\":6,\"r\":"+r5000+",\"g\":"+g5000+",\"b\":"+b5000+",\"w\":"+ + curWhite5000+",\"m\":"+curWarm5000+"}\r\n",1);
        device.setCurrOperation(0);
        // Only the selected colour is saved; drag updates are not persisted.
        MySpUtil.putInt(mContext, "StateOn", device.getDevice_id()+"__Key_Color", Color.argb(255, curR255, curG255, curB255));

        lightState = "R:"+ curR255+" G:"+ curG255+" B:"+ curB255+" C:"+curWhite5000*255/5000+" W:"+ curWarm5000*255/5000;
        SyncDevStateRealTime(mContext, true, lightState, 1);
    }

    @Override /*** color change listener ***/
    public void onColorChanged(int color) {
        if(skipColorChange) {
            return;
        }

        curR255 = Color.red(color);
        curG255 = Color.green(color);
        curB255 = Color.blue(color);

        // 记录颜色原始值
        if(!IsColorLocked && curProgress > 0) {
            lockR255 = curR255 * 100 / curProgress;
            lockG255 = curG255 * 100 / curProgress;
            lockB255 = curB255 * 100 / curProgress;
        }
        seekBar_Rate.setText(curProgress + "%");
        colorValBtn.setColor(curR255, curG255, curB255);
        colorEffect.setColor(getShadowColor());

        // At most one command per 150 ms: after a send at 0 ms, events at 100 ms are skipped and
        // one at 160 ms is sent.
        if (System.currentTimeMillis() - lastSendTime > CMD_INTERVAL) {
            lastSendTime = System.currentTimeMillis();

            int r5000 = curR255 * 5000 / 255;
            int g5000 = curG255 * 5000 / 255;
            int b5000  = curB255 * 5000 / 255;
            LogUtil.e(LogUtil.CMD, "=== onColorChanged():  RGBWM(5)= "+r5000+","+g5000+","+b5000+", "
                    +curWhite5000+","+curWarm5000+"   "
                    +"RGBWM= "+curR255+","+curG255+","+curB255+", "+curWhite5000+","+curWarm5000+", Br="+curProgress);
            device.sendCommand("{\"cmd\":6,\"r\":"+r5000+",\"g\":"+g5000+",\"b\":"+b5000+",\"w\":"+curWhite5000+",\"m\":"+curWarm5000+"}\r\n",3);
        } // 颜色值在onColorSelected中保存
        device.setCurrOperation(0);
    }

    /**
     * Alpha grows linearly with brightness from 50 to 200: 0% gives 50, 50% gives 125 and 100%
     * gives 200.
     */
    private int getShadowColor() {
        float f = (float) curProgress / 100;
        int alpha = (int) (f * 150) + 50;
        LogUtil.e(LogUtil.ALPHA, "彩光Alpha: " + (int)(f*100)+"% => A:"+alpha+", RGB:"+lockR255+","+lockG255+","+lockB255);
        return Color.argb(alpha, lockR255, lockG255, lockB255);
    }

    // ============== 实时同步设备状态(设备发生命令||APP操作设备) ============
    private void SyncDevStateRealTime(Context context, boolean cmdSync, String strState, int newPowerState) {
        lastPowerState = newPowerState;
        if(strState != null) {
            MySpUtil.putString(context, "StateOn", device.getDevice_id()+"__StateTemp", strState);
        }

        BulbEvent.sendRealTimeEvent(device.getDevice_id(), cmdSync);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ui4_color_layout_rgb:
                IsColorLocked = false;
                // The popup opens from the colour the button shows, not from the cur fields, since
                // setSpecificColor updates only the button.
                int[] color = colorValBtn.getColor();
                new XPopup.Builder(mContext)
                        .dismissOnTouchOutside(false)
                        .asCustom(new ColorSetupFullSceenPopup(getContext(), device, color[0], color[1], color[2], curProgress, new ColorSetupFullSceenPopup.Listener() {
                            @Override
                            public void onColorChanged(int r, int g, int b, int progress, boolean isConfirm) {
                                setSpecificColor(r, g, b);
                                if (isConfirm) {
                                    MySpUtil.putInt(mContext, "StateOn", device.getDevice_id()+"__Key_Bright_Color", progress);
                                    MySpUtil.putInt(mContext, "StateOn", device.getDevice_id()+"__Key_Color", Color.argb(255, r, g, b));
                                    loadDefaultView(false, false);
                                }
                            }
                        }))
                        .show();
                break;
            case R.id.ui4_color_power_btn:
                IsColorLocked = false;
                // Turning on resends the saved colour with loadDefaultView; turning off calls
                // turnOff and saves the current colour, so the next power-on restores it.
                if(!isPowerOn) {
                    isPowerOn = true;
                    loadDefaultView(false, false);

                    int r5000 = curR255 * 5000/255;
                    int g5000 = curG255 * 5000/255;
                    int b5000  = curB255 * 5000/255;
                    device.sendCommand("{\"cmd\":6,\"r\":"+r5000+",\"g\":"+g5000+",\"b\":"+b5000+",\"w\":"+ + curWhite5000+",\"m\":"+curWarm5000+"}\r\n",1);
                }
                else {
                    device.turnOff();
                    isPowerOn = false;
                    MySpUtil.putInt(mContext, "StateOn", device.getDevice_id()+"__Key_Bright_Color", curProgress);
                    MySpUtil.putInt(mContext, "StateOn", device.getDevice_id()+"__Key_Color", Color.argb(255, curR255, curG255, curB255));
                }
                RefreshPowerState ();
                // A null state string keeps the state already saved under the StateTemp key.
                SyncDevStateRealTime(mContext, isPowerOn, null, isPowerOn ? 1 : 0);
                break;
            default:
                break;
        }
    }

    // ===========================================================================
    // 色盘二级 - 档位调节
    // ===========================================================================
    @Override
    public void onValueChanged(int value) {
        if(skipColorChange) {
            return;
        }

        this.curProgress = value;
        colorEffect.setColor(getShadowColor());
        seekBar_Rate.setText(curProgress + "%");
    }
    @Override
    public void onValueSelected(int value) {
        if(skipColorChange) {
            return;
        }

        this.curProgress = value;
        colorEffect.setColor(getShadowColor());
        seekBar_Rate.setText(curProgress + "%");
        // Brightness is saved on release; 0 is reported as off.
        MySpUtil.putInt(mContext, "StateOn", device.getDevice_id()+"__Key_Bright_Color", curProgress);
        SyncDevStateRealTime(mContext, value != 0, lightState, value == 0 ? 0 : 1);

        colorPicker.skipChangedColorTest();
        // Clearing the timestamp makes the next onColorChanged bypass the 150 ms throttle.
        lastSendTime = 0;
    }

    public int getCurProgress() {
        return curProgress;
    }

    public int getCurR255() {
        return curR255;
    }

    public int getCurG255() {
        return curG255;
    }

    public int getCurB255() {
        return curB255;
    }

    /**
     * Unlike the RGB getters, the white and warm values are in the 0..5000 device scale.
     */
    public int getCurWhite5000() {
        return curWhite5000;
    }

    public int getCurWarm5000() {
        return curWarm5000;
    }

    /**
     * Returns 4 when the power flag is set and 5 when it is not.
     */
    public int getPowerOn() {
        return isPowerOn ? 4 : 5;
    }

    public boolean isPowerOn() {
        return isPowerOn;
    }
}
