/*
 * Builds the add-device picker: a list of five main categories, and grids of device kinds that
 * change with the chosen category. mMainTypeIndex is the shared state: the category click handler
 * updates it, and getWifiDevList and getRFDevList switch on it to rebuild the grids. A Wi-Fi kind
 * opens WifiConfigActivity with the category and its grid position. An RF kind records a type
 * string and hands its id to the hosting AddDeviceActivity_New.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.AddDeviceActivity_New;
import am.doit.dohome.pro.Activity.WifiConfigActivity;
import am.doit.dohome.pro.Adapter.BaseViewHolder;
import am.doit.dohome.pro.Adapter.MyBaseAdapter;
import am.doit.dohome.pro.Bean.BaseItemBean;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.MySpUtil;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SelectDeviceFragment_New extends Fragment {
    /**
     * Host activity, cast once in onActivityCreated and null before that call. It serves as the
     * context for builders and adapters and as the target of goToWaitConfig.
     */
    private AddDeviceActivity_New parent;
    private View rootView;
    /**
     * Holds the RF grid, which is shown only while the lighting category (index 0) is selected.
     */
    private LinearLayout mSubTypeRfLayout;
    /**
     * Index of the selected category. Its start value 0 matches the lighting entry that
     * initMainTypeList marks selected, so the first grids shown are the lighting ones.
     */
    private int mMainTypeIndex = 0;
    /**
     * Kept as fields so that the category click handler can swap the grids' contents.
     */
    private MyBaseAdapter<BaseItemBean> mWifiAdapter;
    private MyBaseAdapter<BaseItemBean> mRFAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_select_dev_view_new, null);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        parent = (AddDeviceActivity_New) getActivity();
        mSubTypeRfLayout = rootView.findViewById(R.id.sub_type_rf_layout);

        // Each init reads mMainTypeIndex, still 0 here, to fill its grid with the lighting kinds.
        initWifiDevList();
        initRfDevList();
        initMainTypeList();
    }

    /**
     * Category positions 0 to 4 (lighting, electrical, fan, robot, camera) are the values that
     * both getters switch on. Inserting or reordering an entry here changes which kinds every
     * later category shows.
     */
    private void initMainTypeList() {
        RecyclerView list = rootView.findViewById(R.id.rv_device_main_type_list);
        list.setLayoutManager(new LinearLayoutManager(parent));
        List<BaseItemBean> mTypeList = new ArrayList<>();
        mTypeList.add(BaseItemBean.builder(parent)
                .setKey(getString(R.string.lighting))
                .setLogo(R.drawable.type_light)
                .setSelected(true).build());
        mTypeList.add(BaseItemBean.builder(parent)
                .setKey(getString(R.string.electrical))
                .setLogo(R.drawable.type_receptacle)
                .setSelected(false).build());
        mTypeList.add(BaseItemBean.builder(parent)
                .setKey(R.string.dev_type_name_fan)
                .setLogo(R.drawable.type_fan)
                .setSelected(false).build());
        mTypeList.add(BaseItemBean.builder(parent)
                .setKey(R.string.dev_type_name_robot)
                .setLogo(R.drawable.type_robot)
                .setSelected(false).build());
        mTypeList.add(BaseItemBean.builder(parent)
                .setKey(R.string.dev_type_name_camera)
                .setLogo(R.drawable.type_camera)
                .setSelected(false).build());
        // Selection is tracked on the beans themselves through their Selected flag, and
        // mMainTypeIndex points at the one that is currently true.
        MyBaseAdapter<BaseItemBean> adapter = new MyBaseAdapter<BaseItemBean>(R.layout.item_main_type, parent, mTypeList, false) {

            @Override
            public void bindViewHolder(BaseViewHolder holder, final BaseItemBean itemBean, final int pos) {
                // The selected row gets a white background and a visible indicator; every other
                // row gets a light gray background and a hidden indicator.
                holder.setTextView(R.id.main_type_name, itemBean.Key);
                holder.setViewSelected(R.id.main_type_name, itemBean.Selected);
                holder.setVisibility(R.id.main_type_indicator, itemBean.Selected ? View.VISIBLE : View.INVISIBLE);
                holder.setViewBackgroundColor(R.id.item_main_type_root,
                        mContext.getResources().getColor(itemBean.Selected ? R.color.White : R.color.myGrayLight));
                // Order matters in this handler. The old row is cleared through mMainTypeIndex
                // before that field is overwritten, and it is overwritten before the grids are
                // rebuilt because both getters read it.
                holder.setClickListener(R.id.item_main_type_root, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // update UI info
                        getDatas().get(mMainTypeIndex).Selected = false;
                        itemBean.Selected = true;
                        // Rebinds every row, so both the cleared row and the newly selected row
                        // redraw.
                        notifyDataSetChanged();

                        // update dev sub type data
                        mMainTypeIndex = pos;
                        mWifiAdapter.refreshDatas(getWifiDevList());
                        // Tapping electrical (position 1) fills the Wi-Fi grid with plug, one-way
                        // and two-way switch and hides the RF section. The RF adapter keeps its
                        // old lighting items, which are not visible while the section is hidden.
                        mSubTypeRfLayout.setVisibility(pos != 0 ? View.GONE : View.VISIBLE);
                        if (pos == 0) mRFAdapter.refreshDatas(getRFDevList());
                    }
                });
            }
        };
        list.setAdapter(adapter);
    }

    /**
     * Only lighting has RF kinds, and their ids 101 to 103 are what handleRfSelected switches on.
     * Any other category returns an empty list.
     */
    private List<BaseItemBean> getRFDevList() {
        List<BaseItemBean> datas = new ArrayList<>();
        datas.clear();
        switch (mMainTypeIndex) {
            case 0:
                datas.add(BaseItemBean.builder(parent)
                        .setId(101)
                        .setKey(R.string.dev_name_color_bulb)
                        .setValue(R.string.type_rf)
                        .setLogo(R.drawable.ui4_light_color)
                        .build());
                datas.add(BaseItemBean.builder(parent)
                        .setId(102)
                        .setKey(R.string.dev_name_two_color_bulb)
                        .setValue(R.string.type_rf)
                        .setLogo(R.drawable.ui4_light_wy)
                        .build());
                datas.add(BaseItemBean.builder(parent)
                        .setId(103)
                        .setKey(R.string.dev_name_strip)
                        .setValue(R.string.type_rf)
                        .setLogo(R.drawable.ui4_strip)
                        .build());
                break;
            default:
                break;
        }
        return datas;
    }

    /**
     * Every Wi-Fi item has id 0, so a Wi-Fi kind is identified only by its position in this list
     * together with mMainTypeIndex. Reordering entries changes what handleWifiSelected reports,
     * and a category without a case gives an empty grid.
     */
    private List<BaseItemBean> getWifiDevList() {
        List<BaseItemBean> datas = new ArrayList<>();
        datas.clear();
        switch (mMainTypeIndex) {
            case 0:
                datas.add(BaseItemBean.builder(parent)
                        .setId(0)
                        .setKey(R.string.dev_name_color_bulb)
                        .setValue(R.string.type_wifi)
                        .setLogo(R.drawable.ui4_light_color)
                        .build());
                datas.add(BaseItemBean.builder(parent)
                        .setId(0)
                        .setKey(R.string.dev_name_two_color_bulb)
                        .setValue(R.string.type_wifi)
                        .setLogo(R.drawable.ui4_light_wy)
                        .build());
                datas.add(BaseItemBean.builder(parent)
                        .setId(0)
                        .setKey(R.string.dev_name_strip)
                        .setValue(R.string.type_wifi)
                        .setLogo(R.drawable.ui4_strip_color)
                        .build());
                datas.add(BaseItemBean.builder(parent)
                        .setId(0)
                        .setKey(R.string.dev_name_tank)
                        .setValue(R.string.type_wifi)
                        .setLogo(R.drawable.ui4_trank)
                        .build());
                break;
            case 1:
                datas.add(BaseItemBean.builder(parent)
                        .setId(0)
                        .setKey(R.string.plug)
                        .setValue(R.string.type_wifi)
                        .setLogo(R.drawable.ui4_plug)
                        .build());
                datas.add(BaseItemBean.builder(parent)
                        .setId(0)
                        .setKey(R.string.one_way_switch)
                        .setValue(R.string.type_wifi)
                        .setLogo(R.drawable.ui4_switch_one)
                        .build());
                datas.add(BaseItemBean.builder(parent)
                        .setId(0)
                        .setKey(R.string.two_way_switch)
                        .setValue(R.string.type_wifi)
                        .setLogo(R.drawable.ui4_switch_two)
                        .build());
                break;
            case 2:
                datas.add(BaseItemBean.builder(parent)
                        .setId(0)
                        .setKey(R.string.warmer)
                        .setValue(R.string.type_wifi)
                        .setLogo(R.drawable.ic_wind)
                        .build());
                datas.add(BaseItemBean.builder(parent)
                        .setId(0)
                        .setKey(R.string.fan)
                        .setValue(R.string.type_wifi)
                        .setLogo(R.drawable.ic_fan)
                        .build());
                break;
            case 3:
                datas.add(BaseItemBean.builder(parent)
                        .setId(0)
                        .setKey(R.string.telecar_robot)
                        .setValue(R.string.type_wifi)
                        .setLogo(R.drawable.ic_robot_car2)
                        .build());
                datas.add(BaseItemBean.builder(parent)
                        .setId(0)
                        .setKey(R.string.telecar_robot2)
                        .setValue(R.string.type_wifi)
                        .setLogo(R.drawable.ic_robot_car2)
                        .build());
                break;
            case 4:
                datas.add(BaseItemBean.builder(parent)
                        .setId(0)
                        .setKey(R.string.mini_camera)
                        .setValue(R.string.type_wifi)
                        .setLogo(R.drawable.ic_camera1)
                        .build());
                datas.add(BaseItemBean.builder(parent)
                        .setId(0)
                        .setKey(R.string.security_camera)
                        .setValue(R.string.type_wifi)
                        .setLogo(R.drawable.ic_camera2)
                        .build());
                break;
            case 5:
                datas.add(BaseItemBean.builder(parent)
                        .setId(0)
                        .setKey(R.string.coming_soon)
                        .setValue(R.string.type_wifi)
                        .setLogo(R.drawable.coming_soon)
                        .build());
                break;
            default:
                break;
        }
        return datas;
    }

    private void initWifiDevList() {
        RecyclerView list = rootView.findViewById(R.id.rv_type_wifi_dev_list);
        // Three kinds per row.
        list.setLayoutManager(new GridLayoutManager(parent, 3));
        // Created with no items; refreshDatas fills it after the adapter is attached.
        mWifiAdapter = new MyBaseAdapter<BaseItemBean>(R.layout.item_sub_type, parent, null, false) {

            @Override
            public void bindViewHolder(BaseViewHolder holder, BaseItemBean bean, final int pos) {
                holder.setImageView(R.id.sub_type_Icon, bean.Logo);
                holder.setTextView(R.id.sub_type_name, bean.Key);
                holder.setTextView(R.id.sub_type_category, bean.Value);
                holder.setClickListener(R.id.item_sub_type_root, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleWifiSelected(pos);
                    }
                });
            }
        };
        list.setAdapter(mWifiAdapter);
        mWifiAdapter.refreshDatas(getWifiDevList());
    }

    private void initRfDevList() {
        RecyclerView list = rootView.findViewById(R.id.rv_type_rf_dev_list);
        list.setLayoutManager(new GridLayoutManager(parent, 3));
        mRFAdapter = new MyBaseAdapter<BaseItemBean>(R.layout.item_sub_type, parent, null, false) {

            @Override
            public void bindViewHolder(BaseViewHolder holder, final BaseItemBean itemBean, final int pos) {
                holder.setImageView(R.id.sub_type_Icon, itemBean.Logo);
                holder.setTextView(R.id.sub_type_name, itemBean.Key);
                holder.setTextView(R.id.sub_type_category, itemBean.Value);
                holder.setClickListener(R.id.item_sub_type_root, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The RF route uses the item's id rather than its position. The Id field
                        // is cast to Integer and unboxed, so the strip gives 103.
                        handleRfSelected((Integer) itemBean.Id, pos);
                    }
                });
            }
        };
        list.setAdapter(mRFAdapter);
        mRFAdapter.refreshDatas(getRFDevList());
    }


    /**
     * Both indexes travel as strings inside a nested bundle stored under the extra "bundle".
     * Choosing the two-way switch under electrical sends mainType "1" and subType "2".
     */
    public void handleWifiSelected(int pos) {
        Intent intent = new Intent();
        intent.setClass(parent, WifiConfigActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("mainType", String.valueOf(mMainTypeIndex));
        bundle.putString("subType", String.valueOf(pos));
        intent.putExtra("bundle", bundle);
        startActivity(intent);
    }

    /**
     * Stores the kind's type string through MySpUtil under "Otp" with key "Key_otp_type", then
     * starts waiting for configuration with the id.
     */
    public void handleRfSelected(int id, int pos) {
        switch (id) {
            case 101:
                MySpUtil.putString(parent, "Otp", "Key_otp_type", "_DT-OTP-WYRGB");
                break;
            case 102:
                MySpUtil.putString(parent, "Otp", "Key_otp_type", "_DT-OTP-WY");
                break;
            case 103:
                MySpUtil.putString(parent, "Otp", "Key_otp_type", "_DT-OTP-STRIP");
                break;
            // An unknown id leaves any previously stored type string in place and still goes on to
            // goToWaitConfig.
            default:
                break;
        }
        parent.goToWaitConfig(id);
    }
}
