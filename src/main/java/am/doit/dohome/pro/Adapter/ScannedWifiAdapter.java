/*
 * Lists scanned Wi-Fi network names from the list given to the constructor, one row per SSID, and
 * can mark a row with a check icon. Row views are pooled by position, and setItemChecked looks up
 * that pool to change a row that has already been shown.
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

import java.util.ArrayList;
import java.util.HashMap;

public class ScannedWifiAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<String> mSsid;
    private HashMap<Integer, View> mItemPool = new HashMap<Integer, View>();

    public ScannedWifiAdapter(Context context, ArrayList<String> ssidList){
        mContext = context;
        mSsid = ssidList;
    }

    private View createItem(int position){
        View root = LayoutInflater.from(mContext)
                .inflate(R.layout.layout_scanned_ssid_item, null);
        mItemPool.put(position, root);
        return root;
    }

    @Override
    public int getCount() {
        // The list is held by reference, so changes the caller makes to it show up in the count.
        return mSsid.size();
    }

    @Override
    public Object getItem(int position) {
        return mItemPool.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View root;
        // A new view is made when nothing is offered, otherwise the pooled view for this position,
        // otherwise a new one; the offered convertView itself is never used.
        if (convertView == null) {
            root = createItem(position);
        }else if(mItemPool.get(position) != null){
            root = mItemPool.get(position);
        }else {
            root = createItem(position);
        }
        TextView ssid = (TextView) root.findViewById(R.id.scanned_ssid_text);
        ssid.setText(mSsid.get(position));

        return root;
    }

    /**
     * Finds the row through getItem, so this position must already have been rendered by getView.
     */
    public void setItemChecked(int position) {
        View view = (View) getItem(position);
        ImageView checkedView = (ImageView) view.findViewById(R.id.check_icon);
        checkedView.setVisibility(View.VISIBLE);
    }
}
