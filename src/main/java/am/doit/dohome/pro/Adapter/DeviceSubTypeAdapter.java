/*
 * Lists device sub-types for a chosen category held in type: getCount gives how many rows that
 * category has, and getView fills each row with a fixed icon and label for that type and position.
 * Tapping a row reports only its position through SubDeviceTypeSelected, so the receiver has to
 * combine it with the type it set. setType changes the category without notifying the list, so the
 * caller must refresh the view for the new count and rows to appear.
 */
package am.doit.dohome.pro.Adapter;

import am.doit.dohome.pro.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class DeviceSubTypeAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;

    private SubDeviceTypeSelected listener = null;

    /**
     * Categories 0 to 5 have rows; 6 and any other value give an empty list.
     */
    private int type = 0;

    public interface SubDeviceTypeSelected {
        void OnSubDeviceTypeSelected(int type);
    }

    public DeviceSubTypeAdapter(Context mContext, int type) {
        this.mContext = mContext;
        this.mInflater = LayoutInflater.from(this.mContext);
        this.type = type;
    }

    @Override
    public int getCount() {
        // Type 0 has four rows (two bulbs, a strip and a tank), types 1 to 4 have two each, and
        // type 5 has one.
        if (type == 0) {
            return 4;
        } else if (type == 1) {
            return 2;
        } else if (type == 2) {
            return 2;
        } else if (type == 3) {
            return 2;
        } else if (type == 4) {
            return 2;
        } else if (type == 5) {
            return 1;
        } else if (type == 6) {
            return 0;
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is ignored; image and text are
        // always set fresh below.
        View view = mInflater.inflate(R.layout.sel_sub_dev_type_list_item, null);

        ImageView itemImage = view.findViewById(R.id.sub_dev_type_icon);
        TextView itemText = view.findViewById(R.id.sub_dev_type_name);

        // In type 0, positions 0 and 1 share the same bulb icon but use different labels.
        if (type == 0) {
            if (position == 0) {
                itemImage.setImageResource(R.drawable.ic_two_color_bulb);
                itemText.setText(mContext.getString(R.string.dev_name_two_color_bulb));
            } else if (position == 1) {
                itemImage.setImageResource(R.drawable.ic_two_color_bulb);
                itemText.setText(mContext.getString(R.string.dev_name_color_bulb));
            } else if (position == 2) {
                itemImage.setImageResource(R.drawable.ic_strip);
                itemText.setText(mContext.getString(R.string.dev_name_strip));
            } else if (position == 3) {
                itemImage.setImageResource(R.drawable.sub_dev_tank);
                itemText.setText(mContext.getString(R.string.dev_name_tank));
            }
        } else if (type == 1) {
            // For types 1 to 4, any position other than 0 takes the second entry.
            if (position == 0) {
                itemImage.setImageResource(R.drawable.ic_plug);
                itemText.setText(mContext.getString(R.string.plug));
            } else {
                itemImage.setImageResource(R.drawable.ic_switch);
                itemText.setText(mContext.getString(R.string.onoff));
            }

        } else if (type == 2) {
            if (position == 0) {
                itemImage.setImageResource(R.drawable.ic_wind);
                itemText.setText(mContext.getString(R.string.warmer));
            } else {
                itemImage.setImageResource(R.drawable.ic_fan);
                itemText.setText(mContext.getString(R.string.fan));
            }


        } else if (type == 3) {
            if (position == 0) {
                // Both robot rows use the same icon and differ only in label.
                itemImage.setImageResource(R.drawable.ic_robot_car2);
                itemText.setText(mContext.getString(R.string.telecar_robot));
            } else {
                itemImage.setImageResource(R.drawable.ic_robot_car2);
                itemText.setText(mContext.getString(R.string.telecar_robot2));
            }
        } else if (type == 4) {
            if (position == 0) {
                itemImage.setImageResource(R.drawable.ic_camera1);
                itemText.setText(mContext.getString(R.string.mini_camera));
            } else {
                itemImage.setImageResource(R.drawable.ic_camera2);
                itemText.setText(mContext.getString(R.string.security_camera));
            }
        } else if (type == 5) {
            // Only position 0 is filled here, which matches the count of 1 for type 5.
            if (position == 0) {
                itemImage.setImageResource(R.drawable.ic_two_color_bulb);
                itemText.setText(R.string.otp_ble_light);
            }
        }

        // The click handler reads this position tag back.
        view.setTag(position);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = (int) view.getTag();
                // If no callback was set through setSubDeviceTypeSelected, taps do nothing.
                if (listener != null) {
                    listener.OnSubDeviceTypeSelected(pos);
                }
            }
        });
        return view;
    }

    public void setSubDeviceTypeSelected(SubDeviceTypeSelected callback) {
        this.listener = callback;
    }

    /**
     * Only the field changes; getCount and getView use the new value the next time the list asks
     * for them.
     */
    public void setType(int type) {
        this.type = type;
    }
}
