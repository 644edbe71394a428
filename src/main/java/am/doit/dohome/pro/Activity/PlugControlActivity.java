/*
 * Screen for switching one smart plug on and off, with a countdown to its next scheduled timer
 * action. onCreate looks up the device by the ID in the launching intent, registers for bus events
 * and builds the views. onStart then starts a one-second polling loop that mirrors the device's
 * power state, plus a three-second loop that asks the device up to three times for its timezone
 * and timers. The replies arrive through BaseBulbEvent, which starts the countdown or compares the
 * device timezone with the phone's and may prompt the user. onStop and onDestroy clear the flags
 * that every loop checks on each tick, so the loops end themselves.
 */
package am.doit.dohome.pro.Activity;

import am.doit.dohome.pro.Bean.TimerBean;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.Event.BaseEventModel;
import am.doit.dohome.pro.Event.BulbEvent;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MyDateUtils;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.TimezoneHelper;
import am.doit.dohome.pro.Utilities.ToastUtil;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.impl.ConfirmPopupView;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;

import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PlugControlActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    private TextView timerLabel;
    private TextView timerTick;
    private TextView stateLabel;
    private ImageView powerBtn;

    private RelativeLayout bg;
    private BaseDevice device;

    /**
     * Number of one-second polling ticks to skip before the polled device state may overwrite the
     * button. It is reset to 3 after each local switch or timer expiry so the optimistic UI state
     * is not immediately replaced by a stale reading.
     */
    private int delayRefresh = 3;
    /**
     * Time of the last accepted power switch, used by doPowerSwitch to drop switches less than 300
     * ms apart; starting at creation time also drops a tap in the first 300 ms.
     */
    private long LastCheckTime = System.currentTimeMillis();
    private boolean isCheckTime = false;
    private boolean isPowerOn = false;
    private View mMaskView;
    /**
     * Momentary (inching) mode, read per device from preferences in onStart; it changes how
     * onTouch drives the switch and makes the state label show the mode instead of on/off.
     */
    private boolean mInching;

    /**
     * True between onStart and onStop; every posted runnable and the event handler return early
     * when it is false.
     */
    private boolean isActive = false;
    /**
     * Remaining timer and timezone request attempts; onStart resets them to 3, each retry tick
     * decrements them, and a matching event reply or onStop sets them to 0 to stop retries.
     */
    private int timerRequestNum = 3;
    private int timerzoneRequestNum = 3;
    private boolean isTimezoneOk = false;
    /**
     * Cleared in onCreate when the phone timezone is unknown (-1), which disables the countdown
     * and both mismatch prompts.
     */
    private boolean IsCountdownTurnOn = true;
    private boolean IgnoreCheckTime = false;
    private boolean IgnoreCheckTimezone = false;

    private long countdown = 0;
    private String latestDevTime = null;
    private TimerBean latestTimer;
    private boolean TimerRunning = false;
    private boolean RefreshTimerRunning = false;
    /**
     * Device timezone as two ints in the same layout as Globals.LocTimeZone, filled from a bus
     * event or, after the last request times out, from the value saved in preferences.
     */
    private int[] mDevTimezone = new int[2];


    private static final int REQUEST_CODE_SET_SYS_TIME = 222;
    private static final int REQUEST_CODE_SET_TIMEZONE = 111;


    /**
     * Polls device.isTurnedOn() once a second and redraws the button, after first spending
     * delayRefresh ticks idle; the RefreshTimerRunning guard stops a second loop from being
     * started while one is flagged as running.
     */
    public void startTimerRefresh() {
        if (RefreshTimerRunning)
            return;
        RefreshTimerRunning = true;
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isActive)
                    return;
                if (!RefreshTimerRunning)
                    return;
                if (delayRefresh > 0) {
                    delayRefresh--;
                } else {
                    isPowerOn = device.isTurnedOn();
                    SetPowerChecked(isPowerOn);
                }
                // Re-posts the same runnable, so the loop lives until isActive or
                // RefreshTimerRunning is cleared.
                handler.postDelayed(this, MAX_SEC);
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_plug_control);

        //获取主页面传过来的设备对象
        boolean success = loadDevice();
        // Without a device nothing is registered or initialised; loadDevice has already scheduled
        // finish, and onStart's null checks skip all view work.
        if (success) {
            BulbEvent.register(this);
            //初始化界面控件
            initViews();
            MyDateUtils.GetTimeOffset(this, device);

            LogUtil.e(LogUtil.TIMER, "1,【获取到 本地时区】=  " + Globals.LocTimeZone[0]);
            // A phone timezone of -1 means it could not be determined, so countdown display and
            // both timezone and time checks are switched off for this screen.
            if (Globals.LocTimeZone[0] == -1) {
                IsCountdownTurnOn  = false;
                IgnoreCheckTime  = true;
                IgnoreCheckTimezone  = true;
            }

        }
    }


    /**
     * 传过来的设备对象
     */
    private boolean loadDevice() {
        // Resolves the device from the "devId" string in the "bundle" extra via DeviceManager; on
        // failure it shows a load error and finishes the activity two seconds later, returning
        // false.
        boolean hasDevice = false;
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("bundle");
        String devId = bundle.getString("devId");
        if (devId != null) {
            device = DeviceManager.shareInstance().getDeviceById(devId);
            if (device != null) {
                hasDevice = true;
                LogUtil.e(LogUtil.DEVICE_ID, "当前设备Id = " + device.getDevice_id() + (device.getLocal() ? ", 局域网设备" : ",  远程设备"));
            }
        }
        if (!hasDevice) {
            Toast.makeText(PlugControlActivity.this, getString(R.string.load_error), Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, MAX_SEC * 2);
        }
        return hasDevice;
    }

    /**
     * 初始化 控件
     */
    private void initViews() {
        initTopbar(false);

        mMaskView = findViewById(R.id.mask_off_line_root);
        mMaskView.setOnClickListener(this);

        bg = (RelativeLayout) findViewById(R.id.plug_state_bg);
        findViewById(R.id.plug_shortcut_timer).setOnClickListener(this);
        findViewById(R.id.plug_shortcut_delayer).setOnClickListener(this);
        timerLabel = (TextView)  findViewById(R.id.plug_latest_timer);
        timerTick = (TextView)  findViewById(R.id.plug_timer_tick);
        stateLabel = (TextView)  findViewById(R.id.plug_state_label);
        powerBtn = (ImageView) findViewById(R.id.plug_view_power_btn);
        powerBtn.setOnTouchListener(this);

        // Shows the last power state saved by doPowerSwitch under this device's key, so the button
        // is correct before the first poll or device reply.
        isPowerOn = MySpUtil.getBoolean(this, "StateOn", device.getDevice_id() + "__PowerOnTemp", false);
        if (isPowerOn) {
            SetPowerChecked(true);
        } else {
            SetPowerChecked(false);
        }
    }

    /**
     * 设置 TopBar
     */
    private void initTopbar(boolean dark) {
        // Styles the shared top bar; the title gets the local/remote label appended only in debug
        // builds, and taps on the bar itself feed the triple-tap detector.
        findViewById(R.id.topbar_root).setBackgroundColor(Color.TRANSPARENT);
        findViewById(R.id.topbar_root).setOnClickListener(this);

        TextView topbarTitle = findViewById(R.id.topbar_title);
        topbarTitle.setText(device.getDevice_name() + (Globals.DEBUG ? device.getLocalStr(this, true) : ""));
        findViewById(R.id.topbar_decoration).setVisibility(View.GONE);

        ImageView imgBack = (ImageView) findViewById(R.id.topbar_left);
        imgBack.setOnClickListener(this);

        ImageView topbaretting = (ImageView) findViewById(R.id.topbar_right);
        topbaretting.setImageResource(dark ? R.drawable.topbar_more_black : R.drawable.topbar_more_white);
        topbaretting.setOnClickListener(this);

        findViewById(R.id.topbar_root).setOnClickListener(this);
    }


    /**
     * 设置按钮背景
     */
    private void SetPowerChecked(boolean isChecked) {
        // The label shows the inching-mode text instead of on/off while mInching is set, but the
        // button image still follows isChecked.
        powerBtn.setBackgroundResource(isChecked ? R.drawable.ui4_plug_on : R.drawable.ui4_plug_off);
        if (mInching) {
            stateLabel.setText(getString(R.string.plug_mode_inching));
        } else {
            stateLabel.setText(getString(R.string.current_state) + " " + getString(isChecked ? R.string.on : R.string.off));
        }
    }


    @Override
    public void onBackPressed() {
        if (!goBack()) {
            super.onBackPressed();
        }
    }

    /**
     * Dismisses whichever confirm dialog is open and reports that the timer setup failed; returns
     * true when a dialog consumed the back action, so callers only leave the screen when it
     * returns false.
     */
    private boolean goBack() {
        if (mTimeZoneSetPopupView != null) {
            mTimeZoneSetPopupView.dismiss();
            mTimeZoneSetPopupView = null;
            ToastUtil.showToast(this, getString(R.string.set_failed_for_timer));
            return true;
        } else if (mTimeSetPopupView != null) {
            mTimeSetPopupView.dismiss();
            mTimeSetPopupView = null;
            ToastUtil.showToast(this, getString(R.string.set_failed_for_timer));
            return true;
        }
        return false;
    }

    /**
     * Durations in milliseconds, built from a one-second base.
     */
    private static final long MAX_SEC = 1000 ;
    private static final long MAX_MIN = 60 * MAX_SEC;
    private static final long MAX_HOUR = 60 * MAX_MIN;
    private static final long MAX_DAY = 24 * MAX_HOUR;
    private static final long MAX_MONTH = 31 * MAX_DAY;
    private static final int DELAY_TIME = 3;
    /**
     * Uptimes of the last three top-bar taps, oldest first.
     */
    long[] mHits = new long[DELAY_TIME];
    private boolean addTraceId = false;

    /**
     * Shifts the tap history left and appends the current uptime; if the oldest of the three is
     * within 500 ms of now, trace logging for this device is toggled. Example: taps at 1000, 1200
     * and 1400 ms give 1000 >= 1400 - 500, so it toggles. The array is then replaced with zeros so
     * the next toggle needs three fresh taps.
     */
    private void doMultiClickTask() {
        System.arraycopy(mHits, 1, mHits, 0, mHits.length-1);
        mHits[mHits.length-1] = SystemClock.uptimeMillis();
        if (mHits[0] >= (SystemClock.uptimeMillis()-500)) {
            // 在500ms内点击3次
            addTraceId ^= true;
            LogUtil.TraceDevID = addTraceId ? this.device.getSimpleDevice_id() : "";
            ToastUtil.showToast(this, addTraceId ? "设置跟踪设备:" + LogUtil.TraceDevID : "清除跟踪设备");
            mHits = null;
            mHits = new long[DELAY_TIME];
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.topbar_left:
                if (!goBack()) {
                    finish();
                }
                break;
            case R.id.topbar_root:
                doMultiClickTask();
                break;

            case R.id.topbar_right:
                // 跳转到 设置界面
                Intent intent = new Intent(this, DevInfoActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("devId", device.getDeviceInfo().getDeviceId());
                //向详情传值，跳转
                intent.putExtra("bundle", bundle);
                startActivity(intent);
                break;

            // Both shortcuts open TimerActivity, differing only in the tab index passed as
            // "firstTab".
            case R.id.plug_shortcut_timer: // 定时
                goTimerActivity(1);
                break;

            case R.id.plug_shortcut_delayer: // 倒计时
                goTimerActivity(0);
                break;

            case R.id.mask_off_line_root:
                ToastUtil.showToast(this, R.string.offline);
                break;
        }
    }

    public void goTimerActivity(int firstTab) {
        Intent intent = new Intent(this, TimerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("devId", device.getDevice_id());
        bundle.putInt("firstTab", firstTab);
        intent.putExtra("bundle", bundle);
        startActivity(intent);
    }

    /**
     * Flips isPowerOn, sends the matching on/off command, saves the state under the device key
     * read by initViews and broadcasts it as a real-time event. delayRefresh is reset so polling
     * does not undo the change for three seconds. Calls within 300 ms of the last accepted one are
     * dropped.
     */
    private void doPowerSwitch() {
        if (System.currentTimeMillis() - LastCheckTime < 300)
            return;
        isPowerOn = !isPowerOn;
        delayRefresh = 3;

        SetPowerChecked(isPowerOn);
        if (isPowerOn) {
            device.turnOn();
        } else {
            device.turnOff();
        }
        MySpUtil.putBoolean(this,
                "StateOn",
                device.getDevice_id() + "__PowerOnTemp",
                isPowerOn);
        BulbEvent.sendRealTimeEvent(device.getDevice_id(), isPowerOn);
        LastCheckTime = System.currentTimeMillis();
    }


    /**
     * Sends one timer request while attempts remain. The post-decrement test logs a timeout on the
     * call where the count was 1, so starting from 3 there are requests at 0, 3 and 6 seconds, and
     * the timeout is logged right after the third.
     */
    private void TryToSyncTimer() {
        if (device != null) {
            if (timerRequestNum > 0) {
                device.keepGettingTimers();
                LogUtil.e(LogUtil.TIMER, "===== 第 " + (4-timerRequestNum) + "次 获取定时器。。。");
            }
        }
        if (1 == timerRequestNum--) {
            LogUtil.e(LogUtil.TIMER, "获取定时器 超时无响应");
        }
    }

    /**
     * Same retry scheme as TryToSyncTimer but skipped once the timezone is confirmed; on the last
     * attempt it also falls back to the timezone saved for this device, so later checks compare
     * against something other than the initial zeros.
     */
    private void TryToSyncTimezone() {
        if (isTimezoneOk)
            return;
        if (device != null) {
            if (timerzoneRequestNum > 0) {
                LogUtil.e(LogUtil.TIMER, "===== 第 " + (4 - timerzoneRequestNum) + "次 获取时区。。。");
                device.keepGettingExtInfo();
            }
        }
        if (1 == timerzoneRequestNum--) {
            LogUtil.e(LogUtil.TIMER, "获取时区 超时无响应, 使用上次保存的时区");
            int[] tz = MySpUtil.GetDevTimezone(this, device.getDevice_id());
            mDevTimezone[0] = tz[0];
            mDevTimezone[1] = tz[1];
        }
    }

    /**
     * 生命周期 启动
     */
    @Override
    protected void onStart() {
        super.onStart();
        LogUtil.e(LogUtil.TIMER, "PlugControlActivity: onStart()");
        isActive = true;

        //如设备不在线刷新UI为离线
        if ((null != device) && device.isOnline()) {
            mMaskView.setVisibility(View.GONE);
            // Inching mode skips polling and the timer/timezone requests altogether and just shows
            // the off image with the inching label.
            mInching = MySpUtil.getBoolean(
                    PlugControlActivity.this,
                    device.getDevice_id() + "__Key_Inching",
                    false);
            if (mInching) {
                SetPowerChecked(false);
            }else {
                // Cleared first so the guard in startTimerRefresh lets a new loop start after a
                // previous onStop.
                RefreshTimerRunning = false;
                startTimerRefresh();

                //设备 连接上 后请求设备 时区、定时 信息
                timerzoneRequestNum = 3;
                timerRequestNum = 3;
                latestDevTime = null;
                isTimezoneOk = false;
                // Retry loop: it runs immediately, then every three seconds while either request
                // count is still positive, and it ends once both replies have arrived (each sets
                // its count to 0) or the attempts run out.
                final Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isActive)
                            return;
                        TryToSyncTimezone();
                        TryToSyncTimer();

                        if ((timerzoneRequestNum) > 0 || (timerRequestNum > 0)) {
                            handler.postDelayed(this, MAX_SEC * 3);
                        }
                    }
                });
            }
        } else if (null != device) {
            // Offline device: shows the off state with an empty label and the mask view, whose
            // click only shows an offline toast.
            SetPowerChecked(false);
            stateLabel.setText("");
            mMaskView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.e(LogUtil.TIMER, "PlugControlActivity: onStop()");
        // Clearing these flags and counts makes each posted runnable stop on its next run instead
        // of being removed from its Handler.
        isActive = false;
        TimerRunning = false;
        RefreshTimerRunning = false;
        timerRequestNum = 0;
        timerzoneRequestNum = 0;
    }

    @Override
    protected void onDestroy() {
        LogUtil.e(LogUtil.TIMER, "PlugControlActivity: onDestroy()");
        super.onDestroy();
        isActive = false;
        TimerRunning = false;
        RefreshTimerRunning = false;
        timerRequestNum = 0;
        timerzoneRequestNum = 0;

        if (mTimeZoneSetPopupView != null) {
            mTimeZoneSetPopupView.dismiss();
            mTimeZoneSetPopupView = null;
        } else if (mTimeSetPopupView != null) {
            mTimeSetPopupView.dismiss();
            mTimeSetPopupView = null;
        }

        // Paired with the registration in onCreate, which only happens when a device was loaded.
        BulbEvent.unregister(this);


    }

    /**
     * eventbus 回调
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void BaseBulbEvent(BaseEventModel eventModel) {
        // Runs on the main thread; events arriving while the screen is stopped are ignored, and
        // onStart requests fresh data anyway.
        if (!isActive)
            return;
        int code = eventModel.getCode();
        switch (code) {
            case 1048596: {
                LogUtil.e(LogUtil.TIMER, "【PlugControlActivity: BaseBulbEvent】：Update Timer ===");
                // A timer reply ends timer retries, then takes the device's latest countdown and
                // timer; a positive countdown shows the tick label and starts the per-second
                // countdown, otherwise the label is hidden.
                timerRequestNum = 0;
                countdown = device.getLatestCountDown();
                latestTimer = device.getLatestTimer();
                LogUtil.e(LogUtil.TIMER, "计算 直接获取倒计时：" + countdown);
                LogUtil.e(LogUtil.TIMER, "倒计时= " + MyDateUtils.formatDateTimeStr(this, countdown) + "， 时差= " + MyDateUtils.formatDateTimeStr(this, Globals.TIME_OFFSET_TO_DEV_STANDARD_TIME));
                if (countdown > 0) {
                    timerTick.setVisibility(View.VISIBLE);
                    startCountDownTask();
                } else {
                    LogUtil.e(LogUtil.TIMER, "==================timer Invalid======================");
                    timerTick.setVisibility(View.GONE);
                }
                break;
            }

            case 1048594: {
                // The payload maps device IDs to a two-element timezone pair; only an entry for
                // this device is used, saved to preferences, and it stops timezone retries before
                // the check.
                HashMap<String, Integer[]> map = (HashMap) eventModel.getData();
                if (map != null && map.containsKey(device.getDevice_id())) {
                    Integer[] timezoneInfo = map.get(device.getDevice_id());
                    mDevTimezone[0] = timezoneInfo[0];
                    mDevTimezone[1] = timezoneInfo[1];
                    MySpUtil.SaveDevTimezone(this, device.getDevice_id(), mDevTimezone[0], mDevTimezone[1]);
                    LogUtil.e(LogUtil.TIMER, "2,【获取到 设备时区】=  " + mDevTimezone[0] + "----" + mDevTimezone[1]);
                    timerzoneRequestNum = 0;
                    CheckTimezoneFirst();
                }
                break;
            }

            default:
                break;

        }
    }


    /**
     * Shows a one-second countdown to latestTimer's action, which is "off" for timer types 0 and 4
     * and "on" otherwise. Only one loop runs at a time because of TimerRunning. countdown is in
     * milliseconds, since one MAX_SEC is removed per one-second tick: 2500 shows 2500, 1500 and
     * 500, then reaches -500 and ends.
     */
    public void startCountDownTask() {
        if (!IsCountdownTurnOn)
            return;
        if (latestTimer == null)
            return;
        if (TimerRunning) {
            return;
        }
        TimerRunning = true;
        final boolean powerOff = latestTimer.getType() == 0 || latestTimer.getType() == 4;
        final String action = getString(powerOff ? R.string.off : R.string.on);
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!IsCountdownTurnOn) {
                    LogUtil.e(LogUtil.TIMER, "==================  参数错误 停止倒计时  ====================== ");
                    TimerRunning = false;
                    timerTick.setVisibility(View.GONE);
                    return;
                }
                String cd = MyDateUtils.getCountDownString(PlugControlActivity.this, countdown);
                timerTick.setText(getString(R.string.count_down) + " " + cd + ", " + action);
                LogUtil.e(LogUtil.TIMER, "倒计时: " + cd + ", " + action);
                countdown -= MAX_SEC;
                // On expiry the button is set to the timer's action without waiting for the
                // device, polling is held off three ticks, the device is told the timer fired and
                // timers are requested again, whose reply may start the next countdown.
                if (countdown <= 0) {
                    LogUtil.e(LogUtil.TIMER, "==================  end timer  ====================== " + powerOff);
                    delayRefresh = 3;
                    isPowerOn = !powerOff;
                    SetPowerChecked(isPowerOn);
                    timerTick.setVisibility(View.GONE);
                    TimerRunning = false;
                    device.TimerTimeOut(PlugControlActivity.this, latestTimer);
                    if (device != null) {
                        device.keepGettingTimers();
                        LogUtil.e(LogUtil.TIMER, "重新获取定时器");
                    }
                }
                if (TimerRunning) {
                    handler.postDelayed(this, MAX_SEC);
                }
            }
        });
    }

    /**
     * Compares only the first timezone element with the phone's; on a match it marks the timezone
     * as correct and then checks the device clock within 60 s, prompting only once the device time
     * has been received.
     */
    private void CheckTimerRunTime(int devTimezone) {
        if (!IsCountdownTurnOn)
            return;
        LogUtil.e(LogUtil.TIMER, "手机时区：" + Globals.LocTimeZone[0] + "，设备时区: " + devTimezone);
        if (devTimezone != Globals.LocTimeZone[0]) {
            LogUtil.e(LogUtil.TIMER, "3,【首先检查到 设备时区 错误】前往时区设置--> 必须调整到：" + Globals.LocTimeZone[0]);
            if (!IgnoreCheckTimezone) {
                showSetTimezoneDialog(TimezoneHelper.getGMTStr(Globals.LocTimeZone[0], Globals.LocTimeZone[1]));
            } else {
                LogUtil.e(LogUtil.TIMER, "3,【忽略-->时区错误提示】");
            }
        } else {
            isTimezoneOk = true;
            LogUtil.e(LogUtil.TIMER, "3,【设备时区 正确】进入下一步===>【时间检测】");
            if (!device.isMatchSyncTime(this, 60)) {
                if (latestDevTime != null) {
                    LogUtil.e(LogUtil.TIMER,
                            "4,【设备时区正确 --> 手机时间不匹配】前往系统设置--> 自动获取时间");
                    if (!IgnoreCheckTime) {
                        showSetMobileTimeDialog(device.getDeviceTime());
                    } else {
                        LogUtil.e(LogUtil.TIMER, "4,【忽略-->时间错误提示】");
                    }
                } else {
                    LogUtil.e(LogUtil.TIMER, "4,【等待获取 设备时间】。。。。");
                }
            } else {
                LogUtil.e(LogUtil.TIMER, "4,【时间检测 正确】====》【定时环境 检测完毕】=====================================");
            }
        }
    }


    /**
     * Requires both timezone elements to equal the phone's. A mismatch either opens the timezone
     * dialog or, when prompts are ignored, counts as correct.
     */
    public void CheckTimezoneFirst() {
        LogUtil.e(LogUtil.TIMER, "本地时区：" + Globals.LocTimeZone[0] + ":" + Globals.LocTimeZone[1] + "，设备时区: " + mDevTimezone[0] + ":" + mDevTimezone[1]);
        if (mDevTimezone[0] != Globals.LocTimeZone[0] || mDevTimezone[1] != Globals.LocTimeZone[1]) {
            if (IgnoreCheckTimezone) {
                LogUtil.e(LogUtil.TIMER, "3,【忽略-->时区错误提示】");
                isTimezoneOk = true;
            } else {
                LogUtil.e(LogUtil.TIMER, "3,【首先检查到 设备时区 错误】前往时区设置--> 必须调整到：" + Globals.LocTimeZone[0]);
                showSetTimezoneDialog(TimezoneHelper.getGMTStr(Globals.LocTimeZone[0], Globals.LocTimeZone[1]));
            }
        } else {
            isTimezoneOk = true;
            LogUtil.e(LogUtil.TIMER, "3,【时区检测 正确】");
        }
    }

    /**
     * Checks the device clock against the phone within 60 s and opens the time dialog on a
     * mismatch unless time prompts are ignored.
     */
    public void CheckMobileTime() {
        if (device.isMatchSyncTime(this, 60)) {
            LogUtil.e(LogUtil.TIMER, "4,【时间检测 正确】====》【定时环境 检测完毕】=====================================");
        } else {
            if (IgnoreCheckTime) {
                LogUtil.e(LogUtil.TIMER, "4,【忽略-->时间错误提示】");
                LogUtil.e(LogUtil.TIMER, "4,【时间检测 正确】====》【定时环境 检测完毕】=====================================");
            } else {
                LogUtil.e(LogUtil.TIMER, "4,【设备时区正确 --> 手机时间不匹配】前往系统设置--> 自动获取时间");
                showSetMobileTimeDialog(device.getDeviceTime());
            }
        }
    }



    private ConfirmPopupView mTimeZoneSetPopupView;
    /**
     * Opens at most one dialog at a time, and touching outside cannot dismiss it. Confirming opens
     * TimerActivity on tab 2 for a result, while cancelling suppresses further timezone prompts
     * for this screen instance.
     */
    public void showSetTimezoneDialog(String timezonGMT) {
        if (mTimeZoneSetPopupView != null && mTimeZoneSetPopupView.isShow()) return;
        mTimeZoneSetPopupView = new XPopup.Builder(this)
                .dismissOnTouchOutside(false)
                .asConfirm(getString(R.string.timezone_mismatch),
                        getString(R.string.tips_go_to_asyn_local_timezone),
                        new OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                Intent intent = new Intent(PlugControlActivity.this, TimerActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("devId", device.getDevice_id());
                                bundle.putInt("firstTab", 2);
                                intent.putExtra("bundle", bundle);
                                startActivityForResult(intent, REQUEST_CODE_SET_TIMEZONE);
                            }
                        },
                        new OnCancelListener() {
                            @Override
                            public void onCancel() {
                                IgnoreCheckTimezone = true;
                                ToastUtil.showToast(PlugControlActivity.this, R.string.set_failed_for_timer);
                            }
                        });
        mTimeZoneSetPopupView.bindLayout(R.layout.my_xpopup_confirm)
                .show();
    }


    private ConfirmPopupView mTimeSetPopupView;
    /**
     * Does nothing unless isCheckTime is set. Confirming opens the system date settings for a
     * result, while cancelling suppresses further time prompts for this screen instance.
     */
    public void showSetMobileTimeDialog(String deviceTime) {
        if (!isCheckTime) return;
        if (mTimeSetPopupView != null && mTimeSetPopupView.isShow()) return;
        String timeTitle = getString(R.string.dev_time);
        String timeMsg = " \n" + deviceTime + ",\n";
        String suggest = getString(R.string.goto_set_time) + " \n" + getString(R.string.set_time_tips);
        mTimeSetPopupView = new XPopup.Builder(this)
                .dismissOnTouchOutside(false)
                .asConfirm(getString(R.string.time_mismatch),
                        (timeTitle + timeMsg + suggest),
                        new OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                Intent intent = new Intent("android.settings.DATE_SETTINGS");
                                startActivityForResult(intent, REQUEST_CODE_SET_SYS_TIME);
                            }
                        },
                        new OnCancelListener() {
                            @Override
                            public void onCancel() {
                                IgnoreCheckTime = true;
                                ToastUtil.showToast(PlugControlActivity.this, R.string.set_failed_for_timer);
                            }
                        });
        mTimeSetPopupView.bindLayout(R.layout.my_xpopup_confirm)
                .show();
    }


    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Normal mode switches once on finger up. In inching mode, down forces isPowerOn false so
        // doPowerSwitch turns the plug on, and up forces it true so the plug turns off again. The
        // result is on only while the button is held.
        switch (motionEvent.getAction()){
            case MotionEvent.ACTION_DOWN:
                if (mInching){
                    isPowerOn = false;
                    doPowerSwitch();
                    // Zeroing the timestamp after the down switch keeps the 300 ms throttle from
                    // dropping the release: a release 50 ms later still gives now - 0 >= 300.
                    LastCheckTime = 0;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mInching){
                    isPowerOn = true;
                }
                doPowerSwitch();
                break;
        }
        // Consuming every event keeps the button from also receiving click handling.
        return true;
    }
}
