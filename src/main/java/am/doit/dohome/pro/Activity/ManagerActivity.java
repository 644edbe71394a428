/*
 * Lists the paired devices kept by DeviceManager and gives each row a bottom menu for binding,
 * repeater setup, firmware upgrade, strip output order, device info and removal. A firmware
 * upgrade runs as a chain of steps: a cmd 4 query whose reply arrives in cmd4Hook, a server
 * version lookup, a cmd 200 notice answered in cmd200Hook, and a confirm dialog. After that,
 * FirmwareUpgradePopup downloads two image files and streams one of them to the device over a TCP
 * socket in packages of at most 240 payload bytes. Worker threads and HTTP callbacks report back
 * through updateHandler messages or runOnUiThread. A 2.5 s timer refreshes the list when the
 * adapter's digest changes and also watches the upgrade for stalls. The flags waitForChip,
 * waitForServer, isUpgradeStart and isUpgradeViewShow, together with selectedDev and bean, carry
 * state from one step to the next.
 */
package am.doit.dohome.pro.Activity;

import am.doit.dohome.pro.Adapter.ManagerAdapter;
import am.doit.dohome.pro.Bean.UserBean;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.Fragment.DeviceFragment;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.DownloadUtils;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.MyStatusBarUtil;
import am.doit.dohome.pro.Utilities.ToastUtil;
import am.doit.dohome.pro.Utilities.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BottomPopupView;
import com.timqi.sectorprogressview.ColorfulRingProgressView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 所有已配对设备，有二级菜单，配对，固件升级，删除
 */
public class ManagerActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, BaseDevice.CmdHook, ManagerAdapter.Lishener {

    /**
     * Message codes handled by updateHandler; for MSG_UPDATE_PROGRESS arg1 carries the percent,
     * and for MSG_UPGRADE_EXCEPTION arg1 carries the error number shown to the user.
     */
    public static final int MSG_UPDATE_PROGRESS = 1;
    public static final int MSG_UPDATE_OK = 2;
    public static final int MSG_DISMISS_LOADING_DLG = 3;
    public static final int MSG_UPGRADE_EXCEPTION = 4;
    /**
     * Number of stalled watchdog ticks that are tolerated; the test uses >, so the sixth
     * consecutive tick without progress (about 15 s at 2.5 s per tick) raises the upgrade error.
     */
    public static final int UPGRADE_STOP_COUNT = 5;

    private ManagerAdapter mManagerAdapter;
    /**
     * Last parsed server reply, written on the HTTP thread in onFirmwareUpgradeCheck and read
     * later for the confirm dialog title and by FirmwareUpgradePopup; it stays null until a lookup
     * succeeds and keeps its old value when a later lookup fails.
     */
    private am.doit.dohome.pro.Bean.UpgradeBean bean = null;
    /**
     * Adapter digest seen on the previous refresh tick, so the list is only redrawn when the
     * digest changes; onDestroy clears it.
     */
    private String stateMd5 = "";
    private SweetAlertDialog loadingDlg;
    /**
     * Handler that holds the single pending 10 s timeout for the cmd 4 reply; it is replaced on
     * each start and set to null on each stop.
     */
    private Handler getChipTimeoutTimer;
    private SweetAlertDialog mTimeOutProgress;
    /**
     * Device chosen through menu item 3; both hooks act only on this device, and it stays set
     * after the upgrade finishes.
     */
    private BaseDevice selectedDev;
    /**
     * True from the moment menu item 3 sends cmd 4 until either the matching reply or the 10 s
     * timeout; cmd4Hook ignores replies while it is false, so a later cmd 4 reply from the same
     * device (for example one caused by the repeater item) does not start another server lookup.
     */
    private boolean waitForChip = false;
    /**
     * Set to true on every cmd 200 send and to false by cmd200Hook; the ShowTimeOutProgress timer
     * resends cmd 200 only while it is still true.
     */
    private boolean waitForServer = true;
    /**
     * True while the socket transfer is running; it enables the stall watchdog and is cleared on
     * success, on error and on user cancel.
     */
    private boolean isUpgradeStart = false;
    private Handler mTimeoutHandler;
    /**
     * Self-rescheduling 2.5 s tick started in onStart and removed in onDestroy; each tick
     * refreshes the list if needed and then runs the stall watchdog.
     */
    private Handler updateItemTimer = new Handler();
    private Runnable updateItemHandler = new Runnable() {
        @Override
        public void run() {
            if (shouldUpdateList()) {
                mManagerAdapter.notifyDataSetChanged();
            }
            upgradeExceptionCheck();
            updateItemTimer.postDelayed(updateItemHandler, 2500);
        }
    };
    /**
     * Current upgrade popup; the PROGRESS and OK cases of updateHandler use it without a null
     * check because only that popup's socket thread sends those messages.
     */
    private FirmwareUpgradePopup fwPopup;
    /**
     * Index picked in the strip order dialog, sent as the "type" value of cmd 35.
     */
    private int selStripOrder = 0;
    /**
     * The watchdog compares currProgress, last set from a progress message, with prevProgress,
     * last set by the watchdog itself, and counts in upgradeStopCount the ticks where the percent
     * did not rise.
     */
    private int upgradeStopCount = 0;
    private int prevProgress = 0;
    private int currProgress = 0;
    /**
     * Built on the thread that creates the activity, so its messages run on the UI thread; the
     * socket thread, the watchdog and stopGetChipTimeout all reach the UI through it.
     */
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_PROGRESS:
                    // Recorded so the watchdog can see that the transfer is still moving.
                    currProgress = msg.arg1;
                    fwPopup.setProgress(currProgress);
                    break;
                case MSG_UPDATE_OK:
                    fwPopup.dismiss();
                    Toast.makeText(ManagerActivity.this, getString(R.string.upgrade_ok), Toast.LENGTH_SHORT).show();
                    // Clearing the flag stops the watchdog from reporting a stall after success.
                    isUpgradeStart = false;
                    break;
                case MSG_DISMISS_LOADING_DLG:
                    if (null != loadingDlg) {
                        loadingDlg.hide();
                    }
                    break;
                case MSG_UPGRADE_EXCEPTION:
                    if (fwPopup != null) {
                        fwPopup.dismiss();
                        // The socket loop checks terminate only at the top of each iteration, so
                        // it exits after its current blocking read returns or times out.
                        fwPopup.setTerminate(true);
                    }
                    // The error number tells the sources apart: 1 comes from the stall watchdog
                    // and 99 comes from an exception in the socket thread.
                    int arg = msg.arg1;
                    new XPopup.Builder(ManagerActivity.this).dismissOnTouchOutside(false)
                            .asConfirm(getString(R.string.upgrade_failed), getString(R.string.conn_timeout) + " errno:" + arg + " " + getString(R.string.reboot_manually), null)
                            .hideCancelBtn().bindLayout(R.layout.my_xpopup_confirm)
                            .show();
                    isUpgradeStart = false;
                    break;
            }
        }
    };
    /**
     * Guards onUpgradeViewShow so that repeated cmd 200 replies open the confirm dialog only once;
     * onFirmwareUpgradeCheck resets it before each new cmd 200 round.
     */
    private boolean isUpgradeViewShow = false;
    /**
     * When true, the first firing of the ShowTimeOutProgress timer may resend cmd 200 once; it is
     * cleared by that resend and by dismissProgress.
     */
    private boolean mShowTimeout = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_manager_view);
        viewInit();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Sets the shared DeviceFragment value to 1 for as long as this screen exists; onDestroy
        // sets it back to 0.
        DeviceFragment.setWhatInfoToGet(1);
        updateItemTimer.postDelayed(updateItemHandler, 2500);
    }

    private void viewInit() {
        initTopbar();
        initDeviceList();
    }

    /**
     * 初始化标题栏
     */
    private void initTopbar() {
        MyStatusBarUtil.setLightStatusBar(this, true);

        TextView title = (TextView) findViewById(R.id.topbar_title);
        title.setTextColor(getResources().getColor(R.color.myTextColorBlack));
        title.setText(getString(R.string.manage_devce));

        ImageView left = (ImageView) findViewById(R.id.topbar_left);
        left.setImageResource(R.drawable.topbar_back_black);
        left.setOnClickListener(this);

        ImageView right = (ImageView) findViewById(R.id.topbar_right);
        right.setImageResource(R.drawable.topbar_delete_black);
        right.setOnClickListener(this);
        // The delete icon is given this listener but is hidden, and onClick has no branch for its
        // id.
        right.setVisibility(View.INVISIBLE);
    }

    private void initDeviceList() {
        RecyclerView lv = (RecyclerView) findViewById(R.id.rv_device_manager);
        lv.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is given DeviceManager's live list, so removeDevice followed by
        // notifyDataSetChanged is enough to update the rows.
        mManagerAdapter = new ManagerAdapter(this, R.layout.manager_view_list_item,
                DeviceManager.shareInstance().getDeviceList(), this);
        lv.setAdapter(mManagerAdapter);
    }

    @Override
    public void OnItemClick(BaseDevice dev, int pos) {
        final BaseDevice device = dev;
        final int position = pos;
        new XPopup.Builder(this).dismissOnTouchOutside(false)
                .asCustom(new ItemPopup(this, device, position))
                .show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.topbar_left:
                this.finish();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
        final int position = pos;
        // The position indexes the shared device list directly, without a range check.
        BaseDevice device = DeviceManager.shareInstance().getDeviceList().get(position);

        new XPopup.Builder(this).dismissOnTouchOutside(false)
                .asCustom(new ItemPopup(this, device, position))
                .show();
    }

    /**
     * Stall watchdog, run on every 2.5 s tick. It does nothing unless a transfer is running. Any
     * rise in the percent resets the count; for example, progress 10 then 10 then 12 gives counts
     * 1 and then back to 0. Once the count passes UPGRADE_STOP_COUNT it posts error 1, and the
     * handler then clears isUpgradeStart, which stops further reports.
     */
    private void upgradeExceptionCheck() {
        if (false == isUpgradeStart) {
            return;
        }

        if (currProgress > prevProgress) {
            prevProgress = currProgress;
            upgradeStopCount = 0;
            return;
        }
        upgradeStopCount++;
        if (upgradeStopCount > UPGRADE_STOP_COUNT) {
            LogUtil.e(LogUtil.UPGRADE, "连接异常===》10s 进度条没有增加 抛出的异常");
            Message m = updateHandler.obtainMessage(MSG_UPGRADE_EXCEPTION, 1, 0);
            updateHandler.sendMessage(m);
        }
    }

    /**
     * Arms a single 10 s timeout for the cmd 4 reply and shows a blocking loading dialog. If the
     * timeout fires first, it clears the wait, shows a failure dialog and closes any upgrade
     * popup. cmd4Hook cancels the timeout through stopGetChipTimeout when the matching reply
     * arrives.
     */
    public void startGetChipTimeout() {
        waitForChip = true;

        // Cancels any timeout still pending, so at most one is armed at a time.
        if (getChipTimeoutTimer != null) {
            getChipTimeoutTimer.removeCallbacksAndMessages(null);
        }
        getChipTimeoutTimer = new Handler();
        getChipTimeoutTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopGetChipTimeout();

                if (ManagerActivity.this != null) {
                    new XPopup.Builder(ManagerActivity.this).dismissOnTouchOutside(false)
                            .asConfirm(getString(R.string.action_failed), getString(R.string.tips_try_again_latter), null)
                            .hideCancelBtn().bindLayout(R.layout.my_xpopup_confirm)
                            .show();
                }
                if (fwPopup != null) {
                    fwPopup.dismiss();
                }
            }
        }, 10000);

        // The loading dialog is created once and then reused; it is hidden through a message
        // rather than dismissed, so later calls can show it again.
        if (loadingDlg == null) {
            loadingDlg = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
            loadingDlg.setTitleText(getString(R.string.loading)).setCancelable(false);
        }
        loadingDlg.show();
    }

    /**
     * Hides the loading dialog by sending a message, so this can be called from any thread; the
     * hide itself runs where updateHandler handles messages. It clears waitForChip before
     * cancelling the timer so a reply arriving late is ignored.
     */
    public void stopGetChipTimeout() {
        Message m = updateHandler.obtainMessage(MSG_DISMISS_LOADING_DLG, 0, 0);
        updateHandler.sendMessage(m);

        waitForChip = false;

        if (getChipTimeoutTimer != null) {
            getChipTimeoutTimer.removeCallbacksAndMessages(null);
            getChipTimeoutTimer = null;
        }
    }

    /**
     * 通知设备开始 OTA 任务
     */
    private void onNotifyDeviceStartOTATask(BaseDevice dev) {
        // Reset before each send so the resend timer treats the device as not having answered yet.
        waitForServer = true;

        String str = "{\"cmd\":200,\"otaen\":1}\r\n";
        dev.sendCommandSingle(str, 3);
    }

    /**
     * Asks the upgrade server for the latest firmware for this device, passing its type, chip,
     * current version and id as query parameters. If Utils.canUpgradeFirmware accepts the server
     * version against the local one, it sends cmd 200 and shows the progress dialog with a 3 s
     * resend timer; otherwise it shows a toast. Every failure path, whether network, HTTP status
     * or parsing, ends in the same load_error toast.
     */
    private void onFirmwareUpgradeCheck(final BaseDevice dev) {

        LogUtil.e(LogUtil.UPGRADE, "=== 查询服务器 最新版本信息 ===》");

        // A new client is built for every lookup, with an 8 minute connect timeout.
        OkHttpClient mOkHttpClient = new OkHttpClient.Builder().connectTimeout(8, TimeUnit.MINUTES)
                .connectionPool(new ConnectionPool(5, 10, TimeUnit.MINUTES))
                .build();

        String devType = dev.getDeviceType();
        // For example, a device type of "_DT-WY_" is sent as "_DT-WY"; all other types are sent
        // unchanged.
        if (TextUtils.equals(devType, "_DT-WY_")) {
            devType = "_DT-WY";
        }
        Request request = new Request.Builder().get().url("https://lamphub.example/upgrade/u.php?device_type=" + devType + "&chip=" + dev.getChip() + "&firmware_version=" + dev.getDevVersion() + "&device_id=" + dev.getDevice_id()).build();
        mOkHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (ManagerActivity.this != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ManagerActivity.this, getString(R.string.load_error), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A status outside 2xx is sent through onFailure so the user sees the same toast;
                // the response is closed first because its body is never read.
                if (!response.isSuccessful()) {
                    response.close();
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                String data = response.body().string();
                Gson gson = new Gson();
                am.doit.dohome.pro.Bean.UpgradeBean parsed = null;
                // A JSON error and an empty body that parses to null are both turned into a
                // failure.
                try {
                    parsed = gson.fromJson(data, am.doit.dohome.pro.Bean.UpgradeBean.class);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
                if (parsed == null) {
                    onFailure(call, new IOException("invalid response"));
                    return;
                }
                // Assigned only after a successful parse, so a failed lookup leaves the previous
                // bean in place.
                bean = parsed;

                LogUtil.e(LogUtil.UPGRADE, "=== 查询到服务器 最新固件: V=" + bean.getVer());

                System.out.println("net ver:" + bean.getVer() + "  local:" + dev.getDevVersion());
                if (Utils.canUpgradeFirmware(bean.getVer(), dev.getDevVersion())) {

                    onNotifyDeviceStartOTATask(dev);

                    // Reset before the new cmd 200 round so that its reply can open the confirm
                    // dialog again.
                    isUpgradeViewShow = false;
                    if (ManagerActivity.this != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Waits 3 s with one resend allowed: if there is no reply, cmd 200
                                // is sent again at 3 s and the timeout toast appears at 6 s.
                                ShowTimeOutProgress(dev, 3, true);
                            }
                        });
                    }
                } else {
                    // Called on the OkHttp thread, so the toast goes through the helper that posts
                    // it to the UI thread.
                    ToastUtil.showToastInThread(ManagerActivity.this, getString(R.string.no_need_upgrade_fw));
                }
            }
        });
    }

    /**
     * Shows a progress dialog and arms a timer that fires after timeOut seconds. On the first
     * firing with mShow true and no cmd 200 reply, it resends and re-arms itself with mShowTimeout
     * cleared, so the next firing without a reply shows the timeout toast. If a reply came in,
     * waitForServer is false and the dialog simply closes. Calling dismissProgress cancels the
     * whole sequence.
     */
    protected void ShowTimeOutProgress(final BaseDevice device, final long timeOut, boolean mShow) {
        mTimeOutProgress = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        mTimeOutProgress.showCancelButton(false);
        mTimeOutProgress.setTitleText(getString(R.string.setting)).show();

        mTimeoutHandler = new Handler();
        mTimeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mShowTimeout) {
                    dismissProgress();
                    Toast.makeText(ManagerActivity.this, getString(R.string.time_out) + ": cmd200", Toast.LENGTH_LONG).show();
                    return;
                }
                if (waitForServer) {  //在wait中表明没收到响应
                    //resend
                    onNotifyDeviceStartOTATask(device);
                    mShowTimeout = false;
                    // dismissProgress sets mTimeoutHandler to null, so this check stops the re-arm
                    // once cmd200Hook has closed the dialog.
                    if (mTimeoutHandler != null) {
                        mTimeoutHandler.postDelayed(this, timeOut * 1000);
                    }
                } else {
                    dismissProgress();
                }
            }
        }, timeOut * 1000);
        // Set after posting but well before the delay ends; the runnable reads the value only when
        // it fires.
        mShowTimeout = mShow;
    }

    /**
     * Cancels the resend timer and closes the progress dialog. Clearing mShowTimeout means a
     * dialog opened later must turn resending on again itself.
     */
    private void dismissProgress() {
        if (mTimeoutHandler != null) {
            mTimeoutHandler.removeCallbacksAndMessages(null);
            mTimeoutHandler = null;
        }
        if (mTimeOutProgress != null) {
            mTimeOutProgress.dismissWithAnimation();
            mTimeOutProgress = null;
        }
        mShowTimeout = false;
    }

    /**
     * Compares the adapter's current digest with the one from the previous tick and stores it, so
     * the full list is redrawn only on ticks where the digest differs.
     */
    private boolean shouldUpdateList() {
        String md5 = mManagerAdapter.getMD5();
        if (!TextUtils.equals(stateMd5, md5)) {
            stateMd5 = md5;
            return true;
        }
        return false;
    }

    /**
     * Removes the device at the given list position. Local devices of the three OTP types have
     * their saved group id cleared and are removed from the list right away; any other local
     * device is refused with a toast. Remote devices, and the three OTP types after their local
     * removal, then go through the server delete request, and a successful reply removes the
     * device from the shared list.
     */
    private void onRemoveDevice(int ordinal) {
        ArrayList<BaseDevice> list = DeviceManager.shareInstance().getDeviceList();
        // A position that no longer exists, for example after the list shrank while the dialog was
        // open, is ignored without a message.
        if (ordinal >= list.size()) {
            return;
        }
        BaseDevice device = list.get(ordinal);
        if (null == device) {
            Toast.makeText(ManagerActivity.this, getString(R.string.action_failed), Toast.LENGTH_SHORT).show();
            return;
        }

        if (device.getDeviceInfo().getLocal()) {
            // Each OTP type clears its own saved group id key in the "Otp" preferences before the
            // device is removed.
            if (device.getDeviceType().equals("_DT-OTP-WY")) {
                MySpUtil.removeItem(this, "Otp", "warm_otp_group_id");
                DeviceManager.shareInstance().removeDevice(device);
                mManagerAdapter.notifyDataSetChanged();
                Toast.makeText(ManagerActivity.this, getString(R.string.action_ok), Toast.LENGTH_SHORT).show();
            } else if (device.getDeviceType().equals("_DT-OTP-WYRGB")) {
                MySpUtil.removeItem(this, "Otp", "color_otp_group_id");
                DeviceManager.shareInstance().removeDevice(device);
                mManagerAdapter.notifyDataSetChanged();
                Toast.makeText(ManagerActivity.this, getString(R.string.action_ok), Toast.LENGTH_SHORT).show();
            } else if (device.getDeviceType().equals("_DT-OTP-STRIP")) {
                MySpUtil.removeItem(this, "Otp", "strip_otp_group_id");
                DeviceManager.shareInstance().removeDevice(device);
                mManagerAdapter.notifyDataSetChanged();
                Toast.makeText(ManagerActivity.this, getString(R.string.action_ok), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(ManagerActivity.this, getString(R.string.cannot_remove_local_device), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Server delete request, authenticated with the device user's open id and token; only the
        // device name is URI-encoded, and the other values go into the URL as they are.
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(8, TimeUnit.MINUTES)
                .connectionPool(new ConnectionPool(5, 8, TimeUnit.MINUTES))
                .build();
        UserBean b = device.getUsr();
        Request request = new Request.Builder().get().url("https://lamphub.example/mobile_app/device_delete.php?open_id=" + b.getOpenId() + "&token=" + b.getToken() + "&device_id=" + device.getDeviceInfo().getDeviceId() + "&device_name=" + Uri.encode(device.getDeviceInfo().getDeviceName())).build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (ManagerActivity.this == null) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ManagerActivity.this, getString(R.string.action_failed), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                // The body is read before the status is checked; a non-2xx status or a body
                // containing "ret":"9" counts as a failure and shows the action_failed toast.
                if (!response.isSuccessful() || body.contains("\"ret\":\"9\"")) {
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                // The device is removed from the shared list on the OkHttp thread, and only the
                // adapter refresh is posted to the UI thread.
                DeviceManager.shareInstance().removeDevice(device);

                if (ManagerActivity.this == null) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mManagerAdapter.notifyDataSetChanged();
                        Toast.makeText(ManagerActivity.this, getString(R.string.action_ok), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the refresh tick, sets the DeviceFragment value back, clears the digest and drops
        // messages already queued on updateHandler so they are not handled after destroy.
        updateItemTimer.removeCallbacks(updateItemHandler);
        DeviceFragment.setWhatInfoToGet(0);
        stateMd5 = "";
        updateHandler.removeCallbacksAndMessages(null);
    }

    private void onStripIOSetup(final BaseDevice dev) {
        // Sends cmd 35 with the chosen index; for example, picking the third entry in the dialog
        // sends "type":2. The success toast appears without waiting for any reply.
        String str = "{\"cmd\":35,\"type\":" + selStripOrder + "}\r\n";
        dev.sendCommandSingle(str, 1);
        Toast.makeText(ManagerActivity.this, getString(R.string.action_ok), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void cmd4Hook(String cmd) {
        if (null == selectedDev) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ManagerActivity.this, getString(R.string.action_failed), Toast.LENGTH_LONG).show();
                }
            });
            return;
        }
        if (cmd.contains(selectedDev.getDevice_id()) && waitForChip) {
            stopGetChipTimeout();
            onFirmwareUpgradeCheck(selectedDev);
        }
    }

    @Override
    public void cmd200Hook(String cmd) {
        waitForServer = false;

        if (null != selectedDev) {
            onUpgradeViewShow(selectedDev);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    Toast.makeText(ManagerActivity.this, getString(R.string.action_failed), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Posts to the UI thread a dialog that closes the progress dialog and asks the user to confirm
     * the upgrade to bean's version. On confirm, a new FirmwareUpgradePopup opens and starts the
     * download right away. The isUpgradeViewShow guard is set inside the posted runnable, so only
     * replies that arrive after it has run are filtered out.
     */
    private void onUpgradeViewShow(final BaseDevice dev) {
        if (isUpgradeViewShow) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                new SweetAlertDialog(ManagerActivity.this, SweetAlertDialog.NORMAL_TYPE).setTitleText(getString(R.string.firmware_upgrade) + bean.getVer())
                        .setContentText(getString(R.string.fw_upgrade_confirm_content))
                        .setConfirmText(getString(R.string.confirm))
                        .setCancelText(getString(R.string.cancel))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();

                                if (ManagerActivity.this == null) {
                                    return;
                                }

                                LogUtil.e(LogUtil.UPGRADE, "=== 弹 固件升级进度条，开始固件升级流程 ===》");

                                fwPopup = new FirmwareUpgradePopup(ManagerActivity.this, bean, dev);
                                XPopup.Builder builder = new XPopup.Builder(ManagerActivity.this);
                                // Back and outside touches are disabled, so the cancel button,
                                // success or an error are the only ways the popup closes.
                                builder.dismissOnBackPressed(false);
                                builder.dismissOnTouchOutside(false);
                                builder.asCustom(fwPopup).show();
                            }
                        })
                        .show();
                isUpgradeViewShow = true;
            }
        });
    }

    /**
     * Holds a version string and two file address strings through plain accessors.
     */
    private class UpgradeBean {
        private String ver;
        private String url1;
        private String url2;


        public void setVer(String ver) {
            this.ver = ver;
        }

        public String getVer() {
            return ver;
        }

        public void setUrl1(String url1) {
            this.url1 = url1;
        }

        public String getUrl1() {
            return url1;
        }

        public void setUrl2(String url2) {
            this.url2 = url2;
        }

        public String getUrl2() {
            return url2;
        }
    }

    /**
     * Bottom sheet that performs the firmware transfer. On creation it downloads two images into
     * the cache dir as u1.bin and u2.bin, one after the other, and checks that they exist. It then
     * chooses the old or new package format and starts a thread that talks to the device on TCP
     * port 6093. The device's replies decide each step: which file to send, sending the next
     * package, or finishing. Progress and the result go back through updateHandler.
     */
    private class FirmwareUpgradePopup extends BottomPopupView {
        private ColorfulRingProgressView progressView;
        private TextView percenLabel;
        private Button cancelBtn;
        private ManagerActivity mActivity;
        /**
         * Fixed control frames sent unchanged; the 2-suffixed versions are used when
         * useNewApproach is set.
         */
        private byte[] reqSlotPkg = {(byte) 0xf1, (byte) 0xf1, 5, 0, 5, (byte) 0x7e};
        private byte[] startPkg = {(byte) 0xf1, (byte) 0xf1, 1, 0, 1, (byte) 0x7e};
        private byte[] endPkg = {(byte) 0xf1, (byte) 0xf1, 3, 0, 3, (byte) 0x7e};

        private byte[] reqSlotPkg2 = {(byte) 0xf1, (byte) 0xf1, 5, 0, 0, 0, 0, 0, 5, (byte) 0x7e};
        private byte[] startPkg2 = {(byte) 0xf1, (byte) 0xf1, 1, 0, 0, 0, 0, 0, 1, (byte) 0x7e};
        private byte[] endPkg2 = {(byte) 0xf1, (byte) 0xf1, 3, 0, 0, 0, 0, 0, 3, (byte) 0x7e};
        /**
         * targetFileSize and currSendLen drive both the percent shown and the detection of the
         * last package in getOnePkg.
         */
        private long targetFileSize = 0;
        private int currSendLen = 0;
        /**
         * Written into each new-format package and increased after each package is sent; reset to
         * 0 after a successful transfer.
         */
        private int sequenceNum = 0;
        private boolean useNewApproach = false;
        /**
         * Set by the cancel button or by the error handler through setTerminate; the socket loop
         * stops at its next iteration.
         */
        private boolean terminate = false;

        private BaseDevice device;
        private am.doit.dohome.pro.Bean.UpgradeBean bean;

        public FirmwareUpgradePopup(@NonNull ManagerActivity context, am.doit.dohome.pro.Bean.UpgradeBean bean, BaseDevice dev) {
            super(context);
            mActivity = context;
            this.bean = bean;
            this.device = dev;
        }

        @Override
        protected void onCreate() {
            super.onCreate();

            progressView = (ColorfulRingProgressView) findViewById(R.id.fw_upgrade_progress_ring);
            percenLabel = (TextView) findViewById(R.id.fw_upgrade_percent_label);
            cancelBtn = (Button) findViewById(R.id.fw_upgrade_cancel_btn);

            // Cancel closes the popup, stops the socket loop at its next check, and clears
            // isUpgradeStart so the watchdog does not later report a stall.
            findViewById(R.id.fw_upgrade_cancel_btn).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    Toast.makeText(ManagerActivity.this, getString(R.string.user_cancel_upgrade), Toast.LENGTH_LONG).show();
                    terminate = true;
                    isUpgradeStart = false;
                }
            });

            LogUtil.e(LogUtil.UPGRADE, "=== 进入界面，首先下载固件到本地 ===》");
            // The download begins as soon as the popup is created, so opening this popup starts
            // the whole transfer.
            downloadFirmware();

        }

        @Override
        protected int getImplLayoutId() {
            return R.layout.firmware_upgrade_popup;
        }

        @Override
        protected int getMaxWidth() {
            return super.getMaxWidth();
        }

        @Override
        protected int getMaxHeight() {
            return super.getMaxHeight();
        }

        /**
         * Called only through updateHandler, so the views are updated on the UI thread.
         */
        public void setProgress(int val) {
            progressView.setPercent(val);
            percenLabel.setText(val + "%");
        }

        /**
         * Downloads the first image and, only after it succeeds, the second one; both go to fixed
         * names in the cache dir. A failure at either step shows a toast naming the part and
         * leaves the popup open, with isUpgradeStart still false, so the watchdog stays quiet.
         */
        private void downloadFirmware() {
            DownloadUtils.get().download(bean.getUrl1(), getCacheDir().getPath(), "u1.bin", new DownloadUtils.OnDownloadListener() {
                @Override
                public void onDownloadSuccess(File file) {
                    LogUtil.e(LogUtil.UPGRADE, "下载固件1 ====》成功");
                    DownloadUtils.get().download(bean.getUrl2(), getCacheDir().getPath(), "u2.bin", new DownloadUtils.OnDownloadListener() {
                        @Override
                        public void onDownloadSuccess(File file) {
                            LogUtil.e(LogUtil.UPGRADE, "下载固件2 ====》成功");
                            checkFiles();
                        }

                        @Override
                        public void onDownloading(int progress) {

                        }

                        @Override
                        public void onDownloadFailed(Exception e) {
                            LogUtil.e(LogUtil.UPGRADE, "下载固件2 ====》失败");
                            e.printStackTrace();
                            if (ManagerActivity.this == null) {
                                return;
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mActivity, "part2 " + getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                }

                @Override
                public void onDownloading(int progress) {

                }

                @Override
                public void onDownloadFailed(Exception e) {
                    LogUtil.e(LogUtil.UPGRADE, "下载固件1 ====》失败");
                    e.printStackTrace();
                    if (ManagerActivity.this == null) {
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mActivity, "part1 " + getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }

        /**
         * Continues on the UI thread if at least one of the two files exists; which file is
         * actually sent is decided later by the device's reply, and the socket thread opens it
         * then.
         */
        private void checkFiles() {
            if (ManagerActivity.this == null) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String f1 = getCacheDir().getPath() + "/u1.bin";
                    String f2 = getCacheDir().getPath() + "/u2.bin";
                    boolean ret1 = Utils.fileIsExists(f1);
                    boolean ret2 = Utils.fileIsExists(f2);
                    if (ret1 || ret2) {
                        LogUtil.e(LogUtil.UPGRADE, "固件1，2 ====》准备就绪");
                        startUpgrading();
                    } else {
                        Toast.makeText(mActivity, "Download file not found", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        /**
         * Chooses the package format and runs the transfer on a new thread. The new format is used
         * for one particular chip string, for firmware 4.1 or later, for the plug type, and for
         * one company id or chip name. For example, version "4.1.3" gives arr[0]=4 and arr[1]=1,
         * which selects the new format, while "3.9" keeps the old one unless one of the other
         * rules applies.
         */
        private void startUpgrading() {
            LogUtil.e(LogUtil.UPGRADE, "===== 开始升级流程 ====》");

            String[] arr = device.getDevVersion().split("\\.");
            if (TextUtils.equals(device.getChip(), "rtl8710")) {
                useNewApproach = true;
            } else if (Integer.parseInt(arr[0]) > 4 || (Integer.parseInt(arr[0]) == 4 && Integer.parseInt(arr[1]) >= 1)) {
                useNewApproach = true;
            }

            if (TextUtils.equals(device.getDeviceType(), "_DT-PLUG")) {
                useNewApproach = true;
            }

            if (TextUtils.equals(device.getCompanyId(), "_HOMEKIT") || device.getChip().toLowerCase().equals("homekit")) {
                useNewApproach = true;
            }

            LogUtil.e(LogUtil.UPGRADE, "使用" + (useNewApproach ? "新协议" : "旧协议") + "升级");

            // Counters are reset before isUpgradeStart is set, so the watchdog never compares
            // progress left over from an earlier run.
            upgradeStopCount = 0;
            currProgress = 0;
            prevProgress = 0;
            isUpgradeStart = true;

            new Thread() {
                @Override
                public void run() {
                    Socket s = null;
                    try {
                        System.out.println("~~~>  Device STA IP: " + device.getStaIp());
                        LogUtil.e(LogUtil.UPGRADE, "==== Socket连接：" + device.getStaIp() + ": 6093");

                        // Every read waits at most 5 s; a longer wait throws, which ends the loop
                        // and is reported as error 99.
                        s = new Socket(device.getStaIp(), 6093);
                        s.setSoTimeout(5000);
                        OutputStream out = s.getOutputStream();
                        DataOutputStream dos = new DataOutputStream(out);
                        InputStream is = s.getInputStream();
                        FileInputStream fis = null;

                        LogUtil.e(LogUtil.UPGRADE, "---- 发送标志位1： 开启升级");

                        byte[] recv = null;
                        if (useNewApproach) {
                            dos.write(reqSlotPkg2);
                            System.out.println("reading recv2");
                        } else {
                            dos.write(reqSlotPkg);
                            System.out.println("reading recv");
                        }
                        // Each reply is read into a fresh 128-byte buffer. Replies must begin with
                        // 0xf2 0xf2, and byte 2 chooses the step: 6 opens a file, 7 or 8 sends the
                        // next package, 10 finishes. Any other reply is logged and the loop reads
                        // again.
                        while (!terminate) {
                            recv = new byte[128];
                            int len = is.read(recv);
                            // A read of fewer than 3 bytes, including -1 when the device closes
                            // the connection, makes the thread return without sending a message;
                            // the stall watchdog then reports error 1, because isUpgradeStart is
                            // still true.
                            if (len < 3) {
                                System.out.println("ERROR: receive package length < 3");
                                return;
                            }

                            LogUtil.e(LogUtil.UPGRADE, "---- 读取响应, len= " + len + ", buf[2]= " + recv[2]);

                            if (recv[0] == (byte) 0xf2 && recv[1] == (byte) 0xf2 && recv[2] == 6) {
                                System.out.println("current slot is " + (int) recv[4]);
                                File targetFile;
                                // The byte at index 4 chooses the file: 1 sends u2.bin, 2 sends
                                // u1.bin, and any other value closes the socket and stops the
                                // thread.
                                if (recv[4] == 1) {
                                    targetFile = new File(getCacheDir().getPath() + "/u2.bin");
                                    fis = new FileInputStream(targetFile);
                                } else if (recv[4] == 2) {
                                    targetFile = new File(getCacheDir().getPath() + "/u1.bin");
                                    fis = new FileInputStream(targetFile);
                                } else {
                                    System.out.println("error slot index");
                                    s.close();
                                    return;
                                }
                                // The file length becomes the denominator for progress and is used
                                // to spot the last package.
                                targetFileSize = targetFile.length();

                                LogUtil.e(LogUtil.UPGRADE, "---- 发送标志位2： 准备发送 固件：Size= " + targetFileSize);

                                System.out.printf("target file size: %d\r\n", targetFileSize);
                                if (useNewApproach) {
                                    dos.write(startPkg2);
                                } else {
                                    dos.write(startPkg);
                                }
                            } else if (recv[0] == (byte) 0xf2 && recv[1] == (byte) 0xf2 && (recv[2] == 7 || recv[2] == 8)) {
                                // Builds the next package from the open file; each 7 or 8 reply
                                // requests exactly one package.
                                byte[] cmd = getOnePkg(fis);

                                LogUtil.e(LogUtil.UPGRADE, "---- 开始发送 固件：Size= " + cmd.length);

                                dos.write(cmd);
                                sequenceNum++;
                                //发送成功后
                                currSendLen += cmd[3] & 0xff;

                                // Example: with a 4800-byte file, after two full packages
                                // currSendLen is 480, so 480*100/4800 = 10 percent.
                                int val = (int) (currSendLen * 100 / targetFileSize);

                                LogUtil.e(LogUtil.UPGRADE, "更新进度条= " + val + "%， 接收到Len= " + currSendLen + "/ " + targetFileSize);

                                System.out.println("already sent: " + val + "% ~~ " + currSendLen + " ~~ " + targetFileSize);
                                Message m = updateHandler.obtainMessage(MSG_UPDATE_PROGRESS, val, 0);
                                updateHandler.sendMessage(m);

                                try {
                                    // Pauses 80 ms after each package before reading the next
                                    // reply.
                                    Thread.sleep(80);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else if (recv[0] == (byte) 0xf2 && recv[1] == (byte) 0xf2 && recv[2] == 10) {
                                LogUtil.e(LogUtil.UPGRADE, "---- 发送标志位3： 固件 发送完毕 ====");

                                if (useNewApproach) {
                                    out.write(endPkg2);
                                } else {
                                    out.write(endPkg);
                                }
                                System.out.println("send file end");

                                // Closing the socket here comes before the success message, so the
                                // popup is dismissed only after the end frame has been written.
                                s.close();

                                LogUtil.e(LogUtil.UPGRADE, "---- 关闭Socket： 升级成功 ====");

                                Message m = updateHandler.obtainMessage(MSG_UPDATE_OK);
                                updateHandler.sendMessage(m);
                                // Reset so a later transfer starts counting from zero.
                                currSendLen = 0;
                                sequenceNum = 0;
                                return;
                            } else {
                                System.out.println("unknown response type");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        LogUtil.e(LogUtil.UPGRADE, "异常===》Socket通信, error：" + e.getLocalizedMessage());

                        Message m = updateHandler.obtainMessage(MSG_UPGRADE_EXCEPTION, 99, 0);
                        updateHandler.sendMessage(m);
                    }
                }
            }.start();
        }

        /**
         * Byte sum that wraps at 256, taken from index 2 up to the end of the payload. The old
         * format covers the type, length and payload; for example, type 2, length 3 and payload
         * 1,2,3 sum to 11. The new format also covers the four sequence bytes, so with sequence 1
         * the same package sums to 12.
         */
        public byte getChksum(byte[] d) {
            byte chksum = 0;
            int payloadLen = (d[3] & 0xff);
            if (useNewApproach) {
                for (int i = 0; i < payloadLen + 4 + 2; i++) {
                    chksum += d[i + 2] & 0xff;
                }
            } else {
                for (int i = 0; i < payloadLen + 2; i++) {
                    chksum += d[i + 2] & 0xff;
                }
            }

            return chksum;
        }

        /**
         * 读取固件的一个Payload包
         *
         * @param is 固件文件是InputStream
         * @return 一个Payload包
         */
        public byte[] getOnePkg(InputStream is) {
            // The buffer is sized for a full package: the new format is 8 header bytes, 240
            // payload, checksum and end byte (250); the old format is 4 header bytes plus the same
            // trailer (246).
            byte[] pkg = null;
            if (useNewApproach) {
                pkg = new byte[250];
            } else {
                pkg = new byte[246];
            }
            pkg[0] = (byte) 0xf1;
            pkg[1] = (byte) 0xf1;
            pkg[2] = 2;
            int PAYLOAD_SIZE = 240;
            int i = 0;
            if (useNewApproach) {

                // Big-endian sequence number; for example, 300 is written as 0, 0, 1, 44 at
                // indexes 4 to 7.
                pkg[4] = (byte) (sequenceNum >> 24 & 0xff); //sequence #
                pkg[5] = (byte) (sequenceNum >> 16 & 0xff);
                pkg[6] = (byte) (sequenceNum >> 8 & 0xff);
                pkg[7] = (byte) (sequenceNum & 0xff);
            }
            try {

                // Reads one byte at a time until 240 bytes have been read or the file ends; i ends
                // as the number of payload bytes actually read.
                for (i = 0; i < PAYLOAD_SIZE; i++) {
                    int rd = is.read();
                    if (rd != -1) {
                        if (useNewApproach) {
                            pkg[8 + i] = (byte) rd;
                        } else {
                            pkg[4 + i] = (byte) rd; // 4 is payload start
                        }
                    } else {
                        break;
                    }
                }
            } catch (Exception e) {
                LogUtil.e(LogUtil.UPGRADE, "异常===》读取固件, error: " + e.getMessage());
                e.printStackTrace();
            }

            // If this package reaches the file size exactly, its type becomes 9 before the
            // checksum is computed. For example, with a 480-byte file the second full package has
            // 240+240 = 480 and is marked as the last one.
            if (currSendLen + i == (int) targetFileSize) {
                pkg[2] = (byte) 9;
                System.out.println("last package here2");
            }

            if (useNewApproach) {
                if (i < PAYLOAD_SIZE) {
                    byte[] finalPkg = new byte[i + 10];
                    pkg[3] = (byte) (i);
                    pkg[i + 9] = (byte) 0x7e;
                    pkg[i + 8] = getChksum(pkg);
                    for (int j = 0; j < finalPkg.length; j++) {
                        finalPkg[j] = pkg[j];
                    }

                    System.out.println("last package here");
                    pkg[2] = (byte) 9;
                    return finalPkg;
                } else if (i == PAYLOAD_SIZE) {
                    // -16 is the signed byte form of 240; the checksum reads it back with & 0xff.
                    pkg[3] = -16;
                    pkg[i + 9] = (byte) 0x7e;
                    pkg[i + 8] = getChksum(pkg);
                } else {
                    System.out.println("panic2: read byte > PAYLOAD_SIZE");
                    return null;
                }
            } else {
                // In the old format, 100 bytes read gives a 106-byte package, with the checksum at
                // index 104 and 0x7e at index 105.
                if (i < PAYLOAD_SIZE) {
                    byte[] finalPkg = new byte[i + 6];
                    pkg[3] = (byte) (i);
                    pkg[i + 5] = (byte) 0x7e;
                    pkg[i + 4] = getChksum(pkg);
                    for (int j = 0; j < finalPkg.length; j++) {
                        finalPkg[j] = pkg[j];
                    }
                    pkg[2] = (byte) 9;
                    return finalPkg;
                } else if (i == PAYLOAD_SIZE) {
                    pkg[3] = -16;
                    pkg[i + 5] = (byte) 0x7e;
                    pkg[i + 4] = getChksum(pkg);
                } else {
                    System.out.println("panic: read byte > PAYLOAD_SIZE");
                    return null;
                }
            }
            return pkg;
        }

        /**
         * Called from updateHandler when an error occurs, so the socket loop stops at its next
         * check.
         */
        public void setTerminate(boolean terminate) {
            this.terminate = terminate;
        }
    }

    /**
     * Per-device menu opened from a list row. It keeps the device and its list position; the
     * position is used only by the remove item, which looks the device up again by that index.
     */
    private class ItemPopup extends BottomPopupView {
        BaseDevice device;
        private int position;

        public ItemPopup(@NonNull Context context) {
            super(context);
        }

        public ItemPopup(@NonNull Context context, BaseDevice device, int position) {
            this(context);
            this.device = device;
            this.position = position;
        }

        @Override
        protected int getImplLayoutId() {
            return R.layout.mgr_custom_popup;
        }

        @Override
        protected int getMaxWidth() {
            return super.getMaxWidth();
        }

        @Override
        protected int getMaxHeight() {
            return super.getMaxHeight();
        }

        @Override
        protected void onCreate() {
            super.onCreate();

            findViewById(R.id.mgr_item_1).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Binding needs a login; when the helper reports no login, the menu closes.
                    if (!Utils.isLoginWithDialog(ManagerActivity.this)) {
                        dismiss();
                        return;
                    }

                    // The three OTP types refuse binding with a toast, and the menu stays open.
                    if (TextUtils.equals(device.getDeviceType(), "_DT-OTP-WY")) {
                        ToastUtil.showToast(ManagerActivity.this, R.string.otp_no_need_to_bind);
                        return;
                    }
                    if (TextUtils.equals(device.getDeviceType(), "_DT-OTP-WYRGB")) {
                        ToastUtil.showToast(ManagerActivity.this, R.string.otp_no_need_to_bind);
                        return;
                    }
                    if (TextUtils.equals(device.getDeviceType(), "_DT-OTP-STRIP")) {
                        ToastUtil.showToast(ManagerActivity.this, R.string.otp_no_need_to_bind);
                        return;
                    }

                    // BindActivity receives the device id under "devId" inside a bundle stored
                    // under the extra key "bundle".
                    Intent intent = new Intent();
                    intent.setClass(ManagerActivity.this, BindActivity.class);
                    Bundle mBundle = new Bundle();
                    mBundle.putString("devId", device.getDeviceInfo().getDeviceId());
                    intent.putExtra("bundle", mBundle);
                    ManagerActivity.this.startActivity(intent);
                    dismiss();
                }
            });
            findViewById(R.id.mgr_item_2).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only a device reached locally gets cmd 4 and the repeater screen; otherwise
                    // a toast is shown.
                    if (device.getLocal()) {
                        String str = "{\"cmd\":4}\r\n";
                        device.sendCommandSingle(str, 1);
                        RepeaterSettingActivity.start(ManagerActivity.this, device);
                    } else {
                        ToastUtil.showToast(ManagerActivity.this, R.string.disconnected_to_local_route);
                    }
                    dismiss();
                }
            });

            findViewById(R.id.mgr_item_3).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // OTP types are refused before anything is sent, and the menu stays open.
                    if (TextUtils.equals(device.getDeviceType(), "_DT-OTP-WY")
                            || TextUtils.equals(device.getDeviceType(), "_DT-OTP-STRIP")
                            || TextUtils.equals(device.getDeviceType(), "_DT-OTP-WYRGB")) {

                        ToastUtil.showToast(ManagerActivity.this, R.string.otp_do_not_support_upgrades);
                        return;
                    }

                    // A device that is not local cannot be upgraded; an error dialog is shown and
                    // the menu closes.
                    if (!device.getDeviceInfo().getLocal()) {
                        new SweetAlertDialog(ManagerActivity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText(getString(R.string.remote_dev_cannot_upgrade))
                                .show();
                        dismiss();
                        return;
                    }

                    LogUtil.e(LogUtil.UPGRADE, "===== 固件升级前，重新获取 当前设备固件信息 =====》");

                    // Starts the upgrade chain: cmd 4 is sent, the device becomes selectedDev with
                    // this activity as its hook, and the 10 s wait begins; the reply then
                    // continues in cmd4Hook.
                    String str = "{\"cmd\":4}\r\n";
                    device.sendCommandSingle(str, 1);
                    selectedDev = device;
                    selectedDev.setCmdHook(ManagerActivity.this);

                    startGetChipTimeout();
                    dismiss();
                }
            });

            findViewById(R.id.mgr_item_4).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();

                    // Only the strip type reached locally can have its output order set; any other
                    // device gets a toast after the menu closes.
                    if (!TextUtils.equals(device.getDeviceType(), "_STRIPE")) {
                        Toast.makeText(ManagerActivity.this, getString(R.string.not_strip), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!device.getDeviceInfo().getLocal()) {
                        Toast.makeText(ManagerActivity.this, getString(R.string.cannot_set_remote_strip), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Six choices, indexes 0 to 5; the chosen index becomes the cmd 35 type value.
                    String[] items = new String[]{getString(R.string.io_order_1), getString(R.string.io_order_2),
                            getString(R.string.io_order_3), getString(R.string.io_order_4),
                            getString(R.string.io_order_5), getString(R.string.io_order_6)};

                    new AlertDialog.Builder(ManagerActivity.this)
                            .setTitle(getString(R.string.setup_strip_io))
                            .setIcon(R.drawable.settings)
                            .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    onStripIOSetup(device);
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            })
                            .setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    selStripOrder = which;
                                }
                            })
                            .create()
                            .show();
                }
            });

            findViewById(R.id.mgr_item_5).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ManagerActivity.this, DevInfoActivity.class);
                    Bundle mBundle = new Bundle();
                    // DevInfoActivity receives the device id in the same bundle layout that
                    // BindActivity uses.
                    mBundle.putString("devId", device.getDeviceInfo().getDeviceId());
                    intent.putExtra("bundle", mBundle);
                    ManagerActivity.this.startActivity(intent);
                    dismiss();
                }
            });

            findViewById(R.id.mgr_item_6).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The menu closes first, and removal happens only after the warning dialog is
                    // confirmed.
                    dismiss();

                    new SweetAlertDialog(ManagerActivity.this, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText(getString(R.string.confirm_remove_device))
                            .setConfirmText(getString(R.string.confirm))
                            .setCancelText(getString(R.string.cancel))
                            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismissWithAnimation();
                                }
                            })
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismissWithAnimation();
                                    // Removes by the list position saved when the menu opened, not
                                    // by the device object.
                                    onRemoveDevice(position);
                                }
                            }).show();
                }
            });

            findViewById(R.id.mgr_item_7).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        }
    }
}
