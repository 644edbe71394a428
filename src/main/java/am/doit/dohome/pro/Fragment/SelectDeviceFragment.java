/*
 * Lists device types by connection tab and routes the tapped entry to the activity's sub-device
 * screen. The radio tabs set the adapter's type to 0, 1 or 3. The adapter calls back
 * OnDeviceTypeSelected, which reads that same type to choose the route. Only types 0 and 1 lead
 * anywhere, and type 1 shifts the index by 5.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.SelectDevActivity;
import am.doit.dohome.pro.Adapter.DeviceTypeAdapter;
import am.doit.dohome.pro.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.Fragment;

public class SelectDeviceFragment extends Fragment implements RadioGroup.OnCheckedChangeListener, DeviceTypeAdapter.DeviceTypeSelected {
    private View rootView;
    private ListView devList;
    private DeviceTypeAdapter devAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_select_dev_view,null);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        RadioGroup tabs = rootView.findViewById(R.id.tab_main_dev_type);
        tabs.setOnCheckedChangeListener(this);
        AppCompatRadioButton RadioButton= rootView.findViewById(R.id.tab_main_dev_wifi);
        // This only marks the view as selected; it does not check it in the group, so
        // onCheckedChanged is not called here.
        RadioButton.setSelected(true);
        devList = rootView.findViewById(R.id.dev_type_list);
        devAdapter = new DeviceTypeAdapter(getContext());
        devList.setAdapter(devAdapter);
        devAdapter.setDeviceTypeSelected(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.tab_main_dev_wifi:
                devAdapter.setDeviceType(0);
                break;
            case R.id.tab_main_dev_bluetooth:
                devAdapter.setDeviceType(1);
                break;
            case R.id.tab_main_dev_others:
                devAdapter.setDeviceType(3);
                break;
        }
    }

    @Override
    public void OnDeviceTypeSelected(int deviceIndex) {
        // The adapter's current type decides the route, not the tab. Type 3 and any other value
        // fall to default and do nothing.
        switch (devAdapter.getDeviceType()) {
            case 0:
                ((SelectDevActivity)getActivity()).goToSelectSubDevice(deviceIndex);
                break;
            case 1:
                // Type 1 indexes are offset by 5: index 0 opens 5 and index 2 opens 7, while index
                // 1 only shows a notice.
                if(deviceIndex==0) {
                    ((SelectDevActivity)getActivity()).goToSelectSubDevice(deviceIndex+5);
                }else if (deviceIndex==1) {
                    Toast.makeText(getActivity(), getString(R.string.no_dev_now),Toast.LENGTH_SHORT).show();
                }else{
                    ((SelectDevActivity)getActivity()).goToSelectSubDevice(deviceIndex+5);
                }
                break;
            default:

                break;
        }
    }


}
