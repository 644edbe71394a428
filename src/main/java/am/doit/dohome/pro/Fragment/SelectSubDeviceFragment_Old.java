/*
 * Lists the sub-device types of one main type in a GridView and sends the user onward when one is
 * tapped. The main type is stored by setDeviceMainType and handed to DeviceSubTypeAdapter when the
 * view is set up, or pushed to it later through setType. The adapter reports the choice back
 * through OnSubDeviceTypeSelected. That starts Wi-Fi configuration or switches the host activity
 * to waiting for configuration.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.SelectDevActivity;
import am.doit.dohome.pro.Activity.WifiConfigActivity;
import am.doit.dohome.pro.Adapter.DeviceSubTypeAdapter;
import am.doit.dohome.pro.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class SelectSubDeviceFragment_Old extends Fragment implements DeviceSubTypeAdapter.SubDeviceTypeSelected {

    private GridView devGrid ;
    /**
     * Main type, 0 by default, used both to fill the grid and to choose the route after a tap.
     */
    private int devType = 0;
    private DeviceSubTypeAdapter mAdapter ;
    private View rootView ;
    public SelectSubDeviceFragment_Old(){
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so container layout params are not applied.
        rootView = inflater.inflate(R.layout.layout_select_sub_dev_view_old,null);
        return rootView ;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        devGrid = (GridView) rootView.findViewById(R.id.dev_type_grid) ;
        mAdapter = new DeviceSubTypeAdapter(getActivity(),devType);
        // The listener is attached before the adapter goes on the grid, so the first tap already
        // reaches this fragment.
        mAdapter.setSubDeviceTypeSelected(this);
        devGrid.setAdapter(mAdapter);
    }

    public void refreshList(){
        // Does nothing before onActivityCreated has built the adapter.
        if(mAdapter != null)
            mAdapter.notifyDataSetInvalidated();
    }

    @Override
    public void OnSubDeviceTypeSelected(int subType) {
        // main types below 5 go through Wi-Fi configuration, 5 and 6 wait for configuration
        if(devType < 5){
            Intent i = new Intent() ;
            i.setClass(getActivity(), WifiConfigActivity.class);
            Bundle bd = new Bundle();
            // Types are sent as strings in a nested "bundle" extra that WifiConfigActivity reads.
            bd.putString("mainType",String.valueOf(devType));
            bd.putString("subType",String.valueOf(subType));
            i.putExtra("bundle",bd);
            startActivity(i);
        }
        else if(devType < 7){
            // The cast requires the host to be SelectDevActivity; types 7 and above are ignored.
            final SelectDevActivity act = (SelectDevActivity) getActivity();
            act.goToWaitConfig();
        }
    }

    public void setDeviceMainType(int devType) {
        this.devType = devType ;
        // Before the view exists the type is only stored and applied when the adapter is created.
        if(mAdapter != null){
            mAdapter.setType(devType);
        }
    }
}
