/*
 * Stores a chosen flow pattern and speed in one device's entry of a saved scene, and previews it
 * on the device. onActivityCreated finds that entry through the activity's scene index and this
 * device's id. A later click writes into the entry, saves every scene through SceneManager and
 * sends command 7.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.SceneBulbCtrlActivity;
import am.doit.dohome.pro.Bean.SceneBean;
import am.doit.dohome.pro.Bean.SceneDeviceBean;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.SceneManager;

import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;

public class SceneItemFlowFragment extends FlowFragment {
    private SceneDeviceBean sceneDeviceBean;

    @Override
    public void onItemClicked(int v) {
        sceneDeviceBean.setIndex(v);
        // A higher speed gives a lower value: currSpeedVal 50 gives 230 - 100 = 130.
        int syncFreq = 230 - currSpeedVal*2;
        sceneDeviceBean.setFreq(syncFreq);
        sceneDeviceBean.setType(2);
        sceneDeviceBean.setIsSet(true);
        SceneManager.shareInstance().syncData(getContext());
        Toast.makeText(getContext(), getString(R.string.action_ok),Toast.LENGTH_SHORT).show();
        // The command carries the position plus one, so position 0 is sent as index 1, while the
        // stored entry keeps the zero-based position.
        String cmd = "{\"cmd\":7,\"index\":" + (v + 1) + ",\"freq\":" + syncFreq + "}\r\n";
        device.sendCommand(cmd, 1);
    }

    @Override
    public void getDevice(){
        this.device = ((SceneBulbCtrlActivity)getActivity()).getDevice();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        int index = ((SceneBulbCtrlActivity)getActivity()).getSceneIndex();
        SceneBean sceneBean = SceneManager.shareInstance().getSceneListWithReload(getContext()).get(index);
        // device is dereferenced here, so it must already be assigned by the time this runs.
        sceneDeviceBean = SceneManager.shareInstance().getSceneDeviceById(sceneBean,device.getDeviceInfo().getDeviceId()).getDeviceBean();
    }
}
