/*
 * Shows the devices that belong to one scene and lets the user open a device's action setup,
 * remove members, add or remove members through a full-screen checklist, or delete the whole
 * scene. onCreate reads the scene's position from the launching intent and loads that SceneBean
 * from SceneManager. viewInit then builds the top bar and the list and fills it through
 * RefreshSceneDeviceList. That method rebuilds every row from sceneInfo.getDevices() and runs
 * again after pull-to-refresh, after each removal, after the management page is confirmed and
 * after returning from a device's setup screen. In the management page, edits collect in mAddList
 * and mRemoveList and reach SceneManager only when confirm is long-pressed.
 */
package am.doit.dohome.pro.Activity;

import am.doit.dohome.pro.Adapter.BaseViewHolder;
import am.doit.dohome.pro.Adapter.MyBaseAdapter;
import am.doit.dohome.pro.Bean.BaseItemBean;
import am.doit.dohome.pro.Bean.SceneBean;
import am.doit.dohome.pro.Bean.SceneDeviceBean;
import am.doit.dohome.pro.Component.NoScrollPullRefresh;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.DeviceManager;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baoyz.widget.PullRefreshLayout;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.lxj.xpopup.interfaces.OnSelectListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own click listener for the top bar, as an item-click listener and as the menu
 * callback for MyPopupListAdapter, which routes choices to doMenuAction.
 */
public class SceneItemActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener , MyPopupListAdapter.Listener{

    /**
     * The scene on screen. onActivityResult reassigns it from a freshly reloaded scene list, so
     * edits saved elsewhere show up here.
     */
    private SceneBean sceneInfo;
    /**
     * Position of this scene in SceneManager's scene list, taken from the intent. It is used to
     * look the scene up again and is passed on to each device's setup screen.
     */
    private int sceneIndex;
    private NoScrollPullRefresh pullRefreshLayout;
    /**
     * One row per scene member that is non-null and has a device, kept in the same order as
     * sceneInfo.getDevices(); getSceneDeviceIndex depends on this order to map a row back to its
     * member.
     */
    private MyBaseAdapter<BaseItemBean> mAdapter;
    /**
     * Created on first use and kept for later opens; its rows are reloaded every time it is shown.
     */
    private MyFullScreenListView mSceneDetailPage;
    /**
     * Members unchecked in the management page, waiting to be removed. Cleared each time the page
     * opens and applied only on a long-press confirm.
     */
    private ArrayList<SceneDevice> mRemoveList;
    /**
     * New SceneDevice objects for non-members checked in the management page, waiting to be added.
     * Same lifetime as mRemoveList.
     */
    private ArrayList<SceneDevice> mAddList;
    /**
     * Backing list for the management page: removable devices first, then addable ones, rebuilt by
     * LoadDevicesForScene.
     */
    private ArrayList<SceneDevice> mAllSceneDevList = new ArrayList<>();

    /**
     * Menu shown by showPopupMenuNew; doMenuAction dismisses it and clears this reference before
     * acting.
     */
    private PopupListView mPopupListView = null;

    /**
     * Request code passed to goToSceneActivity; onActivityResult matches it to reload the scene
     * when the setup screen returns.
     */
    public static final int BACK_FROM_ACTION_SETUP_VIEW = 1;

    /**
     * The launching intent must carry a Bundle extra named "bundle" holding an int "position".
     * That position indexes the reloaded scene list to pick the scene.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_scene_item_detail);
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("bundle");
        sceneIndex = bundle.getInt("position");
        sceneInfo = (SceneBean) SceneManager.shareInstance().getSceneListWithReload(this).get(sceneIndex);
        // Runs after sceneInfo is set because the top bar shows the scene's name.
        viewInit();
    }

    private void viewInit(){
        // The adapter is built before the first RefreshSceneDeviceList because that method drops
        // its rows when mAdapter is null.
        initTopbar(true);
        initRecyclerView();
        RefreshSceneDeviceList();
        pullRefreshLayout = findViewById(R.id.swipe_layout_refresh_scene_item);
        pullRefreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Scrolling is turned off while the delayed refresh is pending; DelayToRefresh
                // turns it back on.
                pullRefreshLayout.setCanScroll(false);
                DelayToRefresh(2000L);
            }
        });
    }

    /**
     * Posts the rebuild to a Handler on the calling thread's looper, which is the UI thread when
     * called from the refresh callback. After `duration` ms it rebuilds the rows, stops the
     * spinner and re-enables scrolling.
     */
    private void DelayToRefresh(long duration){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                RefreshSceneDeviceList();
                pullRefreshLayout.setRefreshing(false);
                pullRefreshLayout.setCanScroll(true);
            }
        }, duration);
    }

    /**
     * Rebuilds every row from sceneInfo.getDevices(), skipping null members and members with no
     * device. For each member, the row's value is its action text when an action is set, otherwise
     * the "not set" string. For example, members [A, null, B without a device, C deleted] produce
     * two rows: A, then C shown with the "removed" label and the unknown-scene icon.
     */
    private void RefreshSceneDeviceList()
    {
        ArrayList<SceneDevice> sceneDeviceList = sceneInfo.getDevices();
        List<BaseItemBean> listDatas = new ArrayList<>();
        if(sceneDeviceList != null){
            int size = sceneDeviceList.size();
            String value;
            for(int i = 0; i < size; i++){
                SceneDevice sceneDevice = sceneDeviceList.get(i);
                if(sceneDevice == null)
                    continue;
                BaseDevice dev = sceneDevice.getDevice();
                if(dev == null)
                    continue;
                // getDeviceBean() is dereferenced right away, so each member that reaches this
                // point needs a bean.
                SceneDeviceBean sceneDeviceBean = sceneDevice.getDeviceBean();
                if(sceneDeviceBean.getIsSet())
                {
                    value = sceneDevice.getActionText(this);
                }
                else
                {
                    value = getString(R.string.not_set);
                }
                // Deleted members keep a row, so tapping it can offer to drop them from the scene.
                if(sceneDevice.isDeleted())
                {
                    // The row id is the device id in both branches; the remove handlers cast it
                    // back to a String.
                    listDatas.add(BaseItemBean.builder(this).setId(dev.getDevice_id()).setKey(R.string.removed).setValue(value).setLogo(R.drawable.scene_unknown).build());
                }
                else
                {
                    listDatas.add(BaseItemBean.builder(this).setId(dev.getDevice_id()).setKey(dev.getDevice_name()).setValue(value).setLogo(dev.getDevIconId()).build());
                }

            }
        }

        if(mAdapter != null)
        {
            mAdapter.refreshDatas(listDatas);
        }
    }

    /**
     * Maps a row position to the index of its member in sceneInfo.getDevices() by counting only
     * members that RefreshSceneDeviceList would show. For example, with members [A, null, B] and
     * pos 1: at i=0 A is counted and pos drops to 0, at i=1 the null is skipped, at i=2 B matches
     * and 2 is returned. Returns -1 when pos is past the last shown member or the list is null.
     */
    private int getSceneDeviceIndex(int pos)
    {
        ArrayList<SceneDevice> list = sceneInfo.getDevices();
        for(int i = 0; list != null && i < list.size(); i++){
            SceneDevice sceneDevice = list.get(i);
            if(sceneDevice == null || sceneDevice.getDevice() == null)
                continue;
            if(pos-- == 0)
                return i;
        }
        return -1;
    }

    /**
     * Sets the scene name as the title. Both the left back icon and the right add icon are routed
     * to onClick.
     */
    private void initTopbar(boolean load_titlebar_background) {
        MyStatusBarUtil.setLightStatusBar(this, true);
        TextView textView = (TextView)findViewById(R.id.topbar_title);
        textView.setTextColor(getResources().getColor(R.color.myTextColorBlack));
        textView.setText(sceneInfo.getSceneName());
        ImageView imageView = (ImageView)findViewById(R.id.topbar_left);
        imageView.setImageResource(R.drawable.topbar_back_black);
        imageView.setOnClickListener(this);
        imageView = (ImageView)findViewById(R.id.topbar_right);
        imageView.setImageResource(R.drawable.topbar_add_black);
        imageView.setOnClickListener(this);
    }

    private void initRecyclerView(){
        RecyclerView itemDetailList=(RecyclerView) findViewById(R.id.scene_detial_list);
        itemDetailList.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new MyBaseAdapter<BaseItemBean>(R.layout.scene_item_detail, this, null, false) {
            // Binds icon, name and action text for each row and attaches three handlers: tap to
            // open or clean up, long press to remove after confirmation, and the delete button to
            // remove at once.
            @Override
            public void bindViewHolder(BaseViewHolder holder, final BaseItemBean itemBean, final int pos) {
                holder.setImageView(R.id.scene_detail_item_icon,itemBean.Logo);
                holder.setTextView(R.id.scene_detail_item_name,itemBean.Key);
                holder.setTextView(R.id.scene_detail_item_action,itemBean.Value);

                holder.setClickListener(R.id.scene_detail_item_root, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The adapter list skips null entries and entries with no device, so pos
                        // is mapped back to its index in sceneInfo.getDevices().
                        int index = getSceneDeviceIndex(pos);
                        if(index < 0)
                            return;
                        // A member whose device was deleted cannot be configured, so a tap offers
                        // to remove it instead.
                        if(sceneInfo.getDevices().get(index).isDeleted())
                        {
                            showDevRemovePopup(index);
                        }
                        else
                        {
                            BaseDevice dev = sceneInfo.getDevices().get(index).getDevice();
                            if(dev != null){
                                // Opens the device's action setup for this scene; its return comes
                                // back through onActivityResult with BACK_FROM_ACTION_SETUP_VIEW.
                                dev.goToSceneActivity(SceneItemActivity.this, sceneIndex, BACK_FROM_ACTION_SETUP_VIEW);
                            }
                        }

                    }
                });

                // Returning true marks the long press as consumed, so the row's tap handler does
                // not also run.
                holder.setLongClickListener(R.id.scene_detail_item_root, new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        new XPopup.Builder(SceneItemActivity.this).dismissOnTouchOutside(false)
                                .asConfirm(getString(R.string.tips_remove_scene_dev), "", new OnConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        // Removes the member by its device id within this scene,
                                        // then rebuilds the rows so the removed one disappears.
                                        SceneManager.shareInstance().removeSceneDeviceById(SceneItemActivity.this, (String)itemBean.Id, sceneInfo.getSceneId());
                                        Toast.makeText(SceneItemActivity.this, getString(R.string.action_ok), Toast.LENGTH_SHORT).show();
                                        RefreshSceneDeviceList();
                                    }
                                }).bindLayout(R.layout.my_xpopup_confirm).show();
                        return true;
                    }
                });

                // Unlike the long press, the delete button removes the member without asking
                // first.
                holder.setClickListener(R.id.scene_detail_item_btn_delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SceneManager.shareInstance().removeSceneDeviceById(SceneItemActivity.this, (String)itemBean.Id, sceneInfo.getSceneId());
                        RefreshSceneDeviceList();
                        Toast.makeText(SceneItemActivity.this, getString(R.string.action_ok), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        };
        itemDetailList.setAdapter(mAdapter);
    }

    /**
     * The back icon closes the screen; the add icon opens the member management page.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.topbar_left) {
            finish();
        } else if(id == R.id.topbar_right){
            ShowSceneManagePage(this);
        }
    }

    /**
     * Clears the pending add and remove lists and creates the page on first use. It then reloads
     * its rows, installs a fresh listener and shows the page as a popup that ignores outside
     * touches. Changes made in the page stay pending until the user long-presses confirm.
     */
    public void ShowSceneManagePage(Context context)
    {
        if(mAddList == null)
            mAddList = new ArrayList<>();
        if(mRemoveList == null)
            mRemoveList = new ArrayList<>();
        mAddList.clear();
        mRemoveList.clear();
        if(mSceneDetailPage == null)
        {
            mSceneDetailPage = new MyFullScreenListView(context);
            mSceneDetailPage.setListItemLayout(R.layout.item_device_popup);
            mSceneDetailPage.setItemDecoration(null, false);
            mSceneDetailPage.setTitle(getString(R.string.scene_device_management));
        }
        mSceneDetailPage.setDatas(LoadDevicesForScene(), true);
        mSceneDetailPage.setListener(new MyFullScreenListView.Listener(){

            @Override
            public void onItemClick(Object id, boolean checked) {
                // Checking a current member undoes a pending removal; checking a non-member
                // creates a new SceneDevice for it and queues it for adding. Unchecking a member
                // queues its removal; unchecking a queued non-member takes it back out of
                // mAddList. For example, checking non-member X adds a new X entry, and unchecking
                // X finds that entry by id and removes it.
                String deviceId = (String)id;
                SceneDevice sceneDevice = SceneManager.shareInstance().getSceneDeviceById(sceneInfo, deviceId);
                if(checked)
                {
                    if(sceneDevice != null)
                    {
                        mRemoveList.remove(sceneDevice);
                    }
                    else
                    {
                        // A device that DeviceManager no longer knows is silently skipped.
                        BaseDevice dev = DeviceManager.shareInstance().getDeviceById(deviceId);
                        if(dev != null)
                        {
                            sceneDevice = new SceneDevice();
                            sceneDevice.setDevice(dev);
                            sceneDevice.setDeviceBean(new SceneDeviceBean(deviceId));
                            mAddList.add(sceneDevice);
                        }
                    }
                }
                else
                {
                    if(sceneDevice != null)
                    {
                        mRemoveList.add(sceneDevice);
                    }else //待加入成员，取消选定时，从待加入列表移除
                    {
                        int len = mAddList.size();
                        boolean isExist = false;
                        // The search is by id because each check builds a new SceneDevice, so the
                        // queued object cannot be found by identity.
                        for(int i = 0; i < len; ++i)
                        {
                            if(deviceId.equals(mAddList.get(i).getSceneDeviceId()))
                            {
                                isExist = true;
                                mAddList.remove(i);
                                break;
                            }
                        }
                        if(!isExist)
                            mAddList.remove(sceneDevice);
                    }
                }
            }

            @Override
            public void onViewClick(View v) {

            }

            // A short press on confirm does nothing here. A long press applies removals first and
            // then additions, closes the page and rebuilds the rows.
            @Override
            public void onConfirm(View v, boolean longClick) {
                if(longClick)
                {
                    SceneManager.shareInstance().removeDeviceFromScene(SceneItemActivity.this, mRemoveList, sceneInfo.getSceneId());
                    SceneManager.shareInstance().addDeviceToScene(SceneItemActivity.this, mAddList, sceneInfo.getSceneId());
                    if(mSceneDetailPage != null)
                        mSceneDetailPage.finishPopupView();
                    RefreshSceneDeviceList();
                }
            }
        });
        XPopup.Builder builder = new XPopup.Builder(context).dismissOnTouchOutside(false);
        builder.asCustom(mSceneDetailPage).show();
    }

    /**
     * Lists removable devices followed by addable ones. Current members are marked selected, so
     * the page opens with them checked. Each row carries the device id, category, name, state
     * text, local or remote label and icon. Returns null when there is nothing to list.
     */
    public ArrayList<BaseItemBean> LoadDevicesForScene()
    {

        mAllSceneDevList.clear();
        mAllSceneDevList.addAll(SceneManager.shareInstance().getDeviceCanRemove(sceneInfo));
        mAllSceneDevList.addAll(SceneManager.shareInstance().getDevicesCanAdd(sceneInfo));
        if(mAllSceneDevList != null && mAllSceneDevList.size() != 0) {
            ArrayList<BaseItemBean> tempList = new ArrayList<>();
            int size = mAllSceneDevList.size();
            for (int i = 0; i < size; ++i) {
                SceneDevice sceneDevice = mAllSceneDevList.get(i);
                BaseDevice dev = sceneDevice.getDevice();
                // Membership is checked by id against the scene, not by which of the two lists the
                // device came from.
                boolean isSelected = SceneManager.shareInstance().getSceneDeviceById(sceneInfo, sceneDevice.getSceneDeviceId()) != null;
                tempList.add(BaseItemBean.builder(this).setId(dev.getDevice_id()).setType(dev.getCategory()).setText(dev.getDevice_name()).setKey(dev.getState(this)).setValue(dev.getLocal() ? R.string.local_device : R.string.remote_device).setLogo(dev.getDevIconId()).setShowState(true).setSelected(isSelected).build());
            }

            return tempList;
        }else{
           return null;
        }
    }

    /**
     * Builds a three-entry menu whose ids 0, 1 and 2 match the cases in doMenuAction and shows it
     * anchored to parentView. The adapter reports choices back to this activity; the method
     * returns whatever showPopup reports.
     */
    private boolean showPopupMenuNew(Activity activity, View parentView)
    {
        ArrayList<BaseItemBean> listDatas = new ArrayList<>();

        listDatas.add(BaseItemBean.builder(activity).setId(Integer.valueOf(0)).setKey(R.string.add_device).setLogo(R.drawable.dev_add).build());
        listDatas.add(BaseItemBean.builder(activity).setId(Integer.valueOf(1)).setKey(R.string.remove_device).setLogo(R.drawable.dev_delete).build());
        listDatas.add(BaseItemBean.builder(activity).setId(Integer.valueOf(2)).setKey(R.string.remove_scene).setLogo(R.drawable.scene_remove).build());

        MyPopupListAdapter adapter = new MyPopupListAdapter(activity, listDatas, this);

        RecyclerView recyclerView = new RecyclerView(activity);

        // The 5 dp padding is converted to pixels and applied to all four sides.
        int padding = ColorUtil.dp2px(5);
        recyclerView.setPadding(padding, padding, padding, padding);

        MyBaseDecoration decoration = new MyBaseDecoration();
        decoration.setDividerLookup(new MySimpleDividerLookup(1, activity.getResources().getColor(R.color.myGrayDark), 0, 0));
        mPopupListView = PopupListView.create(activity, recyclerView, adapter, decoration);
        return (mPopupListView.showPopup(parentView)) ? true : false;
    }

    /**
     * Dismisses the menu before dispatching so it does not stay over the dialog that follows: 0
     * adds devices, 1 removes devices, 2 deletes the scene; any other value does nothing.
     */
    @Override
    public void doMenuAction(int action) {
        if(mPopupListView != null)
        {
            mPopupListView.dismissPopup();
            mPopupListView = null;
        }
        switch (action)
        {
            case 0:
                onAddDeviceToScene();
                break;
            case 1:
                onRemoveDeviceFromScene();
                break;
            case 2:
                onRemoveThisScene();
                break;
            default:
                break;
        }
    }

    /**
     * Here position is used directly as an index into sceneInfo.getDevices(), with no mapping
     * through getSceneDeviceIndex.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(sceneInfo.getDevices().get(position).isDeleted())
        {
            showDevRemovePopup(position);
        }
        else
        {
            sceneInfo.getDevices().get(position).getDevice().goToSceneActivity(this, sceneIndex, BACK_FROM_ACTION_SETUP_VIEW);
        }
    }

    /**
     * pos is an index into sceneInfo.getDevices(), not a row position. After confirmation the
     * member is removed through SceneManager; on success the rows are rebuilt 500 ms later,
     * otherwise a failure toast is shown.
     */
    public void showDevRemovePopup(int pos)
    {
        new XPopup.Builder(this).dismissOnTouchOutside(false)
                .asConfirm(getString(R.string.removed), getString(R.string.remove_removed_dev), new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        ArrayList<SceneDevice> removeList = new ArrayList<>();
                        removeList.add(sceneInfo.getDevices().get(pos));
                        if(SceneManager.shareInstance().removeDeviceFromScene(SceneItemActivity.this, removeList, sceneInfo.getSceneId()))
                        {
                            Toast.makeText(SceneItemActivity.this, getString(R.string.action_ok), Toast.LENGTH_SHORT).show();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    RefreshSceneDeviceList();
                                }
                            }, 500);
                        }
                        else
                        {
                            Toast.makeText(SceneItemActivity.this, getString(R.string.action_failed), Toast.LENGTH_SHORT).show();
                        }

                    }
                }).bindLayout(R.layout.my_xpopup_confirm)
                .show();
    }

    /**
     * Attach-list menu anchored at view; positions 0, 1 and 2 map to the same actions as
     * doMenuAction.
     */
    private void showPopupMenu(final View view)
    {
        new XPopup.Builder(this)
                .dismissOnTouchOutside(false)
                .atView(view)
                .asAttachList(new String[]{getString(R.string.add_device), getString(R.string.remove_device), getString(R.string.remove_scene)},
                                new int[]{R.drawable.dev_add, R.drawable.dev_delete, R.drawable.scene_remove},
                                new OnSelectListener() {
                                    @Override
                                    public void onSelect(int position, String text) {
                                        switch (position)
                                        {
                                            case 0:
                                                onAddDeviceToScene();
                                                break;
                                            case 1:
                                                onRemoveDeviceFromScene();
                                                break;
                                            case 2:
                                                onRemoveThisScene();
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }).show();
    }

    /**
     * 添加场景成员到场景中
     */
    private void onAddDeviceToScene()
    {
        // Lists the devices that can be added in a multi-choice dialog. An empty list ends with a
        // toast and no dialog. On confirm, the checked ones are passed to addDeviceToScene and a
        // result toast is shown; confirming with nothing checked only shows a hint.
        final ArrayList<SceneDevice> devices = SceneManager.shareInstance().getDevicesCanAdd(sceneInfo);
        if(devices.size() == 0)
        {
            Toast.makeText(this, getString(R.string.no_dev_in_group), Toast.LENGTH_SHORT).show();
            return;
        }
        // deviceName and selected are parallel to devices: entry i of each describes
        // devices.get(i).
        String[] deviceName = new String[devices.size()];
        // Declared final so the multi-choice listener, which writes it, and the confirm handler,
        // which reads it, share the same array.
        final boolean[] selected = new boolean[devices.size()];
        for (int i = 0; i < devices.size(); i++)
        {
            deviceName[i] = devices.get(i).getDevice().getDeviceInfo().getDeviceName();
            selected[i] = false;
        }

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.add_device))
                .setIcon(R.drawable.settings)
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList<SceneDevice> devToAdd = new ArrayList<SceneDevice>();
                        for (int i = 0; i < selected.length; i++)
                        {
                            if (selected[i])
                            {
                                devToAdd.add(devices.get(i));
                            }
                        }
                        if(devToAdd.size() > 0)
                        {
                            if(SceneManager.shareInstance().addDeviceToScene(SceneItemActivity.this, devToAdd, sceneInfo.getSceneId())){
                                Toast.makeText(SceneItemActivity.this, getString(R.string.action_ok), Toast.LENGTH_SHORT).show();
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                }, 500);
                            }
                            else
                            {
                                Toast.makeText(SceneItemActivity.this, getString(R.string.action_failed), Toast.LENGTH_SHORT).show();
                            }

                        }
                        else {
                            Toast.makeText(SceneItemActivity.this, getString(R.string.not_select_item), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setMultiChoiceItems(deviceName, selected, new DialogInterface.OnMultiChoiceClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        selected[which] = isChecked;
                    }
                })
                .create()
                .show();
    }

    /**
     * 从场景中去除设备
     */
    private void onRemoveDeviceFromScene()
    {
        // Same flow as onAddDeviceToScene, but over getDeviceCanRemove and ending in
        // removeDeviceFromScene.
        final ArrayList<SceneDevice> devices = SceneManager.shareInstance().getDeviceCanRemove(sceneInfo);
        if(devices.size() == 0)
        {
            Toast.makeText(this, getString(R.string.no_dev_in_group), Toast.LENGTH_SHORT).show();
            return;
        }
        String[] deviceName = new String[devices.size()];
        final boolean[] selected = new boolean[devices.size()];
        for (int i = 0; i < devices.size(); i++)
        {
            deviceName[i] = devices.get(i).getDevice().getDeviceInfo().getDeviceName();
            selected[i] = false;
        }

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.remove_device))
                .setIcon(R.drawable.settings)
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList<SceneDevice> devToRemove = new ArrayList<SceneDevice>();
                        for (int i = 0; i < selected.length; i++)
                        {
                            if (selected[i])
                            {
                                devToRemove.add(devices.get(i));
                            }
                        }
                        if(devToRemove.size() > 0)
                        {
                            if(SceneManager.shareInstance().removeDeviceFromScene(SceneItemActivity.this, devToRemove, sceneInfo.getSceneId()))
                            {
                                Toast.makeText(SceneItemActivity.this, getString(R.string.action_ok), Toast.LENGTH_SHORT).show();
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                }, 500);
                            }
                            else
                            {
                                Toast.makeText(SceneItemActivity.this, getString(R.string.action_failed), Toast.LENGTH_SHORT).show();
                            }

                        }
                        else {
                            Toast.makeText(SceneItemActivity.this, getString(R.string.not_select_item), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setMultiChoiceItems(deviceName, selected, new DialogInterface.OnMultiChoiceClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        selected[which] = isChecked;
                    }
                })
                .create()
                .show();
    }

    /**
     * 删除当前场景
     */
    private void onRemoveThisScene()
    {
        // The scene is deleted only after the user confirms.
        new XPopup.Builder(this).dismissOnTouchOutside(false)
                .asConfirm("", getString(R.string.confirm_remove_scene), new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        onRemoveScene();
                    }
                })
                .bindLayout(R.layout.my_xpopup_confirm)
                .show();
    }

    /**
     * Removes the scene by id and closes the screen, since the scene it shows no longer exists.
     */
    private void onRemoveScene()
    {
        SceneManager.shareInstance().removeScene(this, sceneInfo.getSceneId());
        finish();
    }

    /**
     * Only BACK_FROM_ACTION_SETUP_VIEW is handled, and resultCode is not checked. The scene list
     * is reloaded and the scene re-picked by sceneIndex, so actions saved in the setup screen
     * appear in the rows.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case BACK_FROM_ACTION_SETUP_VIEW:
                sceneInfo = (SceneBean) SceneManager.shareInstance().getSceneListWithReload(this).get(sceneIndex);
                RefreshSceneDeviceList();
                break;
            default:
                break;
        }
    }

    /**
     * Empties the activity's lists and drops them and the management page reference once the
     * activity is destroyed.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if(mAddList != null)
        {
            mAddList.clear();
            mAddList = null;
        }
        if(mRemoveList != null)
        {
            mRemoveList.clear();
            mRemoveList = null;
        }
        if(mAddList != null)
        {
            mAddList.clear();
            mAddList = null;
        }
        if(mAllSceneDevList != null)
        {
            mAllSceneDevList.clear();
            mAllSceneDevList = null;
        }
        if(mSceneDetailPage != null)
        {
            mSceneDetailPage = null;
        }
    }
}
