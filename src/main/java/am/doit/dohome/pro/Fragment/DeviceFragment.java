/*
 * Drives the device list screen: it collects devices from a local UDP scan, from a cloud
 * device-list request and from stored remote-control group ids, keeps them in DeviceManager's
 * shared list, and shows them in a RecyclerView that switches between a one-column list and a
 * two-column grid. A refresh runs a two-tick UDP scan and an HTTP fetch side by side. Both UDP
 * pong replies and cloud entries feed createDevice, and per-device delayed tasks in the static
 * locFlagMap settle one heartbeat later whether each device is marked local or remote. A repeating
 * 3-second heartbeat polls each device for the kind of data chosen by the static whatInfo, and
 * redraws the list only when the adapter's MD5 digest changes. UDP echo replies are routed by
 * device id to parseState, and list callbacks open control, info, rename and delete flows that
 * call the cloud service.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.DevInfoActivity;
import am.doit.dohome.pro.Activity.MainActivity;
import am.doit.dohome.pro.Activity.SetAppThemeActivity;
import am.doit.dohome.pro.Adapter.DevicesAdapter;
import am.doit.dohome.pro.Adapter.MyBaseAdapter;
import am.doit.dohome.pro.Bean.BaseItemBean;
import am.doit.dohome.pro.Bean.DeviceBean;
import am.doit.dohome.pro.Bean.DividerBean;
import am.doit.dohome.pro.Bean.LightBean;
import am.doit.dohome.pro.Bean.UserBean;
import am.doit.dohome.pro.Component.NoScrollPullRefresh;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.Event.BaseEventModel;
import am.doit.dohome.pro.Event.BulbEvent;
import am.doit.dohome.pro.Global.GlobalApplication;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.Interface.UdpConnInterface;
import am.doit.dohome.pro.MyView.Popup.MyInputCenterPopupView;
import am.doit.dohome.pro.MyView.Popup.MyPopupListAdapter;
import am.doit.dohome.pro.MyView.Popup.PopupListView;
import am.doit.dohome.pro.MyView.Popup.PopupSetListener;
import am.doit.dohome.pro.MyView.RecyclerView.MyBaseDecoration;
import am.doit.dohome.pro.MyView.RecyclerView.MyConfigurableDividerLookup;
import am.doit.dohome.pro.MyView.RecyclerView.MySimpleDividerLookup;
import am.doit.dohome.pro.Networking.Networking;
import am.doit.dohome.pro.Networking.UdpConnection;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.ColorUtil;
import am.doit.dohome.pro.Utilities.Constants;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.RxPermissionsUtil;
import am.doit.dohome.pro.Utilities.Storage;
import am.doit.dohome.pro.Utilities.TimezoneHelper;
import am.doit.dohome.pro.Utilities.ToastUtil;
import am.doit.dohome.pro.Utilities.Utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baoyz.widget.PullRefreshLayout;
import com.google.android.material.appbar.AppBarLayout;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.lxj.xpopup.interfaces.OnInputConfirmListener;
import com.lxj.xpopup.interfaces.OnSelectListener;
import com.tbruyelle.rxpermissions2.Permission;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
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

/**
 * @Describe 设备列表界面
 */
public class DeviceFragment extends BaseFragment implements DevicesAdapter.OnClickEventListener, MyPopupListAdapter.Listener {

    private static final String TAG = "DeviceFragment";
    /**
     * Delay between the two ticks of udpScanRunnable; since only one tick actually scans, a
     * refresh's local scan ends about 400 ms after it starts.
     */
    private static final int UDP_SCAN_INTERVAL = 400;
    /**
     * Period of heartbeatRunnable and also the delay of every local/remote flag task, so a
     * device's local flag settles one heartbeat after the last scan reply or cloud report about
     * it.
     */
    private static final int HEARTBEAT_INTERVAL = 3000;
    /**
     * Static mode read by each heartbeat tick to choose what to poll; set through setWhatInfoToGet
     * with one of the four DEV_ constants, and any other value makes a tick poll nothing but still
     * reschedule itself.
     */
    private static int whatInfo = 0;   //0-基础信息   1-扩展信息   2-获取系统时间  3-获取定时器
    public static final int DEV_BASE_INFO = 0;
    public static final int DEV_EXT_INFO = 1;
    public static final int DEV_GET_TIME = 2;
    public static final int DEV_GET_TIMERS = 3;
    /**
     * Single UDP connection shared by all instances, replaced by startUdpThread and used by the
     * scan runnable and udpSend, so startUdpThread must run before either of them.
     */
    public static UdpConnection udpThread;
    /**
     * One manager serves both display styles: it always has two spans, and only the span-size
     * lookup decides whether an item takes one span (grid) or both (list).
     */
    private GridLayoutManager gridLayoutManager;
    private RecyclerView mRecyclerView;
    private NoScrollPullRefresh pullRefreshLayout; // 可以设置是否可以滚动的 下拉刷新组件
    /**
     * Static so that the delayed tasks created in the static parseScanResult can redraw the list;
     * it holds whichever adapter was created last and is replaced on each style switch.
     */
    private static DevicesAdapter mDevicesAdapter;  // 列表界面的适配器
    private boolean hasLoaded = false;   //该列表是否被加载
    /**
     * Handler for the delayed local/remote flag tasks; static because parseScanResult, which posts
     * them, is static.
     */
    private static Handler locFlagHander = new Handler();  // 标志延迟执行用的 Handler
    private Handler udpScanTimer = new Handler();
    /**
     * Counts udpScanRunnable ticks in the current scan round; stopUdpScanning resets it to 0.
     */
    private int scanCount = 0;
    private MainActivity parent;   // 界面列表的父类Activity
    /**
     * Pending flag task per device id, at most one per id: a cloud report schedules a task that
     * clears the local flag, a scan reply replaces any pending task with one that sets it, and
     * loadDevices cancels and clears them all before a new round.
     */
    private static Map<String, FlagTask> locFlagMap = new HashMap<>();
    /**
     * Pairs a scheduled runnable with whether it was queued by a local scan reply (true) or by the
     * cloud list (false), so it can later be found and cancelled by device id.
     */
    public static class FlagTask {
        public final Runnable FragRunnable;
        public final boolean IsFromLoc;
        public FlagTask(Runnable task, boolean isLocal) {
            IsFromLoc = isLocal;
            FragRunnable = task;
        }
    }

    private View rootView; // 列表界面的根节点
    /**
     * SSID recorded at creation or at the last accepted Wi-Fi change; handleWifiConnected compares
     * against it to ignore repeated reports for the same network.
     */
    private String mCurSSID;  // 当前已连接的 热点名称
    private boolean OpenWifiListener = false;
    /**
     * Set by a power toggle so the next base-info heartbeat skips its list redraw once;
     * delayUpdateDeviceState clears it again.
     */
    private boolean skipRefreshList = false;

    public void setOpenWifiListener(boolean openWifiListener) {
        OpenWifiListener = openWifiListener;
    }

    /**
     * Greeting prefixes cached by initRes for getGreetings; they must be loaded before the first
     * getGreetings call, or the header shows null text.
     */
    private String Str_GoodEvening;
    private String Str_GoodAfternoon;
    private String Str_GoodNoon;
    private String Str_GoodMorning2;
    private String Str_GoodNight;

    /**
     * @return 初始化字串变量
     */
    private boolean initRes() {
        // Fills the greeting strings from resources; this needs an attached context, so it runs
        // from onActivityCreated, and it always returns true.
        Str_GoodEvening = getString(R.string.good_evening);
        Str_GoodAfternoon = getString(R.string.good_afternoon);
        Str_GoodNoon = getString(R.string.good_noon);
        Str_GoodMorning2 = getString(R.string.good_morning2);
        Str_GoodNight = getString(R.string.good_night);
        return true;
    }

    public boolean isRefreshComplete() {
        return isRefreshComplete;
    }

    /**
     * When the fragment turns visible while attached, the stored background is reapplied and a
     * full device load starts; becoming hidden does nothing.
     */
    @Override
    protected void HandleFragmentVisible(boolean isVisibleToUser) {
        if(getActivity() == null) return;
        if(isVisibleToUser) {
            loadFragmentBg();
            loadDevices();
        }
    }

    // 移动网络已连接
    public void handleMobileConnected(int type) {
        // Mobile data gives no local network to scan, so this path skips the UDP scan and only
        // adds the stored remote-control devices and then, if a user is logged in, the cloud list.
        // ShowLoginDialog is raised before isLoginWithDialog is consulted; when that reports no
        // login, no request is sent.
        LogUtil.e(LogUtil.DEV, "  === 网络已切换到--> 移动网络");
        loadOTPs_New();
        Globals.ShowLoginDialog = true;
        if(!Utils.isLoginWithDialog(parent)) return;
        loadFromServer();
    }

    // Wifi已连接的处理函数
    public void handleWifiConnected(String ssid) {
        // Null, empty or unchanged SSIDs are ignored, so only a move to a different network
        // reloads the list; the new SSID is stored before loadDevices runs.
        if(ssid == null || "".equals(ssid)) return;
        if (ssid.equals(mCurSSID))  return;
        LogUtil.e(LogUtil.DEV, "  === 网络已改变: " + mCurSSID + " ---> " + ssid + "  重新 加载设备");
        mCurSSID = ssid;
        loadDevices();
    }

    /**
     * @note 延迟 1 次心跳时间后 刷新设备列表
     * 这么做的目的是 收到底层命令后 延迟更新设备状态到列表，而不是立即响应
     */
    private void delayUpdateDeviceState() {
        // Called on each base-info heartbeat. A pending skip from a power toggle uses up this
        // tick; otherwise the list is resorted and redrawn only when shouldUpdateList sees a new
        // adapter digest, so unchanged device states cause no redraw.
        if (skipRefreshList) {
            skipRefreshList = false;
            return;
        }
        if (shouldUpdateList()) {
            DeviceManager.shareInstance().sortDevice();
            mDevicesAdapter.notifyDataSetChanged();
        }
    }

    // 获取当前连接的WiFi是哪个
    public String getConnectWifiSsid(){
        // Returns an empty string when the Wi-Fi service or its connection info is unavailable;
        // otherwise returns the SSID string exactly as the platform reports it, which
        // handleWifiConnected then compares as-is.
        WifiManager wifiManager = (WifiManager) parent.getSystemService(Context.WIFI_SERVICE);
        if(wifiManager==null)
            return "";
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        if (null == connectionInfo) {
            return "";
        }
        String wifiId = connectionInfo.getSSID();
        return wifiId;
    }

    /**
     * The host activity is cast to MainActivity here, so any other host throws ClassCastException;
     * parent is then the context for every toast, preference and dialog below.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        parent = (MainActivity) mActivity;
    }

    /**
     * Inflates without a parent, so the caller attaches the view; rootView is kept for the view
     * lookups in onActivityCreated and loadFragmentBg.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_devices_view, null);
        return rootView;
    }

    /**
     * Order matters. Event bus registration and the greeting strings come first. The UDP thread
     * starts before any scan can use it. The SSID is recorded so the first Wi-Fi report for the
     * same network is ignored. The adapter and header views are assigned before the heartbeat
     * starts and before onResume calls getGreetings.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        BulbEvent.register(this);
        initRes();
        startUdpThread();
        mCurSSID = getConnectWifiSsid();
        pullRefreshLayout = rootView.findViewById(R.id.swipe_layout_refresh_device);
        pullRefreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Marks a refresh as running, so the next RefreshComplete, from scan end or cloud
                // reply, whichever comes first, restores the header and re-enables scrolling.
                isRefreshComplete = false;
                pullRefreshLayout.setRefreshing(true);
                pullRefreshLayout.setCanScroll(false);
                headerTitle.setText(getString(R.string.refreshing));
                loadDevices();
            }
        });
        appBarLayout = rootView.findViewById(R.id.abl_device);
        mRecyclerView = rootView.findViewById(R.id.rv_device_list);
        loadFragmentBg();
        // A stored style of 2 means grid; any other value, 1 by default, means list. The item
        // layout chosen here stays fixed for the life of this adapter.
        displayStyle = MySpUtil.getInt(parent, "Display_style", 1);
        int finalLayoutId = (displayStyle == 2) ? R.layout.item_device_grid : R.layout.item_device_list;
        gridLayoutManager = new GridLayoutManager(parent, 2);
        // With two spans, list items take both spans (one item per row) and grid items take one
        // (two per row).
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (finalLayoutId == R.layout.item_device_list) {
                    return gridLayoutManager.getSpanCount();
                } else {
                    return 1;
                }
            }
        });
        mRecyclerView.setLayoutManager(gridLayoutManager);
        // The adapter is built over DeviceManager's live list, so createDevice and removeDevice
        // change its data directly and only a notify call is needed afterwards.
        mDevicesAdapter = new DevicesAdapter(parent, finalLayoutId, DeviceManager.shareInstance().getDeviceList(), this);
        mRecyclerView.setAdapter(mDevicesAdapter);
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Once scrolling stops, pull-to-refresh is enabled only if the first item is fully
                // visible, so a pull gesture in mid-list scrolls instead of refreshing.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int firstItem = gridLayoutManager.findFirstCompletelyVisibleItemPosition();
                    pullRefreshLayout.setEnabled(firstItem == 0);
                    int lastItem = gridLayoutManager.findLastVisibleItemPosition();
                    if (lastItem >= gridLayoutManager.getItemCount() - 1){
                        mRecyclerView.setFocusable(true);
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Top offset of the first laid-out child, or 0 when nothing is shown; a negative
                // top means the list is scrolled down, which disables pull-to-refresh.
                int topRowVerticalPosition = (recyclerView == null || recyclerView.getChildCount() == 0) ?
                        0 : recyclerView.getChildAt(0).getTop();
                pullRefreshLayout.setEnabled(topRowVerticalPosition >= 0);
            }
        });

        // 隐藏功能：连续点击头部后 切换设备状态的显示模式
        rootView.findViewById(R.id.layout_header_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doMultiClickTask();
            }
        });
        styleBtn = (ImageView) rootView.findViewById(R.id.dev_display_styles);
        // The button's selected state marks grid mode.
        styleBtn.setSelected(finalLayoutId == R.layout.item_device_grid);

        styleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // 显示弹出框菜单
                if(ShowStylePopup(v)) return;
                // Reached only when ShowStylePopup reports that the bubble menu was not shown; the
                // attached XPopup list then offers the same three choices.
                if(toSetStyle(v)) return;
                if (System.currentTimeMillis() - lastClickTime < 500) {
                    ToastUtil.showToast(parent, R.string.click_too_fast);
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                loadDevices();
                mDevicesAdapter = null;
                int newStyle = 1;
                if (v.isSelected()) {
                    v.setSelected(false);
                    mDevicesAdapter = new DevicesAdapter(parent, R.layout.item_device_list, DeviceManager.shareInstance().getDeviceList(), DeviceFragment.this);
                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            return 2;
                        }
                    });
                } else {
                    v.setSelected(true);
                    mDevicesAdapter = new DevicesAdapter(parent, R.layout.item_device_grid, DeviceManager.shareInstance().getDeviceList(), DeviceFragment.this);
                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            return 1;
                        }
                    });
                    newStyle = 2;
                }
                mRecyclerView.setLayoutManager(gridLayoutManager);
                mRecyclerView.setAdapter(mDevicesAdapter);
                MySpUtil.putInt(parent, "Display_style", newStyle);
            }
        });
        // Starts the repeating heartbeat, which reschedules itself every HEARTBEAT_INTERVAL until
        // onDestroy removes it.
        heartbeatTimer.post(heartbeatRunnable);

        headerFrame = (ImageView) rootView.findViewById(R.id.day_time_frame);
        headerTitle = (TextView)rootView.findViewById(R.id.header_title);
        headerlocal = (TextView)rootView.findViewById(R.id.header_local);
        // The header's second line shows the current time zone from TimezoneHelper.
        headerlocal.setText(getString(R.string.curr_timezone) + TimezoneHelper.getLocTimeZone());
    }

    /**
     * @note 隐藏功能：连续点击头部三次后 切换设备状态的显示模式（RGB / 开关）
     */
    long[] mHits = new long[3];
    /**
     * Keeps the last three tap times in mHits, oldest first: each tap shifts them left and appends
     * now, and if the oldest is within 500 ms of now, the three taps count as a triple tap.
     * Example: taps at 1000, 1200 and 1400 ms give 1000 >= 1400 - 500 = 900, so the global
     * SHOW_DEV_STATE_RGB flag flips and the array is reset. A fourth tap therefore starts a new
     * count.
     */
    private void doMultiClickTask() {
        // 三击检测
        System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
        mHits[mHits.length - 1] = SystemClock.uptimeMillis();
        if (mHits[0] >= (SystemClock.uptimeMillis() - 500)) {
            Globals.SHOW_DEV_STATE_RGB = !Globals.SHOW_DEV_STATE_RGB;
            ToastUtil.showToast(parent, "切换到：" + (Globals.SHOW_DEV_STATE_RGB ? "RGB模式" : "开关模式"));
            mHits = null;
            mHits = new long[3];
        }
    }

    /**
     * Reads the stored background index (default 1) and applies that entry of
     * Constants.ResId_BgIcon to the coordinator layout; an index outside that array throws. It
     * runs on creation, on resume and on becoming visible, so a choice made in SetAppThemeActivity
     * shows on return.
     */
    private void loadFragmentBg() {
        bgIndex = MySpUtil.getInt(parent, "bg_index", 1);
        View v = (View) rootView.findViewById(R.id.cdl_device);
        v.setBackgroundResource(Constants.ResId_BgIcon[bgIndex]);
    }
    /**
     * Last background index read; overwritten on every loadFragmentBg call.
     */
    private int bgIndex = -1;

    /**
     * @note 默认样式 分割线
     */
    private MyBaseDecoration getDefaultDecoration() {
        // One-pixel dark-gray divider with no insets, used by the default bubble list view.
        MyBaseDecoration decoration = new MyBaseDecoration();
        decoration.setDividerLookup(new MySimpleDividerLookup(1, getResources().getColor(R.color.myGrayDark), 0, 0));
        return decoration;
    }

    /**
     * 效果气泡
     */
    private PopupListView mPopupListView = null;

    /**
     * 气泡菜单 -- 默认 样式气泡框
     */
    private View getListBubbleView(Context context, MyBaseAdapter arrayAdapter) {
        // Builds the menu content: a vertical RecyclerView over the given adapter with the default
        // divider style.
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.popup_mylist, null);
        RecyclerView rvMsgList = (RecyclerView) view.findViewById(R.id.rv_menu_item_list);
        rvMsgList.setLayoutManager(new LinearLayoutManager(context));
        //设置适配器
        rvMsgList.setAdapter(arrayAdapter);
        MyBaseDecoration decoration = getDefaultDecoration();
        rvMsgList.addItemDecoration(decoration);
        return view;
    }

    /**
     * 气泡菜单 -- 自定义 样式气泡框
     */
    private View getListBubbleView(Context context, MyBaseAdapter arrayAdapter, PopupSetListener popupSetListener) {
        // Same as the default builder, except that divider positions come from the listener; with
        // a null listener or a null divider list, no divider is added at all.
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.popup_mylist, null);
        RecyclerView rvMsgList = (RecyclerView) view.findViewById(R.id.rv_menu_item_list);
        rvMsgList.setLayoutManager(new LinearLayoutManager(context));
        //设置适配器
        rvMsgList.setAdapter(arrayAdapter);
        ArrayList<DividerBean> dividers = null;
        if (popupSetListener != null) {
            dividers = popupSetListener.setDividers();
        }
        if (dividers != null) {
            MyBaseDecoration decoration = new MyBaseDecoration();
            decoration.setDividerLookup(new MyConfigurableDividerLookup(dividers));
            rvMsgList.addItemDecoration(decoration);
        }
        return view;
    }

    /**
     * 显示样式选择菜单
     *
     * @param v 菜单依附的 View
     */
    private boolean toSetStyle(View v){
        // Shows an XPopup list anchored to the style button that outside touches do not dismiss.
        // Positions 0 and 1 switch layout only when the current style differs: they reload
        // devices, rebuild the adapter (the item layout is fixed at construction), reset the span
        // lookup and save the new style. Position 2 opens the wallpaper screen. Always returns
        // true.
        new XPopup.Builder(parent)
                .dismissOnTouchOutside(false)
                .atView(v) // 依附于所点击的View，内部会自动判断在上方或者下方显示
                .asAttachList(new String[]{getString(R.string.show_list), getString(R.string.show_grid), getString(R.string.set_background)},
                        new int[]{ R.drawable.icon_list, R.drawable.icon_grid, R.drawable.icon_bg_sel },
                        new OnSelectListener() {
                            @Override
                            public void onSelect(int position, String text) {
                                switch (position) {
                                    case 0:{  // 列表
                                        if (displayStyle==2){
                                            loadDevices();
                                            mDevicesAdapter = new DevicesAdapter(parent, R.layout.item_device_list, DeviceManager.shareInstance().getDeviceList(), DeviceFragment.this);
                                            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                                @Override
                                                public int getSpanSize(int position) {
                                                    return 2;
                                                }
                                            });
                                            mRecyclerView.setLayoutManager(gridLayoutManager);
                                            mRecyclerView.setAdapter(mDevicesAdapter);
                                            displayStyle = 1;
                                            MySpUtil.putInt(parent, "Display_style", displayStyle);
                                        }
                                    }break;
                                    case 1:{  // 宫格
                                        if (displayStyle==1){
                                            loadDevices();
                                            mDevicesAdapter = new DevicesAdapter(parent, R.layout.item_device_grid, DeviceManager.shareInstance().getDeviceList(), DeviceFragment.this);
                                            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                                @Override
                                                public int getSpanSize(int position) {
                                                    return 1;
                                                }
                                            });
                                            mRecyclerView.setLayoutManager(gridLayoutManager);
                                            mRecyclerView.setAdapter(mDevicesAdapter);
                                            displayStyle = 2;
                                            MySpUtil.putInt(parent, "Display_style", displayStyle);
                                        }
                                    }break;
                                    case 2:{  // 切换 壁纸背景
                                        startActivity(new Intent(parent, SetAppThemeActivity.class));
                                    }break;
                                }
                            }
                        }).show();
        return true;
    }

    /**
     * Each resume reapplies the background and greeting. Devices are loaded here only if no load
     * has happened yet; later loads come from visibility, Wi-Fi changes and pull-to-refresh.
     */
    @Override
    public void onResume() {
        super.onResume();
        OpenWifiListener = true;
        loadFragmentBg();
        getGreetings();
        if (!hasLoaded) { loadDevices(); }
        LogUtil.e(LogUtil.TEMP, "---------------- onResume() --------------------");
    }

    /**
     * Requests the INTERNET permission through RxPermissionsUtil; only the
     * denied-without-asking-again case acts, with a dialog that opens the app settings.
     */
    private void requestNetPermission() {
        final String[] mPermissionNamesArr = new String[] {
                Manifest.permission.INTERNET,
        };
        RxPermissionsUtil.requestPermissions(DeviceFragment.this, mPermissionNamesArr, new RxPermissionsUtil.OnRequestPermissionListener() {
            @Override
            public void onPermissionsAgree(Permission permission) {

            }

            @Override
            public void onPermissionsFailCloseAsk() {
                new XPopup.Builder(parent).dismissOnTouchOutside(false)
                        .asConfirm(getString(R.string.req_net_perm_title), getString(R.string.req_net_perm_content),
                                new OnConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        Utils.goToSettingsView(parent);
                                    }
                                }).bindLayout(R.layout.my_xpopup_confirm).show();
            }

            @Override
            public void onShouldShowRequestPermissionRationale() {

            }
        });
    }

    /**
     * Full reload. First every pending local/remote flag task is cancelled, so a stale task cannot
     * flip a device after the new round. Then the two-tick UDP scan starts, the stored
     * remote-control devices are added, and the cloud list is fetched if a user is logged in.
     * Returns at once when detached; hasLoaded stops later resumes from loading again
     * automatically.
     */
    public void loadDevices() {
        if (getActivity() == null) return;
        if(locFlagMap.size() != 0) {
            for(FlagTask ft : locFlagMap.values()) {
                locFlagHander.removeCallbacks(ft.FragRunnable);
            }
            locFlagMap.clear();
        }
        hasLoaded = true;
        loadFromLocalScanning();
        loadOTPs_New();
        Globals.ShowLoginDialog = true;
        if(!Utils.isLoginWithDialog(parent)) return;
        loadFromServer();
    }

    /**
     * Adds a virtual device for each of the three remote-control kinds that has a stored group id;
     * kinds with no stored id get no device.
     */
    private void loadOTPs_New() {  // 新增加的虚拟设备
        LogUtil.e(parent, "----------------- Load_OTP -----------------");
        loadWarmOtpDev();  // Rf   冷暖控制
        loadColorOtpDev(); //  Rf   彩光控制
        loadStripOtpDev(); // Rf   灯带
    }

    // 显示OTP模拟的设备   Rf_冷暖  WY  绑定的遥控器设备
    private void loadWarmOtpDev() {
        // A stored group id of 0, the default when the key is absent, means no warm/cool remote is
        // bound. Otherwise a LightBean with the fixed type string goes to createDevice; the id
        // itself is only logged. handleRemoveDevice deletes this key, which stops the device from
        // being recreated.
        int warm_otp_id = MySpUtil.getInt(parent, "Otp", "warm_otp_group_id", 0);
        if (warm_otp_id == 0) return;

        String devTypeDsp = getString(R.string.otp_ble_temp_light);
        LightBean lightBean = new LightBean("_DT-OTP-WY", "_DT-OTP-WY", devTypeDsp, 0, 0);
        BaseDevice dev = DeviceManager.shareInstance().createDevice(lightBean);
        if(dev == null) return;
        LogUtil.e(parent, "发现OTP:Rf_冷暖: GroupId=" + warm_otp_id);
    }

    // 显示OTP模拟的设备   Rf_彩光  RGB  绑定的遥控器设备
    private void loadColorOtpDev() {
        // Same rule as the warm/cool loader, applied to the color remote with its own preference
        // key and type string.
        int color_otp_id = MySpUtil.getInt(parent, "Otp", "color_otp_group_id", 0);
        if (color_otp_id == 0) return;

        String devTypeDsp = getString(R.string.otp_ble_color_light);
        LightBean lightBean = new LightBean("_DT-OTP-WYRGB", "_DT-OTP-WYRGB", devTypeDsp, 0, 0);
        BaseDevice dev = DeviceManager.shareInstance().createDevice(lightBean);
        if(dev == null) return;
        LogUtil.e(parent, "发现OTP:Rf_彩光: GroupId=" + color_otp_id);
    }

    // 显示OTP模拟的设备   Rf_灯带   灯带控制
    private void loadStripOtpDev() {
        // Same rule as the warm/cool loader, applied to the strip remote with its own preference
        // key and type string.
        int strip_otp_id = MySpUtil.getInt(parent, "Otp", "strip_otp_group_id", 0);
        if (strip_otp_id == 0) return;

        String devTypeDsp = getString(R.string.otp_ble_strip);
        LightBean lightBean = new LightBean("_DT-OTP-STRIP", "_DT-OTP-STRIP", devTypeDsp, 0, 0);
        BaseDevice dev = DeviceManager.shareInstance().createDevice(lightBean);
        if(dev == null) return;
        LogUtil.e(parent, "发现OTP:Rf_灯带: GroupId=" + strip_otp_id);
    }

    /**
     * Fetches the stored user's device list with a GET carrying open_id and token, using a new
     * client with a 5-minute connect timeout on each call. Replies arrive on an OkHttp background
     * thread, so UI work is posted to the activity. Nothing is sent when no user is stored.
     */
    private void loadFromServer() {
        UserBean usr = Storage.getUser(parent);
        if (usr == null) return;
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.MINUTES)
                .connectionPool(new ConnectionPool(5, 1, TimeUnit.MINUTES))
                .build();
        Request request = new Request.Builder()
                .get()
                .url("https://cloud.example/mobile_app/device_list_led.php?" +
                        "open_id=" + usr.getOpenId() + "&" +
                        "token=" + usr.getToken())
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // On a network failure, a toast is shown and the refresh is ended on the UI
                // thread.
                parent.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(parent, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                        RefreshComplete();
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response res) throws IOException {
                // A body without a "ret": key is taken as the device array. The literal text null
                // means no devices and adds nothing, but the refresh is still completed.
                String response = res.body().string();
                if (!response.contains("\"ret\":")) {
                    parent.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!TextUtils.equals(response, "null")) {
                                onAddDevices(response);
                            }
                            RefreshComplete();
                        }
                    });
                }
                // A ret value of 9 triggers a token update; on success the whole request runs
                // again, re-reading the stored user, and on failure only a toast is shown.
                if (response.contains("\"ret\":\"9\"")) {  // Token 过期  ->  更新 Token 成功后 重新调用loadFromServer()
                    Networking.updateToken(parent, new Networking.UpdateTokenCallback() {
                        @Override
                        public void onUpdateTokenSuccess(String openId, String token) {
                            loadFromServer();
                        }

                        @Override
                        public void onUpdateTokenFailed(String errorMsg) {
                            ToastUtil.showToastInThread(parent, R.string.invalid_token);
                        }

                        @Override
                        public void onFailToUpdateToken() {
                            ToastUtil.showToastInThread(parent, R.string.invalid_token);
                        }
                    });
                }
            }
        });
    }

    /**
     * False only between the start of a pull-to-refresh and the next RefreshComplete.
     */
    private boolean isRefreshComplete = true;
    private long lastClickTime = 0l;

    /**
     * Runs at most once per pull-to-refresh. The first caller, scan end or cloud reply, restores
     * the greeting, spinner and scrolling and redraws the list; later callers return at once.
     * Loads started any other way leave the flag true, so for them this returns immediately.
     */
    public void RefreshComplete() {
        if (isRefreshComplete) return;
        isRefreshComplete = true;
        getGreetings();
        pullRefreshLayout.setRefreshing(false);
        pullRefreshLayout.setCanScroll(true);
        mDevicesAdapter.notifyDataSetChanged();
    }

    /**
     * Removing before posting restarts the scan round instead of running a second chain of ticks
     * in parallel.
     */
    private void loadFromLocalScanning() {
        udpScanTimer.removeCallbacks(udpScanRunnable);
        udpScanTimer.post(udpScanRunnable);
    }

    /**
     * Parses the cloud JSON array and creates or updates one device per entry through
     * createDevice, writing the cloud name and, when the device has none, the stored user. A
     * missing field or invalid JSON throws into the catch, which stops the remaining entries; the
     * list is redrawn either way.
     */
    private void onAddDevices(String response) {
        UserBean usr = Storage.getUser(parent);
        try {
            JSONArray array = new JSONArray(response);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                if (object != null) {
                    String deviceId = object.getString("device_id");
                    String deviceKey = object.getString("device_key");
                    String deviceName = object.getString("device_name");
                    int deviceStat = object.getInt("device_stat");
                    int remoteControl = object.getInt("remote_control");
                    if(deviceId == null || deviceId.equals("")) return;
                    DeviceBean deviceBean = new DeviceBean(deviceId, deviceKey, deviceName, deviceStat, remoteControl);
                    BaseDevice dev = DeviceManager.shareInstance().createDevice(deviceBean);
                    if (dev == null) {
                        if (Globals.DEBUG)
                            Toast.makeText(parent, "Warning: a null device found", Toast.LENGTH_SHORT).show();
                        continue;
                    }
                    // Devices without info are skipped, because the name is written into that
                    // info.
                    if(dev.getDeviceInfo() == null) continue;
                    dev.getDeviceInfo().setDeviceName(deviceName);
                    if (dev.getUsr() == null) dev.setUsr(usr);
                    LogUtil.e(LogUtil.DEV_R, "【设备发现】-> 远程: DeviceId= " + dev.getSimpleDevice_id() + "  ----------> 远程");
                    // A device already marked local gets one pending task that clears the flag
                    // after a heartbeat. A UDP pong in that window replaces the task, so a device
                    // falls back to remote only when it stops answering scans. If a task is
                    // already pending for the id, nothing new is queued.
                    if (dev.getLocal()) {
                        FlagTask ft = locFlagMap.get(dev.getDevice_id());
                        if(ft == null) {
                            Runnable task = new Runnable() {
                                @Override
                                public void run() {
                                    LogUtil.e(LogUtil.DEV, " 【延迟任务】-> 执行: DeviceId= " + dev.getSimpleDevice_id() + "  ===============> 远程");
                                    locFlagMap.remove(dev.getDevice_id());
                                    dev.getDeviceInfo().setLocal(false);
                                    mDevicesAdapter.notifyDataSetChanged();
                                }
                            };
                            locFlagMap.put(dev.getDevice_id(), new FlagTask(task, false));
                            locFlagHander.postDelayed(task, HEARTBEAT_INTERVAL);
                        } else {
                            boolean isFromLoc = ft.IsFromLoc;
                        }
                    } else {
                        // Devices that are not local are redrawn at once.
                        mDevicesAdapter.notifyDataSetChanged();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mDevicesAdapter.notifyDataSetChanged();
    }

    /**
     * Two-tick scan. The first tick raises scanCount to 1, broadcasts a scan and reschedules
     * itself in 400 ms. The second raises it to 2, which exceeds 1, so the round is stopped
     * instead. Replies arrive through the UDP thread's scanDone callback.
     */
    private Runnable udpScanRunnable = new Runnable() {
        @Override
        public void run() {
            if (++scanCount > 1) {
                stopUdpScanning();
                return;
            }
            udpThread.udpStartScanning();
            udpScanTimer.postDelayed(this, UDP_SCAN_INTERVAL);
        }
    };

    /**
     * Heartbeat handler; onDestroy removes its runnable.
     */
    private Handler heartbeatTimer = new Handler();
    /**
     * Every 3 s, polls each device in DeviceManager for the data selected by whatInfo. Only the
     * base-info mode skips null entries and follows up with a digest-guarded list refresh; the
     * other modes just send their requests. The tick always reschedules itself.
     */
    private Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            ArrayList<BaseDevice> deviceList = DeviceManager.shareInstance().getDeviceList();
            switch (whatInfo) {
                case DEV_BASE_INFO:
                    for(BaseDevice dev : deviceList) {
                        if(dev == null) continue;
                        dev.keepAlive();
                    }
                    delayUpdateDeviceState();
                    break;
                case DEV_EXT_INFO:
                    for(BaseDevice dev : deviceList) {
                        dev.keepGettingExtInfo();
                    }
                    break;
                case DEV_GET_TIME:
                    for(BaseDevice dev : deviceList) {
                        dev.keepGettingTime();
                    }
                    break;
                case DEV_GET_TIMERS:
                    for(BaseDevice dev : deviceList) {
                        dev.keepGettingTimers();
                    }
                    break;
            }
            heartbeatTimer.postDelayed(this, HEARTBEAT_INTERVAL);
        }
    };

    private ImageView headerFrame;
    private TextView headerTitle;
    private TextView headerlocal;
    private AppBarLayout appBarLayout;

    // 根据当前时间 显示问候语和头部背景
    private void getGreetings() {
        // Picks the header image and text by local hour. Example: at 13 the first two tests fail
        // (13 < 19, 13 < 14) and 13 >= 12 selects noon. Hours 5–7 and 8–11 share the morning text
        // but use different images, and hours 0–4 show the night text without the welcome suffix.
        Calendar cld = Calendar.getInstance();
        int hour = cld.get(Calendar.HOUR_OF_DAY);
        if (hour >= 19) {
            headerFrame.setImageResource(R.drawable.day_of_night);
            headerTitle.setText(Str_GoodEvening + getString(R.string.welcome_back));
        } else if (hour >= 14) {
            headerFrame.setImageResource(R.drawable.day_of_pm);
            headerTitle.setText(Str_GoodAfternoon + getString(R.string.welcome_back));
        } else if (hour >= 12) {
            headerFrame.setImageResource(R.drawable.day_of_noon);
            headerTitle.setText(Str_GoodNoon + getString(R.string.welcome_back));
        } else if (hour >= 8) {
            headerFrame.setImageResource(R.drawable.day_of_am);
            headerTitle.setText(Str_GoodMorning2 + getString(R.string.welcome_back));
        } else if (hour >= 5) {
            headerFrame.setImageResource(R.drawable.day_of_morn);
            headerTitle.setText(Str_GoodMorning2 + getString(R.string.welcome_back));
        } else {
            headerFrame.setImageResource(R.drawable.day_of_bd);
            headerTitle.setText(Str_GoodNight);
        }
    }

    /**
     * Last adapter digest seen by shouldUpdateList; reset in onDestroy.
     */
    private String stateMd5 = "";

    /**
     * Shared client for the bind requests made from the static scan parser; it keeps up to 5 idle
     * connections alive for 1 minute.
     */
    private static OkHttpClient bindClient = new OkHttpClient.Builder()
            .connectionPool(new ConnectionPool(5, 1, TimeUnit.MINUTES))
            .build();

    /**
     * Handles one scan reply and ignores anything that is not a pong. The reply is split on &, and
     * each piece is matched by substring and split on =; a value is taken only when that yields
     * exactly two parts. Example: device_id=A1 gives [device_id, A1], so device_id becomes A1,
     * while a value containing = splits into three parts and leaves the default. Absent fields
     * keep the defaults below, and a reply without a device id is dropped.
     */
    private static void parseScanResult(@NonNull String str) {
        System.out.println("~~~>  scan recv: " + str);
        if (!str.contains("cmd=pong")) {
            return;
        }

        String sta_ip = "192.168.4.1";
        String company_id = "_DOIT";
        String device_type = "_LED";
        String host_ip = "192.168.4.1";
        String[] arr1 = str.replace("\r\n", "").split("&");
        String device_id = null, device_key = null, device_name = null;
        for (String p : arr1) {
            if (p.contains("host_ip")) {
                String[] arr2 = p.split("=");
                if (arr2.length == 2) host_ip = arr2[1];
            }
            if (p.contains("sta_ip")) {
                String[] arr2 = p.split("=");
                if (arr2.length == 2) sta_ip = arr2[1];
            }
            // Both the compandy_id and company_id spellings are read.
            if (p.contains("compandy_id") || p.contains("company_id")) {
                String[] arr2 = p.split("=");
                if (arr2.length == 2) company_id = arr2[1].replace("\r\n", "").trim();
            }
            if (p.contains("device_id")) {
                String[] arr2 = p.split("=");
                if (arr2.length == 2) device_id = arr2[1];
            }
            if (p.contains("device_key")) {
                String[] arr2 = p.split("=");
                if (arr2.length == 2) device_key = arr2[1];
            }
            if (p.contains("device_name")) {
                String[] arr2 = p.split("=");
                if (arr2.length == 2) device_name = arr2[1];
            }
            if (p.contains("device_type")) {
                String[] arr2 = p.split("=");
                if (arr2.length == 2) device_type = arr2[1];
            }
        }
        if(device_id == null || device_id.equals("")) return;
        // Devices found by scan are created with state and remote_control both set to 1.
        DeviceBean deviceBean = new DeviceBean(device_id, device_key, device_name, 1, 1);
        Context ctx = GlobalApplication.getContext();
        // 新发现的设备 绑定到当前登录用户
        UserBean usr = Storage.getUser(ctx);
        // When createDevice reports a new device through this callback, a bind request ties it to
        // the stored user in the cloud. With no logged-in user nothing is bound, and the bind
        // reply is read and discarded.
        BaseDevice dev = DeviceManager.shareInstance().createDevice(deviceBean, new DeviceManager.NewDeviceCallback() {
            @Override
            public void onNewDeviceFound(BaseDevice newDev) {
                LogUtil.e(TAG, "Found new device by UDP scan - " + deviceBean.getDeviceId());
                if (usr == null) {
                    LogUtil.e(TAG, "No user Login!!");
                    return;
                }
                Request req = new Request.Builder()
                        .get()
                        .url("https://cloud.example/mobile_app/device_bind.php?" +
                                "open_id=" + usr.getOpenId() + "&" +
                                "token=" + usr.getToken() + "&" +
                                "device_id=" + newDev.getDeviceInfo().getDeviceId() + "&" +
                                "device_name=" + newDev.getDeviceInfo().getDeviceName() + "&" +
                                "app_id=YOUR_APP_ID&" +
                                "device_type=" + newDev.getDeviceType() + "&" +
                                "company_id=" + newDev.getCompanyId() + "&" +
                                "device_key=" + newDev.getDeviceInfo().getDeviceKey())
                        .build();
                bindClient.newCall(req).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, @NonNull Response response) throws IOException {
                        response.body().string();
                    }
                });
            }
        });
        // Addresses, company and type from the reply overwrite the device's stored values, and the
        // device is marked local at once.
        if (dev != null) {
            dev.setStaIp(sta_ip);
            dev.setHostIp(host_ip);
            dev.setCompanyId(company_id);
            dev.setDeviceType(device_type);
            dev.getDeviceInfo().setLocal(true);
            LogUtil.e(LogUtil.DEV_L, "【设备发现】-> 局域: DeviceId= " + dev.getSimpleDevice_id() + "  ----------> 局域网");
            // Any pending flag task for this id, including a cloud task that would clear the local
            // flag, is cancelled and replaced by one that marks the device local again after a
            // heartbeat and then redraws the list.
            FlagTask ft = locFlagMap.get(dev.getDevice_id());
            if(ft != null) {
                locFlagHander.removeCallbacks(ft.FragRunnable);
                locFlagMap.remove(dev.getDevice_id());
            }
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    LogUtil.e(LogUtil.DEV, " 【延迟任务】-> 执行: DeviceId= " + dev.getSimpleDevice_id() + "  ===============> 局域网");
                    FlagTask ft = locFlagMap.get(dev.getDevice_id());
                    if(ft != null) locFlagHander.removeCallbacks(ft.FragRunnable);
                    locFlagMap.remove(dev.getDevice_id());
                    dev.getDeviceInfo().setLocal(true);
                    mDevicesAdapter.notifyDataSetChanged();
                }
            };
            locFlagMap.put(dev.getDevice_id(), new FlagTask(task, true));
            locFlagHander.postDelayed(task, HEARTBEAT_INTERVAL);
        }
    }

    /**
     * Ends a scan round. Each device's removal counter drops by one, and the device is removed
     * once the counter reaches 0 or below: a count of 2 becomes 1 and is stored, while a count of
     * 1 becomes 0 and the device is dropped. The timer and scanCount are reset so the next round
     * starts fresh, and RefreshComplete is posted to the UI thread.
     */
    private void stopUdpScanning() {
        ArrayList<BaseDevice> deviceList = DeviceManager.shareInstance().getDeviceList();
        for (int i = 0; i < deviceList.size(); i++) {
            BaseDevice dev = deviceList.get(i);
            int removeCount = dev.getRemoveCount();
            removeCount--;
            if (removeCount <= 0) {
                DeviceManager.shareInstance().removeDevice(dev);
            } else {
                dev.setRemoveCount(removeCount);
            }
        }
        udpScanTimer.removeCallbacks(udpScanRunnable);
        scanCount = 0;
        pullRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                RefreshComplete();
            }
        });
    }

    /**
     * Sets the heartbeat mode for all instances; pass one of the DEV_ constants.
     */
    public static void setWhatInfoToGet(int what) {
        whatInfo = what;
    }

    /**
     * Positions past the end of the list are ignored. A device marked local cannot be removed
     * unless it is one of the three remote-control virtual types; any other device gets a
     * confirmation dialog that leads to handleRemoveDevice.
     */
    private void onDeviceRemove(final int position) {
        final ArrayList<BaseDevice> deviceList = DeviceManager.shareInstance().getDeviceList();
        if (position > deviceList.size() - 1) return;
        final BaseDevice dev = deviceList.get(position);
        if(dev == null) {
            Toast.makeText(parent, getString(R.string.load_error), Toast.LENGTH_SHORT).show();
            return;
        }
        if (dev.getDeviceInfo().getLocal()
                && !dev.getDeviceType().equals("_DT-OTP-WYRGB")
                && !dev.getDeviceType().equals("_DT-OTP-STRIP")
                && !dev.getDeviceType().equals("_DT-OTP-WY")) {
            Toast.makeText(parent, getString(R.string.cannot_remove_local_device), Toast.LENGTH_SHORT).show();
            return;
        }
        new XPopup.Builder(parent)
                .dismissOnTouchOutside(false)
                .asConfirm(getString(R.string.remove_device), getString(R.string.confirm_remove_device), new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        handleRemoveDevice(dev);
                    }
                })
                .bindLayout(R.layout.my_xpopup_confirm)
                .show();
    }
    /**
     * @param dev 要删除的设备
     */
    public void handleRemoveDevice(BaseDevice dev) {
        // Virtual remote-control devices are removed locally, and their stored group id is deleted
        // so the OTP loaders stop recreating them. Other devices are deleted in the cloud first;
        // only a successful HTTP reply without ret 9 removes them from the shared list, on the UI
        // thread. Nothing happens when no user is stored.
        if (dev.getDeviceType().equals("_DT-OTP-WY")) {
            MySpUtil.removeItem(parent, "Otp", "warm_otp_group_id");
            DeviceManager.shareInstance().removeDevice(dev);
            mDevicesAdapter.notifyDataSetChanged();
            Toast.makeText(parent, getString(R.string.action_ok), Toast.LENGTH_SHORT).show();
            return;
        }
        if (dev.getDeviceType().equals("_DT-OTP-WYRGB")) {
            MySpUtil.removeItem(parent, "Otp", "color_otp_group_id");
            DeviceManager.shareInstance().removeDevice(dev);
            mDevicesAdapter.notifyDataSetChanged();
            Toast.makeText(parent, getString(R.string.action_ok), Toast.LENGTH_SHORT).show();
            return;
        }
        if (dev.getDeviceType().equals("_DT-OTP-STRIP")) {
            MySpUtil.removeItem(parent, "Otp", "strip_otp_group_id");
            DeviceManager.shareInstance().removeDevice(dev);
            mDevicesAdapter.notifyDataSetChanged();
            Toast.makeText(parent, getString(R.string.action_ok), Toast.LENGTH_SHORT).show();
            return;
        }
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.MINUTES)
                .connectionPool(new ConnectionPool(5, 8, TimeUnit.MINUTES))
                .build();
        UserBean usr = Storage.getUser(parent);
        if (usr == null) return;
        Request request = new Request.Builder()
                .get()
                .url("https://cloud.example/mobile_app/device_delete.php?" +
                        "open_id=" + usr.getOpenId() + "&" +
                        "token=" + usr.getToken() + "&" +
                        "device_id=" + dev.getDeviceInfo().getDeviceId() + "&" +
                        "device_name=" + dev.getDeviceInfo().getDeviceName())
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtil.showToastInThread(parent, R.string.action_failed);
            }

            @Override
            public void onResponse(Call call, @NonNull Response res) throws IOException {
                String body = res.body().string();
                if (!res.isSuccessful() || body.contains("\"ret\":\"9\"")) {
                    ToastUtil.showToastInThread(parent, R.string.action_failed);
                    return;
                }
                parent.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DeviceManager.shareInstance().removeDevice(dev);
                        mDevicesAdapter.notifyDataSetChanged();
                    }
                });
                ToastUtil.showToastInThread(parent, R.string.action_ok);
            }
        });
    }

    /**
     * Sends the new, URI-encoded name to the cloud using the device's own user, or else the stored
     * one, and returns silently when neither exists. Toasts are raised from the OkHttp thread
     * through showToastInThread.
     */
    private void onDeviceRename0(final BaseDevice dev, final String newName) {
        UserBean usr = dev.getUsr();
        if (usr == null) usr = Storage.getUser(parent);
        if (usr == null) return;
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.MINUTES)
                .connectionPool(new ConnectionPool(5, 8, TimeUnit.MINUTES))
                .build();
        Request request = new Request.Builder()
                .get()
                .url("https://cloud.example/mobile_app/device_modify.php?" +
                        "open_id=" + usr.getOpenId() + "&" +
                        "token=" + usr.getToken() + "&" +
                        "device_id=" + dev.getDeviceInfo().getDeviceId() + "&" +
                        "device_name=" + android.net.Uri.encode(newName))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtil.showToastInThread(parent, R.string.action_failed);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                dev.getDeviceInfo().setDeviceName(newName);
                ToastUtil.showToastInThread(parent, R.string.action_ok);
            }
        });
    }

    /**
     * Opens an input dialog prefilled with the current name, and confirming passes the text to
     * onDeviceRename0. The position must lie inside the device list, or get throws.
     */
    private void onDeviceRename(final int position) {
        final BaseDevice dev = DeviceManager.shareInstance().getDeviceList().get(position);
        MyInputCenterPopupView inputPop = new MyInputCenterPopupView(parent
                , getString(R.string.rename), dev.getDevice_name(), getString(R.string.rename_content));
        inputPop.setInputConfirmListener(new OnInputConfirmListener() {  // 提交  重命名
            @Override
            public void onConfirm(String text) {
                onDeviceRename0(dev, text);
            }
        });
        new XPopup.Builder(parent)
                .dismissOnTouchOutside(false)
                .asCustom(inputPop).show();
    }

    /**
     * Compares the adapter's current digest with the last one and stores the new one, so it
     * returns true once per change. Example: if digests A, A, B arrive on three ticks and A
     * differs from the stored value, the results are true, false, true.
     */
    private boolean shouldUpdateList() {
        String newMd5 = mDevicesAdapter.getMD5();
        if (!TextUtils.equals(stateMd5, newMd5)) {
            stateMd5 = newMd5;
            return true;
        } else
            return false;
    }

    /**
     * Rename and delete callbacks work by position in DeviceManager's list; the passed device
     * object is not used.
     */
    @Override
    public void onDeviceRename(BaseDevice device, int position) {
        onDeviceRename(position);
    }

    @Override
    public void onDeviceDelete(BaseDevice device, int position) {
        onDeviceRemove(position);
    }

    /**
     * Tapping an item hands control to the device's own control screen.
     */
    @Override
    public void onDeviceItemClicked(BaseDevice device) {
        device.startControlling(parent);
    }

    /**
     * A long press opens DevInfoActivity, passing the device id under devId inside a bundle extra
     * named bundle.
     */
    @Override
    public void onDeviceItemLongClicked(BaseDevice device) {
        Intent intent = new Intent(parent, DevInfoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("devId", device.getDevice_id());
        intent.putExtra("bundle", bundle);
        startActivity(intent);

    }

    /**
     * Offline devices only get a toast. For an online device, the skip flag keeps the next
     * heartbeat from redrawing the list while the on or off command is sent.
     */
    @Override
    public void onDevicePowerClicked(BaseDevice device, boolean isOn) {
        if (device == null)  return;
        if(!device.isOnline()) {
            Toast.makeText(parent, getString(R.string.offline), Toast.LENGTH_SHORT).show();
            return;
        }
        skipRefreshList = true;
        if (isOn) {
            device.turnOn();
        } else {
            device.turnOff();
        }
    }

    /**
     * Asks the shared UDP thread to stop; does nothing if no thread was started.
     */
    public static void stopUdpThread() {
        if (udpThread != null) udpThread.setStop();
    }

    /**
     * Creates and starts a new UDP thread on the given port and replaces the static reference.
     * Scan replies go to parseScanResult. Echo replies are read as &-separated key=value pairs,
     * and any piece without = drops the whole packet. Example: cmd=echo&dev=A1&op=X yields dev A1
     * and op X, and device A1 then receives parseState(X, true); unknown ids are ignored.
     */
    public static void startUdpThread() {
        udpThread = new UdpConnection(6091, new UdpConnInterface() {
            @Override
            public void scanDone(String resp) {
                parseScanResult(resp);
            }

            @Override
            public void recvUdpEcho(String resp) {  // 接收UDP应答数据
                LogUtil.e("startUdpThread", "2接收UDP应答：" + resp);
                if (resp.contains("cmd=echo")) {
                    String[] arr1 = resp.split("&");
                    String dev = null;
                    String op = null;
                    for (String s : arr1) {
                        String[] arr2 = s.split("=");
                        if (arr2.length < 2) {
                            LogUtil.e("DeviceFragment", "~~>  Error UDP package!!");
                            return;
                        }
                        if (TextUtils.equals(arr2[0], "dev")) dev = arr2[1];
                        if (TextUtils.equals(arr2[0], "op")) op = arr2[1];
                    }
                    if (dev != null && op != null) {
                        BaseDevice device = DeviceManager.shareInstance().getDeviceById(dev);
                        if (device != null) {
                            device.parseState(op, true);
                        }
                    }
                }
            }
        });
        udpThread.start();
    }

    /**
     * Sends through the shared UDP thread, so startUdpThread must have run first.
     */
    public static void udpSend(String msg){  // UDP发送数据
        udpThread.udpSend(msg);
    }

    /**
     * Updates one item's view in place. The cast works because GridLayoutManager extends
     * LinearLayoutManager. Only the completely visible range is passed on, and the call stops
     * after computing that range if no adapter exists yet.
     */
    public void doPartialRefresh(String devId, int newState) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        int lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();
        if (mDevicesAdapter == null) return;
        mDevicesAdapter.updateItemView(devId, firstVisibleItem, lastVisibleItem, newState);
    }

    /**
     * Stops all pending flag tasks and the heartbeat, resets the stored digest and unregisters
     * from the event bus.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        locFlagHander.removeCallbacksAndMessages(null);
        heartbeatTimer.removeCallbacks(heartbeatRunnable);
        stateMd5 = "";
        BulbEvent.unregister(this);
    }

    /**
     * EventBus delivers these events on the main thread. Only that one code is handled: its
     * HashMap payload goes to the adapter's setPersetDevices, and all other codes are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void BaseBulbEvent(BaseEventModel baseEventModel) {
        switch (baseEventModel.getCode()) {
            case 1048576:
                HashMap data = (HashMap) baseEventModel.getData();
                mDevicesAdapter.setPersetDevices(data);
                break;
        }
    }

    // 新的选择菜单 对象
    private boolean ShowStylePopup(View parentView) {
        // Builds three menu items with ids 0–2, the same indices doMenuAction switches on, places
        // them in a padded RecyclerView with one-pixel dividers, and shows the popup at the style
        // button. Returns whether the popup was shown; the instance is kept in mPopupListView so
        // doMenuAction can dismiss it.
        ArrayList<BaseItemBean> itemArr = new ArrayList<>();
        BaseItemBean item1 = BaseItemBean.builder(parent).setId(0).setKey(R.string.show_list).
                setLogo(R.drawable.icon_list).build();
        itemArr.add(item1);
        BaseItemBean item2 = BaseItemBean.builder(parent).setId(1).setKey(R.string.show_grid).
                setLogo(R.drawable.icon_grid).build();
        itemArr.add(item2);
        BaseItemBean item3 = BaseItemBean.builder(parent).setId(2).setKey(R.string.set_background).
                setLogo(R.drawable.icon_bg_sel).build();
        itemArr.add(item3);

        // 创建 Adapter 对象
        MyPopupListAdapter listAdapter = new MyPopupListAdapter(parent, itemArr, DeviceFragment.this);

        // 新建 内容 RecyclerView
        RecyclerView recyclerView = new RecyclerView(parent);
        // 5 dp of padding on every side, converted to pixels.
        int pd = ColorUtil.dp2px(5);
        recyclerView.setPadding(pd, pd, pd, pd);
        MyBaseDecoration decoration = new MyBaseDecoration();
        decoration.setDividerLookup(new MySimpleDividerLookup(1, parent.getResources().getColor(R.color.myGrayDark), 0, 0));

        // 创建弹出窗口 对象
        mPopupListView = PopupListView.create(parent, recyclerView, listAdapter, decoration);

        // 显示弹出窗口
        if (mPopupListView.showPopup(parentView)) {
            return true;
        }
        return false;
    }

    /**
     * Menu callback. The popup is dismissed and its reference cleared first. Index 0 or 1 then
     * switches to list or grid, only when the current style differs, by rebuilding the adapter,
     * the span lookup and the stored style; index 2 opens the wallpaper screen.
     */
    @Override
    public void doMenuAction(int index) {
        // 隐藏气泡 菜单
        if (mPopupListView != null) {
            mPopupListView.dismissPopup();
            mPopupListView = null;
        }
        switch (index) {
            case 0 : {  // 列表
                if (displayStyle==2){
                    loadDevices();
                    mDevicesAdapter = new DevicesAdapter(parent, R.layout.item_device_list, DeviceManager.shareInstance().getDeviceList(), DeviceFragment.this);
                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            return 2;
                        }
                    });
                    mRecyclerView.setLayoutManager(gridLayoutManager);
                    mRecyclerView.setAdapter(mDevicesAdapter);
                    displayStyle = 1;
                    MySpUtil.putInt(parent, "Display_style", displayStyle);
                }
            }break;
            case 1:{  // 宫格
                if (displayStyle==1){
                    loadDevices();
                    mDevicesAdapter = new DevicesAdapter(parent, R.layout.item_device_grid, DeviceManager.shareInstance().getDeviceList(), DeviceFragment.this);
                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            return 1;
                        }
                    });
                    mRecyclerView.setLayoutManager(gridLayoutManager);
                    mRecyclerView.setAdapter(mDevicesAdapter);
                    displayStyle = 2;
                    MySpUtil.putInt(parent, "Display_style", displayStyle);
                }
            }break;
            case 2:{  // 切换 壁纸背景
                startActivity(new Intent(parent, SetAppThemeActivity.class));
            }break;
        }
    }

    /**
     * Current style, 1 for list and 2 for grid; read from preferences in onActivityCreated and
     * updated on each menu switch.
     */
    private int displayStyle;   //指定界面风格  1.列表格式  2.二宫格格式
    private ImageView styleBtn;


}
