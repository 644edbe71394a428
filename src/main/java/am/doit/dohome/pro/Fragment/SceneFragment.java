/*
 * Shows the scenes held by the SceneManager singleton in a two-column grid. Tapping a scene opens
 * SceneItemActivity with its position. A long press or the remove action asks for confirmation,
 * then deletes the scene. The power action sends each live device's stored action. The list is
 * reloaded when the fragment becomes visible, but only if the user is logged in; otherwise the
 * manager is flagged to reload later. isActionStart blocks opening a scene between the adapter's
 * action-start and action-performed callbacks.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.MainActivity;
import am.doit.dohome.pro.Activity.SceneItemActivity;
import am.doit.dohome.pro.Adapter.SceneAdapter;
import am.doit.dohome.pro.Bean.SceneBean;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.SceneDevice;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.SceneManager;
import am.doit.dohome.pro.Utilities.Utils;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnConfirmListener;

import java.util.ArrayList;

public class SceneFragment extends BaseFragment implements AdapterView.OnItemClickListener, SceneAdapter.OnClickEventListener {
    private View rootView;
    private RecyclerView mRecyclerView;
    private SceneAdapter mSceneAdapter;
    private ArrayList<SceneBean> scenes;
    private MainActivity parent;
    /**
     * True from onSceneActionStart until onSceneActionPerform; while it is set, taps on a scene do
     * not open its detail screen.
     */
    private boolean isActionStart = false;

    public SceneFragment() {
    }

    @Override
    protected void HandleFragmentVisible(boolean isVisible) {
        if (isVisible)
            refresh();
    }

    public void refresh() {
        // When the login check fails, the list is not fetched; the manager is only told to reload
        // on its next use.
        if (!Utils.isLoginWithDialog(getActivity())) {
            SceneManager.shareInstance().setShouldReload(true);
            return;
        }
        // The field is replaced, but the adapter keeps the list it was constructed with, so the
        // update only shows if the manager returns the same list object.
        scenes = SceneManager.shareInstance().getSceneList(getContext());
        if (mSceneAdapter != null)
            mSceneAdapter.notifyDataSetChanged();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_scenes_view, null);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first load uses the reloading variant; later refreshes use getSceneList.
        scenes = SceneManager.shareInstance().getSceneListWithReload(getContext());

        if (parent == null) {
            parent = (MainActivity) getActivity();
        }

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.rv_secne_list);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        mSceneAdapter = new SceneAdapter(R.layout.scene_view_item_new, getActivity(), scenes, this);
        mRecyclerView.setAdapter(mSceneAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Toast.makeText(getActivity(), "scene " + position, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSceneItemRemove(final int pos) {
        // Uses the host activity captured in onActivityCreated as the dialog context.
        new XPopup.Builder(parent)
                .dismissOnTouchOutside(false)
                .asConfirm("", getString(R.string.confirm_remove_scene),
                        new OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                // pos is read when the user confirms, not when the dialog opens,
                                // and the scene is looked up by its id in the manager.
                                SceneManager.shareInstance().removeScene(parent, scenes.get(pos).getSceneId());
                                if (mSceneAdapter != null)
                                    mSceneAdapter.notifyDataSetChanged();
                            }
                        })
                .bindLayout(R.layout.my_xpopup_confirm)
                .show();
    }

    @Override
    public void onSceneItemRename(int pos) {
    }

    @Override
    public void onSceneItemLongClicked(int pos) {
        onSceneItemRemove(pos);
    }

    @Override
    public void onSceneItemClicked(int pos) {
        if (isActionStart) return;
        System.out.println("~~~> pressed " + pos + " item");
        Intent intent = new Intent();
        intent.setClass(getActivity(), SceneItemActivity.class);
        Bundle bundle = new Bundle();
        // The position is nested in a Bundle under the extra key "bundle", and the detail activity
        // must read it from there.
        bundle.putInt("position", pos);
        intent.putExtra("bundle", bundle);
        startActivity(intent);
    }

    @Override
    public void onSceneActionStart(int pos, boolean reset) {
        isActionStart = true;
        System.out.println("~~~>  press " + pos + " power btn");
        BaseDevice device;
        // Devices flagged as deleted, or whose device object is not available, are skipped, so one
        // missing device does not stop the rest of the scene.
        for (SceneDevice sceneDevice : scenes.get(pos).getDevices()) {
            if (sceneDevice.isDeleted()) continue;
            if ((device = sceneDevice.getDevice()) == null) continue;
            device.performAction(sceneDevice.getDeviceBean());
        }
    }

    @Override
    public void onSceneActionPerform() {
        isActionStart = false;
    }

}
