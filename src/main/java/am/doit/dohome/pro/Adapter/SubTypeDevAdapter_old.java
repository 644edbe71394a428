/*
 * Builds its own subtype list from a category number instead of taking one from the caller,
 * showing each entry's icon and name and reporting taps to a Listener. setType swaps the category
 * and rebuilds the rows through refreshDatas. The click handler reads the current mType at tap
 * time, so it follows the latest setType.
 */
package am.doit.dohome.pro.Adapter;

import am.doit.dohome.pro.Bean.DevBean;
import am.doit.dohome.pro.R;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

public class SubTypeDevAdapter_old extends MyBaseAdapter<DevBean> {

    /**
     * Category that selects which fixed set of entries setDatas builds; only values 0 to 5 have
     * entries.
     */
    private int mType = 0;
    public interface Listener {
        void OnSubDeviceTypeSelected(int sel);
    }

    private Listener mListener;
    public SubTypeDevAdapter_old(Context context, int layoutId, int type, Listener listener) {
        super(layoutId, context,null, false);
        mType = type;
        mListener = listener;
        setDatas(mType);
    }

    public void setType(int type) {
        mType = type;
        setDatas(mType);
    }

    /**
     * Replaces the adapter's data with a fixed list for the category. Each DevBean's first
     * argument equals its list index, so the position reported on tap matches it. Any type outside
     * 0 to 5 produces an empty list. Example: type 1 yields two rows, plug at position 0 and onoff
     * at position 1.
     */
    private void setDatas(int type) {
        ArrayList<DevBean> devs = new ArrayList<DevBean>();

        switch(type) {
            case 0:
                devs.add(new DevBean(0, mContext.getString(R.string.dev_name_two_color_bulb), R.drawable.ic_two_color_bulb));
                devs.add(new DevBean(1, mContext.getString(R.string.dev_name_color_bulb), R.drawable.ic_two_color_bulb));
                devs.add(new DevBean(2, mContext.getString(R.string.dev_name_strip), R.drawable.ic_strip));
                devs.add(new DevBean(3, mContext.getString(R.string.dev_name_tank), R.drawable.sub_dev_tank));
                break;
            case 1:
                devs.add(new DevBean(0, mContext.getString(R.string.plug), R.drawable.ic_plug));
                devs.add(new DevBean(1, mContext.getString(R.string.onoff), R.drawable.ic_switch));
                break;
            case 2:
                devs.add(new DevBean(0, mContext.getString(R.string.warmer), R.drawable.ic_wind));
                devs.add(new DevBean(1, mContext.getString(R.string.fan), R.drawable.ic_fan));
                break;
            case 3:
                devs.add(new DevBean(0, mContext.getString(R.string.telecar_robot), R.drawable.ic_robot_car2));
                devs.add(new DevBean(1, mContext.getString(R.string.telecar_robot2), R.drawable.ic_robot_car2));
                break;
            case 4:
                devs.add(new DevBean(0, mContext.getString(R.string.mini_camera), R.drawable.ic_camera1));
                devs.add(new DevBean(1, mContext.getString(R.string.security_camera), R.drawable.ic_camera2));
                break;
            case 5:
                devs.add(new DevBean(0, mContext.getString(R.string.otp_ble_light), R.drawable.ic_two_color_bulb));
                devs.add(new DevBean(1, mContext.getString(R.string.coming_soon), R.drawable.coming_soon));
                break;
            default:

                break;

        }

        this.refreshDatas(devs);

    }

    @Override
    public void bindViewHolder(BaseViewHolder holder, DevBean bean, final int pos) {

        holder.setImageViewResource(R.id.sub_dev_type_icon, bean.Icon);
        holder.setTextView(R.id.sub_dev_type_name, bean.Name);
        holder.setClickListener(R.id.sub_dev_type_item, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Category 5, position 1 is the coming_soon entry: tapping it shows the no_dev_now
                // toast and returns before the listener is notified.
                if(mType == 5 && pos == 1){
                    Toast.makeText(mContext,mContext.getResources().getString(R.string.no_dev_now),Toast.LENGTH_SHORT).show();
                    return ;
                }

                if (mListener != null) {
                    mListener.OnSubDeviceTypeSelected(pos);
                }

            }
        });
    }


}
