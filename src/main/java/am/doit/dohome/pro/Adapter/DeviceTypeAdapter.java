/*
 * Supplies a list view with rows of device categories, each an icon and a localized name, drawn
 * from one of two sets chosen by devType. getCount sizes the list from that set, and getView
 * builds each row and wires its click. setDeviceType switches sets and redraws. A row click
 * reports only its position to the registered DeviceTypeSelected listener, so the caller must map
 * positions back to categories in the same order getView uses.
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

public class DeviceTypeAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private int devType = 0; //0: regular devices; 1: BT devices

    public DeviceTypeAdapter(Context context){
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Row counts follow devType: 5 rows for 0, 2 for 1, and an empty list for any other value,
        // so an unknown type shows nothing instead of failing.
        if (devType == 0) return 5;
        if (devType == 1) return 2;
        return 0;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        // A fresh row is inflated on every call and the recycled view argument is ignored, so no
        // row state carries over between positions.
        View itemView = mInflater.inflate(R.layout.sel_dev_type_list_item, null);
        ImageView icon = itemView.findViewById(R.id.dev_type_icon);
        TextView name = itemView.findViewById(R.id.dev_type_name);

        switch (devType){

            case 0:

                if (position == 0){
                    icon.setImageResource(R.drawable.type_light);
                    name.setText(mContext.getString(R.string.dev_type_name_light));
                }else if (position == 1){
                    icon.setImageResource(R.drawable.type_receptacle);
                    name.setText(mContext.getString(R.string.dev_type_name_plug));
                }else if (position == 2) {
                    icon.setImageResource(R.drawable.type_fan);
                    name.setText(mContext.getString(R.string.dev_type_name_fan));
                }else if (position == 3){
                    icon.setImageResource(R.drawable.type_robot);
                    name.setText(mContext.getString(R.string.dev_type_name_robot));
                }else if (position == 4){
                    icon.setImageResource(R.drawable.type_camera);
                    name.setText(mContext.getString(R.string.dev_type_name_camera));
                }else if (position == 5){
                    icon.setImageResource(R.drawable.type_door);
                    name.setText(mContext.getString(R.string.dev_type_name_window));
                }

                break;

            case 1:

                // In set 1, position 0 is the light and every other position falls to the plug
                // branch.
                if (position == 0){
                    icon.setImageResource(R.drawable.type_light);
                    name.setText(mContext.getString(R.string.dev_type_name_bt_light));
                }else {
                    icon.setImageResource(R.drawable.type_receptacle);
                    name.setText(mContext.getString(R.string.dev_type_name_bt_plug));
                }

                break;

                default:
                    break;

        }

        // The position rides on the view as a tag so the shared click handler can read which row
        // was tapped.
        itemView.setTag(position);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int index = (int) view.getTag();

                // Clicks are dropped while no listener is registered.
                if (listener != null){
                    listener.OnDeviceTypeSelected(index);
                }

            }
        });


        return itemView;
    }

    /**
     * Switching sets changes getCount, so notifyDataSetChanged is needed for the list to rebuild
     * its rows.
     */
    public void setDeviceType(int type){
        this.devType = type;
        notifyDataSetChanged();
    }

    public int getDeviceType(){
        return devType;
    }

    private DeviceTypeSelected listener = null;

    public void setDeviceTypeSelected(DeviceTypeSelected listener){
        this.listener = listener;
    }

    public interface DeviceTypeSelected {
        /**
         * Receives the tapped row's position within the current set, not a category code.
         */
        void OnDeviceTypeSelected(int type);
    }
}
