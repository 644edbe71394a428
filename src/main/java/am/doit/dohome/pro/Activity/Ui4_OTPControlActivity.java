/*
 * Drives the control screen for an OTP light: it resolves the device from the launch intent,
 * builds a row of group tabs, and shows a colour or warm root fragment depending on the device id.
 * The selected tab sets the group id on the OTPLight, and that group, as a two-digit hex value, is
 * put into each command frame sent through doAction (timers and fixed modes). Sub pages (mode,
 * mic, shake, custom) are created on first use and switched with the base class's fragment
 * helpers; goBack walks back through them. The chosen group and the last delay timer are saved in
 * shared preferences, so each device type reopens on its own last group.
 */
package am.doit.dohome.pro.Activity;

import am.doit.dohome.pro.Bean.BaseItemBean;
import am.doit.dohome.pro.Bean.TimerBean;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.Device.OTPHelper;
import am.doit.dohome.pro.Device.OTPLight;
import am.doit.dohome.pro.Fragment.CustomFragment;
import am.doit.dohome.pro.Fragment.MicFragment;
import am.doit.dohome.pro.Fragment.ModeFragment4;
import am.doit.dohome.pro.Fragment.MusicFragment4;
import am.doit.dohome.pro.Fragment.ShakeFragment;
import am.doit.dohome.pro.Fragment.Ui4_OtpColorFragment;
import am.doit.dohome.pro.Fragment.Ui4_OtpWarmFragment;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.Interface.PickerViewListener;
import am.doit.dohome.pro.MyView.Popup.MyPopupListAdapter;
import am.doit.dohome.pro.MyView.Popup.OtpDelayerPopup;
import am.doit.dohome.pro.MyView.Popup.PopupListView;
import am.doit.dohome.pro.MyView.RecyclerView.MyBaseDecoration;
import am.doit.dohome.pro.MyView.RecyclerView.MySimpleDividerLookup;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Service.Music.MusicActivity;
import am.doit.dohome.pro.Service.Music.MusicCallBackDispatcher;
import am.doit.dohome.pro.Utilities.ColorUtil;
import am.doit.dohome.pro.Utilities.Conversion;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.ToastUtil;
import am.doit.dohome.pro.Utilities.Utils;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Also serves as the listener for its own popup menus (MyPopupListAdapter.Listener) and for the
 * delayer popup (PickerViewListener).
 */
public class Ui4_OTPControlActivity extends BaseFragmentActivity implements View.OnClickListener,
        MyPopupListAdapter.Listener, PickerViewListener {
    private Fragment mFragRoot;
    private Fragment mFragMode;
    private Fragment mFragMic;
    private Fragment mFragMusic;
    private Fragment mFragShake;
    private Fragment mFragCustom;
    /**
     * Icon size for the four numbered group tabs; the main-group tab uses the larger
     * TAB_ICON_SIZE2.
     */
    public static final int TAB_ICON_SIZE = ColorUtil.dp2px(20);
    public static final int TAB_ICON_SIZE2 = ColorUtil.dp2px(25);
    private BaseDevice device;
    private ObjectAnimator mAnimation;
    private TextView mLog;
    private String groupIdKey;
    /**
     * 0 picks the warm root fragment, 1 and 2 the colour one; set from the device id in
     * loadDevice.
     */
    private int OtpType = 0;
    /**
     * Sliding window of the last three title-bar click times, used by doMultiClickTask.
     */
    long[] mHits = new long[3];
    /**
     * Title of the current group, kept so that leaving the mode page can put it back in the title
     * bar.
     */
    private String mTitlsStr;
    private ImageView mInfo;
    private TextView mTitle;
    private TextView mTabMain;
    private TextView mTab1;
    private TextView mTab2;
    private TextView mTab3;
    private TextView mTab4;
    private LinearLayout mTablayout;
    private PopupListView mPopupListView = null;
    private BasePopupView mOtpSettingPopup;

    public void setLog(String log) {
        if (mLog != null) {
            mLog.setText(log);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui4_layout_otp_control);
        // loadDevice must run first: initData and setSelected cast and use device, and the keys
        // they read depend on groupIdKey. If it fails, nothing else is set up.
        if (!loadDevice()) return;
        // Views from initTopbar and initTabs must exist before initData, because setSelected
        // writes the title and every tab's icon.
        initTopbar(false);
        initTabs();
        initData();

        AddFirstFragmentNow(savedInstanceState, mFragRoot);
    }

    private void initData() {
        // Restores the saved group, which also pushes that group id to the light before any
        // fragment can send a command.
        setSelected(getTabId());
        if (OtpType == 1 || OtpType == 2) {
            mFragRoot = new Ui4_OtpColorFragment();
        } else {
            mFragRoot = new Ui4_OtpWarmFragment();
        }
    }

    /**
     * Maps the saved group id to a tab index: a missing value reads as 0xff, which gives tab 0
     * (main group), ids 1 to 4 give tabs 1 to 4, and any other stored value also falls back to tab
     * 0.
     */
    private int getTabId() {
        int id = MySpUtil.getInt(this,
                "Otp", groupIdKey, 0xff);
        int index = 0;
        if (id == 0xff) {
            index = 0;
        } else if (id == 0x01) {
            index = 1;
        } else if (id == 0x02) {
            index = 2;
        } else if (id == 0x03) {
            index = 3;
        } else if (id == 0x04) {
            index = 4;
        }
        return index;
    }

    private void initTabs() {
        mTablayout = findViewById(R.id.layout_otp_groups);
        mTablayout.setBackgroundColor(Color.TRANSPARENT);
        mTab1 = findViewById(R.id.otp_group1);
        mTab2 = findViewById(R.id.otp_group2);
        mTab3 = findViewById(R.id.otp_group3);
        mTab4 = findViewById(R.id.otp_group4);
        mTabMain = findViewById(R.id.otp_main_group);
        mTabMain.setOnClickListener(this);
        mTab1.setOnClickListener(this);
        mTab2.setOnClickListener(this);
        mTab3.setOnClickListener(this);
        mTab4.setOnClickListener(this);
    }

    private boolean loadDevice() {
        // The launcher passes the device id inside a Bundle under the "bundle" extra; onClick uses
        // the same shape when opening DevInfoActivity.
        Bundle bundle = getIntent().getBundleExtra("bundle");
        String devId = bundle.getString("devId");
        // Any id other than the three listed still looks up the device, but leaves OtpType at 0
        // and groupIdKey unset.
        if (devId != null) {
            if (devId.equals("_DT-OTP-WYRGB")) {
                OtpType = 1;
                groupIdKey = "color_otp_group_id";
            } else if (devId.equals("_DT-OTP-STRIP")) {
                OtpType = 2;
                groupIdKey = "strip_otp_group_id";
            } else if (devId.equals("_DT-OTP-WY")) {
                OtpType = 0;
                groupIdKey = "warm_otp_group_id";
            }
            device = DeviceManager.shareInstance().getDeviceById(devId);
            // Succeeds only when the device is registered and carries its info, since later code
            // reads getDeviceInfo() and getDevice_id().
            return device != null && device.getDeviceInfo() != null;
        }
        // No device id: report the error and close the page
        Toast.makeText(this, getString(R.string.load_error), Toast.LENGTH_SHORT).show();
        // Finishing after two seconds leaves the toast on screen for a moment before the page
        // closes.
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Ui4_OTPControlActivity.this.finish();
            }
        }, 2000);
        return false;
    }

    @Override
    public BaseDevice getDevice() {
        return device;
    }

    @Override
    public boolean isPowerOn() {
        // Reports off when no device was loaded.
        return device == null ? false : device.isTurnedOn();
    }

    private void initTopbar(boolean blackIcon) {
        findViewById(R.id.topbar_root).setBackgroundColor(Color.TRANSPARENT);
        findViewById(R.id.topbar_root).setOnClickListener(this);
        findViewById(R.id.topbar_decoration).setVisibility(View.INVISIBLE);
        mLog = findViewById(R.id.topbar_right_text);
        mLog.setVisibility(View.VISIBLE);

        mTitle = findViewById(R.id.topbar_title);
        findViewById(R.id.topbar_left).setOnClickListener(this);
        mInfo = findViewById(R.id.topbar_right);
        mInfo.setOnClickListener(this);
        mInfo.setImageResource(blackIcon ? R.drawable.topbar_more_black : R.drawable.topbar_more_white);
        // Endless one-second linear spin of the top-right icon, started and stopped by
        // RefreshMusicScanState while music is being scanned.
        mAnimation = ObjectAnimator.ofFloat(mInfo, "rotation", 0f, 360f);
        mAnimation.setDuration(1000);
        mAnimation.setRepeatCount(ObjectAnimator.INFINITE);
        mAnimation.setInterpolator(new LinearInterpolator());
        mAnimation.setRepeatCount(ObjectAnimator.INFINITE);
        mAnimation.setRepeatMode(ValueAnimator.RESTART);
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Steps back one level: an open setting popup is closed first; on the root page the root
     * fragment is told and the activity finishes; on the mode page the root page is shown again
     * with the group title; on any other page the base class hides the current fragment.
     */
    public void goBack() {
        if (mOtpSettingPopup != null) {
            dismissPopup();
        } else {
            if (mCurFragment == mFragRoot) {
                if (mFragRoot instanceof Ui4_OtpColorFragment) {
                    ((Ui4_OtpColorFragment) mFragRoot).onBackPressed();
                } else if (mFragRoot instanceof Ui4_OtpWarmFragment) {
                    ((Ui4_OtpWarmFragment) mFragRoot).onBackPressed();
                }
                finish();
            } else if (mCurFragment == mFragMode) {
                ((ModeFragment4) mFragMode).setTabSwitch(true);
                ShowFragmentNow(mFragRoot);
                mTitle.setText(mTitlsStr);
            } else {
                // Leave a sub page and return to the mode page
                HideFragmentNow(null);
                if (mCurFragment == mFragMode) {
                    mTitle.setText(mTitlsStr);
                }
                mTitle.setText(getString(R.string.mode));
                // After hiding, the info button stays hidden if the page now showing is one of the
                // sub pages that hide it when opened in doModeAction.
                boolean bForcesHide = (mCurFragment instanceof MicFragment)
                        || (mCurFragment instanceof MusicFragment4)
                        || (mCurFragment instanceof ShakeFragment)
                        || (mCurFragment instanceof CustomFragment);
                mInfo.setVisibility(bForcesHide ? View.INVISIBLE : View.VISIBLE);
                // Tabs are shown only while the root page is current.
                setTabVisibility();
            }
        }
    }

    private void doMultiClickTask() {
        // Three clicks within 500 ms toggle the OTP send log
        System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
        // Example: clicks at 1000, 1200 and 1400 ms leave mHits = {1000, 1200, 1400}; 1000 is not
        // earlier than 1400 - 500 = 900, so the flag flips.
        mHits[mHits.length - 1] = SystemClock.uptimeMillis();
        if (mHits[0] >= (SystemClock.uptimeMillis() - 500)) {
            Globals.OtpSendState = !Globals.OtpSendState;

            ToastUtil.showToast(this, Globals.OtpSendState ? "OTP\u53d1\u9001\u65e5\u5fd7 ==>\u663e\u793a" : "\u5173\u95ed");
            mHits = null;
            // A fresh zeroed window means a fourth quick click cannot flip the flag straight back;
            // three new clicks are needed.
            mHits = new long[3];
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.topbar_left:
                goBack();
                break;
            case R.id.topbar_root:
                doMultiClickTask();
                break;
            case R.id.topbar_right:
                Intent intent = new Intent(this, DevInfoActivity.class);
                Bundle bundle = new Bundle();
                // Passes the device id on in the same "bundle" extra layout that this activity
                // reads in loadDevice.
                bundle.putString("devId", device.getDeviceInfo().getDeviceId());
                intent.putExtra("bundle", bundle);
                startActivity(intent);
                break;
            case R.id.otp_main_group:
                setSelected(0);
                break;
            case R.id.otp_group1:
                setSelected(1);
                break;
            case R.id.otp_group2:
                setSelected(2);
                break;
            case R.id.otp_group3:
                setSelected(3);
                break;
            case R.id.otp_group4:
                setSelected(4);
                break;
        }
    }

    /**
     * One-item popup anchored on the info icon; picking the item starts a local music scan. Call
     * it only while the music fragment is current, since the action casts mCurFragment to
     * MusicFragment4.
     */
    public void showMusicScanPopup() {
        ArrayList<BaseItemBean> mItems = new ArrayList<>();
        mItems.add(BaseItemBean.builder(this)
                .setId(0)
                .setKey("  \u626b\u63cf\u97f3\u4e50")
                .build());
        MyPopupListAdapter mAdapter = null;
        mAdapter = new MyPopupListAdapter(
                this,
                mItems, new MyPopupListAdapter.Listener() {
            @Override
            public void doMenuAction(int itemId) {
                // The popup is dismissed and the field cleared before the scan starts, so a later
                // popup creates a new view.
                if (mPopupListView != null) {
                    mPopupListView.dismissPopup();
                    mPopupListView = null;
                }
                StartToScanLocalMusic((MusicFragment4) mCurFragment);
            }
        });
        RecyclerView recyclerView = new RecyclerView(this);
        int value = ColorUtil.dp2px(5);
        recyclerView.setPadding(value, value, value, value);
        MyBaseDecoration decoration = new MyBaseDecoration();
        decoration.setDividerLookup(new MySimpleDividerLookup(1,
                getResources().getColor(R.color.myGrayDark), 0, 0));
        mPopupListView = PopupListView.create(this,
                recyclerView, mAdapter, decoration);
        mPopupListView.showPopup(mInfo);
    }

    private void StartToScanLocalMusic(MusicFragment4 musicFrag) {
        // The fragment is told the refresh has begun on the calling thread, before the background
        // thread starts.
        musicFrag.RefreshMusicBegin();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Scan the whole external storage for media files
                File phoneSd = Environment.getExternalStorageDirectory();
                String[] arrayList = {phoneSd.getAbsolutePath()};
                // Only one path is passed, the external storage root, with no MIME types, so the
                // completion callback below reports that single path when the scan finishes.
                MediaScannerConnection.scanFile(Ui4_OTPControlActivity.this,
                        arrayList,
                        null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(final String s, final Uri uri) {
                                musicFrag.RefreshMusicComplish();
                                ToastUtil.showToast(Ui4_OTPControlActivity.this, "\u626b\u63cf\u7ed3\u675f");
                            }
                        });

            }
        }).start();
    }

    /**
     * Builds the settings menu with item 0 to remove pairing and item 1 for the usage guide; since
     * this activity is the adapter listener, a pick arrives in doMenuAction. Returns whether the
     * popup was shown.
     */
    private boolean ShowOtpSetPopup(Activity activity, View anchor) {
        ArrayList<BaseItemBean> mItems = new ArrayList<>();
        mItems.add(BaseItemBean.builder(activity).setId(0).setKey(R.string.otp_remove_pair).setLogo(R.drawable.ic_delete).build());
        mItems.add(BaseItemBean.builder(activity).setId(1).setKey(R.string.how_to_use).setLogo(R.drawable.ic_otp_manual).build());
        MyPopupListAdapter mAdapter = null;
        mAdapter = new MyPopupListAdapter(
                activity,
                mItems, this);
        RecyclerView recyclerView = new RecyclerView(activity);
        int value = ColorUtil.dp2px(5);
        recyclerView.setPadding(value, value, value, value);
        MyBaseDecoration decoration = new MyBaseDecoration();
        decoration.setDividerLookup(new MySimpleDividerLookup(1,
                activity.getResources().getColor(R.color.myGrayDark), 0, 0));
        mPopupListView = PopupListView.create(activity,
                recyclerView, mAdapter, decoration);
        if (mPopupListView.showPopup(anchor)) {
            return true;
        }
        return false;
    }

    @Override
    public void doMenuAction(int modeId) {
        if (mPopupListView != null) {
            mPopupListView.dismissPopup();
            mPopupListView = null;
        }
        switch (modeId) {
            case 0:
                // Remove pairing
                OTPLight mLight = (OTPLight) device;
                // Sends the request with false, which the menu labels as removing the pairing.
                mLight.doPairing(false);
                break;
            case 1:
                // Open the manual, picked by country
                Intent intent = new Intent();
                intent.setClass(this, SpeakerActivity.class);
                Bundle bundle = new Bundle();
                Locale locale = this.getResources().getConfiguration().locale;
                String country = locale.getCountry();
                // Compares the upper-cased country code, so the first index is chosen only for CN
                // and every other country gets the second.
                if (country.toUpperCase().equals("CN")) {
                    bundle.putInt("speakerIndex", 10);
                } else {
                    bundle.putInt("speakerIndex", 11);
                }
                intent.putExtra("bundle", bundle);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @SuppressLint("NewApi")
    public void setSelected(int tabId) {
        resetBackground();
        OTPLight otpLight = (OTPLight) device;
        int color = getResources().getColor(R.color.tab_select_color);
        switch (tabId) {
            case 0:
                mTitlsStr = getString(R.string.otp_group_main);
                mTitle.setText(mTitlsStr);
                otpLight.setGroupID(0xff);
                mTabMain.setTextColor(color);
                Drawable leftGroup = getResources().getDrawable(R.drawable.otp_color_tab_group_selected);
                leftGroup.setBounds(0, 0, TAB_ICON_SIZE2, TAB_ICON_SIZE2);
                mTabMain.setCompoundDrawables(null, leftGroup, null, null);
                break;
            case 1:
                mTitlsStr = getString(R.string.otp_group1);
                mTitle.setText(mTitlsStr);
                otpLight.setGroupID(0x01);
                mTab1.setTextColor(color);
                leftGroup = getResources().getDrawable(R.drawable.otp_color_tab_group1_selected);
                leftGroup.setBounds(0, 0, TAB_ICON_SIZE, TAB_ICON_SIZE);
                mTab1.setCompoundDrawables(null, leftGroup, null, null);
                break;
            case 2:
                mTitlsStr = getString(R.string.otp_group2);
                mTitle.setText(mTitlsStr);
                otpLight.setGroupID(0x02);
                mTab2.setTextColor(color);
                leftGroup = getResources().getDrawable(R.drawable.otp_color_tab_group2_selected);
                leftGroup.setBounds(0, 0, TAB_ICON_SIZE, TAB_ICON_SIZE);
                mTab2.setCompoundDrawables(null, leftGroup, null, null);
                break;
            case 3:
                mTitlsStr = getString(R.string.otp_group3);
                mTitle.setText(mTitlsStr);
                otpLight.setGroupID(0x03);
                mTab3.setTextColor(color);
                leftGroup = getResources().getDrawable(R.drawable.otp_color_tab_group3_selected);
                leftGroup.setBounds(0, 0, TAB_ICON_SIZE, TAB_ICON_SIZE);
                mTab3.setCompoundDrawables(null, leftGroup, null, null);
                break;
            case 4:
                mTitlsStr = getString(R.string.otp_group4);
                mTitle.setText(mTitlsStr);
                otpLight.setGroupID(0x04);
                mTab4.setTextColor(color);
                leftGroup = getResources().getDrawable(R.drawable.otp_color_tab_group4_selected);
                leftGroup.setBounds(0, 0, TAB_ICON_SIZE, TAB_ICON_SIZE);
                mTab4.setCompoundDrawables(null, leftGroup, null, null);
                break;
            default:
                break;
        }
        // Saves what the light now holds instead of tabId, so the stored value is the 0xff/1-4
        // form that getTabId reads back.
        MySpUtil.putInt(this, "Otp", groupIdKey, otpLight.getGroupID());
    }

    @SuppressLint("NewApi")
    public void resetBackground() {
        mTabMain.setTextColor(Color.WHITE);
        Drawable leftGroup = getResources().getDrawable(R.drawable.otp_color_tab_group);
        leftGroup.setBounds(0, 0, TAB_ICON_SIZE2, TAB_ICON_SIZE2);
        mTabMain.setCompoundDrawables(null, leftGroup, null, null);

        mTab1.setTextColor(Color.WHITE);
        leftGroup = getResources().getDrawable(R.drawable.otp_color_tab_group1);
        leftGroup.setBounds(0, 0, TAB_ICON_SIZE, TAB_ICON_SIZE);
        mTab1.setCompoundDrawables(null, leftGroup, null, null);

        mTab2.setTextColor(Color.WHITE);
        leftGroup = getResources().getDrawable(R.drawable.otp_color_tab_group2);
        leftGroup.setBounds(0, 0, TAB_ICON_SIZE, TAB_ICON_SIZE);
        mTab2.setCompoundDrawables(null, leftGroup, null, null);

        mTab3.setTextColor(Color.WHITE);
        leftGroup = getResources().getDrawable(R.drawable.otp_color_tab_group3);
        leftGroup.setBounds(0, 0, TAB_ICON_SIZE, TAB_ICON_SIZE);
        mTab3.setCompoundDrawables(null, leftGroup, null, null);

        mTab4.setTextColor(Color.WHITE);
        leftGroup = getResources().getDrawable(R.drawable.otp_color_tab_group4);
        leftGroup.setBounds(0, 0, TAB_ICON_SIZE, TAB_ICON_SIZE);
        mTab4.setCompoundDrawables(null, leftGroup, null, null);
    }

    private void dismissPopup() {
        if (mOtpSettingPopup != null) {
            mOtpSettingPopup.dismiss();
            mOtpSettingPopup = null;
        }
    }

    public int getCurGroupId() {
        // 0xff, the main group, is returned when no device is loaded.
        int mGroupId = 0xff;
        OTPLight mLight = (OTPLight) device;
        if (device != null && mLight != null) {
            mGroupId = mLight.getGroupID();
        }
        return mGroupId;
    }

    public void showDelayerSetDialog() {
        OTPLight mLight = (OTPLight) device;
        // No dialog is shown without a device id, because the popup is built with it.
        if (mLight == null || mLight.getDevice_id() == null) {
            return;
        }
        String mGroupHex = Conversion.intToHexStr(mLight.getGroupID(), 2);
        // The popup cannot be closed by tapping outside it; this activity is passed in as well,
        // and implements the PickerViewListener methods SetDelayer and RemoveDelayer.
        new XPopup.Builder(this)
                .dismissOnTouchOutside(false)
                .asCustom(new OtpDelayerPopup(this, this.device.getDevice_id(), mGroupHex, this))
                .show();
    }

    @Override
    public void SetDelayer(int timeIntelval, boolean isOpenAtLast) {
        OTPLight mLight = (OTPLight) device;
        String mDevId = device.getDevice_id();
        String mPassword = "0000";
        String mGroupHex = Conversion.intToHexStr(mLight.getGroupID(), 2);
        String mTimeStr = Conversion.intToHexStr(timeIntelval, 4);
        // Swap the two bytes of the minute count
        String mTimeStamp = mTimeStr.substring(2, 4) + mTimeStr.substring(0, 2);
        LogUtil.e(LogUtil.OTP, "\u65f6\u95f4\u95f4\u9694\uff1a" + timeIntelval + " \u5206\u949f\uff0c\u5341\u516d\u8fdb\u5236\uff1a" + mTimeStr + "---> " + mTimeStamp);
        if (isOpenAtLast) {
            // Timed switch on
            mLight.doAction(this, "8B" + mTimeStamp + mPassword + mGroupHex + "0000", true);
            LogUtil.e(LogUtil.OTP, "\u64cd\u4f5c: \u6a21\u5f0f---> \u5b9a\u65f6\u5f00\uff1a" + timeIntelval + " \u5206, \u5f00\u706f");
            ToastUtil.showToast(this, String.format(getString(R.string.fmt_otp_timer), timeIntelval, getString(R.string.bulb_on)));
        } else {
            // Timed switch off
            mLight.doAction(this, "8C" + mTimeStamp + mPassword + mGroupHex + "0000", true);
            LogUtil.e(LogUtil.OTP, "\u64cd\u4f5c: \u6a21\u5f0f---> \u5b9a\u65f6\u5173\uff1a" + timeIntelval + " \u5206, \u5173\u706f");
            ToastUtil.showToast(this, String.format(getString(R.string.fmt_otp_timer), timeIntelval, getString(R.string.bulb_off)));
        }
        long time = Utils.genTs();
        TimerBean bean = getTimerBean(time, timeIntelval);
        // Saved under the device id plus the group number in decimal (for group 2 the key ends in
        // "Otp_delayer_groupId_2"), so each group of a device keeps one timer and a new one
        // replaces the old.
        MySpUtil.putString(Ui4_OTPControlActivity.this,
                "Timer", mDevId + "Otp_delayer_groupId_" + mLight.getGroupID(),
                bean.toString());
    }

    /**
     * Builds a type-4 TimerBean with id time whose date and time fields are now plus timeInterval
     * minutes, read back by position from the formatted string.
     */
    private TimerBean getTimerBean(long time, int timeInterval) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The L suffix makes the product a long, so large minute counts cannot overflow int; 90
        // minutes gives 5,400,000 ms.
        Date date = new Date(System.currentTimeMillis() + timeInterval * 60000L);
        String string = formatter.format(date);
        TimerBean doTimer = new TimerBean();
        doTimer.setTs(time);
        doTimer.setType(4);
        // In "yyyy-MM-dd HH:mm:ss" the year sits at 0-4, month 5-7, day 8-10, hour 11-13, minute
        // 14-16 and second 17-19.
        doTimer.setYear(Integer.valueOf(string.substring(0, 4)));
        doTimer.setMon(Integer.valueOf(string.substring(5, 7)));
        doTimer.setDay(Integer.valueOf(string.substring(8, 10)));
        int mGuHour = 0;
        // The delay is already added to date above, so a delay past midnight lands on the next
        // day: 23:50 plus 30 minutes is 00:20.
        int mGuMin = Integer.valueOf(string.substring(14, 16));
        // A minute field parsed from "mm" is at most 59, so mGuHour stays 0 in practice and the
        // hour is the formatted one.
        if (mGuMin >= 60) {
            mGuHour = mGuMin / 60;
            mGuMin = mGuMin % 60;
        }
        doTimer.setMin(mGuMin);
        doTimer.setHour(Integer.valueOf(string.substring(11, 13)) + mGuHour);
        doTimer.setSec(Integer.valueOf(string.substring(17, 19)));
        return doTimer;
    }

    @Override
    public void RemoveDelayer(TimerBean timeIntelval) {

    }

    public void OpenModePage() {
        // Created once and reused, so the mode page keeps its state between visits.
        if (mFragMode == null)
            mFragMode = new ModeFragment4();
        ShowFragmentNow(mFragMode);
        mTitle.setText(getString(R.string.mode));
    }

    @Override
    public boolean doAction(Object... params) {
        if (params.length == 2) {
            return doModeAction((int) params[0], (boolean) params[1]);
        } else {
            return doModeAction((int) params[0], false);
        }
    }

    /**
     * Modes 68 to 71 send fixed command frames with the current group hex before the trailing
     * "0000" and return false; 64, 66 and 67 open a sub page (created on first use), hide the info
     * icon and return true; 65 opens MusicActivity and returns false. Any other value does nothing
     * and returns false.
     */
    public boolean doModeAction(int modeType, boolean isMusicOn) {
        OTPLight mLight = (OTPLight) device;
        String mGroupHex = Conversion.intToHexStr(mLight.getGroupID(), 2);
        switch (modeType) {
            case 70:
                mLight.doAction(this, "8107D0000A" + mGroupHex + "0000", true);
                break;
            case 71:
                mLight.doAction(this, "8123280064" + mGroupHex + "0000", true);
                break;
            case 68:
                mLight.doAction(this, "8111940032" + mGroupHex + "0000", true);
                break;
            case 69:
                mLight.doAction(this, "8E03010000" + mGroupHex + "0000", true);
                break;
            case 66:
                // Shake
                if (mFragShake == null)
                    mFragShake = new ShakeFragment();
                ShowFragmentNow(mFragShake);
                mTitle.setText(getString(R.string.shake));
                mInfo.setVisibility(View.INVISIBLE);
                return true;
            case 64:
                // Microphone
                if (mFragMic == null)
                    mFragMic = new MicFragment();
                ShowFragmentNow(mFragMic);
                mTitle.setText(getString(R.string.mic));
                mInfo.setVisibility(View.INVISIBLE);
                return true;

            case 67:
                // Custom
                if (mFragCustom == null)
                    mFragCustom = new CustomFragment();
                ShowFragmentNow(mFragCustom);
                mTitle.setText(getString(R.string.custom));
                mInfo.setVisibility(View.INVISIBLE);
                return true;
            case 65:
                // Music
                Intent intent = new Intent();
                intent.setClass(this, MusicActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("devId", device.getDevice_id());
                bundle.putBoolean("state", isMusicOn);
                intent.putExtra("bundle", bundle);
                // Request code 122 is the one onActivityResult checks for.
                startActivityForResult(intent, 122);
                break;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result code of 100 from the music screen is handled; data is read without a null
        // check, and mFragMode must already exist, which holds when music was opened from the mode
        // page.
        if (resultCode == 100 && requestCode == 122) {
            String mExtra = data.getStringExtra("key_music_path");
            boolean isPlayState = data.getBooleanExtra("key_music_state", true);
            // A raw ArrayList of the tracks, handed on unchanged to the mode fragment.
            ArrayList musicInfolist = data.getParcelableArrayListExtra("tracks");
            LogUtil.e(LogUtil.MusicState, "=== DevicActivity:  IsPlay = " + isPlayState + ",  Path= " + mExtra);
            ((ModeFragment4) mFragMode).setModeMusicData(musicInfolist, mExtra, isPlayState);
        }
    }

    public void SyncPowerOnToFrags(boolean isTurnedOn) {
    }

    @Override
    public int getContainerId() {
        return R.id.fragment_content;
    }

    @Override
    public void handleFragShow() {
        setTabVisibility();
    }

    public void setTabVisibility() {
        mTablayout.setVisibility((mCurFragment == mFragRoot) ? View.VISIBLE : View.GONE);
    }

    /**
     * While scanning, the info icon is shown as the upgrade icon and spins; afterwards it is
     * hidden and set back to the white more-icon. end() leaves the rotation at 360 degrees, which
     * looks the same as 0.
     */
    public void RefreshMusicScanState(boolean isScaning) {
        if (mInfo == null)
            return;
        mInfo.setVisibility(isScaning ? View.VISIBLE : View.INVISIBLE);
        mInfo.setImageResource(isScaning ? R.drawable.ic_upgrade : R.drawable.topbar_more_white);
        if (isScaning) {
            mAnimation.start();
        } else {
            mAnimation.end();
        }
    }

    /**
     * Shows the given number in the title after a fixed prefix; nothing happens before the title
     * view exists.
     */
    public void setTitleStr(int mark) {
        if (mTitle != null)
            mTitle.setText("\u5206\u8d1d: " + mark);
    }

    public void setTitleStrInthread(final String NAME) {
        // Posts the change to the UI thread, so background callers may use it.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mTitle != null)
                    mTitle.setText(NAME);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the OTPHelper singleton and drops all music callbacks, so nothing registered from
        // this screen outlives it.
        OTPHelper.getInstance().reset();
        MusicCallBackDispatcher.getInstance().CleanCallBacks();
    }
}
