package am.doit.dohome.pro.Activity;

import am.doit.dohome.pro.Adapter.TimerAdapter;
import am.doit.dohome.pro.Bean.TimerBean;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.Event.BaseEventModel;
import am.doit.dohome.pro.Event.BulbEvent;
import am.doit.dohome.pro.Fragment.DelayerFragment;
import am.doit.dohome.pro.Fragment.DeviceFragment;
import am.doit.dohome.pro.Fragment.TimeZoneFragment;
import am.doit.dohome.pro.Fragment.TimerFragment;
import am.doit.dohome.pro.Interface.PickerViewListener;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.TimeOutHandler;
import am.doit.dohome.pro.Utilities.TimezoneHelper;
import am.doit.dohome.pro.Utilities.ToastUtil;
import am.doit.dohome.pro.Utilities.Utils;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Timers of one device in three tabs: 0 countdown (DelayerFragment), 1 timers (TimerFragment) and
 * 2 time zone (TimeZoneFragment). Callers pass a "bundle" extra holding "devId" and "firstTab".
 * The fragments reach the device and this screen through getActivity(); the device's replies
 * arrive as BulbEvent codes and are handed on to them.
 */
public class TimerActivity extends BaseFragmentActivity implements View.OnClickListener,
        TimerAdapter.TimerOperator, TimerFragment.ITimerSetEvent, PickerViewListener {

    /**
     * Tab indexes are positions in both mFragments and mTabs, so all three must keep the same
     * order.
     */
    private static final int TAB_DELAYER = 0;
    private static final int TAB_TIMER = 1;
    private static final int TAB_TIMEZONE = 2;

    private BaseDevice device;
    private String mDevVer;
    // A tank's cmd 4 reply sets its version without event 1048595, so the wait also ends once the
    // device's own version is known.
    private final Handler mVersionWait = new Handler();
    /**
     * Re-posts itself every second while the version is "Unknown". Once it is known, the heartbeat
     * switches to cmd 21. onStop removes it.
     */
    private final Runnable mVersionCheck = new Runnable() {
        @Override
        public void run() {
            if ("Unknown".equals(device.getDevVersion())) {
                mVersionWait.postDelayed(this, 1000);
                return;
            }
            mDevVer = device.getDevVersion();
            DeviceFragment.setWhatInfoToGet(DeviceFragment.DEV_GET_TIMERS);
        }
    };
    private Fragment[] mFragments;
    private TextView[] mTabs;
    private View mTabBar;
    private DelayerFragment mDelayerFragment;
    private TimerFragment mTimerFragment;
    private TimeZoneFragment mTimeZoneFragment;
    /**
     * -1 means no tab is shown yet, so showTab accepts any index.
     */
    private int mCurTab = -1;
    /**
     * Events are dropped unless this is true, which is only between onStart and onStop.
     */
    private boolean isActive = false;
    private boolean isTimerRemoving = false;
    private boolean isTimerSetShow = false;

    @Override
    public BaseDevice getDevice() {
        return device;
    }

    public String getDevVer() {
        return mDevVer;
    }

    public boolean isTimerRemoving() {
        return isTimerRemoving;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer);

        Bundle bundle = getIntent().getBundleExtra("bundle");
        if (bundle != null) {
            device = DeviceManager.shareInstance().getDeviceById(bundle.getString("devId"));
        }
        // With no device the screen closes before any view is set up.
        if (device == null) {
            Toast.makeText(this, getString(R.string.load_error), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // This may be "Unknown"; onStart then asks the device for its version before asking for
        // timers.
        mDevVer = device.getDevVersion();

        initTopbar();
        mTabBar = findViewById(R.id.timer_tab_bar);
        mTabs = new TextView[]{findViewById(R.id.timer_tab_delayer), findViewById(R.id.timer_tab_timer), findViewById(R.id.timer_tab_timezone)};
        for (TextView tab : mTabs) {
            tab.setOnClickListener(this);
        }

        mDelayerFragment = new DelayerFragment(this);
        mTimerFragment = new TimerFragment(this);
        mTimeZoneFragment = new TimeZoneFragment();
        mFragments = new Fragment[]{mDelayerFragment, mTimerFragment, mTimeZoneFragment};

        // bundle cannot be null here, because a null bundle leaves device null and returns above.
        // An out-of-range tab, such as 5, falls back to the timer tab, 1.
        int firstTab = bundle.getInt("firstTab", TAB_TIMER);
        if (firstTab < TAB_DELAYER || firstTab > TAB_TIMEZONE) {
            firstTab = TAB_TIMER;
        }
        mCurTab = firstTab;
        AddFirstFragmentNow(savedInstanceState, mFragments[firstTab]);
        refreshTabs();

        // Registered for the whole life of the activity, but BaseBulbEvent acts only while the
        // screen is started.
        BulbEvent.register(this);
    }

    private void initTopbar() {
        TextView title = findViewById(R.id.topbar_title);
        title.setText(device.getDevice_name());
        findViewById(R.id.topbar_left).setOnClickListener(this);
        findViewById(R.id.topbar_right).setVisibility(View.GONE);
    }

    /**
     * Shows the tab, adding its fragment on first use; the tab in front is only hidden, so each
     * fragment keeps its state.
     */
    public void showTab(int index) {
        // Tapping the current tab does nothing, and an open timer form stays open.
        if (index == mCurTab) return;
        // A half-filled timer form belongs to the timer tab and is closed when leaving it.
        hideTimerSetPopupView();
        mCurTab = index;
        ShowFragmentNow(mFragments[index]);
        refreshTabs();
    }

    private void refreshTabs() {
        for (int i = 0; i < mTabs.length; i++) {
            mTabs[i].setTextColor(getResources().getColor(i == mCurTab ? R.color.myNaviColor : R.color.myGrayDark));
        }
    }

    @Override
    public boolean saveLastFragTag(String lastTag) {
        // The caller chooses the first tab, so nothing is remembered between visits.
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        isActive = true;
        // While this screen is in front the device list's heartbeat asks with cmd 4 until the
        // firmware version is known (cmd 21 replies on the LAN don't carry it), then with cmd 21,
        // which answers with the device's time zone and timers.
        DeviceFragment.setWhatInfoToGet("Unknown".equals(mDevVer) ? DeviceFragment.DEV_EXT_INFO : DeviceFragment.DEV_GET_TIMERS);
        // The version wait starts only when the version is missing. A version that arrives by
        // event 1048595 does not stop the polling; the next check simply finds the version set.
        if ("Unknown".equals(mDevVer)) mVersionWait.postDelayed(mVersionCheck, 1000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActive = false;
        mVersionWait.removeCallbacks(mVersionCheck);
        // Once the screen is no longer in front, the heartbeat goes back to plain base info.
        DeviceFragment.setWhatInfoToGet(DeviceFragment.DEV_BASE_INFO);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A removal still waiting when the screen is destroyed has its progress dialog closed
        // right away.
        TimeOutHandler.dismissProgressImmediately(false);
        BulbEvent.unregister(this);
    }

    @Override
    public void onBackPressed() {
        // The first back press closes an open timer form. The next one leaves the screen.
        if (isTimerSetShow) {
            hideTimerSetPopupView();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.topbar_left:
                onBackPressed();
                break;
            case R.id.timer_tab_delayer:
                showTab(TAB_DELAYER);
                break;
            case R.id.timer_tab_timer:
                showTab(TAB_TIMER);
                break;
            case R.id.timer_tab_timezone:
                showTab(TAB_TIMEZONE);
                break;
        }
    }

    /**
     * The timer form fills the timer tab, so the tab bar steps aside while it is open.
     */
    public void showTimerSetPopupView() {
        isTimerSetShow = true;
        mTabBar.setVisibility(View.GONE);
    }

    public void hideTimerSetPopupView() {
        if (!isTimerSetShow) return;
        isTimerSetShow = false;
        mTabBar.setVisibility(View.VISIBLE);
        mTimerFragment.hideTimerSetPopupView();
    }

    // ------------------------------ 定时器 ------------------------------

    /**
     * A time picked on the phone becomes the same moment written in the device's time zone, the
     * zone getTimerTimeAfter counts in.
     */
    private Date toDeviceDate(long phoneTime) {
        // Example: an offset of 3,600,000 ms turns a picked 08:00 into 09:00. A current offset of
        // -1 falls back to the last known offset.
        int[] currTimezone = TimezoneHelper.getTimezone(new Date());
        long offset = device.getCurOffsetToBaseTimezone(currTimezone[0], currTimezone[1]);
        if (offset == -1) {
            offset = device.getLastOffsetToBaseTimezone(currTimezone[0], currTimezone[1]);
        }
        return new Date(phoneTime + offset);
    }

    @Override
    public void AddTimer(TimerBean oldTime, int type, boolean isEveryDay, Date newTime) {
        TimerBean timer = new TimerBean();
        timer.setDate(toDeviceDate(newTime.getTime()));
        timer.setRepeat(isEveryDay ? 1 : 0);
        // A new timer gets a fresh ts and the picked type. It is sent first, then added to the
        // device's local list. An edit only sends.
        if (oldTime == null) {
            timer.setTs(Utils.genTs());
            timer.setType(type);
            device.AddTimerNew(timer, 0);
            device.addTimer(timer);
        } else {
            // An edit keeps the timer's identity and on/off type; only its time and repeat change.
            timer.setTs(oldTime.getTs());
            timer.setIndex(oldTime.getIndex());
            timer.setType(oldTime.getType());
            device.EditTimerNew(timer);
        }
        // The time stored locally is the one picked on the phone, not the shifted device time.
        MySpUtil.SaveTimerDate(this, device.getDevice_id(), timer.getTs(), newTime.getTime(), MySpUtil.getLocalTime_value(timer));
        LogUtil.e(LogUtil.TIMER, (oldTime == null ? "添加定时器: " : "修改定时器: ") + timer.toString());
        mTimerFragment.updateList();
    }

    @Override
    public void onTimerEnable(TimerBean bean, int pos) {
        String key = String.format(MySpUtil.FMAT_TIMER_ENABLE, device.getDevice_id(), bean.getTs());
        // The new state is the opposite of the stored flag. It is saved only after the command has
        // been sent.
        boolean enable = !MySpUtil.GetTimerEnable(this, device.getDevice_id(), bean.getTs());
        // A disabled timer is cancelled on the device but stays in the list, so it can be sent
        // again with the same ts.
        if (enable) {
            device.AddTimerNew(bean, 0);
        } else {
            device.cancelTimer(pos, false);
        }
        MySpUtil.putBoolean(this, MySpUtil.FILE_TIMER, key, enable);
        mTimerFragment.updateList();
    }

    @Override
    public void onTimerRemove(TimerBean bean, int pos) {
        // Only one removal may run at a time. A second tap during one only shows a toast.
        if (isTimerRemoving) {
            ToastUtil.showToast(this, R.string.timer_task_cleaning);
            return;
        }
        startRemoving();
        device.cancelTimer(bean);
        device.TimerTimeOut(this, bean);
        mTimerFragment.updateList();
    }

    @Override
    public void onTimerEdit(TimerBean bean, int pos) {
        mTimerFragment.showTimerSetView(bean);
    }

    // ------------------------------ 倒计时 ------------------------------

    /**
     * A countdown is a type 4 timer, sent as cmd 17 with the minutes; that command has no on/off
     * choice, so isTurnOn is not sent.
     */
    @Override
    public void SetDelayer(int minutes, boolean isTurnOn) {
        // The 1000L makes the product a long. For example, 90 minutes gives 5,400,000 ms.
        long target = System.currentTimeMillis() + minutes * 60 * 1000L;
        TimerBean timer = new TimerBean();
        timer.setTs(Utils.genTs());
        timer.setType(4);
        timer.setDate(toDeviceDate(target));
        device.AddTimerNew(timer, minutes);
        device.addTimer(timer);
        // The tip is formatted from target in the phone's time zone, not from the device date.
        String tips = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(target));
        MySpUtil.SaveDelayerDate(this, device.getDevice_id(), timer.getTs(), target, tips);
        mDelayerFragment.setCurDelayer();
    }

    @Override
    public void RemoveDelayer(TimerBean timer) {
        // A null timer, or a removal already running, is ignored without a toast.
        if (timer == null || isTimerRemoving) return;
        startRemoving();
        device.cancelDelayTimer(device.getDelayTimers().indexOf(timer));
        device.TimerTimeOut(this, timer);
        mDelayerFragment.cleanDelayer();
    }

    /**
     * Blocks new timers until the device confirms the removal (event 1048598) or 10 s pass.
     */
    private void startRemoving() {
        isTimerRemoving = true;
        // The timeout clears the flag and shows a toast only if the device's reply has not already
        // done so.
        TimeOutHandler.ShowProgress(this, 10, 1, getString(R.string.processing), new TimeOutHandler.ITimeOutHandler() {
            @Override
            public void handleTimeOut() {
                if (isTimerRemoving) {
                    isTimerRemoving = false;
                    ToastUtil.showToast(TimerActivity.this, R.string.response_timeout);
                }
            }

            @Override
            public void handleDismiss() { }
        });
    }

    /**
     * 设备响应
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void BaseBulbEvent(BaseEventModel event) {
        if (!isActive) return;
        switch (event.getCode()) {
            case 1048596: // 定时器列表已更新
                // Only fragments that have been added, meaning their tab was shown at least once,
                // are refreshed.
                if (mTimerFragment.isAdded()) mTimerFragment.updateList();
                if (mDelayerFragment.isAdded()) mDelayerFragment.setCurDelayer();
                break;

            case 1048597: { // 添加定时器
                String ret = (String) event.getData();
                // The add counts as successful only when the reply text contains "res":0.
                ToastUtil.showToast(this, ret.contains("\"res\":0") ? R.string.action_ok : R.string.action_failed);
                break;
            }

            case 1048598: // 删除定时器
                // A removal reply counts only while this screen is waiting for one. The timer list
                // is then fetched again.
                if (isTimerRemoving) {
                    isTimerRemoving = false;
                    TimeOutHandler.dismissProgress(false);
                    ToastUtil.showToast(this, (Boolean) event.getData() ? R.string.action_ok : R.string.action_failed);
                    device.keepGettingTimers();
                }
                break;

            case 1048599: // 修改定时器
                ToastUtil.showToast(this, (Boolean) event.getData() ? R.string.action_ok : R.string.action_failed);
                break;

            case 1048595: { // 固件版本
                HashMap<String, String> versions = (HashMap<String, String>) event.getData();
                // The map can hold other devices' versions. Only this device's entry ends the
                // wait.
                if (versions.containsKey(device.getDevice_id())) {
                    mDevVer = versions.get(device.getDevice_id());
                    DeviceFragment.setWhatInfoToGet(DeviceFragment.DEV_GET_TIMERS);
                }
                break;
            }

            case 1048594: // 设备时区
                if (mTimeZoneFragment.isAdded())
                    mTimeZoneFragment.getTimezoneResponse((HashMap<String, Integer[]>) event.getData());
                break;

            case 1048593: // 设置时区
                if (mTimeZoneFragment.isAdded())
                    mTimeZoneFragment.submitTimezoneResponse((Boolean) event.getData());
                break;
        }
    }
}
