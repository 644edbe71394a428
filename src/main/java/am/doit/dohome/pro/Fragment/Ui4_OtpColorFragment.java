/*
 * Runs the colour-control screen for an OTPLight: it turns the colour wheel, the
 * colour-temperature and brightness sliders, the mode tiles, the power switch and the menu into
 * hex command strings, and sends each one through OTPLight.doAction on the parent activity.
 * onCreateView must inflate rootView before onActivityCreated stores the parent activity and its
 * device and then wires up the views in initView, because every handler later reads those fields.
 * The RGB and temperature paths share lastSendTime, so a steady stream of drag events is thinned
 * to at most one command per CMD_INTERVAL, and a release or selection resets it so the final value
 * always goes out. Delay timers are set either in the OtpDelayerPopup, which hands its result back
 * to SetDelayer, or in a time picker whose choice reaches onTimeSelect. SetDelayer also saves the
 * computed fire time as a TimerBean in shared preferences.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.SpeakerActivity;
import am.doit.dohome.pro.Activity.Ui4_OTPControlActivity;
import am.doit.dohome.pro.Bean.TimerBean;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.OTPLight;
import am.doit.dohome.pro.Interface.CustomListener;
import am.doit.dohome.pro.Interface.OnTimeSelectChangeListener;
import am.doit.dohome.pro.Interface.OnTimeSelectListener;
import am.doit.dohome.pro.Interface.PickerViewListener;
import am.doit.dohome.pro.MyView.PickerView.TimePickerBuilder;
import am.doit.dohome.pro.MyView.PickerView.TimePickerView;
import am.doit.dohome.pro.MyView.Popup.MyListPopup;
import am.doit.dohome.pro.MyView.Popup.MyPopupListAdapter;
import am.doit.dohome.pro.MyView.Popup.OtpDelayerPopup;
import am.doit.dohome.pro.MyView.ViewExpand.BaseView;
import am.doit.dohome.pro.MyView.ViewExpand.MySwitch;
import am.doit.dohome.pro.MyView.ViewExpand.OtpTouchView;
import am.doit.dohome.pro.MyView.ViewExpand.ViewHolder;
import am.doit.dohome.pro.MyView.Widget.MyCompositeView;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.Conversion;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.ToastUtil;
import am.doit.dohome.pro.Utilities.Utils;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.lxj.xpopup.XPopup;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.jaaksi.pickerview.picker.TimePicker;

public class Ui4_OtpColorFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        CustomListener, OnTimeSelectListener, OnTimeSelectChangeListener, MyCompositeView.Listener,
        ColorPicker.OnColorChangedListener, ColorPicker.OnColorSelectedListener, MyPopupListAdapter.Listener, PickerViewListener
{
    /**
     * Colour-temperature range in kelvin-like units that handleWarmColorChanged maps the 0–100
     * slider onto, so TEMP_RANG is 7000.
     */
    public static final int TEMP_MAX = 9000;
    public static final int TEMP_MIN = 2000;
    public static final int TEMP_RANG = (TEMP_MAX - TEMP_MIN);
    /**
     * Minimum gap in milliseconds between two streamed commands, because it is compared against a
     * difference of System.currentTimeMillis values.
     */
    public static final int CMD_INTERVAL = 50;

    private View rootView;
    private MySwitch mSwitch;                                   // 电源开关
    private AppCompatSeekBar seekBar_br;                        // 亮度滑块
    private TimePicker mTimePicker;
    private TimePickerView pvTime;                              // 定时选择器

    private com.larswerkman.holocolorpicker.ColorPicker colorPicker;        // 调色盘
    private OtpTouchView mModeRGB;                              // RGB 模式
    private OtpTouchView mModeTemp;                             // 暖色 模式
    private OtpTouchView mModeRead;                             // 读书 模式
    private OtpTouchView mMode;                                 // 模式 模式
    private AppCompatSeekBar seekBar_temp;                      // 色温滑块
    private AppCompatTextView br_percent;                       // 百分比

    private TextView tv_timerTime;

    private Ui4_OTPControlActivity parent;
    private BaseDevice device;
    /**
     * Brightness percentage kept at 1 or above by the slider handlers; it is also sent as the
     * brightness byte of every temperature command.
     */
    private int progress_br = 100;
    private int progress_temp = 50;
    private MyListPopup myListItem;
    /**
     * Time of the last RGB or temperature send; setting it to 0 forces the next throttled send
     * through at once.
     */
    private long lastSendTime = 0;
    /**
     * Chooses whether onTimeSelect sends the timed-on or the timed-off command; it is read from
     * the switch in the picker's custom layout.
     */
    private boolean isTimerOn = true;
    private boolean isRgbMode = true;
    private int curRed = 255;
    private int curGreen = 255;
    private int curBlue = 255;
    /**
     * curWhite is never changed in this class, so the white byte of every RGB command stays at its
     * initial value of 0.
     */
    private int curWhite = 0;
    private int curWarm = 0;

    /**
     * Saves both slider positions under the "Otp" preference group, using the same keys that
     * initView reads, so the sliders come back where they were left.
     */
    public void onBackPressed() {
        MySpUtil.putInt(parent, "Otp", "key_color_otp_progress_br", progress_br);
        MySpUtil.putInt(parent, "Otp", "key_color_otp_progress_temp", progress_temp);
    }

    @Override
    public void onHiddenChanged(boolean hidden){
        super.onHiddenChanged(hidden);
        // Lets the owning activity react whenever this fragment is shown or hidden.
        parent.handleFragShow();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated without a parent, so it gets no layout params from a container at
        // this point.
        rootView = inflater.inflate(R.layout.ui4_fragment_otp_color, null);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast assumes this fragment is only ever attached to Ui4_OTPControlActivity; device
        // is read once here and used by all command builders.
        parent = (Ui4_OTPControlActivity) getActivity();
        device = parent.getDevice();
        initView();
    }

    private void initView(){
        rootView.findViewById(R.id.ui4_otp_color_pairing).setOnClickListener(this);
        rootView.findViewById(R.id.ui4_otp_color_timer).setOnClickListener(this);
        mSwitch = rootView.findViewById(R.id.ui4_otp_color_power_btn);
        mSwitch.setOnClickListener(this);

        // Restores the saved brightness, defaulting to 100, and shows it as a percentage before
        // the listener is attached, so setting the progress sends no command.
        progress_br = MySpUtil.getInt(parent, "Otp", "key_color_otp_progress_br", 100);
        br_percent = (AppCompatTextView) rootView.findViewById(R.id.ui4_otp_color_br_rate);
        seekBar_br = (AppCompatSeekBar) rootView.findViewById(R.id.ui4_otp_color_brightness_seekbar);      // 亮度滑块
        seekBar_br.setProgress(progress_br);
        br_percent.setText(progress_br + "%");
        seekBar_br.setOnSeekBarChangeListener(this);

        seekBar_temp = (AppCompatSeekBar) rootView.findViewById(R.id.ui4_otp_color_temp_seekbar);           // 色温 滑块
        // The temperature slider gets its own anonymous listener, so its events stay separate from
        // the brightness handlers that this fragment implements directly.
        progress_temp = MySpUtil.getInt(parent, "Otp", "key_color_otp_progress_temp", 50);
        seekBar_temp.setProgress(progress_temp);
        seekBar_temp.setOnSeekBarChangeListener(TEMP_LISTENER);

        colorPicker = rootView.findViewById(R.id.ui4_otp_color_picker);                 // 调色盘
        // The centre preview of the wheel is turned off; colour changes are reported through the
        // two listeners set below.
        colorPicker.setShowOldCenterColor(false);
        colorPicker.setDrawCenter(false);
        colorPicker.setOnColorChangedListener(this);
        colorPicker.setOnColorSelectedListener(this);

        mModeRGB = rootView.findViewById(R.id.ui4_otp_color_mode_rgb);
        // All four mode tiles share mTouchViewListener, which tells them apart by reference in
        // onTouchUp.
        mModeRGB.setDatas("RGB", "一", parent.getResources().getDrawable(R.drawable.ui4_otp_rgb));
        mModeRGB.setListener(mTouchViewListener);

        mModeTemp = rootView.findViewById(R.id.ui4_otp_color_mode_temp);
        mModeTemp.setDatas(getString(R.string.warm_color), "一", parent.getResources().getDrawable(R.drawable.ui4_otp_temp));
        mModeTemp.setListener(mTouchViewListener);

        mModeRead = rootView.findViewById(R.id.ui4_otp_color_mode_read);
        mModeRead.setDatas(getString(R.string.mode_read), "一", parent.getResources().getDrawable(R.drawable.ui4_otp_read));
        mModeRead.setListener(mTouchViewListener);

        mMode = rootView.findViewById(R.id.ui4_otp_color_mode);
        mMode.setDatas(getString(R.string.mode), "一", parent.getResources().getDrawable(R.drawable.ui4_otp_mode));
        mMode.setListener(mTouchViewListener);
    }

    @Override
    public void onClick(View view){
        OTPLight obj = (OTPLight) device;
        String groupId = Conversion.intToHexStr(obj.getGroupID(), 2);
        switch (view.getId()) {
            case R.id.ui4_otp_color_power_btn:
                // The switch reports which touch block was hit; 1 sends on and 2 sends off, and
                // any other value sends nothing.
                int index = mSwitch.getTouchBlockId();
                if(index == 1){
                    LogUtil.e(LogUtil.OTP, "操作: 开关--> 打开");
                    obj.turnOn(parent, true, true);
                }
                else if(index == 2){
                    LogUtil.e(LogUtil.OTP, "操作: 开关--> 关闭");
                    obj.turnOn(parent, true, false);
                }
                break;
            // Starts pairing mode on the light and shows a toast; the menu action at index 0 does
            // the same.
            case R.id.ui4_otp_color_pairing:            // 对码
                obj.doPairing(true);
                LogUtil.e(LogUtil.OTP, "操作: 对码--> ");
                ToastUtil.showToast(getActivity(), getActivity().getString(R.string.otp_pairing));
                break;
            case R.id.ui4_otp_color_timer:            // 设置
                showDelayerSetDialog();
                break;
        }
    }

    /**
     * Bails out quietly if the activity, its device or the device id is missing; otherwise it
     * opens a popup that cannot be closed by tapping outside it, passing the device id, the
     * two-digit hex group id and this fragment as the callback target.
     */
    private void showDelayerSetDialog() {
        Ui4_OTPControlActivity activity = (Ui4_OTPControlActivity) getActivity();
        if (activity == null || activity.getDevice() == null) {
            return;
        }
        OTPLight obj = (OTPLight) activity.getDevice();
        if (obj == null || obj.getDevice_id() == null)
            return;
        String groupId = Conversion.intToHexStr(obj.getGroupID(), 2);
        new XPopup.Builder(activity)
                .dismissOnTouchOutside(false)
                .asCustom(new OtpDelayerPopup(activity, device.getDevice_id(), groupId, this))
                .show();
    }

    /**
     * Works out how many minutes from now until the wall-clock hour and minute of date. If date
     * lies before now, 24 hours are added. Example: at 22:10 a chosen 07:05 that is already past
     * gives hours = 7 − 22 + 24 = 9 and minutes = 5 − 10 = −5, which borrows to 8 h 55 min, or 535
     * minutes.
     */
    private int getDelayMinute(Date date) {
        Calendar calendar = Calendar.getInstance();

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // The before check compares full timestamps, so whether the date part of date is earlier
        // than today also decides the 24-hour push.
        boolean isAfter = date.before(calendar.getTime());
        calendar.setTime(date);
        int hour2 = calendar.get(Calendar.HOUR_OF_DAY);
        int minute2 = calendar.get(Calendar.MINUTE);

        LogUtil.e(LogUtil.TIMER, "当前时间：" + hour + " 小时 " + minute + " 分");
        LogUtil.e(LogUtil.TIMER, "设置时间：" + hour2 + " 小时 " + minute2 + " 分");

        if(isAfter){
            LogUtil.e(LogUtil.OTP, "时间已经过时 ——> 向后推24小时");
        }

        int hours = hour2 - hour + (isAfter ? 24 : 0);
        int minutes = minute2 - minute;

        // A negative minute difference borrows one hour, e.g. −5 becomes 55 with one hour taken
        // off.
        if(minutes < 0){
            --hours;
            minutes = 60 + minutes;
        }
        else if(minutes >= 60){
            ++hours;
            minutes -= 60;
        }

        int totleMinutes = hours * 60 + minutes;
        return totleMinutes;
    }

    @Override
    public void onCompositeViewClick(View view) {

        OTPLight obj = (OTPLight) device;
        String groupId = Conversion.intToHexStr(obj.getGroupID(), 2);
        switch (view.getId()){
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onColorSelected(int color) {                    // 点击或停止拖动时，发送数据包
        lastSendTime = 0;
        onColorChanged(color);
    }

    @Override
    public void onColorChanged(int color) {
        // Stores the picked colour's channels first, so they are kept even when the throttle skips
        // the send.
        isRgbMode = true;
        curRed = Color.red(color);
        curGreen = Color.green(color);
        curBlue = Color.blue(color);

        // Sends only if more than CMD_INTERVAL ms have passed since the last RGB or temperature
        // send; otherwise this drag event is dropped apart from the stored channels.
        if(System.currentTimeMillis() - lastSendTime > CMD_INTERVAL) {      // 发送RGB
            OTPLight obj = (OTPLight) device;
            if(obj == null)
                return;
            String groupId = Conversion.intToHexStr(obj.getGroupID(), 2);
            String red_s = Conversion.intToHexStr(curRed, 2);
            String green_s = Conversion.intToHexStr(curGreen, 2);
            String blue_s = Conversion.intToHexStr(curBlue, 2);
            String white_s = Conversion.intToHexStr(curWhite, 2);
            // Command layout: prefix 80, then the red, green, blue and white bytes as two hex
            // digits each, the group id byte and a trailing 0000. For example, pure red with group
            // 1 gives 80FF0000000010000 if the digits are uppercase.
            String actionCmd = "80" + red_s + green_s + blue_s + white_s + groupId + "0000";
            obj.doAction(parent, actionCmd, true);
            LogUtil.e(LogUtil.OTP, "=== handleColorChanged(): RGBwm= " + curRed + "," + curGreen + "," + curBlue + ", " + curWhite + "," + curWarm + ", Br=" + progress_br);
            lastSendTime = System.currentTimeMillis();
        }

        device.setCurrOperation(0);
    }

    private final SeekBar.OnSeekBarChangeListener TEMP_LISTENER = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
            // Every drag step goes through the same throttle as the colour wheel, and each one
            // marks the light as being in temperature mode.
            isRgbMode = false;
            progress_temp = progress;
            handleWarmColorChanged();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekbar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekbar) {
            isRgbMode = false;
            progress_temp = seekbar.getProgress();
            // Resets the shared throttle so the final temperature position is sent even right
            // after a streamed send.
            lastSendTime = 0;           // 立即发送
            handleWarmColorChanged();
            device.setCurrOperation(1);
        }
    };

    private void handleWarmColorChanged(){                  // 发送色温，点击或停止拖动时，发送数据包
        if (System.currentTimeMillis() - lastSendTime > CMD_INTERVAL) {
            OTPLight obj = (OTPLight) device;
            if(obj == null)
                return;
            String groupId = Conversion.intToHexStr(obj.getGroupID(), 2);
            // Maps slider progress onto TEMP_MIN..TEMP_MAX; progress 50 gives 50 × 7000 / 100 +
            // 2000 = 5500. Because 7000 divides evenly by 100, the integer arithmetic loses
            // nothing.
            int temp = progress_temp * TEMP_RANG / 100 + TEMP_MIN;
            String temp_s = Conversion.intToHexStr(temp, 4);

            String progress_br_s = Conversion.intToHexStr(progress_br, 2);
            // Command layout: prefix 81, the temperature as four hex digits, the brightness byte,
            // a 00 byte, the group id byte and a trailing 0000.
            String actionCmd = "81" + temp_s + progress_br_s + "00" + groupId + "0000";
            obj.doAction(parent, actionCmd, true);
            LogUtil.e(LogUtil.OTP, "=== handleWarmColor: Temp= " + temp + "(" + temp_s + "), Br=" + progress_br);
            lastSendTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {    // 拖动，发送数据包
        // Brightness is kept at 1 or above, so dragging to 0 or 1 both show and send 1%.
        progress_br = progress > 1 ? progress : 1;
        br_percent.setText(progress_br + "%");
        handleProgressChanged();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekbar) {                          // 点击或停止拖动时，发送数据包
        int progress = seekbar.getProgress();
        progress_br = progress > 1 ? progress : 1;
        br_percent.setText(progress_br + "%");
        // Clears the shared timestamp so that the stop event always passes the time check in
        // handleProgressChanged.
        lastSendTime = 0;           // 立即发送
        handleProgressChanged();
    }

    private void handleProgressChanged() {                                      // 发送亮度
        if(System.currentTimeMillis() - lastSendTime > CMD_INTERVAL) {
            OTPLight obj = (OTPLight) device;
            if(obj == null)
                return;
            String groupId = Conversion.intToHexStr(obj.getGroupID(), 2);
            String progress_br_s = Conversion.intToHexStr(progress_br, 2);
            // Command layout: prefix 8A, the brightness byte, three 00 bytes, the group id byte
            // and a trailing 0000.
            String actionCmd = "8A" + progress_br_s + "000000" + groupId + "0000";
            obj.doAction(parent, actionCmd, true);
            LogUtil.e(LogUtil.OTP, "=== handleProgressChanged(): P=" + progress_br);
        }
    }

    private final BaseView.Listener mTouchViewListener = new BaseView.SimpleListener(){
        @Override
        public void onTouchDown(BaseView view, ViewHolder holder) {
            // While a mode tile is pressed, its title and description take the touch colour and
            // its border switches to the pressed drawable; onTouchUp restores white text and the
            // normal border.
            holder.setTextViewColor(R.id.otp_touch_view_title, parent.getResources().getColor(R.color.myTouchColor));
            holder.setTextViewColor(R.id.otp_touch_view_des, parent.getResources().getColor(R.color.myTouchColor));
            holder.setViewBackgroundResource(R.id.otp_touch_view_root, R.drawable.my_corner05_border_touch_down);
        }

        @Override
        public void onTouchUp(BaseView view, ViewHolder holder) {
            holder.setTextViewColor(R.id.otp_touch_view_title, parent.getResources().getColor(R.color.White));
            holder.setTextViewColor(R.id.otp_touch_view_des, parent.getResources().getColor(R.color.White));
            holder.setViewBackgroundResource(R.id.otp_touch_view_root, R.drawable.my_corner05_border_touch_up);

            // The mode command is sent only on release, after the visual state is restored; each
            // tile except mMode sends a fixed command with the group id spliced in before the
            // trailing 0000.
            OTPLight obj = (OTPLight) device;
            String groupId = Conversion.intToHexStr(obj.getGroupID(), 2);
            if(view == mModeRGB) {
                obj.doAction(parent, "8600000000" + groupId + "0000", true);
                LogUtil.e(LogUtil.OTP, "操作: 模式---> RGB切换");
            }
            else if(view == mModeTemp) {
                obj.doAction(parent, "8700000000" + groupId + "0000", true);
                LogUtil.e(LogUtil.OTP, "操作: 模式---> 色温切换");
            }
            else if(view == mModeRead) {
                obj.doAction(parent, "8123286400" + groupId + "0000", true);
            }
            else if(view == mMode) {
                // The mode tile sends nothing itself and asks the activity to open its mode page
                // instead.
                parent.OpenModePage();
                LogUtil.e(LogUtil.OTP, "操作: 模式---> 模式");
            }
        }
    };

    private void initTimePicker() {
        // Cleared so that onTimeSelectChanged looks the time label up again in the newly built
        // dialog rather than keeping a view from an earlier one.
        tv_timerTime = null;
        pvTime = new TimePickerBuilder(getActivity(), this)                              // 时间选择器
                .addOnCancelClickListener(this)
                .setLayoutRes(R.layout.pickerview_custom_time, this)
                .setTimeSelectChangeListener(this)
                .setType(new boolean[]{false, false, false, true, true, false})
                .isDialog(true)
                .build();
        initDialogParams(pvTime);
    }

    /**
     * Pins the picker dialog's content to the bottom edge at full width, with a slide animation
     * and a light 0.1 dim behind it.
     */
    private void initDialogParams(TimePickerView mPickerView) {
        Dialog mDialog = mPickerView.getDialog();
        if (mDialog != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM
            );
            params.leftMargin = 0;
            params.rightMargin = 0;
            mPickerView.getDialogContainerLayout().setLayoutParams(params);
            Window dialogWindow = mDialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim);
                dialogWindow.setGravity(Gravity.BOTTOM);
                dialogWindow.setDimAmount(0.1f);
            }
        }
    }

    @Override
    public void onTimeSelect(Date date, View v) {               // 选择时间后
        // Repeats the getDelayMinute arithmetic inline, then encodes the result as a timer command
        // for the group.
        OTPLight obj = (OTPLight) device;
        String groupId = Conversion.intToHexStr(obj.getGroupID(), 2);

        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        boolean isAfter = date.before(calendar.getTime());
        calendar.setTime(date);
        int hour2 = calendar.get(Calendar.HOUR_OF_DAY);
        int minute2 = calendar.get(Calendar.MINUTE);

        LogUtil.e(LogUtil.OTP, "当前时间：" + hour + " 小时 " + minute + " 分");
        LogUtil.e(LogUtil.OTP, "设置时间：" + hour2 + " 小时 " + minute2 + " 分");

        if(isAfter){
            LogUtil.e(LogUtil.OTP, "时间已经过时 ——> 向后推24小时");
        }

        int hours = hour2 - hour + (isAfter ? 24 : 0);
        int minutes = minute2 - minute;

        if(minutes < 0){
            --hours;
            minutes = 60 + minutes;
        }
        else if(minutes >= 60){
            ++hours;
            minutes -= 60;
        }

        int totleMinutes = hours * 60 + minutes;

        String totleMinutes_s = Conversion.intToHexStr(totleMinutes, 4);
        // Swaps the two bytes of the four-digit hex count so the low byte goes first; 25 minutes,
        // 0019, is sent as 1900.
        totleMinutes_s = totleMinutes_s.substring(2,4) + totleMinutes_s.substring(0,2);
        LogUtil.e(LogUtil.OTP ,"时间间隔：" + hours + " 小时 " + minutes + " 分");
        LogUtil.e(LogUtil.OTP ,"时间间隔：" + totleMinutes + " 分钟，十六进制：" + Conversion.intToHexStr(totleMinutes, 4) + "---> " + totleMinutes_s);

        // 8B is sent when the switch asked for a timed turn-on and 8C otherwise; both carry the
        // swapped minute count, two 00 bytes, the group id and 0000.
        if(isTimerOn){          // 设置定时开
            obj.doAction(parent, "8B" + totleMinutes_s + "0000" + groupId + "0000", true);
            LogUtil.e(LogUtil.OTP, "操作: 模式---> 定时开：" + hours + " 小时 " + minutes + " 分, 开灯");
        }
        else {                  // 设置定时关
            obj.doAction(parent, "8C" + totleMinutes_s + "0000" + groupId + "0000", true);
            LogUtil.e(LogUtil.OTP, "操作: 模式---> 定时关：" + hours + " 小时 " + minutes + " 分, 关灯");
        }

    }

    @Override
    public void onTimeSelectChanged(Date date) {
        // The label lives inside the picker's custom layout, so it is found lazily on the first
        // change and cached until initTimePicker clears it.
        if(tv_timerTime == null)
            tv_timerTime = (TextView) pvTime.getDialogContainerLayout().findViewById(R.id.otp_color_set_timer_time);
        if(tv_timerTime != null)
            tv_timerTime.setText(getTime(date));
    }

    /**
     * Shows the moment the timer will fire: a chosen time already in the past is shown 24 hours
     * later, matching the push applied when the command is built.
     */
    private String getTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        Calendar calendar = Calendar.getInstance();

        boolean isAfter = date.before(calendar.getTime());              // 选择时间若在当前时间之前，则默认延迟24小时
        calendar.setTime(date);
        if(isAfter) {
            calendar.add(Calendar.HOUR_OF_DAY, 24);
        }
        return format.format(calendar.getTime());
    }

    @Override
    public void customLayout(View v) {

        final Switch timerAction = (Switch) v.findViewById(R.id.otp_color_set_timer_action);
        // Takes the switch's initial state, then reads it again on submit so that a toggle made
        // while the dialog is open is honoured.
        isTimerOn = timerAction.isChecked();

        TextView cancelBtn = (TextView) v.findViewById(R.id.add_delayer_cancel);
        TextView submitBtn = (TextView) v.findViewById(R.id.add_delayer_submit);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isTimerOn = timerAction.isChecked();
                // returnData hands the current selection to onTimeSelect, which sends the command;
                // the dialog is dismissed afterwards.
                pvTime.returnData();
                pvTime.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pvTime.dismiss();
            }
        });
    }

    @Override
    public void SetDelayer(int minute, boolean isTurnOn) {
        OTPLight obj = (OTPLight) device;
        String deviceId = device.getDevice_id();
        String groupId = Conversion.intToHexStr(obj.getGroupID(), 2);

        String totleMinutes_s = Conversion.intToHexStr(minute, 4);
        totleMinutes_s = totleMinutes_s.substring(2,4) + totleMinutes_s.substring(0,2);
        LogUtil.e(LogUtil.OTP ,"时间间隔：" + minute + " 分钟，十六进制：" + Conversion.intToHexStr(minute, 4) + "---> " + totleMinutes_s);

        if(isTurnOn) {          // 设置定时开
            obj.doAction(parent, "8B" + totleMinutes_s + "0000" + groupId + "0000", true);
            LogUtil.e(LogUtil.OTP, "操作: 模式---> 定时开：" + minute + " 分, 开灯");
            ToastUtil.showToast(getActivity(), String.format(getString(R.string.fmt_otp_timer), minute, getActivity().getString(R.string.bulb_on)));
        }
        else {                  // 设置定时关
            obj.doAction(parent, "8C" + totleMinutes_s + "0000" + groupId + "0000", true);
            LogUtil.e(LogUtil.OTP, "操作: 模式---> 定时关：" + minute + " 分, 关灯");
            ToastUtil.showToast(getActivity(), String.format(getString(R.string.fmt_otp_timer), minute, getActivity().getString(R.string.bulb_off)));
        }

        //新的放到sp
        TimerBean bean = getTimerBean(Utils.genTs(), minute);

        // The key combines the device id and group id, so each device and group pair keeps a
        // single stored timer and a new one replaces the old.
        String tag = deviceId + "Otp_delayer_groupId_" + obj.getGroupID();
        MySpUtil.putString(getActivity(), "Timer", tag, bean.toString());
    }

    /**
     * Builds a TimerBean whose date and time fields are the current wall clock plus minute
     * minutes, taken by fixed positions from a yyyy-MM-dd HH:mm:ss string.
     */
    private TimerBean getTimerBean(long ts, int minute){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The 60000L literal makes the multiplication long, so large minute counts cannot overflow
        // int.
        Date date = new Date(System.currentTimeMillis() + minute * 60000L);
        String str = format.format(date);
        TimerBean bean = new TimerBean();
        bean.setTs(ts);
        bean.setType(4);
        // Substring offsets follow the format pattern: 0–4 year, 5–7 month, 8–10 day, 11–13 hour,
        // 14–16 minute and 17–19 second.
        bean.setYear(Integer.valueOf(str.substring(0, 4)));
        bean.setMon(Integer.valueOf(str.substring(5, 7)));
        bean.setDay(Integer.valueOf(str.substring(8, 10)));

        // The fire time is the current wall clock plus the delay, already applied to date above,
        // so a delay past midnight lands on the next day: 23:30 plus 60 minutes is 00:30.
        int min = Integer.valueOf(str.substring(14, 16));

        int hour = 0;
        if(min >= 60){
            hour = min / 60;
            min = min % 60;
        }
        bean.setMin(min);
        bean.setHour(Integer.valueOf(str.substring(11, 13))+ hour);
        bean.setSec(Integer.valueOf(str.substring(17, 19)));

        return bean;
    }

    @Override
    public void RemoveDelayer(TimerBean bean) {

    }

    @Override
    public void doMenuAction(int index) {
        OTPLight obj = (OTPLight) device;
        // Closes the menu popup if it is still showing, before acting on the chosen entry.
        if (null != myListItem) {
            if (myListItem.isShow()) {
                myListItem.dismiss();
            }
        }
        switch (index) {
            case 0:
                // Index 0 starts pairing and index 1 calls doPairing(false) with the
                // remove-pairing tip; any index other than 0, 1 or 2 does nothing.
                obj.doPairing(true);
                LogUtil.e(LogUtil.OTP, "操作: 对码--> ");
                ToastUtil.showToast(getActivity(), getActivity().getString(R.string.otp_pairing));
                break;
            case 1:
                obj.doPairing(false);
                ToastUtil.showToast(getActivity(), getActivity().getString(R.string.tips_remove_pair));
                LogUtil.e(LogUtil.OTP, "操作: 清码--> ");
                break;
            case 2: // 打开音乐页面
                Intent intent = new Intent();
                intent.setClass(getActivity(), SpeakerActivity.class);
                Bundle bundle = new Bundle();
                // The speaker page gets speakerIndex 12 when the device locale's country is CN and
                // 13 for every other country, packed in a nested bundle under the key "bundle".
                if (getResources().getConfiguration().locale.getCountry().toUpperCase().equals("CN")) {
                    bundle.putInt("speakerIndex", 12);
                }else bundle.putInt("speakerIndex", 13);
                intent.putExtra("bundle",bundle);
                startActivity(intent);
                break;
         }
    }

}
