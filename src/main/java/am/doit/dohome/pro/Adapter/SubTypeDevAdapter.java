/*
 * Lists the given device subtypes, each showing its icon and name, and reports the tapped row's
 * position to a Listener.
 */
package am.doit.dohome.pro.Adapter;

import am.doit.dohome.pro.Bean.DevBean;
import am.doit.dohome.pro.R;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

public class SubTypeDevAdapter extends MyBaseAdapter<DevBean> {

    public interface Listener {
        void OnSubDeviceTypeSelected(int sel);
    }

    private Listener mListener;

    public SubTypeDevAdapter(Context context, int layoutId,ArrayList<DevBean> devs, Listener listener) {
        super(layoutId, context,devs, true);
        mListener = listener;
    }

    @Override
    public void bindViewHolder(BaseViewHolder holder, DevBean bean, final int pos) {

        holder.setImageViewResource(R.id.sub_dev_type_icon, bean.Icon);
        holder.setTextView(R.id.sub_dev_type_name, bean.Name);
        holder.setClickListener(R.id.sub_dev_type_item, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mListener != null) {
                    // The list position is passed, not the DevBean, so the receiver must index the
                    // same list; with no listener, taps are ignored.
                    mListener.OnSubDeviceTypeSelected(pos);
                }

            }
        });
    }


}
