/*
 * Shows each device of a shared list as a row with its name, version text and icons for remote and
 * local network state. Rows are inflated once per position and kept in a position-keyed pool, so
 * later calls for that position reuse the row and rebind it from the current device. The list is
 * held by reference, so getCount follows the caller's list size.
 */
package am.doit.dohome.pro.Adapter;

import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ManagerListAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<BaseDevice> mDevices;
    /**
     * Maps a position to the row inflated for it; createItem adds entries and nothing removes
     * them.
     */
    private HashMap<Integer, View> mItemPool = new HashMap<>();

    public ManagerListAdapter(Context mContext, ArrayList<BaseDevice> mDevices) {
        this.mContext = mContext;
        this.mDevices = mDevices;
        this.mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    private View createItem(final int pos) {
        View itemView = mInflater.inflate(R.layout.manager_view_list_item, null);
        mItemPool.put(pos, itemView);
        return itemView;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View itemView = null;
        // With no view passed in, a new row is always inflated and replaces any pooled row for
        // this position; a passed view is never bound itself, only used as a signal to look in the
        // pool.
        if (view == null) {
            itemView = createItem(i);
        } else {
            if (mItemPool.get(i) != null) {
                itemView = mItemPool.get(i);
            } else {
                itemView = createItem(i);
            }
        }

        TextView nameView = itemView.findViewById(R.id.manager_dev_name);
        final BaseDevice device = mDevices.get(i);
        nameView.setText(device.getDeviceInfo().getDeviceName());
        ImageView netState = itemView.findViewById(R.id.remote_network_icon);
        ImageView lclState = itemView.findViewById(R.id.local_network_icon);
        TextView version = itemView.findViewById(R.id.manager_dev_version);
        // A control value of 0 shows remote-off; any other value, negative included, shows
        // remote-on.
        if (device.getDeviceInfo().getDeviceControl() == 0) {
            netState.setImageResource(R.drawable.remote_off);
        } else {
            netState.setImageResource(R.drawable.remote_on);
        }

        if (device.getDeviceInfo().getLocal()) {
            lclState.setImageResource(R.drawable.local_on);
        } else {
            lclState.setImageResource(R.drawable.local_off);
        }

        // The version is concatenated after a fixed prefix, so a null version shows as "Ver:
        // null".
        version.setText("Ver: " + device.getDevVersion());
        return itemView;
    }
}
