/*
 * Reuses the warm-colour scene editor, taking the Light and the scene index from a
 * SceneDTWYCtrlActivity host.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.SceneDTWYCtrlActivity;
import am.doit.dohome.pro.Device.Light;

public class SceneItemDTWarmColorFragment extends SceneItemWarmColorFragment {
    @Override
    protected void getDevice() {
        device = (Light) ((SceneDTWYCtrlActivity) getActivity()).getDevice();
    }

    @Override
    protected int getSceneIndex() {
        return ((SceneDTWYCtrlActivity) getActivity()).getSceneIndex();
    }
}
