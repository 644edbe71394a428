/*
 * Shows and edits the member list of a mesh group whose leader is the device of the hosting
 * control activity. Members are stored through MySpUtil, in section "Mesh" under the key "MeshId:"
 * plus the leader's id, as one "&"-joined string of device ids. The loaders split that string and
 * resolve each id through DeviceManager into MyBaseItem rows for MyMeshAdapter. The add button
 * opens a picker dialog: confirming it appends ids to the string, and the adapter's delete
 * callback removes one. Every change writes the string back, reloads it and refreshes the adapter.
 * onActivityCreated must run after onCreateView, because it reads rootView and sets mDevice, which
 * every handler uses.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.Ui4_DeviceControlActivity;
import am.doit.dohome.pro.Adapter.BaseViewHolder;
import am.doit.dohome.pro.Adapter.MyBaseAdapter;
import am.doit.dohome.pro.Adapter.MyLinearLayoutManager;
import am.doit.dohome.pro.Adapter.MyMeshAdapter;
import am.doit.dohome.pro.Bean.BaseItemBean;
import am.doit.dohome.pro.Bean.MyBaseItem;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.MyView.Popup.MyCenterPopupListView;
import am.doit.dohome.pro.MyView.Popup.MyMsgPopup;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.ToastUtil;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.enums.PopupAnimation;
import com.lxj.xpopup.interfaces.SimpleCallback;

import java.util.ArrayList;

public class MeshFragment extends Fragment implements View.OnClickListener,MyMeshAdapter.MyMeshListener , MyCenterPopupListView.Listener {

    /**
     * Group leader taken from the hosting activity; its id forms the storage key and is always
     * excluded from the add candidates.
     */
    private BaseDevice mDevice;
    private View rootView;
    private RecyclerView mRecyclerView;

    private MyMeshAdapter myMeshAdapter;
    /**
     * The add button; its selected state doubles as an add-mode flag that SetMeshAddSelected
     * flips.
     */
    private TextView mDeviceManager;
    /**
     * Created or cleared by GoAddPage; onViewClick and showAddDeviceDialog each use their own
     * local list of the same name instead.
     */
    private ArrayList<MyBaseItem> newItems;

    public MeshFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned
        // view; it is kept for the lookups in onActivityCreated.
        rootView = inflater.inflate(R.layout.fragment_group_ctrl, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be Ui4_DeviceControlActivity, or it throws
        // ClassCastException; the device must be set before any click can reach the handlers.
        mDevice = ((Ui4_DeviceControlActivity)getActivity()).getDevice();
        mDeviceManager = rootView.findViewById(R.id.tv_add_mesh_device);
        mDeviceManager.setOnClickListener(this);

        // Starts unselected, so the first SetMeshAddSelected call switches into the selected
        // state.
        mDeviceManager.setSelected(false);

        mRecyclerView = rootView.findViewById(R.id.rv_group_ctrl_list);
        mRecyclerView.setLayoutManager(new MyLinearLayoutManager(getActivity()));

        ArrayList<MyBaseItem> list = LoadMeshItems();
        myMeshAdapter = new MyMeshAdapter(getActivity(), R.layout.item_mesh_device2_new, list, this);
        mRecyclerView.setAdapter(myMeshAdapter);
    }

    // Member ids are stored as one "&"-joined string per mesh device
    private String[] getMemberIds(){
        // For leader id "X" the key is "MeshId:X"; an empty stored value yields null, which the
        // loaders treat as no members.
        String json = MySpUtil.getString(getActivity(), "Mesh", "MeshId:" + mDevice.getDevice_id(), "");
        LogUtil.e("%%%%%%","Get Data: " + json);
        if (json.equals("")){
            return null;
        }
        // Example: "&a&b" splits into "", "a" and "b"; the empty token from the leading separator
        // is skipped by the loaders.
        String[] jsonId = json.split("&");
        return jsonId;
    }

    /**
     * Builds the same member list as the no-argument overload below, from the stored ids.
     */
    public ArrayList<MyBaseItem> LoadMeshItems(String id) {
        ArrayList<MyBaseItem> items = new ArrayList<>();

        String[] ids = getMemberIds();
        if (ids != null && ids.length > 0)
            for (String str : ids) {
                // Empty and single-space tokens are skipped; they come from leading separators or
                // from ids blanked out by onDeviceDelete.
                if (!str.equals("") && !str.equals(" ")) {
                    BaseDevice mdev = DeviceManager.shareInstance().getDeviceById(str);
                    items.add(new MyBaseItem(mdev));
                }
            }
        return items;
    }


    /**
     * Used at start-up and after every save or delete to rebuild the adapter data: one item per
     * non-blank token, in stored order. Repeated ids are not dropped here.
     */
    public ArrayList<MyBaseItem> LoadMeshItems(){
        ArrayList<MyBaseItem> items = new ArrayList<>();

        String[] ids = getMemberIds();
        if (ids != null && ids.length > 0)
            for (String str : ids) {
                if (str!=null && !str.equals("") && !str.equals(" ")) {
                    // The looked-up device is wrapped as returned, with no check on the lookup
                    // result.
                    BaseDevice mdev = DeviceManager.shareInstance().getDeviceById(str);
                    items.add(new MyBaseItem(mdev));
                }
            }
        return items;
    }


    /**
     * Flips the button between its two labels and returns the new state; for example, unselected
     * becomes selected and returns true.
     */
    public boolean SetMeshAddSelected() {
        if (mDeviceManager.isSelected()) {
            mDeviceManager.setSelected(false);
            mDeviceManager.setText("添加设备");
            return false;
        } else {
            mDeviceManager.setSelected(true);
            mDeviceManager.setText("确认添加");
            return true;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the add button is handled, and it leads to the dialog flow in GoAddPage_Old.
        int id = v.getId();
        switch (id) {
            case R.id.tv_add_mesh_device:
                GoAddPage_Old();
                break;
        }
    }

    private void GoAddPage(){
        // Copies the manager's list so that the loop below runs over a snapshot.
        ArrayList<BaseDevice> devices = new ArrayList<>(DeviceManager.shareInstance().getDeviceList());
        FragmentActivity fragmentActivity = getActivity();
        if (devices.size() == 0) {
            Toast.makeText(fragmentActivity, getString(R.string.no_dev_in_group), Toast.LENGTH_SHORT).show();
            return;
        }

        if (newItems == null)
            newItems = new ArrayList<>();
        else
            newItems.clear();

        // devices not yet in this group
        ArrayList<BaseItemBean> CanAddItems = new ArrayList<>();
        // Membership is a substring test on the raw stored string, not a per-token match; with
        // "&a1&b2" stored, device "a1" counts as already in the group.
        String json = MySpUtil.getString(fragmentActivity, "Mesh", "MeshId:" + mDevice.getDevice_id(), "");
        for (BaseDevice dev : devices) {
            // Devices without a name or id are skipped, since both are needed for the entry label
            // and the comparisons.
            if (dev == null || dev.getDevice_name() == null || dev.getDevice_id() == null){
                continue;
            }
            if (!dev.getDevice_id().equals(mDevice.getDevice_id())) {
                boolean isContain = json.contains(dev.getDevice_id());
                if (!isContain) {
                    BaseItemBean baseItemBean = BaseItemBean.builder(fragmentActivity).setKey(dev.getDevice_name())
                            .setLogo(dev.getDevIconId())
                            .setSelected(false)
                            .build();
                    CanAddItems.add(baseItemBean);
                }

            }
        }

        if (CanAddItems.size() <=0){
            ToastUtil.showToast(fragmentActivity, R.string.no_device_can_add);
        }else {
            MyCenterPopupListView myCenterPopupView = new MyCenterPopupListView(fragmentActivity);
            // The popup cannot be dismissed by an outside tap; its listener, drawable, title and
            // data are set in onCreated, once the popup has been created.
            new XPopup.Builder(fragmentActivity)
                    .dismissOnTouchOutside(false)
                    .setPopupCallback(new SimpleCallback() {
                        @Override
                        public void onCreated() {
                            super.onCreated();
                            myCenterPopupView.setListener(MeshFragment.this);
                            myCenterPopupView.setStateDrawable(true, fragmentActivity.getResources().getDrawable(R.drawable.selector_mesh_item));
                            myCenterPopupView.setTitle(fragmentActivity.getResources().getString(R.string.add_mesh_dev));
                            myCenterPopupView.setDatas(CanAddItems);
                        }
                    })
                    .popupAnimation(PopupAnimation.ScaleAlphaFromCenter)
                    .isCenterHorizontal(true)
                    .offsetY(0)
                    .asCustom(myCenterPopupView)
                    .show();

        }

    }

    @Override
    public void onViewClick(View view) {
        // Only the popup's confirm button is handled; other view ids fall through.
        int viewId = view.getId();
        switch (viewId){
            case R.id.tv_popup_confim:
                ArrayList<MyBaseItem> newItems = new ArrayList<>();

                // Appends "&" plus each entry's Id from the local list to the stored string,
                // writes it back, then reloads the adapter from storage.
                String json = MySpUtil.getString(getActivity(), "Mesh", "MeshId:" + mDevice.getDevice_id(), "");
                StringBuilder newJson = new StringBuilder(json);
                for (MyBaseItem dev : newItems) {

                    newJson.append("&").append(dev.Id);
                }
                MySpUtil.putString(getActivity(), "Mesh", "MeshId:" + mDevice.getDevice_id(), newJson.toString());

                LogUtil.e("%%%%%%","Save Data: " + newJson.toString());

                ArrayList<MyBaseItem> list = LoadMeshItems();
                myMeshAdapter.refreshDatas(list);

                break;

        }
    }

    @Override
    public boolean onItemClick(BaseItemBean item, int position) {
        return false;
    }

    /**
     * Applies the same filtering as GoAddPage, skipping the leader and ids already in the stored
     * string, but builds MyBaseItem rows for the AlertDialog picker.
     */
    private void GoAddPage_Old(){
        ArrayList<BaseDevice> devices = new ArrayList<>(DeviceManager.shareInstance().getDeviceList());
        if (devices.size() == 0) {
            Toast.makeText(getActivity(), getString(R.string.no_dev_in_group), Toast.LENGTH_SHORT).show();
            return;
        }

        ArrayList<MyBaseItem> list = new ArrayList<>();
        String json = MySpUtil.getString(getActivity(), "Mesh", "MeshId:" + mDevice.getDevice_id(), "");
        for (BaseDevice dev : devices) {
            if (dev == null || dev.getDevice_name() == null || dev.getDevice_id() == null){
                continue;
            }
            if (!dev.getDevice_id().equals(mDevice.getDevice_id())) {
                boolean isContain = json.contains(dev.getDevice_id());
                if (!isContain) {
                    MyBaseItem devItem = new MyBaseItem(dev);
                    list.add(devItem);
                }

            }
        }

        // A toast is shown instead of a dialog when every device is the leader, already a member
        // or lacks a name or id.
        if (list.size() <=0){
            ToastUtil.showToast(getActivity(), R.string.no_device_can_add);
        }else {
            showAddDeviceDialog(list);
        }

    }

    /**
     * Pending picks live in this local list, which the row binder and the confirm handler both
     * capture; nothing is stored until confirm, and cancel simply drops them.
     */
    private void showAddDeviceDialog(ArrayList<MyBaseItem> list) {
        ArrayList<MyBaseItem> newItems = new ArrayList<>();
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_baseitem_list, null, false);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();
        RecyclerView rv_mesh_list = view.findViewById(R.id.rv_mesh_list);
        rv_mesh_list.setLayoutManager(new MyLinearLayoutManager(getActivity()));
        MyBaseAdapter<MyBaseItem> myBaseItemAdapter = new MyBaseAdapter<MyBaseItem>(R.layout.item_mesh_device1, getActivity(), list ,true){
            @Override
            public void bindViewHolder(BaseViewHolder holder, MyBaseItem item, int position) {

                // Each bind sets the selection mark from the pending list, which is kept
                // separately in newItems.
                holder.setViewSelected(R.id.iv_mesh_item_add_device_select, newItems.contains(item));
                holder.setTextView(R.id.tv_mesh_item_add_device_name, item.Title);
                holder.setImageViewBgResource(R.id.iv_mesh_item_add_device_icon, item.ImageId);

                // A tap on a selected row deselects it and removes it from the picks; a tap on an
                // unselected row runs the compatibility check below.
                holder.setClickListener(R.id.rl_mesh_item_add_content, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (holder.isViewSelected(R.id.iv_mesh_item_add_device_select)){
                            holder.setViewSelected(R.id.iv_mesh_item_add_device_select, false);
                            newItems.remove(item);
                        }else{
                            // Compatibility is decided by substrings of the two ids. A "_DT-WY_"
                            // leader takes only "_DT-WY_" devices, and a "_DT-WYRGB" id does not
                            // match, because "R" follows "WY". A leader in the RGB set takes any
                            // of its four markers. Any other leader rejects every device.
                            String mainId = mDevice.getDevice_id();
                            // WY groups accept only WY devices
                            if (mainId.contains("_DT-WY_")){
                                if (item.Id.contains("_DT-WY_")) {
                                holder.setViewSelected(R.id.iv_mesh_item_add_device_select, true);
                                newItems.add(item);
                                } else {
                                    ToastUtil.showToast(getActivity(), R.string.can_not_add_to_this_group);
                                }
                            }
                            // RGB 合集
                            else if (mainId.contains("_DT-WRGB")|| mainId.contains("_DT-YRGB")|| mainId.contains("_DT-WYRGB")||  mainId.contains("_LED")){
                                if (item.Id.contains("_DT-WRGB") || item.Id.contains("_DT-YRGB") || item.Id.contains("_DT-WYRGB") || item.Id.contains("_LED")) { //can add rgb
                                    holder.setViewSelected(R.id.iv_mesh_item_add_device_select, true);
                                    newItems.add(item);
                                } else {
                                    ToastUtil.showToast(getActivity(), R.string.can_not_add_to_this_group);
                                }
                            }
                            else
                            {
                                ToastUtil.showToast(getActivity(), R.string.can_not_add_to_this_group);
                            }
                        }
                    }
                });
            }
        };

        rv_mesh_list.setAdapter(myBaseItemAdapter);


        view.findViewById(R.id.tv_mesh_add_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        view.findViewById(R.id.tv_mesh_add_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each pick is appended with a "&" prefix; with "" stored and picks a and b, the
                // result is "&a&b". With no picks the same string is written back, and the list is
                // reloaded and the dialog closed either way.
                String json = MySpUtil.getString(getActivity(), "Mesh", "MeshId:" + mDevice.getDevice_id(), "");
                if (newItems != null || newItems.size() > 0){

                    StringBuilder newJson = new StringBuilder(json);
                    for (MyBaseItem dev : newItems) {
                        newJson.append("&").append(dev.Id);
                    }
                    MySpUtil.putString(getActivity(), "Mesh", "MeshId:" + mDevice.getDevice_id(), newJson.toString());

                    LogUtil.e("%%%%%%","Save Data: " + newJson.toString());
                }
                ArrayList<MyBaseItem> items = LoadMeshItems();
                myMeshAdapter.refreshDatas(items);

                dialog.dismiss();
            }
        });

        dialog.show();
    }



    /**
     * Makes the dialog the full screen width and the screen height minus a footer. The cast
     * applies to density before multiplying, so a density of 2.75 gives 2 × 120 = 240 pixels.
     */
    private void setDialogWidthAndHeight(AlertDialog dialog) {
        float density = getActivity().getResources().getDisplayMetrics().density;
        DisplayMetrics m = new DisplayMetrics();
        WindowManager windowManager = getActivity().getWindowManager();
        windowManager.getDefaultDisplay().getMetrics(m);

        int screenWidth = m.widthPixels;
        int screenHeight = m.heightPixels;

        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        p.width = screenWidth;
        int footHeight = (int) density * 120;
        p.height = screenHeight - footHeight;
        dialog.getWindow().setAttributes(p);
    }


    private void BackShowPage(){

    }


    @Override
    public void onDeviceDelete(MyBaseItem item, int position) {

        String json = MySpUtil.getString(getActivity(), "Mesh", "MeshId:" + mDevice.getDevice_id(), "");
        boolean isContain = json.contains(item.Id);
        if (isContain){
            json = json.replace(item.Id, "");
        }
        MySpUtil.putString(getActivity(), "Mesh", "MeshId:" + mDevice.getDevice_id(), json);

        ArrayList<MyBaseItem> list = LoadMeshItems();
        myMeshAdapter.refreshDatas(list);

    }


    /**
     * Shows a MyMsgPopup with the given context and text, centred horizontally with offsetY 250;
     * it cannot be dismissed by an outside tap.
     */
    public void showMessage(Context mContext, String msg){
        new XPopup.Builder(getActivity())
                .dismissOnTouchOutside(false)
                .popupAnimation(PopupAnimation.ScaleAlphaFromCenter)
                .isCenterHorizontal(true)
                .offsetY(250)
                .asCustom(new MyMsgPopup(mContext,msg))
                .show();
    }


}
