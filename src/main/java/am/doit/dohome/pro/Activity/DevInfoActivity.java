/*
 * Shows and edits the settings of one device, picked by the "devId" string in the launching
 * intent's "bundle" extra and resolved through DeviceManager. The screen has two lists: a grid of
 * the device's mesh group, read from preferences, and a list of setting rows built by
 * LoadSettingItems. Tapping a row opens a popup, starts another activity, sends a JSON command to
 * the device, or calls the home server over HTTP. Device replies come back as EventBus events on
 * the main thread and are written into rows found by saved positions or by row id. Firmware
 * upgrade runs as a chain: command 4, cmd4Hook, a server query, command 200, cmd200Hook, a confirm
 * popup, then FirmwareUpgradePopup and onUpgradeComplete.
 */
package am.doit.dohome.pro.Activity;

import am.doit.dohome.pro.Adapter.BaseViewHolder;
import am.doit.dohome.pro.Adapter.MyBaseAdapter;
import am.doit.dohome.pro.Bean.BaseItemBean;
import am.doit.dohome.pro.Bean.DividerBean;
import am.doit.dohome.pro.Bean.UpgradeBean;
import am.doit.dohome.pro.Bean.UserBean;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.Device.Light;
import am.doit.dohome.pro.Device.OTPLight;
import am.doit.dohome.pro.Device.Plug;
import am.doit.dohome.pro.Event.BaseEventModel;
import am.doit.dohome.pro.Event.BulbEvent;
import am.doit.dohome.pro.Fragment.DeviceFragment;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.MyView.Popup.ChangeRouterPopupView;
import am.doit.dohome.pro.MyView.Popup.DevInfoPopupView;
import am.doit.dohome.pro.MyView.Popup.FAEPopupView;
import am.doit.dohome.pro.MyView.Popup.FirmwareUpgradePopup;
import am.doit.dohome.pro.MyView.Popup.MeshDevicePopupView;
import am.doit.dohome.pro.MyView.Popup.MeshManagerPopupView;
import am.doit.dohome.pro.MyView.Popup.MyInputCenterPopupView;
import am.doit.dohome.pro.MyView.Popup.MyListCenterPopupView;
import am.doit.dohome.pro.MyView.Popup.StripPinSetPopupView;
import am.doit.dohome.pro.MyView.RecyclerView.MyBaseDecoration;
import am.doit.dohome.pro.MyView.RecyclerView.MyConfigurableDividerLookup;
import am.doit.dohome.pro.MyView.TextView.FocusTextView;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.ColorUtil;
import am.doit.dohome.pro.Utilities.Constants;
import am.doit.dohome.pro.Utilities.Conversion;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.MyStatusBarUtil;
import am.doit.dohome.pro.Utilities.Storage;
import am.doit.dohome.pro.Utilities.TimeOutHandler;
import am.doit.dohome.pro.Utilities.ToastUtil;
import am.doit.dohome.pro.Utilities.Utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.lxj.xpopup.interfaces.OnInputConfirmListener;
import com.lxj.xpopup.interfaces.SimpleCallback;

import java.io.IOException;
import java.util.ArrayList;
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
import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/** 设置功能实现项
 *  Bulb: 需要先获取一次固件版本号。
 */
public class DevInfoActivity extends BaseActivity implements View.OnClickListener,
        BaseDevice.CmdHook,
        FirmwareUpgradePopup.Listener,
        MeshManagerPopupView.Listener,
        MeshDevicePopupView.Listener {

    /**
     * Resolved once in loadDevice; when it stays null the activity finishes and no view, list or
     * event subscription is set up, so later code reads it without null checks.
     */
    private BaseDevice mDevice;
    private String mDeviceId;
    /**
     * True when the id contains one of the three OTP type markers; it hides the mesh grid and
     * reset button, skips the version query and builds a shorter row list.
     */
    private boolean IsOptDev;

    private TabLayout mMeshTabs;
    private TextView mTitle;
    private TextView mMeshStr;
    private TextView mShowMore;
    private FirmwareUpgradePopup fwPopup;

    private TextView tv_reset;
    private BasePopupView mTimeOutProgress;
    /**
     * Column count of the mesh grid, so nine grid entries wrap onto two lines.
     */
    private static final int MAX_SPAN_IN_LINE = 5;

    /**
     * Row ids stored in BaseItemBean.Id; the row click switch and refreshSettingItem match on
     * them, so they only need to be distinct from each other and from the FUNC ids.
     */
    private static final int SET_BASE_INFO = 0x1000;
    private static final int SET_STATE_ON = 0x1001;
    private static final int SET_DEV_RESET = 0x1002;
    private static final int SET_CUR_SSID = 0x1003;
    private static final int SET_TIMEZONE = 0x1004;
    private static final int SET_DEV_REBOOT = 0x1005;
    private static final int SET_DEV_RENAME = 0x1006;
    private static final int SET_INSTRUCTIONS = 0x1007;
    private static final int SET_FAQ = 0x1008;
    private static final int SET_INCHING = 0x1009;
    private static final int SET_WAKEUP = 0x100A;
    private static final int SET_TIMER = 0x100B;
    private static final int SET_STRIP_LED_SIZE = 0x100C;
    private static final int SET_STRIP_PIN_ORDER = 0x100D;
    private static final int SET_SUPPORT = 0x100E;

    /**
     * Same role as the SET ids, for rows that start an action rather than show a value.
     */
    private static final int FUNC_UPGRADE = 0x1101;
    private static final int FUNC_BIND = 0x1100;
    private static final int FUNC_OTP_UN_PAIR = 0x1200; //OTP 去除配对
    private static final int FUNC_OTP_SET_MIC = 0x1201; //设置光带麦克风

    /**
     * Static, so whether the mesh grid is expanded carries over to the next opening of this screen
     * while the process lives.
     */
    private static boolean ShowMore = false;

    /**
     * Power-on step held before a new choice is sent, restored on timeout or on a failed reply.
     */
    private int mSelIndexCopy = -1;
    private int mSelIndex = -1; //记录 当前 turnOnState 的 step

    /**
     * Labels for power-on steps 0, 1 and 2, filled in initView; LoadSettingItems indexes it, so
     * initView must run before the first row build.
     */
    private String Value[] = null;
    /**
     * Server upgrade answer, written on the OkHttp thread in onFirmwareUpgradeCheck and read later
     * by the confirm popup and onUpgradeComplete.
     */
    private UpgradeBean bean = null;
    /**
     * Stops a second confirm popup when the device answers command 200 more than once, as can
     * happen when the request is resent after a timeout.
     */
    private boolean isUpgradeViewShow = false;
    /**
     * Set when the timezone screen is opened so onResume rebuilds the rows on return.
     */
    private boolean mReloadSettings = false;

    /**
     * Backing list of mAdapter; several fields hold positions in it, so rows must keep the order
     * LoadSettingItems gives them.
     */
    private ArrayList<BaseItemBean> mSettingItems = new ArrayList<>();
    /**
     * Grid entries: the current device first, then known mesh members, then the "+ / -" entry
     * last.
     */
    private ArrayList<BaseItemBean> mCurMeshItems = new ArrayList<>();
    /**
     * Binds mesh entries into the grid; the click handler treats position as the identity of the
     * "+ / -" entry.
     */
    private MyBaseAdapter<BaseItemBean> mMeshAdapter = new MyBaseAdapter<BaseItemBean>(R.layout.item_tab_large, this, mCurMeshItems, true) {
        @Override
        public void bindViewHolder(BaseViewHolder holder, BaseItemBean item, int pos) {
            // Entries with an empty Key get no label: hidden with GONE when last, otherwise
            // INVISIBLE so the cell keeps its height.
            holder.setImageView(R.id.item_tab_large_image, item.Logo);
            //如果是最后一项，显示 更多功能
            if("".equals(item.Key))
                holder.setVisibility(R.id.item_tab_large_text,  mCurMeshItems.size() == (pos+1) ? View.GONE : View.INVISIBLE);
            else
                holder.setTextView(R.id.item_tab_large_text, item.Key);

            // The last cell opens the add/remove popup, every other cell opens the info popup of
            // the device whose id is in Value.
            holder.setClickListener(R.id.item_tab_large_root, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the appended "+ / -" entry sits at the last position, since
                    // LoadMeshItems always adds it after all members.
                    if(pos == (mCurMeshItems.size() - 1)) {
                        //+ / -  => 更多配对 / 取消删除
                        MeshDevicePopupView devPopupView = new MeshDevicePopupView(DevInfoActivity.this, mDeviceId, DevInfoActivity.this);
                        new XPopup.Builder(DevInfoActivity.this)
                                .dismissOnTouchOutside(false)
                                .setPopupCallback(new SimpleCallback() {
                                    @Override
                                    public void beforeShow() {
                                        //显示 弹框之前 更新 列表 设备
                                        devPopupView.ReloadMeshDevices();
                                    }
                                })
                                .asCustom(devPopupView).show();
                    }else {
                        // A member id no longer known to DeviceManager gives null, and the tap
                        // then does nothing.
                        BaseDevice device = DeviceManager.shareInstance().getDeviceById(item.Value);
                        if(device != null) {
                            DevInfoPopupView devInfoPopupView = new DevInfoPopupView(DevInfoActivity.this);
                            devInfoPopupView.setDevice(device);
                            new XPopup.Builder(DevInfoActivity.this)
                                    .dismissOnTouchOutside(false)
                                    .asCustom(devInfoPopupView).show();
                        }
                    }
                }
            });
        }
    };

    /**
     * Binds setting rows: Key is the title, Value the grey state text, and the click switch routes
     * on the row id.
     */
    private MyBaseAdapter<BaseItemBean> mAdapter = new MyBaseAdapter<BaseItemBean>(R.layout.item_setting_fun, this, mSettingItems, true) {
        @Override
        public void bindViewHolder(BaseViewHolder holder, BaseItemBean item, int pos) {
            holder.setTextView(R.id.setting_title, item.Key);
            holder.setTextView(R.id.setting_state, item.Value);
            // The inching row shows a toggle in place of the arrow; its state comes from the
            // inchingState field, which LoadSettingItems reads from preferences before the first
            // bind.
            if((int)item.Id == SET_INCHING) {
                holder.setVisibility(R.id.setting_indicator, View.GONE);
                holder.setVisibility(R.id.setting_inching_enable, View.VISIBLE);
                holder.setViewSelected(R.id.setting_inching_enable, inchingState);
            }else {
                holder.setVisibility(R.id.setting_indicator, View.VISIBLE);
                holder.setVisibility(R.id.setting_inching_enable, View.GONE);
            }

            holder.setClickListener(R.id.setting_item, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each case handles one row id; ids with no case, such as SET_DEV_RESET, are
                    // ignored.
                    switch ((int)item.Id) {
                        case FUNC_BIND:
                            toBindDevice();
                            break;
                        case FUNC_UPGRADE:
                            toUpGradeDevice();
                            break;

                        // This row is only added when IsOptDev is true, and the cast relies on
                        // such devices being OTPLight objects.
                        case FUNC_OTP_UN_PAIR:
                            ((OTPLight) mDevice).doPairing(false);
                            ToastUtil.showToast(DevInfoActivity.this, getString(R.string.tips_remove_pair));
                            break;

                        case FUNC_OTP_SET_MIC: {
                            OTPLight otpDevice = (OTPLight)mDevice;
                            // The group id, converted by Conversion.intToHexStr with width 2, is
                            // placed between a fixed prefix and suffix to form the command string.
                            String group_hex = Conversion.intToHexStr(otpDevice.getGroupID(), 2);
                            String cmd = "8800000000" + group_hex + "0000";
                            otpDevice.doAction(DevInfoActivity.this, cmd, true);

                            // The success toast is shown right after sending, without waiting for
                            // any reply.
                            ToastUtil.showToast(DevInfoActivity.this, getString(R.string.action_ok));
                        }
                        break;

                        case SET_BASE_INFO:
                            //基本信息
                            DevInfoPopupView devPopupView = new DevInfoPopupView(DevInfoActivity.this);
                            // The popup reads all of its data from the device object.
                            devPopupView.setDevice(mDevice);
                            new XPopup.Builder(DevInfoActivity.this)
                                    .dismissOnTouchOutside(false)
                                    .asCustom(devPopupView).show();
                            break;

                        case SET_STATE_ON:
                            //上电状态
                            ShowStateOnPopupView(pos);
                            break;

                        case SET_CUR_SSID:
                            //更换路由器
                            changeRouterPopupView();
                            break;

                        // The timer screen opens on tab 2; the flag makes onResume rebuild rows so
                        // changed values appear on return.
                        case SET_TIMEZONE:
                            //时区设置，返回后重新加载设置项
                            goTimerActivity(2);
                            mReloadSettings = true;
                            break;

                        case SET_DEV_REBOOT:
                            //设备重启 确认弹框
                            showConfirmPopupView(getString(R.string.reboot_device), getString(R.string.fw_reboot_confirm_title));
                            break;

                        case SET_DEV_RENAME:
                            //设备重命名
                            showRenamePopupView(pos);
                            break;

                        case SET_FAQ:
                        case SET_INSTRUCTIONS: {
                            //说明书 / 常见问题
                            Configuration c = getResources().getConfiguration();
                            // Type 0 is the manual and 1 the FAQ; it fills the last slot of URL
                            // template 15 and picks web page index 7 or 8.
                            int type = (int)item.Id == SET_INSTRUCTIONS ? 0 : 1;
                            // The template also gets the UI language code, the device type and its
                            // firmware version, in that order.
                            String UseUrl = String.format(Constants.SPEAKER_URL[15], c.locale.getLanguage(), mDevice.getDeviceType(), mDevice.getDevVersion(), type);
                            LogUtil.e(LogUtil.KEY, UseUrl);
                            openWebView(UseUrl, type == 0 ? 7 : 8);
                        }
                        break;

                        case SET_INCHING:
                            //点动模式
                            ShowInchingPopupView(holder, pos);
                            break;

                        case SET_WAKEUP:
                            //远程唤醒
                            goWakeOnActivity();
                            break;
                        case SET_TIMER:
                            //定时任务
                            goTimerActivity(1);
                            break;

                        case SET_STRIP_LED_SIZE:
                            //光带 灯珠数量
                            showStripLedSizePopupView(pos, item.Value);
                            // The saved position is refreshed from the tapped row, which event
                            // replies then write the new LED count into.
                            mSetStripLedSizeIndex = pos;
                            break;

                        case SET_STRIP_PIN_ORDER:
                            //光带 输出顺序
                            StripPinSetPopupView pinSetPopupView = new StripPinSetPopupView(DevInfoActivity.this, DevInfoActivity.this);
                            pinSetPopupView.setDevice(mDevice);
                            new XPopup.Builder(DevInfoActivity.this)
                                    .dismissOnTouchOutside(false)
                                    .asCustom(pinSetPopupView).show();
                            // The saved position is refreshed so the reply event writes the new
                            // order text into this row.
                            mSetStripTypeIndex =pos;
                            break;

                        case SET_SUPPORT:
                            // OTP devices get a fixed help page shown in SpeakerActivity with page
                            // index 7; ids ending in the WY marker use the second page, all others
                            // the FAE popup.
                            if(IsOptDev) {
                                String url = "https://support.vendor.example/rgbcw.html";
                                if(mDeviceId.endsWith("_DT-OTP-WY")) {
                                    url = "https://support.vendor.example/cw.html";
                                }

                                Intent intent = new Intent();
                                intent.setClass(mContext, SpeakerActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("url", url);
                                bundle.putInt("speakerIndex", 7);
                                intent.putExtra("bundle", bundle);
                                mContext.startActivity(intent);
                            }else {
                                FAEPopupView faePopupView = new FAEPopupView(DevInfoActivity.this);
                                faePopupView.setDevice(mDevice);
                                new XPopup.Builder(DevInfoActivity.this)
                                        .dismissOnTouchOutside(false)
                                        .asCustom(faePopupView).show();
                            }
                            break;
                    }
                }
            });
        }
    };

    /**
     * Rebuilds the rows in a fixed order; for a non-OTP device it is name, info, bind, optional
     * strip rows, optional plug rows, optional wake row, router, reboot, upgrade, then support,
     * and it stores row positions that events later write into.
     */
    private void LoadSettingItems() {
        // With no device or no id the list keeps its previous contents.
        if(mDevice == null || mDevice.getDevice_id() == null) {
            return;
        }

        // Cleared first so a rebuild from onResume does not append a second copy of every row.
        mSettingItems.clear();
        mSettingItems.add(BaseItemBean.builder(this).setId(SET_DEV_RENAME).setKey(R.string.dev_name).setValue(mDevice.getDevice_name()).build()); //设备名字
        mSettingItems.add(BaseItemBean.builder(this).setId(SET_BASE_INFO).setKey(R.string.device_info).setValue(R.string.more).build()); //设备信息

        if(IsOptDev) {
            mSettingItems.add(BaseItemBean.builder(this).setId(FUNC_OTP_UN_PAIR).setKey(R.string.otp_remove_pair).build());
            // Only strip OTP ids get the microphone row, so OTP lists hold three or four rows.
            if(mDeviceId.contains("_DT-OTP-STRIP")) {
                mSettingItems.add(BaseItemBean.builder(this).setId(FUNC_OTP_SET_MIC).setKey(R.string.otp_strip_enable_mic).build());
            }
        }else {
            mSettingItems.add(BaseItemBean.builder(this).setId(FUNC_BIND).setKey(R.string.device_bind).build());

            if(mDeviceId.contains("_STRIPE")) {
                // WS2812 strips also get an LED count row; its position is stored so the strip
                // reply events can update it.
                if(mDeviceId.contains("_STRIPE-WS2812")) {
                    int ledSize = ((Light)mDevice).getLedSize();
                    mSettingItems.add(BaseItemBean.builder(this).setId(SET_STRIP_LED_SIZE).setKey(getString(R.string.strip_led_size)).setValue(ledSize + "").build()); //灯珠数量
                    mSetStripLedSizeIndex = mSettingItems.size() - 1;
                }

                // Every strip gets the output order row, whose text comes from getStripTypeStr.
                int index = ((Light)mDevice).getPinOrderIndex();
                mSettingItems.add(BaseItemBean.builder(this).setId(SET_STRIP_PIN_ORDER).setKey("灯带设置").setValue(getStripTypeStr(this, index)).build()); //灯带设置
                mSetStripTypeIndex = mSettingItems.size() - 1; //保存当前灯带 顺序的Index
            }

            //只有插座才有 点动 模式
            if("plug".equals(mDevice.getDeviceCategory())) {
                // Inching is a phone-side setting kept under the device id plus "__Key_Inching",
                // default false.
                inchingState = MySpUtil.getBoolean(this, mDeviceId + "__Key_Inching", false);
                mSettingItems.add(BaseItemBean.builder(this).setId(SET_INCHING).setKey(R.string.plug_mode_inching).build()); //点动模式设置

                // Only plug ids read the step from the device object; mSelIndex is never reset
                // here, so on a rebuild it keeps the last chosen step.
                if(mDevice.getDevice_id().contains("_DT-PLUG")) {
                    //插座: 直接获取设备上电状态
                    mSelIndex = ((Plug) mDevice).getTurnOnState();
                }

                // Taken before the add, so it is the position the power-on row will occupy.
                mStateOnIndex = mSettingItems.size();
                //先从设备获取， 获取不到再读保存数据
                if(mSelIndex == -1)
                    mSelIndex = MySpUtil.getInt(this, "StateOn", mDeviceId + "__StateOn", 2);

                // Values above 2 are clamped, so a stored 5 shows the Value[2] label.
                if(mSelIndex > 2) mSelIndex = 2;
                mSettingItems.add(BaseItemBean.builder(this).setId(SET_STATE_ON).setKey(R.string.turn_on_state).setValue(Value[mSelIndex]).build()); //上电状态
            }

            // Only ids with the WOL marker get the remote wake row; getDividers also shifts one
            // divider for them.
            if(mDeviceId.contains("_HOMEKIT_WOL")) {
                mSettingItems.add(BaseItemBean.builder(this).setId(SET_WAKEUP).setKey(getString(R.string.remote_wake_up)).build()); //远程唤醒
            }

            // Double quotes are stripped from the SSID given by Utils.getWifiSSID, and any result
            // containing "unknown" leaves the row value empty.
            mCurSsid = Utils.getWifiSSID(this).replace("\"", "");
            if(mCurSsid.contains("unknown")) {
                mSettingItems.add(BaseItemBean.builder(this).setId(SET_CUR_SSID).setKey(R.string.title_cur_router).build()); //修改路由器
            }else {
                mSettingItems.add(BaseItemBean.builder(this).setId(SET_CUR_SSID).setKey(R.string.title_cur_router).setValue(mCurSsid).build()); //修改路由器
            }

            mSettingItems.add(BaseItemBean.builder(this).setId(SET_DEV_REBOOT).setKey(R.string.reboot_device).build()); //设备重启

            String version = mDevice.getDevVersion();
            // Taken before the add, so it points at the upgrade row; the version event writes the
            // reported version there.
            mVerIndex = mSettingItems.size();
            // "Unknown" means no version has been read yet, so the row starts with no value.
            if(version.equals("Unknown")) {
                mSettingItems.add(BaseItemBean.builder(this).setId(FUNC_UPGRADE).setKey(R.string.firmware_upgrade).build()); //固件升级
            }else {
                mSettingItems.add(BaseItemBean.builder(this).setId(FUNC_UPGRADE).setKey(R.string.firmware_upgrade).setValue(version).build()); //固件升级
            }
        }

        // The support row is the last row for every device.
        mSettingItems.add(BaseItemBean.builder(this).setId(SET_SUPPORT).setKey(R.string.support).build()); //FAE or 技术支持
    }

    /**
     * Position of the upgrade row; set only for non-OTP devices, which the version event checks
     * before using it.
     */
    private int mVerIndex; //版本显示 的index
    /**
     * Position of the power-on row, written on a successful power-on reply.
     */
    private int mStateOnIndex; //上电状态 的index
    /**
     * Set only in the non-OTP branch of LoadSettingItems and passed to the change router popup.
     */
    private String mCurSsid; //当前设备 SSID
    /**
     * Toggled by the inching confirm and read when the inching row binds.
     */
    private boolean inchingState;

    /**
     * Called after the mesh popup saves; passing true expands the grid when the saved group is
     * larger than eight.
     */
    @Override
    public void onSaveNewMesh() {
        LoadMeshItems(true);
    }

    /**
     * Rebuilds the grid from the "&"-joined id list saved under the "Mesh" preferences file, key
     * "MeshId:" plus the device id, then updates the show-more button.
     */
    public void LoadMeshItems(boolean IsAfterSave) {
        // The grid is cleared before the null check, so with no device it ends up empty.
        mCurMeshItems.clear();

        if(mDevice == null) return;

        //首项 默认为当前设备
        mCurMeshItems.add(BaseItemBean.builder(this).setKey(mDevice.getDevice_name()).setValue(mDeviceId).setLogo(mDevice.getDevIconId()).build());

        String MeshData = MySpUtil.getString(this, "Mesh", "MeshId:" + mDeviceId, "");
        LogUtil.e("%%%%%%", "Get Data: " + MeshData);

        // Java's split drops trailing empty parts, so "A&B&" gives two ids, while an empty string
        // gives one empty token.
        String[] Meshs = MeshData.split("&");

        // Counts raw tokens, blanks and unknown ids included; nine tokens show the button even if
        // fewer devices are known.
        boolean NeedShowMore = Meshs.length > 8; //超过8个需要显示 展开更多 按钮
        // Expanding here means a freshly saved group larger than eight is shown whole.
        if(IsAfterSave && NeedShowMore) { //保存后需要展开
            ShowMore = true;
        }

        //未展开时 只显示 前8个
        for (int i = 0; i < Meshs.length; i++) {
            String MeshItem = Meshs[i];

            // Blank tokens are skipped but still use up a position in the eight-entry limit below.
            if(MeshItem == null || MeshItem.equals("") || MeshItem.equals(" ")) continue;
            //获取 mesh 信息
            BaseDevice device_item = DeviceManager.shareInstance().getDeviceById(MeshItem);
            if (device_item != null) {
                // The limit is on token position, not on entries added: collapsed, the loop stops
                // at the first known device at position 8 or later.
                if (ShowMore || i < 8) {
                    String item_name = device_item.getDevice_name();
                    Drawable drawable = getResources().getDrawable(device_item.getDevIconId());
                    mCurMeshItems.add(BaseItemBean.builder(this).setKey(item_name).setValue(device_item.getDevice_id()).setLogo(drawable).build());
                } else {
                    break; //显示8项后，退出
                }
            }
        }

        // Always appended last; the grid click handler relies on that position.
        mCurMeshItems.add(BaseItemBean.builder(this).setKey("+ / -").setLogo(R.drawable.ui4_mesh_add).build());

        mShowMore.setVisibility(NeedShowMore ? View.VISIBLE : View.GONE);
        // The label follows the current expansion state even when the button is hidden.
        mShowMore.setText(getString(ShowMore ? R.string.pack_up : R.string.show_all));

        mMeshAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the last count characters when the string is longer than seven, otherwise the whole
     * string; "ABCDEFGHIJ" with 4 gives "GHIJ".
     */
    public String getLastStr(String src, int count) {
        int length = src.length();
        if(length > 7) {
            return src.substring(length-count, length);
        }
        return src;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rows are rebuilt only after the timezone screen; other returns just rebind the existing
        // rows.
        if(mReloadSettings) {
            LoadSettingItems();
            mReloadSettings = false;
        }

        // The grid is always reloaded, so changes made on other screens show when this one
        // returns.
        LoadMeshItems(false);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);
        // When loading fails the activity has already been asked to finish, and no event
        // registration or view setup happens.
        if(loadDevice()) {
            // Matched by unregister in onDestroy; events are further gated by isActive.
            BulbEvent.register(this);
            initTopbar(true);
            initView();
        }
    }

    /**
     * Reads the id from the "bundle" extra and looks it up; on failure it calls
     * finishForLoadDataError and returns false.
     */
    private boolean loadDevice() {
        boolean load_success = false;
        mDeviceId = getIntent().getBundleExtra("bundle").getString("devId");
        if (mDeviceId != null)
            mDevice = DeviceManager.shareInstance().getDeviceById(mDeviceId);

        if(mDevice != null) {
            load_success = true;
        }

        // OTP is decided by substring match on the id, so any id containing one of these markers
        // counts.
        if(load_success) IsOptDev = (mDeviceId.contains("_DT-OTP-WY") || mDeviceId.contains("_DT-OTP-WYRGB") || mDeviceId.contains("_DT-OTP-STRIP"));
        else
            finishForLoadDataError();

        return load_success;
    }

    /**
     * Sets the status bar font and back icon for a dark or light look, and makes the whole bar
     * clickable for the triple-tap debug toggle.
     */
    public void initTopbar(boolean IsNeedDarkFont){
        MyStatusBarUtil.setLightStatusBar(this, IsNeedDarkFont);
        findViewById(R.id.topbar_root).setOnClickListener(this);
        findViewById(R.id.topbar_root).setBackgroundColor(Color.TRANSPARENT);

        mTitle = findViewById(R.id.topbar_title);
        mTitle.setTextColor(IsNeedDarkFont ? Color.BLACK : Color.WHITE);
        // The title is also replaced after a rename.
        mTitle.setText(mDevice.getDevice_name());

        ImageView left = findViewById(R.id.topbar_left);
        left.setImageResource(IsNeedDarkFont ? R.drawable.topbar_back_black : R.drawable.topbar_back_white);
        left.setOnClickListener(this);

        ImageView right = findViewById(R.id.topbar_right);
        right.setVisibility(View.INVISIBLE);
    }

    private void initView() {
        // Must run before initSetListView, whose LoadSettingItems indexes this array for the
        // power-on row.
        Value = new String[] {getString(R.string.turn_off), getString(R.string.turn_on), getString(R.string.keep_up)};

        tv_reset = findViewById(R.id.dev_info_reset);
        tv_reset.setOnClickListener(this);

        // Non-OTP devices show the reset button only when Utils.testHighVersion accepts the stored
        // version against 1.3.9; the version event may change this later.
        if(!IsOptDev) {
            if (Utils.testHighVersion(mDevice.getDevVersion(), "1.3.9")) {
                tv_reset.setVisibility(View.VISIBLE);
            }
        }

        View delete = findViewById(R.id.dev_info_delete);
        delete.setOnClickListener(this);

        mShowMore = findViewById(R.id.dev_info_show_mesh_more);
        mShowMore.setOnClickListener(this);

        mMeshStr = findViewById(R.id.dev_info_mesh_add);
        mMeshStr.setOnClickListener(this);

        // OTP devices get no mesh grid.
        initMeshGridView(IsOptDev);

        initSetListView();

        if(!IsOptDev) {
            // The fragment is told to ask for version info and command 41 is sent; the version
            // event writes the result and resets the request to 0.
            DeviceFragment.setWhatInfoToGet(1); //需要 获取固件版本， 显示当前版本号
            mDevice.sendCommandSingle("{\"cmd\":41}\r\n", 1);
        }
    }
    
    /**
     * Hidden grids never get a layout manager or adapter.
     */
    private void initMeshGridView(boolean IsHide) {
        RecyclerView meshList = findViewById(R.id.dev_info_mesh_list);
        if(IsHide) {
            meshList.setVisibility(View.GONE);
        }else {
            meshList.setLayoutManager(new GridLayoutManager(this, MAX_SPAN_IN_LINE));
            meshList.setAdapter(mMeshAdapter);
        }
    }

    /**
     * Builds the rows, clears the reload flag set by the first build, attaches the adapter and
     * adds dividers.
     */
    private void initSetListView() {
        RecyclerView settings = findViewById(R.id.dev_info_settings);
        settings.setLayoutManager(new LinearLayoutManager(this));
        LoadSettingItems();
        mReloadSettings = false;
        settings.setAdapter(mAdapter);

        MyBaseDecoration decoration = new MyBaseDecoration();
        // Dividers are computed once from the row count at this moment; later rebuilds keep the
        // same divider list.
        decoration.setDividerLookup(new MyConfigurableDividerLookup(getDividers(mSettingItems)));
        settings.addItemDecoration(decoration);
    }

    /**
     * On confirm the toggle flips, the given holder is redrawn and the new state is saved under
     * the device id plus "__Key_Inching"; nothing is sent to the device.
     */
    public void ShowInchingPopupView(BaseViewHolder holder, int pos) {
        String msg = getString(R.string.want_switch_to);
        new XPopup.Builder(this)
                .dismissOnTouchOutside(false)
                .asConfirm(getString(R.string.plug_mode_switch), (msg + getString(R.string.plug_mode_inching)), new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        inchingState = !inchingState;
                        holder.setViewSelected(R.id.setting_inching_enable, inchingState);
                        MySpUtil.putBoolean(DevInfoActivity.this,mDeviceId + "__Key_Inching", inchingState);
                    }
                })
                .bindLayout(R.layout.my_xpopup_confirm)
                .show();
    }

    /**
     * Opens SpeakerActivity with the URL and page index packed into a "bundle" extra, the same
     * shape the support row builds by hand.
     */
    public void openWebView(String url, int speakerIndex) {
        Intent intent = new Intent();
        intent.setClass(this, SpeakerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putInt("speakerIndex", speakerIndex);
        intent.putExtra("bundle", bundle);
        startActivity(intent);
    }

    /**
     * The popup gets the device and the current SSID; after confirm a progress dialog waits for
     * the device, and the set-SSID event closes it and shows the new SSID in the router row.
     */
    public void changeRouterPopupView() {
        //更换路由器 弹框
        ChangeRouterPopupView inputPopupView = new ChangeRouterPopupView(this, mDevice, getString(R.string.change_the_router), mCurSsid);
        inputPopupView.setInputConfirmListener(new OnInputConfirmListener() {
            @Override
            public void onConfirm(String text) {
                //等待设备返回新的 SSID，超时则提示
                TimeOutHandler.ShowProgress(DevInfoActivity.this, 20L, 1L, getString(R.string.processing), new TimeOutHandler.ITimeOutHandler() {
                    @Override
                    public void handleTimeOut() {
                        ToastUtil.showToast(DevInfoActivity.this, getString(R.string.timeout) + "," + getString(R.string.tips_try_again_latter));
                    }

                    @Override
                    public void handleDismiss() {
                        return;
                    }
                });
            }
        });
        new XPopup.Builder(this).dismissOnTouchOutside(false).asCustom(inputPopupView).show();
    }

    /**
     * Shows a loading popup for timeout seconds, so 20 gives a 20000 ms delay; if the flag is
     * still set when the delay ends, the popup is closed and a timeout toast shown.
     */
    public void showTimeoutProgress(String msg, int timeout) {
        //弹框显示 timeout 秒
        mTimeOutProgress = new XPopup.Builder(this)
                .dismissOnTouchOutside(false)
                .dismissOnTouchOutside(false)
                .asLoading(msg)
                .bindLayout(R.layout.my_xpopup_loading_vertical_black)
                .show();

        mTimeOutProgress.postDelayed(new Runnable() {
            @Override
            public void run() {
                // cancelTimeoutProgress clears this flag, so an early cancel stops the late toast
                // even though the runnable stays posted.
                if(!IsTimeoutShow) return;
                if(mTimeOutProgress != null) {
                    mTimeOutProgress.dismiss();
                    mTimeOutProgress = null;
                }

                ToastUtil.showToast(DevInfoActivity.this, getString(R.string.timeout) + "," + getString(R.string.tips_try_again_latter));
            }
        }, timeout * 1000);

        // Set after posting, which is enough because the runnable can only run later on the main
        // thread.
        IsTimeoutShow = true;
    }
    private boolean IsTimeoutShow = false;

    /**
     * Clears the flag first so a pending delayed runnable does nothing, then closes the popup.
     */
    public void cancelTimeoutProgress() {
        IsTimeoutShow = false;
        if(mTimeOutProgress != null)
            mTimeOutProgress.dismiss();

        mTimeOutProgress = null;
    }

    /**
     * On confirm the new name goes to the server, and the row and title change at once without
     * waiting for the reply.
     */
    public void showRenamePopupView(int pos) {
        MyInputCenterPopupView inputCenterPopupView = new MyInputCenterPopupView(this, getString(R.string.rename), mDevice.getDevice_name(), getString(R.string.rename_content));
        inputCenterPopupView.setInputConfirmListener(new OnInputConfirmListener() {
            @Override
            public void onConfirm(String text) {
                onDeviceRename0(mDevice, text);
                //显示 新的名字
                mSettingItems.get(pos).Value = text;
                mAdapter.notifyDataSetChanged();
                mTitle.setText(text);
            }
        });
        new XPopup.Builder(this).dismissOnTouchOutside(false).asCustom(inputCenterPopupView).show();
    }

    public void showStripLedSizePopupView(int pos, String oldSize) {
        // The input shows the current count and on confirm accepts only whole numbers from 10 to
        // 200 inclusive.
        MyInputCenterPopupView inputCenterPopupView = new MyInputCenterPopupView(this, getString(R.string.strip_led_size), oldSize, "请输入10^300范围内的数字");
        inputCenterPopupView.setInputConfirmListener(new OnInputConfirmListener() {
            @Override
            public void onConfirm(String text) {
                try {
                    // "150" sends command 35 with num 150; "5" fails the range check and "abc"
                    // throws, both ending in the same failure toast.
                    int size = Integer.valueOf(text);
                    if(10 <= size && size <= 200) {
                        mDevice.sendCommandSingle("{\"cmd\":35,\"num\":" +size + "}\r\n", 1);
                        LogUtil.e(LogUtil.TEST, "-- 【设置灯珠数35】:  ledsize= " + size);
                        // The reply event with a zero result closes this dialog and writes the new
                        // count into the strip rows.
                        TimeOutHandler.ShowProgress(DevInfoActivity.this, 5L, 1L, getString(R.string.processing), new TimeOutHandler.ITimeOutHandler() {
                            @Override
                            public void handleTimeOut() {
                                ToastUtil.showToast(DevInfoActivity.this, getString(R.string.timeout) + "," + getString(R.string.tips_try_again_latter));
                            }

                            @Override
                            public void handleDismiss() {
                                return;
                            }
                        });
                    }else {
                        ToastUtil.showToast(DevInfoActivity.this, getString(R.string.action_failed) + ", 请输入正确的数字");
                    }

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    ToastUtil.showToast(DevInfoActivity.this, getString(R.string.action_failed) + ", 请输入正确的数字");
                }
            }
        });
        new XPopup.Builder(this).dismissOnTouchOutside(false).asCustom(inputCenterPopupView).show();
    }
    private int mSetStripLedSizeIndex;
    private int mSetStripTypeIndex;

    /**
     * Title and message come from the caller, but confirm always sends the reboot command 3 and
     * toasts that the device is restarting.
     */
    public void showConfirmPopupView(String title, String msg) {
        new XPopup.Builder(this)
                .dismissOnTouchOutside(false)
                .asConfirm(title, msg, new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        //设备重启
                        mDevice.sendCommandSingle("{\"cmd\":3}\r\n", 3);
                        ToastUtil.showToast(DevInfoActivity.this, R.string.device_is_restarting);
                    }
                })
                .bindLayout(R.layout.my_xpopup_confirm)
                .show();
    }

    /**
     * Lists the three power-on steps with the current one checked; a pick sends command 12 with
     * the step and waits for the reply event.
     */
    public void ShowStateOnPopupView(int i) {
        ArrayList<BaseItemBean> items = new ArrayList<>();
        items.add(BaseItemBean.builder(this).setId(0).setKey(Value[0]).setShowState(true).setSelected(mSelIndex == 0).build());
        items.add(BaseItemBean.builder(this).setId(1).setKey(Value[1]).setShowState(true).setSelected(mSelIndex == 1).build());
        items.add(BaseItemBean.builder(this).setId(2).setKey(Value[2]).setShowState(true).setSelected(mSelIndex == 2).build());

        MyListCenterPopupView centerPopupView = new MyListCenterPopupView(this, getString(R.string.turn_on_state), items, false);
        centerPopupView.setHaveLogo(false);
        new XPopup.Builder(this).dismissOnTouchOutside(false).asCustom(centerPopupView).show();
        centerPopupView.setListener(new MyListCenterPopupView.SimpleListener() {
            @Override
            public void onItemClick(int position) {
                // The previous step is saved before it is overwritten, so a timeout or a failed
                // reply can restore it. The new value is written to preferences when the device
                // confirms.
                mSelIndexCopy = mSelIndex;
                mSelIndex = position; //记录position

                //发送命令, 超时, 保存
                mDevice.sendCommandSingle("{\"cmd\":12,\"op\":" + position + "}\r\n", 3);

                // The power-on reply event closes this dialog; on timeout the earlier step is
                // restored so the row and the next popup show the old state.
                TimeOutHandler.ShowProgress(DevInfoActivity.this, 10L, 1L, getString(R.string.processing), new TimeOutHandler.ITimeOutHandler() {
                    @Override
                    public void handleTimeOut() {
                        mSelIndex = mSelIndexCopy;
                        ToastUtil.showToast(DevInfoActivity.this, getString(R.string.tips_timeout_or_not_support));
                    }

                    @Override
                    public void handleDismiss() {
                        return;
                    }
                });
            }
        });
    }

    /**
     * Opens the wake screen for this device, passing the id in the "bundle" extra.
     */
    public void goWakeOnActivity() {
        Intent intent = new Intent();
        intent.setClass(this, WakeOnActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("devId", mDeviceId);
        intent.putExtra("bundle", bundle);
        startActivity(intent);
    }

    /**
     * The tab index picks the first tab of the timer screen: 1 from the timer row, 2 from the
     * timezone row.
     */
    public void goTimerActivity(int tabIndex) {
        Intent intent = new Intent(this, TimerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("devId", mDeviceId);
        bundle.putInt("firstTab", tabIndex);
        intent.putExtra("bundle", bundle);
        startActivity(intent);
    }

    /**
     * Starts the main screen; this activity is not finished here.
     */
    public void backToMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    /**
     * Asks for confirmation before onRemoveDevice runs.
     */
    public void DeleteDevice() {
        new XPopup.Builder(this)
                .dismissOnTouchOutside(false)
                .asConfirm(getString(R.string.confirm_remove_device), "", new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        onRemoveDevice();
                    }
                })
                .bindLayout(R.layout.my_xpopup_confirm)
                .show();
    }

    /**
     * 设备绑定
     */
    public void toBindDevice() {
        // Utils.isLoginWithDialog returning false stops the flow here.
        if (!Utils.isLoginWithDialog(DevInfoActivity.this)) return;


        // The three OTP types are matched by exact type and get a toast in place of the bind
        // screen.
        if (TextUtils.equals(mDevice.getDeviceType(), "_DT-OTP-WY")) {
            ToastUtil.showToast(DevInfoActivity.this, R.string.otp_no_need_to_bind);
        } else if (TextUtils.equals(mDevice.getDeviceType(), "_DT-OTP-WYRGB")) {
            ToastUtil.showToast(DevInfoActivity.this, R.string.otp_no_need_to_bind);
        } else if (TextUtils.equals(mDevice.getDeviceType(), "_DT-OTP-STRIP")) {
            ToastUtil.showToast(DevInfoActivity.this, R.string.otp_no_need_to_bind);
        } else {
            Intent intent = new Intent();
            intent.setClass(DevInfoActivity.this, BindActivity.class);
            Bundle bundle = new Bundle();
            // The bind screen gets the id from the device info object.
            bundle.putString("devId", mDevice.getDeviceInfo().getDeviceId());
            intent.putExtra("bundle", bundle);
            startActivity(intent);
        }
    }


    /**
     * 删除设备
     */
    private void onRemoveDevice() {
        // The null check comes first because every branch below reads the device.
        if(mDevice == null) {
            Toast.makeText(this, getString(R.string.action_failed), Toast.LENGTH_SHORT).show();
            return;
        }

        // Local OTP devices are removed by clearing their stored group id and dropping them from
        // the manager, and the screen goes back home. Other local devices cannot be removed.
        if (mDevice.getDeviceInfo().getLocal()) {
            // Each OTP type keeps its group id under its own key in the "Otp" preferences file,
            // which is removed along with the device.
            if (mDevice.getDeviceType().equals("_DT-OTP-WY")) {
                MySpUtil.removeItem(this, "Otp", "warm_otp_group_id");
                DeviceManager.shareInstance().removeDevice(mDevice);
                Toast.makeText(this, getString(R.string.action_ok), Toast.LENGTH_SHORT).show();
            } else if (mDevice.getDeviceType().equals("_DT-OTP-WYRGB")) {
                MySpUtil.removeItem(this, "Otp", "color_otp_group_id");
                DeviceManager.shareInstance().removeDevice(mDevice);
                Toast.makeText(this, getString(R.string.action_ok), Toast.LENGTH_SHORT).show();
            } else if (mDevice.getDeviceType().equals("_DT-OTP-STRIP")) {
                MySpUtil.removeItem(this, "Otp", "strip_otp_group_id");
                DeviceManager.shareInstance().removeDevice(mDevice);
                Toast.makeText(this, getString(R.string.action_ok), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.cannot_remove_local_device), Toast.LENGTH_SHORT).show();
                return;
            }
            backToMainActivity();
            return;
        }

        // A new client is built for each call, with an 8 minute connect timeout.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(8L, TimeUnit.MINUTES)
                .connectionPool(new ConnectionPool(5, 8L, TimeUnit.MINUTES))
                .build();
        UserBean user = mDevice.getUsr();
        // A GET to the delete endpoint with the user's open id, token, device id and URL-encoded
        // name; only the name is encoded.
        httpClient.newCall(new Request.Builder().get()
                .url("https://home.vendor.example/mobile_app/device_delete.php?"
                        + "open_id=" + user.getOpenId() + "&"
                        + "token=" + user.getToken() + "&"
                        + "device_id=" + mDevice.getDeviceInfo().getDeviceId() + "&"
                        + "device_name=" + Uri.encode(mDevice.getDeviceInfo().getDeviceName())
                ).build())
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        ToastUtil.showToastInThread(DevInfoActivity.this, getString(R.string.action_failed));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String body = response.body().string();
                        // The body is read before checking, and both an HTTP error and a body
                        // containing "ret":"9" count as failure; any other body is taken as
                        // success.
                        if (!response.isSuccessful() || body.contains("\"ret\":\"9\"")) {
                            ToastUtil.showToastInThread(DevInfoActivity.this, getString(R.string.action_failed));
                            return;
                        }
                        // Runs on the OkHttp thread, so toasts go through showToastInThread.
                        DeviceManager.shareInstance().removeDevice(mDevice);
                        ToastUtil.showToastInThread(DevInfoActivity.this, getString(R.string.action_ok));
                        backToMainActivity();
                    }
                });
    }

    // 修改设备名称 @param newDeviceName
    private void onDeviceRename0(BaseDevice device, String newDeviceName) {
        // Falls back to the stored user, and returns quietly with no toast when neither exists.
        UserBean user = device.getUsr();
        if (user == null) {
            user = Storage.getUser(this);
        }
        if (user == null) {
            return;
        }
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(8L, TimeUnit.MINUTES)
                .connectionPool(new ConnectionPool(5, 8L, TimeUnit.MINUTES))
                .build();
        // Same request shape as the delete call, sent to the modify endpoint with the new name
        // encoded.
        httpClient.newCall(new Request.Builder().get()
                .url("https://home.vendor.example/mobile_app/device_modify.php?"
                        + "open_id=" + user.getOpenId() + "&"
                        + "token=" + user.getToken() + "&"
                        + "device_id=" + device.getDeviceInfo().getDeviceId() + "&"
                        + "device_name=" + Uri.encode(newDeviceName)
                ).build())
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        ToastUtil.showToastInThread(DevInfoActivity.this, R.string.action_failed);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Any response, whatever its status or body, updates the name kept in the
                        // device info.
                        device.getDeviceInfo().setDeviceName(newDeviceName);
                        ToastUtil.showToastInThread(DevInfoActivity.this, R.string.action_ok);
                    }
                });
    }

    /**
     * Refuses the WY and WYRGB OTP types and remote devices; a local device is asked for command 4
     * and a progress dialog waits for cmd4Hook.
     */
    public void toUpGradeDevice() {
        //OTP 不支持升级
        if (TextUtils.equals(mDevice.getDeviceType(), "_DT-OTP-WY")) {
            ToastUtil.showToast(DevInfoActivity.this, R.string.otp_do_not_support_upgrades);
        } else if (TextUtils.equals(mDevice.getDeviceType(), "_DT-OTP-WYRGB")) {
            ToastUtil.showToast(DevInfoActivity.this, R.string.otp_do_not_support_upgrades);
        } else {
            if (!mDevice.getDeviceInfo().getLocal()) {
                ToastUtil.showToast(this, R.string.remote_dev_cannot_upgrade);
                return;
            }

            //读取版本号, 验证有效性
            LogUtil.e(LogUtil.UPGRADE, "===== 固件升级前，重新获取 当前设备固件信息 =====》");
            // The reply reaches cmd4Hook through the hook set on the next line.
            mDevice.sendCommandSingle("{\"cmd\":4}\r\n", 1); //查看当前版本
            mDevice.setCmdHook(this);
            // Cleared by cmd4Hook when the reply matches, so the timeout handler shows its failure
            // toast only if no reply arrived.
            waitForChip = true;
            TimeOutHandler.ShowProgress(DevInfoActivity.this, 10, getString(R.string.get_firmware_version), false, new TimeOutHandler.ITimeOutHandler() {
                @Override
                public void handleTimeOut() {
                    if(waitForChip)
                        ToastUtil.showToast(DevInfoActivity.this, getString(R.string.action_failed) + ", " + getString(R.string.tips_try_again_latter));
                }

                @Override
                public void handleDismiss() {
                    return;
                }
            });
        }
    }
    /**
     * True while step 1 waits for the version reply to command 4.
     */
    private boolean waitForChip = false;
    /**
     * True while waiting for the device to answer command 200; cmd200Hook clears it and
     * onNotifyDeviceStartOTATask sets it again.
     */
    private boolean waitForServer = true;

    /**第1步:
     * hook 芯片版本号返回
     * @param version
     */
    @Override
    public void cmd4Hook(String version) {
        if(mDevice == null) {
            ToastUtil.showToastInThread(this, getString(R.string.action_failed));
            return;
        }

        // Clearing the flag first means a repeated reply does not start a second query.
        if(version.contains(mDevice.getDevice_id()) && waitForChip) {
            //收到当前芯片信息
            waitForChip = false;

            onFirmwareUpgradeCheck(mDevice);

            // The dialog is closed on the UI thread, since the hook's calling thread is not
            // assumed.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TimeOutHandler.dismissProgressImmediately(true);
                }
            });
        }
    }

    /**
     * 向 服务器 发送请求，确认最新 固件版本
     */
    private void onFirmwareUpgradeCheck(BaseDevice device) {
        // Queries the upgrade endpoint with type, chip, current version and id; a newer version
        // sends command 200 and waits, retrying once.
        LogUtil.e(LogUtil.UPGRADE, "=== 查询服务器 最新版本信息 ===》");
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(8L, TimeUnit.MINUTES)
                .connectionPool(new ConnectionPool(5, 10L, TimeUnit.MINUTES))
                .build();

        String test_type = device.getDeviceType();
        //"_DT-WY_" 按 "_DT-WY" 查询
        if(TextUtils.equals(test_type, "_DT-WY_")) {
            test_type = "_DT-WY";
        }

        String url = "https://home.vendor.example/upgrade/u.php?" + "device_type=" + test_type + "&chip="
                + device.getChip() + "&firmware_version=" + device.getDevVersion() + "&device_id=" + device.getDevice_id();
        httpClient.newCall(new Request.Builder().get().url(url).build())
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        ToastUtil.showToastInThread(DevInfoActivity.this, getString(R.string.load_error)); //网络请求错误，读取信息失败，请重试
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String json = response.body().string();

                        Gson gson = new Gson();
                        // Stored in the field because the confirm popup and onUpgradeComplete read
                        // it later.
                        bean = gson.fromJson(json, UpgradeBean.class);

                        LogUtil.e(LogUtil.UPGRADE, "=== 查询到服务器 最新固件: V=" + bean.getVer());
                        System.out.println("net ver:"+bean.getVer() +"  local:"+ device.getDevVersion());

                        // Utils.canUpgradeFirmware compares the server version with the device's;
                        // true starts step 2.
                        if (Utils.canUpgradeFirmware(bean.getVer(),device.getDevVersion())) {
                            onNotifyDeviceStartOTATask(device);

                            // Reset so a new flow may show its confirm popup once more.
                            isUpgradeViewShow = false;
                            TimeOutHandler.ShowProgressInThread(DevInfoActivity.this, 3, getString(R.string.processing), false, new TimeOutHandler.ITimeOutHandler() {
                                @Override
                                public void handleTimeOut() {
                                    // A timeout after the device answered does nothing; otherwise
                                    // command 200 is sent again and a second 3-unit wait begins.
                                    if(!waitForServer) return; //设备已响应 200 命令

                                    onNotifyDeviceStartOTATask(device); //再 询问 一次 设备
                                    TimeOutHandler.ShowProgressInThread(DevInfoActivity.this, 3, getString(R.string.processing), false, new TimeOutHandler.ITimeOutHandler() {
                                        @Override
                                        public void handleTimeOut() {
                                            if(!waitForServer) return;
                                            // Reached only when the device answered neither
                                            // request.
                                            ToastUtil.showToastInThread(DevInfoActivity.this, getString(R.string.action_failed) + getString(R.string.time_out) + ": cmd200");
                                        }

                                        @Override
                                        public void handleDismiss() {

                                        }
                                    });
                                }

                                @Override
                                public void handleDismiss() {

                                }
                            });

                        } else {
                            //没有新的固件 更新 提示
                            ToastUtil.showToastInThread(DevInfoActivity.this, getString(R.string.no_need_upgrade_fw));
                        }
                    }
                });
    }

    /**
     * 第2步, hook 设备对 200 命令的返回
     * @param json
     */
    @Override
    public void cmd200Hook(String json) {
        // Cleared first so a pending timeout handler skips its resend and failure toast.
        waitForServer = false;
        if(mDevice != null) {
            // onUpgradeViewShow ignores repeat calls once the popup is shown.
            onUpgradeViewShow(mDevice);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TimeOutHandler.dismissProgressImmediately(true);
                }
            });
        }else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TimeOutHandler.dismissProgressImmediately(true);
                    ToastUtil.showToast(DevInfoActivity.this, R.string.action_failed);
                }
            });
        }
    }

    /** 第3步,弹升级框 */
    private void onUpgradeViewShow(BaseDevice device2) {
        // Checked before posting; the flag itself is set inside the posted runnable.
        if(isUpgradeViewShow) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The progress dialog from step 2 is closed before the confirm popup appears.
                TimeOutHandler.dismissProgressImmediately(false);
                isUpgradeViewShow = true;

                //(服务器 返回要升级, 弹框 询问用户)
                new XPopup.Builder(DevInfoActivity.this)
                        .dismissOnTouchOutside(false)
                        .asConfirm(getString(R.string.firmware_upgrade) + bean.getVer(), getString(R.string.fw_upgrade_confirm_content), new OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                if (DevInfoActivity.this == null) return;

                                LogUtil.e(LogUtil.UPGRADE, "=== 弹 固件升级进度条，开始固件升级流程 ===》");
                                // The popup runs the upgrade with the server answer and reports
                                // back through onUpgradeComplete on this activity.
                                fwPopup = new FirmwareUpgradePopup(DevInfoActivity.this, bean, device2, DevInfoActivity.this);
                                new XPopup.Builder(DevInfoActivity.this)
                                        .dismissOnTouchOutside(false).dismissOnBackPressed(false).dismissOnTouchOutside(false)
                                        .asCustom(fwPopup).show();
                            }
                        })
                        .bindLayout(R.layout.my_xpopup_confirm)
                        .show();
            }
        });
    }

    /** 第2.5步,通知板子 开始升级流程 */
    private void onNotifyDeviceStartOTATask(BaseDevice device) {
        // Sets the wait flag before sending so the timeout handlers see the request as pending.
        waitForServer = true;
        device.sendCommandSingle("{\"cmd\":200,\"otaen\":1}\r\n", 3);
    }

    @Override
    public void onUpgradeComplete(boolean isWifiUpgradeSuccess) {
        // Only a successful upgrade writes the server version into the upgrade row; a failure
        // leaves the old value shown.
        if(isWifiUpgradeSuccess) {
            refreshSettingItem(FUNC_UPGRADE, bean.getVer());
        }
    }

    /**
     * Keeps the last three tap times; three taps within 500 ms toggle Globals.DEBUG, e.g. taps at
     * 1000, 1200 and 1400 ms give 1000 ≥ 900.
     */
    private void doMultiClickTask() {
        //multi click end
        System.arraycopy(mHits, 1, mHits, 0, mHits.length-1);
        mHits[mHits.length-1] = SystemClock.uptimeMillis();
        if (mHits[0] >= (SystemClock.uptimeMillis()-500)) {
            //日志 信息开关
            Globals.DEBUG = !Globals.DEBUG;
            ToastUtil.showToast(this, "调试模式：" + (Globals.DEBUG ? "已打开" : "已关闭"));
            mHits = null;
            // A fresh array means a fourth quick tap cannot toggle again right away.
            mHits = new long[3];
        }
    }
    long[] mHits = new long[3];

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.topbar_left:
                finish();
                break;
            case R.id.topbar_root:
                //多击事件
                doMultiClickTask();
                break;

            case R.id.dev_info_delete:
                DeleteDevice();
                break;
            // The reset button checks the version again when tapped, since the button may have
            // been shown before the version reply arrived.
            case R.id.dev_info_reset:
                if(mDevice.getDevVersion().equals("Unknown")) {
                    ToastUtil.showToast(DevInfoActivity.this, getString(R.string.get_dev_ver_fail));
                } else {
                    if (Utils.testHighVersion(mDevice.getDevVersion(), "1.3.9")) {
                        showResetPopupView();
                    } else {
                        ToastUtil.showToast(DevInfoActivity.this, R.string.un_supported_device);
                    }
                }

                break;

            case R.id.dev_info_show_mesh_more:
                //显示所有 组网设备
                ShowMore = !ShowMore;
                mShowMore.setText(getString(ShowMore ? R.string.pack_up : R.string.show_all));
                LoadMeshItems(false);
                break;
        }
    }

    /**
     * On confirm sends command 201 with en set to 1, toasts success and goes home without waiting
     * for a reply.
     */
    public void showResetPopupView(){
        new XPopup.Builder(this)
                .dismissOnTouchOutside(false)
                .asConfirm(getString(R.string.restore_factory_settings), getString(R.string.repair_after_reset), new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        mDevice.sendCommandSingle("{\"cmd\":201,\"en\":1}\r\n" ,3);
                        ToastUtil.showToast(DevInfoActivity.this, getString(R.string.action_ok));
                        backToMainActivity();
                    }
                })
                .bindLayout(R.layout.my_xpopup_confirm)
                .show();
    }

    /**
     * Gives one divider per row by position: 10 dp at positions 1 and 4, 5 dp at 8 and, for WOL
     * ids, also at 9, else 1 dp with a 20 dp third value.
     */
    @NotNull
    private ArrayList<DividerBean> getDividers(ArrayList<BaseItemBean> items) {
        ArrayList<DividerBean> dataList = new ArrayList<>();
        int color = getResources().getColor(R.color.myGrayLight);
        int size = items.size();
        for (int i = 0; i < size; i++) {
            // Checks run in this order, so positions 1 and 4 stay 10 dp and position 8 stays 5 dp
            // even for WOL ids.
            if(i == 1 || i == 4) {
                dataList.add(new DividerBean(ColorUtil.dp2px(10), color, 0, 0));
            }else if(mDeviceId.contains("_HOMEKIT_WOL") && (i == 9)) {
                dataList.add(new DividerBean(ColorUtil.dp2px(5), color, 0, 0));
            }else if(i == 8) {
                dataList.add(new DividerBean(ColorUtil.dp2px(5), color, 0, 0));
            }else {
                dataList.add(new DividerBean(ColorUtil.dp2px(1), color, ColorUtil.dp2px(20), 0));
            }
        }
        return dataList;
    }

    ////////////////////////////// Tab 部分实现 //////////////////////////////
    //未使用， 组网设备采用 Grid 布局
    private void initMeshTabLayout() {
        // Sets up the tab strip as scrollable with a zero-height indicator.
        mMeshTabs = findViewById(R.id.dev_info_mesh_devs);
        mMeshTabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        mMeshTabs.setSelectedTabIndicatorHeight(0);
    }

    /**
     * Replaces all tabs with one custom view per mesh entry, tagged with its position, and sets
     * the heading to "添加" when empty or "查看" otherwise.
     */
    private void RefreshMeshTabs() {
        mMeshTabs.removeAllTabs();
        final int size = mCurMeshItems.size();
        mMeshStr.setText(size == 0 ? "添加" : "查看");
        for (int i = 0; i < size; i++) {
            final TabLayout.Tab tab = mMeshTabs.newTab();
            tab.setTag(i);

            //布局添加 自定义View
            tab.setCustomView(LayoutInflater.from(DevInfoActivity.this).inflate(R.layout.item_tab_large, null));
            View customView = tab.getCustomView();
            FocusTextView tab_title = customView.findViewById(R.id.item_tab_text);
            tab_title.setTextColor(Color.BLACK);
            ImageView tab_icon = customView.findViewById(R.id.item_tab_image);

            tab_title.setText(mCurMeshItems.get(i).Key);
            tab_icon.setImageDrawable(mCurMeshItems.get(i).Logo);

            mMeshTabs.addTab(tab);
        }
    }

    //Utils
    public void refreshSettingItem(int setType, String value) {
        // Writes the value into the first row with the given id and refreshes; with no such row
        // nothing changes.
        final int size = mSettingItems.size();
        for (int i = 0; i < size; ++i) {
            BaseItemBean item = mSettingItems.get(i);
            if (((int)item.Id == setType)) {
                item.Value = value;
                mAdapter.notifyDataSetChanged();
                return;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Events are handled only while the activity is started.
        isActive = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Events arriving while stopped are dropped, not queued for later.
        isActive = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TimeOutHandler.dismissProgressImmediately(true);
        BulbEvent.unregister(this);
        DeviceFragment.setWhatInfoToGet(0);
    }

    private boolean isActive = false;

    @Subscribe(threadMode= ThreadMode.MAIN)
    public void BaseBulbEvent(BaseEventModel event) {
        // While stopped this returns before any case, so no reply is applied.
        if(isActive == false) return;
        Integer code = event.getCode();

        switch (code) {
            //region 版本呈现 刷新
            //版本号呈现
            case 1048595: {
                // The data maps device ids to version strings; entries for other devices are
                // ignored.
                HashMap<String, String> versions = (HashMap<String, String>) event.getData();
                if(versions.containsKey(mDeviceId)) {
                    String version = versions.get(mDeviceId);

                    // OTP devices never set mVerIndex, so this return also keeps the write below
                    // away from them.
                    if(IsOptDev) {
                        return; //OTP 不需要显示 固件升级。
                    }

                    // An "Unknown" version hides the reset button and leaves the upgrade row
                    // unchanged.
                    if (version.equals("Unknown")) {
                        tv_reset.setVisibility(View.GONE);
                    } else {
                        mSettingItems.get(mVerIndex).Value = version; //当前固件版本
                        mAdapter.notifyDataSetChanged();

                        if(Globals.DEBUG) {
                            String str = getResources().getString(R.string.get_firmware_version) + ": " + version;
                            ToastUtil.showToast(DevInfoActivity.this, str);
                        }

                        // The reset button follows the same 1.3.9 test as initView, now with the
                        // version just read.
                        if(Utils.testHighVersion(version, "1.3.9")) {
                            tv_reset.setVisibility(View.VISIBLE);
                        }else {
                            tv_reset.setVisibility(View.GONE);
                        }

                        // The request flag is cleared only after a real version arrives.
                        DeviceFragment.setWhatInfoToGet(0); //获取成功，不需要继续 获取其他信息
                    }
                }
                break;
            }

            //endregion

            //region Plug SSID get
            //Plug: 获取 SSID
            case 2097152:{
                String model = (String) event.getData();
                // Only replies containing "res":0 are parsed; the ssid field goes into the router
                // row.
                if(model.contains("\"res\":0")){
                    try {
                        JSONObject object = new JSONObject(model);
                        String ssid = object.getString("ssid");

                        refreshSettingItem(SET_CUR_SSID, ssid);
                        if(Globals.DEBUG)
                            ToastUtil.showToast(DevInfoActivity.this, "获取 SSID: " + ssid);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 2097153: {
                String model = (String) event.getData();
                if(model.contains("\"res\":0")){
                    try {
                        JSONObject object = new JSONObject(model);
                        // This is the reply that ends the change router wait, so its progress
                        // dialog is closed here.
                        TimeOutHandler.dismissProgress(true);

                        String ssid = object.getString("ssid");
                        refreshSettingItem(SET_CUR_SSID, ssid);
                        if(Globals.DEBUG)
                            ToastUtil.showToast(DevInfoActivity.this, "设置 SSID: " + ssid);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            //endregion

            //region Plug 上电模式
            //Plug: 插座 上电模式
            case 2097155: {
                String result = (String) event.getData();
                // On success the chosen step's label goes into the power-on row and is saved under
                // the device id plus "__StateOn"; on failure the earlier step is restored.
                if(result.contains("\"res\":0")) {
                    mSettingItems.get(mStateOnIndex).Value = Value[mSelIndex];
                    MySpUtil.putInt(DevInfoActivity.this, "StateOn", mDeviceId + "__StateOn", mSelIndex);
                    mAdapter.notifyDataSetChanged();
                    TimeOutHandler.dismissProgressImmediately(false);
                }else {
                    //失败 状态回滚
                    mSelIndex = mSelIndexCopy;
                    ToastUtil.showToast(DevInfoActivity.this, getString(R.string.action_failed)); //设置失败
                }
                break;
            }
            //endregion

            //region Strip: 设置灯珠数量&灯带分段
            case 2097156: { //Result
                // The data maps device ids to two numbers: the LED count first, the output order
                // second.
                HashMap<String, Integer[]> mapData = (HashMap<String, Integer[]>) event.getData();
                if(mapData.containsKey(mDeviceId)) {
                    Integer[] values = mapData.get(mDeviceId);
                    int ledSize = values[0];
                    int stripType = values[1];

                    // Both strip rows are written by their saved indexes; an index LoadSettingItems
                    // never set stays 0 (the name row), so that row is left alone.
                    if(mSetStripLedSizeIndex > 0) mSettingItems.get(mSetStripLedSizeIndex).Value = "" + ledSize;
                    if(mSetStripTypeIndex > 0) mSettingItems.get(mSetStripTypeIndex).Value = "" + getStripTypeStr(this, stripType);
                    mAdapter.notifyDataSetChanged();
                }
                break;
            }

            case 2097157: {
                Map<String, Object> result = (Map<String, Object>) event.getData();
                // A null map ends the handler with no further action.
                if(result == null) return;
                int res = (int) result.get("res");
                // On a zero result the dialog closes and the ws_num and ws_type values go into the
                // strip rows.
                if(res == 0) { //res 不为0， 则认为设置失败
                    TimeOutHandler.dismissProgressImmediately(false);
                    int ledSize = (int) result.get("ws_num");
                    if(mSetStripLedSizeIndex > 0) mSettingItems.get(mSetStripLedSizeIndex).Value = "" + ledSize;

                    int stripType = (int)result.get("ws_type");
                    if(mSetStripTypeIndex > 0) mSettingItems.get(mSetStripTypeIndex).Value = "" + getStripTypeStr(this, stripType);

                    mAdapter.notifyDataSetChanged();
                }else {
                    ToastUtil.showToast(DevInfoActivity.this, getString(R.string.action_failed));
                }

                break;
            }
            //endregion
            default:
                break;
        }
    }

    /**
     * Maps indexes 0 to 5 onto io_order_1 to io_order_6; any other index falls back to io_order_5
     * for WS2812 ids and io_order_1 otherwise, so 7 on a WS2812 strip shows io_order_5.
     */
    private String getStripTypeStr(Context context, int index) {
        boolean IsWs2812 = mDeviceId.contains("_STRIPE-WS2812");
        int id = IsWs2812 ? R.string.io_order_5 : R.string.io_order_1;
        switch (index) {
            case 0: id = R.string.io_order_1; break;
            case 1: id = R.string.io_order_2; break;
            case 2: id = R.string.io_order_3; break;
            case 3: id = R.string.io_order_4; break;
            case 4: id = R.string.io_order_5; break;
            case 5: id = R.string.io_order_6; break;
        }
        return context.getString(id);
    }

}
