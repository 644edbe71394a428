/*
 * Lists the member devices of a mesh with name and icon on a row layout that also has a selection
 * marker, kept hidden here. Each row's remove button reports both the item and its position to a
 * MyMeshListener.
 */
package am.doit.dohome.pro.Adapter;

import am.doit.dohome.pro.Bean.MyBaseItem;
import am.doit.dohome.pro.R;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

public class MyMeshAdapter extends MyBaseAdapter<MyBaseItem> {
    private MyMeshListener mListener;

    public interface MyMeshListener {
        void onDeviceDelete(MyBaseItem item, int pos);
    }

    public MyMeshAdapter(Context context, int layoutId,
                         ArrayList<MyBaseItem> list, MyMeshListener listener) {
        super(layoutId, context, list, false);
        mListener = listener;
    }

    @Override
    public void bindViewHolder(BaseViewHolder holder, final MyBaseItem item,
                               final int pos) {
        // Cleared and hidden on every bind, so a reused row never shows a selection mark.
        holder.setViewSelected(R.id.iv_device_select, false);
        holder.setVisibility(R.id.iv_device_select, View.GONE);
        holder.setTextView(R.id.tv_device_name, item.Title);
        holder.setImageViewBgResource(R.id.iv_device_icon, item.ImageId);

        holder.setClickListener(R.id.btn_mesh_device_remove,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The listener is called without a null check, so it must be set before
                        // any remove button is tapped.
                        mListener.onDeviceDelete(item, pos);
                    }
                });
    }

}
