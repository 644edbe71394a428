/*
 * Lists the user's saved custom lights and flow combos from per-user preferences, sends the chosen
 * one to the device of the host device-control activity as a JSON command line, and starts a
 * preview loop. The add button opens the editor activities for a new entry (index -1), and an
 * existing entry's edit action opens them with its position. OnSaveMyLight receives the edited
 * light, replaces or appends it, and persists the whole list. A tap on an item also stores a state
 * label for the device and raises a real-time event, but only when the light type differs from the
 * last one synced. A self-reposting Handler runnable advances a tick counter that updateMyLight
 * uses to step through the light's colours.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.CustomLightActivity;
import am.doit.dohome.pro.Activity.FlowGroupActivity;
import am.doit.dohome.pro.Activity.Ui4_DeviceControlActivity;
import am.doit.dohome.pro.Adapter.MyLightAdapter;
import am.doit.dohome.pro.Adapter.MyLinearLayoutManager;
import am.doit.dohome.pro.Bean.MyLight;
import am.doit.dohome.pro.Bean.UserColorBean;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Event.BulbEvent;
import am.doit.dohome.pro.Interface.myLightAddLishener;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.Storage;
import am.doit.dohome.pro.Utilities.ToastUtil;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnSelectListener;

import java.util.ArrayList;
import java.util.List;

public class MyLightFragment extends Fragment implements View.OnClickListener, MyLightAdapter.Listener, myLightAddLishener {
    private View rootView;
    private Ui4_DeviceControlActivity mActivity;
    private TextView tvAddCustomLight;
    private ArrayList<MyLight> myLights;
    private MyLightAdapter myLightAdapter;
    private MyLight myLight;
    /**
     * Remembers the type last passed to RealTimeSync; the visibility callbacks reset it to 0 so
     * the next item tap syncs again.
     */
    private int myLight_type = 0; // 0:无预览设置  1:自定义灯光 2:自定义组合
    /**
     * Tick counter for the preview: each tick is one run of the 250 ms runnable, and every 10
     * ticks move to the next colour.
     */
    private int myLight_flag = 0;
    /**
     * Set from the light's Speed with the same 1050 - speed * 10 formula as the freq field of the
     * cmd 8 line.
     */
    private long flow_speed = 250;

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        myLight_type = 0;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        myLight_type = 0;
    }

    public MyLightFragment() {

    }

    /**
     * Skipping a repeated type avoids rewriting the preference and raising the event on every tap
     * of the same kind of light.
     */
    private void RealTimeSync(int myLight_cur_type) {
        if (myLight_type == myLight_cur_type) return;
        myLight_type = myLight_cur_type;

        String devId = mActivity.getDevice().getDevice_id();
        // The label is stored in the "StateOn" preferences under "<deviceId>__StateTemp". Type 0
        // writes nothing but still raises the event.
        if (myLight_type == 1)
            MySpUtil.putString(mActivity, "StateOn", devId + "__StateTemp", mActivity.getString(R.string.customlight));
        else if (myLight_type == 2)
            MySpUtil.putString(mActivity, "StateOn", devId + "__StateTemp", mActivity.getString(R.string.flowgroup));

        BulbEvent.sendRealTimeEvent(devId, true);
    }

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the fragment.
     */
    private Handler handler = new Handler();
    private Runnable runnable_mylight = new Runnable() {
        @Override
        public void run() {
            updateMyLight();
            myLight_flag++;
            // Reposts itself; it is cleared and restarted by removeCallbacks in onItemClicked
            // and cleared in onDestroy.
            handler.postDelayed(this, 250);
        }
    };

    @Override
    public void onDestroy() {
        handler.removeCallbacks(runnable_mylight);
        super.onDestroy();
    }

    // Interpolates between the current and next valid color of the preview
    private void updateMyLight() {
        if (myLight == null) return;

        // Example with 4 colours and myLight_flag 23: cur_id is 2 and pre_time is 3. At flag 40
        // cur_id would be 4, which is past the end, so it wraps to 0.
        int cur_id = 0;
        int len = myLight.Colors.size();
        cur_id = myLight_flag / 10;
        if (cur_id >= len) cur_id = 0;

        // Returns if every entry has red -1, and throws on an empty Colors list.
        int tries = 0;
        while (myLight.Colors.get(cur_id).getRed() == -1) {
            if (++cur_id >= len) cur_id = 0;
            if (++tries >= len) return;
        }
        int cur_c_r = myLight.Colors.get(cur_id).getRed() * myLight.Colors.get(cur_id).getBrightness() / 100;
        int cur_c_g = myLight.Colors.get(cur_id).getGreen() * myLight.Colors.get(cur_id).getBrightness() / 100;
        int cur_c_b = myLight.Colors.get(cur_id).getBlue() * myLight.Colors.get(cur_id).getBrightness() / 100;

        // Steps to the next valid entry after the current one, wrapping at the end. This loop ends
        // because the loop above has already found an entry whose red is not -1. With a single
        // valid entry it wraps back to that same entry, so next equals cur.
        if (++cur_id >= len) cur_id = 0;
        while (myLight.Colors.get(cur_id).getRed() == -1) {
            if (++cur_id >= len) cur_id = 0;
        }
        int next_c_r = myLight.Colors.get(cur_id).getRed() * myLight.Colors.get(cur_id).getBrightness() / 100;
        int next_c_g = myLight.Colors.get(cur_id).getGreen() * myLight.Colors.get(cur_id).getBrightness() / 100;
        int next_c_b = myLight.Colors.get(cur_id).getBlue() * myLight.Colors.get(cur_id).getBrightness() / 100;

        int mOneColourTime = 10;
        int pre_time = myLight_flag % mOneColourTime;

        // A fraction pre_time/10 of the gap to the next colour. Example: cur red 100, next red
        // 200, pre_time 3 gives (200 - 100) * 3 / 10 = 30.
        int f_r = (next_c_r - cur_c_r) * pre_time / mOneColourTime;
        int f_g = (next_c_g - cur_c_g) * pre_time / mOneColourTime;
        int f_b = (next_c_b - cur_c_b) * pre_time / mOneColourTime;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so layout params from the container are not applied.
        rootView = inflater.inflate(R.layout.fragment_my_light, null);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = (Ui4_DeviceControlActivity) getActivity();

        tvAddCustomLight = (TextView) rootView.findViewById(R.id.tv_add_custom_light);
        tvAddCustomLight.setOnClickListener(this);
        RecyclerView rvCustomLight = (RecyclerView) rootView.findViewById(R.id.rv_custom_lights);

        rvCustomLight.setLayoutManager(new MyLinearLayoutManager(getActivity()));
        myLights = MySpUtil.GetMyLights(getActivity(), Storage.getUser(getActivity()));
        // Falls back to an empty list so the adapter and the later add and remove calls always
        // have a list to work on.
        if (myLights == null) myLights = new ArrayList<MyLight>();
        myLightAdapter = new MyLightAdapter(getActivity(), R.layout.item_mylight_new, myLights, this, true);
        rvCustomLight.setAdapter(myLightAdapter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_add_custom_light: {
                new XPopup.Builder(getContext())
                        .dismissOnTouchOutside(false)
                        .asBottomList("", new String[]{getString(R.string.add_custom_color), getString(R.string.add_combo_flow)},
                                new OnSelectListener() {
                                    @Override
                                    public void onSelect(int position, String text) {
                                        if (position == 0) {
                                            // Index -1 tells the editor that it is creating a new
                                            // entry, not editing a stored position. The fragment
                                            // is passed in as the listener that receives
                                            // OnSaveMyLight.
                                            CustomLightActivity.start(getActivity(), -1, MyLightFragment.this);
                                        }
                                        if (position == 1) {
                                            FlowGroupActivity.start(getActivity(), -1, MyLightFragment.this);
                                        }
                                    }
                                })
                        .show();
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void OnEdit(int position) {
        // Also sets the light that the preview loop reads, even though no command is sent here.
        myLight = myLights.get(position);
        if (myLight.Light_Type == 1) {
            CustomLightActivity.start(getActivity(), position, this);
        }
        if (myLight.Light_Type == 2) {
            FlowGroupActivity.start(getActivity(), position, this);
        }
    }

    @Override
    public void OnDelete(int position) {
        // The new list is saved before the adapter is notified, so storage and the displayed list
        // match.
        myLights.remove(position);
        MySpUtil.SaveMyLights(mActivity, myLights, Storage.getUser(mActivity));
        myLightAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClicked(int position) {
        myLight = myLights.get(position);
        BaseDevice mDevice = mActivity.getDevice();

        if (myLight.Light_Type == 1) {//自定义灯光
            ToastUtil.showToast(mActivity, R.string.start_custom_lighting);
            mDevice.sendCommand(getCustomLightCmd(myLight.Colors, myLight.Mode, myLight.Speed), 1);
            RealTimeSync(1);
            // Example: Speed 50 gives 1050 - 500 = 550; Speed 100 gives 50.
            flow_speed = 1050 - myLight.Speed * 10;
            // Only custom lights restart the preview at their first colour; flow combos keep the
            // current counter.
            myLight_flag = 0;
        } else if (myLight.Light_Type == 2) {//自定义组合
            ToastUtil.showToast(mActivity, R.string.start_streamer_lighting);
            mDevice.sendCommand(getFlowLightCmd(myLight.Colors, myLight.Repeat), 1);
            RealTimeSync(2);
        }

        // Removing first ensures that only one runnable chain is posted, however many times items
        // are tapped.
        handler.removeCallbacks(runnable_mylight);
        handler.post(runnable_mylight);
    }

    public String getCustomLightCmd(List<UserColorBean> list, int mode, int speed) {
        String sceneCmd = "{\"cmd\":8,\"colors\":[";

        UserColorBean tmpc;
        for (int i = 0; i < list.size(); i++) {
            tmpc = list.get(i);
            if (tmpc.getRed() == -1) continue;
            // Scales a 0-255 channel and a 0-100 brightness to the device's 0-5000 range. Example:
            // red 255 at brightness 100 gives 255*100*5000/25500 = 5000; at brightness 50 it gives
            // 2500. Entries with red -1 are skipped.
            sceneCmd += "{\"r\":" + tmpc.getRed() * tmpc.getBrightness() * 5000 / 25500
                    + ",\"g\":" + tmpc.getGreen() * tmpc.getBrightness() * 5000 / 25500
                    + ",\"b\":" + tmpc.getBlue() * tmpc.getBrightness() * 5000 / 25500
                    + ",\"w\":0,\"m\":0},";
        }
        // Drops the comma left after the last colour object before closing the array.
        sceneCmd = sceneCmd.substring(0, sceneCmd.length() - 1);
        sceneCmd += "],\"mode\":" + mode
                + ",\"freq\":" + (1050 - speed * 10) + "}\r\n";

        return sceneCmd;
    }

    public String getFlowLightCmd(List<UserColorBean> list, int repeat) {
        // Builds the cmd 27 JSON line with one entry per list item.
        String sceneCmd = "{\"cmd\":27,\"repeat\":" + repeat + ",\"list\":[";

        UserColorBean tmpc;
        for (int i = 0; i < list.size(); i++) {
            tmpc = list.get(i);
            sceneCmd += "{\"index\":" + tmpc.getIndex() + ",\"freq\":" + tmpc.getFreq() + ",\"loop\":" + tmpc.getLoop() + "},";
        }
        // Removes the comma that follows the last list object.
        sceneCmd = sceneCmd.substring(0, sceneCmd.length() - 1);
        sceneCmd += "]}\r\n";

        return sceneCmd;
    }

    @Override
    public void OnSaveMyLight(MyLight tmpMylight) {
        if (tmpMylight == null) return;
        int len = myLights.size();
        MyLight tmpm;
        // Only the first entry with the same Light_Id is removed, so an edited light moves to the
        // end of the list. Entries that are null or have no id are never matched. A light whose
        // own id is null matches nothing and is simply appended.
        for (int i = 0; i < len; i++) {
            tmpm = myLights.get(i);
            if (tmpm == null || tmpm.Light_Id == null) continue;
            if (tmpm.Light_Id.equals(tmpMylight.Light_Id)) {
                myLights.remove(i);
                break;
            }
        }
        myLights.add(tmpMylight);
        myLightAdapter.notifyDataSetChanged();
        MySpUtil.SaveMyLights(mActivity, myLights, Storage.getUser(mActivity));
    }
}
