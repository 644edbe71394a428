/*
 * Shows a full-screen list of devices that may join the mesh group of one device (mDeviceId), and
 * lets the user tick them. ReloadMeshDevices fills mMeshDevices from DeviceManager and sets each
 * device's ticked state in mStateMap from the saved id string. The adapter built in onCreate reads
 * both, and a row tap flips the map entry only when the device's kind matches the group's kind.
 * Saving joins the ticked ids with "&", stores them through MySpUtil under key "MeshId:"+mDeviceId
 * in "Mesh", and then calls the Listener. onCreate must run before ReloadMeshDevices, because the
 * reload notifies the adapter that onCreate creates.
 */
package am.doit.dohome.pro.MyView.Popup;

import am.doit.dohome.pro.Adapter.BaseViewHolder;
import am.doit.dohome.pro.Adapter.MyBaseAdapter;
import am.doit.dohome.pro.Adapter.MyLinearLayoutManager;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.ToastUtil;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lxj.xpopup.impl.FullScreenPopupView;

import java.util.ArrayList;
import java.util.HashMap;

public class MeshDevicePopupView extends FullScreenPopupView implements View.OnClickListener {

    /**
     * Substrings of device ids that mark a device kind, tested with String.contains. DT_WY ends in
     * an underscore, so an id holding "_DT-WYRGB" does not match it and is handled by the colour
     * group instead.
     */
    private static final String DT_WY = "_DT-WY_";
    private static final String DT_WRGB = "_DT-WRGB";
    private static final String DT_YRGB = "_DT-YRGB";
    private static final String DT_WYRGB = "_DT-WYRGB";
    private static final String DT_STRIPE = "_STRIPE";
    private static final String DT_LED = "_LED";
    private static final String DT_PLUG = "_DT-PLUG";
    private static final String DT_SWITCH = "_SWITCH";
    private static final String DT_RECPTC = "_RECPTC";

    private MyBaseAdapter<BaseDevice> mAdapter;
    /**
     * When true, ReloadMeshDevices lists only devices in the same DeviceManager category as
     * mDeviceId; when false, it lists every known device.
     */
    private boolean mFilter = true;
    /**
     * When false, ReloadMeshDevices leaves out devices that are already saved in the group.
     */
    private boolean mShowAll = true;
    public Context mContext;
    /**
     * Id of the device whose group is edited. It is the storage key suffix and the reference for
     * the kind checks, so it must be set through the constructor or setDeviceId before
     * ReloadMeshDevices or any row tap, since contains is called on it.
     */
    private String mDeviceId;
    private ArrayList<BaseDevice> mMeshDevices = new ArrayList<>();
    /**
     * Maps device id to ticked state and is kept in step with mMeshDevices by ReloadMeshDevices;
     * rows read and write it, and SaveMeshDevices reads it.
     */
    private HashMap<String, Boolean> mStateMap = new HashMap<>();
    /**
     * Called after each save; it may be null.
     */
    private Listener mListener = null;

    public MeshDevicePopupView(@NonNull Context context) {
        super(context);
        this.mContext = context;
    }

    public MeshDevicePopupView(@NonNull Context context, String deviceId, Listener listener) {
        super(context);
        this.mContext = context;
        this.mDeviceId = deviceId;
        this.mListener = listener;
    }

    public void setFilter(boolean filter){
        mFilter = filter;
    }

    public void setDeviceId(String deviceId){
        mDeviceId = deviceId;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        initTopbar(true);
        initRecyclerView();
    }

    /**
     * dark picks black text and icons, otherwise white. The visible "save" text is the save
     * action; the right image is hidden but has the same click handler, and onClick treats both
     * ids as save.
     */
    public void initTopbar( boolean dark) {
        TextView title = (TextView) findViewById(R.id.topbar_title);
        title.setTextColor(dark ? Color.BLACK : Color.WHITE);
        title.setText(mContext.getString(R.string.mesh_device_management));
        ImageView back = (ImageView) findViewById(R.id.topbar_left);
        back.setImageResource(dark ? R.drawable.topbar_back_black : R.drawable.topbar_back_white);
        back.setOnClickListener(this);
        TextView right = (TextView) findViewById(R.id.topbar_right_text);
        right.setTextColor(dark ? Color.BLACK : Color.WHITE);
        right.setOnClickListener(this);
        right.setVisibility(View.VISIBLE);
        right.setText(mContext.getString(R.string.save));

        ImageView rmb = (ImageView) findViewById(R.id.topbar_right);
        rmb.setImageResource(dark ? R.mipmap.ic_selected : R.mipmap.ic_unselected);
        rmb.setOnClickListener(this);
        rmb.setVisibility(View.INVISIBLE);
    }

    private void initRecyclerView() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.mesh_manager_list);
        recyclerView.setLayoutManager(new MyLinearLayoutManager(mContext));
        // Rows are bound directly from mMeshDevices, so ReloadMeshDevices only has to refill that
        // list and notify the adapter.
        mAdapter = new MyBaseAdapter<BaseDevice>(R.layout.item_add_mesh, mContext, mMeshDevices, true) {
            public void bindViewHolder(BaseViewHolder holder, BaseDevice device, int pos) {

                holder.setImageViewResource(R.id.add_mesh_dev_icon, device.getDevIconId());
                holder.setTextView(R.id.add_mesh_dev_name, device.getDevice_name());
                holder.setTextView(R.id.add_mesh_dev_state,device.getState(mContext));
                // Chooses the local or remote label from getLocal().
                holder.setTextView(R.id.add_mesh_dev_net_state, device.getLocal()? (R.string.local_device):(R.string.remote_device));
                holder.setViewSelected(R.id.add_mesh_dev_selected, mStateMap.get(device.getDevice_id()));
                holder.setClickListener(R.id.item_add_mesh_root, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unticking a ticked row needs no check; only ticking runs the kind test
                        // below.
                        if (mStateMap.get(device.getDevice_id())){
                            holder.setViewSelected(R.id.add_mesh_dev_selected, false);
                            mStateMap.put(device.getDevice_id(), false);
                        } else{
                            // Only devices of the same kind as this group's device can be added
                            String devId = device.getDevice_id();
                            // Group kinds are tried in the order WY, colour,
                            // plug/switch/receptacle. For example, a group id with "_DT-PLUG"
                            // accepts a device with "_SWITCH", but rejects one with "_LED" by
                            // showing a toast and leaving the row unticked.
                            if (mDeviceId.contains(DT_WY)) {
                                if (!devId.contains(DT_WY)){
                                    ToastUtil.showToast(mContext,"该组群只能添加WY型设备");
                                    return;
                                }
                                holder.setViewSelected(R.id.add_mesh_dev_selected, true);
                                mStateMap.put(device.getDevice_id(), true);
                            } else if (mDeviceId.contains(DT_WRGB) || mDeviceId.contains(DT_YRGB) || mDeviceId.contains(DT_WYRGB) || mDeviceId.contains(DT_STRIPE) || mDeviceId.contains(DT_LED)){
                                if (!devId.contains(DT_WRGB) && !devId.contains(DT_YRGB) && !devId.contains(DT_WYRGB) && !devId.contains(DT_STRIPE) && !devId.contains(DT_LED)){
                                    ToastUtil.showToast(mContext,R.string.can_not_add_to_this_group);
                                    return;
                                }
                                holder.setViewSelected(R.id.add_mesh_dev_selected, true);
                                mStateMap.put(device.getDevice_id(), true);
                            } else if(mDeviceId.contains(DT_PLUG) || mDeviceId.contains(DT_SWITCH) || mDeviceId.contains(DT_RECPTC)){
                                if (!devId.contains(DT_PLUG) && !devId.contains(DT_SWITCH) && !devId.contains(DT_RECPTC)){
                                    ToastUtil.showToast(mContext,"该组群只能添加开关插座类设备");
                                    return;
                                }
                                holder.setViewSelected(R.id.add_mesh_dev_selected, true);
                                mStateMap.put(device.getDevice_id(), true);
                            } else {
                                // A group id that matches none of the kinds accepts nothing, so
                                // every attempt to tick only shows this toast.
                                ToastUtil.showToast(mContext,R.string.can_not_add_to_this_group);
                            }
                        }
                    }
                });
            }
        };
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Rebuilds the list from DeviceManager and the saved selection, then refreshes the adapter.
     */
    public void ReloadMeshDevices()
    {
        mMeshDevices.clear();
        ArrayList<BaseDevice> devices;
        if (mFilter){
            int catagery = DeviceManager.shareInstance().getCatageryByDeviceId(mDeviceId);
            // Category 0 ends the reload after the clear, so the list stays empty.
            if (catagery == 0){
                return;
            }
            devices = DeviceManager.shareInstance().getDevicesByCatagery(catagery);
        } else{
            devices = new ArrayList<>(DeviceManager.shareInstance().getDeviceList());
        }


        // An empty source only shows a toast; the loop then adds nothing, and the adapter is still
        // notified.
        if (devices.size() == 0){
            ToastUtil.showToast(mContext,mContext.getString(R.string.no_dev_in_group));
        }

        // Saved ids as written by SaveMeshDevices, joined by "&"; an empty string when nothing is
        // stored.
        String meshIds = MySpUtil.getString(mContext, "Mesh","MeshId:"+mDeviceId, "");
        for (BaseDevice dev : devices){
            // Devices without a name or id are skipped, so later id calls and map keys get
            // non-null values.
            if (dev == null || dev.getDevice_name() == null || dev.getDevice_id() == null){
                continue;
            }

            String devid = dev.getDevice_id();
            // The group's own device is never offered as a member.
            if (devid.equals(mDeviceId))
            {
                continue;
            }

            // A device counts as ticked when the saved string contains its id; for example, saved
            // "A&B" ticks device "B".
            boolean selected = meshIds.contains(devid);
            if (!mShowAll){
                if (selected){
                    continue;
                }
            }
            mMeshDevices.add(dev);
            mStateMap.put(devid, selected);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.topbar_left) {
            dismiss();
        } else if (id == R.id.topbar_right || id == R.id.topbar_right_text) {
            // Closes the popup and then saves the ticks that the rows left in mStateMap.
            dismiss();
            SaveMeshDevices();
        }
    }

    /**
     * Writes only the ticked devices among those listed. With A and C ticked, the loop builds
     * "A&C&", and the trailing "&" is cut off to give "A&C"; with none ticked, an empty string is
     * stored.
     */
    public void SaveMeshDevices(){
        if (mMeshDevices.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (BaseDevice dev : mMeshDevices) {
                if (mStateMap.get(dev.getDevice_id())) {
                    sb.append(dev.getDevice_id());
                    sb.append("&");
                }
            }

            String data = sb.toString();
            if ("".equals(data)){
                data = "";
            }
            else{
                data = data.substring(0, data.length() - 1);
            }
            MySpUtil.putString(mContext, "Mesh", "MeshId:"+mDeviceId, data);
            LogUtil.e("%%%%%%","Save Data: "+sb.toString());
        } else{
            // An empty list removes the stored entry instead of writing an empty string.
            MySpUtil.removeItem(mContext, "Mesh","MeshId:"+mDeviceId);
        }
        // The listener is called on both paths, after storing.
        if (mListener != null){
            mListener.onSaveNewMesh();
        }
    }

    public interface Listener{
        public void onSaveNewMesh();
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.popup_mesh_manager;
    }

    public void setListener(Listener listener){
        this.mListener = listener;
    }
}
