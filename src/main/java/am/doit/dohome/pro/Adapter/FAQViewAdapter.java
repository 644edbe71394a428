/*
 * Shows a fixed three-row list whose titles come from the "how to use", "FAQ" and "others" string
 * resources. Row views are kept in mItemPool by position and handed back when the list offers a
 * recycled view.
 */
package am.doit.dohome.pro.Adapter;

import am.doit.dohome.pro.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;

public class FAQViewAdapter extends BaseAdapter
{
    private Context mContext;
    private LayoutInflater mInflater;

    /**
     * Maps each position to the last view built for it; createItem overwrites the entry each time
     * it runs.
     */
    private HashMap<Integer, View> mItemPool = new HashMap<>();

    public FAQViewAdapter(Context context){
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    private View createItem(int pos){
        View item =  mInflater.inflate(R.layout.faq_view_item, null);
        mItemPool.put(pos, item);
        return item;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

        View itemView;

        // With no recycled view a new row is always built and replaces the pooled one. With a
        // recycled view the pooled row for this position is returned instead, and the recycled
        // view itself is not used.
        if (convertView == null){

            itemView = createItem(pos);

        }else {

            if (mItemPool.get(pos) != null){

                itemView = mItemPool.get(pos);

            }else {

                itemView = createItem(pos);

            }

        }

        TextView title = itemView.findViewById(R.id.faq_item_title);

        if (pos == 0){

            title.setText(mContext.getString(R.string.how_to_use));

        }else if (pos == 1){

            title.setText(mContext.getString(R.string.faq));

        }else if (pos == 2){

            title.setText(mContext.getString(R.string.others));

        }

        return itemView;
    }

}
