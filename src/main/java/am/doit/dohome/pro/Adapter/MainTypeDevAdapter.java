/*
 * Shows a single-selection list. The row at the selected index has a white background, a visible
 * indicator and a selected name; all other rows are gray with the indicator hidden. Tapping a row
 * moves the selection, notifies the listener, and then rebinds every row.
 */
package am.doit.dohome.pro.Adapter;

import am.doit.dohome.pro.Bean.DevBean;
import am.doit.dohome.pro.R;

import android.content.Context;
import android.view.View;

import java.util.List;

public class MainTypeDevAdapter extends MyBaseAdapter<DevBean> {

    /**
     * Starts at 0, so the first row is selected. It is never range-checked against the list size.
     */
    private int mSelIndex ;
    private Listener mListener;

    public MainTypeDevAdapter(Context context, int layoutId, List<DevBean> group, Listener listener) {
        super(layoutId, context, group, true);
        mSelIndex = 0;
        mListener = listener;
    }

    /**
     * Does not refresh the list, so the caller must request a rebind for the change to show.
     */
    public void setSelIndex(int index) {
        mSelIndex = index;
    }

    @Override
    public void bindViewHolder(final BaseViewHolder holder, final DevBean bean, final int pos) {
        holder.setViewSelected(R.id.main_type_dev_name, pos == mSelIndex);
        holder.setViewBackgroundColor(R.id.main_type_item, mContext.getResources().getColor(
                pos == mSelIndex ? R.color.White : R.color.myGrayLight));
        holder.setVisibility(R.id.main_type_dev_indicator,pos != mSelIndex ? View.INVISIBLE : View.VISIBLE);
        holder.setTextView(R.id.main_type_dev_name, bean.Name);
        holder.setImageViewResource(R.id.main_type_dev_icon, bean.Icon);

        holder.setClickListener(R.id.main_type_item, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelIndex = pos;
                if (mListener != null) {
                    mListener.OnMainTypeSelected(pos);
                }
                // A full rebind is needed so that the previously selected row loses its highlight
                // as well.
                notifyDataSetChanged();
            }
        });
    }

    public interface Listener{
        public void OnMainTypeSelected(int pos);
    }
}
