/*
 * Manages mesh groups for the device held by Ui4_DeviceControlActivity. MeshAdapter lists the
 * groups and reports back through MeshListener. onDataLoadComplete switches between the list and
 * an empty-state image, and onMeshManagerClicked opens the member picker. The picker, also opened
 * from the add button, offers every light from DeviceManager and pre-checks members saved under
 * "MeshId:<group>" in the "Mesh" preferences. It filters choices by device-type substrings in the
 * ids, and on confirm it writes the members back and asks the adapter to reload.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.Ui4_DeviceControlActivity;
import am.doit.dohome.pro.Adapter.MeshAdapter;
import am.doit.dohome.pro.Adapter.MyLinearLayoutManager;
import am.doit.dohome.pro.Bean.MyBaseItem;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.ToastUtil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

public class GroupControlFragment extends Fragment implements View.OnClickListener, MeshAdapter.MeshListener {

    private RecyclerView mRecyclerView;
    private View rootView;
    private TextView mDeviceManager;
    private MeshAdapter myMeshAdapter;
    private ImageView mNoDevice;
    private BaseDevice mDevice;
    private ArrayList<MyBaseItem> mGroupTitle;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_group_ctrl, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mDevice must be set before the adapter is built, because both the adapter and the
        // picker's type rules use it.
        mDevice = ((Ui4_DeviceControlActivity) getActivity()).getDevice();
        mNoDevice = rootView.findViewById(R.id.iv_no_devices);
        mNoDevice = rootView.findViewById(R.id.iv_no_devices);

        mDeviceManager = rootView.findViewById(R.id.tv_add_mesh_device);
        mDeviceManager.setOnClickListener(this);

        mRecyclerView = rootView.findViewById(R.id.rv_group_ctrl_list);
        mRecyclerView.setLayoutManager(new MyLinearLayoutManager(getActivity()));
        myMeshAdapter = new MeshAdapter(getActivity(), mDevice, this);
        mRecyclerView.setAdapter(myMeshAdapter);
    }

    /*对arraylist去重复*/
    public ArrayList<BaseDevice> removeDuplicte(final ArrayList<BaseDevice> list) {
        // Two devices compare as equal when their ids match, so the first instance of each id in
        // list order is kept and later ones are dropped. The result comes back sorted by id, not
        // in input order.
        Set<BaseDevice> set = new TreeSet<>(new Comparator<BaseDevice>() {
            @Override
            public int compare(BaseDevice o1, BaseDevice o2) {
                return o1.getDevice_id().compareTo(o2.getDevice_id());
            }
        });
        set.addAll(list);
        return new ArrayList<BaseDevice>(set);
    }

    /**
     * A size of zero shows only the empty-state image; any other size, negative included, shows
     * only the list.
     */
    public void showNoDevice(int size) {
        if (size == 0) {
            mRecyclerView.setVisibility(View.GONE);
            mNoDevice.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mNoDevice.setVisibility(View.GONE);
        }
    }

    private void GroupDeviceManager(final String mode_id) {

        // A copy of the light list is taken, so the indexes used by the dialog and by the confirm
        // handler keep pointing at the same devices even if the manager's list changes while the
        // dialog is open.
        final ArrayList<BaseDevice> devices = new ArrayList<>(DeviceManager.shareInstance().getLightList());
        if (devices.size() == 0) {
            Toast.makeText(getActivity(), getString(R.string.no_dev_in_group), Toast.LENGTH_SHORT).show();
            return;
        }
        // Membership is stored as device ids joined by "&", and a device is pre-checked when its
        // id occurs anywhere in that string. With nothing saved the default is an empty string, so
        // no device is pre-checked.
        final String saveData = MySpUtil.getString(getActivity(), "Mesh", "MeshId:" + mode_id, "");
        final String[] mItemArr = new String[devices.size()];
        final boolean defVal[] = new boolean[devices.size()];
        for (int i = 0; i < mItemArr.length; i++) {
            mItemArr[i] = devices.get(i).getDeviceInfo().getDeviceName();
            if (saveData.contains(devices.get(i).getDevice_id())) {
                defVal[i] = true;
            } else {
                defVal[i] = false;
            }
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.add_device))
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // defVal is updated in place by the multi-choice listener, so it holds the
                        // final picks when confirm is pressed.
                        if (defVal == null) return;
                        if (defVal.length == 0) return;
                        boolean hasChoose = false;
                        StringBuilder sb = new StringBuilder();
                        for (int j = 0; j < defVal.length; j++) {
                            if (defVal[j] == true) {
                                hasChoose = true;
                                sb.append(devices.get(j).getDevice_id());
                                sb.append("&");
                            }
                        }
                        // Drops the trailing separator, so checked ids A and C become "A&C". When
                        // nothing is checked, the empty string is saved and the group has no
                        // members.
                        if (hasChoose) sb.deleteCharAt(sb.length() - 1);
                        MySpUtil.putString(getActivity(),
                                "Mesh", "MeshId:" + mode_id, sb.toString());
                        LogUtil.e("%%%%%%", "Save Data: " + sb.toString());
                        myMeshAdapter.refreshDatas();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setMultiChoiceItems(mItemArr, defVal, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                        // If the current device's id contains any of the three OTP substrings,
                        // every toggle is recorded as unchecked and a tip is shown, so no members
                        // can be added from this device.
                        if (mDevice.getDevice_id().contains("_DT-OTP-WY") ||
                                mDevice.getDevice_id().contains("_DT-OTP-STRIP") ||
                                mDevice.getDevice_id().contains("_DT-OTP-WYRGB")) {
                            isChecked = false;
                            ToastUtil.showToast(getActivity(), R.string.tips_add_otp_to_group);
                        }

                        // The next two checks keep a group to one kind. A device whose id contains
                        // "_DT-WY_" can only take lights whose ids also contain it, and a device
                        // without it only lights without it. For example, if the current id
                        // contains "_DT-WY_", ticking a light whose id lacks it stores false.
                        if (mDevice.getDevice_id().contains("_DT-WY_") && !devices.get(which).getDevice_id().contains("_DT-WY_")) {
                            isChecked = false;
                            ToastUtil.showToast(getActivity(), R.string.tips_fail_to_add_for_different_type);
                        }

                        if (!mDevice.getDevice_id().contains("_DT-WY_") && devices.get(which).getDevice_id().contains("_DT-WY_")) {
                            isChecked = false;
                            ToastUtil.showToast(getActivity(), R.string.tips_fail_to_add_for_different_type);
                        }

                        // The filtered value overwrites the entry for this row, and the confirm
                        // handler reads only this array.
                        defVal[which] = isChecked;

                    }
                })
                .create().show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_add_mesh_device:
                // The add button edits the group keyed by the current device's simple id, while a
                // group opened from the list uses the key that MeshAdapter passes in.
                GroupDeviceManager(mDevice.getSimpleDevice_id());
                break;
        }
    }

    @Override
    public void onDataLoadComplete(ArrayList<MyBaseItem> data, int size) {
        showNoDevice(size);
        // The loaded items are kept in mGroupTitle alongside the visibility switch.
        mGroupTitle = data;
    }

    @Override
    public void onMeshManagerClicked(String device_group, int position) {
        GroupDeviceManager(device_group);
    }
}
