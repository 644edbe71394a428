/*
 * Supplies a fixed list of preset light effects, one row per entry of Constants.PRESET_EFFECT_ID,
 * each with a name and the icon at the same index of PRESET_EFFECT_ICON_ID. Inflated rows are kept
 * in a per-position pool, so each position reuses the view first made for it.
 */
package am.doit.dohome.pro.Adapter;

import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.Constants;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

public class PresetEffectAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Maps each position to its view; getItem returns these views rather than data, or null for a
     * position not yet shown.
     */
    private HashMap<Integer, View> mItemPool = new HashMap<Integer, View>();

    public PresetEffectAdapter(Context context){
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return Constants.PRESET_EFFECT_ID.length;
    }

    private View createItem(int position) {
        View root = mInflater.inflate(R.layout.preset_light_effect_item, null);
        mItemPool.put(position, root);
        return root;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View root;
        // A new view is made when nothing is offered for recycling; otherwise the pooled view for
        // this position is used, and the offered convertView itself is never returned.
        if (convertView == null) {
            root = createItem(position);
        }else if(mItemPool.get(position) != null){
            root = mItemPool.get(position);
        }else {
            root = createItem(position);
        }
        TextView nameTextView = (TextView) root.findViewById(R.id.preset_effect_name);
        ImageView itemIcon = (ImageView) root.findViewById(R.id.preset_effect_item_icon);
        nameTextView.setText(Constants.PRESET_EFFECT_ID[position]);
        // The icon array is indexed by the same position, so it must be at least as long as
        // PRESET_EFFECT_ID.
        itemIcon.setImageResource(Constants.PRESET_EFFECT_ICON_ID[position]);
        return root;
    }

    @Override
    public Object getItem(int index) {
        return mItemPool.get(index);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }
}
