/*
 * Lists TabBean entries as rows of title and icon. Rows are inflated once per position and pooled,
 * the same way as the device list adapters, and each new row is tagged with the position it was
 * created for. getView rebinds the pooled row from the current entry on every call.
 */
package am.doit.dohome.pro.Adapter;

import am.doit.dohome.pro.Bean.TabBean;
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

public class MoreFragmentAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<TabBean> data;
    private OnMoreItemClickListener listener;
    /**
     * Position-to-row pool; entries are added on creation and never removed.
     */
    private HashMap<Integer, View> mItemPool = new HashMap<>();

    public MoreFragmentAdapter(Context context, ArrayList<TabBean> list) {
        // The two-argument form stores a null listener.
        this(context, list, null);
    }

    public interface OnMoreItemClickListener {
        public void onMoreItemClicked(int pos);
    }

    public MoreFragmentAdapter(Context context, ArrayList<TabBean> list,
                               OnMoreItemClickListener l) {
        this.listener = l;
        this.mContext = context;
        this.data = list;
        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    private View createItem(final int pos) {
        View itemView = mInflater.inflate(
                R.layout.more_fragment_item, null);
        mItemPool.put(pos, itemView);
        // Set only at creation, so a pooled row keeps the position it was first made for.
        itemView.setTag(pos);
        return itemView;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View itemView = null;
        // A null convertView always causes a fresh inflate that replaces the pooled row for this
        // position.
        if (convertView == null) {
            itemView = createItem(pos);
        } else {
            if (mItemPool.get(pos) != null) {
                itemView = mItemPool.get(pos);
            } else {
                itemView = createItem(pos);
            }
        }

        TabBean tabBean = data.get(pos);
        TextView textView = itemView.findViewById(R.id.more_frag_item_title);
        ImageView image = itemView.findViewById(R.id.more_frag_item_icon);

        textView.setText(tabBean.Name);
        // Icon must be a drawable resource id, since it is passed straight to setImageResource.
        image.setImageResource(tabBean.Icon);

        return itemView;
    }
}
