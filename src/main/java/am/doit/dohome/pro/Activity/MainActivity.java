/*
 * Runs the app's main screen: a tab bar and a ViewPager show three fragments for devices, groups
 * and scenes, and a top bar opens a side menu, a debug popup on a fast triple tap, or the add
 * action for the visible tab. Menu choices arrive through onClick, onItemClick or doMenuAction and
 * open other screens, share dialogs, an upgrade check or cache clearing. onCreate registers for
 * EventBus events and network changes, and onDestroy removes both. Network callbacks reach the
 * device fragment only for a new SSID, with Wi-Fi changes also gated by mAllowNetworkWatching,
 * which is turned off while the add-device screen is open and back on in onResume. Changing the
 * profile picture runs as a chain: confirm, storage permission, gallery pick, crop, then Base64
 * storage in onActivityResult.
 */
package am.doit.dohome.pro.Activity;

import am.doit.dohome.pro.Adapter.MainPagerViewAdapter;
import am.doit.dohome.pro.Bean.UserBean;
import am.doit.dohome.pro.Event.BaseEventModel;
import am.doit.dohome.pro.Event.BulbEvent;
import am.doit.dohome.pro.Fragment.DeviceFragment;
import am.doit.dohome.pro.Fragment.GroupFragment;
import am.doit.dohome.pro.Fragment.SceneFragment;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.MyView.Popup.DebugSettingPopup;
import am.doit.dohome.pro.MyView.Popup.MyInputCenterPopupView;
import am.doit.dohome.pro.MyView.Popup.MyMenuPopup;
import am.doit.dohome.pro.Networking.Networking;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.MyStatusBarUtil;
import am.doit.dohome.pro.Utilities.NetworkHelper;
import am.doit.dohome.pro.Utilities.RxPermissionsUtil;
import am.doit.dohome.pro.Utilities.SceneManager;
import am.doit.dohome.pro.Utilities.Storage;
import am.doit.dohome.pro.Utilities.ToastUtil;
import am.doit.dohome.pro.Utilities.Utils;
import am.doit.dohome.pro.Utilities.WechatShareManager;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.jpeng.jptabbar.JPTabBar;
import com.jpeng.jptabbar.OnTabSelectListener;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.enums.PopupAnimation;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.lxj.xpopup.interfaces.OnInputConfirmListener;
import com.lxj.xpopup.interfaces.SimpleCallback;
import com.tbruyelle.rxpermissions2.Permission;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Serves as its own click, list-item, tab, token-update and network observer listener, so all of
 * these callbacks meet here and share the fields below.
 */
public class MainActivity extends BaseFragmentActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener, OnTabSelectListener, Networking.UpdateTokenCallback,
        NetworkHelper.Observer {

    private JPTabBar mTabbar;
    /**
     * Non-null only while the side menu is showing; MenuPopupDismiss relies on this to tell
     * whether a back press or tap was used to close it.
     */
    private BasePopupView mainMenuPopup;
    private MyMenuPopup myMenuPopup;
    /**
     * Non-null only while the debug popup is showing, set by doMultiClickTask and cleared by
     * DebugPopupDismiss.
     */
    private BasePopupView mDebugSetting;
    /**
     * The three fragments are kept as fields so the activity can call their load and refresh
     * methods directly; their order in pageList gives pager pages 0, 1 and 2.
     */
    private DeviceFragment tab0;
    private GroupFragment tab1;
    private SceneFragment tab2;
    private List<Fragment> pageList = new ArrayList<>();
    private ViewPager mPager;
    /**
     * Last SSID handed to the device fragment, first read in onCreate; network callbacks that
     * repeat it are dropped.
     */
    private String mCurSSID;
    /**
     * Set to true in onResume and false when the add-device screen is opened, so Wi-Fi changes
     * made while adding a device are not passed on.
     */
    private boolean mAllowNetworkWatching;


    // 获取当前连接网络的SSID
    public String getConnectWifiSsid() {
        // Returns an empty string when the Wi-Fi service or its connection info is unavailable, so
        // callers get a non-null value in those cases.
        WifiManager wifiMgr = (WifiManager) getSystemService(WIFI_SERVICE);
        if (null == wifiMgr) {
            return "";
        }
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        if (null == wifiInfo) {
            return "";
        }

        String ssid = wifiInfo.getSSID();
        return ssid;
    }



    /**
     * Closes the side menu and clears the reference; true means a menu was open and the current
     * back press or click has been used up.
     */
    private boolean MenuPopupDismiss() {
        if (mainMenuPopup != null) {
            mainMenuPopup.dismiss();
            mainMenuPopup = null;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them, together with
     * ALBUM_OK and REQUEST_GOTO_GROUPITEM_ACTIVITY.
     */
    private static final int REQUEST_IMAGE_GET      = 1;
    private static final int REQUEST_IMAGE_CAPTURE  = 2;
    private static final int REQUEST_SMALL_IMAGE_CUTTING = 3;
    /**
     * Created in onCreate and registered with shareDialog so that shareCallback receives the
     * Facebook share outcome.
     */
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;
    private WechatShareManager mWechatShareManager;
    /**
     * Shows a toast for each Facebook share outcome: cancelled, failed or succeeded.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onCancel() {
            Log.d("Facebook", "Canceled");
            ToastUtil.showToast(MainActivity.this, "Facebook 取消分享");
        }

        @Override
        public void onError(FacebookException error) {
            ToastUtil.showToast(MainActivity.this, "Facebook 分享失败");
        }

        @Override
        public void onSuccess(Sharer.Result result) {
            Log.d("HelloFacebook", "Success!");
            ToastUtil.showToast(MainActivity.this, "Facebook 分享成功");
        }
    };

    /**
     * Hides the title and decoration, then routes the user icon, the plus icon and the whole bar
     * to onClick; clicks on the bar itself feed the triple-tap detector.
     */
    private void initTopbar(boolean isShowLoginButon) {
        tapbar = (RelativeLayout) findViewById(R.id.topbar_root);

        // Light status bar mode, so the status bar icons are drawn dark to match the black top-bar
        // icons.
        MyStatusBarUtil.setLightStatusBar(this,true);

        title = findViewById(R.id.topbar_title);
        title.setVisibility(View.GONE);
        title.setTextColor(getResources().getColor(R.color.myTextColorBlack));

        View decoration = findViewById(R.id.topbar_decoration);
        decoration.setVisibility(View.GONE);

        ImageView user = (ImageView)findViewById(R.id.topbar_left);
        user.setImageResource(R.drawable.topbar_user_black);
        user.setOnClickListener(this);

        ImageView plus = (ImageView)findViewById(R.id.topbar_right);
        plus.setImageResource(R.drawable.topbar_add_black);
        plus.setOnClickListener(this);

        findViewById(R.id.topbar_root).setOnClickListener(this);
    }



    /**
     * Must run after setContentView, since it looks up the pager and tab bar views and builds the
     * fragments they show.
     */
    private void viewInit() {
        initTopbar(true);

        Globals.ShowLoginDialog = true;
        tab0 = new DeviceFragment();
        tab1 = new GroupFragment();
        tab2 = new SceneFragment();
        // The add order sets pager indices 0 devices, 1 groups, 2 scenes, which onTabSelect,
        // refreshUI and the plus-button switch all assume.
        pageList.add(tab0);
        pageList.add(tab1);
        pageList.add(tab2);
        mPager = findViewById(R.id.main_view_pager);
        mPager.setAdapter(new MainPagerViewAdapter(getSupportFragmentManager(), pageList));

        mTabbar = findViewById(R.id.tabbar);

        // The titles and both icon lists are given in the same order as pageList, so tab n and
        // page n stay paired.
        mTabbar.setTitles(getString(R.string.device), getString(R.string.group), getString(R.string.scene))
                .setNormalIcons(R.drawable.device_off_main3, R.drawable.group_off_main3, R.drawable.scene_off_main3)
                .setSelectedIcons(R.drawable.device_on_main3, R.drawable.group_on_main3, R.drawable.scene_on_main3)
                .generate();

        mTabbar.setGradientEnable(true);
        mTabbar.setPageAnimateEnable(true);
        // Tab taps go to onTabSelect and onInterruptSelect.
        mTabbar.setTabListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // an activity brought to front by the launcher again is closed
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        setContentView(R.layout.activity_main_new);
        CrashReport.initCrashReport(getApplicationContext());

        // permitAll turns off StrictMode checks on the main thread, so disk or network calls made
        // there are not flagged or penalised.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Token refresh results come back through onUpdateTokenSuccess, onUpdateTokenFailed or
        // onFailToUpdateToken.
        Networking.updateToken(this, this);
        viewInit();

        // Records the SSID current at startup, so a later network callback for the same network is
        // ignored.
        mCurSSID = getConnectWifiSsid();

        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, shareCallback);
        mWechatShareManager = WechatShareManager.getInstance(this);

        // Registered here and unregistered in onDestroy; events arrive at BaseBulbEvent.
        BulbEvent.register(this);  // 注册订阅广播

        // Makes this activity receive handleWifiConnected and the other network callbacks until
        // onDestroy removes all observers.
        NetworkHelper.getInstance().AddNetworkObserver(this);
    }

    //初始化Topbar相关
    private RelativeLayout tapbar;
    private TextView title;
    /**
     * Sets the top-bar title text; title is found in initTopbar, so this must not be called
     * earlier, and initTopbar also sets the view to GONE.
     */
    public void setTitle(String str) {
        title.setText(str);
    }


    /**
     * Decodes the Base64 text to bytes and builds a drawable from them; a null string or bad
     * Base64 is caught and printed and leaves the image unchanged, while bytes that are not an
     * image give a null drawable, which clears the view.
     */
    public void setUserProfile(ImageView iv, String base64Image) {
        try {
            byte[] raw_data = Base64.decode(base64Image.getBytes(), Base64.DEFAULT);
            ByteArrayInputStream bis = new ByteArrayInputStream(raw_data);
            Drawable img = Drawable.createFromStream(bis, "image");
            iv.setImageDrawable(img);

            bis.close();
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Maps menu ids 256 to 269 to actions; unknown ids do nothing. For example 259 opens
     * SpeakerActivity with speakerIndex 7, and 263 to 268 open it with indices 0 to 5.
     */
    public void doMenuAction(int id) {
        switch (id) {
            case 256:
                Intent intent = new Intent();
                intent.setClass(this, ManagerActivity.class);
                startActivity(intent);
                break;

            case 257:
                // The confirm dialog is used as a two-way choice: the confirm button shares to
                // Facebook and the cancel button shares to WeChat, so cancel here does not mean
                // "do nothing".
                new XPopup.Builder(this).dismissOnTouchOutside(false)
                        .asConfirm("", getString(R.string.share_social),
                                new OnConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        // 分享到FaceBook
                                        ShareToFaceBook();
                                    }
                                },
                                new OnCancelListener() {
                                    @Override
                                    public void onCancel() {
                                        // 分享到微信
                                        ShareToWeiXin();
                                    }
                                }
                        ).setConfirmText("Facebook")
                        .setCancelText(getString(R.string.wechat))
                        .bindLayout(R.layout.my_xpopup_confirm)
                        .show();
                break;

            case 258:
                switchToAppStore();
                break;

            case 259:

                intent = new Intent();
                intent.setClass(this, SpeakerActivity.class);
                // The speaker index is put in a nested Bundle stored under the "bundle" extra, not
                // as a direct extra on the intent.
                Bundle bundle = new Bundle();
                bundle.putInt("speakerIndex", 7);
                intent.putExtra("bundle", bundle);
                startActivity(intent);
                break;

            case 260:
                intent = new Intent();
                intent.setClass(this, AboutActivity.class);
                startActivity(intent);
                break;

            case 261:
                // Globals.UPGRADE_FROM_APP picks the in-app version check over opening the store
                // listing.
                if (Globals.UPGRADE_FROM_APP) {
                    appUpgradeCheck();   //手机下载最新的APP应用
                } else {
                    switchToAppStore(); // Google 应用商店下载
                }
                break;

            case 262:
                intent = new Intent();
                intent.setClass(this, SettingActivity.class);
                startActivity(intent);
                break;

            case 263:
                intent = new Intent();
                intent.setClass(this, SpeakerActivity.class);
                bundle = new Bundle();
                bundle.putInt("speakerIndex", 0);
                intent.putExtra("bundle", bundle);
                startActivity(intent);
                break;

            case 264:
                intent = new Intent();
                intent.setClass(this, SpeakerActivity.class);
                bundle = new Bundle();
                bundle.putInt("speakerIndex", 1);
                intent.putExtra("bundle", bundle);
                startActivity(intent);
                break;

            case 265:
                intent = new Intent();
                intent.setClass(this, SpeakerActivity.class);
                bundle = new Bundle();
                bundle.putInt("speakerIndex", 2);
                intent.putExtra("bundle", bundle);
                startActivity(intent);
                break;

            case 266:
                intent = new Intent();
                intent.setClass(this, SpeakerActivity.class);
                bundle = new Bundle();
                bundle.putInt("speakerIndex", 3);
                intent.putExtra("bundle", bundle);
                startActivity(intent);
                break;

            case 267:
                intent = new Intent();
                intent.setClass(this, SpeakerActivity.class);
                bundle = new Bundle();
                bundle.putInt("speakerIndex", 4);
                intent.putExtra("bundle", bundle);
                startActivity(intent);
                break;

            case 268:
                intent = new Intent();
                intent.setClass(this, SpeakerActivity.class);
                bundle = new Bundle();
                bundle.putInt("speakerIndex", 5);
                intent.putExtra("bundle", bundle);
                startActivity(intent);
                break;

            case 269:
                Toast.makeText(this, getString(R.string.no_data_now), Toast.LENGTH_SHORT).show();
                break;

            default:
                break;
        }
    }

    /**
     * Lets fragments or other callers read the tab bar, for example its selected position.
     */
    public JPTabBar getTabbar(){
        return mTabbar;
    }

    /**
     * Same pattern as MenuPopupDismiss: true means the debug popup was open and has now been
     * closed.
     */
    private boolean DebugPopupDismiss() {
        if (mDebugSetting != null) {
            mDebugSetting.dismiss();
            mDebugSetting = null;
            return true;
        } else {
            return false;
        }
    }

    /**
     * 多次点击
     */
    long[] mHits = new long[3];

    /**
     * Example: clicks at 1000, 1200 and 1400 leave the window as [1000, 1200, 1400]; since 1000 >=
     * 1400 - 500, the popup opens. Clicks at 1000, 1300 and 1600 fail, because 1000 < 1100.
     */
    private void doMultiClickTask() {
        /**
         * 连续三次点击检测
         * 把从0位置开始的后length-1个元素，复制到0位置开始的前length-1个位置上
         */
        System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);

        /**给数组中的最后一个元素赋值为当前系统开机后的毫秒数*/
        mHits[mHits.length - 1] = SystemClock.uptimeMillis();
        if (mHits[0] >= (SystemClock.uptimeMillis() - 500)) {
            /**500毫秒内连续点击三次打开调试设置*/
            DebugSettingPopup debugSettingPopup = new DebugSettingPopup(this, this);
            // The popup is kept in mDebugSetting so that a back press or a user-icon tap can close
            // it through DebugPopupDismiss.
            mDebugSetting = new XPopup.Builder(this).dismissOnTouchOutside(false)
                    .setPopupCallback(new SimpleCallback() {
                        @Override
                        public boolean onBackPressed() {
                            debugSettingPopup.tryToAddDevice();
                            return false;
                        }
                    }).popupAnimation(PopupAnimation.TranslateFromRight)
                    .asCustom(debugSettingPopup)
                    .show();

            // 重置数值以初始化下次使用环境
            mHits = null;
            mHits = new long[3];
        }
    }

    /**
     * Handles top-bar taps and the side-menu views that have this activity as their click
     * listener.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.topbar_left:
                // When the debug popup is open, a tap on the user icon only closes it and does not
                // open the menu.
                if (DebugPopupDismiss()) {
                    return;
                }

                myMenuPopup = new MyMenuPopup(this);
                // Gives the menu popup this activity, so that its items can call back into onClick
                // or doMenuAction.
                myMenuPopup.setActivity(this);
                mainMenuPopup = new XPopup.Builder(this).dismissOnTouchOutside(false)
                        .popupAnimation(PopupAnimation.TranslateFromLeft) //从左边弹出
                        .asCustom(myMenuPopup)
                        .show();
                break;
            case R.id.topbar_right:
                // The plus button does nothing unless the user is logged in; the check also shows
                // the login dialog.
                if (!Utils.isLoginWithDialog(this)) {
                    return;
                }

                switch (mTabbar.getSelectPosition()) {
                    case 0: {
                        // Both flags stop network-change handling while the add-device flow may
                        // switch Wi-Fi networks; onResume sets mAllowNetworkWatching back to true
                        // when the user returns.
                        mAllowNetworkWatching = false;
                        tab0.setOpenWifiListener(false);
                        Intent intent = new Intent();
                        intent.setClass(this, AddDeviceActivity_New.class);
                        startActivity(intent);
                        break;
                    }
                    case 1: { // Groups
                        // The last argument tells showInputConfirmPopupView which create action to
                        // run: 1 for groups, 2 for scenes.
                        showInputConfirmPopupView(getString(R.string.add_group), "", getString(R.string.rename_content), 1);
                        break;
                    }
                    case 2: { // Scenes
                        showInputConfirmPopupView(getString(R.string.add_scene), "", getString(R.string.rename_content), 2);
                        break;
                    }
                    default:
                        break;
                }

                break;
            case R.id.topbar_root:
                doMultiClickTask();
                break;
            // Both views show the logout prompt when logged in; otherwise the account label opens
            // login and the logout item only shows a toast. In every case the menu is closed
            // afterwards.
            case R.id.account_label:
            case R.id.layout_menu_item_logout:
                if (Utils.isLogin(this)) {
                    ShowLogout();
                } else {
                    if (view.getId() == R.id.account_label) {
                        Intent intent = new Intent();
                        intent.setClass(this, LoginActivity.class);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, getString(R.string.not_login), Toast.LENGTH_SHORT).show();
                    }
                }

                MenuPopupDismiss();
                break;

            case R.id.user_profile:
                ShowChangeProfile();
                MenuPopupDismiss();
                break;

            case R.id.close_menu:
                MenuPopupDismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Opens a centred text-input popup; on confirm, pos 1 creates a group and pos 2 a scene, and
     * any other pos ignores the entered text.
     */
    public void showInputConfirmPopupView(String title, String content, String hint, final int pos) {
        MyInputCenterPopupView centerPopupView = new MyInputCenterPopupView(this, title, content, hint);
        centerPopupView.setInputConfirmListener(new OnInputConfirmListener() {
            @Override
            public void onConfirm(String text) {
                if (pos == 1) { // Groups
                    onAddNewGroup(text);
                } else if (pos == 2) { // Scenes
                    onAddNewScene(text);
                }
            }
        });

        new XPopup.Builder(this).dismissOnTouchOutside(false).asCustom(centerPopupView)
                .show();
    }

    /**
     * Handles taps on a list by position; positions 0, 1 and 9 and any other unmatched value do
     * nothing. Several positions repeat doMenuAction, for example 4 opens SpeakerActivity with
     * speakerIndex 7 and 10 to 15 use indices 0 to 5.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
            case 2:
                Intent intent = new Intent();
                intent.setClass(this, ManagerActivity.class);
                startActivity(intent);
                break;

            case 3:
                new XPopup.Builder(this).dismissOnTouchOutside(false)
                        .asConfirm("", getString(R.string.share_social),
                                new OnConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        // 分享到FaceBook
                                        ShareToFaceBook();
                                    }
                                },
                                new OnCancelListener() {
                                    @Override
                                    public void onCancel() {
                                        // 分享到微信
                                        ShareToWeiXin();
                                    }
                                }
                        ).setConfirmText("Facebook")
                        .setCancelText(getString(R.string.wechat))
                        .bindLayout(R.layout.my_xpopup_confirm)
                        .show();
                break;

            case 4:
                intent = new Intent();
                intent.setClass(this, SpeakerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("speakerIndex", 7);
                intent.putExtra("bundle", bundle);
                startActivity(intent);
                break;

            case 5:  // Switch To Google Store
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=am.doit.dohome.pro");
                intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);
                break;

            case 6:
                intent = new Intent();
                intent.setClass(this, AboutActivity.class);
                startActivity(intent);
                break;

            // The "cleaned" toast is shown before the data is removed; this removes three Storage
            // keys and clears six MySpUtil groups.
            case 7: // clear cached data
                Toast.makeText(this, getString(R.string.cache_cleaned), Toast.LENGTH_SHORT).show();
                Storage.removeData(this, "keyScene");
                Storage.removeData(this, "keyColorDB");
                Storage.removeData(this, "keyWarmColorDB");

                MySpUtil.ClearItems(this, "DoHome");
                MySpUtil.ClearItems(this, "Timer");
                MySpUtil.ClearItems(this, "Mesh");
                MySpUtil.ClearItems(this, "StateOn");
                MySpUtil.ClearItems(this, "Otp");
                MySpUtil.ClearItems(this, "Tabs");
                break;

            case 8: //check version
                appUpgradeCheck();
                break;

            case 10:
                intent = new Intent();
                intent.setClass(this, SpeakerActivity.class);
                bundle = new Bundle();
                bundle.putInt("speakerIndex", 0);
                intent.putExtra("bundle", bundle);
                startActivity(intent);
                break;

            case 11:
                intent = new Intent();
                intent.setClass(this, SpeakerActivity.class);
                bundle = new Bundle();
                bundle.putInt("speakerIndex", 1);
                intent.putExtra("bundle", bundle);
                startActivity(intent);
                break;

            case 12:
                intent = new Intent();
                intent.setClass(this, SpeakerActivity.class);
                bundle = new Bundle();
                bundle.putInt("speakerIndex", 2);
                intent.putExtra("bundle", bundle);
                startActivity(intent);
                break;

            case 13:
                intent = new Intent();
                intent.setClass(this, SpeakerActivity.class);
                bundle = new Bundle();
                bundle.putInt("speakerIndex", 3);
                intent.putExtra("bundle", bundle);
                startActivity(intent);
                break;

            case 14:
                intent = new Intent();
                intent.setClass(this, SpeakerActivity.class);
                bundle = new Bundle();
                bundle.putInt("speakerIndex", 4);
                intent.putExtra("bundle", bundle);
                startActivity(intent);
                break;

            case 15:
                intent = new Intent();
                intent.setClass(this, SpeakerActivity.class);
                bundle = new Bundle();
                bundle.putInt("speakerIndex", 5);
                intent.putExtra("bundle", bundle);
                startActivity(intent);
                break;

            case 16:
                Toast.makeText(this, getString(R.string.no_data_now), Toast.LENGTH_SHORT).show();
                break;

            case 17:
                if (Utils.isLogin(this)) { // if already logined, show logout confirmation popup
                    ShowLogout();
                } else {
                    Toast.makeText(this, getString(R.string.not_login), Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                break;
        }
    }

    /**
     * First step of the profile-picture chain: confirming asks for storage permission, which leads
     * to the gallery pick and crop handled in onActivityResult.
     */
    public void ShowChangeProfile() {
        new XPopup.Builder(this).dismissOnTouchOutside(false)
                .asConfirm(getString(R.string.change_profile), "",
                new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        requestWriteStoragePermission();
                    }
                }
                )
                .bindLayout(R.layout.my_xpopup_confirm)
                .show();
    }

    /**
     * 弹出Logout
     */

    public void ShowLogout() {
        new XPopup.Builder(this).dismissOnTouchOutside(false).
                asConfirm(getString(R.string.logout_title), "",

                        new OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                Storage.removeDataByKey(MainActivity.this, "keyUser", "keyUserData");
                                Toast.makeText(MainActivity.this, getString(R.string.logout_ok), Toast.LENGTH_SHORT).show();
                                refreshUI();
                            }
                        })
                .bindLayout(R.layout.my_xpopup_confirm)
                .show();
    }

    /**
     * When the share dialog cannot show link content, nothing happens and no message is shown.
     */
    private void ShareToFaceBook() {
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=am.doit.dohome.pro"))
                    .build();
            shareDialog.show(content);
        }
    }

    /**
     * Builds the share text from a localised prompt plus a download link, then hands it to the
     * WeChat manager; an IOException is only printed.
     */
    public void ShareToWeiXin() {
        String send_text = getString(R.string.tip_weixin_friend) + "http://update.example/upgrade/dlhome.php";

        WechatShareManager.ShareContentText textObj = (WechatShareManager.ShareContentText) mWechatShareManager.getShareContentText(send_text);
        try {
            mWechatShareManager.shareByWebchat(textObj, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param index 选中的tab位置
     */
    @Override
    public void onTabSelect(int index) {

        if (index == 0) {
            mPager.setCurrentItem(0);
        } else if (index == 1) {
            mPager.setCurrentItem(1);
        } else {
            mPager.setCurrentItem(2);
        }
    }

    /**
     * Returns the pager's current page, which refreshUI uses to pick the fragment to reload.
     */
    public int getCurrentFragIndex() {
        return mPager.getCurrentItem();
    }

    /**
     * @param index 选中的tab位置
     * @return true:禁止 Tab 切换，false:允许Tab 切换
     */
    @Override
    public boolean onInterruptSelect(int index) {


        return false;
    }

    /**
     * Opens the store listing through ACTION_VIEW; if no app can handle the link, startActivity
     * throws ActivityNotFoundException.
     */
    public void switchToAppStore() {
        // Switch To Google Store
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=am.doit.dohome.pro");
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Fetches a JSON object with "ver" and "url" and opens the url when Utils.canUpgradeFirmware
     * accepts ver against "5.0.7"; otherwise it shows an "already latest" toast. OkHttp runs the
     * callbacks on a background thread, so toasts are posted with runOnUiThread.
     */
    private void appUpgradeCheck() {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectionPool(new ConnectionPool(5, 8, TimeUnit.MINUTES))
                .build();

        Request request = new Request.Builder().get().url("https://update.example/upgrade/android.php?app_type=android").build();
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                if (MainActivity.this == null) return;

                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.action_failed), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Reads the whole response body into a string; a body that is not JSON, or lacks
                // "ver" or "url", throws inside the try and is only printed, with no toast.
                final String result = response.body().string();
                try {
                    JSONObject object = new JSONObject(result);
                    String newVer = object.getString("ver");
                    String newUrl = object.getString("url");
                    if (newVer != null) {
                        if (Utils.canUpgradeFirmware(newVer, "5.0.7")) {

                            // Switch To Upgrade
                            Uri uri = Uri.parse(newUrl);
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(uri);
                            startActivity(intent);

                        } else {
                            if (MainActivity.this == null) return;
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.already_latest_app), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } else {
                        if (MainActivity.this == null) return;
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.action_failed), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Request code of the plain album pick; its result goes through the same decode branch as the
     * crop result.
     */
    private static final int ALBUM_OK = 0;

    /**
     * Crop output location set in startSmallPhotoZoom; onActivityResult reads the cropped image
     * from here, not from the returned intent.
     */
    private Uri uritempFile;
    /**
     * Starts a gallery pick with request code ALBUM_OK, whose result is decoded from uritempFile
     * like a crop result.
     */
    private void openAlbum(){
        Intent intent = new Intent("android.intent.action.PICK", null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, ALBUM_OK);
    }

    /**
     * On a granted WRITE_EXTERNAL_STORAGE the gallery opens; the rationale and denial callbacks
     * are empty, so denial ends the chain with no message.
     */
    public void requestWriteStoragePermission() {
        RxPermissionsUtil.requestPermissions(
                this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new RxPermissionsUtil.OnRequestPermissionListener() {

                    @Override
                    public void onPermissionsAgree(Permission permission) {
                        if (permission.name.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                            selFromAlbum();
                    }

                    @Override
                    public void onShouldShowRequestPermissionRationale() {

                    }

                    @Override
                    public void onPermissionsFailCloseAsk() {

                    }
                }
        );
    }

    /**
     * resolveActivity checks that some app can handle the pick before starting it, which avoids an
     * ActivityNotFoundException when no gallery exists.
     */
    private void selFromAlbum(){
        Intent intentFromGallery = new Intent(Intent.ACTION_PICK);
        intentFromGallery.setType("image/*"); // 设置文件类型
        // 判断是否有相册
        if (intentFromGallery.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intentFromGallery, REQUEST_IMAGE_GET);
        } else {
            Toast.makeText(this, "未找到图片查看器", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the picked image to the system crop action: aspect 1:1, output 300 by 300, JPEG
     * written to small.jpg in external storage, with the result returned under
     * REQUEST_SMALL_IMAGE_CUTTING.
     */
    private void startSmallPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);

        intent.putExtra("scale", true);
        // 裁剪结果写入指定的输出路径
        uritempFile = Uri.parse("file:///" + Environment.getExternalStorageDirectory().getPath() + "/small.jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uritempFile);
        intent.putExtra("outputFormat",
                Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, REQUEST_SMALL_IMAGE_CUTTING);
    }

    /**
     * The group-item result is checked before resultCode, so it is handled even when the result is
     * not RESULT_OK; all other request codes are handled only on RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_GOTO_GROUPITEM_ACTIVITY) { // 删除了组
            if (resultCode == MainActivity.RESULT_DELETE_GROUP) {
                // Runs only when the group screen returned RESULT_DELETE_GROUP, and reads the
                // groupId extra from data before removing that group from the groups tab.
                String groupId = data.getStringExtra("groupId");
                tab1.onGroupItemRemove(groupId);
                tab1.refreshList();
            }
            return;
        }

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_IMAGE_GET:
                    try {
                        // A gallery result without data makes data.getData() throw; the
                        // NullPointerException is caught here and the crop step is skipped.
                        startSmallPhotoZoom(data.getData());
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    break;
                case REQUEST_IMAGE_CAPTURE:
                    break;
                case ALBUM_OK:
                case REQUEST_SMALL_IMAGE_CUTTING:
                    if (data != null) {
                        try {
                            // 压缩裁剪后的图片并保存为 Base64 头像
                            ByteArrayOutputStream os = new ByteArrayOutputStream();
                            // The bitmap comes from uritempFile; data only has to be non-null to
                            // enter this branch.
                            Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver().
                                    openInputStream(uritempFile));
                            // JPEG quality 30 keeps the stored Base64 text small; Base64.DEFAULT
                            // adds line breaks, which Base64.decode in setUserProfile accepts.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, os);
                            String base64Bar = new String(Base64.encode(os.toByteArray(), Base64.DEFAULT));
                            Storage.putUserProfile(this, base64Bar);
                            os.close();
                            Toast.makeText(this, getString(R.string.profile_saved), Toast.LENGTH_SHORT).show();
                            // Kept in Globals as well as in Storage, so the new picture is
                            // available without reading storage again.
                            Globals.profileData = base64Bar;
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(this, "Null image", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }

    /**
     * Number of back presses since the last reset; reset to 0 three seconds after the first press.
     */
    private int quitAppCount = 0; // 再按一次将退出应用的点击次数
    private long prevBtnClickTime = 0;//记录上次点击的时间


    /**
     * Back closes the debug popup first, then the side menu, and only then counts toward leaving.
     * Example: the first press sees 0 (not >= 1), raises the count to 1 and shows a toast; a
     * second press within 3000 ms sees 1 and finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (DebugPopupDismiss()) {
            return;
        }

        if (MenuPopupDismiss()) {
            return;
        }

        if (quitAppCount++ >= 1) {
            super.onBackPressed();
        } else {
            Toast.makeText(this, getString(R.string.quit_app), Toast.LENGTH_SHORT).show();
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    quitAppCount = 0;
                }
            };
            handler.postDelayed(runnable, 3000);
        }
    }

    /**
     * A null or empty name stops with a toast and no request. Otherwise it sends a GET with the
     * stored open_id, the token and the URL-encoded name.
     */
    private void onAddNewGroup(String text) {
        if (text == null || TextUtils.equals(text, "")) {
            Toast.makeText(this, getString(R.string.not_input_name), Toast.LENGTH_SHORT).show();
            return;
        }

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.MINUTES)
                .connectionPool(new ConnectionPool(5, 8, TimeUnit.MINUTES))
                .build();

        UserBean user = Storage.getUser(this);
        Request request = new Request.Builder().get().url(
                "https://api.example/mobile_app/group_add.php?" + "open_id=" + user.getOpenId() +
                        "&token=" + user.getToken() + "&group_name=" + Uri.encode(text)).build();

        // onResponse runs for any HTTP status; the body and status are not read, so any received
        // response reloads the group list and shows the success toast.
        client.newCall(request).enqueue(new okhttp3.Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                if (MainActivity.this == null) return;

                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.action_failed), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (MainActivity.this == null) return;

                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tab1.loadGroups();
                        Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.action_ok), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Shows a loading popup while SceneManager adds the scene. On success the popup stays for 1000
     * ms, then closes and the scene tab refreshes; on failure it closes at once.
     */
    private void onAddNewScene(String text) {
        if (text == null || TextUtils.equals(text, "")) {
            Toast.makeText(this, getString(R.string.not_input_name), Toast.LENGTH_SHORT).show();
            return;
        }

        final BasePopupView savePopupView = new XPopup.Builder(this).dismissOnTouchOutside(false)
                .asLoading(getString(R.string.loading)).bindLayout(R.layout.my_xpopup_loading_vertical_black)
                .show();

        if (SceneManager.shareInstance().addNewScene(this, text)) {
            savePopupView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    savePopupView.dismiss();
                    tab2.refresh();

                }
            }, 1000);
        } else {
            savePopupView.dismiss();
        }
    }

    /**
     * Runs on first start and each time the user returns from another screen, so network watching
     * is turned back on and the visible tab is reloaded.
     */
    @Override
    public void onResume() {
        super.onResume();
        mAllowNetworkWatching = true;
        refreshUI();
    }

    /**
     * Reloads only the fragment on the current page: scenes refresh, groups refresh their list,
     * devices load again.
     */
    public void refreshUI() {
        if (getCurrentFragIndex() == 2) {
            tab2.refresh();
        } else if (getCurrentFragIndex() == 1) {
            tab1.refreshList();
        } else if (getCurrentFragIndex() == 0) {
            tab0.loadDevices();
        }
    }

    /**
     * Opens the group detail screen with request code 9; a RESULT_DELETE_GROUP result with a
     * groupId extra removes that group in onActivityResult.
     */
    public void goToGroupItemActivity(Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(this, GroupItemActivity.class);
        intent.putExtra("bundle", bundle);
        startActivityForResult(intent, REQUEST_GOTO_GROUPITEM_ACTIVITY);
    }

    /**
     * 加载等比缩放图片 , 如 原图是50*50 弄成25 * 25的
     */
    public static Bitmap getFitSampleBitmap(InputStream is) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        byte[] data = readStream(is);
        /**
         * 第一遍只解析图片尺寸
         */
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // inSampleSize 2 halves each side, so a 400 by 300 image decodes to 200 by 150, a quarter
        // of the pixels.
        options.inSampleSize = 2;// 设置图片压缩倍数
        options.inJustDecodeBounds = false;
        /**
         * 第二遍按压缩倍数解码
         */
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        return bitmap;
    }

    /**
     * 把流中的数据读成二进制数组
     */
    public static byte[] readStream(InputStream inStream) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        outStream.close();
        inStream.close();
        return outStream.toByteArray();
    }

    /**
     * Public result code for the group screen to return when a group was deleted.
     */
    final public static int RESULT_DELETE_GROUP = 10;
    private static final int REQUEST_GOTO_GROUPITEM_ACTIVITY = 9;

    /**
     * RemoveAllNetworkObserver clears every observer, not only this activity, and
     * StopNetworkWatching then stops the watcher itself.
     */
    protected void onDestroy() {
        super.onDestroy();
        BulbEvent.unregister(this);
        NetworkHelper.getInstance().RemoveAllNetworkObserver();
        NetworkHelper.getInstance().StopNetworkWatching();
    }

    /**
     * BulbEvent 的订阅者方法
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void BaseBulbEvent(BaseEventModel bbeb) {
        bbeb.getCode();
    }



    /**
     * Token refresh results only produce a toast, and only when Globals.DEBUG is set.
     */
    @Override
    public void onUpdateTokenSuccess(String updated_token, String expire_time) {
        if (Globals.DEBUG) ToastUtil.showToastInThread(this, "更新Token 成功");
    }

    @Override
    public void onUpdateTokenFailed(String error) {
        if (Globals.DEBUG) ToastUtil.showToastInThread(this, "更新Token 失败\n" + error);
    }

    @Override
    public void onFailToUpdateToken() {

    }

    @Override
    public void handleNetworkDisconnected() {

    }

    /**
     * Skips a null, empty or unchanged SSID. Unlike the Wi-Fi callback it does not check
     * mAllowNetworkWatching, so mobile changes reach the device fragment even while adding a
     * device.
     */
    @Override
    public void handleMobileConnected(int mobileType, final String ssid) {
        if (ssid == null || "".equals(ssid) || ssid.equals(mCurSSID)) {
            return;
        }

        if (tab0 != null) {
            tab0.handleMobileConnected(mobileType);
            mCurSSID = ssid;
        }
    }

    @Override
    public void handleWifiConnected(final String ssid) {
        if (ssid == null || "".equals(ssid) || ssid.equals(mCurSSID)) {
            return;
        }

        if (tab0 != null && mAllowNetworkWatching) {
            tab0.handleWifiConnected(ssid);
            mCurSSID = ssid;
        }
    }

    /**
     * Has no body, so calling it has no effect.
     */
    public void CloseDrawer() {
    }
}
