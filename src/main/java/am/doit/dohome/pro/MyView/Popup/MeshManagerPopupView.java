/*
 * Shows a full-screen picker of devices to add to the mesh group of device mDeviceId, keeping each
 * row's data and ticked state in a BaseItemBean. ReloadMeshDevices turns DeviceManager devices
 * into beans with Key as the id, Value as the name, Logo as the icon and Selected from the saved
 * id string. The adapter created in onCreate binds these beans, and a row tap flips Selected only
 * when the device's kind matches the group's. The top-right save button joins the Key of every
 * selected bean with "&", stores the result through MySpUtil under "MeshId:"+mDeviceId in "Mesh",
 * and calls the Listener. ReloadMeshDevices needs onCreate to have run first, because it notifies
 * the adapter that onCreate creates.
 */
package am.doit.dohome.pro.MyView.Popup;

import am.doit.dohome.pro.Adapter.BaseViewHolder;
import am.doit.dohome.pro.Adapter.MyBaseAdapter;
import am.doit.dohome.pro.Adapter.MyLinearLayoutManager;
import am.doit.dohome.pro.Bean.BaseItemBean;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.ToastUtil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lxj.xpopup.impl.FullScreenPopupView;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class MeshManagerPopupView extends FullScreenPopupView implements View.OnClickListener {

    /**
     * Kind markers matched with String.contains. The trailing underscore on DT_WY keeps
     * "_DT-WYRGB" ids out of the WY group.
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

    private MyBaseAdapter<BaseItemBean> mAdapter;
    /**
     * Starts false here, so by default every device from DeviceManager is listed rather than a
     * single category.
     */
    private boolean mFilter = false;
    /**
     * When false, devices already saved in the group are left out of the list.
     */
    private boolean mShowAll = true;
    public Context mContext;
    /**
     * Group device id, used as the storage key suffix and in the kind checks. It must be set
     * before a reload or row tap, because contains is called on it.
     */
    private String mDeviceId;
    /**
     * Beans for the listed devices; until save, a bean's Selected flag is the only record of a
     * tick.
     */
    private ArrayList<BaseItemBean> mMeshItems = new ArrayList<>();
    private Listener mListener = null;

    public MeshManagerPopupView(@NonNull Context context) {
        super(context);
        this.mContext = context;
    }

    public MeshManagerPopupView(@NonNull Context context, String deviceId, Listener listener) {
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
        initTopbar( true);
        initRecyclerView();
    }

    /**
     * Makes the top bar background transparent, then colours the title and back icon according to
     * dark. The right image is the save button, and onClick saves only for its id.
     */
    public void initTopbar(boolean dark) {
        View root=findViewById(R.id.topbar_root);
        root.setBackgroundColor(Color.TRANSPARENT);

        TextView title = (TextView) findViewById(R.id.topbar_title);
        title.setTextColor(dark ? Color.BLACK : Color.WHITE);
        title.setText(mContext.getString(R.string.add_mesh_dev));
        ImageView back = (ImageView) findViewById(R.id.topbar_left);
        back.setImageResource(dark ? R.drawable.topbar_back_black : R.drawable.topbar_back_white);
        back.setOnClickListener(this);
        ImageView save = (ImageView) findViewById(R.id.topbar_right);
        save.setImageResource(dark ? R.mipmap.top_save_black : R.mipmap.ic_unselected);
        save.setOnClickListener(this);
    }

    private void initRecyclerView() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.mesh_manager_list);
        recyclerView.setLayoutManager(new MyLinearLayoutManager(mContext));
        mAdapter = new MyBaseAdapter<BaseItemBean>(R.layout.item_mesh_device1_new, mContext, mMeshItems, true) {
            public void bindViewHolder(BaseViewHolder holder, BaseItemBean item, int pos) {
                holder.setViewSelected(R.id.iv_mesh_item_add_device_select, false);
                holder.setTextView(R.id.tv_mesh_item_add_device_name,item.Value);
                holder.setViewBackground(R.id.iv_mesh_item_add_device_icon,item.Logo);
                holder.setViewSelected(R.id.iv_mesh_item_add_device_select, item.Selected);
                holder.setClickListener(R.id.rl_mesh_item_add_content, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unticking needs no check; ticking compares item.Key, the device id, with
                        // mDeviceId.
                        if (item.Selected){
                            holder.setViewSelected(R.id.iv_mesh_item_add_device_select, false);
                            item.Selected=false;
                        } else{
                            // Only devices of the same kind as this group's device can be added
                            if (mDeviceId.contains(DT_WY)) {
                                // Kinds are tried in the order WY, colour, plug/switch/receptacle.
                                // A device that does not match shows a toast, and its Selected
                                // stays false.
                                if (!item.Key.contains(DT_WY)){
                                    ToastUtil.showToast(mContext,"该组群只能添加WY型设备");
                                    return;
                                }
                                holder.setViewSelected(R.id.iv_mesh_item_add_device_select, true);
                                item.Selected=true;
                            } else if (mDeviceId.contains(DT_WRGB) || mDeviceId.contains(DT_YRGB) || mDeviceId.contains(DT_WYRGB)|| mDeviceId.contains(DT_STRIPE)|| mDeviceId.contains(DT_LED)){
                                if (!item.Key.contains(DT_WRGB) && !item.Key.contains(DT_YRGB) && !item.Key.contains(DT_WYRGB)&& !item.Key.contains(DT_STRIPE)&& !item.Key.contains(DT_LED)){
                                    ToastUtil.showToast(mContext,R.string.can_not_add_to_this_group);
                                    return;
                                }
                                holder.setViewSelected(R.id.iv_mesh_item_add_device_select, true);
                                item.Selected=true;
                            } else if(mDeviceId.contains(DT_PLUG) || mDeviceId.contains(DT_SWITCH) || mDeviceId.contains(DT_RECPTC)){
                                if (!item.Key.contains(DT_PLUG) && !item.Key.contains(DT_SWITCH) && !item.Key.contains(DT_RECPTC)){
                                    ToastUtil.showToast(mContext,"该组群只能添加开关插座类设备");
                                    return;
                                }
                                holder.setViewSelected(R.id.iv_mesh_item_add_device_select, true);
                                item.Selected=true;
                            } else {
                                // A group id matching no kind rejects every tick with this toast.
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
     * Rebuilds mMeshItems from DeviceManager and the saved string, then notifies mAdapter.
     */
    public void ReloadMeshDevices()
    {
        mMeshItems.clear();
        ArrayList<BaseDevice> devices;
        if (mFilter){
            int catagery = DeviceManager.shareInstance().getCatageryByDeviceId(mDeviceId);
            // Category 0 returns right after the clear, so the list stays empty.
            if (catagery == 0){
                return;
            }
            devices = DeviceManager.shareInstance().getDevicesByCatagery(catagery);
        } else{
            devices = new ArrayList<>(DeviceManager.shareInstance().getDeviceList());
        }


        // An empty source only shows a toast; the adapter is still notified below.
        if (devices.size() == 0){
            ToastUtil.showToast(mContext,mContext.getString(R.string.no_dev_in_group));
        }

        // The "&"-joined ids from the last save, or an empty string.
        String meshIds = MySpUtil.getString(mContext, "Mesh","MeshId:"+mDeviceId, "");
        for (BaseDevice dev : devices){
            // Entries without a name or id are skipped, so every bean gets a non-null Key and
            // Value.
            if (dev == null || dev.getDevice_name() == null || dev.getDevice_id() == null){
                continue;
            }

            String devid = dev.getDevice_id();
            // The group's own device is never listed.
            if (devid.equals(mDeviceId))
            {
                continue;
            }

            // Selected when the saved string contains this id; for example, saved "X&Y" marks
            // device "Y".
            boolean selected = meshIds.contains(devid);
            if (!mShowAll){
                if (selected){
                    continue;
                }
            }

            // Loads the device icon as a Drawable once per device, and the bean keeps it for
            // binding.
            Drawable drawable = mContext.getResources().getDrawable(dev.getDevIconId());
            mMeshItems.add(BaseItemBean.builder(mContext)
                                .setKey(devid)
                                .setValue(dev.getDevice_name())
                                .setLogo(drawable)
                                .setSelected(selected)
                                .build());
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.topbar_left) {
            dismiss();
        } else if (id == R.id.topbar_right) {
            dismiss();
            if (mMeshItems.size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (BaseItemBean item : mMeshItems) {
                    if (item.Selected) {
                        sb.append(item.Key);
                        sb.append("&");
                    }
                }
                String data = sb.toString();
                // With nothing selected, the builder is empty and an empty string is stored;
                // otherwise the trailing "&" is removed.
                data= "".equals(data) ? "" : data.substring(0, data.length() - 1);
                MySpUtil.putString(mContext, "Mesh", "MeshId:"+mDeviceId, data);
                LogUtil.e("%%%%%%","Save Data: "+sb.toString());
            } else{
                // With no listed devices, the stored entry is removed instead.
                MySpUtil.removeItem(mContext, "Mesh","MeshId:"+mDeviceId);
            }
            // The listener is called on both paths, after storing.
            if (mListener != null){
                mListener.onSaveNewMesh();
            }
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
