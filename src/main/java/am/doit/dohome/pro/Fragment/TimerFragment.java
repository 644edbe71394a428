/*
 * Lists the current device's timers and lets the user add one through a time picker. The picker
 * shows only hours and minutes. It is either embedded in this fragment's overlay container or
 * shown as a bottom dialog. setOldTimer fixes a baseline, and customLayout wires the picker's
 * custom controls to onClick, which edits the repeat and on/off flags. The finish button makes the
 * picker deliver its date to onTimeSelect. onTimeSelect moves a past time to the next day, and it
 * waits while the phone clock is being questioned before it passes the result to AddTimer. The add
 * button first enforces a per-firmware timer limit.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.TimerActivity;
import am.doit.dohome.pro.Adapter.TimerAdapter;
import am.doit.dohome.pro.Bean.TimerBean;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.Interface.CustomListener;
import am.doit.dohome.pro.Interface.OnTimeSelectChangeListener;
import am.doit.dohome.pro.Interface.OnTimeSelectListener;
import am.doit.dohome.pro.MyView.PickerView.TimePickerBuilder;
import am.doit.dohome.pro.MyView.PickerView.TimePickerView;
import am.doit.dohome.pro.MyView.RecyclerView.MyBaseDecoration;
import am.doit.dohome.pro.MyView.RecyclerView.MySimpleDividerLookup;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.ColorUtil;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.TimezoneHelper;
import am.doit.dohome.pro.Utilities.ToastUtil;
import am.doit.dohome.pro.Utilities.Utils;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimerFragment extends BaseFragment
        implements View.OnClickListener, OnTimeSelectListener, CustomListener, OnTimeSelectChangeListener {

    private View                rootView;
    private TextView            mTimerType;  // 定时任务类型：开/关
    private boolean             mTimerTypeMode = false;
    private boolean             oldTimerTypeMode = false;

    private TextView            mTimerRepeat;
    private boolean             mTimerRepeatMode = false;
    private boolean             oldTimerRepeatMode = false;
    private FrameLayout         mTimersetRootView;
    private TimePickerView      pvTime;

    private Date                oldDateTime;
    private TimerBean           oldTimer;
    private TimerAdapter        timerAdapter;
    private TimerActivity       parent;
    private TextView            tv_devTime;

    /**
     * Set while the clock-mismatch dialog is open; the posted runnable keeps polling once per
     * second until the dialog's cancel path clears it.
     */
    private boolean             waitting = false;
    private ITimerSetEvent      mLishener;
    public TimerFragment() { }

    /**
     * The host listener arrives only through this constructor; an instance created by the
     * no-argument constructor, as the system does on recreation, has a null mLishener.
     */
    @SuppressLint("ValidFragment")
    public TimerFragment(ITimerSetEvent lishener) {
        super();
        mLishener = lishener;
    }

    @Override
    public void HandleFragmentVisible(boolean visible) {
        LogUtil.e(LogUtil.FRAGMENT, "==> " + getClass().getSimpleName() + (visible ? ": 显示" : ": 隐藏"));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_timer, null);
        return rootView;
    }

    /**
     * initView needs the host activity, so it runs here rather than in onCreateView;
     * setOldTimer(null) then sets the default baseline before mIsFragOk is raised.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        setOldTimer(null);
        mIsFragOk = true;
    }

    private void initView() {
        tv_devTime = rootView.findViewById(R.id.timer_dev_time_tips);
        mTimersetRootView = rootView.findViewById(R.id.timer_set_root_view);
        mTimersetRootView.setVisibility(View.GONE);
        rootView.findViewById(R.id.timer_add_new).setOnClickListener(this);
        parent = (TimerActivity)getActivity();
        BaseDevice dev = parent.getDevice();
        // Without a device no adapter is created, so later calls that use timerAdapter must not
        // run in this state.
        if (dev == null) return;
        RecyclerView listView = rootView.findViewById(R.id.timer_list);
        listView.setLayoutManager(new LinearLayoutManager(parent));
        timerAdapter = new TimerAdapter(R.layout.ui4_item_timer, parent, dev.getTimers(), dev.getDevice_id(), parent);
        listView.setAdapter(timerAdapter);

        MyBaseDecoration decoration = new MyBaseDecoration();
        int space = ColorUtil.dp2px(5);
        MySimpleDividerLookup lookup = new MySimpleDividerLookup(1,
                getResources().getColor(R.color.myDecoration), space, space);
        decoration.setDividerLookup(lookup);
        listView.addItemDecoration(decoration);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Unlike the config panel, this only sets state; the picker built afterwards reads oldDateTime
     * for its start position and the old flags for its controls. The Date constructor counts years
     * from 1900 and months from zero.
     */
    public void setOldTimer(TimerBean device) {
        oldTimer = device;
        if (null == oldTimer) {
            oldDateTime = new Date();
            oldTimerRepeatMode = false;
            oldTimerTypeMode = false;
        }else {
            oldDateTime = new Date(oldTimer.getYear() - 1900, oldTimer.getMon() - 1, oldTimer.getDay(), oldTimer.getHour(), oldTimer.getMin());
            oldTimerRepeatMode = 0 != oldTimer.getRepeat();
            oldTimerTypeMode = 0 != oldTimer.getType();
        }
        mTimerRepeatMode = oldTimerRepeatMode;
        mTimerTypeMode = oldTimerTypeMode;
        mDateSelected = oldDateTime;
    }

    /**
     * The device is read again on each call, so the adapter and the device-clock line show the
     * device's latest timers and time zone.
     */
    public void updateList() {
        // 必须要保证parent不为空
        if (parent != null && parent.getDevice() != null) {
            BaseDevice dev = parent.getDevice();
            timerAdapter.updateViewDate(dev);
            tv_devTime.setText(getString(R.string.dev_time) + " "
                    + TimezoneHelper.getTimeFromTz(dev.getTimezone(), dev.getTimezoneMinute(), null)
                    + "  (" + getString(R.string.timer_notes) + ")");
        }
    }

    public void cleanList() {
        timerAdapter.cleanViewDate();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_cancel:
                parent.hideTimerSetPopupView();
                break;
            case R.id.rl_layout_repeat: // 重复
                mTimerRepeatMode ^= true;
                mTimerRepeat.setText(getString(mTimerRepeatMode? R.string.timer_everyday : R.string.timer_once));
                break;
            case R.id.timer_type_switcher:
                // The switch has already toggled itself when the click arrives, so for an existing
                // timer it is set back to the stored mode and the change is refused.
                if (null != oldTimer) {
                    ((CompoundButton) view).setChecked(mTimerTypeMode);
                    ToastUtil.showToast(getActivity(), getString(R.string.no_operation_allowed));
                    break;
                }
                mTimerTypeMode ^= true;
                break;
            case R.id.timer_add_new:
                // Adding is blocked while the host is removing timers and when IsTimerExcess
                // reports that the limit is reached.
                if (null != parent && parent instanceof TimerActivity && parent.isTimerRemoving()) {
                    ToastUtil.showToast(parent, R.string.timer_task_cleaning);
                    return;
                }
                if (IsTimerExcess()) return;
                showTimerSetView(null);
                break;
            case R.id.tv_finish:
                // returnData makes the picker call onTimeSelect with the chosen time; that is the
                // only route to AddTimer.
                pvTime.returnData();
                break;
        }
    }

    public void hideTimerSetPopupView() {
        pvTime.dismiss();
        mTimersetRootView.setVisibility(View.GONE);
    }

    /**
     * Returns true to block an add. A missing device blocks the add, and a null version skips the
     * check. If the version is "Unknown", or Utils.testHighVersion rejects it against "1.3.9", the
     * limit is 2 timers; otherwise it is 6. For example, a passing version allows a fifth add and
     * refuses a seventh when 6 already exist.
     */
    private boolean IsTimerExcess() {
        BaseDevice dev = parent.getDevice();
        if (dev == null) return true;
        int count = dev.getTimers().size();
        String devVer = parent.getDevVer();
        if (devVer == null) return false;
        // 定时器数量上限取决于设备固件版本
        if (devVer.equals("Unknown")) {
            if (count >= 2) {
                Toast.makeText(parent, getString(R.string.get_dev_ver_fail)
                        + getString(R.string.too_many_timers_for_homekit), Toast.LENGTH_LONG).show();
                return true;
            }
        } else if (Utils.testHighVersion(devVer, "1.3.9")) {
            if (count >= 6) {
                Toast.makeText(parent, getString(R.string.too_many_timers_for_doit), Toast.LENGTH_LONG).show();
                return true;
            }
        } else if (count >= 2) {
            Toast.makeText(parent, getString(R.string.too_many_timers_for_homekit), Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

    /**
     * The host's popup container is shown first. setOldTimer must run before the builder, because
     * setDate and customLayout read the baseline.
     */
    public void showTimerSetView(TimerBean device) {
        TimerActivity fragment = (TimerActivity) getActivity();
        fragment.showTimerSetPopupView();
        setOldTimer(device);
        Calendar instance = Calendar.getInstance();
        instance.setTime(oldDateTime);
        //时间选择器 ，自定义布局
        pvTime = new TimePickerBuilder(parent, this)
                .addOnCancelClickListener(this)
                .setLayoutRes(R.layout.dialog_timer_set_full, this)
                .setTimeSelectChangeListener(this)
                .setDate(instance)
                .setLabel("", "", "", "", "", "")
                .setType(new boolean[]{false, false, false, true, true, false})// 只显示时、分
                .setDecorView(mTimersetRootView) //非Dialog模式下,设置ViewGroup, pickerView将会添加到这个ViewGroup中
                .setOutSideCancelable(false)
                .build();
        // Outside taps and the back key cannot close the embedded picker, so it closes only
        // through iv_cancel or through tv_finish, which leads to onTimeSelect.
        pvTime.setKeyBackCancelable(false);
        mTimersetRootView.setVisibility(View.VISIBLE);
        pvTime.show();
    }

    /**
     * Same picker as showTimerSetView, with a different custom layout, shown as a full-width
     * dialog pinned to the bottom of the screen.
     */
    public void showTimerSetDialog(TimerBean device) {
        setOldTimer(device);
        Calendar instance = Calendar.getInstance();
        instance.setTime(oldDateTime);
        //时间选择器 ，自定义布局
        pvTime = new TimePickerBuilder(parent, this)
                .addOnCancelClickListener(this)
                .setLayoutRes(R.layout.dialog_timer_set, this)
                .setTimeSelectChangeListener(this)
                .setDate(instance)
                .setLabel("", "", "", "", "", "")
                .setType(new boolean[]{false, false, false, true, true, false})// 只显示时、分
                .isDialog(true) // 以对话框形式显示
                .build();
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
        pvTime.show();
    }

    /**
     * The offset is divided by 1000 before formatting, so an offset of 45000 appears as 45.
     */
    public void showSetMobileTimeDialog() {
        String msg1 = String.format(getString(R.string.tips_sys_time_offset), Globals.TIME_OFFSET/1000L);
        String msg2 = getString(R.string.goto_set_time);
        String msg3 = getString(R.string.set_time_tips);
        new XPopup.Builder(parent).dismissOnTouchOutside(false)
                .asConfirm(getString(R.string.time_mismatch), msg1 + ", " + msg2 + " \n" + msg3,
                new OnConfirmListener() {
                    @Override public void onConfirm() {
                        // Confirming sends the user to the system date settings and closes the
                        // activity instead of adding the timer.
                        parent.startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
                        parent.finish();
                    }
                },
                new OnCancelListener() {
                    @Override public void onCancel() {
                        ToastUtil.showToast(parent, R.string.set_failed_for_timer);
                        // Cancelling clears the wait, so the runnable posted in onTimeSelect
                        // proceeds to AddTimer on its next poll.
                        waitting = false;
                    }
                })
                .bindLayout(R.layout.my_xpopup_confirm).show();
    }

    /***
     * 设置定时器时间
     */

    private Date mDateSelected;

    /**
     * The picker supplies only hours and minutes, so the date part is replaced with today. If the
     * result is already past, it moves one day ahead: at 18:00, a pick of 07:30 becomes 07:30
     * tomorrow and a pick of 20:00 stays today.
     */
    @Override
    public void onTimeSelect(Date date, View v) {
        Calendar calendar = Calendar.getInstance();
        Calendar picked = Calendar.getInstance();
        picked.setTime(date);
        picked.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        boolean IsNextDay = picked.before(calendar);
        // 所选时间早于当前时间时，顺延到次日
        calendar.setTime(picked.getTime());
        if (IsNextDay) calendar.add(Calendar.HOUR_OF_DAY, 24);
        mDateSelected = calendar.getTime();
        // A newly computed Date is never the same object as oldDateTime, so this test passes
        // whenever a time was picked.
        if ((null != mDateSelected && mDateSelected != oldDateTime)
                || mTimerRepeatMode != oldTimerRepeatMode
                || mTimerTypeMode != oldTimerTypeMode) {
            // A phone-clock offset of more than 30000 either way opens the mismatch dialog, and
            // AddTimer is held back until that dialog is cancelled.
            if (Math.abs(Globals.TIME_OFFSET) > 30000) {
                waitting = true;
                showSetMobileTimeDialog();
            }
            // The runnable reposts itself every second while waitting is set. Without a mismatch
            // it still runs on a later loop pass, after the popup has been hidden below.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (waitting) {
                        handler.postDelayed(this, 1000);
                    } else {
                        LogUtil.e(LogUtil.TIMER, "首次执行时间： " + getTime(mDateSelected)
                                + ", 开关状态：" + (mTimerTypeMode ? "关闭" : "开启"));
                        // The type is sent as 1 when mTimerTypeMode is set and 0 otherwise,
                        // together with the rolled-forward date.
                        mLishener.AddTimer(oldTimer,
                                mTimerTypeMode ? 1 : 0,
                                mTimerRepeatMode,
                                mDateSelected);
                    }
                }
            });
        } else {
            ToastUtil.showToast(getActivity(), R.string.timer_is_not_changed);
        }
        // The popup is hidden whether or not anything changed; any AddTimer call happens later
        // through the handler.
        parent.hideTimerSetPopupView();
    }

    private String getTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return format.format(date);
    }

    /**
     * The picker's custom layout is wired here. The repeat row, cancel icon, finish button and
     * on/off switch all route to onClick, and the switch and repeat label start from the baseline.
     */
    @Override
    public void customLayout(View v) {
        v.findViewById(R.id.rl_layout_repeat).setOnClickListener(this);
        v.findViewById(R.id.iv_cancel).setOnClickListener(this);
        v.findViewById(R.id.tv_finish).setOnClickListener(this);
        v.findViewById(R.id.timer_type_switcher).setOnClickListener(this);
        ((CompoundButton) v.findViewById(R.id.timer_type_switcher)).setChecked(oldTimerTypeMode);
        mTimerRepeat = v.findViewById(R.id.timer_repeat);
        mTimerRepeat.setText(getActivity().getString(oldTimerRepeatMode ? R.string.timer_everyday : R.string.timer_once));
        // Keeps the flag in step with the switch's initial checked state, so each later toggle in
        // onClick matches what the switch shows.
        mTimerTypeMode = oldTimerTypeMode;
    }

    @Override
    public void onTimeSelectChanged(Date date) {  }

    /**
     * Single host callback. oldTime is the timer being replaced, or null for a new one.
     */
    public interface ITimerSetEvent {
        void AddTimer(TimerBean oldTime, int type, boolean isEveryDay, Date newTime);
    }

}
