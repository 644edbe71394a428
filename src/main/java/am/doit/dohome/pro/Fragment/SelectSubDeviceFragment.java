/*
 * Shows a two-column grid of sub-device types for one main device type, and sends the user onward
 * when a sub type is picked. setDeviceMainType stores the main type and passes it to the adapter
 * once the adapter exists. onActivityCreated builds the adapter from the stored type, so a type
 * set before the view exists is still used. The adapter calls OnSubDeviceTypeSelected with the
 * chosen sub type. That either opens WifiConfigActivity with both types or asks the hosting
 * SelectDevActivity to show the wait-for-configuration step.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.SelectDevActivity;
import am.doit.dohome.pro.Activity.WifiConfigActivity;
import am.doit.dohome.pro.Adapter.SubTypeDevAdapter_old;
import am.doit.dohome.pro.MyView.RecyclerView.MyItemDecoration;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.ColorUtil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SelectSubDeviceFragment extends Fragment implements SubTypeDevAdapter_old.Listener {

    /**
     * Main type, 0 until setDeviceMainType runs. It is read when the adapter is built and again on
     * every selection.
     */
    private int devType = 0;
    private View rootView ;
    private SubTypeDevAdapter_old mAdapter ;
    private Context mContext ;

    public SelectSubDeviceFragment(){
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the container's layout params are not applied to the root.
        rootView = inflater.inflate(R.layout.layout_select_sub_dev_view,null);
        return rootView ;
    }

    /**
     * Context.getColor(int) needs API 23, which is why the NewApi lint check is suppressed here.
     */
    @SuppressLint("NewApi")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getContext();
        // rootView was set in onCreateView, which runs before this callback, so it is non-null
        // here.
        final RecyclerView devGrid = (RecyclerView) rootView.findViewById(R.id.sub_dev_list) ;
        devGrid.setLayoutManager(new GridLayoutManager(mContext,2));
        int edge = 0; // 周边边距
        int item = ColorUtil.dp2px(0); // item间距
        // Items and edges get no spacing, and only a 1 dp divider, converted to pixels, separates
        // the cells.
        int divider = ColorUtil.dp2px(1); // 分割线
        MyItemDecoration itemDecoration = new MyItemDecoration(edge,item,divider,true,false);
        itemDecoration.setDecorationColor(mContext.getColor(R.color.plugBgGray),mContext.getColor(R.color.myLightGreen));
        devGrid.addItemDecoration(itemDecoration);
        // The adapter takes the current devType and this fragment as its selection listener; later
        // type changes go through setType.
        mAdapter = new SubTypeDevAdapter_old(getActivity(),R.layout.sel_sub_dev_type_list_item,devType,this);
        devGrid.setAdapter(mAdapter);
    }

    public void refreshList(){

    }

    @Override
    public void OnSubDeviceTypeSelected(int subType) {
        // main types below 5 go through Wi-Fi configuration, 5 and 6 wait for configuration
        if(devType < 5){
            Intent i = new Intent() ;
            i.setClass(getActivity(), WifiConfigActivity.class);
            Bundle bd = new Bundle();
            // Both types travel as strings inside a nested "bundle" extra, e.g. devType 3 and
            // subType 2 give mainType "3" and subType "2".
            bd.putString("mainType",String.valueOf(devType));
            bd.putString("subType",String.valueOf(subType));
            i.putExtra("bundle",bd);
            startActivity(i);
        }
        else if(devType < 7){
            // The cast requires the host to be SelectDevActivity; main types of 7 and above fall
            // through and do nothing.
            final SelectDevActivity act = (SelectDevActivity) getActivity();
            act.goToWaitConfig();
        }
    }

    public void setDeviceMainType(int devType) {
        this.devType = devType ;
        // mAdapter is null until onActivityCreated, so early calls only store the type for the
        // adapter to pick up.
        if(mAdapter != null){
            mAdapter.setType(devType);
        }
    }
}
