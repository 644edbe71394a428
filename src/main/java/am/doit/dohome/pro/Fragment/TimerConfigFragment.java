/*
 * Shows a panel for creating or editing one timer: a start date and time, a once-or-everyday
 * repeat flag and an on/off type, and reports each change to the host through ITimerSetEvent.
 * initTimer takes a baseline from the timer given to setOldTimer, or uses defaults when there is
 * none, and copies that baseline into the editable fields. The clicks in onClick then change only
 * the editable fields. The add button compares the editable fields with the baseline to decide
 * between Confirm and Cancel. The views must exist before initTimer runs, and a listener must be
 * set before any click.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Bean.TimerBean;
import am.doit.dohome.pro.Interface.OnTimeSelectChangeListener;
import am.doit.dohome.pro.Interface.OnTimeSelectListener;
import am.doit.dohome.pro.MyView.PickerView.TimePickerBuilder;
import am.doit.dohome.pro.MyView.PickerView.TimePickerView;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.ToastUtil;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimerConfigFragment extends Fragment implements View.OnClickListener {

    private View               rootView;
    private TextView           mTimerTime;
    private TextView           mTimerType;
    private TextView           mTimerRepeat;

    /**
     * Editable state changed by clicks; initTimer resets both flags to the baseline values held in
     * the old* fields.
     */
    private boolean            mTimerTypeMode = false;
    private boolean            mTimerRepeatMode = false;
    private TimePickerView     pvTime;

    /**
     * Baseline taken by initTimer; the add button compares the editable fields against these to
     * detect a change.
     */
    private boolean            oldTimerTypeMode;
    private boolean            oldTimerRepeatMode;
    private Date               oldDateTime;
    private TimerBean          oldTimer;

    /**
     * Never checked for null, so setTimerSetListener must be called before the user taps any row
     * or button.
     */
    private ITimerSetEvent     mLishener;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inference, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The labels first show the current flags, then setLishener wires the rows and initTimer
        // overwrites the texts with the baseline state.
        rootView = inference.inflate(R.layout.fragment_timer_config, null);
        mTimerTime = rootView.findViewById(R.id.tv_timer_time);
        mTimerRepeat = rootView.findViewById(R.id.tv_timer_repeat);
        mTimerType = rootView.findViewById(R.id.tv_timer_type);
        mTimerRepeat.setText(getString(mTimerRepeatMode? R.string.timer_everyday : R.string.timer_once));
        mTimerType.setText(getString(mTimerTypeMode? R.string.timer_on : R.string.timer_off));
        setLishener();
        initTimer();
        return rootView;
    }

    /**
     * Without a timer the baseline is the current time, once, and off. initTimer writes to the
     * text views and calls getActivity(), so it only works after onCreateView while the fragment
     * is attached.
     */
    public void initTimer() {
        if (null == oldTimer) {
            oldDateTime = new Date();
            oldTimerRepeatMode = false;
            oldTimerTypeMode = false;
        }else {
            // The deprecated Date constructor counts years from 1900 and months from zero, so a
            // getMon() of 1 becomes month 0 (January); seconds are left at zero.
            oldDateTime = new Date(oldTimer.getYear() - 1900, oldTimer.getMon() - 1, oldTimer.getDay(), oldTimer.getHour(), oldTimer.getMin());
            oldTimerRepeatMode = 0 != oldTimer.getRepeat();
            oldTimerTypeMode = 0 != oldTimer.getType();
        }
        mTimerRepeatMode = oldTimerRepeatMode;
        mTimerTypeMode = oldTimerTypeMode;
        mTimerTime.setText(getTime(oldDateTime));
        mTimerRepeat.setText(getActivity().getString(oldTimerRepeatMode ? R.string.timer_everyday : R.string.timer_once));
        mTimerType.setText(getActivity().getString(oldTimerTypeMode? R.string.timer_on : R.string.timer_off));
        // Starting the selection at the same Date object as the baseline makes the reference
        // comparison in the add branch see no change until the picker supplies a new Date.
        mDateSelected = oldDateTime;
    }

    private void setLishener() {
        rootView.findViewById(R.id.rl_layout_time).setOnClickListener(this);
        rootView.findViewById(R.id.rl_layout_repeat).setOnClickListener(this);
        rootView.findViewById(R.id.rl_layout_type).setOnClickListener(this);
        rootView.findViewById(R.id.tv_timer_add).setOnClickListener(this);
        rootView.findViewById(R.id.tv_timer_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_layout_time:  // 时间
                initTimePicker();
                pvTime.show(v);
                break;
            case R.id.rl_layout_repeat: // 重复
                // XOR with true flips the flag; the host is told at once through SetRepeat,
                // separately from the final Confirm.
                mTimerRepeatMode ^= true;
                mTimerRepeat.setText(getString(mTimerRepeatMode? R.string.timer_everyday : R.string.timer_once));
                mLishener.SetRepeat(mTimerRepeatMode);
                break;
            case R.id.rl_layout_type:
                // Only a new timer may flip its on/off type. For an existing timer, Operator(true,
                // …) reports the unchanged mode and the label stays as it is.
                if (null == oldTimer) {
                    mTimerTypeMode ^= true;
                    mTimerType.setText(getString(mTimerTypeMode? R.string.timer_on : R.string.timer_off));
                    mLishener.Operator(false, mTimerTypeMode);
                  break;
                }
                mLishener.Operator(true, mTimerTypeMode);
                break;
            case R.id.tv_timer_add:
                // The dates are compared with != on references, so any date returned by the picker
                // counts as a change, even one equal in value to the baseline.
                if ((null != mDateSelected && mDateSelected != oldDateTime)
                        || mTimerRepeatMode != oldTimerRepeatMode
                        || mTimerTypeMode != oldTimerTypeMode) {
                    mLishener.Confirm(oldTimer, mTimerTypeMode ? 1 : 0, mTimerRepeatMode, mDateSelected);
                }else {
                    ToastUtil.showToast(getActivity(), R.string.timer_is_not_changed);
                    mLishener.Cancel(oldTimer);
                }
                break;
            case R.id.tv_timer_cancel:
                mLishener.Cancel(oldTimer);
                break;
        }
    }

    /***
     * 设置定时器时间
     */
    private Date mDateSelected;
    /**
     * A new picker dialog is built on every tap of the time row. Its select callback stores the
     * date, shows it, and forwards it through SetDateAndTime.
     */
    private void initTimePicker() {
        //时间选择器 （视图层级：Activity > Dialog > Window）
        pvTime = new TimePickerBuilder(getActivity(), new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                mDateSelected = date;
                mTimerTime.setText(getTime(date));
                mLishener.SetDateAndTime(date);
            }
        })
                .setTimeSelectChangeListener(new OnTimeSelectChangeListener() {
                    @Override
                    public void onTimeSelectChanged(Date date) {
                    }
                })
                .setType(new boolean[]{true, true, true, true, true, false})// 不显示秒
                .isDialog(true) // 以对话框形式显示
                .addOnCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                })
                .build();
        // When the picker runs as a dialog, its container is stretched to full width and pinned to
        // the bottom. The window slides in and dims the screen behind it by only 0.1.
        Dialog mDialog = pvTime.getDialog();
        if (mDialog != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);
            params.leftMargin = 0;
            params.rightMargin = 0;
            pvTime.getDialogContainerLayout().setLayoutParams(params);
            Window dialogWindow = mDialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim);//修改动画样式
                dialogWindow.setGravity(Gravity.BOTTOM);//改成Bottom,底部显示
                dialogWindow.setDimAmount(0.1f);
            }
        }
    }

    /**
     * Includes seconds even though the picker hides them, so picked times always display with
     * ":00".
     */
    private String getTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(date);
    }

    /**
     * Runs initTimer immediately, so it must only be called after onCreateView.
     */
    public void setOldTimer(TimerBean device) {
        oldTimer = device;
        initTimer();
    }

    /**
     * Callbacks for the host. Confirm receives the type as 1 for on and 0 for off. Operator's
     * first argument is true when an existing timer was being edited.
     */
    public interface ITimerSetEvent {
        void Confirm(TimerBean oldTime, int type, boolean isEveryDay, Date newTime);
        void Cancel(TimerBean oldTime);
        void SetDateAndTime(Date date);
        void SetRepeat(boolean isEveryDay);
        void Operator(boolean yes, boolean isOn);
    }

    public void setTimerSetListener(ITimerSetEvent lishener) {
        mLishener = lishener;
    }
}
