/*
 * Binds the same device rows as a swipeable list whose rows reveal a delete button; pressing it
 * reports the row's position to a ManagerItemDelete listener and closes the swipe. Rows are
 * inflated once per position and pooled; generateView reuses or creates the pooled row and binds
 * it, while fillValues rebinds whichever row it is given. The position travels as the tag of the
 * delete button, which is how the click handler knows which device to report. getMD5 reduces the
 * shown fields of all devices to one digest.
 */
package am.doit.dohome.pro.Adapter;

import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.Utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class ManagerSwipeListAdapter extends BaseSwipeAdapter {
    private Context mContext;
    private ArrayList<BaseDevice> mDevices;
    /**
     * Position-to-row pool, filled by createItem and never cleared; getItem returns from it, so a
     * position with no row yet yields null.
     */
    private HashMap<Integer, View> mItemPool = new HashMap<>();
    private ManagerItemDelete listener;

    @Override
    public View generateView(final int position, ViewGroup parent) {
        View v;
        if (mItemPool.get(position) != null) {
            v = mItemPool.get(position);
        } else {
            v = createItem(position);
        }
        final SwipeLayout swipeLayout = v.findViewById(getSwipeLayoutResourceId(position));
        // A new click listener is set on every call, replacing the previous one for this row; the
        // delete reports the position last bound to the row.
        v.findViewById(R.id.mgr_item_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no listener the click does nothing and the row also stays open.
                if (listener != null) {
                    listener.OnItemDelete((Integer) v.getTag());
                    swipeLayout.close();
                }
            }
        });

        updateItem(v, position);
        return v;
    }

    private View createItem(int position) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.manager_view_list_swipe_item, null);
        mItemPool.put(position, v);
        return v;
    }

    @Override
    public void fillValues(int position, View convertView) {
        updateItem(convertView, position);
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public Object getItem(int i) {
        return mItemPool.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public interface ManagerItemDelete {
        void OnItemDelete(int pos);
    }

    public ManagerSwipeListAdapter(Context mContext, ArrayList<BaseDevice> mDevices, ManagerItemDelete l) {
        this.mContext = mContext;
        this.mDevices = mDevices;
        this.listener = l;
    }

    /**
     * Concatenates name, version and local flag of every device in list order, then hashes; an
     * empty list hashes the empty string. Remote control state is not part of the string, so a
     * change only in it leaves the digest the same.
     */
    public String getMD5() {
        String str = "";
        for (int i = 0; i < mDevices.size(); i++) {
            BaseDevice dev = mDevices.get(i);
            str += dev.getDeviceInfo().getDeviceName() + dev.getDevVersion() + dev.getDeviceInfo().getLocal();
        }
        return Utils.encodeMD5(str);
    }

    private void updateItem(View convertView, final int position) {
        // This tag is the delete handler's only source of the position, so it is reset on every
        // bind, including rebinds through fillValues.
        convertView.findViewById(R.id.mgr_item_delete).setTag(position);
        TextView nameView = convertView.findViewById(R.id.manager_dev_name);
        final BaseDevice device = mDevices.get(position);
        nameView.setText(device.getDeviceInfo().getDeviceName());
        ImageView remote = convertView.findViewById(R.id.remote_network_icon);
        ImageView local = convertView.findViewById(R.id.local_network_icon);
        TextView devVersion = convertView.findViewById(R.id.manager_dev_version);
        if (device.getDeviceInfo().getDeviceControl() == 0) {
            remote.setImageResource(R.drawable.remote_off);
        } else {
            remote.setImageResource(R.drawable.remote_on);
        }

        if (device.getDeviceInfo().getLocal()) {
            local.setImageResource(R.drawable.local_on);
        } else {
            local.setImageResource(R.drawable.local_off);
        }

        devVersion.setText("Ver: " + device.getDevVersion());
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.mgr_swipe_item;
    }

}
