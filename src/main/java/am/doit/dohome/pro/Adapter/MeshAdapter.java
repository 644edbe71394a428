/*
 * Builds a flat list of mesh groups for one device: a title row per mesh followed by one row per
 * member device, read from preferences where a mesh's member ids sit under "MeshId:" plus its
 * simple id. The device's own mesh comes first, then each other light whose stored member string
 * contains this device's id. After every rebuild the listener receives the title items and the
 * total row count. Tapping a title's manage icon reports that mesh id and the row position, and
 * the device's own mesh title hides that icon.
 */
package am.doit.dohome.pro.Adapter;

import am.doit.dohome.pro.Bean.MyBaseItem;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.MySpUtil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class MeshAdapter extends MyBaseAdapter<MyBaseItem> {
    private MeshListener mListener;
    /**
     * Row type codes stored in each item's Type; getItemViewType returns them and
     * onCreateViewHolder picks a layout from them.
     */
    public static int TYPE_TITLE = 5377;
    public static int TYPE_DEVICE = 5378;
    private BaseDevice mDevice;

    public MeshAdapter(Context context, BaseDevice device, MeshListener listener) {
        super(-1, context, null, false);
        mListener = listener;
        mDevice = device;

        // The base constructor is given no data, so the rows must be built here before the adapter
        // is used.
        setDate();
    }

    public void refreshDatas() {
        setDate();
        notifyDataSetChanged();
    }

    private String[] getMemberIds(String mesh_id) {

        // Member ids are stored joined by '&'
        String ids = MySpUtil.getString(mContext, "Mesh", "MeshId:" + mesh_id, "");
        // An empty stored string means the mesh has no members and yields null; the caller also
        // checks for an empty array.
        if (ids.equals(""))
            return null;
        String[] id = ids.split("&");
        return id;
    }

    private void setDate() {
        // The first call creates the list; later calls empty it so a refresh rebuilds every row
        // from scratch.
        if (mDatas == null) {
            mDatas = new ArrayList<>();

        } else {
            mDatas.clear();
        }
        // Collects only title items, in display order, for onDataLoadComplete.
        ArrayList<MyBaseItem> headers = new ArrayList<>();
        String[] id = getMemberIds(mDevice.getSimpleDevice_id());
        if (id != null && id.length > 0) {
            // Example: simple id "A" with stored "x&y" gives rows title "MeshId:A", then device x,
            // then device y. Title items carry the mesh id as Id and -1 as image id.
            MyBaseItem base = new MyBaseItem(mDevice.getSimpleDevice_id(),
                    TYPE_TITLE, "MeshId:" + mDevice.getSimpleDevice_id(), -1);
            mDatas.add(base);
            headers.add(base);
            for (String item : id) {
                BaseDevice child = DeviceManager.shareInstance().getDeviceById(item);
                base = new MyBaseItem(child.getDevice_id(), TYPE_DEVICE, child.getDevice_name(),
                        child.getDevIconId());
                mDatas.add(base);

            }

        }


        // Other meshes that list this device as a member
        ArrayList<BaseDevice> group = new ArrayList<>(DeviceManager.shareInstance().getLightList());
        if (group.size() > 0) {
            for (BaseDevice g : group) {
                if (g == null) {
                    continue;
                }
                // Skips this device itself and lights missing a name or either id; membership is a
                // substring test of this device's full id within the other mesh's stored string.
                if (g != null && g.getDevice_name() != null && g.getDevice_id() != null &&
                        g.getSimpleDevice_id() != null && !g.getDevice_id()
                        .equals(mDevice.getDevice_id()) && MySpUtil.getString(mContext, "Mesh",
                        "MeshId:" + g.getSimpleDevice_id(), "")
                        .contains(mDevice.getDevice_id())) {
                    MyBaseItem base = new MyBaseItem(g.getSimpleDevice_id(), TYPE_TITLE,
                            "MeshId:" + g.getSimpleDevice_id(), -1);
                    mDatas.add(base);
                    headers.add(base);
                    String[] id2 = getMemberIds(g.getSimpleDevice_id());

                    for (String item : id2) {
                        BaseDevice child = DeviceManager.shareInstance().getDeviceById(item);
                        base = new MyBaseItem(child.getDevice_id(), TYPE_DEVICE,
                                child.getDevice_name(), child.getDevIconId());
                        mDatas.add(base);

                    }
                }

            }

        }

        // In refreshDatas this runs before notifyDataSetChanged, so the listener sees the new
        // counts before the list redraws.
        if (mListener != null) {
            mListener.onDataLoadComplete(headers, mDatas.size());
        }


    }


    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId = -1;
        if (viewType == TYPE_TITLE) {
            layoutId = R.layout.item_mesh_device_title;
        } else if (viewType == TYPE_DEVICE) {
            layoutId = R.layout.item_mesh_device;
        }
        View v = LayoutInflater.from(mContext).inflate(layoutId, parent, false);
        return new BaseViewHolder(v);
    }

    @Override
    public void bindViewHolder(BaseViewHolder holder, final MyBaseItem item, final int pos) {
        if (getItemViewType(pos) == TYPE_TITLE) {
            holder.setTextView(R.id.tv_mesh_title, item.Title);
            holder.setClickListener(R.id.iv_mesh_manager, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // pos is the row index captured when the title was bound.
                    mListener.onMeshManagerClicked(item.Id, pos);
                }
            });
            if (item.Id.equals(mDevice.getSimpleDevice_id())) {
                holder.setVisibility(R.id.iv_mesh_manager, View.GONE);

            }
        }
        if (getItemViewType(pos) == TYPE_DEVICE) {
            holder.setTextView(R.id.tv_device_name, item.Title);
            holder.setImageViewBgResource(R.id.iv_device_icon, item.ImageId);
        }
    }


    @Override
    public int getItemViewType(int position) {

        return mDatas.get(position).Type;
    }

    public interface MeshListener {
        void onMeshManagerClicked(String mesh_id, int pos);

        void onDataLoadComplete(ArrayList<MyBaseItem> headers, int memberCount);
    }

}
