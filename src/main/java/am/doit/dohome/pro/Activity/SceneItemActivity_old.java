/*
 * Shows the devices of one scene and lets the user change which devices belong to it. onCreate
 * reads a list position from the launching intent, loads that scene from SceneManager and binds
 * its devices to a ListView through SceneItemAdapter. The top-bar add button opens a full-screen
 * picker built by LoadDevicesForScene, and its tick changes collect in mAddList and mRemoveList
 * until confirm hands them to SceneManager. Popup menus and dialogs offer the same add and remove
 * operations, plus deleting the whole scene. After each change a delayed Handler task invalidates
 * the adapter, and returning from a device's setup page reloads the scene at the same index.
 */
package am.doit.dohome.pro.Activity;

import am.doit.dohome.pro.Adapter.SceneItemAdapter;
import am.doit.dohome.pro.Bean.BaseItemBean;
import am.doit.dohome.pro.Bean.SceneBean;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.SceneDevice;
import am.doit.dohome.pro.MyView.Popup.MyFullScreenListView;
import am.doit.dohome.pro.MyView.Popup.MyPopupListAdapter;
import am.doit.dohome.pro.MyView.Popup.PopupListView;
import am.doit.dohome.pro.MyView.RecyclerView.MyBaseDecoration;
import am.doit.dohome.pro.MyView.RecyclerView.MySimpleDividerLookup;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.ColorUtil;
import am.doit.dohome.pro.Utilities.MyStatusBarUtil;
import am.doit.dohome.pro.Utilities.SceneManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.lxj.xpopup.interfaces.OnSelectListener;

import java.util.ArrayList;

public class SceneItemActivity_old extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener, MyPopupListAdapter.Listener {

    /**
     * Request code passed to each device's goToSceneActivity in onItemClick; onActivityResult
     * reloads the scene only when this code comes back.
     */
    public static final int BACK_FROM_ACTION_SETUP_VIEW = 1;
    private ListView list;
    private SceneItemAdapter mAdapter;

    /**
     * Scene shown by this page, taken from SceneManager's reloaded scene list at sceneIndex; it is
     * replaced in onActivityResult, so other code must read it fresh rather than keep its device
     * list.
     */
    private SceneBean sceneInfo;
    private int sceneIndex;

    /**
     * Everything the picker lists: devices that can be added followed by the scene's current
     * devices, rebuilt on each LoadDevicesForScene call.
     */
    private ArrayList<SceneDevice> mAllSceneDevList = new ArrayList<>();
    /**
     * Snapshot of the scene's removable devices taken when the picker opens; the picker's tick
     * handler compares against it to decide whether a change is an add or a removal.
     */
    private ArrayList<SceneDevice> mCurSceneDevList = new ArrayList<>();
    /**
     * Pending changes from the picker, cleared each time it opens and applied only when the user
     * confirms.
     */
    private ArrayList<SceneDevice> mAddList;
    private ArrayList<SceneDevice> mRemoveList;
    private ArrayList<String> mCurSceneDevIds;

    private MyFullScreenListView mSceneDetailPage; //Full screen list for picking the scene's devices
    private boolean IsNewDevsAddOver = false;
    private boolean IsNewDevsRemoveOver = false;

    private PopupListView mPopupListView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_scene_item_detail);

        viewInit();
    }

    private void viewInit() {
        sceneIndex = getIntent().getBundleExtra("bundle").getInt("position");

        // sceneInfo must be set before initTopbar, because the title is read from it.
        sceneInfo = (SceneBean) SceneManager.shareInstance().getSceneListWithReload(this).get(sceneIndex);
        boolean islight = true;
        initTopbar(islight);
        list = (ListView)findViewById(R.id.scene_detial_item_list);
        list.setOnItemClickListener(this);

        // The adapter gets the scene's own device list, so adapter row positions match indices
        // into sceneInfo.getDevices() used by onItemClick.
        mAdapter = new SceneItemAdapter(this, sceneInfo.getDevices());
        list.setAdapter(mAdapter);
    }

    //Init the top bar
    private void initTopbar(boolean islight) {
        String title = "";
        MyStatusBarUtil.setLightStatusBar(this, islight); //Set the light status bar

        TextView topbar_title = (TextView) findViewById(R.id.topbar_title);
        topbar_title.setTextColor(getResources().getColor(R.color.myTextColorBlack));

        title = sceneInfo.getSceneName();
        topbar_title.setText(title);

        ImageView img_left = (ImageView) findViewById(R.id.topbar_left);
        img_left.setImageResource(R.drawable.topbar_back_black);
        img_left.setOnClickListener(this);

        ImageView img_right = (ImageView) findViewById(R.id.topbar_right);
        img_right.setImageResource(R.drawable.topbar_add_black);
        img_right.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.topbar_left) { //This is the back button
            finish();
        } else if (v.getId() == R.id.topbar_right) { //Manage the scene's devices
            ShowSceneManagePage(this);
        }
    }

    /**
     * Resets both pending-change lists, creates the picker once and reuses it, then reloads its
     * rows and installs a fresh listener on every call, so stale ticks from an earlier opening are
     * not carried over.
     */
    public void ShowSceneManagePage(Context context){
        if (mAddList == null){
            mAddList = new ArrayList<>();
        }
        if (mRemoveList == null){
            mRemoveList = new ArrayList<>();
        }
        mAddList.clear();
        mRemoveList.clear();

        if (mSceneDetailPage == null){
            mSceneDetailPage = new MyFullScreenListView(context);
            mSceneDetailPage.setListItemLayout(R.layout.item_device_popup);
            mSceneDetailPage.setItemDecoration(null,false);
        }

        // Rows come back already ticked for devices in the scene; if LoadDevicesForScene finds no
        // devices at all it returns null and that is what the picker receives.
        mSceneDetailPage.setDatas(LoadDevicesForScene(),true);

        mSceneDetailPage.setListener(new MyFullScreenListView.Listener() {
            @Override
            public void onItemClick(Object tmp, boolean IsSelect) {

                // The picker reports the row id that LoadDevicesForScene set from getDevice_id(),
                // and the matching SceneDevice is looked up in this scene.
                String tmpId = (String)tmp;
                SceneDevice bean = SceneManager.shareInstance().getSceneDeviceById(sceneInfo,tmpId);

                // Ticking and unticking undo each other. Example: device D is in the scene;
                // unticking puts D in mRemoveList, ticking again takes it back out, so confirm
                // leaves D alone. For device E not in the scene, ticking adds E to mAddList and
                // unticking removes it. Membership uses contains, so the looked-up object must
                // compare equal to the entry in mCurSceneDevList.
                if (IsSelect){
                    if(mCurSceneDevList.contains(bean)){ //Scene has this dev
                        mRemoveList.remove(bean);
                    }else{ //Scene hasn't this dev
                        mAddList.add(bean);
                    }
                }else{
                    if(mCurSceneDevList.contains(bean)){ //Scene has this dev
                        mRemoveList.add(bean);
                    }else{ //Scene hasn't this dev
                        mAddList.remove(bean);
                    }
                }

            }

            @Override
            public void onViewClick(View tmpView) {

            }

            @Override
            public void onConfirm(View tmpView, boolean IsSelect) {
                // Adds run before removals. AddDevicesToScene says nothing when mAddList is empty,
                // but RemoveDevicesFromScene shows the not-selected toast when mRemoveList is
                // empty.
                if (IsSelect){ //This is confirm
                    AddDevicesToScene();
                    RemoveDevicesFromScene();

                }
            }
        });

        new XPopup.Builder(context)
            .dismissOnTouchOutside(false)
            .asCustom(mSceneDetailPage)
            .show();
    }

    /**
     * Sends the whole of mRemoveList to SceneManager in one call, toasts the boolean result, and
     * on success schedules a list refresh half a second later on the main thread.
     */
    public void RemoveDevicesFromScene(){
        if(mRemoveList.size() > 0){
            //Remove the all selected devices for this scene
            if(SceneManager.shareInstance().removeDeviceFromScene(this, mRemoveList, sceneInfo.getSceneId())) {
                Toast.makeText(this, getString(R.string.action_ok), Toast.LENGTH_SHORT).show();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The picker is closed only when IsNewDevsRemoveOver is true; otherwise it
                        // stays open and only the list behind it is invalidated.
                        IsNewDevsAddOver = true;
                        if(mSceneDetailPage != null && IsNewDevsRemoveOver){
                            mSceneDetailPage.finishPopupView();
                        }
                        mAdapter.notifyDataSetInvalidated();
                    }
                },500);

            } else {
                Toast.makeText(this, getString(R.string.action_failed), Toast.LENGTH_SHORT).show();
            }
        }else {
            Toast.makeText(this,getString(R.string.not_select_item),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same flow as RemoveDevicesFromScene but for mAddList, and an empty list makes no call and
     * shows no toast.
     */
    public void AddDevicesToScene(){
        if(mAddList.size() > 0 ) {
            //Add the all selected devices for this scene
            if(SceneManager.shareInstance().addDeviceToScene(this, mAddList, sceneInfo.getSceneId())) {
                Toast.makeText(this, getString(R.string.action_ok), Toast.LENGTH_SHORT).show();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        IsNewDevsAddOver = true;
                        if(mSceneDetailPage != null && IsNewDevsRemoveOver){
                            mSceneDetailPage.finishPopupView();
                        }
                        mAdapter.notifyDataSetInvalidated();
                    }
                },500);

            }else {
                Toast.makeText(this, getString(R.string.action_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds the picker rows. The scene's current devices are loaded first so their ids and ticked
     * state can be worked out, then appended after the addable devices. Example: two addable
     * devices A and B and one current device C give rows A, B, C with only C ticked.
     */
    public ArrayList<BaseItemBean> LoadDevicesForScene(){
        mCurSceneDevList.clear();
        mCurSceneDevList.addAll(SceneManager.shareInstance().getDeviceCanRemove(sceneInfo));

        if (mCurSceneDevIds == null){
            mCurSceneDevIds = new ArrayList<>();
        }
        mCurSceneDevIds.clear();
        for (int i = 0, size = mCurSceneDevList.size(); i < size; i++) { //Get all the devices of this scene
            SceneDevice sceneDev = mCurSceneDevList.get(i);
            // Entries without a device object are left out of the id list, but they still reach
            // mAllSceneDevList below.
            if(sceneDev!=null && sceneDev.getDevice() != null) {
                mCurSceneDevIds.add(sceneDev.getDevice().getDevice_id());/**Scene has this dev*/
            }
        }

        mAllSceneDevList.clear();
        mAllSceneDevList.addAll(SceneManager.shareInstance().getDevicesCanAdd(sceneInfo));//Get all the devices can be added
        mAllSceneDevList.addAll(mCurSceneDevList);//Add this scene's own devices

        // Returns null rather than an empty list when there is nothing to show, so callers receive
        // null in that case.
        if (mAllSceneDevList==null || mAllSceneDevList.size() == 0){
            return null;
        }

        ArrayList<BaseItemBean> datas = new ArrayList<>();

        for (int i = 0, size = mAllSceneDevList.size(); i < size; i++) {

            SceneDevice sDev = mAllSceneDevList.get(i);

            boolean tmpSelect = false;
            // Ticked state comes from whether the device is already in the scene, so an unchanged
            // picker produces no adds and no removals.
            if(mCurSceneDevList.contains(sDev)){//Scene has this dev
                tmpSelect = true;
            }

            BaseDevice bdev = sDev.getDevice();
            // Devices whose category equals 8244 get no row, so they can be neither ticked nor
            // unticked in the picker.
            if(bdev.getCategory() != 8244){
                BaseItemBean dev = BaseItemBean.builder(this)
                        .setId(bdev.getDevice_id())
                        .setType(bdev.getCategory())
                        .setText(bdev.getDevice_name())
                        .setKey(bdev.getState(this))  //Set the short info
                        .setValue(bdev.getLocal() ? R.string.local_device : R.string.remote_device)
                        .setLogo(bdev.getDevIconId())
                        .setShowState(true)
                        .setSelected(tmpSelect)
                        .build();
                datas.add(dev);
            }
        }
        return datas;
    }

    /**
     * Builds a three-entry RecyclerView popup anchored at view, with ids 0, 1 and 2 that
     * doMenuAction maps to add devices, remove devices and remove scene; it returns whatever
     * showPopup reports.
     */
    private boolean showPopupMenuNew(Activity activity, View view) {

        ArrayList<BaseItemBean> datas = new ArrayList<>();
        BaseItemBean add = BaseItemBean.builder(activity)
                .setId(0)
                .setKey(R.string.add_device)
                .setLogo(R.drawable.dev_add)
                .build();
        datas.add(add);

        BaseItemBean delete = BaseItemBean.builder(activity)
                .setId(1)
                .setKey(R.string.remove_device)
                .setLogo(R.drawable.dev_delete)
                .build();
        datas.add(delete);

        BaseItemBean remove = BaseItemBean.builder(activity)
                .setId(2)
                .setKey(R.string.remove_scene)
                .setLogo(R.drawable.scene_remove)
                .build();
        datas.add(remove);

        MyPopupListAdapter adapter = new MyPopupListAdapter(activity, datas, this);

        RecyclerView contentView = new RecyclerView(activity);

        int padding = ColorUtil.dp2px(5);
        contentView.setPadding(padding,padding,padding,padding);

        MyBaseDecoration decoration = new MyBaseDecoration();
        // One-pixel-wide divider in the dark grey colour, with zero offsets on both sides.
        MySimpleDividerLookup dividerLookup = new MySimpleDividerLookup(1, activity.getResources().getColor(R.color.myGrayDark),  0, 0 );
        decoration.setDividerLookup( dividerLookup );
        mPopupListView = PopupListView.create(activity, contentView, adapter, decoration);

        boolean result = mPopupListView.showPopup(view);
        if (result) return true;

        return false;
    }

    //This for RecyclerView or ListView with Popup Mode
    @Override
    public void doMenuAction(int tmpCmd) {
        // The popup is dismissed and dropped before the action runs, so the chosen action's own
        // dialog is not shown on top of the menu.
        if (mPopupListView != null){
            mPopupListView.dismissPopup();
            mPopupListView = null;
        }
        switch (tmpCmd) {
            case 0: //Add Devices
                onAddDeviceToScene();
                break;
            case 1: //Remove Devices
                onRemoveDeviceFromScene();
                break;
            case 2: //Remove this scene
                onRemoveThisScene();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //Open the device's scene setup page, or offer to remove a deleted device
        SceneDevice tmpSceneDev = sceneInfo.getDevices().get(position);
        // A device marked deleted has no setup page to open, so the tap offers to remove it from
        // the scene instead.
        if(tmpSceneDev.isDeleted()) {
            showDevRemovePopup(position);
            return;
        }

        BaseDevice bdev = sceneInfo.getDevices().get(position).getDevice();
        // Opens the device's scene setup page for result; onActivityResult uses sceneIndex again
        // to reload the edited scene.
        bdev.goToSceneActivity(this, sceneIndex, BACK_FROM_ACTION_SETUP_VIEW);
    }

    public void showDevRemovePopup(int pos){
        // Copied into a final local so the anonymous confirm listener can read it.
        final int position = pos;
        new XPopup.Builder(this)
                .dismissOnTouchOutside(false)
                .asConfirm(getString(R.string.removed), getString(R.string.remove_removed_dev),
                    new OnConfirmListener() {
                        @Override
                        public void onConfirm() {
                            ArrayList<SceneDevice> tmpList = new ArrayList<>();
                            // The device is read from the scene list again at confirm time, so the
                            // position must still be valid then.
                            tmpList.add(sceneInfo.getDevices().get(position));
                            if(SceneManager.shareInstance().removeDeviceFromScene(SceneItemActivity_old.this, tmpList, sceneInfo.getSceneId())) { //Remove the selected device from this scene
                                Toast.makeText(SceneItemActivity_old.this, getString(R.string.action_ok), Toast.LENGTH_SHORT).show();

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mAdapter.notifyDataSetInvalidated();
                                    }
                                },500);
                            }else {
                                Toast.makeText(SceneItemActivity_old.this,getString(R.string.action_failed),Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).bindLayout(R.layout.my_xpopup_confirm).show();
    }

    /**
     * Attach-list variant of the same menu; the selected position is matched against the order of
     * the three strings: add, remove, remove scene.
     */
    private void showPopupMenu( View view ) {
        new XPopup.Builder(this)
                .dismissOnTouchOutside(false)
                .atView( view )
                .asAttachList(
                        new String[]{getString(R.string.add_device), getString(R.string.remove_device), getString(R.string.remove_scene)},
                        new int[]{R.drawable.dev_add, R.drawable.dev_delete, R.drawable.scene_remove},
                        new OnSelectListener() {
                            @Override
                            public void onSelect(int position, String text) {
                                switch(position) {
                                    case 0:
                                        onAddDeviceToScene();
                                        break;
                                    case 1:
                                        onRemoveDeviceFromScene();
                                        break;
                                    case 2:
                                        onRemoveThisScene();
                                        break;
                                }
                            }
                        }
                    ).show();
    }

    private void onAddDeviceToScene() { //Add device to the scene
        // Stops early with a toast when no device can be added, so the dialog is never built with
        // an empty choice list.
        final ArrayList<SceneDevice> list = SceneManager.shareInstance().getDevicesCanAdd(sceneInfo);
        if(list.size() == 0) {
            Toast.makeText(this, getString(R.string.no_dev_in_group), Toast.LENGTH_SHORT).show();
            return;
        }

        String[] items = new String[list.size()];
        // Tick state shared by the multi-choice listener, which writes each toggle into it, and
        // the confirm button, which reads it; every entry starts false.
        final boolean[] defVal = new boolean[items.length];
        for(int i=0; i<list.size(); i++) {
            BaseDevice dev = list.get(i).getDevice();
            items[i] = dev.getDeviceInfo().getDeviceName();
            defVal[i] = false;
        }
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.add_device))
                .setIcon(R.drawable.settings)
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList<SceneDevice> purList = new ArrayList<>();
                        // Collects the ticked devices by index. Example: with three candidates and
                        // boxes 0 and 2 ticked, purList holds list[0] and list[2] in that order.
                        for(int i=0; i<defVal.length; i++) {
                            if(defVal[i]) {
                                SceneDevice sDev = list.get(i);
                                purList.add(sDev);
                            }
                        }
                        // Confirming with nothing ticked makes no SceneManager call and only shows
                        // the not-selected toast.
                        if(purList.size() > 0) {
                            if(SceneManager.shareInstance().addDeviceToScene(SceneItemActivity_old.this, purList, sceneInfo.getSceneId())) { //Add the all selected devices for this scene
                                Toast.makeText(SceneItemActivity_old.this, getString(R.string.action_ok), Toast.LENGTH_SHORT).show();

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mAdapter.notifyDataSetInvalidated();
                                    }
                                },500);

                            }else {
                                Toast.makeText(SceneItemActivity_old.this, getString(R.string.action_failed), Toast.LENGTH_SHORT).show();
                            }
                        }else {
                            Toast.makeText(SceneItemActivity_old.this, getString(R.string.not_select_item), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setMultiChoiceItems(items, defVal, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        defVal[which] = isChecked;
                    }
                })
                .create()
                .show();
    }

    private void onRemoveDeviceFromScene() { //Remove Devices From the scene
        // Same dialog flow as onAddDeviceToScene, listing the scene's removable devices instead of
        // the addable ones.
        final ArrayList<SceneDevice> list = SceneManager.shareInstance().getDeviceCanRemove(sceneInfo);
        if(list.size() == 0) {
            Toast.makeText(this, getString(R.string.no_dev_in_group), Toast.LENGTH_SHORT).show();
            return;
        }

        String[] items = new String[list.size()];
        final boolean[] defVal = new boolean[items.length];
        for(int i=0; i<list.size(); i++) {
            BaseDevice dev = list.get(i).getDevice();
            items[i] = dev.getDeviceInfo().getDeviceName();
            defVal[i] = false;
        }
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.remove_device))
                .setIcon(R.drawable.settings)
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList<SceneDevice> purList = new ArrayList<>();
                        for(int i=0; i<defVal.length; i++) {
                            if(defVal[i]) {
                                SceneDevice dev = list.get(i);
                                purList.add(dev);
                            }
                        }
                        // All ticked devices are removed in one call, and the toast reflects that
                        // call's boolean result.
                        if(purList.size() > 0) {
                            if(SceneManager.shareInstance().removeDeviceFromScene(SceneItemActivity_old.this, purList, sceneInfo.getSceneId())) { //Remove the all selected devices for this scene
                                Toast.makeText(SceneItemActivity_old.this, getString(R.string.action_ok), Toast.LENGTH_SHORT).show();

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mAdapter.notifyDataSetInvalidated();
                                    }
                                },500);
                            }else {
                                Toast.makeText(SceneItemActivity_old.this,getString(R.string.action_failed),Toast.LENGTH_SHORT).show();
                            }
                        }else {
                            Toast.makeText(SceneItemActivity_old.this,getString(R.string.not_select_item),Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setMultiChoiceItems(items, defVal, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        defVal[which] = isChecked;
                    }
                })
                .create()
                .show();
    }

    /**
     * Asks for confirmation before the scene is deleted; dismissing by touching outside is
     * disabled, so the user has to pick a button.
     */
    private void onRemoveThisScene() {
        new XPopup.Builder(this)
                .dismissOnTouchOutside(false)
                .asConfirm(getString(R.string.remove_scene), getString(R.string.remove_confirm),
                        new OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                onRemoveScene();
                            }
                        }).bindLayout(R.layout.my_xpopup_confirm).show();
    }

    private void onRemoveScene() {
        // The page finishes straight after the call, so it is not left showing the removed scene.
        SceneManager.shareInstance().removeScene(this, sceneInfo.getSceneId());
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code and returned intent are ignored; returning from a setup page with this
        // request code always reloads.
        switch(requestCode) {
            case BACK_FROM_ACTION_SETUP_VIEW:
                //Refresh UI
                sceneInfo = (SceneBean)SceneManager.shareInstance().getSceneListWithReload(this).get(sceneIndex);
                // The adapter is handed the reloaded device list, so row positions keep matching
                // sceneInfo.getDevices() in onItemClick.
                mAdapter.updateDevice(sceneInfo.getDevices());
                mAdapter.notifyDataSetInvalidated();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears and drops the working lists and the picker reference when the page is destroyed.
        if(mAddList != null){
            mAddList.clear();
            mAddList = null;
        }
        if(mRemoveList != null){
            mRemoveList.clear();
            mRemoveList = null;
        }

        if(mAddList != null){
            mAddList.clear();
            mAddList = null;
        }
        if(mAllSceneDevList != null){
            mAllSceneDevList.clear();
            mAllSceneDevList = null;
        }

        if(mCurSceneDevList != null){
            mCurSceneDevList.clear();
            mCurSceneDevList = null;
        }

        if (mSceneDetailPage != null){
            mSceneDetailPage = null;
        }

    }
}
