/*
 * Adapter that fills my_popup_list_item rows with each BaseItemBean's logo and title. It reports
 * row taps through its Listener by passing the item's Id, narrowed to int.
 */
package am.doit.dohome.pro.MyView.Popup;

import am.doit.dohome.pro.Adapter.BaseViewHolder;
import am.doit.dohome.pro.Adapter.MyBaseAdapter;
import am.doit.dohome.pro.Bean.BaseItemBean;
import am.doit.dohome.pro.R;

import android.content.Context;
import android.view.View;

import java.util.List;

public class MyPopupListAdapter extends MyBaseAdapter<BaseItemBean> {
    private Listener mListener = null;

    public MyPopupListAdapter(Context context, List<BaseItemBean> data, Listener listener) {
        super(R.layout.my_popup_list_item, context, data, false);

        mListener = listener;
    }

    @Override
    public void bindViewHolder(final BaseViewHolder holder, BaseItemBean o, int pos) {
        final BaseItemBean itemBean = o;

        holder.setImageView(R.id.popup_list_item_logo, o.Logo);
        holder.setTextView(R.id.popup_list_item_title, o.Key);
        holder.setClickListener(R.id.popup_list_item, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When no listener is given, taps on rows do nothing.
                if (mListener != null) {
                    mListener.doMenuAction((int) itemBean.Id);
                }
            }
        });
    }

    /**
     * Callback that receives the id of the tapped item.
     */
    public interface Listener {
        void doMenuAction(int id);
    }
}
