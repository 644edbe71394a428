/*
 * Lists devices with their name and version, plus one icon each for the remote and local network
 * flags. A tap reports the device and its position. getMD5 hashes the name, version and local flag
 * of every device in list order, giving a value that changes when any of those shown fields, or
 * their order, changes.
 */
package am.doit.dohome.pro.Adapter;

import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.Utils;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

public class ManagerAdapter extends MyBaseAdapter<BaseDevice> {
    private Lishener mLishener;

    public ManagerAdapter(Context context, int layoutId, List<BaseDevice> devs, Lishener l) {
        super(layoutId, context, devs, true);
        mLishener = l;
    }

    public String getMD5() {
        String allInfo = "";
        for (int i = 0; i < mDatas.size(); i++) {
            BaseDevice dev = mDatas.get(i);
            // Fields are joined with no separator, so different splits of the same characters
            // across name and version produce the same input.
            String devInfo = dev.getDeviceInfo().getDeviceName()+ dev.getDevVersion()+dev.getDeviceInfo().getLocal();
            allInfo += devInfo;
        }
        String md5Code;
        md5Code = Utils.encodeMD5(allInfo);
        return md5Code;
    }
    @Override
    public void bindViewHolder(BaseViewHolder holder, final BaseDevice dev, final int pos) {
        holder.setTextView(R.id.manager_dev_name, dev.getDeviceInfo().getDeviceName());
        holder.setTextView(R.id.manager_dev_version, dev.getDevVersion());

        ImageView remoteIcon = (ImageView) holder.getView(R.id.remote_network_icon);
        ImageView localIcon = (ImageView) holder.getView(R.id.local_network_icon);

        // A control value of 0 shows the remote-off icon; any other value shows remote-on.
        if (dev.getDeviceInfo().getDeviceControl() == 0) {
            remoteIcon.setImageResource(R.drawable.remote_off);
        }else {
            remoteIcon.setImageResource(R.drawable.remote_on);
        }

        if (dev.getDeviceInfo().getLocal()) {
            localIcon.setImageResource(R.drawable.local_on);
        }else {
            localIcon.setImageResource(R.drawable.local_off);
        }

        holder.setClickListener(R.id.container, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is not null-checked here, so it must be supplied at construction.
                mLishener.OnItemClick(dev, pos);
            }
        });
    }

    public interface Lishener {
        void OnItemClick(BaseDevice dev, int pos);
    }
}
