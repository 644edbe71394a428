/*
 * Shows and edits two daily switching schedules for a light strip: a timed turn-on and a timed
 * turn-off, each with an hour, a minute and a seven-bit weekday mask. When a switch is enabled or
 * its time or weekdays change, handleTimerEnable shifts the time by the Globals offsets, rebuilds
 * that side's task table of epoch-second keys, saves it through MySpUtil and calls StartTimerTask.
 * StartTimerTask drops tasks that are already due, takes the earliest remaining one across both
 * tables and hands it to TimerManager. TimerManager then reports back through onTimerStart and
 * onTimerFinish, and onTimerFinish switches the strip and schedules the next task. The UI settings
 * are saved separately by SaveTimerData, which skips the write when their MD5 is unchanged.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.StripControlActivity;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.MyView.WeekPicker;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Service.Timer.TimerManager;
import am.doit.dohome.pro.Utilities.Conversion;
import am.doit.dohome.pro.Utilities.ConvertUtils;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.ToastUtil;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.kyleduo.switchbutton.SwitchButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jaaksi.pickerview.picker.TimePicker;
import org.jetbrains.annotations.NotNull;

/**
 * Serves as click, time-picker, switch, week-picker and TimerManager callback target, so every
 * listener in initView and every StartTimer call is registered with this same instance.
 */
public class StripTimerFragment extends BaseFragment implements View.OnClickListener,
        TimePicker.OnTimeSelectListener, CompoundButton.OnCheckedChangeListener,
        WeekPicker.Listener, TimerManager.TimerCallBack {

    // SP中保存定时信息所用的键
    public static final String KEY_TIME_ON_SWITCH   = "timeOnSwitch";
    public static final String KEY_TIME_OFF_SWITCH  = "timeOffSwitch";
    public static final String KEY_TIME_ON_HOUR     = "timeOnHour";
    public static final String KEY_TIME_OFF_HOUR    = "timeOffHour";
    public static final String KEY_TIME_ON_MIN      = "timeOnMin";
    public static final String KEY_TIME_OFF_MIN     = "timeOffMin";
    public static final String KEY_TIME_ON_STATE    = "timeOnState";
    public static final String KEY_TIME_OFF_STATE   = "timeOffState";

    /**
     * The minute is space-padded, not zero-padded, so hour 7 and minute 5 display as "7: 5".
     */
    public static final String TimeFormatStr = "%1$d:%2$2d";

    private SwitchButton TimerOnEnable;
    private SwitchButton TimerOffEnable;
    private WeekPicker   TimeOnWeekPicker;
    private WeekPicker   TimeOffWeekPicker;
    private TextView     TimeOnExecTime;
    private TextView     TimeOffExecTime;
    private TextView     TimeOnTime;
    private TextView     TimeOffTime;

    /**
     * Epoch-second key of the earliest pending turn-on and turn-off task, chosen by
     * StartTimerTask; 0 means that side has no pending task.
     */
    private int      mTimerOnLatest;
    private int      mTimerOffLatest;
    private int      mTimeOnHour;
    private int      mTimeOnMin;
    private int      mTimeOffHour;
    private int      mTimeOffMin;
    /**
     * Time held when the picker was opened; onTimeSelect compares against it to decide whether the
     * schedule must be rebuilt.
     */
    private int      mLastTimeOnHour;
    private int      mLastTimeOnMin;
    private int      mLastTimeOffHour;
    private int      mLastTimeOffMin;
    /**
     * Weekday masks from WeekPicker, bit 0 = Monday through bit 6 = Sunday, as decoded in
     * ResetTimerTasks.
     */
    private int      TimerOnWeekState;
    private int      TimerOffWeekState;
    private boolean  isTimeOnChanged;
    private boolean  isTimeOffChanged;
    /**
     * Set by onClick to route the single shared TimePicker result to the turn-on side (true) or
     * the turn-off side (false).
     */
    private boolean  isEditTimeOn;

    /**
     * Task tables keyed by execution time in epoch seconds with the "yyyy-MM-dd HH:mm" text as
     * value; SparseArray keeps keys ascending, which StartTimerTask relies on to find the earliest
     * task.
     */
    private SparseArray<String> mTimerOnTasks = new SparseArray<>();
    private SparseArray<String> mTimerOffTasks = new SparseArray<>();

    private StripControlActivity parent;
    private TimePicker mTimePicker;
    /**
     * MD5 of the last saved settings; null until the first SaveTimerData call, so that first call
     * always writes.
     */
    private String     lastTimerMd5 = null;

    /** 用于日志显示的日期格式*/
    public final static  SimpleDateFormat SimpleDateFormat =
            new SimpleDateFormat("yyyy年MM月dd日 HH:mm");

    /**
     * Produces the value strings stored in the task tables and in SharedPreferences.
     */
    public final static  SimpleDateFormat SimpleDateFormat2 =
            new SimpleDateFormat("yyyy-MM-dd HH:mm");

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_tb_timer, null);
        return mRootView;
    }

    /**
     * Reloads the saved settings when the fragment becomes visible and saves them when it is
     * hidden, so edits survive switching pages.
     */
    @Override
    protected void HandleFragmentVisible(boolean isVisible) {
        LogUtil.e(LogUtil.F, "=== TimerFrag==> " + (isVisible ? "显示" : "隐藏"));
        if (isVisible) {
            LoadTimerInfo();
        } else {
            SaveTimerData();
        }
    }

    /**
     * Order matters: initView must bind the views before LoadTimerInfo restores them and before
     * StartTimerTask writes the execution-time labels, and parent must be set before initPicker
     * and any MySpUtil call use it.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        parent = (StripControlActivity) mActivity;
        initView();
        initPicker();
        // 读取界面显示的信息
        LoadTimerInfo();
        LoadTimerTasks();
        // 启动距离当前最近的开关任务
        StartTimerTask();
    }

    private void LoadTimerTasks() {

    }

    /** 启动距离当前最近的开关任务 */
    private void StartTimerTask() {
        // Clearing the labels and the latest keys first means a side with no future task shows
        // nothing and is not started below.
        TimeOnExecTime.setText("");
        TimeOffExecTime.setText("");
        mTimerOnLatest = 0;
        mTimerOffLatest = 0;
        // 当前时间距离准时时间的差值(秒), 用来过滤过期任务
        long diff = 3;
        // 通过比较当前时间,找出最近的待执行的任务
        long curTime = Calendar.getInstance().getTimeInMillis() / 1000;
        // 如果定时任务表不为空
        if (mTimerOnTasks != null && mTimerOnTasks.size() > 0) {
            // 被删除过期任务的列表
            List<Integer> delList = new ArrayList<>();
            // Because keys are sorted, every key before the first one past now + 3 s is a task
            // already due, or due within 3 seconds, and is collected for removal. Example: now =
            // 1000, keys 990, 1002, 1100 → 990 and 1002 are dropped, and 1100 becomes the latest.
            int count = mTimerOnTasks.size();
            for (int i = 0; i < count; i++) {
                // 遇到的第一个比当前时间大的任务,即为最小的值
                if (mTimerOnTasks.keyAt(i) > curTime + diff) {
                    mTimerOnLatest = mTimerOnTasks.keyAt(i);
                    TimeOnExecTime.setText(": " + mTimerOnTasks.get(mTimerOnLatest));
                    break;
                }
                // 标记这些过期任务
                delList.add(mTimerOnTasks.keyAt(i));
            }
            // 删除过期任务
            count = delList.size();
            for (int i = 0; i < count; i++) {
                // Removal happens after the scan because removing during keyAt indexing would
                // shift the indices the loop is reading.
                mTimerOnTasks.remove(delList.get(i));
            }
        }

        // 通过比较当前时间,找出最近的待执行的任务
        if (mTimerOffTasks != null && mTimerOffTasks.size() > 0) {
            // 被删除过期任务的列表
            List<Integer> delList = new ArrayList<>();
            // Same scan as above, applied to the turn-off table.
            int count = mTimerOffTasks.size();
            for (int i = 0; i < count; i++) {
                // 遇到的第一个比当前时间大的任务,即为最小的值
                if (mTimerOffTasks.keyAt(i) > curTime + diff) {
                    mTimerOffLatest = mTimerOffTasks.keyAt(i);
                    TimeOffExecTime.setText(": " + mTimerOffTasks.get(mTimerOffLatest));
                    break;
                }
                // 标记这些过期任务
                delList.add(mTimerOffTasks.keyAt(i));
            }
            // 删除过期任务
            count = delList.size();
            for (int i = 0; i < count; i++) {
                mTimerOffTasks.remove(delList.get(i));
            }
        }
        // 开始 最接近当前的 一个定时任务
        if (mTimerOnLatest > 0 && mTimerOffLatest > 0) {
            // Only one timer is started: the earlier of the two sides, with the turn-off side
            // winning a tie. The started side's switch is checked without firing onCheckedChanged,
            // so no reschedule is triggered. The other side is picked up later when onTimerFinish
            // calls StartTimerTask again.
            if (mTimerOnLatest < mTimerOffLatest) {
                if (TimerManager.getInstance().StartTimer(true, mTimerOnLatest, this)) {
                    SetTimerEnableStateWithNoCallBack(true, true);
                }

            } else {
                if (TimerManager.getInstance().StartTimer(false, mTimerOffLatest, this)) {
                    SetTimerEnableStateWithNoCallBack(false, true);
                }

            }
        } else if (mTimerOnLatest > 0) {
            if (TimerManager.getInstance().StartTimer(true, mTimerOnLatest, this)) {
                SetTimerEnableStateWithNoCallBack(true, true);
            }
        } else if (mTimerOffLatest > 0) {
            if (TimerManager.getInstance().StartTimer(false, mTimerOffLatest, this)) {
                SetTimerEnableStateWithNoCallBack(false, true);
            }
        }
    }

    /**
     * The switch listeners attached here route user toggles to handleTimerEnable, and the two time
     * rows open the shared TimePicker through onClick.
     */
    private void initView() {
        TimerOnEnable     = (SwitchButton) mRootView.findViewById(R.id.bt_timer_on_enable);
        TimerOffEnable    = (SwitchButton) mRootView.findViewById(R.id.bt_timer_off_enable);
        TimeOnWeekPicker  = (WeekPicker)   mRootView.findViewById(R.id.bt_timer_on_week_picker);
        TimeOnWeekPicker.setListener(this);
        TimeOffWeekPicker = (WeekPicker)   mRootView.findViewById(R.id.bt_timer_off_week_picker);
        TimeOffWeekPicker.setListener(this);
        TimeOnExecTime    = (TextView)     mRootView.findViewById(R.id.bt_timer_on_exec_time);
        TimeOffExecTime   = (TextView)     mRootView.findViewById(R.id.bt_timer_off_exec_time);
        TimeOnTime        = (TextView)     mRootView.findViewById(R.id.bt_timer_on_time_value);
        TimeOffTime       = (TextView)     mRootView.findViewById(R.id.bt_timer_off_time_value);

        TimerOnEnable.setOnCheckedChangeListener(this);
        TimerOffEnable.setOnCheckedChangeListener(this);
        mRootView.findViewById(R.id.bt_timer_on_time_item).setOnClickListener(this);
        mRootView.findViewById(R.id.bt_timer_off_time_item).setOnClickListener(this);
    }

    private void setTimerInfo(boolean isOnSwitch, boolean isOffSwitch) {
        // The switches are checked with the listener detached. So restoring the UI here
        // does not trigger onCheckedChanged or reschedule tasks.
        SetTimerEnableStateWithNoCallBack(true, isOnSwitch);
        SetTimerEnableStateWithNoCallBack(false, isOffSwitch);
        // Displays the stored local time, not the offset-shifted time used for scheduling.
        TimeOnTime.setText(String.format(TimeFormatStr, mTimeOnHour, mTimeOnMin));
        TimeOffTime.setText(String.format(TimeFormatStr, mTimeOffHour, mTimeOffMin));
        TimeOnWeekPicker.setWeekSelStatus(TimerOnWeekState);
        TimeOffWeekPicker.setWeekSelStatus(TimerOffWeekState);
    }

    /**
     * Only user toggles arrive here, because programmatic changes go through
     * SetTimerEnableStateWithNoCallBack; the checked state is passed on as set (true) or cancel
     * (false).
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isClicked) {
        if (buttonView == TimerOnEnable) {
            handleTimerEnable(isClicked, true);
        } else if (buttonView == TimerOffEnable) {
            handleTimerEnable(isClicked, false);
        }
    }

    // 调整小时数, 合理区间为 0 - 23
    private int AdjustTimeHour(int hour) {
        // Corrects at most one wrap of 24, so the input must lie between -24 and 47; for example,
        // -2 becomes 22 and 25 becomes 1.
        if (hour < 0) {
            hour += 24;
        } else if (hour >= 24) {
            hour -= 24;
        }
        return hour;
    }

    /**
     * 处理开关的状态
     * @param isClickOn    true:开启定时, false:取消定时
     * @param isOnTimerChanged 值为true:定时开, 值为false:定时关
     */
    private void handleTimerEnable(final boolean isClickOn, final boolean isOnTimerChanged) {
        // 延迟处理
        new Handler().postDelayed(new Runnable() {
            // Runs 500 ms after posting on the Looper of the calling thread, and reads the hour,
            // minute and week fields at that moment, so edits made during the delay are the ones
            // scheduled.
            @Override
            public void run() {
                // 经过时区变换后的 hour, min
                int hour = (isOnTimerChanged ? mTimeOnHour  : mTimeOffHour)
                        - Globals.OFF_HOUR;
                // The minute borrows from or carries into the hour. Example: minute 10 minus an
                // offset of 30 gives -20, which becomes 40, and the hour is decreased by 1 and
                // wrapped. An hour of 3 minus an offset of 5 gives -2, which wraps to 22.
                int min =  (isOnTimerChanged ? mTimeOnMin   : mTimeOffMin)
                        - Globals.OFF_MINU;
                if (min < 0) {
                    min += 60;
                    // 减去 1小时
                    hour -= 1;
                    hour = AdjustTimeHour(hour);
                } else if (min >= 60) {
                    min -= 60;
                    // 加上1小时
                    hour += 1;
                    hour = AdjustTimeHour(hour);
                } else {
                    hour = AdjustTimeHour(hour);
                }

                // The week mask is passed unshifted; the weekday is applied to the base Calendar
                // that getBaseExecDate_New has already moved by the offset.
                int WeekState = isOnTimerChanged ? TimerOnWeekState : TimerOffWeekState;
                // 处理定时任务
                handleTimerTaskAfterSet(isClickOn, isOnTimerChanged, hour, min, WeekState);

                String str =
                        isClickOn ? "设置" :
                                "取消_" + "定时" +
                                        (isOnTimerChanged ? "开: " : "关: "
                                        ) + hour + ":" + min;
                if (Globals.DEBUG) {
                    ToastUtil.showToast(mContext, str);
                }
                // 存储数据
                SaveTimerData();
            }
        }, 500);
    }

    /**
     * Rebuilds, logs, persists and restarts in that order, so StartTimerTask always sees the table
     * that was just saved. Cancelling empties only the chosen side's table, and the other side
     * keeps its pending tasks.
     */
    @NotNull
    private void handleTimerTaskAfterSet(boolean clicked, boolean isTimerOn, int h, int m, int weekState) {
        // 如果开启了定时
        if (clicked) {
            // 1. 重新设置时间任务, 从基准日期开始按星期设置
            ResetTimerTasks(getBaseExecDate_New(h, m), weekState, isTimerOn);
        } else {
            // 清除所有定时器
            if (isTimerOn) {
                // After clearing, SaveTimerTasks stores an empty map, so the cancelled side also
                // has no tasks in SharedPreferences.
                mTimerOnTasks.clear();
            } else {
                mTimerOffTasks.clear();
            }
        }
        // 2. 打印时间任务列表
        PrintTimerTasks(isTimerOn);
        // 3. 数据保存到sp
        SaveTimerTasks(isTimerOn);
        // 4. 启动最近的定时任务
        StartTimerTask();
    }

    /**
     * 重设某个定时开关的所有时间任务列表
     * @param baseCal    基准执行时间
     * @param WeekState  设置执行的星期信息, 第0位到第6位依次代表周一到周日
     * @param isTimerOn  true:定时开, false:定时关
     */
    private void ResetTimerTasks(Calendar baseCal, int WeekState, boolean isTimerOn) {
        // 首先清除原有任务
        if (isTimerOn) {
            // Rebuilding from an empty table means tasks for days no longer in the mask disappear.
            mTimerOnTasks.clear();
        } else {
            mTimerOffTasks.clear();
        }
        // 1. 添加基准日期的任务
        AddTimerTask(baseCal, isTimerOn);

        // With a zero mask, only the base-date task is scheduled, giving a one-shot timer.
        if (WeekState != 0) {
            // 当前星期
            int CurWeek = baseCal.get(Calendar.DAY_OF_WEEK);
            // 能执行的日期周一
            if ((WeekState & 0x01) != 0) {
                // Each weekday gets its own copy of the base Calendar, so the time of day is kept
                // and only the weekday is moved. Setting DAY_OF_WEEK moves within the Calendar's
                // current week. Example: base is Wednesday 08:00 and the Monday bit is set; the
                // copy moves to that week's Monday, and since CurWeek (4) is greater than MONDAY
                // (2), one week is added, giving next Monday 08:00.
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(baseCal.getTimeInMillis());
                // 设置到本周的周一任务时间
                cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                // 如果当前时间是 周一到周日之间, 任务时间为 下周的周一
                if (CurWeek > Calendar.MONDAY) {
                    // When the weekday equals the base day, no week is added, so the copy equals
                    // baseCal and its put overwrites the base task under the same key rather than
                    // adding a second one.
                    cal.add(Calendar.WEEK_OF_MONTH, 1);
                }
                // 加入任务表
                AddTimerTask(cal, isTimerOn);
            }
            // 能执行的日期周二
            if ((WeekState & 0x02) != 0) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(baseCal.getTimeInMillis());
                // 设置到本周的周二任务时间
                cal.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                // 如果当前时间是 周二到周日之间, 任务时间为 下周的周二
                if (CurWeek > Calendar.TUESDAY) {
                    cal.add(Calendar.WEEK_OF_MONTH, 1);
                }
                // 加入任务表
                AddTimerTask(cal, isTimerOn);
            }
            // 能执行的日期周三
            if ((WeekState & 0x04) != 0) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(baseCal.getTimeInMillis());
                // 设置到本周的周三任务时间
                cal.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                // 如果当前时间是 周三到周日之间, 任务时间为 下周的周三
                if (CurWeek > Calendar.WEDNESDAY) {
                    cal.add(Calendar.WEEK_OF_MONTH, 1);
                }
                // 加入任务表
                AddTimerTask(cal, isTimerOn);
            }
            // 能执行的日期周四
            if ((WeekState & 0x08) != 0) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(baseCal.getTimeInMillis());
                // 设置到本周的周四任务时间
                cal.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                // 如果当前时间是 周四到周日之间, 任务时间为 下周的周四
                if (CurWeek > Calendar.THURSDAY) {
                    cal.add(Calendar.WEEK_OF_MONTH, 1);
                }
                // 加入任务表
                AddTimerTask(cal, isTimerOn);
            }
            // 能执行的日期周五
            if ((WeekState & 0x10) != 0) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(baseCal.getTimeInMillis());
                // 设置到本周的周五任务时间
                cal.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                // 如果当前时间是 周五到周日之间, 任务时间为 下周的周五
                if (CurWeek > Calendar.FRIDAY) {
                    cal.add(Calendar.WEEK_OF_MONTH, 1);
                }
                // 加入任务表
                AddTimerTask(cal, isTimerOn);
            }
            // 能执行的日期周六
            if ((WeekState & 0x20) != 0) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(baseCal.getTimeInMillis());
                // 设置到本周的周六任务时间
                cal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                // 如果当前时间是 周六到周日之间, 任务时间为 下周的周六
                if (CurWeek > Calendar.SATURDAY) {
                    // Calendar.SATURDAY is 7, the largest DAY_OF_WEEK value, so this condition
                    // never holds and the Saturday copy stays in the base week.
                    cal.add(Calendar.WEEK_OF_MONTH, 1);
                }
                // 加入任务表
                AddTimerTask(cal, isTimerOn);
            }
            // 能执行的日期周日
            if ((WeekState & 0x40) != 0) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(baseCal.getTimeInMillis());
                // 设置到本周的周日任务时间
                cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                // 如果当前不是周日, 任务时间为 下周的周日
                if (CurWeek > Calendar.SUNDAY) {
                    // Calendar.SUNDAY is 1, so a week is added on every base day except Sunday.
                    cal.add(Calendar.WEEK_OF_MONTH, 1);
                }
                // 加入任务表
                AddTimerTask(cal, isTimerOn);
            }
        }
    }

    /**
     * 保存定时任务到sp
     * @param isTimerOn true:表示定时开, false:表示定时关
     */
    private void SaveTimerTasks(boolean isTimerOn) {
        // 解析 任务表, 分别以value为key, key为value 存入sp
        Map<String, Integer> map = new HashMap<>();
        // Entries are inverted so that the formatted time string becomes the map key and the epoch
        // seconds become the value. Two tasks with the same minute text would collapse into one
        // entry.
        SparseArray<String> list;
        if (isTimerOn) {
            list = mTimerOnTasks;
        } else {
            list = mTimerOffTasks;
        }
        int count = list.size();
        for (int i = 0; i < count; i++) {
            map.put(list.valueAt(i), list.keyAt(i));
        }
        MySpUtil.SaveTaskTimer(parent, map, isTimerOn);
    }

    /**
     * Logs only the formatted values, in ascending key order, with a header for the side being
     * logged.
     */
    private void PrintTimerTasks(boolean isTimerOn) {
        int count;
        StringBuilder sb;
        // 按键值升序输出,便于预览
        if (isTimerOn) {
            count = mTimerOnTasks.size();
            sb = new StringBuilder("定时开任务\n");
            for (int i = 0; i < count; i++) {
                sb.append(mTimerOnTasks.valueAt(i));
                sb.append("\n");
            }
        } else {
            count = mTimerOffTasks.size();
            sb = new StringBuilder("定时关任务\n");
            for (int i = 0; i < count; i++) {
                sb.append(mTimerOffTasks.valueAt(i));
                sb.append("\n");
            }
        }
        LogUtil.e(LogUtil.TIMER, sb.toString());
    }

    /** 添加一条定时任务, 以执行时间的秒数作为key值, 便于排序
     * */
    private void AddTimerTask(Calendar cal, boolean isTimerOn) {
        // 以 秒为单位 作为 key值
        int key = (int) (cal.getTimeInMillis() / 1000);
        // The second-based key is also what TimerManager receives and reports back as
        // execTimeInSeconds. Putting a key that already exists replaces its entry, so identical
        // times never produce duplicates.
        String val = SimpleDateFormat2.format(cal.getTime());
        if (isTimerOn) {
            mTimerOnTasks.put(key, val);
        } else {
            mTimerOffTasks.put(key, val);
        }
    }

    /** 获取定时器的基准执行时间, 并加上时区偏移
     */
    @NotNull
    private Calendar getBaseExecDate_New(int hour, int min) {
        // The hour and minute arrive already shifted by the Globals offsets; adding the offsets
        // back reconstructs the user's time for the "already passed today" test. A time equal to
        // the current minute counts as passed. Example: the user picks 07:30 while it is 09:00 →
        // overOneDay.
        boolean overOneDay = false;
        // 获取当前时间
        Calendar curCal = Calendar.getInstance();
        int curHour = curCal.get(Calendar.HOUR_OF_DAY);
        // 设置 的执行时间比 当前时间小, 需要算到 第二天
        if (hour + Globals.OFF_HOUR < curHour) {
            // 跨天了
            overOneDay = true;
        } else if (hour + Globals.OFF_HOUR == curHour) {
            int curMin = curCal.get(Calendar.MINUTE);
            // 设置的执行时间不晚于当前分钟, 算到第二天
            if (min + Globals.OFF_MINU <= curMin) {
                overOneDay = true;
            }
        }
        // 设置 时
        curCal.set(Calendar.HOUR_OF_DAY, hour);
        // 设置 分
        curCal.set(Calendar.MINUTE, min);
        // 设置 秒
        curCal.set(Calendar.SECOND, 0);
        // 如果需要算入第二天
        if (overOneDay) {
            // Relies on Calendar's default lenient mode to roll a month-end day into the next
            // month.
            curCal.set(Calendar.DATE, curCal.get(Calendar.DATE) + 1);
        }
        LogUtil.e(LogUtil.TIMER, "国际时间： " + SimpleDateFormat.format(curCal.getTime()));
        // 加上时区偏移(分钟)
        long curInMilli = curCal.getTimeInMillis() + (Globals.OFF_TIME * 60 * 1000);
        // The Calendar is then moved by Globals.OFF_TIME minutes, and the returned instant becomes
        // the base task and the template for each weekday copy.
        curCal.setTimeInMillis(curInMilli);
        LogUtil.e(LogUtil.TIMER, "北京时间： " + SimpleDateFormat.format(curCal.getTime()));
        return curCal;
    }

    /** 设置定时设置的基准时间
     * */
    @NotNull
    private Calendar getBaseExecDate(int hour, int min) {
        // Same "today or tomorrow" choice without any offset: a time not later than the current
        // minute is moved to the next day. Example: 10:15 requested at 10:15 gives tomorrow 10:15.
        boolean overOneDay = false;
        // 获取当前时间
        Calendar curCal = Calendar.getInstance();
        int curHour = curCal.get(Calendar.HOUR_OF_DAY);
        // 设置 的执行时间比 当前时间小, 需要算到 第二天
        if (hour < curHour) {
            // 跨天了
            overOneDay = true;
        } else if (hour == curHour) {
            int curMin = curCal.get(Calendar.MINUTE);
            // 设置的执行时间不晚于当前分钟
            if (min <= curMin) {
                overOneDay = true;
            }
        }
        // 设置 时
        curCal.set(Calendar.HOUR_OF_DAY, hour);
        // 设置 分
        curCal.set(Calendar.MINUTE, min);
        // 设置 秒
        curCal.set(Calendar.SECOND, 0);
        // 如果需要算入第二天
        if (overOneDay) {
            curCal.set(Calendar.DATE, curCal.get(Calendar.DATE) + 1);
        }
        return curCal;
    }

    /**
     * The one picker instance serves both sides; isEditTimeOn decides which fields its result
     * updates.
     */
    private void initPicker() {
        mTimePicker = new TimePicker.Builder(parent, 152, this)
                .setTimeMinuteOffset(1)     // 时间间隔
                .create();
    }

    /**
     * Expects all eight keys to be present with Boolean or Integer values, since they are unboxed
     * directly; when nothing is stored, the current fields and UI are left untouched.
     */
    private void LoadTimerInfo() {
        // 读取开关信息
        Map<String, Object> map = MySpUtil.getTaskTimerInfo(parent);
        // 如果从SP取值失败，则保持当前值
        if (map == null) {
            LogUtil.e(LogUtil.TIMER, "=== 定时加载失败，没有数据 === ");
            return;
        }

        // The switch states are applied to the UI without callbacks via setTimerInfo, so loading
        // never rebuilds or restarts tasks.
        boolean onSwitch = (Boolean) map.get(KEY_TIME_ON_SWITCH);
        boolean offSwitch = (Boolean) map.get(KEY_TIME_OFF_SWITCH);
        mTimeOnHour  = (Integer) map.get(KEY_TIME_ON_HOUR);
        mTimeOffHour = (Integer) map.get(KEY_TIME_OFF_HOUR);
        mTimeOnMin   = (Integer) map.get(KEY_TIME_ON_MIN);
        mTimeOffMin  = (Integer) map.get(KEY_TIME_OFF_MIN);
        TimerOnWeekState = (Integer) map.get(KEY_TIME_ON_STATE);
        TimerOffWeekState = (Integer) map.get(KEY_TIME_OFF_STATE);
        LogUtil.e(LogUtil.TIMER, "=== 加载定时开： Switch= " + onSwitch +
                ", Time= " + mTimeOnHour + ":" + mTimeOnMin + ", State= " + Integer.toBinaryString(TimerOnWeekState));
        LogUtil.e(LogUtil.TIMER, "=== 加载定时关： Switch= " + offSwitch +
                ", Time= " + mTimeOffHour + ":" + mTimeOffMin + ", State= " + Integer.toBinaryString(TimerOffWeekState));
        setTimerInfo(onSwitch, offSwitch);
    }

    // 获取定时的MD5值
    private String getTimerMd5() {
        // Reads the switches directly, so it needs initView to have run; the letter tags keep
        // values of different fields from concatenating into the same text.
        boolean onChecked = TimerOnEnable.isChecked();
        boolean offChecked = TimerOffEnable.isChecked();

        String str1 = "a:" + onChecked;
        String str2 = "c:" + mTimeOnHour;
        String str3 = "e:" + mTimeOnMin;
        String str4 = "i:" + TimerOnWeekState;

        String str5 = "b:" + offChecked;
        String str6 = "d:" + mTimeOffHour;
        String str7 = "f:" + mTimeOffMin;
        String str8 = "j:" + TimerOffWeekState;

        // 计算数据新的MD5
        String newMD5 = ConvertUtils.encodeMD5(str1 + str2 + str3 + str4 + str5 + str6 + str7 + str8);
        return newMD5;
    }

    // 保存定时相关数据
    private void SaveTimerData() {
        // Skips the write when nothing changed since the last save in this fragment instance;
        // loading does not update lastTimerMd5.
        String newMD5 = getTimerMd5();
        // 如果与上一次采集到的 旧数据的MD5值一样，就没必要去计算和保存了
        if (lastTimerMd5 != null && lastTimerMd5.equals(newMD5)) {
            return;
        }
        // The hash is recorded before writing, so a repeated call with the same settings returns
        // early.
        lastTimerMd5 = newMD5;

        Map<String, Object> map = new HashMap<>();

        // The null checks mean that, if the views are not bound, the switches are stored as off.
        boolean wComChecked = false;
        if (TimerOnEnable != null) {
            wComChecked = TimerOnEnable.isChecked();
        }
        boolean gPortChecked = false;
        if (TimerOffEnable != null) {
            gPortChecked = TimerOffEnable.isChecked();
        }
        map.put(KEY_TIME_ON_SWITCH,   wComChecked);
        map.put(KEY_TIME_OFF_SWITCH,  gPortChecked);
        map.put(KEY_TIME_ON_HOUR,     mTimeOnHour);
        map.put(KEY_TIME_OFF_HOUR,    mTimeOffHour);
        map.put(KEY_TIME_ON_MIN,      mTimeOnMin);
        map.put(KEY_TIME_OFF_MIN,     mTimeOffMin);
        map.put(KEY_TIME_ON_STATE,    TimerOnWeekState);
        map.put(KEY_TIME_OFF_STATE,   TimerOffWeekState);
        MySpUtil.SaveTaskTimerInfo(parent, map);
        LogUtil.e(LogUtil.TIME, "=== 定时信息已保存 === ");
    }

    /**
     * Saves on stop as well as on hide, so leaving the activity also persists edits.
     */
    @Override
    public void onStop() {
        super.onStop();
        SaveTimerData();
    }

    /**
     * Each row records its side and its current time before opening the picker, so onTimeSelect
     * can update the right fields and detect whether anything changed.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 定时开时间选择
            case R.id.bt_timer_on_time_item: {
                isEditTimeOn = true;
                isTimeOnChanged = false;
                mLastTimeOnHour = mTimeOnHour;
                mLastTimeOnMin = mTimeOnMin;
                ShowTimerTimeDialog();
            }
            break;
            // 定时关闭时间选择
            case R.id.bt_timer_off_time_item: {
                isEditTimeOn = false;
                isTimeOffChanged = false;
                mLastTimeOffHour = mTimeOffHour;
                mLastTimeOffMin = mTimeOffMin;
                ShowTimerTimeDialog();
            }
            break;
            default:
                break;
        }
    }

    private void ShowTimerTimeDialog() {
        // 获取当前时间
        Calendar cal = Calendar.getInstance();
        // 设置hour
        cal.set(Calendar.HOUR_OF_DAY, isEditTimeOn ? mTimeOnHour : mTimeOffHour);
        // 分钟加 1 作为选择器的初始值
        cal.set(Calendar.MINUTE, (isEditTimeOn ? mTimeOnMin : mTimeOffMin) + 1);
        // The minute + 1 relies on Calendar leniency: minute 59 becomes minute 0 of the next hour,
        // and hour 23 with minute 59 rolls over to the next day's 00:00.
        cal.set(Calendar.SECOND, 0);
        Date date = cal.getTime();
        LogUtil.e(LogUtil.TIMER, SimpleDateFormat.format(date));
        // 设置定时选择的 初始化 值
        mTimePicker.setSelectedDate(date.getTime());
        mTimePicker.show();
    }

    /**
     * Applies the picked time to the side chosen in onClick. If the switch for that side is on and
     * the time differs from when the picker opened, it reschedules through handleTimerEnable. It
     * always calls SaveTimerData, which writes only when the hash changed.
     */
    @Override
    public void onTimeSelect(TimePicker picker, Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // WeekIndex is only logged; the weekday rules come from the WeekPicker mask.
        int WeekIndex = cal.get(Calendar.DAY_OF_WEEK) - 1;
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);

        LogUtil.e(LogUtil.TIMER, "=== 设置时间： hour= " + hour + ", min= " + min + ", WeekIndex= " + WeekIndex);
        if (isEditTimeOn) {
            mTimeOnHour = hour;
            mTimeOnMin = min;
            TimeOnTime.setText(String.format(TimeFormatStr, mTimeOnHour, mTimeOnMin));
            // Either the hour or the minute differing marks a change, so picking the same time
            // again does not rebuild the tasks.
            if (mTimeOnHour != mLastTimeOnHour) {
                isTimeOnChanged = true;
            }
            if (mTimeOnMin != mLastTimeOnMin) {
                isTimeOnChanged = true;
            }
            // 用户更改了时间
            if (isTimeOnChanged) {
                // A disabled side keeps its new time only in the fields; its tasks are rebuilt
                // when the switch is next turned on.
                if (TimerOnEnable != null && TimerOnEnable.isChecked()) {
                    handleTimerEnable(true, true);
                }
            }
        } else {
            mTimeOffHour = hour;
            mTimeOffMin = min;
            TimeOffTime.setText(String.format(TimeFormatStr, mTimeOffHour, mTimeOffMin));
            if (mTimeOffHour != mLastTimeOffHour) {
                isTimeOffChanged = true;
            }
            if (mTimeOffMin != mLastTimeOffMin) {
                isTimeOffChanged = true;
            }
            // 用户更改了时间
            if (isTimeOffChanged) {
                if (TimerOffEnable != null && TimerOffEnable.isChecked()) {
                    handleTimerEnable(true, false);
                }
            }
        }
        SaveTimerData();
    }

    /**
     * Reacts only to a mask that actually differs; an enabled side is rescheduled with the new
     * weekdays, and a disabled side just stores the mask.
     */
    @Override
    public void onWeekStateChanged(WeekPicker picker, View clickView, int week) {
        if (picker == TimeOnWeekPicker && TimerOnWeekState != week) {
            TimerOnWeekState = week;
            Conversion.intToHexStr(TimerOnWeekState, 2);
            // handleTimerEnable runs 500 ms later and reads TimerOnWeekState then, so the mask
            // assigned above is the one it uses.
            if (TimerOnEnable != null && TimerOnEnable.isChecked()) {
                handleTimerEnable(true, true);
            }
        } else if (picker == TimeOffWeekPicker && TimerOffWeekState != week) {
            TimerOffWeekState = week;
            Conversion.intToHexStr(TimerOffWeekState, 2);
            if (TimerOffEnable != null && TimerOffEnable.isChecked()) {
                handleTimerEnable(true, false);
            }
        }
    }

    //////////////////////////////////// 当定时任务来临时的 UI反馈 ////////////////////////////////////

    /**
     * @param isOn 表示本次任务是 定时开 还是 定时关
     * @param execTimeInSeconds 定时任务的执行时间
     */
    @Override
    public void onTimerStart(boolean isOn, int execTimeInSeconds) {
        // Labels the running task with its formatted time and highlights the running side in
        // green, resetting the other side to white.
        if (isOn) {
            // 显示下一次任务的执行时间
            TimeOnExecTime.setText(": " +  mTimerOnTasks.get(execTimeInSeconds));
            TimeOnExecTime.setTextColor(Color.GREEN);
            TimeOffExecTime.setTextColor(Color.WHITE);
        } else {
            // 显示下一次任务的执行时间
            TimeOffExecTime.setText(": " +  mTimerOffTasks.get(execTimeInSeconds));
            TimeOnExecTime.setTextColor(Color.WHITE);
            TimeOffExecTime.setTextColor(Color.GREEN);
        }
    }

    /**
     * 定时任务结束时的反馈,用于令App与硬件同步开关显示
     * @param toTurnOn true表示开灯,false表示关灯
     */
    @Override
    public void onTimerFinish(final boolean toTurnOn, final int execTimeInSeconds) {
        // 在UI线程中同步开关状态
        parent.runOnUiThread(new Runnable() {
            // Posted to the UI thread because it touches views and the task tables, which are also
            // modified from UI callbacks.
            @Override
            public void run() {
                // 开关状态应与定时任务一致
                parent.setPowerOn(toTurnOn);
                ToastUtil.showToast(parent, "定时时间到：" + (toTurnOn ? "开灯" : "关灯"));
                // 定时任务执行结束,需要从任务列表中删除
                if (toTurnOn) {
                    // The finished key is removed, and the switch is unchecked without callback.
                    // StartTimerTask then checks it again only if that side still has a pending
                    // task, so a one-shot timer ends with its switch off.
                    mTimerOnTasks.remove(execTimeInSeconds);
                    TimeOnExecTime.setTextColor(Color.WHITE);
                    SetTimerEnableStateWithNoCallBack(true, false);
                } else {
                    mTimerOffTasks.remove(execTimeInSeconds);
                    TimeOffExecTime.setTextColor(Color.WHITE);
                    SetTimerEnableStateWithNoCallBack(false, false);
                }
                // Starts the next earliest task across both tables, so recurring weekday tasks run
                // one after another.
                StartTimerTask();
            }
        });
    }

    /**
     * 设置定时开关Switch的状态,并且不触发回调
     * @param isTimerOnBtn true:表示要设置"定时开"的开关
     * @param enable true:表示开启Switch, false:表示关闭按钮
     */
    private void SetTimerEnableStateWithNoCallBack(boolean isTimerOnBtn, boolean enable) {
        // Detaching the listener around setChecked prevents onCheckedChanged from calling
        // handleTimerEnable. Otherwise, restoring or updating the switch in code would rebuild and
        // restart the task tables.
        if (isTimerOnBtn) {
            TimerOnEnable.setOnCheckedChangeListener(null);
            TimerOnEnable.setChecked(enable);
            TimerOnEnable.setOnCheckedChangeListener(this);
        } else {
            TimerOffEnable.setOnCheckedChangeListener(null);
            TimerOffEnable.setChecked(enable);
            TimerOffEnable.setOnCheckedChangeListener(this);
        }
    }

}
