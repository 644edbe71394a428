/*
 * Lets the user pick a delay in hours and minutes on two wheel pickers, choose with a switch
 * whether the device turns on or off when the delay ends, and see the delay that is already set.
 * Picker and switch changes update delayHour and delayMinu. The start button turns them into total
 * minutes and passes them, with the switch state, to the PickerViewListener given to the
 * constructor. The remove icon hands the last shown TimerBean to the same listener. The
 * current-delay text comes from stored OTP countdown text when setOtpDevice was called before the
 * views were built, and otherwise from the device's first delay timer.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.TimerActivity;
import am.doit.dohome.pro.Activity.Ui4_OTPControlActivity;
import am.doit.dohome.pro.Bean.TimerBean;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.OTPLight;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.Interface.PickerViewListener;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.ColorUtil;
import am.doit.dohome.pro.Utilities.Conversion;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.ToastUtil;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import org.jaaksi.pickerview.adapter.NumericWheelAdapter;
import org.jaaksi.pickerview.widget.BasePickerView;
import org.jaaksi.pickerview.widget.DefaultCenterDecoration;
import org.jaaksi.pickerview.widget.PickerView;

@SuppressLint("ValidFragment")
public class DelayerFragment extends BaseFragment implements BasePickerView.OnSelectedListener, View.OnClickListener {

    private View rootView;
    /**
     * Also the wheel's starting position, since both adapters start at 0, so the default delay is
     * 0 h 1 min.
     */
    private int delayHour = 0;
    private int delayMinu = 1;
    private TextView mDelayerTime;
    private Switch mSwitcher;
    private TextView mCurCountdown;
    private ImageView mRemoveDelayer;
    private PickerView<Integer> mHourPicker;
    private PickerView<Integer> mMinuPicker;
    private DefaultCenterDecoration centerDecoration;
    private BaseDevice device;
    private TimerActivity parent;
    /**
     * Read only in initView, so setOtpDevice has to run before onActivityCreated to take effect.
     */
    private boolean IsOtpDevice = false;
    private PickerViewListener mListener = null;
    /**
     * Set only by setCurDelayer to the first delay timer. It stays null on the OTP path and when
     * no timer exists, and it is what the remove click passes to the listener.
     */
    private TimerBean timerBean;

    public DelayerFragment() { }

    /**
     * The start button calls mListener without a null check, so it relies on a listener passed
     * here.
     */
    public DelayerFragment(PickerViewListener listener) {
        mListener = listener;
    }

    @Override
    public void HandleFragmentVisible(boolean visible) {
        LogUtil.e(LogUtil.FRAGMENT, "==> " + this.getClass().getSimpleName() + (visible ? ": 显示" : ": 隐藏"));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_delayer, null);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        // Set only after initView has wired every view.
        mIsFragOk = true;
    }

    private void initView() {
        // Cast to TimerActivity, so the host must be one. The device it returns is read later by
        // setCurDelayer and setOtpDelayer.
        parent = (TimerActivity)getActivity();
        device = parent.getDevice();
        mDelayerTime = rootView.findViewById(R.id.delayer_time_set_tips);
        mCurCountdown = rootView.findViewById(R.id.delayer_cur_delayer);
        mRemoveDelayer = rootView.findViewById(R.id.delayer_remove_delayer);
        mRemoveDelayer.setOnClickListener(this);
        mSwitcher = rootView.findViewById(R.id.delayer_type_switcher);
        mSwitcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String action = getActivity().getString(isChecked ? R.string.turn_on : R.string.turn_off);
                // The summary label is only refreshed when LogUtil.DEBUG is on; otherwise the
                // switch state is read only when start is pressed.
                if (LogUtil.DEBUG) mDelayerTime.setText(String.format(getString(R.string.delayer_time_format), delayHour, delayMinu, action));
            }
        });
        rootView.findViewById(R.id.delayer_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the host reports timers still being removed, a toast is shown and no new
                // delay is sent.
                if (parent != null)
                    if (parent.isTimerRemoving()) {
                        ToastUtil.showToast(parent, "定时器正在清理中，请稍后再试");
                        return;
                    }
                // For example, 2 h 30 min gives 2 * 60 + 30 = 150 minutes.
                int mins = delayHour * 60 + delayMinu;
                mListener.SetDelayer(mins, mSwitcher.isChecked());
            }
        });

        // Chooses where the current countdown text comes from, and it has to run after the
        // countdown view and remove icon are looked up above.
        if (IsOtpDevice) setOtpDelayer();
        else setCurDelayer();

        int padding = ColorUtil.dp2px(5);
        // One decoration object is shared by both pickers: white 2-width lines, inset 5 dp
        // horizontally and pushed 5 dp outward vertically.
        centerDecoration = new DefaultCenterDecoration(getActivity())
                .setLineColor(Color.WHITE)
                .setMargin(padding, -padding, padding, -padding)
                .setLineWidth(2);
        initHourPicker();
        initMinuPicker();
    }

    public void setOtpDevice() {
        IsOtpDevice = true;
    }

    /**
     * Returns quietly if the host, its device or the device ID is missing. Otherwise it looks up
     * the stored countdown text under the device ID and the group ID formatted by
     * Conversion.intToHexStr with width 2.
     */
    public void setOtpDelayer() {
        String no_set = getString(R.string.no_delayer_set);
        Ui4_OTPControlActivity otpControlActivity = (Ui4_OTPControlActivity) getActivity();
        if (otpControlActivity == null) return;
        if (otpControlActivity.getDevice() == null) return;
        OTPLight otp = (OTPLight)otpControlActivity.getDevice();
        if (otp == null) return;
        if (otp.getDevice_id() == null) return;
        String id = Conversion.intToHexStr(otp.getGroupID(), 2);
        String left = MySpUtil.GetOtpDelayerTimeStr(otpControlActivity,
                device.getDevice_id(), id);
        // A result equal to the localized no-delayer text means no countdown, so the remove icon
        // is hidden.
        if (left.equals(no_set)) {
            mCurCountdown.setText(no_set);
            mRemoveDelayer.setVisibility(View.GONE);
        }
        else {
            String txt = otpControlActivity.getString(R.string.count_down);
            mCurCountdown.setText(txt + " " + left);
            mRemoveDelayer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets only the display; timerBean keeps its last value.
     */
    public void cleanDelayer()  {
        mCurCountdown.setText(getString(R.string.no_delayer_set));
        mRemoveDelayer.setVisibility(View.GONE);
    }

    /**
     * Only the first entry of the device's delay list is shown. An empty or null list shows the
     * no-delayer text and hides the remove icon.
     */
    public void setCurDelayer() {
        if (getActivity() == null) return;
        String no_set = getString(R.string.no_delayer_set);
        ArrayList<TimerBean> list = device.getDelayTimers();
        if (list == null || list.size() == 0) {
            mCurCountdown.setText(no_set);
            mRemoveDelayer.setVisibility(View.GONE);
            return;
        }

        timerBean = list.get(0);
        // A null first entry leaves the text and icon as they were.
        if (timerBean == null) return;
        mRemoveDelayer.setVisibility(View.VISIBLE);

        // Fields are joined with no zero padding, so hour 9 and minute 5 read "9:5".
        String date = timerBean.getYear() + "-" + timerBean.getMon() + "-" +
                timerBean.getDay() + " " + timerBean.getHour() + ":" + timerBean.getMin();
        // Countdown text stored for this device and timer timestamp; empty when none is stored.
        String left = MySpUtil.GetDelayerTimeStr(parent, device.getDevice_id(), timerBean.getTs());
        String time = date;
        if (Globals.SHOW_SIMPLE_DATE) {
            // Drop the seconds part of the stored countdown text
            if (!"".equals(left)) {
                // Cuts at the last colon and appends the off label, so "01:20:30" becomes "01:20"
                // followed by ", " and the off text.
                left = left.substring(0, left.lastIndexOf(":")) + ", " + getString(R.string.off);
            }
        }
        else {
            // Seconds are appended only in the full-date mode.
            String sec = ":" + timerBean.getSec();
            time = date + sec;
        }

        // With no stored countdown text, the absolute end time plus the off label is shown
        // instead.
        if ("".equals(left)) {
            mCurCountdown.setText(time + ", " + getString(R.string.off));
        }
        else {
            mCurCountdown.setText(left);
        }
    }

    private void initHourPicker() {
        mHourPicker = rootView.findViewById(R.id.delayer_hour_picker);
        mHourPicker.setShadowsColors(null);
        // Hours 0 to 23 on a circular wheel, with 5 items visible and tapping disabled. The
        // position selected here is the hour itself.
        mHourPicker.setAdapter(new NumericWheelAdapter(0, 23));
        mHourPicker.setHorizontal(false);
        mHourPicker.setTextSize(14, 20);
        mHourPicker.setIsCirculation(true);
        mHourPicker.setAlignment(Layout.Alignment.ALIGN_CENTER);
        mHourPicker.setCanTap(false);
        mHourPicker.setDisallowInterceptTouch(false);
        mHourPicker.setVisibleItemCount(5);
        mHourPicker.setItemSize(40);
        mHourPicker.setSelectedPosition(delayHour);
        // Identity formatter, so each item shows the adapter's plain number.
        mHourPicker.setFormatter(new BasePickerView.Formatter() {
            @Override
            public CharSequence format(BasePickerView basePickerView, int index, CharSequence text) {
                return text;
            }
        });
        mHourPicker.setCenterDecoration(centerDecoration);
        mHourPicker.setOnSelectedListener(this);
    }

    private void initMinuPicker() {
        mMinuPicker = rootView.findViewById(R.id.delayer_minute_picker);
        mMinuPicker.setShadowsColors(null);
        // Minutes 0 to 59, set up the same way as the hour wheel.
        mMinuPicker.setAdapter(new NumericWheelAdapter(0, 59));
        mMinuPicker.setHorizontal(false);
        mMinuPicker.setTextSize(14, 20);
        mMinuPicker.setIsCirculation(true);
        mMinuPicker.setAlignment(Layout.Alignment.ALIGN_CENTER);
        mMinuPicker.setCanTap(false);
        mMinuPicker.setDisallowInterceptTouch(false);
        mMinuPicker.setVisibleItemCount(5);
        mMinuPicker.setItemSize(40);
        mMinuPicker.setSelectedPosition(delayMinu);
        mMinuPicker.setFormatter(new BasePickerView.Formatter() {
            @Override
            public CharSequence format(BasePickerView basePickerView, int index, CharSequence text) {
                return text;
            }
        });
        mMinuPicker.setCenterDecoration(centerDecoration);
        mMinuPicker.setOnSelectedListener(this);
    }

    @Override
    public void onSelected(BasePickerView picker, int position) {
        // The position equals the value because both adapters start at 0; position 45 on the
        // minute wheel means 45 minutes.
        if (picker == mHourPicker) delayHour = position;
        if (picker == mMinuPicker) delayMinu = position;

        String action = getActivity().getString(mSwitcher.isChecked() ? R.string.turn_on : R.string.turn_off);
        if (LogUtil.DEBUG) mDelayerTime.setText(String.format(getString(R.string.delayer_time_format), delayHour, delayMinu, action));
    }

    @Override
    public void onClick(View v) {
        // Only the remove icon is registered with this listener. The click is dropped when no
        // listener was given.
        if (v.getId() == R.id.delayer_remove_delayer) {
            if (mListener != null) mListener.RemoveDelayer(timerBean);
        }
    }
}
