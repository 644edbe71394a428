/*
 * Shows a fixed four-row list: rows 0 and 2 are grey-background headings with the version and
 * support labels, and rows 1 and 3 hold a hard-coded version number and an email string. Each row
 * is inflated once per position and cached in a position-keyed map, so getView hands back the same
 * View for a position instead of rebinding a recycled one.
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

public class AboutViewAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;

    /**
     * Holds at most one inflated row per position and is never cleared, so it grows to at most
     * four entries.
     */
    private HashMap<Integer, View> mItemPool = new HashMap<>();

    public AboutViewAdapter(Context ctx) {
        mContext = ctx;
        mInflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        // Fixed count that matches the four branches in getView.
        return 4;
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
        View item = mInflater.inflate(R.layout.about_view_list_item, null);
        mItemPool.put(position, item);
        return item;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = createItem(position);
        } else {
            // Returning this position's own cached view, rather than the recycled convertView,
            // matters because rows 1 and 3 never reset the grey background that rows 0 and 2 set.
            if (mItemPool.get(position) != null) {
                view = mItemPool.get(position);
            } else {
                view = createItem(position);
            }
        }

        TextView mContent = view.findViewById(R.id.about_list_item_content);
        TextView mCenterContent = view.findViewById(R.id.about_list_item_center_content);

        // Heading rows (0 and 2) fill the centred text view, and the other rows fill the content
        // view.
        if (position == 0) {
            view.setBackgroundColor(mContext.getResources().getColor(R.color.myGrayLight));
            mCenterContent.setText(mContext.getString(R.string.version));
        } else if (position == 1) {
            mContent.setText("5.0.7");
        } else if (position == 2) {
            view.setBackgroundColor(mContext.getResources().getColor(R.color.myGrayLight));
            mCenterContent.setText(mContext.getString(R.string.support));
        } else {
            mContent.setText(mContext.getString(R.string.my_email));
        }

        return view;
    }
}
