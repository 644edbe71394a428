/*
 * Lets the user pick an hours-and-minutes delay on two wheels, stores the resulting target time
 * and the on/off choice through MySpUtil, and runs a countdown to it. LoadDelayerData reads the
 * stored entry whenever the fragment becomes visible, after creation and after saving. It drops
 * the entry if the target passed more than two seconds ago, and otherwise starts a TimerManager
 * countdown with this fragment as the callback. onTick renders the remaining time with
 * getCountDownString. onFinish asks the parent activity to set power to the stored state and
 * unchecks the enable switch without firing its listener. The picker fields hour and minute feed
 * getExecTime, which also caches ExecTimeInMillis for SaveBtDelayer.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.StripControlActivity;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Service.Timer.TimerManager;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.ToastUtil;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.kyleduo.switchbutton.SwitchButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.jaaksi.pickerview.adapter.NumericWheelAdapter;
import org.jaaksi.pickerview.widget.BasePickerView;
import org.jaaksi.pickerview.widget.DefaultCenterDecoration;
import org.jaaksi.pickerview.widget.PickerView;

public class StripDelayerFragment extends BaseFragment implements BasePickerView.OnSelectedListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener, TimerManager.CountDownCallBack {

    /**
     * Millisecond lengths of one second, minute, hour, day and 31 days; getCountDownString divides
     * a duration by these to split it into units.
     */
    private static final long MAX_SEC   = 1000L;
    private static final long MAX_MIN   = 60_000L;
    private static final long MAX_HOUR  = 3_600_000L;
    /**
     * 24 * 3,600,000 = 86,400,000 ms.
     */
    private static final long MAX_DAY   = 24 * MAX_HOUR;
    private static final long MAX_MONTH = 31 * MAX_DAY;

    private SwitchButton        mDelayerEnable;     // 倒计时 开关
    private SwitchButton        mTypeSwitcher;      // 设置类型：开灯/关灯
    private TextView            mSetTime;           // 设置时间总额
    private TextView            mCurCountdown;
    private PickerView<Integer> mHourPicker;        // 选择器：时
    private PickerView<Integer> mMinuPicker;        // 选择器：分
    private DefaultCenterDecoration centerDecoration;
    /**
     * Current wheel selections; both adapters start at 0, so the position is also the value, and
     * minute starts at 1, giving a default delay of one minute.
     */
    private int     hour         = 0;
    private int     minute       = 1;
    private boolean mToTurnOn    = false;           // 指定 倒计时是否要开灯
    private int     mDelayerHour = 0;               // 倒计时--时
    private int     mDelayerMinu = 0;               // 倒计时--分
    /**
     * Absolute epoch time in ms of the last getExecTime result; SaveBtDelayer reads it right after
     * calling getExecTime.
     */
    private long    ExecTimeInMillis = 1L;
    /**
     * Formatted clock time of the countdown target, shown by onTick.
     */
    private String  execTimeStr;
    private StripControlActivity parent;

    @Override
    protected void HandleFragmentVisible(boolean isVisible) {
        // 页面显示时，重新加载倒计时数据
        if (isVisible) {  LoadDelayerData(); }
    }

    /**
     * Stores param in the arguments under the key "parmas"; any reader must use this exact
     * spelling.
     */
    public static StripDelayerFragment newInstance(String param) {
        StripDelayerFragment fragment = new StripDelayerFragment();
        Bundle args = new Bundle();
        args.putString("parmas", param);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the container's layout params are not applied; the view
        // is kept in mRootView for initView.
        mRootView = inflater.inflate(R.layout.fragment_task_delayer, null);
        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a StripControlActivity, otherwise this cast throws ClassCastException.
        parent = (StripControlActivity) mActivity;
        // initView runs first, so the views exist when a loaded countdown starts ticking.
        initView();
        LoadDelayerData();
    }

    private void LoadDelayerData( ) {

        // Array layout as read here: [0] hour, [1] minute, [2] target millis, [3] turn-on flag;
        // the casts throw if the stored types differ.
        Object[] pre_set_delayer = MySpUtil.GetTaskDelayer(mContext);
        mToTurnOn = (boolean) pre_set_delayer[3];
        mDelayerHour = (int) pre_set_delayer[0];
        mDelayerMinu = (int) pre_set_delayer[1];

        // Concatenating with "" before parsing works whether element 2 holds a Long, an Integer or
        // a numeric string; 0 means nothing is scheduled.
        long ExecTimeMillis = Long.valueOf("" + pre_set_delayer[2]);
        if (ExecTimeMillis == 0) { return; }

        long currentTimeMillis = Calendar.getInstance().getTimeInMillis();

        // 超过2秒：认为已过期，清除
        if ( currentTimeMillis > ExecTimeMillis + 2000L) {
            if (Globals.DEBUG) { ToastUtil.showToast(parent, "倒计 执行时间已过期"); }
            MySpUtil.RemoveTaskDelayer(mContext);
            return;
        }

        // Whole seconds left, truncated toward zero; for example 90,500 ms left gives 90.
        long delta = (ExecTimeMillis - Calendar.getInstance().getTimeInMillis()) / 1000;

        Calendar calendar = Calendar.getInstance();
        // The target clock time is rebuilt from now plus delta, so the displayed time drops the
        // sub-second remainder.
        calendar.add(Calendar.SECOND, (int) delta);

        // Seconds are shown only in debug builds.
        String timePattern = Globals.DEBUG ? "HH:mm:ss" : "HH:mm";
        execTimeStr = new SimpleDateFormat(timePattern).format(calendar.getTime());
        // The countdown runs delta + 1 seconds, so 90 starts a 91-second count; this fragment
        // receives onTick and onFinish.
        TimerManager.getInstance().StartCountDown(delta + 1, this);
    }

    private void initView() {
        mDelayerEnable = mRootView.findViewById(R.id.task_delayer_enable);
        mTypeSwitcher = mRootView.findViewById(R.id.task_delayer_switcher_set_type);
        mSetTime = mRootView.findViewById(R.id.task_delayer_set_time);
        // The task_delayer_time view is shown only in debug builds.
        mRootView.findViewById(R.id.task_delayer_time).setVisibility(Globals.DEBUG ? View.VISIBLE : View.GONE);

        mCurCountdown = mRootView.findViewById(R.id.task_delayer_cur_countdown);
        // A single decoration is shared by both pickers: light gray lines one unit wide over a
        // translucent black fill.
        centerDecoration = new DefaultCenterDecoration(parent)
                .setLineColor(parent.getResources().getColor(R.color.myGrayLight))
                .setLineWidth(1)
                .setDrawable(Color.parseColor("#18000000"));
        initHourPicker();
        initMinuPicker();
        mRootView.findViewById(R.id.task_delayer_setting).setOnClickListener(this);
        mDelayerEnable.setOnCheckedChangeListener(this);
        mTypeSwitcher.setOnCheckedChangeListener(this);


        // Re-applies the selections kept in the fields, which outlive view recreation for as long
        // as this fragment instance lives.
        if ( mHourPicker != null) { mHourPicker.setSelectedPosition(hour); }
        if (mMinuPicker != null) { mMinuPicker.setSelectedPosition(minute); }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // The type switch only records whether the countdown will turn the light on or off;
        // SaveBtDelayer stores it.
        if (buttonView == mTypeSwitcher) { mToTurnOn = isChecked; return; }

        parent.isPowerOn();

        if (isChecked) {
            int setHour = hour;
            int setMinu = minute;
        }
        else {
            int setHour = mDelayerHour;
            int setMinu = mDelayerMinu;
            // Unchecking the enable switch shows this toast.
            ToastUtil.showToast(mContext, "关闭：当前生效的 倒计时");
              }
    }

    /**
     * 计算 定时任务的执行时间
     */
    private long getExecTimeMillis() {

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) + mDelayerHour);
        calendar.set(Calendar.MINUTE,      calendar.get(Calendar.MINUTE) + mDelayerMinu);

        long currentTimeInMillis = calendar.getTimeInMillis();


        String timePattern = Globals.DEBUG ? "HH:mm:ss" : "HH:mm";

        execTimeStr = new SimpleDateFormat(timePattern).format(calendar.getTime());

        return currentTimeInMillis;
    }

    @Override
    public void onSelected(BasePickerView pickerView, int pos) {

        // Because both adapters start at 0, pos is the picked number of hours or minutes.
        if (pickerView == mHourPicker) { this.hour = pos; }
        if (pickerView == mMinuPicker) { this.minute = pos; }

        // Recomputes the target and ExecTimeInMillis on every wheel change; at 10:30 with 2 h 15
        // min it shows the same date at 12:45.
        mSetTime.setText(getExecTime()); // 动态 设置总的时间显示

        if (mDelayerEnable.isChecked()) {

            int setHour = hour;
            int setMinu = minute;
            parent.isPowerOn();

        }

    }

    private String getExecTime() {

        // Calendar.add carries into the day and month, so 23:50 plus 0 h 20 min gives 00:10 on the
        // next day.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, hour);
        calendar.add(Calendar.MINUTE, minute);

        ExecTimeInMillis = calendar.getTimeInMillis();

        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(calendar.getTime());

    }

    private void initHourPicker() {

        // Both pickers are set up the same way: vertical, wrapping around, tapping disabled, seven
        // visible rows of size 40.
        mHourPicker = (PickerView) mRootView.findViewById(R.id.task_delayer_hour_picker);
        mHourPicker.setShadowsColors(null);
        // Covers 0 to 23 hours, where position equals value.
        mHourPicker.setAdapter(new NumericWheelAdapter(0, 23));
        mHourPicker.setHorizontal(false);
        mHourPicker.setTextSize(16, 25);
        mHourPicker.setIsCirculation(true);
        mHourPicker.setAlignment(Layout.Alignment.ALIGN_CENTER);
        mHourPicker.setCanTap(false);
        mHourPicker.setDisallowInterceptTouch(false);
        mHourPicker.setVisibleItemCount(7);
        mHourPicker.setItemSize(40);
        mHourPicker.setSelectedPosition(hour);
        mHourPicker.setFormatter(new BasePickerView.Formatter() {
            @Override
            public CharSequence format(BasePickerView pickerView, int pos, CharSequence content) {
                // Appends the localized hours unit to each number; getActivity() is called during
                // formatting, so the fragment must be attached then.
                return content + getActivity().getString(R.string.pickerview_hours);
            }
        });
        mHourPicker.setCenterDecoration(centerDecoration);
        mHourPicker.setOnSelectedListener(this);

    }

    private void initMinuPicker() {

        mMinuPicker = (PickerView) mRootView.findViewById(R.id.task_delayer_minute_picker);
        mMinuPicker.setShadowsColors(null);
        // Covers 0 to 59 minutes.
        mMinuPicker.setAdapter(new NumericWheelAdapter(0, 59));
        mMinuPicker.setHorizontal(false);
        mMinuPicker.setTextSize(14, 22);
        mMinuPicker.setIsCirculation(true);
        mMinuPicker.setAlignment(Layout.Alignment.ALIGN_CENTER);
        mMinuPicker.setCanTap(false);
        mMinuPicker.setDisallowInterceptTouch(false);
        mMinuPicker.setVisibleItemCount(7);
        mMinuPicker.setItemSize(40);
        mMinuPicker.setSelectedPosition(minute);
        mMinuPicker.setFormatter(new BasePickerView.Formatter() {
            @Override
            public CharSequence format(BasePickerView pickerView, int pos, CharSequence content) {
                return content + getActivity().getString(R.string.pickerview_minutes);
            }
        });
        mMinuPicker.setCenterDecoration(centerDecoration);
        mMinuPicker.setOnSelectedListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 倒计时后执行任务
            case R.id.task_delayer_setting:
                SaveBtDelayer();
                break;
        }
    }

    private void SaveBtDelayer() {
        // getExecTime runs first so ExecTimeInMillis matches the current wheels; both stores are
        // then written, and LoadDelayerData restarts the countdown from the stored data.
        String exec_time_str = getExecTime();
        long ExecTimeMillis = ExecTimeInMillis;

        MySpUtil.SaveTaskDelayerDate(mContext, ExecTimeMillis, exec_time_str);
        MySpUtil.SaveTaskDelayer(mContext, mToTurnOn, hour, minute, ExecTimeMillis);
        LoadDelayerData();
    }



    @Override
    public void onTick(long tickLeftSec) {

        if (mCurCountdown != null ) {
            // Seconds are converted to ms for the formatter; for example, 3,725 s becomes
            // 3,725,000 ms, which reads as 1 hour 2 min 5 sec in the localized units.
            String left_tick = getCountDownString(parent, MAX_SEC * tickLeftSec);
            mCurCountdown.setText(": " + execTimeStr + "，距此 " + left_tick + (mToTurnOn ? " 开灯" : " 关灯"));

            // 最后一秒
            if (tickLeftSec == 1L) {
                // On the last tick, a zero reading is posted 800 ms later through a Handler on the
                // calling thread's Looper.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String countDownString = StripDelayerFragment.getCountDownString(parent, 0);
                        mCurCountdown.setText(": " + execTimeStr + "，距此 " + countDownString + (mToTurnOn ? " 开灯" : " 关灯"));
                    }
                }, 800);
            }
        }
    }

    // 倒计时结束
    @Override
    public void onFinish() {

        // Applies the stored on/off choice through the activity.
        parent.setPowerOn(mToTurnOn); // 设置灯的开关状态


        if (mCurCountdown != null) { mCurCountdown.setText(""); } // 清空 当前倒计时状态

        // The listener is detached around setChecked, so unchecking here does not run
        // onCheckedChanged and its toast.
        SetDelayerEnableStateWithNoCallBack(false); // 取消 使能开关

    }

    /**
     * Formats ms as localized text and truncates partial seconds: below 60,000 it shows seconds
     * only, below 3,600,000 minutes and seconds, otherwise hours, minutes and seconds with no day
     * part, even past 24 h.
     */
    public static String getCountDownString(Context ctx, long time) {

        String sec = ctx.getString(R.string.sec);       // "秒"
        String min = ctx.getString(R.string.min);       // "分"
        String hour = ctx.getString(R.string.hour);     // "时"
        ctx.getString(R.string.day);

        // 秒
        if (time < MAX_MIN) { return time / MAX_SEC + sec ; }

        // 分
        if (time < MAX_HOUR) {
            // For example, 125,000 gives 2 min 5 sec.
            return time / MAX_MIN + min + time % MAX_MIN / MAX_SEC + sec;
        }

        // 时
        int hours = (int) (time / MAX_HOUR);
        // The remainder is below one hour, so it fits in an int.
        int min_rem = ((int) (time % MAX_HOUR));
        // For example, 90,061,000 gives 25 hours 1 min 1 sec.
        return hours + hour + (int) (min_rem /MAX_MIN) + min + (int) (min_rem %MAX_MIN) / MAX_SEC + sec;
    }

    private void SetDelayerEnableStateWithNoCallBack(boolean b) {
        if (mDelayerEnable == null) return ;
        mDelayerEnable.setOnCheckedChangeListener(null);
        mDelayerEnable.setChecked(b);
        mDelayerEnable.setOnCheckedChangeListener(this);
    }
}
