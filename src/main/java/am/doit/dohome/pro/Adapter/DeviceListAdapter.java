/*
 * Shows one row per BaseDevice in the supplied list, with its name, online or offline state, local
 * or remote label, icon and a power toggle. Rows are inflated once per position and cached. Each
 * row and its toggle carry their position as a tag, so the click handlers attached when the row is
 * created can look up the device and report it through OnClickEventListener. The adapter keeps the
 * caller's list itself, not a copy, so the count and lookups follow whatever that list holds.
 */
package am.doit.dohome.pro.Adapter;

import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.R;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.HashMap;

public class DeviceListAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<BaseDevice> mDevices;
    private LayoutInflater mInflater;

    /**
     * Keyed by position and never cleared; when the list changes, a position's cached view is
     * reused and getView rebinds every field with that position's current device.
     */
    private HashMap<Integer, View> mItemPool = new HashMap<>();

    private int startX = 0, startY = 0;
    private int mTouchLimit = 100;
    private int prevSwipeItemPos = 0;

    private OnClickEventListener listener = null;

    public DeviceListAdapter(Context ctx, ArrayList<BaseDevice> mData, OnClickEventListener listener) {
        this.mContext = ctx;
        this.mDevices = mData;
        this.mInflater = LayoutInflater.from(ctx);
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private View createItem(int position) {
        View item = mInflater.inflate(R.layout.devices_view_list_item, null);
        mItemPool.put(position, item);

        // The click handlers below read this tag back to turn a tap into a device index.
        item.setTag(position);

        final ToggleButton mPower = item.findViewById(R.id.device_power);
        mPower.setTag(position);
        mPower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ToggleButton flips its checked state before calling onClick, so isOn is the new
                // state the user asked for.
                boolean isOn = ((ToggleButton) view).isChecked();
                if (listener != null) {
                    int pos = (int) view.getTag();
                    listener.onDevicePowerBtnClick(mDevices.get(pos), pos, isOn);
                }
            }
        });

        // set click handler
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    int pos = (int) view.getTag();
                    listener.onDeviceClicked(mDevices.get(pos), pos);
                }
            }
        });


        return item;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = createItem(position);
        } else {
            // Reuse the view cached for this exact position, since its tags and handlers were set
            // up for that position.
            if (mItemPool.get(position) != null) {
                view = mItemPool.get(position);
            } else {
                view = createItem(position);
            }
        }

        final BaseDevice thiz = mDevices.get(position);

        TextView mName = view.findViewById(R.id.device_name);
        mName.setText(thiz.getDeviceInfo().getDeviceName());

        TextView mState = view.findViewById(R.id.device_state);
        TextView mDeviceLocal = view.findViewById(R.id.remote_local_device);
        ImageView mDevIcon = view.findViewById(R.id.device_icon);
        final ToggleButton mPower = view.findViewById(R.id.device_power);

        // set state text
        if (!thiz.isOnline()) {
            // Offline devices get grey text and an unchecked toggle, whatever isTurnedOn reports.
            mState.setText(mContext.getString(R.string.state) + mContext.getString(R.string.offline));
            mState.setTextColor(Color.LTGRAY);
            mName.setTextColor(Color.LTGRAY);

            // 未连接状态，把开关状态设为关闭
            mPower.setChecked(false);
        } else {
            mState.setTextColor(mContext.getResources().getColor(R.color.myBlue));
            mName.setTextColor(mContext.getResources().getColor(R.color.myBlue));

            // The state line is the "state" label followed by the device's own state text.
            String state = mDevices.get(position).getState(mContext);
            mState.setText(mContext.getString(R.string.state) + state);

            if (thiz.isTurnedOn()) {
                mPower.setChecked(true);
            } else {
                mPower.setChecked(false);
            }
        }

        // The local flag in the device info picks the local or remote label.
        if (thiz.getDeviceInfo().getLocal()) {
            mDeviceLocal.setText(mContext.getString(R.string.local_device));
        } else {
            mDeviceLocal.setText(mContext.getString(R.string.remote_device));
        }

        // set icon image
        mDevIcon.setImageResource(mDevices.get(position).getDevIconId());
        return view;
    }

    /**
     * onDeviceClicked fires on row taps. onDevicePowerBtnClick fires on toggle taps and carries
     * the toggle's new checked state.
     */
    public interface OnClickEventListener {
        void onDeviceClicked(BaseDevice device, int position);
        void onDevicePowerBtnClick(BaseDevice device, int position, boolean on);
    }
}
