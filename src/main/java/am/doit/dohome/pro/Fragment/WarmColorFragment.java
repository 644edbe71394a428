/*
 * Runs a light's warm-white mode: a temperature proportion from the picker and a 0–100 brightness
 * from the slider go through Light.setColorTemperature into five channel values, which are
 * formatted as a cmd 6 JSON line and sent to the device. Continuous picker and slider moves go
 * through changeColor, which sends at most once per 300 ms, while block taps and the end of a
 * slider drag send directly. Four preset blocks come from Storage for this device ID: a tap
 * applies one, and a long press enters an edit mode where the picker and slider repaint the
 * selected block until tick saves the list or cross restores its look. Power state goes out
 * through RealTimeSync and BulbEvent, and bus events update the power toggle. Every handler uses
 * views looked up in onActivityCreated, so it must run first.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.Ui4_DeviceControlActivity;
import am.doit.dohome.pro.Bean.LightBean;
import am.doit.dohome.pro.Bean.UserColorBean;
import am.doit.dohome.pro.Component.WarmColorPicker;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.Light;
import am.doit.dohome.pro.Event.BaseEventModel;
import am.doit.dohome.pro.Event.BulbEvent;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.Storage;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.fragment.app.Fragment;

import com.lxj.xpopup.XPopup;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WarmColorFragment extends Fragment implements WarmColorPicker.OnPickerChangeListener, View.OnLongClickListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    WarmColorPicker picker;
    private TextView currBrValueLabel;
    /**
     * Mirrors the slider progress as a percentage. onActivityCreated overwrites it from lightBean,
     * and it is divided by 100 for every command and block preview.
     */
    private int currBrightness = 100;
    private Button blk1, blk2, blk3, blk4;
    private AppCompatSeekBar brightnessSlider;
    private Button crossBtn;
    private Button tickBtn;
    private ToggleButton powerBtn;

    /**
     * The picker's RGB when the proportion is 0. As the proportion moves to 1, each channel moves
     * linearly to 200 in onPickerPosChanged.
     */
    public static final int WARM_RED_MAX = 242;
    public static final int WARM_GREE_MAX = 176;
    public static final int WARM_BLUE_MAX = 42;
    /**
     * The RGB shown in a block preview and saved on confirm. The picker computes it, or
     * onLongClick loads it from the chosen block. Commands do not use it; they are built from
     * currProportion and currBrightness.
     */
    private int currR;
    private int currG;
    private int currB;
    /**
     * Only used to seed the slider when a block is long-pressed.
     */
    private int currBr;

    /**
     * Edit-mode flag. While it is true, block taps are ignored and picker or slider changes
     * repaint block currSelBlk.
     */
    private boolean isSetColor = false;
    /**
     * Index 0–3 into colors of the block being edited.
     */
    private int currSelBlk = 0;
    /**
     * The code reads indexes 0 to 3 directly, so the stored list must hold at least four entries
     * or onActivityCreated throws.
     */
    private ArrayList<UserColorBean> colors;

    protected BaseDevice device;
    protected LightBean lightBean;
    View rootView;
    /**
     * The temperature proportion sent with every command. On confirm it is saved as an integer
     * percentage, and a block tap reloads it from the block's stored temperature.
     */
    private float currProportion = 0f;
    /**
     * Start of the current 300 ms throttle window in changeColor. It is only updated when
     * changeColor actually sends.
     */
    private long lastSendTime = 0;
    private boolean skipProgressChange = false;

    //必须增加变量记录前一次的打开状态，以免在重复按键操作时多次触发同步
    private int lastPowerState = -1;
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // -1 matches neither 1 (off) nor 2 (on), so the first RealTimeSync after a visibility
        // change always posts, even when the state is the same as before.
        lastPowerState = -1;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Same reset as onHiddenChanged, for pager-style visibility changes.
        lastPowerState = -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating with a null parent means the root's layout_* attributes are not applied from
        // container.
        rootView = inflater.inflate(R.layout.tab_warm_fragment, null);
        return rootView;
    }

    /**
     * Requires the host activity to be Ui4_DeviceControlActivity and the device info to be a
     * LightBean; otherwise the casts throw.
     */
    protected void getDevice() {
        device = ((Ui4_DeviceControlActivity) getActivity()).getDevice();
        lightBean = (LightBean) device.getDeviceInfo();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Paired with unregister in onDestroyView. BaseBulbEvent uses device and powerBtn, which
        // are assigned later in this method on the main thread.
        BulbEvent.register(this);
        getDevice();
        picker = rootView.findViewById(R.id.warm_color_picker);
        picker.setOnPickerChangeListener(this);
        currBrValueLabel = rootView.findViewById(R.id.warm_color_br_slider_val);
        blk1 = rootView.findViewById(R.id.warm_color_view_blk_1);
        blk2 = rootView.findViewById(R.id.warm_color_view_blk_2);
        blk3 = rootView.findViewById(R.id.warm_color_view_blk_3);
        blk4 = rootView.findViewById(R.id.warm_color_view_blk_4);
        colors = Storage.getUserWarmColors(getContext(),device.getDeviceInfo().getDeviceId());
        // Each block shows its stored RGB scaled by its stored brightness fraction at alpha 200.
        // For example, red 242 at brightness 0.5 is painted as 121.
        blk1.setBackgroundColor(Color.argb(200, (int)(colors.get(0).getRed() * colors.get(0).getBrightnessFloat()), (int) (colors.get(0).getGreen() * colors.get(0).getBrightnessFloat()), (int) (colors.get(0).getBlue() * colors.get(0).getBrightnessFloat())));
        blk2.setBackgroundColor(Color.argb(200, (int)(colors.get(1).getRed() * colors.get(1).getBrightnessFloat()), (int) (colors.get(1).getGreen() * colors.get(1).getBrightnessFloat()), (int) (colors.get(1).getBlue() * colors.get(1).getBrightnessFloat())));
        blk3.setBackgroundColor(Color.argb(200, (int)(colors.get(2).getRed() * colors.get(2).getBrightnessFloat()), (int) (colors.get(2).getGreen() * colors.get(2).getBrightnessFloat()), (int) (colors.get(2).getBlue() * colors.get(2).getBrightnessFloat())));
        blk4.setBackgroundColor(Color.argb(200, (int)(colors.get(3).getRed() * colors.get(3).getBrightnessFloat()), (int) (colors.get(3).getGreen() * colors.get(3).getBrightnessFloat()), (int) (colors.get(3).getBlue() * colors.get(3).getBrightnessFloat())));
        String br1 = colors.get(0).getBrightness() + "%";
        String br2 = colors.get(1).getBrightness() + "%";
        String br3 = colors.get(2).getBrightness() + "%";
        String br4 = colors.get(3).getBrightness() + "%";
        blk1.setText(br1);
        blk2.setText(br2);
        blk3.setText(br3);
        blk4.setText(br4);
        blk1.setOnLongClickListener(this);
        blk1.setOnClickListener(this);
        blk2.setOnLongClickListener(this);
        blk2.setOnClickListener(this);
        blk3.setOnLongClickListener(this);
        blk3.setOnClickListener(this);
        blk4.setOnLongClickListener(this);
        blk4.setOnClickListener(this);
        powerBtn = rootView.findViewById(R.id.warm_color_view_power_btn);
        powerBtn.setOnClickListener(this);
        brightnessSlider = rootView.findViewById(R.id.warm_color_brightness_slider);
        brightnessSlider.setOnSeekBarChangeListener(this);
        // Tag 1 marks the next onProgressChanged as the setup call from setProgress below. That
        // call then updates the label but neither syncs power nor sends a command.
        brightnessSlider.setTag(1);
        // With no LightBean the slider starts at 0.
        currBrightness = lightBean == null ? 0 : lightBean.getBrightness();
        brightnessSlider.setProgress(currBrightness);
        String colorBr = currBrightness + "%";
        currBrValueLabel.setText(colorBr);
        tickBtn = rootView.findViewById(R.id.warm_color_view_tick);
        tickBtn.setOnClickListener(this);
        crossBtn = rootView.findViewById(R.id.warm_color_view_cross);
        crossBtn.setOnClickListener(this);
        if (device.isTurnedOn()) {
            powerBtn.setChecked(true);
        }else{
            powerBtn.setChecked(false);
        }
        // Opens the throttle window now, so a picker or slider change within 300 ms of setup is
        // not sent.
        lastSendTime = System.currentTimeMillis();
    }

    @Override
    public void onPickerPosChanged(float proportion) {
        // The picker changes only the temperature, so moving it always reports on. The brightness
        // slider uses a threshold of 5.
        RealTimeSync(true);

        System.out.println("~~~>  proportion: " + proportion);
        currProportion = proportion;
        // The picker only updates the preview RGB; the device command uses currProportion. For
        // example, proportion 0.5 gives R = 242 − 42·0.5 = 221, G = 176 + 24·0.5 = 188 and B = 42
        // + 158·0.5 = 121.
        currR = (int) (WARM_RED_MAX - (WARM_RED_MAX - 200) * proportion);
        currG = (int) (WARM_GREE_MAX + (200 - WARM_GREE_MAX) * proportion);
        currB = (int) (WARM_BLUE_MAX + (200 - WARM_BLUE_MAX) * proportion);
        // In edit mode the selected block previews the new temperature at the current slider
        // brightness.
        if (isSetColor) {
            float scale = currBrightness / 100f;
            if (currSelBlk == 0) {
                blk1.setBackgroundColor(Color.argb(200, (int) (scale * currR), (int) (scale * currG), (int) (scale * currB)));
            } else if (currSelBlk == 1) {
                blk2.setBackgroundColor(Color.argb(200, (int) (scale * currR), (int) (scale * currG), (int) (scale * currB)));
            } else if (currSelBlk == 2) {
                blk3.setBackgroundColor(Color.argb(200, (int) (scale * currR), (int) (scale * currG), (int) (scale * currB)));
            } else if (currSelBlk == 3) {
                blk4.setBackgroundColor(Color.argb(200, (int) (scale * currR), (int) (scale * currG), (int) (scale * currB)));
            }
        }
        // May be dropped by the 300 ms throttle; a dropped position is not retried.
        changeColor();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        if (skipProgressChange) {
            skipProgressChange = false;
            return;
        }

        // Skipped for the setup call. Otherwise a value below 5 reports the light as off: i = 3
        // gives RealTimeSync(false), and i = 5 gives true.
        if ((int) brightnessSlider.getTag() != 1) {
            RealTimeSync(i >= 5);
        }

        currBrightness = i;
        String colorBr = currBrightness + "%";
        currBrValueLabel.setText(colorBr);
        if (isSetColor) {
            float scale = currBrightness / 100f;
            if (currSelBlk == 0) {
                blk1.setBackgroundColor(Color.argb(200, (int) (scale * currR), (int) (scale * currG), (int) (scale * currB)));
                blk1.setText(colorBr);
            } else if (currSelBlk == 1) {
                blk2.setBackgroundColor(Color.argb(200, (int) (scale * currR), (int) (scale * currG), (int) (scale * currB)));
                blk2.setText(colorBr);
            } else if (currSelBlk == 2) {
                blk3.setBackgroundColor(Color.argb(200, (int) (scale * currR), (int) (scale * currG), (int) (scale * currB)));
                blk3.setText(colorBr);
            } else if (currSelBlk == 3) {
                blk4.setBackgroundColor(Color.argb(200, (int) (scale * currR), (int) (scale * currG), (int) (scale * currB)));
                blk4.setText(colorBr);
            }
        }
        // the first progress change after setup only updates the UI
        if ((int) brightnessSlider.getTag() == 1) {
            // Later progress changes, whether from the user or from setProgress in onClick or
            // onLongClick, are treated as real changes.
            brightnessSlider.setTag(0);
            return;
        }
        changeColor();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Sends without the 300 ms check, so the brightness where the drag ends reaches the device
        // even if changeColor dropped the last progress change.
        currBrightness = seekBar.getProgress();

        RealTimeSync(currBrightness >= 5);

        String colorBr = currBrightness + "%";
        currBrValueLabel.setText(colorBr);
        if (isSetColor) {
            float scale = currBrightness / 100f;
            if (currSelBlk == 0) {
                blk1.setBackgroundColor(Color.argb(200, (int) (scale * currR), (int) (scale * currG), (int) (scale * currB)));
                blk1.setText(colorBr);
            } else if (currSelBlk == 1) {
                blk2.setBackgroundColor(Color.argb(200, (int) (scale * currR), (int) (scale * currG), (int) (scale * currB)));
                blk2.setText(colorBr);
            } else if (currSelBlk == 2) {
                blk3.setBackgroundColor(Color.argb(200, (int) (scale * currR), (int) (scale * currG), (int) (scale * currB)));
                blk3.setText(colorBr);
            } else if (currSelBlk == 3) {
                blk4.setBackgroundColor(Color.argb(200, (int) (scale * currR), (int) (scale * currG), (int) (scale * currB)));
                blk4.setText(colorBr);
            }
        }

        float brightness = (float) currBrightness / 100f;
        int[] colorTemp = ((Light) device).setColorTemperature(brightness, currProportion);
        String cmd = "{\"cmd\":6,\"r\":" + colorTemp[0] + ",\"g\":" + colorTemp[1] + ",\"b\":" + colorTemp[2] + ",\"w\":" + colorTemp[3] + ",\"m\":" + colorTemp[4] + ",\"temp\":1}\r\n";
        device.sendCommand(cmd, 1);
        device.setCurrOperation(1);
        LightBean deviceInfo = (LightBean) device.getDeviceInfo();
        // Scales each returned channel by 255/5000 with integer division before storing it in the
        // device info. For example, 5000 becomes 255 and 2500 becomes 127.
        deviceInfo.setR(colorTemp[0] * 255 / 5000);
        deviceInfo.setG(colorTemp[1] * 255 / 5000);
        deviceInfo.setB(colorTemp[2] * 255 / 5000);
        deviceInfo.setW(colorTemp[3] * 255 / 5000);
        deviceInfo.setM(colorTemp[4] * 255 / 5000);
    }

    @Override
    public void onClick(View v) {
        float brightness;
        int[] colorTemp;
        Light mDevice = (Light) device;
        switch (v.getId()) {
            case R.id.warm_color_view_blk_1: {
                // A tap on a block while editing does nothing, so a block cannot be applied
                // mid-edit.
                if (isSetColor) {
                    break;
                }
                currProportion = colors.get(0).getTemperatureFloat();
                // The command uses the slider's current brightness, not the block's. The
                // setProgress call below then moves the slider to the block's stored brightness,
                // and its onProgressChanged sends again through changeColor if the throttle window
                // has passed. This sendCommand does not move lastSendTime.
                brightness = (float) currBrightness / 100f;
                colorTemp = mDevice.setColorTemperature(brightness, currProportion);
                String cmd = "{\"cmd\":6,\"r\":" + colorTemp[0] + ",\"g\":" + colorTemp[1] + ",\"b\":" + colorTemp[2] + ",\"w\":" + colorTemp[3] + ",\"m\":" + colorTemp[4] + ",\"temp\":1}\r\n";
                device.sendCommand(cmd, 1);
                device.setCurrOperation(1);
                brightnessSlider.setProgress(colors.get(0).getBrightness());

                RealTimeSync(true);

                break;
            }
            case R.id.warm_color_view_blk_2: {
                if (isSetColor) {
                    break;
                }
                currProportion = colors.get(1).getTemperatureFloat();
                brightness = (float) currBrightness / 100f;
                colorTemp = mDevice.setColorTemperature(brightness, currProportion);
                String cmd = "{\"cmd\":6,\"r\":" + colorTemp[0] + ",\"g\":" + colorTemp[1] + ",\"b\":" + colorTemp[2] + ",\"w\":" + colorTemp[3] + ",\"m\":" + colorTemp[4] + ",\"temp\":1}\r\n";
                device.sendCommand(cmd, 1);
                device.setCurrOperation(1);
                brightnessSlider.setProgress(colors.get(1).getBrightness());

                RealTimeSync(true);

                break;
            }
            case R.id.warm_color_view_blk_3: {
                if (isSetColor) {
                    break;
                }
                currProportion = colors.get(2).getTemperatureFloat();
                brightness = (float) currBrightness / 100f;
                colorTemp = mDevice.setColorTemperature(brightness, currProportion);
                String cmd = "{\"cmd\":6,\"r\":" + colorTemp[0] + ",\"g\":" + colorTemp[1] + ",\"b\":" + colorTemp[2] + ",\"w\":" + colorTemp[3] + ",\"m\":" + colorTemp[4] + ",\"temp\":1}\r\n";
                device.sendCommand(cmd, 1);
                device.setCurrOperation(1);
                brightnessSlider.setProgress(colors.get(2).getBrightness());

                RealTimeSync(true);

                break;
            }
            case R.id.warm_color_view_blk_4: {
                if (isSetColor) {
                    break;
                }
                currProportion = colors.get(3).getTemperatureFloat();
                brightness = (float) currBrightness / 100f;
                colorTemp = mDevice.setColorTemperature(brightness, currProportion);
                String cmd = "{\"cmd\":6,\"r\":" + colorTemp[0] + ",\"g\":" + colorTemp[1] + ",\"b\":" + colorTemp[2] + ",\"w\":" + colorTemp[3] + ",\"m\":" + colorTemp[4] + ",\"temp\":1}\r\n";
                device.sendCommand(cmd, 1);
                device.setCurrOperation(1);
                brightnessSlider.setProgress(colors.get(3).getBrightness());

                RealTimeSync(true);

                break;
            }
            case R.id.warm_color_view_tick: {
                onConfirmSetColor();
                break;
            }
            case R.id.warm_color_view_cross: {
                onCancelSetColor();
                break;
            }
            // By the time this listener runs, the ToggleButton has already flipped, so isChecked
            // is the new requested state.
            case R.id.warm_color_view_power_btn : {
                ToggleButton btn = (ToggleButton) v;
                if (btn.isChecked()) {
                    device.turnOn();

                    RealTimeSync(true);
                }else{
                    device.turnOff();

                    RealTimeSync(false);
                }
                break;
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // The popup cannot be dismissed by touching outside, and it shows no cancel button; edit
        // mode is ended only with the tick or cross buttons shown next.
        new XPopup.Builder(getActivity()).dismissOnTouchOutside(false).asConfirm("", getString(R.string.click_tick_cross_to_end), null).hideCancelBtn().bindLayout(R.layout.my_xpopup_confirm).show();
        tickBtn.setVisibility(View.VISIBLE);
        crossBtn.setVisibility(View.VISIBLE);

        // The block's stored values are loaded before isSetColor is set. So the setProgress call's
        // onProgressChanged does not repaint the block, but it can still sync power and send
        // through changeColor.
        int id = view.getId();
        if (id == R.id.warm_color_view_blk_1) {
            currSelBlk = 0;
            currR = colors.get(0).getRed();
            currG = colors.get(0).getGreen();
            currB = colors.get(0).getBlue();
            currBr = colors.get(0).getBrightness();
            brightnessSlider.setProgress(currBr);
        } else if (id == R.id.warm_color_view_blk_2) {
            currSelBlk = 1;
            currR = colors.get(1).getRed();
            currG = colors.get(1).getGreen();
            currB = colors.get(1).getBlue();
            currBr = colors.get(1).getBrightness();
            brightnessSlider.setProgress(currBr);
        } else if (id == R.id.warm_color_view_blk_3) {
            currSelBlk = 2;
            currR = colors.get(2).getRed();
            currG = colors.get(2).getGreen();
            currB = colors.get(2).getBlue();
            currBr = colors.get(2).getBrightness();
            brightnessSlider.setProgress(currBr);
        } else if (id == R.id.warm_color_view_blk_4) {
            currSelBlk = 3;
            currR = colors.get(3).getRed();
            currG = colors.get(3).getGreen();
            currB = colors.get(3).getBlue();
            currBr = colors.get(3).getBrightness();
            brightnessSlider.setProgress(currBr);
        }
        isSetColor = true;
        // Returning true consumes the long press, so onClick does not also fire and apply the
        // block.
        return true;
    }

    /**
     * Saves the current RGB, brightness and temperature into the selected block and stores the
     * whole list for this device.
     */
    private void onConfirmSetColor() {
        tickBtn.setVisibility(View.INVISIBLE);
        crossBtn.setVisibility(View.INVISIBLE);
        isSetColor = false;
        // currR/G/B are whatever the picker last produced, or the block's own values if the picker
        // was not moved during the edit.
        colors.get(currSelBlk).setBlue(currB);
        colors.get(currSelBlk).setGreen(currG);
        colors.get(currSelBlk).setRed(currR);
        colors.get(currSelBlk).setBrightness(currBrightness);
        // The proportion is truncated to a percentage, so 0.456 is stored as 45.
        colors.get(currSelBlk).setTemperature((int) (currProportion * 100));
        // Writes the whole list, not just the edited entry, for this device ID.
        Storage.putUserWarmColors(getContext(),colors,device.getDeviceInfo().getDeviceId());
    }

    private void onCancelSetColor() {
        tickBtn.setVisibility(View.INVISIBLE);
        crossBtn.setVisibility(View.INVISIBLE);
        isSetColor = false;
        // Edits never change colors until confirm, so repainting from the stored entry is enough
        // to undo the preview. The device itself keeps whatever was last sent.
        UserColorBean tmp = colors.get(currSelBlk);
        float scale = tmp.getBrightnessFloat();
        String colorBr = tmp.getBrightness() + "%";
        if (currSelBlk == 0) {
            blk1.setBackgroundColor(Color.argb(200, (int) (scale * tmp.getRed()), (int) (scale * tmp.getGreen()), (int) (scale * tmp.getBlue())));
            blk1.setText(colorBr);
        } else if (currSelBlk == 1) {
            blk2.setBackgroundColor(Color.argb(200, (int) (scale * tmp.getRed()), (int) (scale * tmp.getGreen()), (int) (scale * tmp.getBlue())));
            blk2.setText(colorBr);
        } else if (currSelBlk == 2) {
            blk3.setBackgroundColor(Color.argb(200, (int) (scale * tmp.getRed()), (int) (scale * tmp.getGreen()), (int) (scale * tmp.getBlue())));
            blk3.setText(colorBr);
        } else if (currSelBlk == 3) {
            blk4.setBackgroundColor(Color.argb(200, (int) (scale * tmp.getRed()), (int) (scale * tmp.getGreen()), (int) (scale * tmp.getBlue())));
            blk4.setText(colorBr);
        }
    }

    /**
     * Drops any call within 300 ms of the last accepted send. With calls at 0, 150 and 310 ms
     * after lastSendTime, only the one at 310 sends, because the test is strictly greater than
     * 300.
     */
    private void changeColor() {
        long millisLong = System.currentTimeMillis();
        // throttle commands to the device to one every 300 ms
        if (millisLong - lastSendTime > 300) {
            lastSendTime = System.currentTimeMillis();

            float brightness = (float) currBrightness / 100f;

            Light mDevice = (Light)device;

            int[] colorTemp = mDevice.setColorTemperature(brightness, currProportion);
            String cmd = "{\"cmd\":6,\"r\":" + colorTemp[0] + ",\"g\":" + colorTemp[1] + ",\"b\":" + colorTemp[2] + ",\"w\":" + colorTemp[3] + ",\"m\":" + colorTemp[4] + ",\"temp\":1}\r\n";
            device.sendCommand(cmd, 1);
            device.setCurrOperation(1);
            LightBean deviceInfo = (LightBean) device.getDeviceInfo();
            deviceInfo.setR(colorTemp[0] * 255 / 5000);
            deviceInfo.setG(colorTemp[1] * 255 / 5000);
            deviceInfo.setB(colorTemp[2] * 255 / 5000);
            deviceInfo.setW(colorTemp[3] * 255 / 5000);
            deviceInfo.setM(colorTemp[4] * 255 / 5000);
        }
    }

    private void RealTimeSync(boolean powerState){

        // Encodes on as 2 and off as 1, so the -1 reset never matches either value.
        int currPowerState = powerState?2:1;
        // A repeated state is ignored, so a stream of slider moves or repeated taps posts only
        // when the state changes.
        if (lastPowerState == currPowerState){
            return;
        }
        lastPowerState = currPowerState;

        String uniqueDeviceID = device.getDevice_id();

        // Records the temperature-mode string for this device under a key built from its ID,
        // before the event is posted.
        MySpUtil.putString(getActivity(), "StateOn", uniqueDeviceID + "__StateTemp", getActivity().getString(R.string.temperature_mode));

        BulbEvent.sendRealTimeEvent(uniqueDeviceID, powerState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the register call in onActivityCreated, so a destroyed view no longer receives
        // bus events.
        BulbEvent.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void BaseBulbEvent(BaseEventModel event){
        // Only events with this code are handled. Their data is cast to a map from device ID to
        // power state, and only the entry for this device is applied. setChecked does not trigger
        // onClick, so updating the toggle here sends no command.
        if (event.getCode() == 1048576){
            HashMap<String, Boolean> map = (HashMap<String, Boolean>) event.getData();
            if (map != null && map.containsKey(device.getDevice_id())){
                powerBtn.setChecked(map.get(device.getDevice_id()));
            }
        }
    }
}
