/*
 * Lists the devices of one scene. Each row shows the device's name and icon, or a removed
 * placeholder if the device was deleted, plus its action text or a not-set label. Rows are pooled
 * per position, and each pooled view is tagged with its position.
 */
package am.doit.dohome.pro.Adapter;

import am.doit.dohome.pro.Device.SceneDevice;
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

/**
 * 场景详情ListView的Adapter
 */

public class SceneItemAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private HashMap<Integer, View> mItemPool = new HashMap<Integer, View>();
    private ArrayList<SceneDevice> sceneDevices;

    public SceneItemAdapter(Context context, ArrayList<SceneDevice> sceneDevices){
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        this.sceneDevices = sceneDevices;
    }

    /**
     * Swaps in the new list reference; getCount and getView read from it afterwards, while pooled
     * views stay keyed by position.
     */
    public void updateDevice(ArrayList<SceneDevice> addDevices) {
        sceneDevices = addDevices;
    }

    @Override
    public int getCount() {
        return sceneDevices.size();
    }

    /**
     * Always null, so rows are not exposed as items.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    private View createItem(int position) {
        View root = mInflater.inflate(R.layout.scene_item_detail, null);
        mItemPool.put(position, root);
        // Stores the position on the view, so code holding the view can tell which row it belongs
        // to.
        root.setTag(position);
        return root;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View root;
        if (convertView == null) {
            root = createItem(position);
        }else if(mItemPool.get(position) != null){
            root = mItemPool.get(position);
        }else {
            root = createItem(position);
        }
        ImageView icon = (ImageView) root.findViewById(R.id.scene_detail_item_icon);
        TextView name = (TextView) root.findViewById(R.id.scene_detail_item_name);
        TextView action = (TextView) root.findViewById(R.id.scene_detail_action);
        // A deleted entry is never asked for its device; its name and icon come from fixed
        // resources.
        if (sceneDevices.get(position).isDeleted()){ //Device deleted
            name.setText(mContext.getString(R.string.removed));
            icon.setImageResource(R.drawable.scene_unknown);
        }else{
            name.setText(sceneDevices.get(position).getDevice().getDeviceInfo().getDeviceName());
            icon.setImageResource(sceneDevices.get(position).getDevice().getSceneItemIconId());
        }
        // The action text depends on the entry's device bean, whether or not the device was
        // deleted.
        if (sceneDevices.get(position).getDeviceBean().getIsSet())
            action.setText(sceneDevices.get(position).getActionText(mContext));
        else
            action.setText(mContext.getString(R.string.not_set));
        return root;
    }
}
