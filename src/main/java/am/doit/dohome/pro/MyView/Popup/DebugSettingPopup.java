/*
 * Builds a full-screen debug panel for switching debug logging and the debug flag, setting the
 * device id to trace, trying time-zone and date conversions, opening a test screen, and picking a
 * test device. Two drop-down lists write shared selection state: the first sets selLocalState, the
 * second sets selDevIndex and either builds selDevBean from a device-type suffix or removes the
 * earlier test device. onCreate must run first, since it fills TestDevTypeMap and sets up the
 * views that the click and check handlers read. tryToAddDevice then turns the stored selection
 * into a device in DeviceManager, returning false if no device type was chosen.
 */
package am.doit.dohome.pro.MyView.Popup;

import am.doit.dohome.pro.Activity.TestActivity;
import am.doit.dohome.pro.Adapter.BaseViewHolder;
import am.doit.dohome.pro.Adapter.MyBaseAdapter;
import am.doit.dohome.pro.Bean.DeviceBean;
import am.doit.dohome.pro.Bean.DividerBean;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.MyView.RecyclerView.MyBaseDecoration;
import am.doit.dohome.pro.MyView.RecyclerView.MyConfigurableDividerLookup;
import am.doit.dohome.pro.MyView.RecyclerView.MySimpleDividerLookup;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.ColorUtil;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MyDateUtils;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.TimezoneHelper;
import am.doit.dohome.pro.Utilities.ToastUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lxj.xpopup.impl.FullScreenPopupView;
import com.yyydjk.library.DropDownMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * 调试界面设定
 */
public class DebugSettingPopup extends FullScreenPopupView implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {


    private Activity activity;
    private View.OnClickListener lishener = null;
    private Context context = null;
    private CheckBox mainSwitch;
    private CheckBox cb_TzFlag, cb_TzState, plugTimer;
    private TextView tx_TzState;
    private boolean tzFlag, tzState;
    /**
     * Tab titles of the drop-down menu; the first is also put back on the tab whenever position 0
     * is picked in either list.
     */
    private String[] headers = {"本地或远程", "设备"};
    /**
     * Insertion order fixes the order of the device list and the positions getDividers styles;
     * keys are shown, values are id suffixes, and the first key maps to null.
     */
    private LinkedHashMap<String, String> TestDevTypeMap = new LinkedHashMap<>();
    private DropDownMenu mDropDownMenu;
    private List<View> popupViews = new ArrayList<>();
    private DeviceBean selDevBean;
    /**
     * selLocalState is a position in the first list (0, 1 or 2), starting at 1 so a device is
     * marked local unless changed; selDevIndex is a position in the device list.
     */
    private int selDevIndex = 0, selLocalState = 1;
    private EditText traceId, dateInput, tzInput, tzminInput, minInput;

    public DebugSettingPopup(@NonNull Context context, View.OnClickListener lsn) {
        super(context);

        this.context = context;
        // The cast requires an Activity; any other Context throws ClassCastException here.
        activity = (Activity) context;
        lishener = lsn;
    }


    @Override
    protected int getImplLayoutId() {
        return R.layout.debug_setting_popup;
    }

    @Override
    protected void onCreate() {
        super.onCreate();


        findViewById(R.id.topbar_otp_back).setOnClickListener(this);
        findViewById(R.id.topbar_otp_aync).setOnClickListener(this);
        findViewById(R.id.topbar_otp_set_root).setOnClickListener(this);
        ((TextView) findViewById(R.id.topbar_otp_title)).setText("调试模式");

        mainSwitch = findViewById(R.id.debug_main_switch);
        // Set before the listener is attached, so this initial value does not run the toggle in
        // onCheckedChanged.
        mainSwitch.setChecked(LogUtil.DEBUG);
        mainSwitch.setOnCheckedChangeListener(this);
        plugTimer = findViewById(R.id.debug_for_plug_timer);
        plugTimer.setOnCheckedChangeListener(this);

        cb_TzFlag = findViewById(R.id.cb_tz_flag);
        cb_TzFlag.setOnCheckedChangeListener(this);
        // The flags start from the checkbox states in the layout; onCheckedChanged then flips them
        // in step with the boxes.
        tzFlag = cb_TzFlag.isChecked();

        cb_TzState = findViewById(R.id.cb_tz_state);
        cb_TzState.setOnCheckedChangeListener(this);
        tzState = cb_TzState.isChecked();

        tx_TzState = findViewById(R.id.tx_tz_state);
        tx_TzState.setText(tzState ? "显示标准时间" : "显示时间误差");

        traceId = findViewById(R.id.et_device_id);
        traceId.setText(LogUtil.TraceDevID);

        dateInput = findViewById(R.id.et_date_input);
        dateInput.setText("GMT+00:00");

        minInput = findViewById(R.id.et_tz_offmin_input);
        minInput.setText("480");

        // Globals.LocTimeZone is read only after this call; its first and second entries seed the
        // two time-zone inputs below.
        TimezoneHelper.getLocTimeZone();
        tzInput = findViewById(R.id.et_tz_input);
        tzInput.setText("" + Globals.LocTimeZone[0]);
        tzminInput = findViewById(R.id.et_tz_min_input);
        tzminInput.setText("" + Globals.LocTimeZone[1]);

        (findViewById(R.id.iv_save_trace_id)).setOnClickListener(this);
        (findViewById(R.id.iv_go_test_page)).setOnClickListener(this);
        (findViewById(R.id.iv_data_convert)).setOnClickListener(this);
        (findViewById(R.id.iv_tz_convert)).setOnClickListener(this);
        (findViewById(R.id.iv_tz_time_convert)).setOnClickListener(this);

        mDropDownMenu = findViewById(R.id.dropDownMenu);
        RecyclerView view1 = new RecyclerView(context);
        view1.setLayoutManager(new LinearLayoutManager(context));

        final ArrayList<String> data = new ArrayList<>();
        data.add("随机");
        data.add("本地设备");
        data.add("远程设备");
        view1.setAdapter(new MyBaseAdapter<String>(R.layout.item_test_dev, context, data, false) {
            @Override
            public void bindViewHolder(BaseViewHolder holder, final String name, final int pos) {
                holder.setTextView(R.id.test_name, name);
                // Highlights the row matching selLocalState when the row is bound.
                holder.setTextViewColor(R.id.test_name, context.getResources().getColor(pos == selLocalState ? R.color.myNaviColor : R.color.myGrayDark));
                holder.setViewBackgroundResource(R.id.test_name, pos == selLocalState ? R.color.check_bg : R.color.White);
                holder.setClickListener(R.id.test_name, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Picking position 0 shows the header text again; other rows show their
                        // own label.
                        mDropDownMenu.setTabText(pos == 0 ? headers[0] : name);

                        selLocalState = pos;
                        mDropDownMenu.closeMenu();
                    }
                });
            }
        });
        final int dp8 = ColorUtil.dp2px(5);
        MyBaseDecoration hdecor1 = new MyBaseDecoration();
        hdecor1.setDividerLookup(new MySimpleDividerLookup(1, getResources().getColor(R.color.myGrayDark), dp8, dp8));
        view1.addItemDecoration(hdecor1);
        popupViews.add(view1);

        final ArrayList<String> data2 = loadDevTypeDatas();
        RecyclerView view2 = new RecyclerView(context);
        view2.setBackgroundColor(context.getResources().getColor(R.color.White));
        view2.setLayoutManager(new LinearLayoutManager(context));
        view2.setAdapter(new MyBaseAdapter<String>(R.layout.item_test_dev, context, data2, false) {
            @Override
            public void bindViewHolder(BaseViewHolder holder, final String name, final int pos) {
                holder.setTextView(R.id.test_name, name);
                holder.setTextViewColor(R.id.test_name, context.getResources().getColor(pos == selLocalState ? R.color.myNaviColor : R.color.myGrayDark));
                // The background highlight follows selDevIndex, the row picked last in this list.
                holder.setViewBackgroundResource(R.id.test_name, pos == selDevIndex ? R.color.check_bg : R.color.White);
                holder.setClickListener(R.id.test_name, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selDevIndex = pos;
                        String SP_KEY = "key_test_device_id";
                        // Position 0 undoes an earlier pick: the name saved under SP_KEY gives
                        // back the suffix, the device built from it is looked up and removed from
                        // DeviceManager, and selDevBean is cleared; with nothing saved, only the
                        // tab text resets.
                        if (pos == 0) {
                            String postfix = MySpUtil.getString(context, SP_KEY, null);
                            MySpUtil.removeItem(context, postfix);
                            mDropDownMenu.setTabText(headers[0]);
                            if (null != postfix) {
                                selDevBean = null;
                                String devId = "abcd" + TestDevTypeMap.get(postfix);
                                BaseDevice device = DeviceManager.shareInstance().getDeviceById(devId);
                                DeviceManager.shareInstance().removeDevice(device);
                            }
                        } else {
                            // Saves the picked name so position 0 can undo it later; e.g. "Wind"
                            // gives id "abcd_WIND" and name "测试__WIND", used for both name fields
                            // of the bean.
                            MySpUtil.putString(context, SP_KEY, name);
                            String devId = "abcd" + TestDevTypeMap.get(name);
                            String devName = "测试_" + TestDevTypeMap.get(name);
                            selDevBean = new DeviceBean(devId, devName, devName, 1, 1);
                            mDropDownMenu.setTabText(name);
                        }
                        mDropDownMenu.closeMenu();
                    }
                });
            }
        });
        MyBaseDecoration hdecor2 = new MyBaseDecoration();
        // Dividers are chosen per row position from getDividers, so they line up with the key
        // order of TestDevTypeMap.
        MyConfigurableDividerLookup lookup = new MyConfigurableDividerLookup(getDividers(data2));
        hdecor2.setDividerLookup(lookup);
        view2.addItemDecoration(hdecor2);
        popupViews.add(view2);

        Space space = new Space(context);

        // An empty Space is the content view, so the panel shows just the two menu tabs.
        mDropDownMenu.setDropDownMenu(Arrays.asList(headers), popupViews, space);

    }


    /**
     * Reuses a device already registered under the selected id, or creates one from selDevBean,
     * and marks it local only for position 1 of the first list; positions 0 and 2 both give
     * non-local.
     */
    public boolean tryToAddDevice() {
        boolean isSuc = false;
        if (null != selDevBean) {
            BaseDevice device = DeviceManager.shareInstance().getDeviceById(selDevBean.getDeviceId());
            if (null == device) {
                device = DeviceManager.shareInstance().createDevice(selDevBean);
            }
            device.setLocal(selLocalState == 1);
            isSuc = device != null;
        }

        return isSuc;
    }

    @NotNull
    private ArrayList<String> loadDevTypeDatas() {
        // Fourteen keys, positions 0 to 13; getDividers styles by these positions, so reordering
        // or adding keys changes which rows get the wider dividers.
        TestDevTypeMap.put("清除", null);
        TestDevTypeMap.put("Plug", "_DT-PLUG_HOMEKIT_WOL");
        TestDevTypeMap.put("Light", "_LED");
        TestDevTypeMap.put("LED", "_LED_HOMEKIT");
        TestDevTypeMap.put("RGB", "_DT-RGB_HOMEKIT");
        TestDevTypeMap.put("WY", "_DT-WY__HOMEKIT");
        TestDevTypeMap.put("WRGB", "_DT-WRGB_HOMEKIT");
        TestDevTypeMap.put("YRGB", "_DT-YRGB_HOMEKIT");
        TestDevTypeMap.put("WYRGB", "_DT-WYRGB_HOMEKIT");
        TestDevTypeMap.put("Strip", "_STRIPE_HOMEKIT");
        TestDevTypeMap.put("Tank", "_TANK_HOMEKIT");
        TestDevTypeMap.put("Fan", "_ASPED");
        TestDevTypeMap.put("Wind", "_WIND");
        TestDevTypeMap.put("Robot", "_DT-ROBOT");

        ArrayList<String> keyList = new ArrayList<>();
        keyList.addAll(TestDevTypeMap.keySet());
        return keyList;
    }

    @NotNull
    private ArrayList<DividerBean> getDividers(ArrayList<String> data) {
        ArrayList<DividerBean> dividerBeans = new ArrayList<>();
        int color = getResources().getColor(R.color.myGrayLight);
        for (int i = 0, len = data.size(); i < len; i++) {
            if (i == 0 || i == 1 || i == 10 || i == 13)
                dividerBeans.add(new DividerBean(ColorUtil.dp2px(10), color, 0, 0));
            else if (i == 2 || i == 8 || i == 11 || i == 12)
                dividerBeans.add(new DividerBean(ColorUtil.dp2px(5), color, 0, 0));
            else {
                int m20dp = ColorUtil.dp2px(20);
                dividerBeans.add(new DividerBean(ColorUtil.dp2px(1), color, m20dp, m20dp));
            }
        }
        return dividerBeans;
    }

    /**
     * Click times of the last three taps on the title area, oldest first.
     */
    long[] mHits = new long[3];

    /**
     * Toggles Globals.DEBUG after three taps within 500 ms: taps at 1000, 1200 and 1400 leave
     * mHits[0] = 1000, which is at least 1400 - 500 = 900. The array is then cleared, so the next
     * toggle needs three fresh taps.
     */
    private void doMultiClickTask() {
        // 每次点击时，数组向前移动一位
        System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
        // 为数组最后一位赋值
        mHits[mHits.length - 1] = SystemClock.uptimeMillis();
        if (mHits[0] >= (SystemClock.uptimeMillis() - 500)) {
            Globals.DEBUG = !Globals.DEBUG;
            ToastUtil.showToast(context, "调试模式：" + (Globals.DEBUG ? "已打开" : "已关闭"));
            mHits = null;
            mHits = new long[3];
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.topbar_otp_back:
                dismiss();
                break;
            case R.id.topbar_otp_set_root:
                doMultiClickTask();
                break;
            case R.id.topbar_otp_aync:
                MyDateUtils.SyncBeijingTime(activity, true);
                break;
            case R.id.iv_save_trace_id:
                LogUtil.TraceDevID = traceId.getText().toString().trim();
                ToastUtil.showToast(context, "跟踪设备设置为：" + LogUtil.TraceDevID);
                break;
            case R.id.iv_go_test_page:
                context.startActivity(new Intent(context, TestActivity.class));
                break;
            case R.id.iv_data_convert:
                String inputD = dateInput.getText().toString().trim();
                String localD = TimezoneHelper.getZoneTimeFromGMT(inputD);
                ToastUtil.showLongToast(context, inputD + "\n=======>" + localD);
                break;
            case R.id.iv_tz_convert:
                String inputE = minInput.getText().toString().trim();
                // Integer.valueOf throws NumberFormatException for empty or non-numeric text,
                // which is caught here and reported with a toast.
                try {
                    String localE = TimezoneHelper.getLocTimeZone(Integer.valueOf(inputE), tzFlag);
                    ToastUtil.showLongToast(context, inputE + "\n" + localE);
                } catch (NumberFormatException e) {
                    ToastUtil.showToast(context, "输入格式错误");
                }
                break;
            case R.id.iv_tz_time_convert:
                String inputF = tzInput.getText().toString().trim();
                String inputG = tzminInput.getText().toString().trim();
                try {
                    // tzState picks a formatted date string when true and the phone clock's offset
                    // from standard time when false.
                    if (tzState) {
                        String localF = TimezoneHelper.getFormatedDateString(Integer.valueOf(inputF), Integer.valueOf(inputG));
                        ToastUtil.showLongToast(context, localF);
                    } else {
                        long interval = TimezoneHelper.getBaseTimeOffset(Integer.valueOf(inputF), Integer.valueOf(inputG));
                        ToastUtil.showLongToast(context, "手机时间与标准时间的误差： " + interval);
                    }
                } catch (NumberFormatException e) {
                    ToastUtil.showToast(context, "输入格式错误");
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (button.getId()) {
            case R.id.debug_main_switch:
                // The stored flag is flipped instead of reading isChecked; setChecked with the
                // same state does not notify again, so each tap flips the flag exactly once.
                LogUtil.DEBUG = !LogUtil.DEBUG;
                mainSwitch.setChecked(LogUtil.DEBUG);
                ToastUtil.showToast(context, "调试日志已:" + (LogUtil.DEBUG ? "开启" : "关闭"));
                break;
            case R.id.cb_tz_flag:
                tzFlag = !tzFlag;
                cb_TzFlag.setChecked(tzFlag);
                break;
            case R.id.cb_tz_state:

                tzState = !tzState;
                cb_TzState.setChecked(tzState);
                // Only the label changes here; which result the time-zone convert button shows is
                // read from tzState at click time.
                tx_TzState.setText(tzState ? "标准时间" : "时间误差");
                break;

        }
    }
}
