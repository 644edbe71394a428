/*
 * Shows the add-device picker: three tabs (Wi-Fi, Bluetooth, others), a vertical list of main
 * device types and a two-column grid of sub-types for the selected main type. A tab change or a
 * main-type tap rebuilds the two list fields in place and notifies the adapters, which were built
 * over those same list objects. Each DevBean id is a string made from the tab index, the main-type
 * index and a sub digit. Choosing a sub-type either opens WifiConfigActivity with the main and sub
 * indices, or, on the Bluetooth tab, stores a type string in preferences and sends the host
 * AddDeviceActivity to its waiting screen.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.AddDeviceActivity;
import am.doit.dohome.pro.Activity.WifiConfigActivity;
import am.doit.dohome.pro.Adapter.MainTypeDevAdapter;
import am.doit.dohome.pro.Adapter.SubTypeDevAdapter;
import am.doit.dohome.pro.Bean.DevBean;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.ColorUtil;
import am.doit.dohome.pro.Utilities.MySpUtil;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

/**
 * Acts as the listener for both adapters: MainTypeDevAdapter reports a main-type position and
 * SubTypeDevAdapter reports a sub-type position.
 */
public class AddDeviceFragment extends Fragment implements MainTypeDevAdapter.Listener,SubTypeDevAdapter.Listener {
    private Context mContent;
    private View rootView;
    private TabLayout mTabLayout;

    private MainTypeDevAdapter mMainTypeAdapter;
    private SubTypeDevAdapter mSubTypeAdapter;
    /**
     * Both lists are handed to the adapters once in initView, so they must be cleared and refilled
     * rather than replaced, or the adapters would keep showing the old lists.
     */
    private ArrayList<DevBean> mMainTypeDevices = new ArrayList<>();
    private ArrayList<DevBean> mSubTypeDevices = new ArrayList<>();


    /**
     * mMainTypeIndex is the selected main-type position in the current tab, the two "last" fields
     * remember it for the Wi-Fi and Bluetooth tabs, and mCategoryIndex is the current tab, from 0
     * to 2.
     */
    private int mMainTypeIndex = 0;
    private int mlastWifiIndex = 0;
    private int mlastRFIndex = 0;
    private int mCategoryIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_add_device,null);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
    }

    private void initView()
    {
        mContent = getActivity();
        //添加Tab分类
        mTabLayout = rootView.findViewById(R.id.tablayout_add_dev);
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        mTabLayout.setSelectedTabIndicatorHeight(ColorUtil.dp2px(5));
        mTabLayout.setTabTextColors(ContextCompat.getColor(mContent, R.color.myGrayDark),
                ContextCompat.getColor(mContent, R.color.Black));
        mTabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(mContent, R.color.myNaviColor));
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int SelIndex = tab.getPosition();
                // Selecting the tab that is already current does nothing, so the lists are not
                // rebuilt needlessly.
                if(SelIndex == mCategoryIndex)
                    return;

                // Saves the current main type index for the tab being left and restores the one
                // saved for the tab being entered; tab 2 neither saves nor restores an index.
                if(mCategoryIndex == 0)
                {
                    // Example: on Wi-Fi with main index 3, tapping Bluetooth stores 3 in
                    // mlastWifiIndex and sets mMainTypeIndex to mlastRFIndex (0 at first); going
                    // back to Wi-Fi restores 3.
                    mlastWifiIndex = mMainTypeIndex;
                }
                else if(mCategoryIndex == 1)
                {
                    mlastRFIndex = mMainTypeIndex;
                }
                if(SelIndex == 0)
                {
                    mMainTypeIndex = mlastWifiIndex;
                }
                else if(SelIndex == 1)
                {
                    mMainTypeIndex = mlastRFIndex;
                }

                mCategoryIndex = SelIndex;
                //更新数据
                RefreshData();
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // The listener is installed before the tabs are added, so any onTabSelected fired for
        // position 0 here returns early, because mCategoryIndex is already 0; the RefreshData call
        // at the end of initView fills the lists.
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.dev_type_wifi),true);
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.dev_type_bt));
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.dev_type_others));

        //添加分类设备
        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_add_main_dev);
        // The main types form a vertical list, while the sub-types below use a two-column grid.
        recyclerView.setLayoutManager(new LinearLayoutManager(mContent));
        mMainTypeAdapter = new MainTypeDevAdapter(mContent,R.layout.item_add_main_type_dev,mMainTypeDevices,this);
        recyclerView.setAdapter(mMainTypeAdapter);

        //添加子类型列表
        RecyclerView recyclersub = rootView.findViewById(R.id.recycler_add_sub_dev);
        recyclersub.setLayoutManager(new GridLayoutManager(mContent,2));
        mSubTypeAdapter = new SubTypeDevAdapter(mContent,R.layout.item_sub_type_dev,mSubTypeDevices,this);
        recyclersub.setAdapter(mSubTypeAdapter);

        RefreshData();
    }


    /**
     * Rebuilds the main-type list for the current tab, pushes the selected index to its adapter,
     * then rebuilds the sub-type grid, so the grid always matches mCategoryIndex and
     * mMainTypeIndex.
     */
    private void RefreshData()
    {
        mMainTypeDevices.clear();
        // With no TabLayout yet, both the Wi-Fi and Bluetooth types are listed together.
        if(mTabLayout == null)
        {
            getWifiDevices();
            getBluetoothDevices();
        }
        else
        {
            switch (mCategoryIndex)
            {
                case 0://wifi
                    getWifiDevices();
                    break;
                case 1://bt
                    getBluetoothDevices();
                    break;
                // Tab 2 ("others") leaves the main list empty, and RefreshSubDatas adds nothing
                // for it either.
                default:
                    break;
            }
        }

        if(mMainTypeAdapter != null)
        {
            mMainTypeAdapter.setSelIndex(mMainTypeIndex);
            mMainTypeAdapter.notifyDataSetChanged();
        }

        RefreshSubDatas();
    }

    private void getBluetoothDevices()
    {
        // The id is the tab index followed by "00", so on the Bluetooth tab this gives "100".
        mMainTypeDevices.add(new DevBean(mCategoryIndex+"00",getString(R.string.dev_type_name_bt_light), R.drawable.type_light));
    }

    private void getWifiDevices()
    {
        // Ids here are the tab digit, the list position and "0": on tab 0 they run "000", "010",
        // "020", "030", "040", in the same order as the main-type positions handled by
        // RefreshSubDatas.
        mMainTypeDevices.add(new DevBean(mCategoryIndex+"00",getString(R.string.dev_type_name_light), R.drawable.type_light));
        mMainTypeDevices.add(new DevBean(mCategoryIndex+"10",getString(R.string.dev_type_name_plug), R.drawable.type_receptacle));
        mMainTypeDevices.add(new DevBean(mCategoryIndex+"20",getString(R.string.dev_type_name_fan), R.drawable.type_fan));
        mMainTypeDevices.add(new DevBean(mCategoryIndex+"30",getString(R.string.dev_type_name_robot), R.drawable.type_robot));
        mMainTypeDevices.add(new DevBean(mCategoryIndex+"40",getString(R.string.dev_type_name_camera), R.drawable.type_camera));
    }

    /**
     * Called by MainTypeDevAdapter with the tapped position in mMainTypeDevices; only the sub-type
     * grid is rebuilt, while the main list stays as it is.
     */
    public void OnMainTypeSelected(int index)
    {
        mMainTypeIndex = index;
        //更新子类型
        RefreshSubDatas();
    }

    private void RefreshSubDatas()
    {
        // Skips the refresh until initView has created the grid adapter; without this,
        // notifyDataSetChanged would hit a null adapter.
        if(mSubTypeAdapter == null)
            return;

        mSubTypeDevices.clear();
        // Ids are built by joining decimal strings: for the Wi-Fi fan type, "0" + "2" gives "02",
        // so its sub-types get ids "021" and "022".
        String baseSubId = String.valueOf(mCategoryIndex)+String.valueOf(mMainTypeIndex);

        // Any tab and main-index pair not matched below leaves the grid empty; tab 2 always does.
        switch (mCategoryIndex)
        {
            case 0://wifi
                switch (mMainTypeIndex)
                {
                    case 0://light
                        //添加子类型
                        mSubTypeDevices.add(new DevBean(baseSubId+"1",getString(R.string.dev_name_two_color_bulb),
                                R.drawable.ic_two_color_bulb));
                        //添加子类型
                        mSubTypeDevices.add(new DevBean(baseSubId+"2",getString(R.string.dev_name_color_bulb), R.drawable.ic_two_color_bulb));
                        mSubTypeDevices.add(new DevBean(baseSubId+"3",getString(R.string.dev_name_strip), R.drawable.ic_strip));
                        mSubTypeDevices.add(new DevBean(baseSubId+"4",getString(R.string.dev_name_tank), R.drawable.sub_dev_tank));
                        break;
                    case 1:
                        mSubTypeDevices.add(new DevBean(baseSubId+"1",getString(R.string.plug), R.drawable.ic_plug));
                        mSubTypeDevices.add(new DevBean(baseSubId+"2",getString(R.string.onoff), R.drawable.ic_switch));
                        break;
                    case 2://风扇
                        mSubTypeDevices.add(new DevBean(baseSubId+"1",getString(R.string.warmer), R.drawable.ic_wind));
                        mSubTypeDevices.add(new DevBean(baseSubId+"2",getString(R.string.fan), R.drawable.ic_fan));
                        break;
                    case 3:
                        mSubTypeDevices.add(new DevBean(baseSubId+"1",getString(R.string.telecar_robot), R.drawable.ic_robot_car2));
                        mSubTypeDevices.add(new DevBean(baseSubId+"2",getString(R.string.telecar_robot2), R.drawable.ic_robot_car2));
                        break;
                    case 4://摄像头
                        mSubTypeDevices.add(new DevBean(baseSubId+"1",getString(R.string.mini_camera),R.drawable.ic_camera1));
                        mSubTypeDevices.add(new DevBean(baseSubId+"2",getString(R.string.security_camera),R.drawable.ic_camera2));
                        break;
                }
                break;
            case 1://bt
                switch (mMainTypeIndex)
                {
                    case 0:
                        mSubTypeDevices.add(new DevBean(baseSubId+"1",getString(R.string.otp_ble_temp_light), R.drawable.ic_two_color_bulb));
                        mSubTypeDevices.add(new DevBean(baseSubId+"2",getString(R.string.otp_ble_color_light), R.drawable.ic_two_color_bulb));
                        break;
                    case 1:
                        mSubTypeDevices.add(new DevBean(baseSubId+"1",getString(R.string.coming_soon), R.drawable.coming_soon));
                        break;
                }
                break;
        }

        mSubTypeAdapter.notifyDataSetChanged();

    }

    /**
     * index is the 0-based grid position, not the 1-based digit at the end of the sub-type id; for
     * example, tapping the second Wi-Fi fan cell sends mainType "2" and subType "1".
     */
    public void OnSubDeviceTypeSelected(int index)
    {
        // Reads the tab from the TabLayout itself; tab 2 matches neither branch, so a tap there
        // does nothing.
        int tabIndex = mTabLayout.getSelectedTabPosition();
        if(tabIndex == 0)
        {
            //进入Wifi的设备配置
            Intent goIntent = new Intent();
            goIntent.setClass(mContent, WifiConfigActivity.class);
            Bundle mData = new Bundle();
            mData.putString("mainType",String.valueOf(mMainTypeIndex));
            mData.putString("subType",String.valueOf(index));
            goIntent.putExtra("bundle",mData);
            startActivity(goIntent);
        }
        else if(tabIndex == 1)
        {
            // Position 0 stores the colour-temperature light type and position 1 the colour light
            // type, in preference file "Otp" under "Key_otp_type"; any other position keeps the
            // stored value. The call that follows casts the host to AddDeviceActivity, so this
            // fragment must live in that activity.
            switch (index)
            {
                case 0:
                    MySpUtil.putString(mContent,"Otp","Key_otp_type","_DT-OTP-WY");
                    break;
                case 1:
                    MySpUtil.putString(mContent,"Otp","Key_otp_type","_DT-OTP-WYRGB");
                    break;
            }
            ((AddDeviceActivity)getActivity()).goToWaitConfig();
        }
    }
}
