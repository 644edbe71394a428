/*
 * Shows a device's current timezone and clock and lets the user push either the phone's local
 * timezone or a hand-picked whole-hour zone to the device as a cmd 29 JSON line. A one-second
 * handler loop started in onStart refreshes both labels from the device object and ends a pending
 * request once the device reports the requested zone. getTimezoneResponse and
 * submitTimezoneResponse, called from outside with incoming replies, end the same pending request.
 * isResponseComplete marks that a request is in flight, and tzSetFlag selects whether the target
 * is tzIndex with minute 0 or Globals.LocTimeZone. After a match the user sees either a prompt to
 * remove the device's timers or a delayed success popup.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.BaseFragmentActivity;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.MyView.Popup.MyMsgPopup;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MyDateUtils;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.TimeOutHandler;
import am.doit.dohome.pro.Utilities.TimezoneHelper;
import am.doit.dohome.pro.Utilities.ToastUtil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.enums.PopupAnimation;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;

import java.util.HashMap;

/**
 * Handles clicks for the sync button, the change and submit buttons, and the current-zone label,
 * all dispatched by view id in onClick.
 */
public class TimeZoneFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Labels for the single-choice dialog; the position the user taps is stored in tzIndex and
     * that position number itself is what the dialog sends as the offset.
     */
    public static String[] TIMEZONE = new String[]{
            "GMT-11:00", "GMT-10:00", "GMT-9:00", "GMT-8:00",
            "GMT-7:00", "GMT-6:00", "GMT-5:00", "GMT-4:00",
            "GMT-3:00", "GMT-2:00", "GMT-1:00", "GMT+:00",
            "GMT+1:00", "GMT+2:00", "GMT+3:00", "GMT+4:00",
            "GMT+5:00", "GMT+6:00", "GMT+7:00", "GMT+8:00",
            "GMT+9:00", "GMT+10:00", "GMT+11:00", "GMT+12:00"
    };

    /**
     * True while nothing is pending; set false right after a cmd 29 is sent and back to true by
     * whichever of the timer loop, the response handlers or the timeout check first sees the
     * target zone.
     */
    private boolean isResponseComplete = true;
    /**
     * Keeps startTimer from starting a second loop; clearing it in onDestroy makes the posted
     * runnable return at its next tick without reposting.
     */
    private boolean TimerRunning = false;
    /**
     * Stops a second remove-timer prompt from stacking on the first when both response paths reach
     * tryToRemoveAllTimer.
     */
    private boolean isShowRemoveTimerPopup = false;
    /**
     * Controls whether the hidden submit button is visible; toggled by a fast triple tap on the
     * current-zone label.
     */
    private boolean allowTimezoneChange = false;

    /**
     * Last known device zone as {hour, minute}; a reported minute of -1 is stored as 0.
     */
    private int[] mCurTimeZone = new int[2];
    /**
     * tzIndexCopy is the selection before the dialog opened, so Cancel can restore it and Confirm
     * can tell whether anything changed.
     */
    private int tzIndex, tzIndexCopy;
    /**
     * True when the pending target is tzIndex at minute 0 (dialog), false when it is the phone's
     * local zone (sync button).
     */
    private boolean tzSetFlag = false;
    /**
     * Countdown for the success popup after a response; the timer loop sets it to 0 when it
     * matches the zone first.
     */
    private int waitToPopup = 0;

    private View rootView;
    private BaseFragmentActivity parent;
    private TextView DevTime, CurTimezone, NewTimezone, TimeZoneSubmit;
    private BaseDevice device;
    private String newPrefix, curPrefix, devPrefix;

    @Override
    public void HandleFragmentVisible(boolean isVisible) {
        LogUtil.e(LogUtil.FRAGMENT, "==> " + getClass().getSimpleName() + (isVisible ? ": 显示" : ": 隐藏"));
    }

    public void startTimer() {
        if (TimerRunning){
            return;
        }

        TimerRunning = true;
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {

                if (!TimerRunning) return;

                // The target is derived the same way in every matcher, so it must agree with what
                // the last request sent.
                int hour = tzSetFlag ? tzIndex : Globals.LocTimeZone[0];
                int min = tzSetFlag ? 0 : Globals.LocTimeZone[1];

                if (!isResponseComplete){
                    // A minute of -1 is taken as the device not reporting minutes, so the hour
                    // alone must match.
                    if (device.getTimezone() == hour && (device.getTimezoneMinute() == -1 || device.getTimezoneMinute() == min)){
                        TimeOutHandler.dismissProgress(true);
                        isResponseComplete = true;

                        // The time offset is recomputed before the zone is persisted for this
                        // device id.
                        MyDateUtils.GetTimeOffset(getActivity(), device);
                        MySpUtil.SaveDevTimezone(getActivity(), device.getDevice_id(), hour, min);
                        waitToPopup = 0;
                        LogUtil.e(LogUtil.TIMER, " -------------------- Progress 消失 (匹配到所设时区) ------------------ ");
                    }
                }

                // An hour of -1 means the device has not reported a zone yet, so the labels keep
                // showing mCurTimeZone, which starts as {0, 0}.
                if (device.getTimezone() != -1) {
                    mCurTimeZone[0] = device.getTimezone();
                    mCurTimeZone[1] = device.getTimezoneMinute();

                    if (mCurTimeZone[1] == -1) {
                        mCurTimeZone[1] = 0;
                    }
                }

                CurTimezone.setText(curPrefix + TimezoneHelper.getTZDisplayName(mCurTimeZone[0], mCurTimeZone[1]));
                DevTime.setText(devPrefix + TimezoneHelper.getTimeFromTz(mCurTimeZone[0], mCurTimeZone[1], null));

                // Reposts itself every second on the looper of the thread that ran onStart until
                // TimerRunning goes false.
                handler.postDelayed(this, 1000);
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_timezone, null);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initView must run first because initData writes into the text views it looks up;
        // mIsFragOk is set only after both.
        initView();
        initData();
        mIsFragOk = true;
    }

    private void initView() {
        DevTime = rootView.findViewById(R.id.timezone_dev_time);
        CurTimezone = rootView.findViewById(R.id.timezone_cur_name);
        NewTimezone = rootView.findViewById(R.id.timezone_new_name);

        rootView.findViewById(R.id.timezone_cur_name).setOnClickListener(this);
        rootView.findViewById(R.id.timezone_change).setOnClickListener(this);
        rootView.findViewById(R.id.timezone_aync).setOnClickListener(this);

        TimeZoneSubmit = rootView.findViewById(R.id.timezone_submit);
        TimeZoneSubmit.setOnClickListener(this);
        // The submit button starts hidden because allowTimezoneChange starts false.
        TimeZoneSubmit.setVisibility(allowTimezoneChange ? View.VISIBLE : View.GONE);
    }

    private void initData() {
        // The host activity must be a BaseFragmentActivity or this cast throws; the device comes
        // from it.
        parent = (BaseFragmentActivity) getActivity();
        device = parent.getDevice();

        newPrefix = parent.getString(R.string.new_timezone) + " ";
        curPrefix = parent.getString(R.string.curr_timezone) + " ";
        devPrefix = parent.getString(R.string.dev_time) + " ";

        // Refreshes Globals.LocTimeZone, which the next lines read.
        TimezoneHelper.getLocTimeZone();

        // The selection starts at the local hour, so the first dialog preselects that position.
        tzIndex = Globals.LocTimeZone[0];
        CurTimezone.setText(curPrefix + TimezoneHelper.getTZDisplayName(Globals.LocTimeZone[0], Globals.LocTimeZone[1]));

        String dateTime = TimezoneHelper.getTimeFromTz(Globals.LocTimeZone[0], Globals.LocTimeZone[1], null);
        DevTime.setText(devPrefix + dateTime);
    }


    /**
     * Uptimes of the last three taps on the current-zone label, oldest first.
     */
    long[] mHits = new long[3];

    // 解锁时区修改功能
    private void doMultiClickTask() {
        System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);    //把从第二位至最后一位之间的数字复制到第一位至倒数第一位
        mHits[mHits.length - 1] = SystemClock.uptimeMillis();  //记录一下时间

        if (mHits[0] >= (SystemClock.uptimeMillis() - 500)) { //判断连续点击3次是否在500毫秒内

            // Example: taps at 1000, 1200 and 1400 ms leave mHits[0] = 1000, which is at least
            // 1400 - 500 = 900, so the button's visibility flips.
            allowTimezoneChange = !allowTimezoneChange;
            TimeZoneSubmit.setVisibility(allowTimezoneChange ? View.VISIBLE : View.GONE);

            // A fresh array means a fourth quick tap cannot flip the visibility back at once;
            // three new taps are needed.
            mHits = null;
            mHits = new long[3];
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.timezone_aync:
                TimezoneHelper.getLocTimeZone();
                // No command is sent when the device already reports exactly the local hour and
                // minute.
                if (mCurTimeZone[0] == Globals.LocTimeZone[0] && mCurTimeZone[1] == Globals.LocTimeZone[1]) {
                    ToastUtil.showToast(getActivity(), R.string.tips_already_loc_timezone);
                    return;
                }

                // The payload ends with CRLF and carries both the local hour and the local minute.
                String json = "{\"cmd\":29,\"offset\":" + Globals.LocTimeZone[0] + ",\"tzMinute\":" + Globals.LocTimeZone[1] + "}\r\n";
                device.sendCommandSingle(json, 1);
                // Flags are set after sending; tzSetFlag false makes every matcher compare against
                // the local zone.
                isResponseComplete = false;
                tzSetFlag = false;
                // 10 is handed to TimeOutHandler as the timeout for this request.
                ShowTimeOutProgress(10);
                break;

            case R.id.timezone_change:
            case R.id.timezone_submit:
                // Snapshot taken each time the dialog opens so Cancel can undo taps on list items.
                tzIndexCopy = tzIndex;
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.click_select_timezone))
                        .setIcon(R.drawable.settings)
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Sends only when the selection changed; the minute is always 0
                                // for a picked zone.
                                if (tzIndex != tzIndexCopy) {
                                    String json = "{\"cmd\":29,\"offset\":" + tzIndex + ",\"tzMinute\":0}\r\n";
                                    device.sendCommandSingle(json, 1);
                                    isResponseComplete = false;
                                    tzSetFlag = true;
                                    ShowTimeOutProgress(10);
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                tzIndex = tzIndexCopy;
                            }
                        })
                        .setSingleChoiceItems(TIMEZONE, tzIndexCopy, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                tzIndex = which;
                            }
                        })
                        .create()
                        .show();
                break;

            case R.id.timezone_cur_name:
                doMultiClickTask();
                break;
        }
    }

    public void ShowTimeOutProgress(long timeout) {
        // The progress is shown over the host activity; when it times out it is always dismissed
        // before the result is checked.
        TimeOutHandler.ShowProgress(parent, timeout, 1, getString(R.string.processing), new TimeOutHandler.ITimeOutHandler(){
            @Override
            public void handleTimeOut() {
                    TimeOutHandler.dismissProgress(true);

                    // Recomputed here because tzSetFlag or tzIndex may have changed since the
                    // progress was shown.
                    int hour = tzSetFlag ? tzIndex : Globals.LocTimeZone[0];
                    int min = tzSetFlag ? 0 : Globals.LocTimeZone[1];

                    // The timeout toast appears when the hour or the minute differs from the
                    // request. Otherwise the request counts as done.
                    if (device.getTimezone() != hour || device.getTimezoneMinute() != min){
                        LogUtil.e(LogUtil.TIMER, " -------------------- Progress 消失(超时) ------------------ ");

                        // The toast names whether the device is local or remote.
                        String devName = getActivity().getString(device.getLocal() ? R.string.local_device : R.string.remote_device);
                        ToastUtil.showToastInThread(getActivity(), getString(R.string.response_timeout) + ": " + devName);
                    } else {
                        isResponseComplete = true;
                    }
            }

            @Override
            public void handleDismiss() { }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Starts the refresh loop; if the loop is still running from an earlier start, the guard
        // returns at once.
        startTimer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes any open progress and lets the refresh loop end at its next tick.
        TimeOutHandler.dismissProgress(true);
        TimerRunning = false;
    }

    /**
     * The map is keyed by device id with {hour, minute} values; replies for other devices, or
     * before the device is set, are ignored.
     */
    public void getTimezoneResponse(HashMap<String, Integer[]> map) {
        if (device == null) return;

        Integer[] timezone = map.get(device.getDevice_id());
        if (timezone == null) return;

        int hour = tzSetFlag ? tzIndex : Globals.LocTimeZone[0];
        int min = tzSetFlag ? 0 : Globals.LocTimeZone[1];

        // Only a pending request is completed; later duplicate replies fail this check because the
        // flag is already true.
        if (!isResponseComplete) {
            // Example: after picking offset 8 in the dialog, a reply {8, -1} or {8, 0} matches
            // while {8, 30} does not.
            if (timezone[0] == hour && (timezone[1] == -1 || timezone[1] == min)) {
                LogUtil.e(LogUtil.TIMER, "【TimezoneFragment: BaseBulbEvent】：Sync TimeZone = " + hour + ", min = " + min);
                isResponseComplete = true;

                mCurTimeZone[0] = hour;
                mCurTimeZone[1] = min;

                // Writes the target into the device object so the timer loop and the delayed
                // offset check below see the new zone.
                device.setTimezone(hour);
                device.setTimezoneMinute(min);

                CurTimezone.setText(curPrefix + TimezoneHelper.getTZDisplayName(mCurTimeZone[0], mCurTimeZone[1]));
                DevTime.setText(devPrefix + TimezoneHelper.getTimeFromTz(mCurTimeZone[0], mCurTimeZone[1], null));

                // 获取设备本地时时区偏移值
                MyDateUtils.GetTimeOffset(getActivity(), device);
                MySpUtil.SaveDevTimezone(getActivity(), device.getDevice_id(), mCurTimeZone[0], mCurTimeZone[1]);
                TimeOutHandler.dismissProgress(true);

                // With time tasks the user is asked to remove them; otherwise a success popup
                // follows after the countdown.
                if (device.haveTimeTasks()) {
                    tryToRemoveAllTimer();
                } else {
                    // Countdown of 2: the first run at 500 ms drops it to 1 and reposts after 1000
                    // ms, the second drops it to 0 and shows the popup, about 1.5 s in total; if
                    // the timer loop has set it to 0 meanwhile, the next run goes to -1 and shows
                    // at once.
                    waitToPopup = 2;
                    final Handler handler = new Handler();
                    int tz = hour;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            --waitToPopup;
                            if (waitToPopup > 0) {
                                handler.postDelayed(this, 1000);
                            } else {
                                new XPopup.Builder(parent)
                                        .dismissOnTouchOutside(false)
                                        .asConfirm(getString(R.string.title_timezone_change_sucess),
                                                curPrefix + TimezoneHelper.getTZDisplayName(tz, 0), null)
                                        .hideCancelBtn()
                                        .bindLayout(R.layout.my_xpopup_confirm)
                                        .show();
                            }
                        }
                    }, 500);
                }

                // Polls every 500 ms until the device reports this hour and minute, then
                // recomputes the time offset once more.
                final Handler handler = new Handler();
                int tz = hour;
                int tzm = min;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (tz == device.getTimezone() && tzm == device.getTimezoneMinute()) {
                            MyDateUtils.GetTimeOffset(getActivity(), device);
                        } else if (handler != null) {
                            handler.postDelayed(this, 500);
                        }
                    }
                }, 500);
            }
        }
    }

    /**
     * enable false only shows a failure toast and leaves the request pending, so the progress and
     * its timeout keep running.
     */
    public void submitTimezoneResponse(boolean enable) {
        if (enable) {
            int hour = tzSetFlag ? tzIndex : Globals.LocTimeZone[0];
            int min = tzSetFlag ? 0 : Globals.LocTimeZone[1];

            if (!isResponseComplete) {
                LogUtil.e(LogUtil.TIMER, "【TimezoneFragment: BaseBulbEvent】：Submit TimeZone = " + hour + ", min = " + min);
                isResponseComplete = true;

                // Keeps the dialog's preselection in step with the zone just applied.
                tzIndex = hour;

                mCurTimeZone[0] = hour;
                mCurTimeZone[1] = min;

                device.setTimezone(hour);
                device.setTimezoneMinute(min);

                CurTimezone.setText(curPrefix + TimezoneHelper.getTZDisplayName(mCurTimeZone[0], mCurTimeZone[1]));
                DevTime.setText(devPrefix + TimezoneHelper.getTimeFromTz(mCurTimeZone[0], mCurTimeZone[1], null));

                // 获取设备本地时时间偏移值
                MyDateUtils.GetTimeOffset(getActivity(), device);
                MySpUtil.SaveDevTimezone(getActivity(), device.getDevice_id(), mCurTimeZone[0], mCurTimeZone[1]);
                TimeOutHandler.dismissProgress(true);

                if (device.haveTimeTasks()) {
                    tryToRemoveAllTimer();
                } else {
                    // Same countdown as in getTimezoneResponse but with 500 ms reposts, so the
                    // popup appears about 1 s after the reply, and here it shows the minute too.
                    waitToPopup = 2;
                    final Handler handler = new Handler();
                    int tz = tzIndex;
                    int tzm = min;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            --waitToPopup;
                            if (waitToPopup > 0) {
                                handler.postDelayed(this, 500);
                            } else {
                                new XPopup.Builder(parent)
                                        .dismissOnTouchOutside(false)
                                        .asConfirm(getString(R.string.title_timezone_change_sucess),
                                                curPrefix + TimezoneHelper.getTZDisplayName(tz, tzm), null)
                                        .hideCancelBtn()
                                        .bindLayout(R.layout.my_xpopup_confirm)
                                        .show();
                            }
                        }
                    }, 500);
                }
            }
        } else {
            ToastUtil.showToast(getActivity(), getString(R.string.action_failed));
        }
    }

    // 尝试删除设备已设置的定时器
    public void tryToRemoveAllTimer(){
        // Returns early while a prompt from either response path is still open.
        if (isShowRemoveTimerPopup) return;

        isShowRemoveTimerPopup = true;

        new XPopup.Builder(parent).dismissOnTouchOutside(false).asConfirm("", getString(R.string.tips_timezone_change_sucess), new OnConfirmListener() {
            @Override
            public void onConfirm() {

                // The two-second loading popup appears only when removeAllTimers returns true.
                if (device != null && device.removeAllTimers()){

                    BasePopupView loadView = new XPopup.Builder(parent).dismissOnTouchOutside(false).asLoading(getString(R.string.loading)).bindLayout(R.layout.my_xpopup_loading_vertical_black).show();
                    loadView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadView.dismiss();
                        }
                    }, 2000);
                }

                // The guard is cleared on Confirm whether or not removal started, so a later
                // response can prompt again.
                isShowRemoveTimerPopup = false;
            }
        }, new OnCancelListener() {
            @Override
            public void onCancel() {
                // On Cancel, a reminder popup is shown below center only if the device still has
                // time tasks.
                if (device != null && device.haveTimeTasks()){
                    new XPopup.Builder(getActivity())
                            .popupAnimation(PopupAnimation.ScaleAlphaFromCenter)
                            .isCenterHorizontal(true)
                            .offsetY(250)
                            .asCustom(new MyMsgPopup(getActivity(), R.string.tips_to_remove_all_timer2))
                            .show();
                }
                isShowRemoveTimerPopup = false;
            }
        }).bindLayout(R.layout.my_xpopup_confirm).show();
    }
}
