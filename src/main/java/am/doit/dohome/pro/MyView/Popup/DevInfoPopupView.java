/*
 * Shows a full-screen popup that lists read-only facts about one device as label/value rows.
 * setDevice must be called before the popup is created. onCreate first runs initTopbar, which
 * reads the device name for the title, and then initRecyclerView, which builds the rows from the
 * same device. Each row is a two-string array, label first and value second, bound by an inline
 * adapter. Long-pressing some rows passes the value to onClickCopy, which puts it on the clipboard
 * and shows a toast.
 */
package am.doit.dohome.pro.MyView.Popup;

import am.doit.dohome.pro.Adapter.BaseViewHolder;
import am.doit.dohome.pro.Adapter.MyBaseAdapter;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.Fan;
import am.doit.dohome.pro.Device.Light;
import am.doit.dohome.pro.Device.OTPLight;
import am.doit.dohome.pro.Device.Plug;
import am.doit.dohome.pro.Device.Robot;
import am.doit.dohome.pro.MyView.RecyclerView.MyBaseDecoration;
import am.doit.dohome.pro.MyView.RecyclerView.MySimpleDividerLookup;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.ColorUtil;
import am.doit.dohome.pro.Utilities.TimezoneHelper;
import am.doit.dohome.pro.Utilities.ToastUtil;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lxj.xpopup.impl.FullScreenPopupView;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class DevInfoPopupView extends FullScreenPopupView {

    /**
     * Read by both init methods; initRecyclerView adds no rows when it is null, but initTopbar
     * dereferences it directly.
     */
    private BaseDevice mDevice;

    public void setDevice(BaseDevice device) {
        mDevice = device;
    }

    private Context mContext;

    /**
     * Fetched on the first copy and reused after that.
     */
    private ClipboardManager mClipboardManager = null;

    public DevInfoPopupView(@NonNull Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // The top bar is set up before the list; true selects black text and the black back icon
        // for a light background.
        initTopbar(true);
        initRecyclerView();
    }

    public void initTopbar(boolean iswhiteTheme) {
        View topbar = findViewById(R.id.topbar_root);
        // A color value of 0 is fully transparent, so the popup's own background shows through the
        // bar.
        topbar.setBackgroundColor(0);

        //设置标题
        TextView title = findViewById(R.id.topbar_title);
        title.setTextColor(iswhiteTheme ? Color.BLACK : Color.WHITE);
        title.setText(mDevice.getDevice_name());

        //返回按钮
        ImageView ivLeft = findViewById(R.id.topbar_left);
        ivLeft.setImageResource(iswhiteTheme ? R.drawable.topbar_back_black : R.drawable.topbar_back_white);
        ivLeft.setOnClickListener(v -> {
            //关闭界面
            dismiss();
        });

        // 右侧为空，占位
        final View ivRight = findViewById(R.id.topbar_right);
        // INVISIBLE keeps the view's space, unlike GONE, so the bar's layout stays balanced.
        ivRight.setVisibility(INVISIBLE);
    }

    private void initRecyclerView() {
        RecyclerView recycler = findViewById(R.id.dev_info_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        recycler.setLayoutManager(layoutManager);
        ArrayList<String[]> datas = new ArrayList<>();
        if (mDevice != null) {
            String deviceId = mDevice.getDevice_id();

            // Ids containing one of these markers are Bluetooth lights. They always show as local
            // and skip the MAC, timezone and version rows, so they get four rows instead of seven.
            boolean is_BLE_Light = false;
            if (deviceId.contains("_DT-OTP-WY") || deviceId.contains("_DT-OTP-WYRGB") || deviceId.contains("_DT-OTP-STRIP")) {
                is_BLE_Light = true;
            }
            datas.add(new String[]{mContext.getString(R.string.device_type), getdevType()});
            if (is_BLE_Light) {
                datas.add(new String[]{mContext.getString(R.string.device_network), mContext.getString(R.string.local_device)});
            } else {
                datas.add(new String[]{mContext.getString(R.string.device_network), mContext.getString(mDevice.getLocal() ? R.string.local_device : R.string.remote_device)});
            }
            datas.add(new String[]{mContext.getString(R.string.device_id), mDevice.getDevice_id()});
            if (!is_BLE_Light) {
                String mac = mDevice.getDevice_id();
                // The MAC is the id up to its first underscore, so the id needs at least one; for
                // example "A1B2C3_X" gives "A1B2C3".
                datas.add(new String[]{mContext.getString(R.string.device_mac), mac.substring(0, mac.indexOf("_"))});

                int timezone = mDevice.getTimezone();
                // A timezone of -1 means none has been reported, so an "unknown" label replaces
                // the formatted offset.
                if (timezone == -1) {
                    datas.add(new String[]{mContext.getString(R.string.tab_timezone), mContext.getString(R.string.unknown)});
                } else {
                    // The helper combines the hour offset and the minute part into one GMT label.
                    String timezoneStr = TimezoneHelper.getGMTStr(timezone, mDevice.getTimezoneMinute());
                    datas.add(new String[]{mContext.getString(R.string.tab_timezone), timezoneStr});

                }
                datas.add(new String[]{mContext.getString(R.string.device_version), mDevice.getDevVersion()});
            }
            // The manufacturer row is added for every device, so it is always the last row.
            datas.add(new String[]{mContext.getString(R.string.manufacturer), "DoHome"});
        }

        recycler.setAdapter(new MyBaseAdapter<String[]>(R.layout.item_key_value, mContext, datas, false) {
            @Override
            public void bindViewHolder(BaseViewHolder myViewHolder, String[] item, int pos) {
                myViewHolder.setTextView(R.id.item_key, item[0]);
                myViewHolder.setTextView(R.id.item_value, item[1]);
                myViewHolder.setLongClickListener(R.id.item_key_value, v -> {
                    // Only row 0 and the second-to-last row copy on long press. With seven rows
                    // those are the type (0) and the version (5). With four rows (Bluetooth light)
                    // they are the type (0) and the id (2). Returning false lets other rows pass
                    // the long press on.
                    if (pos == 0 || pos == mDatas.size() - 2) {
                        onClickCopy(item[1]);
                        return true;
                    } else {
                        return false;
                    }
                });
            }
        });

        MyBaseDecoration myDecoration = new MyBaseDecoration();
        int paddingdp5 = ColorUtil.dp2px(5);
        // Draws thin gray dividers between rows, inset on both sides by 5 dp converted to pixels.
        MySimpleDividerLookup dividerLookup = new MySimpleDividerLookup(1, getResources().getColor(R.color.plugBgGray), paddingdp5, paddingdp5);
        myDecoration.setDividerLookup(dividerLookup);

        recycler.addItemDecoration(myDecoration);
    }

    @NotNull
    private String getdevType() {
        // The checks run in order and the first matching class wins; any other type gets the
        // unknown label.
        if (mDevice instanceof Light) {
            return mContext.getString(R.string.dev_type_name_light);
        } else if (mDevice instanceof Plug) {
            return mContext.getString(R.string.dev_type_name_plug);
        } else if (mDevice instanceof Fan) {
            return mContext.getString(R.string.dev_type_name_fan);
        } else if (mDevice instanceof Robot) {
            return mContext.getString(R.string.dev_type_name_robot);
        } else if (mDevice instanceof OTPLight) {
            return mContext.getString(R.string.dev_type_name_bt_light);
        } else {
            return mContext.getString(R.string.unknown);
        }
    }

    public void onClickCopy(String copyText) {
        if (mClipboardManager == null) {
            mClipboardManager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        }
        // getSystemService can return null; in that case nothing is copied and no toast appears.
        if (mClipboardManager == null) {
            return;
        }
        mClipboardManager.setText(copyText);
        // The toast shows the copied text followed by a fixed suffix.
        ToastUtil.showToast(mContext, copyText + " \u5df2\u590d\u5236");
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.popup_dev_base_info;
    }
}
