/*
 * Runs the control screen for one light strip. onCreate looks up the device by the "devId" string
 * in the intent's "bundle" extra, sets the colorful and mic flags from substrings of the device
 * id, builds the top bar and four bottom tabs, and reopens the tab index saved for that device.
 * When the Wi-Fi network changes, it re-checks where the device is reachable by running a server
 * device-list query and a local UDP ping scan side by side; mFindWay records which of the two
 * found the device first. It also hosts the music player: it relays player callbacks to the media
 * and playlist fragments, runs a 50 ms progress timer while playing, and turns visualizer
 * amplitudes into light commands. Power-state events from the event bus are passed down to the
 * color fragment.
 */
package am.doit.dohome.pro.Activity;

import am.doit.dohome.pro.Bean.BaseItemBean;
import am.doit.dohome.pro.Bean.UserBean;
import am.doit.dohome.pro.Component.BulbMediaPlayer;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.Device.OTPLight;
import am.doit.dohome.pro.Event.BaseEventModel;
import am.doit.dohome.pro.Event.BulbEvent;
import am.doit.dohome.pro.Fragment.StripColorFragment;
import am.doit.dohome.pro.Fragment.StripMediaFragment;
import am.doit.dohome.pro.Global.GlobalApplication;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.Interface.UdpScanInterface;
import am.doit.dohome.pro.MyView.Popup.MyInputCenterPopupView;
import am.doit.dohome.pro.MyView.Popup.MyPopupListAdapter;
import am.doit.dohome.pro.MyView.Popup.PopupListView;
import am.doit.dohome.pro.MyView.RecyclerView.MyBaseDecoration;
import am.doit.dohome.pro.MyView.RecyclerView.MySimpleDividerLookup;
import am.doit.dohome.pro.Networking.Networking;
import am.doit.dohome.pro.Networking.UdpScan;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Service.Music.BulbMusicService;
import am.doit.dohome.pro.Service.Music.MusicCallBackDispatcher;
import am.doit.dohome.pro.Service.Music.MusicMediaManager;
import am.doit.dohome.pro.Service.Music.MusicPlayerManager;
import am.doit.dohome.pro.Service.Music.PlayListFragmentNew;
import am.doit.dohome.pro.Service.Music.UploadShareFragmentNew;
import am.doit.dohome.pro.Utilities.ColorUtil;
import am.doit.dohome.pro.Utilities.Conversion;
import am.doit.dohome.pro.Utilities.LocalTrack;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.NetworkHelper;
import am.doit.dohome.pro.Utilities.Storage;
import am.doit.dohome.pro.Utilities.TimeOutHandler;
import am.doit.dohome.pro.Utilities.ToastUtil;
import am.doit.dohome.pro.Utilities.Utils;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.edu.zafu.corepage.base.BaseFragment;
import cn.edu.zafu.corepage.core.CoreAnim;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.lxj.xpopup.interfaces.OnInputConfirmListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import qiu.niorgai.StatusBarCompat;

/**
 * Serves as the callback target for the music visualizer, the popup menu adapter, the local music
 * scan, view clicks and network changes, so all of these arrive in this one object.
 */
public class StripControlActivity extends cn.edu.zafu.corepage.base.BaseActivity implements BulbMusicService.OnMusicVisualizerCallBack,
        MyPopupListAdapter.Listener, MusicMediaManager.MusicLoadListener,
        View.OnClickListener, NetworkHelper.Observer {

    private TextView mTitle;
    private ImageView mInfo;
    /**
     * Endless linear rotation of the info icon, one full turn per second, configured in
     * initTopbar.
     */
    private ObjectAnimator mAnimation;

    /**
     * Overlay that onStart shows while the device reports itself offline.
     */
    private View mMaskView;
    /**
     * Current device object. The UDP scan or the server query replaces it whenever
     * DeviceManager.refreshDevState returns a non-null device.
     */
    private BaseDevice device;
    public BaseDevice getDevice() {
        return device;
    }
    /**
     * Id taken from the intent. It is used to pick this device out of UDP pong replies and out of
     * the server's device list.
     */
    private String deviceId;

    /**
     * True when the device id contains "_STRIPE-WS2812". Together with IsMicSupport it sends
     * visualizer data as command 44 instead of the RGB command 6 built in handleMusicCommand.
     */
    private boolean IsColorful = false;
    public boolean IsColorful(){
        return IsColorful;
    }

    /**
     * Last network name seen. The network callbacks compare against it so a repeated notice for
     * the same network does nothing.
     */
    private String mCurSSID;
    private boolean IsMicSupport = false;
    public boolean IsMicSupport(){
        return IsMicSupport;
    }
    /**
     * While true, setTabVisibility(boolean) keeps the bottom tabs visible whatever it is asked to
     * do.
     */
    private boolean IsMainPage = true;
    public boolean isMainPage() {
        return IsMainPage;
    }
    public void setIsMainPage(boolean isMainPage) {
        this.IsMainPage = isMainPage;
    }

    /**
     * Which route last found the device: 1 means the local UDP scan, 0 means the server while the
     * scan had not yet found it, and -1 means reset. ToRefreshDevNetState sets it to -1 before it
     * starts both lookups.
     */
    private int mFindWay = -1;
    /**
     * The order of steps matters. Event and network registration come first, the device lookup can
     * end the screen early, and initTopbar and initTabLayout must run before resetTabs and the tab
     * switch, which use the fields they fill.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        StatusBarCompat.translucentStatusBar(this, true);
        BulbEvent.register(this);
        NetworkHelper.getInstance().AddNetworkObserver(this);

        //  <<<<<<<< 获取数据 >>>>>>>>>>>>>>>>>>>>>>>>>>>>>
        Bundle b = getIntent().getBundleExtra("bundle");
        // A missing id, an unknown device or a device without info all count as a load error.
        deviceId = b.getString("devId");
        boolean dataError = (deviceId == null);
        if( !dataError ){
            device = DeviceManager.shareInstance().getDeviceById(deviceId);
            dataError = ( device==null || device.getDeviceInfo()==null );
        }
        // Returning here skips every view lookup, so mMaskView, mTablayout and mInfo stay null.
        // onStart and onBackPressed check for that.
        if(dataError){
            finishForLoadDataError();
            return;
        }

        //  <<<<<<<< 找到布局元素 >>>>>>>>>>>>>>>>>>>>>>>>>>>>>
        IsPowerOn = device.isTurnedOn();
        // Both flags are plain substring tests on the full device id.
        IsColorful = device.getDevice_id().contains("_STRIPE-WS2812");
        IsMicSupport = device.getDevice_id().contains("-MIC");

        mMaskView = findViewById(R.id.mask_off_line_root);
        mMaskView.setOnClickListener(this);

        // Taken now so that the first network callback for the network already in use is ignored.
        mCurSSID = getConnectWifiSsid();

        //  <<<<<<<< 创建底部 Fragment >>>>>>>>>>>>>>>>>>>>>>>>>>>>>
        initTopbar(false);
        initTabLayout();

        resetTabs();
        // The default applies only when no share id has been saved. nextInt(101) gives a value
        // from 0 to 100, so a first run might store "42".
        mShareId = MySpUtil.getString(this, "Music", "key_music_share_id", "" + new Random().nextInt(99 + 2));
        // The key is built from this device's id plus a fixed suffix, so each device remembers its
        // own tab index. The default is 0, the color tab.
        mCurIndex = MySpUtil.getInt(this, "StateOn",device.getDevice_id() + "__Key_Strip_Frag_Index", 0);
        // Each case highlights its tab and opens the matching page with no animation. Index 3
        // opens the "Task" page inside this screen, while tapping tab 4 in onClick starts
        // TimerActivity instead. Any other stored value opens no page.
        switch (mCurIndex) {
            case 0:
                mTabName1.setSelected(true);
                mTabImage1.setSelected(true);
                mFragColor = openPage("Color", null, CoreAnim.none, false);
                break;
            case 1:
                mTabName2.setSelected(true);
                mTabImage2.setSelected(true);
                mFragMode = openPage("Mode", null, CoreAnim.none, false);
                break;
            case 2:
                mTabName3.setSelected(true);
                mTabImage3.setSelected(true);
                mFragMedia = (StripMediaFragment) openPage("Media", null, CoreAnim.none, false);
                break;
            case 3:
                mTabName4.setSelected(true);
                mTabImage4.setSelected(true);
                mFragTimeTask = openPage("Task", null, CoreAnim.none, false);
                break;
        }
    }

    /**
     * Shows the load-error toast at once and closes the screen 2000 ms later. The Handler is
     * created on the UI thread, so finish runs there.
     */
    public void finishForLoadDataError() {
        ToastUtil.showToast(this, getString(R.string.load_error));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 2000);
    }

    /**
     * Returns "" when the Wi-Fi service or its connection info is unavailable. Otherwise it
     * returns the SSID as WifiInfo reports it, which the network callbacks later compare against.
     */
    public String getConnectWifiSsid() {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return "";
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return "";
        }
        return wifiInfo.getSSID();
    }

    private LinearLayout mTablayout;
    private TextView mTabName1;
    private ImageView mTabImage1;
    private TextView mTabName2;
    private ImageView mTabImage2;
    private TextView mTabName3;
    private ImageView mTabImage3;

    private TextView mTabName4;
    private ImageView mTabImage4;
    /**
     * Index of the highlighted tab, 0 to 3. onClick uses it to ignore a tap on the tab that is
     * already selected.
     */
    private int mCurIndex;
    /**
     * These keep the fragments returned by openPage. setTabVisibility() compares the active
     * fragment against them by reference, and each one stays null until its page has been opened.
     */
    private Fragment mFragMode;
    private Fragment mFragColor;
    private StripMediaFragment mFragMedia;
    private Fragment mFragTimeTask;

    /**
     * On the main page the tabs stay visible. Elsewhere the show argument decides between VISIBLE
     * and GONE.
     */
    public void setTabVisibility(boolean show) {
        if (IsMainPage) {
            mTablayout.setVisibility(View.VISIBLE);
        } else {
            mTablayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Routes taps on all four tab containers to onClick and caches the name and image views that
     * resetTabs and the selection code toggle.
     */
    private void initTabLayout() {
        findViewById(R.id.strip_tab_layout1).setOnClickListener(this);
        findViewById(R.id.strip_tab_layout2).setOnClickListener(this);
        findViewById(R.id.strip_tab_layout3).setOnClickListener(this);
        findViewById(R.id.strip_tab_layout4).setOnClickListener(this);

        mTablayout = findViewById(R.id.strip_ctrl_tab_layout);
        mTabName1 = findViewById(R.id.strip_tab_name1);
        mTabImage1 = findViewById(R.id.strip_tab_image1);
        mTabName2 = findViewById(R.id.strip_tab_name2);
        mTabImage2 = findViewById(R.id.strip_tab_image2);
        mTabName3 = findViewById(R.id.strip_tab_name3);
        mTabImage3 = findViewById(R.id.strip_tab_image3);
        mTabName4 = findViewById(R.id.strip_tab_name4);
        mTabImage4 = findViewById(R.id.strip_tab_image4);
    }

    /**
     * Clears the selected state on all eight tab views, so callers can then mark just one tab as
     * selected.
     */
    private void resetTabs() {
        mTabName1.setSelected(false);
        mTabImage1.setSelected(false);
        mTabName2.setSelected(false);
        mTabImage2.setSelected(false);
        mTabName3.setSelected(false);
        mTabImage3.setSelected(false);
        mTabName4.setSelected(false);
        mTabImage4.setSelected(false);
    }

    /**
     * Starts from device.isTurnedOn() in onCreate. BaseBulbEvent, SyncPowerOnToFrags and
     * setPowerOn update it afterwards.
     */
    private boolean IsPowerOn = false;
    /**
     * Needs device to be set, because the title is read from it. The isLight flag picks the black
     * "more" icon; otherwise the white one is used.
     */
    private void initTopbar(boolean isLight) {
        findViewById(R.id.topbar_root).setBackgroundColor(Color.TRANSPARENT);
        findViewById(R.id.topbar_root).setOnClickListener(this);

        mTitle = findViewById(R.id.topbar_title);
        // The local-status suffix from getLocalStr is added only while Globals.DEBUG is on.
        mTitle.setText(device.getDevice_name()+(Globals.DEBUG?device.getLocalStr(this,true):"" ));
        mTitle.setClickable(true);
        mTitle.setOnClickListener(this);

        View vDeco = findViewById(R.id.topbar_decoration);
        vDeco.setVisibility(View.GONE);

        ImageView mBack = findViewById(R.id.topbar_left);
        mBack.setOnClickListener(this);
        findViewById(R.id.topbar_right2).setOnClickListener(this);

        mInfo = findViewById(R.id.topbar_right);
        mInfo.setImageResource(isLight?R.drawable.topbar_more_black: R.drawable.topbar_more_white);
        mInfo.setOnClickListener(this);

        // A repeat count of -1 is ValueAnimator.INFINITE, so once started the icon keeps turning
        // from 0 to 360 degrees every 1000 ms.
        mAnimation = ObjectAnimator.ofFloat(mInfo, "rotation", 0.0F, 360.0F);
        mAnimation.setDuration(1000L);
        mAnimation.setRepeatCount(-1);
        mAnimation.setInterpolator(new LinearInterpolator());
        mAnimation.setRepeatCount(-1);//动画次数
        mAnimation.setRepeatMode(ValueAnimator.RESTART);///动画模式
    }

    /**
     * With isDark true the white settings icon is shown; otherwise the white "more" icon.
     */
    public void resetTopbarIcons(boolean isDark){
        mInfo.setImageResource(isDark?R.drawable.topbar_setting_white: R.drawable.topbar_more_white);
    }

    /**
     * Accepts a UDP reply only if it holds "cmd=pong" and this device's id. It strips CRLF and
     * splits the reply on "&" into key=value pairs. The first pair that contains "device_id"
     * decides the result: on an exact id match the device is refreshed as local with status 1 and
     * true is returned; on a mismatch the loop stops and false is returned. For example,
     * "cmd=pong&device_id=ABC" with deviceId "ABC" returns true.
     */
    private boolean parseDeviceInfo(String value) {
        if (!value.contains("cmd=pong")) {
            return false;
        }
        LogUtil.e(LogUtil.NET,"  === "+value);

        // This substring test is only a quick filter; the exact comparison happens on the parsed
        // pair below.
        if (value.contains(deviceId)) {
            LogUtil.e(LogUtil.NET,"  === 本地扫描到-->目标设备: "+device.getSimpleDevice_id());

            value = value.replace("\r\n", "");
            String[] strings = value.split("&");
            int count = strings.length;
            for (int index = 0; index < count; ++index) {
                String string = strings[index];
                if (string.contains("=") && string.contains("device_id")) {
                    // Takes the text between the first and second "=" of the pair.
                    String id = string.split("=")[1];
                    if (deviceId.equals(id)) {
                        // A null result leaves device unchanged and counts as not found.
                        BaseDevice baseDevice = DeviceManager.shareInstance().refreshDevState(deviceId, true, 1);
                        if (baseDevice == null) {
                            return false;
                        }
                        device = baseDevice;
                        return true;
                    }
                    break;
                }
            }
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // not set up when loading the device failed
        if (mMaskView != null) {
            // This check runs on every start, so coming back from another screen shows the
            // device's current online state.
            mMaskView.setVisibility(device.isOnline() ? View.GONE : View.VISIBLE);
        }
    }

    //======== [start] test =============//
    long[] mHits = new long[3];
    /**
     * Toggled by three quick taps on the title or the top bar. While true, LogUtil.TraceDevID
     * holds this device's short id.
     */
    private boolean addTraceId = false;
    /**
     * mHits is a sliding window of the last three tap times. Each tap drops the oldest entry and
     * appends the current time, and the action fires when the oldest is no more than 500 ms old.
     * For example, taps at 1000, 1200 and 1400 ms fire it, because 1000 >= 1400 - 500. onClick
     * calls this only with false, which toggles device tracing.
     */
    private void doMultiClickTask(boolean isPage){
        System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
        mHits[mHits.length - 1] = SystemClock.uptimeMillis();//记录按下时的毫秒数

        if (mHits[0] >= SystemClock.uptimeMillis() - 500) {//判断500毫秒内连续按下3次
            if(isPage){
                Globals.DEBUG = !Globals.DEBUG;
                ToastUtil.showToast(this,"调试模式："+(Globals.DEBUG?"已打开":"已关闭"));

            }else {
                addTraceId = !addTraceId;
                LogUtil.TraceDevID = addTraceId ? device.getSimpleDevice_id() : "";
                ToastUtil.showToast(this, addTraceId ? "设置跟踪设备:" + LogUtil.TraceDevID : "清除跟踪设备");
            }
            // Replacing the window with zeros means three fresh taps are needed before the action
            // can fire again.
            mHits = null;
            mHits = new long[3];
        }
    }
    //======== [end] test =============//

    @Override
    public void onClick(View v) {
        boolean isFragmentTop = false;
        // Handles top-bar and tab clicks. The "more" button opens the music menu only while the
        // Share or PlayList page is on top; otherwise it opens the device info screen.
        switch (v.getId()) {
            case R.id.topbar_left:
                onBackPressed();
                break;
            case R.id.topbar_right:
                isFragmentTop = isFragmentTop("Share");
                if (isFragmentTop || isFragmentTop("PlayList")) {
                    showPopupMenuNew(v);
                } else {
                    // The devId is passed in a "bundle" extra, the same shape onCreate reads.
                    Intent intent = new Intent(this, DevInfoActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("devId", device.getDeviceInfo().getDeviceId());
                    intent.putExtra("bundle", bundle);
                    startActivity(intent);
                }
                break;

            case R.id.topbar_root:
            case R.id.topbar_title:
                doMultiClickTask(false);
                break;

            // Taps on the tab that is already current return at once, so the page is not opened a
            // second time.
            case R.id.strip_tab_layout1:
                if (mCurIndex == 0) return;
                mCurIndex = 0;
                mFragColor = openPage("Color", null, CoreAnim.none, false);
                resetTabs();
                mTabName1.setSelected(true);
                mTabImage1.setSelected(true);
                break;
            case R.id.strip_tab_layout2:
                if (mCurIndex == 1) return;
                mCurIndex = 1;
                mFragMode = openPage("Mode", null, CoreAnim.none, false);
                resetTabs();
                mTabName2.setSelected(true);
                mTabImage2.setSelected(true);
                break;
            case R.id.strip_tab_layout3:
                if (mCurIndex == 2) return;
                mCurIndex = 2;
                mFragMedia = (StripMediaFragment) openPage("Media", null, CoreAnim.none);
                resetTabs();
                mTabName3.setSelected(true);
                mTabImage3.setSelected(true);
                break;
            // This tab changes neither mCurIndex nor the highlight. It starts TimerActivity with
            // the device id and firstTab set to 1.
            case R.id.strip_tab_layout4:
                Intent intent2 = new Intent(this, TimerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("devId", device.getDevice_id());
                bundle.putInt("firstTab",1);
                intent2.putExtra("bundle", bundle);
                startActivity(intent2);
                break;

        }
    }

    /**
     * Called when a fragment is shown; it re-runs the reference check in setTabVisibility().
     */
    public void handleFragShow() {
        setTabVisibility();
    }

    /**
     * Shows the tabs only when the active page is one of the four fragments that openPage returned
     * from this screen. Any other page, such as the playlist, hides them.
     */
    public void setTabVisibility() {
        BaseFragment frag = getActiveFragment();
        boolean showMain = frag == mFragColor || frag == mFragMode || frag == mFragMedia || frag == mFragTimeTask;
        mTablayout.setVisibility(showMain ? View.VISIBLE : View.GONE);
    }

    /**
     * Puts the decibel reading in the title. It touches the view directly, so it must be called on
     * the UI thread.
     */
    public void setTitleStr(int status) {
        String str;
        if (mTitle != null) {
            str = "分贝: " + status;
            mTitle.setText(str);
        }
    }

    /**
     * Posts the title change to the UI thread, so it can be called from worker threads.
     */
    public void setTitleStrInthread(String title) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mTitle != null) {
                    mTitle.setText(title);
                }
            }
        });
    }

    /**
     * Callers run on OkHttp or scan threads, so the title is rebuilt on the UI thread. It reads
     * the device field at the time the post runs.
     */
    public void resetDeviceToFrags( BaseDevice d){
        LogUtil.e(LogUtil.NET,"  === 同步设备到子页面 === ");
        if(mTitle != null){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String str = device.getDevice_name()+(Globals.DEBUG?device.getLocalStr(StripControlActivity.this,true):"" );
                    mTitle.setText(str);
                    LogUtil.e(LogUtil.NET,"  === 标题 已经重置: "+str+"  ---------------------------------- ");
                }
            });
        }
    }

    /**
     * Stores the flag and passes it to the color page if that page has been opened. The cast
     * relies on the "Color" page being a StripColorFragment.
     */
    public void SyncPowerOnToFrags(boolean isOnLine){
        IsPowerOn = isOnLine;
        if(mFragColor!=null) {
            ((StripColorFragment) mFragColor).setPowerOn(isOnLine);
        }
    }

    public boolean isPowerOn() {
        return IsPowerOn;
    }
    public void setPowerOn(boolean IsPowerOn) {
        this.IsPowerOn = IsPowerOn;
    }

    private int mPageIndex = 1;
    private int mLastIndex = -1;
    /**
     * The menu that is currently open, kept so doMenuAction can dismiss it before it acts.
     */
    private PopupListView mPopupListView = null;
    /**
     * Does nothing without a stored user. Otherwise it builds an OkHttp client with a 5-minute
     * connect timeout and sends a GET for the device list, passing the open id and token as query
     * parameters. The callbacks run on an OkHttp background thread, which is why they use the
     * in-thread toast and resetDeviceToFrags.
     */
    private void loadFromServer(boolean fromNetChanged) {
        UserBean openid = Storage.getUser(this);
        if (openid == null) {
            return;
        }

        OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.MINUTES)//连接超时
                .connectionPool(new ConnectionPool(5, 1, TimeUnit.MINUTES))
                .build();
        String url = "https://iot.example/mobile_app/device_list_led.php?open_id="+openid.getOpenId()+"&token="+openid.getToken();
        Request request = new Request.Builder().get().url(url).build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            // A network failure only shows a toast; device and mFindWay stay unchanged.
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtil.showToastInThread(StripControlActivity.this, R.string.net_error);
            }

            // The reply is handled in two independent checks: a device-list branch and a "ret"
            // code 9 branch that refreshes the token and queries again with the same
            // fromNetChanged flag.
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                // string() reads and consumes the whole body, so it is read once and reused.
                String strData = body.string();
                // The text counts as a device list only if it has no "ret" field, is not the
                // literal "null", and mentions this device id somewhere.
                boolean notEquel = (!strData.contains("\"ret\":") && !TextUtils.equals(strData, "null")
                        && strData.contains(deviceId));
                if (notEquel) {
                    LogUtil.e(LogUtil.NET,"  === 远程发现--> 目标设备: "+device.getSimpleDevice_id());

                    try {
                        // Any missing field or bad element throws. The catch below then ends the
                        // scan of the whole array, including the entries after it.
                        JSONArray jsonArray = new JSONArray(strData);
                        int i = 0;
                        while (true) {
                            if (i >= jsonArray.length()) {
                                break;
                            }
                            JSONObject item = jsonArray.getJSONObject(i);
                            if (item != null) {
                                String devId = item.getString("device_id");
                                // These reads keep no value, but each one throws JSONException
                                // when its field is absent.
                                item.getString("device_key");
                                item.getString("device_name");

                                // A status of 0 is logged as offline. The status is passed on to
                                // refreshDevState unchanged.
                                int status = item.getInt("device_stat");
                                item.getInt("remote_control");
                                if (devId == null || !devId.equals(deviceId)) {
                                } else {
                                    LogUtil.e(LogUtil.NET,"  === 远程发现--> 解析正确: "+device.getSimpleDevice_id());

                                    if (Globals.DEBUG && status==0) {
                                        ToastUtil.showToastInThread(StripControlActivity.this, "注意： 远程设备 已经离线");
                                    }
                                    if(status==0){
                                        LogUtil.e(LogUtil.NET,"  === 远程发现--> 设备已经离线: "+device.getSimpleDevice_id());
                                    }
                                    BaseDevice baseDeviceObj ;
                                    // After a Wi-Fi change this reply races the UDP scan. If the
                                    // scan has not yet found the device (mFindWay <= 0), the
                                    // remote state is adopted and mFindWay becomes 0. If the scan
                                    // already won (1), the local device is kept and mFindWay is
                                    // reset to -1.
                                    if( fromNetChanged){
                                        if(mFindWay<=0){//初始状态
                                            mFindWay = 0;
                                            baseDeviceObj = DeviceManager.shareInstance().refreshDevState(devId, false, status);
                                            if(baseDeviceObj!=null) {
                                                device = baseDeviceObj;
                                                LogUtil.e(LogUtil.NET,"  === 远程发现(本地未发现)--> 设备同步到远程: "+device.getSimpleDevice_id());
                                                resetDeviceToFrags(device);
                                            }
                                        }else if(mFindWay==1) {//本地设备
                                            mFindWay = -1;
                                            LogUtil.e(LogUtil.NET,"  === 已是本地设备--> 本地已扫描到，无需处理: "+device.getSimpleDevice_id()+device.getLocalStr(StripControlActivity.this,true));
                                        }
                                    }else {
                                        // On a mobile-network switch, or a retry with false, the
                                        // remote state is adopted with no check of the local scan.
                                        baseDeviceObj = DeviceManager.shareInstance().refreshDevState(devId, false, status);
                                        if(baseDeviceObj!=null) {
                                            device = baseDeviceObj;
                                            mFindWay = -1;
                                            LogUtil.e(LogUtil.NET, "  === 无需UDP扫描--> 直接更新到 远程状态: " + device.getSimpleDevice_id() + (device.getLocalStr(StripControlActivity.this, true)));
                                            resetDeviceToFrags(device);
                                        }
                                    }
                                }
                            }
                            ++i;
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // The log here treats this code as an expired token. After a successful update the
                // query repeats with the same flag; a failed update does nothing further.
                if (strData.contains("\"ret\":\"9\"")) {
                    if (Globals.DEBUG) {
                        ToastUtil.showToastInThread(StripControlActivity.this, "注意： Token已过期，先更新Token");
                    }
                    LogUtil.e(LogUtil.NET,"  === 远程发现-->Token已过期，先更新Token: "+device.getSimpleDevice_id());

                    Networking.updateToken(StripControlActivity.this, new Networking.UpdateTokenCallback() {
                        @Override
                        public void onUpdateTokenSuccess(String loginUrl, String updateToken) {
                            if (Globals.DEBUG) {
                                ToastUtil.showToastInThread(StripControlActivity.this, "Token已更新，\n重新查询服务器上设备");
                            }
                            LogUtil.e(LogUtil.NET,"  === 远程发现--> Token更新成功，重新查询服务器上设备");
                            loadFromServer(fromNetChanged);
                        }
                        @Override
                        public void onUpdateTokenFailed(String message) {
                        }
                        @Override
                        public void onFailToUpdateToken() {
                        }
                    });
                }
            }
        });
    }

    /**
     * Non-null while a scan is running. scanLocalDev returns early while it is set, so two scans
     * never overlap.
     */
    private UdpScan udpScanThread = null;
    /**
     * Sends "cmd=ping\r\n" through UdpScan on port 6091 and passes each reply to parseDeviceInfo.
     * The first match stops the scan and sets mFindWay to 1. If no match arrives within 6000 ms,
     * the delayed task below stops the scan instead.
     */
    private void scanLocalDev() {
        if(udpScanThread!=null){
            return;
        }
        udpScanThread  = new UdpScan(this, "cmd=ping\r\n", 6091, new UdpScanInterface() {
            // After a match, the scanner is stopped and cleared, and the title is refreshed
            // through resetDeviceToFrags.
            @Override
            public void scanDone(String result) {
                if (parseDeviceInfo(result)) {
                    mFindWay = 1;//本地扫描到手机端
                    LogUtil.e(LogUtil.NET,"  === 更新到 局域网状态: "+device.getSimpleDevice_id()+"(局域网)");
                    if (Globals.DEBUG) {
                        ToastUtil.showToastInThread(StripControlActivity.this, "更新到 局域网状态");
                    }
                    udpScanThread.setStop();
                    udpScanThread = null;
                    resetDeviceToFrags( device);
                }
            }
        });
        udpScanThread.start();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A scanner still set after 6 s means no matching pong came back. mFindWay returns
                // to -1 either way; the extra log line appears only when the server had not found
                // the device either.
                if(udpScanThread!=null){
                    LogUtil.e(LogUtil.NET,"  === 【本地扫描超时】--> 未扫描到当前设备 ");
                    if(mFindWay==0){
                        mFindWay = -1;
                    }else {
                        mFindWay = -1;
                        LogUtil.e(LogUtil.NET,"  === 【注意】--> 远程暂时也没发现，设备可能 已离线或 不存在");
                    }
                    udpScanThread.setStop();
                    udpScanThread = null;
                }
            }
        }, 6000);
    }


    /**
     * Ignores an empty name and an unchanged network. On a real change it only queries the server
     * with fromNetChanged false, so the remote state is adopted directly.
     */
    @Override
    public void handleMobileConnected(int state, String ssid) {
        if (ssid == null || "".equals(ssid)) {
            return;
        }
        if (ssid.equals(mCurSSID)) {
            return;
        }
        if( Globals.DEBUG){
            ToastUtil.showToast(this, "当前为：移动网络");
        }
        LogUtil.e(LogUtil.NET,"  === 切换到移动网络: ");
        mCurSSID = ssid;
        loadFromServer( false);
    }

    /**
     * Uses the same filter as the mobile handler. A new Wi-Fi network triggers both the server
     * query and the local scan.
     */
    @Override
    public void handleWifiConnected(String ssid) {
        if (ssid == null || "".equals(ssid)) {
            return;
        }
        if (ssid.equals(mCurSSID)) {
            return;
        }
        if( Globals.DEBUG){
            ToastUtil.showToast(this, "Wifi已改变: "+mCurSSID+ " --> "+ssid);
        }
        LogUtil.e(LogUtil.NET,"  === 网络已改变: "+mCurSSID+ " ---> "+ssid+"  重新 加载设备");
        mCurSSID = ssid;

        ToRefreshDevNetState();
    }

    /**
     * After a 500 ms delay it resets mFindWay and starts both lookups together. If the scan finds
     * the device first, mFindWay becomes 1 and the later server reply keeps the local device. If
     * the server answers first, the device is set to the remote state with mFindWay 0, and a later
     * scan hit switches it back to local.
     */
    private void ToRefreshDevNetState(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mFindWay = -1;
                loadFromServer( true);
                scanLocalDev();
            }
        }, 500);
    }

    /**
     * Only reports the loss; the device state and mFindWay are left as they are.
     */
    @Override
    public void handleNetworkDisconnected() {
        if( Globals.DEBUG){
            ToastUtil.showToast(this, "无网络");
        }
        LogUtil.e(LogUtil.NET,"  === 网络已断开: ");
    }

    /**
     * Mirrors the player state reported through onMusicPlayState. It gates light commands in
     * handleMusicCommand and the start or stop of the progress timer.
     */
    private boolean isPlay = false;
    public boolean IsPlaying() {
        return isPlay;
    }

    /**
     * Read again from preferences each time the menu opens, and flipped by menu item 1.
     */
    private boolean IsAutoDel = true;
    public boolean IsAutoDel() {
        return IsAutoDel;
    }

    /**
     * The playlist and share fragments register themselves through the setters below. The fields
     * stay null until then, so every use checks for null.
     */
    private PlayListFragmentNew mPlayListFrag;
    private UploadShareFragmentNew mUploadShareFrag;
    private String mShareId;
    public String getShareId() {
        return mShareId;
    }

    public void setPlayListFrag(Fragment frag) {
        mPlayListFrag = (PlayListFragmentNew) frag;
    }

    public void setUploadShareFrag(Fragment frag) {
        mUploadShareFrag = (UploadShareFragmentNew) frag;
    }

    /**
     * Fingerprint of the download flags taken at the last check. It starts as null.
     */
    private String lastMd5;
    /**
     * Rescans the app root path only when the download flags have changed since the last check.
     */
    public void TryToReloadMusic() {
        if (DownLoadMD5Check()) {
            LogUtil.e(LogUtil.MusicState,"=== MusicActivity: 下载文件有变化，重新扫描...");
            MusicMediaManager.syncQueueIndex();
            MusicMediaManager.StartToScanLocalMusic(StripControlActivity.this,
                    new String[]{GlobalApplication.getAbsoluteRootPath()}, null, StripControlActivity.this);
        } else {
            LogUtil.e(LogUtil.MusicState,"=== MusicActivity: 下载文件没变化，无需扫描...");
        }
    }
    /**
     * Updates lastMd5 as a side effect, so a second call with unchanged flags returns false.
     */
    public boolean DownLoadMD5Check() {
        String currentMD5 = getMD5();
        if (!TextUtils.equals(lastMd5, currentMD5)) {
            lastMd5 = currentMD5;
            return true;
        } else {
            return false;
        }
    }
    /**
     * Joins "key= k and value= v" for every entry, in the map's iteration order, and hashes the
     * result with Utils.encodeMD5.
     */
    public String getMD5() {
        Map<String, Integer> downLoadFlag = MySpUtil.GetDownLoadFlag(this);
        String result = "";
        for (Map.Entry<String, Integer> entry : downLoadFlag.entrySet()) {
            String sb = "key= " + entry.getKey() + " and value= " + entry.getValue();
            result += sb;
        }
        return Utils.encodeMD5(result);
    }

    /**
     * Builds four menu items whose ids 0 to 3 match the cases in doMenuAction, shows them in a
     * padded RecyclerView popup anchored to the view, and returns whether the popup appeared. Item
     * 1's label names the mode the toggle would switch to; for example, with IsAutoDel true it
     * reads "removed manually".
     */
    private boolean showPopupMenuNew( View anchor){
        ArrayList<BaseItemBean> mData = new ArrayList<>();

        IsAutoDel = MySpUtil.getBoolean(this, "Music", "key_music_auto_del", true);

        mData.add(BaseItemBean.builder(this)
                .setId(0)
                .setKey(R.string.reset_share_id)
                .build());
        mData.add(BaseItemBean.builder(this)
                .setId(1)
                .setKey(getString(IsAutoDel ? R.string.removed_manually : R.string.removed_automatic))
                .build());
        mData.add(BaseItemBean.builder(this)
                .setId(2)
                .setKey(getString(R.string.clear_download_record))
                .build());
        mData.add(BaseItemBean.builder(this)
                .setId(3)
                .setKey(getString(R.string.scan_music_from_phone))
                .build());

        MyPopupListAdapter mAdapter = new MyPopupListAdapter( this, mData, this);

        RecyclerView mRecycler = new RecyclerView( this);
        int size = ColorUtil.dp2px(5);
        mRecycler.setPadding(size, size, size, size);

        MyBaseDecoration myDecoration = new MyBaseDecoration();
        myDecoration.setDividerLookup(new MySimpleDividerLookup(1, getResources().getColor(R.color.myGrayDark), 0, 0));

        mPopupListView = PopupListView.create( this, mRecycler, mAdapter, myDecoration);
        if (mPopupListView.showPopup(anchor)){
            return true;
        }
        return false;
    }

    /**
     * Dismisses the menu first, then runs the chosen item: 0 edits the share id, 1 toggles
     * auto-delete after a confirmation, 2 clears the download records, and 3 rescans music on the
     * phone.
     */
    @Override
    public void doMenuAction(int action) {
        if(mPopupListView!=null){
            mPopupListView.dismissPopup();
            mPopupListView = null;
        }
        switch (action){
            case 0:
                MyInputCenterPopupView inputPopView = new MyInputCenterPopupView(
                        this,
                        getString(R.string.reset_share_id),
                        mShareId,
                        getString(R.string.reset_share_id));
                inputPopView.setInputConfirmListener(new OnInputConfirmListener() {
                    // The entered text becomes the share id, is saved under the same preference
                    // key that onCreate reads, and makes the share page rebuild its URL.
                    @Override
                    public void onConfirm(String text) {
                        mShareId = text;
                        MySpUtil.putString(StripControlActivity.this, "Music", "key_music_share_id", mShareId);
                        if (mUploadShareFrag != null) {
                            mUploadShareFrag.resetShareUrl();
                        }
                        ToastUtil.showToast(StripControlActivity.this, R.string.shareid_has_been_reset);
                    }
                });
                new XPopup.Builder(this)
                        .dismissOnTouchOutside(false)
                        .asCustom(inputPopView)
                        .show();
                break;
            case 1:
                String content = getString(R.string.are_you_sure_to_set) + getString(IsAutoDel ? R.string.removed_manually : R.string.removed_automatic);
                new XPopup.Builder(this)
                        .dismissOnTouchOutside(false)
                        .asConfirm("", content, new OnConfirmListener() {
                            // Flips the current mode and saves it, so the next time the menu opens
                            // its label shows the other mode.
                            @Override
                            public void onConfirm() {
                                IsAutoDel = !IsAutoDel;
                                MySpUtil.putBoolean(StripControlActivity.this, "Music", "key_music_auto_del", IsAutoDel);
                                ToastUtil.showToast(StripControlActivity.this, R.string.action_ok);
                            }
                        })
                        .bindLayout(R.layout.my_xpopup_confirm)
                        .show();
                break;

            case 2:
                MySpUtil.ResetDownloadFlags( StripControlActivity.this);
                if (mUploadShareFrag != null) {
                    mUploadShareFrag.resetDownloadFrag();
                }
                break;

            case 3:
                // A null path list asks for a full scan. The progress dialog is closed in
                // onLoadMusicComplish, but only when the playlist page is registered.
                MusicMediaManager.syncQueueIndex();
                MusicMediaManager.StartToScanLocalMusic( StripControlActivity.this, null, null, StripControlActivity.this);
                TimeOutHandler.ShowProgress( StripControlActivity.this, 30, 5, getString(R.string.loading), null);
                break;
        }
    }

    /**
     * Position in a seven-step color cycle (red, green, blue, red+blue, red+green, green+blue,
     * white). It is shared by handleMusicCommand and getColors, and each loud sample moves it on
     * by one.
     */
    private int loopIndex = 0;
    /**
     * Colorful or mic strips get the raw average and frequency in command 44. Other devices get an
     * RGB color worked out from the average alone.
     */
    @Override
    public void onMusicVisualizerCallBack(int average, int freq, int max) {
        if (IsColorful || IsMicSupport) {
            device.sendCommand("{\"cmd\":44,\"afc\":" + average + ",\"freq\":" + freq + "}\r\n", 3);
            LogUtil.e(LogUtil.TEST,"-- 【炫彩_音乐44】:  幅值= "+average+", 频率= "+freq+", 最大幅度= "+max);
        }
        else {
            handleMusicCommand(average);
        }
    }
    // 根据幅值 计算灯光值  -->  发送命令
    private void handleMusicCommand(int music_av) {
        // The transition time t is 0 from an average of 100 upward, otherwise 10 - av/10; for
        // example, av 45 gives 10 - 4 = 6. Brightness is av * 30, clamped to 0..5000, and samples
        // of 20 or less give black. So av 45 gives 1350 on the colors chosen by the current step
        // of loopIndex.
        int temp;
        int r = 0;
        int b = 0;
        int g = 0;
        int ER = 30;
        int LAG = 10;//灯的频闪
        if (music_av >= 100) {
            temp = 0;
        } else {
            temp = LAG - music_av / 10;
        }

        int result = music_av * ER;

        if (music_av <= 20) {
            r = 0;
            g = 0;
            b = 0;
        } else {
            if (loopIndex == 0) {
                r = result;
                g = 0;
                b = 0;
            }
            if (loopIndex == 1) {
                g = result;
                r = 0;
                b = 0;
            }
            if (loopIndex == 2) {
                b = result;
                r = 0;
                g = 0;
            }
            if (loopIndex == 3) {
                r = result;
                b = result;
                g = 0;
            }
            if (loopIndex == 4) {
                r = result;
                g = result;
                b = 0;
            }
            if (loopIndex == 5) {
                g = result;
                b = result;
                r = 0;
            }

            if (loopIndex == 6) {
                g = result;
                b = result;
                r = result;
            }

            // The cycle moves on before the isPlay check below, so samples that arrive while
            // paused still rotate the color.
            loopIndex++;
            if (loopIndex >= 7) {
                loopIndex = 0;
            }
        }

        if (r >= 5000) {
            r = 5000;
        }

        if (g >= 5000) {
            g = 5000;
        }

        if (b >= 5000) {
            b = 5000;
        }

        if (r <= 0) {
            r = 0;
        }

        if (g <= 0) {
            g = 0;
        }

        if (b <= 0) {
            b = 0;
        }

        if (!isPlay) {
            return;
        }
        // These lights take 0..255 channels, so each value is rescaled; for example, 1350 * 255 /
        // 5000 = 68. The action is "80", then the three channels, "00", the group id and "0000",
        // each value formatted by Conversion.intToHexStr with width 2.
        if(device instanceof OTPLight){
            OTPLight otp = (OTPLight)device;
            if(otp==null){ return;}
            int rgb255_r = r*255 /5000;
            int rgb255_g = g*255 /5000;
            int rgb255_b = b*255 /5000;

            String groupStr = Conversion.intToHexStr( otp.getGroupID(), 2);
            String action = "80"+Conversion.intToHexStr( rgb255_r, 2)+Conversion.intToHexStr( rgb255_g, 2)+Conversion.intToHexStr( rgb255_b, 2)
                    +"00" +groupStr+"0000";
            otp.doAction( this, action, true);
            LogUtil.e(LogUtil.OTP,"操作: 音乐播放---> RGB= "+rgb255_r+", "+rgb255_g+", "+rgb255_b);
        }
        else {
            // A loud sample (t = 0) sends with no smoothing. Quieter samples ask for a smooth
            // change lasting t.
            if (temp == 0) {
                device.sendCommand("{\"cmd\":6,\"r\":" + r + ",\"g\":" + g + ",\"b\":" + b + ",\"w\":0,\"m\":0,\"smooth\":0}\r\n", 3);
            } else {
                device.sendCommand("{\"cmd\":6,\"r\":" + r + ",\"g\":" + g + ",\"b\":" + b + ",\"w\":0,\"m\":0,\"smooth\":1,\"t\":" + temp + "}\r\n", 3);
            }
            LogUtil.e(LogUtil.TEST,"-- 【普通_音乐6】:  RGB5000= "+r+","+g+","+b);
            LogUtil.e(LogUtil.Mic,"=== Mic 声音采集:  Value = "+music_av +" ---> RGB(5)= "+r+","+g+","+b+", 0,0\n" +
                    "       ==============================================================================================");
        }
    }

    /**
     * The player is handed to MusicPlayerManager before any check. The fragments are told only
     * when a track is queued.
     */
    @Override
    public void onMusicPrepared(BulbMediaPlayer player) {
        MusicPlayerManager.getInstance().setMediaPlayer(player);
        LocalTrack track = MusicMediaManager.getLocalTrackInQueue();
        if (track == null) return;
        if (mFragMedia != null) {
            mFragMedia.onMusicPrepared( track);
        }
        if (mPlayListFrag != null) {
            mPlayListFrag.onMusicPrepared( track);
        }
    }

    /**
     * Moves the queue index to the track that is now playing, then reloads both pages with
     * position 0.
     */
    @Override
    public void onMusicCompletion(int playing) {
        MusicMediaManager.setQueueIndex(playing);
        LocalTrack track = MusicMediaManager.getLocalTrackInQueue(playing);
        if(track==null){
            return;
        }
        if (mFragMedia != null) {
            mFragMedia.ReloadMusicInfo( track, 0);
        }
        if (mPlayListFrag != null) {
            mPlayListFrag.ReloadMusicInfo( track, 0);
        }
    }

    /**
     * The value 1000 is handled by going back. Any other state sets isPlay, true only for 1, and
     * updates both play buttons.
     */
    @Override
    public void onMusicPlayState(int playState) {
        if (playState == 1000) {
            onBackPressed();
        } else {
            isPlay = (playState == 1);
            if (mFragMedia != null) {
                mFragMedia.setPlayOrPauseSelected(isPlay);
            }
            if (mPlayListFrag != null) {
                mPlayListFrag.setPlayOrPauseSelected(isPlay);
            }
            LogUtil.e(LogUtil.MusicState,"=== MusicActivity: 播放状态已改变，播放状态回调 onMusicPlayState() --- isPlay = " + isPlay);
        }
    }

    /**
     * Acts only when the playlist page is registered. If music is playing, Play is started again
     * on the UI thread once for each registered page's button, after the new list has been handed
     * to the playlist.
     */
    @Override
    public void onLoadMusicComplish(List<LocalTrack> list) {
        LogUtil.e(LogUtil.MusicState,"=== MusicActivity: onLoadMusicComplish()-- 02");
        if (mPlayListFrag != null) {
            runOnUiThread(new Runnable() {//扫描完成 回到主线程中执行
                @Override
                public void run() {
                    TimeOutHandler.dismissProgressImmediately(false);
                }
            });

            MusicMediaManager.syncQueueIndex();
            mPlayListFrag.onLoadMusicComplish(list);
            if (isPlay) {
                LogUtil.e(LogUtil.MusicState,"=== MusicActivity: LoadComplish to Start Play --------------------------: mPageIndex= " + mPageIndex);
                StripControlActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mFragMedia != null) {
                            Play(mFragMedia.getPlayOrPauseBtn());
                        }
                        if (mPlayListFrag != null) {
                            Play(mPlayListFrag.getPlayOrPauseBtn());
                        }
                    }
                });
            } else {
                LogUtil.e(LogUtil.MusicState,"=== MusicActivity: LoadComplish  no need Play ---------------------------");
            }
        }
    }

    /**
     * Does nothing with an empty track list. Otherwise it asks the player manager to play, starts
     * or stops the progress timer from isPlay as the latest onMusicPlayState set it, and reloads
     * both pages with the queued track.
     */
    public void Play(final View v) {
        if (MusicMediaManager.getLocalTracks().size() == 0) {
            return;
        }
        MusicPlayerManager.getInstance().Play( this);
        LocalTrack musicInfo = MusicMediaManager.getLocalTrackInQueue();
        if (musicInfo == null) {
            return;
        }
        LogUtil.e(LogUtil.MusicState,"=== MusicActivity: Play() --- isPlay = " + isPlay);
        if (isPlay) {
            StartTimer();
        } else {
            StopTimer();
        }
        if (mFragMedia != null) {
            mFragMedia.ReloadMusicInfo(musicInfo, 0);
        }
        if (mPlayListFrag != null) {
            mPlayListFrag.ReloadMusicInfo(musicInfo, 0);
        }
    }

    /**
     * Works like Play, but toggles play or pause and marks the passed button as selected when
     * isPlay is true.
     */
    public void PlayOrPause(View v) {
        if (MusicMediaManager.getLocalTracks().size() == 0) {
            return;
        }
        MusicPlayerManager.getInstance().PlayOrPause(this);
        LocalTrack musicInfo = MusicMediaManager.getLocalTrackInQueue();
        if (musicInfo == null) {
            return;
        }
        LogUtil.e(LogUtil.MusicState,"=== MusicActivity: PlayOrPause()--- isPlay = " + isPlay);
        v.setSelected(isPlay);
        if (isPlay) {
            StartTimer();
        } else {
            StopTimer();
        }
        if (mFragMedia != null) {
            mFragMedia.ReloadMusicInfo(musicInfo, 0);
        }
        if (mPlayListFrag != null) {
            mPlayListFrag.ReloadMusicInfo(musicInfo, 0);
        }
    }

    /**
     * Jumps to the queue index given by the manager. The playlist is told the direction, false for
     * previous and true for next in PlayNextMusic.
     */
    public void PlayPreMusic() {
        if (MusicMediaManager.getLocalTracks().size() == 0) {
            return;
        }
        MusicPlayerManager.getInstance().playMusicByPos(this, MusicMediaManager.getPreQueueIndex());
        LocalTrack musicInfo = MusicMediaManager.getLocalTrackInQueue();
        if (musicInfo == null) {
            return;
        }
        LogUtil.e(LogUtil.MusicState,"=== MusicActivity: PlayPreMusic()--- isPlay = " + isPlay);
        if (mFragMedia != null) {
            mFragMedia.ReloadMusicInfo(musicInfo, 0);
        }
        if (mPlayListFrag != null) {
            mPlayListFrag.setPlayPreOrNextState( musicInfo, false);
        }
    }

    public void PlayNextMusic() {
        if (MusicMediaManager.getLocalTracks().size() == 0) {
            return;
        }
        MusicPlayerManager.getInstance().playMusicByPos(this, MusicMediaManager.getNextQueueIndex());
        LocalTrack musicInfo = MusicMediaManager.getLocalTrackInQueue();
        if (musicInfo == null) {
            return;
        }
        LogUtil.e(LogUtil.MusicState,"=== MusicActivity: PlayNextMusic()--- isPlay = " + isPlay);
        if (mFragMedia != null) {
            mFragMedia.ReloadMusicInfo(musicInfo, 0);
        }
        if (mPlayListFrag != null) {
            mPlayListFrag.setPlayPreOrNextState( musicInfo, true);
        }
    }

    /**
     * Pads 0 to 9 to two digits: 7 becomes "07" and 12 stays "12". Negative values are not padded.
     */
    public String unitFormat(int i) {
        if (i >= 0 && i < 10) {
            return "0" + Integer.toString(i);
        } else {
            return i + "";
        }
    }

    /**
     * Non-null while progress updates are scheduled. StartTimer uses it to avoid starting a second
     * timer.
     */
    private Timer timer;
    /**
     * Fires at once and then every 50 ms on the Timer thread, posting updateUI to the UI thread.
     */
    private void StartTimer() {
        if (timer != null) return;
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(updateUI);
            }
        }, 0, 50);
    }

    /**
     * A cancelled Timer cannot be reused, so the field is cleared and StartTimer can create a new
     * one.
     */
    private void StopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Turns milliseconds into mm:ss and drops whole hours. For example, 3,725,000 ms gives minute
     * (3725000 % 3600000) / 60000 = 2 and second (3725000 % 60000) / 1000 = 5, so "02:05".
     */
    public String formatTimeStr(long time) {
        int minute = (int) (time % (1000 * 60 * 60) / (1000 * 60));
        int second = (int) (time % (1000 * 60) / 1000);
        return unitFormat(minute) + ":" + unitFormat(second);
    }

    /**
     * Runs on the UI thread and pushes the player's current progress to whichever pages are
     * registered.
     */
    @SuppressLint("NewApi")
    Runnable updateUI = new Runnable() {
        @Override
        public void run() {
            int progress = MusicPlayerManager.getInstance().getCurProgrss();
            LogUtil.e(LogUtil.Music,"==== 更新播放进度：" + progress);
            if (mFragMedia != null) {
                mFragMedia.setPlayProgress(progress);
            }
            if (mPlayListFrag != null) {
                mPlayListFrag.setPlayProgress(progress);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Stops the timer, unbinds the music service and saves the queued track's path under
     * "key_music_path". Event and network registration happen before the data check in onCreate,
     * so the unregister calls here balance them even when the screen closed on a load error.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        MusicPlayerManager.getInstance().unBindService();
        LogUtil.e(LogUtil.MusicState,"=== MusicActivity: onDestroy()，音乐模块已退出");
        if( MusicMediaManager.getLocalTracks().size()>0 ){
            LocalTrack bean = MusicMediaManager.getLocalTrackInQueue();
            if(bean!=null) {
                MySpUtil.putString( this, "Music", "key_music_path", bean.getPath());
            }
        }
        MusicCallBackDispatcher.getInstance().CleanCallBacks();

        BulbEvent.unregister(this);
        NetworkHelper.getInstance().RemoveNetworkObserver(this);
        NetworkHelper.getInstance().StopNetworkWatching();
    }
    /**
     * Events with this code carry a map from device id to power flag. Only an entry for this
     * device updates IsPowerOn and the color page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void BaseBulbEvent(BaseEventModel event) {
        if (event.getCode() == 1048576) {
            HashMap<String,Boolean> map = (HashMap<String,Boolean>) event.getData();
            if( map!=null && map.containsKey( device.getDevice_id()) ){
                IsPowerOn = map.get( device.getDevice_id());
                SyncPowerOnToFrags( IsPowerOn);
            }

        }
    }

    /**
     * super runs first, so the checks below see the page left on top after the pop. The null check
     * covers the load-error path, where the views were never looked up.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (mTablayout == null || mInfo == null) {
            return;
        }
        isFragmentTop("Share");
        boolean isPlayList = isFragmentTop("PlayList");
        boolean isMainPage = isFragmentTop("Media");
        if (isMainPage) {
            IsMainPage = true;
        }
        // With Media on top, IsMainPage becomes true and the tabs stay visible. Otherwise false
        // hides them only when IsMainPage is already false.
        setTabVisibility( (boolean) isMainPage);
        // The white "more" icon is shown with the playlist on top, and the settings icon
        // otherwise.
        mInfo.setImageResource(isPlayList?R.drawable.topbar_more_white: R.drawable.topbar_setting_white);
    }

    /**
     * Uses the same cycle as handleMusicCommand, with factor 65 and a silence threshold of 25, and
     * returns [r, g, b, 0, 0, t]. For example, av 50 gives 3250 on the current colors and t = 5,
     * while av 80 gives 5200, clamped to 5000, and t = 2. It advances the shared loopIndex, so
     * mixing calls with handleMusicCommand interleaves a single color sequence.
     */
    public int[] getColors(int av) {
        int[] value = new int[]{0, 0, 0, 0, 0, 0};
        int temp = av;
        int ER = 65;
        int LAG = 10;
        if (av >= 100) {
            value[5] = 0;
        } else {
            value[5] = LAG - temp / 10;
        }
        int result = av * ER;
        if (av <= 25) {
            value[0] = 0;
            value[1] = 0;
            value[2] = 0;
        } else {
            if (loopIndex == 0) {
                value[0] = result;
                value[1] = 0;
                value[2] = 0;
            }
            if (loopIndex == 1) {
                value[0] = 0;
                value[1] = result;
                value[2] = 0;
            }
            if (loopIndex == 2) {
                value[0] = 0;
                value[1] = 0;
                value[2] = result;
            }
            if (loopIndex == 3) {
                value[0] = result;
                value[1] = 0;
                value[2] = result;
            }
            if (loopIndex == 4) {
                value[0] = result;
                value[1] = result;
                value[2] = 0;
            }
            if (loopIndex == 5) {
                value[0] = 0;
                value[1] = result;
                value[2] = result;
            }
            if (loopIndex == 6) {
                value[0] = result;
                value[1] = result;
                value[2] = result;
            }
            loopIndex++;
            if (loopIndex >= 7) {
                loopIndex = 0;
            }
        }

        if (value[0] >= 5000) {
            value[0] = 5000;
        }

        if (value[1] >= 5000) {
            value[1] = 5000;
        }

        if (value[2] >= 5000) {
            value[2] = 5000;
        }

        if (value[0] <= 0) {
            value[0] = 0;
        }

        if (value[1] <= 0) {
            value[1] = 0;
        }

        if (value[2] <= 0) {
            value[2] = 0;
        }
        return value;
    }
}
