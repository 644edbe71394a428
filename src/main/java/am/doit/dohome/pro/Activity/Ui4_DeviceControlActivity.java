/*
 * Android screen for controlling one lighting device, looked up by the "devId" string in the
 * launching intent's "bundle" extra. It hosts three tab fragments (warm, color, mode) and, on
 * request from the mode tab, full-screen mic, shake and custom fragments through the base
 * activity's show and hide helpers. Power state, the device object and title changes are pushed
 * down to the tab fragments. It keeps that device object current in two ways: a server device-list
 * query and a local UDP ping scan, started together when the Wi-Fi network changes. The shared
 * field mFindWay decides whether the local or the remote result wins.
 */
package am.doit.dohome.pro.Activity;

import am.doit.dohome.pro.Bean.BaseItemBean;
import am.doit.dohome.pro.Bean.UserBean;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.CRBulb;
import am.doit.dohome.pro.Device.DTRGB;
import am.doit.dohome.pro.Device.DTWRGB;
import am.doit.dohome.pro.Device.DTWYRGB;
import am.doit.dohome.pro.Device.DTYRGB;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.Device.Strip;
import am.doit.dohome.pro.Event.BaseEventModel;
import am.doit.dohome.pro.Event.BulbEvent;
import am.doit.dohome.pro.Fragment.ColorFragment4;
import am.doit.dohome.pro.Fragment.CustomFragment;
import am.doit.dohome.pro.Fragment.MicFragment;
import am.doit.dohome.pro.Fragment.ModeFragment4;
import am.doit.dohome.pro.Fragment.MusicFragment4;
import am.doit.dohome.pro.Fragment.ShakeFragment;
import am.doit.dohome.pro.Fragment.WarmColorFragment4;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.Interface.UdpScanInterface;
import am.doit.dohome.pro.MyView.Popup.MyPopupListAdapter;
import am.doit.dohome.pro.MyView.Popup.PopupListView;
import am.doit.dohome.pro.MyView.RecyclerView.MyBaseDecoration;
import am.doit.dohome.pro.MyView.RecyclerView.MySimpleDividerLookup;
import am.doit.dohome.pro.Networking.Networking;
import am.doit.dohome.pro.Networking.UdpScan;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Service.Music.MusicActivity;
import am.doit.dohome.pro.Service.Music.MusicCallBackDispatcher;
import am.doit.dohome.pro.Utilities.ColorUtil;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.NetworkHelper;
import am.doit.dohome.pro.Utilities.Storage;
import am.doit.dohome.pro.Utilities.ToastUtil;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import qiu.niorgai.StatusBarCompat;

public class Ui4_DeviceControlActivity extends BaseFragmentActivity implements View.OnClickListener, NetworkHelper.Observer {

    /**
     * Replaced whenever a local scan or server query returns a refreshed device, so callers should
     * read it again instead of keeping a copy.
     */
    private BaseDevice device;
    private String deviceId;

    private TextView mTitle;
    private ImageView mInfo;

    private PopupListView mPopupListView;

    /**
     * The first three tab fragments are created in InitData, the last three lazily in
     * doModeAction; the casts elsewhere assume these concrete types.
     */
    private Fragment mFragWarm, mFragColor, mFragMode, mFragMic, mFragShake, mFragCustom;

    /**
     * Selected tab: 0 warm, 1 color, 2 mode. Restored from preferences in onCreate and saved by
     * goBack.
     */
    private int mCurIndex;

    private LinearLayout mTablayout;
    private TextView mTabName1, mTabName2, mTabName3;
    private ImageView mTabImage1, mTabImage2, mTabImage3;


    private View mMaskView;
    private ObjectAnimator mAnimation;
    /**
     * -1 means nothing found yet, 0 means the server answered first while a UDP scan was pending,
     * 1 means the local scan found the device.
     */
    private int mFindWay = -1;//是否已经发现

    /**
     * Last network name seen, compared in the network callbacks so that reconnecting to the same
     * network triggers no refresh.
     */
    private String mCurSSID;

    /**
     * Cached power state, set from the device at start and then by mode commands, power events and
     * SyncPowerOnToFrags.
     */
    private boolean mIsPowerOn = false;


    @Override
    public BaseDevice getDevice() {
        return device;
    }

    @Override
    public int getContainerId() {
        return R.id.ui4_dev_ctrl_content_id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui4_layout_device_control);

        StatusBarCompat.translucentStatusBar(this, true);
        BulbEvent.register(this);

        NetworkHelper.getInstance().AddNetworkObserver(this);

        InitView();

        if (device == null || device.getDeviceInfo() == null) {
            return;
        }

        InitData();

        resetTabs();

        // The per-device key makes each device reopen on the tab it was left on; any value other
        // than 0, 1 or 2 adds no first fragment.
        mCurIndex = MySpUtil.getInt(this, "StateOn", device.getDevice_id() + "__Key_Frag_Index", 0);

        switch (mCurIndex) {
            case 0:
                mTabName1.setSelected(true);
                mTabImage1.setSelected(true);
                AddFirstFragmentNow(savedInstanceState, mFragWarm);
                break;
            case 1:
                mTabName2.setSelected(true);
                mTabImage2.setSelected(true);
                AddFirstFragmentNow(savedInstanceState, mFragColor);
                break;
            case 2:
                mTabName3.setSelected(true);
                mTabImage3.setSelected(true);
                AddFirstFragmentNow(savedInstanceState, mFragMode);
                break;
            default:
                break;
        }
    }

    /**
     * Only the three tab fragments are made here; goBack and setTabVisibility compare mCurFragment
     * against these exact instances.
     */
    private void InitData() {
        mFragWarm = new WarmColorFragment4();
        mFragColor = new ColorFragment4();
        mFragMode = new ModeFragment4();
    }


    /**
     * Needs the intent to carry a "bundle" extra; a missing or unknown id shows an error toast and
     * closes the screen after 2000 ms instead of at once.
     */
    private void InitView() {

        deviceId = getIntent().getBundleExtra("bundle").getString("devId");

        if (deviceId != null) {
            device = DeviceManager.shareInstance().getDeviceById(deviceId);
        }

        if (device == null || device.getDeviceInfo() == null) {
            Toast.makeText(this, getString(R.string.load_error), Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 2000);
            return;
        }

        // Seeds the cached power state before any fragment asks isPowerOn.
        mIsPowerOn = device.isTurnedOn();

        mMaskView = findViewById(R.id.mask_off_line_root ); //离线蒙板
        mMaskView.setOnClickListener( this );

        mCurSSID = getConnectWifiSsid();

        initTopbar(false);

        initTabLayout();
    }

    /**
     * Returns an empty string when the Wi-Fi service or its connection info is unavailable, so the
     * first network callback with a real name counts as a change.
     */
    public String getConnectWifiSsid() {
        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        if (wifiManager == null) return "";

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) return "";

        return wifiInfo.getSSID();
    }

    /**
     * Only tabs 1 to 3 have name and image views; tab 4 is a plain button that opens the timer
     * screen.
     */
    private void initTabLayout() {

        findViewById(R.id.ui4_tab_layout1).setOnClickListener(this);
        findViewById(R.id.ui4_tab_layout2).setOnClickListener(this);
        findViewById(R.id.ui4_tab_layout3).setOnClickListener(this);
        findViewById(R.id.ui4_tab_layout4).setOnClickListener(this);

        LogUtil.e(LogUtil.Crash, "=== 跟踪 Crash 后 重启: mTabName1 == null;");

        mTablayout = (LinearLayout) findViewById(R.id.ui4_dev_ctrl_tab_layout);
        mTabName1 = (TextView) findViewById(R.id.ui4_tab_name1);
        mTabImage1 = (ImageView) findViewById(R.id.ui4_tab_image1);
        mTabName2 = (TextView) findViewById(R.id.ui4_tab_name2);
        mTabImage2 = (ImageView) findViewById(R.id.ui4_tab_image2);
        mTabName3 = (TextView) findViewById(R.id.ui4_tab_name3);
        mTabImage3 = (ImageView) findViewById(R.id.ui4_tab_image3);
    }

    /**
     * A null first tab view means the views were never bound, so the screen closes rather than
     * touch null views.
     */
    private void resetTabs() {

        if (mTabName1 == null){
            finish();
            return;
        }
        mTabName1.setSelected(false);
        mTabImage1.setSelected(false);
        mTabName2.setSelected(false);
        mTabImage2.setSelected(false);
        mTabName3.setSelected(false);
        mTabImage3.setSelected(false);
    }


    /**
     * With isBlack false the overflow icon is the white variant; the animator built here only
     * spins that icon while a music scan runs, via RefreshMusicScanState.
     */
    private void initTopbar(boolean isBlack) {

        findViewById(R.id.topbar_root).setBackgroundColor(Color.TRANSPARENT);
        findViewById(R.id.topbar_root).setOnClickListener(this);

        mTitle = (TextView) findViewById(R.id.topbar_title);
        // Debug builds append the device's local-network description to the name; the same
        // expression is rebuilt in goBack and resetDeviceToFrags.
        mTitle.setText(device.getDevice_name() + (Globals.DEBUG ? device.getLocalStr(this, true) : ""));
        findViewById(R.id.topbar_decoration).setVisibility(View.GONE);
        findViewById(R.id.topbar_left).setOnClickListener(this);
        findViewById(R.id.topbar_right2).setOnClickListener(this);
        mInfo = (ImageView) findViewById(R.id.topbar_right);
        mInfo.setImageResource(isBlack == true ? R.drawable.topbar_more_black : R.drawable.topbar_more_white);
        mInfo.setOnClickListener(this);


        // One full turn per 1000 ms, restarted forever at constant speed until
        // RefreshMusicScanState ends it.
        mAnimation = ObjectAnimator.ofFloat(mInfo, "rotation", 0f, 360f);
        mAnimation.setDuration(1000);
        mAnimation.setRepeatCount(ObjectAnimator.INFINITE);
        mAnimation.setInterpolator(new LinearInterpolator());
        mAnimation.setRepeatCount(ValueAnimator.INFINITE);
        mAnimation.setRepeatMode(ValueAnimator.RESTART);


    }


    /**
     * Accepts a UDP reply only if it contains "cmd=pong" and this device's id. For example
     * "cmd=pong&device_id=ABC\r\n" loses the CRLF, splits into "cmd=pong" and "device_id=ABC", and
     * yields id "ABC". Only the first field holding both '=' and "device_id" is judged. On a match
     * the manager marks the device local and online, and the field is replaced. Returns true only
     * in that case.
     */
    private boolean parseDeviceInfo(String deviceInfo) {

        if (!deviceInfo.contains("cmd=pong")) {
            return false;
        }

        LogUtil.e(LogUtil.NET, "  === " + deviceInfo);

        if (deviceInfo.contains(deviceId)) {

            LogUtil.e(LogUtil.NET, "  === 本地扫描到-->目标设备: " + device.getSimpleDevice_id());

            String str = deviceInfo.replace("\r\n", "");
            String[] strs = str.split("&");
            for (String string : strs) {
                if (string.contains("=") && string.contains("device_id")) {
                    // Takes the text between the first and second '=' of the field, so a value
                    // containing '=' would be cut short.
                    String id = string.split("=")[1];

                    if (deviceId.equals(id)) {
                        // A null result from the manager leaves the current device untouched and
                        // reports no match.
                        BaseDevice baseDevice = DeviceManager.shareInstance().refreshDevState(deviceId, true, 1);
                        if (baseDevice == null) {
                            return false;
                        } else {
                            device = baseDevice;//更新界面设备
                            return true;
                        }
                    } else {
                        return false;
                    }
                }
            }

        }

        return false;
    }

    /**
     * Runs on every return to the screen, so the offline mask follows the device's current online
     * flag; it stays unset when InitView bailed out.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (mMaskView != null) {
            mMaskView.setVisibility( device.isOnline() ? View.GONE : View.VISIBLE );
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Holds the times of the last three taps on the top bar, oldest first.
     */
    long[] mHits = new long[3];
    /**
     * Toggled by the debug triple tap; when set, the device's short id is placed in
     * LogUtil.TraceDevID.
     */
    private boolean isAddTraceDevId = false;


    /*** 多击多次执行操作 */
    private void doMultiClickTask(boolean isDebugTask) {// 多击避免与单击事件冲突
        System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
        mHits[mHits.length - 1] = SystemClock.uptimeMillis();// 获取开机时间
        if (mHits[0] >= (SystemClock.uptimeMillis() - 500)) {// 三击间隔不能超过500ms，避免与误操作冲突

            if (isDebugTask) {

                isAddTraceDevId = !isAddTraceDevId;

                LogUtil.TraceDevID = isAddTraceDevId ? this.device.getSimpleDevice_id() : "";

                ToastUtil.showToast(this, isAddTraceDevId ? "设置跟踪设备:" + LogUtil.TraceDevID : "清除跟踪设备");
            }
            else {
                showMusicScanPopup();
            }

            // A fresh array means a fourth quick tap needs two more taps before it can fire again.
            mHits = null;
            mHits = new long[3];// 避免造成3击以上的多次重复执行
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.topbar_left:
                goBack();
                break;

            case R.id.ui4_tab_layout1:
                // Tapping the selected tab does nothing, so the fragment is not shown again.
                if (mCurIndex == 0) {
                    return;
                }
                // Before leaving for the warm tab the mode fragment is told a tab switch is
                // happening; the mode tab case does not set this flag.
                mCurIndex = 0;

                ((ModeFragment4) mFragMode).setTabSwitch(true);
                // Shows the fragment before setTabVisibility, which reads mCurFragment to decide
                // whether the tab bar stays visible.
                ShowFragmentNow(mFragWarm);
                setTabVisibility();

                resetTabs();
                mTabName1.setSelected(true);
                mTabImage1.setSelected(true);
                break;
            case R.id.ui4_tab_layout2:
                if (mCurIndex == 1) {
                    return;
                }
                // Same sequence as the first tab, with the color fragment and index 1.
                mCurIndex = 1;

                ((ModeFragment4) mFragMode).setTabSwitch(true);
                ShowFragmentNow(mFragColor);
                setTabVisibility();

                resetTabs();
                mTabName2.setSelected(true);
                mTabImage2.setSelected(true);
                break;
            case R.id.ui4_tab_layout3:
                if (mCurIndex == 2) {
                    return;
                }
                // The mode tab is shown without setting the tab-switch flag on itself.
                mCurIndex = 2;

                ShowFragmentNow(mFragMode);
                setTabVisibility();

                resetTabs();
                mTabName3.setSelected(true);
                mTabImage3.setSelected(true);
                break;

            case R.id.ui4_tab_layout4:
                // Opens the timer screen for this device; the firstTab value 1 is read by that
                // activity.
                Intent intent1 = new Intent(this, TimerActivity.class);
                Bundle bundle1 = new Bundle();
                bundle1.putString("devId", this.device.getDevice_id());
                bundle1.putInt("firstTab", 1);
                intent1.putExtra("bundle", bundle1);
                startActivity(intent1);
                break;


            case R.id.topbar_right:
                Intent intent = new Intent(this, DevInfoActivity.class);
                Bundle bundle = new Bundle();
                // Passes the id from the device info object, while the timer button uses the
                // device's own id getter.
                bundle.putString("devId", this.device.getDeviceInfo().getDeviceId());
                intent.putExtra("bundle", bundle);
                startActivity(intent);
                break;

            case R.id.topbar_root:
                doMultiClickTask(true);
                break;

        }
    }


    /**
     * Builds a one-item popup anchored on the overflow icon. Choosing the item dismisses the popup
     * and scans for music. It assumes the current fragment is a MusicFragment4, because the
     * listener casts mCurFragment to that type.
     */
    public void showMusicScanPopup(){

        ArrayList<BaseItemBean> mPopupList = new ArrayList<BaseItemBean>();

        mPopupList.add(BaseItemBean.builder(this).setId(0).setKey("  扫描音乐").build());

        MyPopupListAdapter popupAdapter = new MyPopupListAdapter(this, mPopupList, new MyPopupListAdapter.Listener() {
            @Override
            public void doMenuAction(int position) {
                if (mPopupListView != null) {
                    mPopupListView.dismissPopup();
                    mPopupListView = null;
                }

                StartToScanLocalMusic((MusicFragment4) mCurFragment);
            }
        });

        RecyclerView rcv = new RecyclerView(this);
        int padding5 = ColorUtil.dp2px(5);
        rcv.setPadding(padding5, padding5, padding5, padding5);

        MyBaseDecoration rvDecoration = new MyBaseDecoration();

        // A divider of thickness 1 in the dark gray color, with no side insets.
        rvDecoration.setDividerLookup(new MySimpleDividerLookup(1, getResources().getColor(R.color.myGrayDark), 0, 0));

        mPopupListView = PopupListView.create(this, rcv, popupAdapter, rvDecoration);

        mPopupListView.showPopup(mInfo);
    }


    /**
     * Marks the music fragment as refreshing on the calling thread, then asks the system media
     * scanner to rescan the root of external storage from a new thread. The completion callback
     * ends the refresh state and shows a toast.
     */
    private void StartToScanLocalMusic(final MusicFragment4 musicFrag) {

        musicFrag.RefreshMusicBegin();

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                String[] paths = new String[]{
                        path,};
                MediaScannerConnection.scanFile(Ui4_DeviceControlActivity.this, paths, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {

                                musicFrag.RefreshMusicComplish();

                                ToastUtil.showToast(Ui4_DeviceControlActivity.this, "扫描结束");
                            }
                        });

            }
        });

        th.start();


    }


    /**
     * For a tab fragment it saves the tab index under the device's key and closes the screen. The
     * mode tab also stops its music server and saves the mode's last index. For any other fragment
     * it only hides that fragment and restores the title, icon and tab bar. A null device closes
     * the screen without saving.
     */
    public void goBack() {
        if (device == null) {
            finish();
            return;
        }
        if (mCurFragment == mFragWarm) {
            MySpUtil.putInt(this, "StateOn", device.getDevice_id() + "__Key_Frag_Index", 0);
            finish();
        } else if (mCurFragment == mFragColor) {
            MySpUtil.putInt(this, "StateOn", device.getDevice_id() + "__Key_Frag_Index", 1);
            finish();
        } else if (mCurFragment == mFragMode) {
            ModeFragment4 frag = (ModeFragment4) mFragMode;
            frag.StopMusicServer(false);

            MySpUtil.putInt(this, "StateOn", device.getDevice_id() + "__Key_Mode_Index", frag.getLastIndex());
            MySpUtil.putInt(this, "StateOn", device.getDevice_id() + "__Key_Frag_Index", 2);

            finish();
        } else {
            HideFragmentNow(null);
            mTitle.setText(device.getDevice_name() + (Globals.DEBUG ? device.getLocalStr(this, true) : ""));
            // Checks the fragment that is current after the hide, so the info icon stays hidden
            // while another sub-fragment is still showing.
            boolean isHideInfo = mCurFragment instanceof MicFragment
                    || mCurFragment instanceof MusicFragment4
                    || mCurFragment instanceof ShakeFragment
                    || mCurFragment instanceof CustomFragment;
            mInfo.setVisibility(isHideInfo ? View.INVISIBLE : View.VISIBLE);
            setTabVisibility();
        }
    }

    @Override
    public boolean doAction(Object... obj) {
        if (obj.length == 2) {
            return doModeAction((Integer) obj[0], (Boolean) obj[1]);
        } else {
            return doModeAction((Integer) obj[0], false);
        }
    }

    /**
     * Returns true only for the three indices that open a sub-fragment (64, 66, 67). Index 65
     * opens the music screen with the flag as its play state. Indices 68 to 71 send preset channel
     * values picked by getLedType, and all other indices do nothing. Each preset marks the device
     * on and syncs the fragments.
     */
    public boolean doModeAction(int modeIndex, boolean b) {
        switch (modeIndex) {
            case 64:
                if (mFragMic == null) {
                    mFragMic = new MicFragment();
                }
                ShowFragmentNow(mFragMic);
                mTitle.setText(getString(R.string.mic));
                mInfo.setVisibility(View.INVISIBLE);
                return true;
            case 65:
                StartMusicActivityForResult(b);
                break;
            case 66:
                if (mFragShake == null) {
                    mFragShake = new ShakeFragment();
                }
                ShowFragmentNow(mFragShake);
                mTitle.setText(getString(R.string.shake));
                mInfo.setVisibility(View.INVISIBLE);
                return true;
            case 67:
                if (mFragCustom == null) {
                    mFragCustom = new CustomFragment();
                }
                ShowFragmentNow(mFragCustom);
                mTitle.setText(getString(R.string.custom));
                mInfo.setVisibility(View.INVISIBLE);
                return true;
            case 68: {
                // A type of -1 matches no branch, so nothing is sent, but power is still marked on
                // below.
                int type = getLedType();
                if (type == 5) {
                    device.sendCommand("{\"cmd\":6,\"r\":0,\"g\":0,\"b\":0,\"w\":1250,\"m\":1250}\r\n", 1);
                } else if (type == 4) {
                    device.sendCommand("{\"cmd\":6,\"r\":0,\"g\":0,\"b\":0,\"w\":2500,\"m\":2500}\r\n", 1);
                } else if (type == 3) {
                    device.sendCommand("{\"cmd\":6,\"r\":5000,\"g\":3750,\"b\":1750,\"w\":0,\"m\":0}\r\n", 1);
                }
                this.mIsPowerOn = true;
                SyncPowerOnToFrags(this.mIsPowerOn);
            }
            break;
            case 69:
                // Sent the same way for every LED type, unlike the other presets.
                device.sendCommand("{\"cmd\":7,\"index\":25,\"freq\":30}\r\n", 1);
                this.mIsPowerOn = true;
                SyncPowerOnToFrags(this.mIsPowerOn);
                break;
            case 70: {
                int type = getLedType();
                if (type == 5) {
                    device.sendCommand("{\"cmd\":6,\"r\":0,\"g\":0,\"b\":0,\"w\":0,\"m\":500}\r\n", 1);
                } else if (type == 4) {
                    device.sendCommand("{\"cmd\":6,\"r\":5000,\"g\":2500,\"b\":500,\"w\":0,\"m\":0}\r\n", 1);
                } else if (type == 3) {
                    device.sendCommand("{\"cmd\":6,\"r\":5000,\"g\":2500,\"b\":500,\"w\":0,\"m\":0}\r\n", 1);
                }
                this.mIsPowerOn = true;
                SyncPowerOnToFrags(this.mIsPowerOn);
            }
            break;
            case 71: {
                int type = getLedType();
                if (type == 5) {
                    device.sendCommand("{\"cmd\":6,\"r\":0,\"g\":0,\"b\":0,\"w\":2500,\"m\":2500}\r\n", 1);
                } else if (type == 4) {
                    device.sendCommand("{\"cmd\":6,\"r\":0,\"g\":0,\"b\":0,\"w\":5000,\"m\":5000}\r\n", 1);
                } else if (type == 3) {
                    device.sendCommand("{\"cmd\":6,\"r\":5000,\"g\":5000,\"b\":3000,\"w\":0,\"m\":0}\r\n", 1);
                }
                this.mIsPowerOn = true;
                SyncPowerOnToFrags(this.mIsPowerOn);
            }
            break;
            default:
                break;
        }
        return false;
    }

    /**
     * Maps the device to a channel-count code used to pick the preset commands. Strips are classed
     * by their upper-cased id: "_STRIPE-WYRGB" gives 5, "_STRIPE-WRGB" or "_STRIPE-YRGB" gives 4,
     * "_STRIPE-RGB" or anything else gives 3. Other devices are classed by class: 5, 4, 3, or -1
     * when none match. A null device or id gives -1.
     */
    private int getLedType() {
        if (this.device == null || this.device.getDevice_id() == null) {
            return -1;
        }
        String key = this.device.getDevice_id().toUpperCase();
        if (this.device instanceof Strip) {
            // Checked before the shorter patterns; "_STRIPE-WYRGB" contains none of the other
            // three substrings, so the order only reflects priority.
            if (key.contains("_STRIPE-WYRGB")) {
                return 5;
            }
            if (key.contains("_STRIPE-WRGB")
                    || key.contains("_STRIPE-YRGB")) {
                return 4;
            }
            if (key.contains("_STRIPE-RGB")) {
                return 3;
            }
        } else if (this.device instanceof DTWYRGB) {
            return 5;
        } else {
            return (this.device instanceof DTWRGB) || (this.device instanceof DTYRGB) || (this.device instanceof CRBulb) ?
                        4 : !(this.device instanceof DTRGB) ? -1 : 3;
        }
        // Reached only by a strip whose id matches none of the three patterns.
        return 3;
    }

    /**
     * Request code 111 must match the check in onActivityResult; the "state" flag passes the
     * current play state to the music screen.
     */
    private void StartMusicActivityForResult(boolean IsPlay) {
        LogUtil.e(LogUtil.MusicState, "=== DevicActivity: 进入音乐模块-- 00");

        Intent intent = new Intent();
        intent.setClass(this, MusicActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("devId", this.device.getDevice_id());
        bundle.putBoolean("state", IsPlay);
        intent.putExtra("bundle", bundle);

        startActivityForResult(intent, 111);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on result code 100 from request 111. Missing extras give a null path and list
        // and a play state of true. All three are handed to the mode fragment.
        if (resultCode == 100 && requestCode == 111) {
            String path = data.getStringExtra("key_music_path");
            boolean isPlay = data.getBooleanExtra("key_music_state", true);
            ArrayList listTemp = data.getParcelableArrayListExtra("tracks");

            LogUtil.e(LogUtil.MusicState, "=== DevicActivity: IsPlay = " + isPlay + ",  Path= " + path);

            ((ModeFragment4) mFragMode).setModeMusicData(listTemp, path, isPlay);
        }
    }

    @Override
    public void handleFragShow() {
        setTabVisibility();
    }

    /**
     * The tab bar is shown only while one of the three tab fragments is current; sub-fragments get
     * the full screen.
     */
    public void setTabVisibility() {
        boolean isTabFrag = mCurFragment == mFragWarm || mCurFragment == mFragColor || mCurFragment == mFragMode;
        mTablayout.setVisibility(isTabFrag ?View.VISIBLE : View.GONE);
    }

    /**
     * While a scan runs, the overflow icon becomes a visible, spinning upgrade icon; when it
     * stops, the animator ends and the icon is hidden with the white image restored.
     */
    public void RefreshMusicScanState(boolean isStart){
        if(mInfo == null ) {
            return ;
        }

        mInfo.setVisibility(isStart ? View.VISIBLE : View.INVISIBLE);

        mInfo.setImageResource((isStart ?  R.drawable.ic_upgrade : R.drawable.topbar_more_white ));

        if (isStart) {
            mAnimation.start();
        } else {
            mAnimation.end();
        }
    }


    /**
     * Shows a decibel label and the value in the title; it touches the view directly, so it must
     * be called on the main thread.
     */
    public void setTitleStr( int pan ){
        if(mTitle != null) {
            mTitle.setText("分贝: " + pan) ;
        }
    }

    /**
     * Same title update for callers on other threads, posted to the main thread.
     */
    public void setTitleStrInthread( final String pan ){

        runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    if(mTitle != null) {
                        mTitle.setText( pan ) ;
                    }
                }

            }
        );


    }


    /**
     * Hands the refreshed device to each existing tab fragment on the caller's thread, which may
     * be a network thread. The title is rebuilt on the main thread from the device field, not from
     * the argument.
     */
    public void resetDeviceToFrags(BaseDevice dev) {
        LogUtil.e(LogUtil.NET, "  === 同步设备到子页面 === ");

        if (mFragWarm != null) {
            ((WarmColorFragment4) mFragWarm).resetDevice(dev);
        }
        if (mFragColor != null) {
            ((ColorFragment4) mFragColor).resetDevice(dev);
        }
        if (mFragMode != null) {
            ((ModeFragment4) mFragMode).resetDevice(dev);
        }

        if (mTitle != null) {

            runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        String title = device.getDevice_name() + (Globals.DEBUG ? device.getLocalStr(Ui4_DeviceControlActivity.this, true) : "");

                        mTitle.setText( title );

                        LogUtil.e(LogUtil.NET, "  === 标题 已经重置: " + title + "  ---------------------------------- ");
                    }
                });

        }
    }

    //同步开关状态到子页面
    public void SyncPowerOnToFrags(boolean isTurnOn) {
        // Stores the state first so isPowerOn matches what the fragments were told.
        mIsPowerOn = isTurnOn;

        if (mFragWarm != null) {
            ((WarmColorFragment4) mFragWarm).setPowerOn(isTurnOn);
        }
        if (mFragColor != null) {
            ((ColorFragment4) mFragColor).setPowerOn(isTurnOn);
        }
        if (mFragMode != null) {
            ((ModeFragment4) mFragMode).setPowerOn(isTurnOn);
        }
    }


    @Override
    public boolean isPowerOn(){
        return mIsPowerOn;
    }

    /**
     * Updates only the cached flag; fragments are not notified, unlike SyncPowerOnToFrags.
     */
    public void setPowerOn( boolean isPowerOn  ){
        mIsPowerOn = isPowerOn;
    }



    //刷新本设备
    private void loadFromServer(final boolean waitUdp) {
        UserBean user = Storage.getUser(this);
        if (user == null) {
            return;
        }

        // A new client per call, with a 5-minute connect timeout and a pool of at most 5 idle
        // connections kept for 1 minute.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.MINUTES)
                .connectionPool(new ConnectionPool(5, 1, TimeUnit.MINUTES))
                .build();
        Request request = new Request.Builder()
                .get()
                .url("https://api.example/mobile_app/device_list_led.php?" +
                        "open_id=" + user.getOpenId() +
                        "&token=" + user.getToken())
                .build();
        client.newCall(request).enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {
                ToastUtil.showToastInThread(Ui4_DeviceControlActivity.this, R.string.net_error);
            }

            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                // Parses only a body with no "ret" key, not the literal "null", and containing
                // this device's id; error bodies fall through to the token check below.
                if (!json.contains("\"ret\":") &&
                        !TextUtils.equals(json, "null") &&
                        json.contains(deviceId)) {

                    LogUtil.e(LogUtil.NET, "  === 远程发现--> 目标设备: " + device.getSimpleDevice_id());

                    try {
                        JSONArray array = new JSONArray(json);
                        for (int i = 0; i < array.length(); ++i) {
                            JSONObject obj = array.getJSONObject(i);
                            if (obj != null) {
                                // Each entry must have all five fields; a missing one throws, and
                                // the catch below ends the whole loop, not just that entry.
                                String devId = obj.getString("device_id");
                                obj.getString("device_key");
                                obj.getString("device_name");
                                int state = obj.getInt("device_stat");
                                obj.getInt("remote_control");

                                if (devId != null && devId.equals(deviceId)) {

                                    LogUtil.e(LogUtil.NET, "  === 远程发现--> 解析正确: " + device.getSimpleDevice_id());

                                    if (Globals.DEBUG && state == 0) {
                                        ToastUtil.showToastInThread(Ui4_DeviceControlActivity.this, "注意： 远程设备 已经离线");
                                    }
                                    if (state == 0) {

                                        LogUtil.e(LogUtil.NET, "  === 远程发现--> 设备已经离线: " + device.getSimpleDevice_id());
                                    }
                                    if (waitUdp) {
                                        // No local result yet, so the remote state is applied and
                                        // mFindWay set to 0; if the UDP scan finds the device
                                        // later, its local state replaces this one.
                                        if (mFindWay <= 0) {
                                            mFindWay = 0;
                                            BaseDevice dev = DeviceManager.shareInstance().refreshDevState(devId, false, state);
                                            if (dev != null) {
                                                device = dev;

                                                LogUtil.e(LogUtil.NET, "  === 远程发现(本地未发现)--> 设备同步到远程: " + device.getSimpleDevice_id());
                                                resetDeviceToFrags(device);
                                            }
                                        } else if (mFindWay == 1) {
                                            mFindWay = -1;

                                            LogUtil.e(LogUtil.NET, "  === 已是本地设备--> 本地已扫描到，无需处理: " + device.getSimpleDevice_id() + device.getLocalStr(Ui4_DeviceControlActivity.this, true));
                                        }
                                    } else {
                                        // Without a pending scan the remote state is applied at
                                        // once.
                                        BaseDevice dev = DeviceManager.shareInstance().refreshDevState(devId, false, state);
                                        if (dev != null) {
                                            device = dev;

                                            mFindWay = -1;

                                            LogUtil.e(LogUtil.NET, "  === 无需UDP扫描--> 直接更新到 远程状态: " + device.getSimpleDevice_id() + device.getLocalStr(Ui4_DeviceControlActivity.this, true));

                                            resetDeviceToFrags(device);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // This error code triggers a token refresh; on success the same query runs again,
                // and failures are ignored, so there is no endless retry.
                if (json.contains("\"ret\":\"9\"")) {
                    if (Globals.DEBUG) {
                        ToastUtil.showToastInThread(Ui4_DeviceControlActivity.this, "注意： Token已过期，先更新Token");
                    }

                    LogUtil.e(LogUtil.NET, "  === 远程发现-->Token已过期，先更新Token: " + device.getSimpleDevice_id());

                    //token over date
                    Networking.updateToken(Ui4_DeviceControlActivity.this, new Networking.UpdateTokenCallback() {
                        public void onUpdateTokenSuccess(String token, String expired) {
                            if (Globals.DEBUG) {
                                ToastUtil.showToastInThread(Ui4_DeviceControlActivity.this, "Token已更新，\n重新查询服务器上设备");
                            }

                            LogUtil.e(LogUtil.NET, "  === 远程发现--> Token更新成功，重新查询服务器上设备");

                            loadFromServer(waitUdp);
                        }

                        public void onFailToUpdateToken() {
                        }

                        public void onUpdateTokenFailed(String msg) {
                        }
                    });
                }
            }
        });

    }


    //扫描本地设备
    private UdpScan udpScanThread = null;

    /**
     * Starts at most one scan: a running scan leaves the field non-null and this call does
     * nothing. It broadcasts "cmd=ping\r\n" on port 6091 and checks each reply with
     * parseDeviceInfo. The first match sets mFindWay to 1, stops the scan and pushes the device to
     * the fragments.
     */
    private void scanLocalDev() {
        if (udpScanThread == null) {
            udpScanThread = new UdpScan(this, "cmd=ping\r\n", 6091, new UdpScanInterface() {
                public void scanDone(String devInfo) {
                    if (parseDeviceInfo(devInfo)) {
                        mFindWay = 1;

                        LogUtil.e(LogUtil.NET, "  === 更新到 局域网状态: " + device.getSimpleDevice_id() + "(局域网)");

                        if (Globals.DEBUG) {
                            ToastUtil.showToastInThread(Ui4_DeviceControlActivity.this, "更新到 局域网状态");
                        }

                        udpScanThread.setStop();
                        udpScanThread = null;

                        resetDeviceToFrags(device);
                    }
                }
            });
            udpScanThread.start();

            // After 6000 ms a scan that has not matched is stopped and the flag reset; if the
            // server had not answered first, a note that the device may be offline is logged.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (udpScanThread != null) {
                        LogUtil.e(LogUtil.NET, "  === 【本地扫描超时】--> 未扫描到当前设备 ");

                        if (mFindWay == 0) {
                            mFindWay = -1;

                        } else {

                            mFindWay = -1;

                            LogUtil.e(LogUtil.NET, "  === 【注意】--> 远程暂时也没发现，设备可能 已离线或 不存在");
                        }
                        udpScanThread.setStop();
                        udpScanThread = null;
                    }
                }
            }, 6000L);
        }
    }


    //----------------------------- 网络状态 通知 回调  -----------------------------


    @Override
    public void handleMobileConnected(int netState, String curSSID) {
        // Ignores empty names and the network already recorded; on a real change it queries only
        // the server, without a local scan.
        if (curSSID != null && !"".equals(curSSID)) {

            if (curSSID.equals(mCurSSID)) {
                return;
            }

            if (Globals.DEBUG) {
                ToastUtil.showToast(this, "当前为：移动网络");
            }

            LogUtil.e(LogUtil.NET, "  === 切换到移动网络: ");


            mCurSSID = curSSID;

            loadFromServer(false);
        }
    }

    @Override
    public void handleWifiConnected(String curSSID) {
        // Same change test as the mobile case, but it refreshes through both server and local
        // scan.
        if (curSSID != null && !"".equals(curSSID)) {

            if (curSSID.equals(mCurSSID)) {
                return;
            }

            if (Globals.DEBUG) {
                ToastUtil.showToast(this, "Wifi已改变: " + mCurSSID + " --> " + curSSID);
            }

            LogUtil.e(LogUtil.NET, "  === 网络已改变: " + mCurSSID + " ---> " + curSSID + "  重新 加载设备");

            mCurSSID = curSSID;

            ToRefreshDevNetState();
        }
    }

    /**
     * After a 500 ms delay it clears the found flag, then starts the server query in waiting mode
     * before the UDP scan, so either result can set mFindWay first.
     */
    private void ToRefreshDevNetState() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                mFindWay = -1;

                loadFromServer(true);

                scanLocalDev();
            }
        }, 500);
    }

    @Override
    public void handleNetworkDisconnected() {
        if (Globals.DEBUG) {
            ToastUtil.showToast(this, "无网络");
        }

        LogUtil.e(LogUtil.NET, "  === 网络已断开: ");

    }

    @Override
    public void onDestroy() {
        // Undoes what onCreate set up: music callbacks, the mode fragment's music server, the
        // event bus and the network observer registration.
        super.onDestroy();

        MusicCallBackDispatcher.getInstance().CleanCallBacks();

        if (mFragMode != null) {
            ((ModeFragment4) mFragMode).StopMusicServer(false);
        }



        BulbEvent.unregister(this);

        NetworkHelper.getInstance().RemoveNetworkObserver(this);
    }


    /**
     * Runs on the main thread; event code 1048576 carries a map from device id to power state, and
     * only the entry for this device is applied.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void BaseBulbEvent(BaseEventModel eventModel) {
        switch (eventModel.getCode()) {
            case 1048576://直接通知控制

                HashMap<String, Boolean> data = (HashMap<String, Boolean>) eventModel.getData();
                if (data != null) {
                    // Events for other devices are ignored, so one broadcast can serve many
                    // screens.
                    if (data.containsKey(device.getDevice_id())) {
                        mIsPowerOn = data.get(device.getDevice_id());

                        SyncPowerOnToFrags(mIsPowerOn);
                    }
                }

                break;
            default:
                break;
        }
    }


    /**
     * Sends a command with random values: h 0 to 360, s 0 to 100, i 10 to 100, and t 0 to 9.
     * nextInt(1) can only return 0, so smooth is always 0. The command text is also shown as a
     * toast.
     */
    public void fotTestCmd() {
        int h = new Random().nextInt(361);
        int s = new Random().nextInt(101);
        int i = new Random().nextInt(91) + 10;
        int iff = new Random().nextInt(1);
        int t = new Random().nextInt(10);


        String cmd = "{\"cmd\":300,\"h\":" + h + ",\"s\":" + s + ",\"i\":" + i + ",\"smooth\":" +
                iff + ",\"t\":" + t + "}\r\n";

        device.sendCommand(cmd, 1);

        ToastUtil.showToast(this, cmd);
    }


}
