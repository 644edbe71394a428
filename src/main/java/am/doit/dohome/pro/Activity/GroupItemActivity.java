/*
 * Shows the devices of one group, taken from an intent bundle, and lets the user change which
 * devices belong to it, rename or remove single devices, switch their power, and drop the whole
 * group. The device list on screen is the shared current-group list held by DeviceManager. Adding
 * and removing both send one HTTP request per device and edit that shared list as replies arrive;
 * after the last reply reloadGroup replaces the list with the server's copy. A fixed 3-second
 * timer per batch then sets a done flag, and the management page closes only once both the add and
 * the remove flags are set. The time of the last power toggle delays leaving the screen until 1200
 * ms have passed since that toggle.
 */
package am.doit.dohome.pro.Activity;

import am.doit.dohome.pro.Adapter.DevicesAdapter;
import am.doit.dohome.pro.Adapter.MyLinearLayoutManager;
import am.doit.dohome.pro.Bean.BaseDeviceBean;
import am.doit.dohome.pro.Bean.BaseItemBean;
import am.doit.dohome.pro.Bean.GroupBean;
import am.doit.dohome.pro.Bean.UserBean;
import am.doit.dohome.pro.Component.NoScrollPullRefresh;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.MyView.Popup.MyFullScreenListView;
import am.doit.dohome.pro.MyView.Popup.MyInputCenterPopupView;
import am.doit.dohome.pro.MyView.Popup.MyListCenterPopupView;
import am.doit.dohome.pro.MyView.Popup.MyPopupListAdapter;
import am.doit.dohome.pro.MyView.Popup.PopupListView;
import am.doit.dohome.pro.MyView.RecyclerView.MyBaseDecoration;
import am.doit.dohome.pro.MyView.RecyclerView.MySimpleDividerLookup;
import am.doit.dohome.pro.Networking.Networking;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.ColorUtil;
import am.doit.dohome.pro.Utilities.MyStatusBarUtil;
import am.doit.dohome.pro.Utilities.Storage;
import am.doit.dohome.pro.Utilities.ToastUtil;
import am.doit.dohome.pro.Utilities.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.baoyz.widget.PullRefreshLayout;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.lxj.xpopup.interfaces.OnInputConfirmListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The activity is its own listener three ways: top-bar clicks go to onClick, device-row events
 * come from DevicesAdapter, and popup-menu picks arrive in doMenuAction.
 */
public class GroupItemActivity extends BaseActivity implements View.OnClickListener, DevicesAdapter.OnClickEventListener, MyPopupListAdapter.Listener {

    /**
     * Read from the intent's parcelable extra; its name becomes the title, and it is passed to
     * reloadGroup and to the result set by onRemoveThisGroup.
     */
    private GroupBean group;
    private String groupId;
    /**
     * Counts finished network callbacks in the current batch; each batch resets it to 0 and
     * compares it with the batch size to decide when to reload.
     */
    private int groupCount = 0;
    private RecyclerView mRecyclerView;
    private DevicesAdapter mDevicesAdapter;
    private NoScrollPullRefresh pullRefreshLayout;

    /**
     * Built once on first use and reused on later openings; tryToFinishGroupDetailPage closes it.
     */
    private MyFullScreenListView mGroupDetailPage;
    /**
     * Pending edits from the management page: devices that are not members but are now ticked, and
     * members that are now unticked.
     */
    private ArrayList<BaseDevice> mAddList;
    private ArrayList<BaseDevice> mRemoveList;
    private static final int ACTION_RENAME = 1;
    private static final int ACTION_DELETE = 2;

    /**
     * Both flags must be true before the management page may close; an empty batch sets its flag
     * at once, a non-empty one sets it after its 3-second timer.
     */
    private boolean IsNewDevsAddOver = false;
    private boolean IsNewDevsRemoveOver = false;
    /**
     * Time in milliseconds of the last power toggle; 0 until one happens, which makes every exit
     * delay 0.
     */
    private long LastCheckTime = 0;

    /**
     * Menu built by showPopupMenuNew; doMenuAction dismisses it and clears this reference before
     * acting.
     */
    private PopupListView mPopupListView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_group_item_detail);
        // Must run after setContentView, because it looks up views from that layout.
        viewInit();
    }

    private void viewInit() {
        // The code expects the intent to carry a bundle under "bundle" holding a GroupBean under
        // "group"; without either, the calls that follow fail.
        Bundle bundle = getIntent().getBundleExtra("bundle");
        group = bundle.getParcelable("group");
        groupId = group.getGroupId();
        initTopbar(true);
        mRecyclerView = findViewById(R.id.group_item_list);
        mRecyclerView.setLayoutManager(new MyLinearLayoutManager(this));
        // The adapter starts from the shared current-group list; later changes either edit that
        // list or replace it and then notify the adapter.
        mDevicesAdapter = new DevicesAdapter(this,R.layout.item_device_list, DeviceManager.shareInstance().getCurrGroupDeviceList(), this);
        mRecyclerView.setAdapter(mDevicesAdapter);

        pullRefreshLayout = findViewById(R.id.swipe_layout_refresh_group_item);
        pullRefreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Scrolling stays off while refreshing; DelayToRefresh turns it back on 2 seconds
                // later, together with stopping the spinner.
                pullRefreshLayout.setCanScroll(false);
                DelayToRefresh(2000);
            }
        });
    }

    private void initTopbar(boolean isLightStatusBar) {
        MyStatusBarUtil.setLightStatusBar(this,true);
        TextView title = findViewById(R.id.topbar_title);
        title.setTextColor(getResources().getColor(R.color.myTextColorBlack));
        title.setText(group.getGroupName());

        ImageView left = findViewById(R.id.topbar_left);
        left.setImageResource(R.drawable.topbar_back_black);
        left.setOnClickListener(this);

        ImageView right = findViewById(R.id.topbar_right);
        right.setImageResource(R.drawable.topbar_add_black);
        right.setOnClickListener(this);
        // The root bar is also routed to onClick, but onClick reacts only to the left and right
        // icons, so taps on the bar itself do nothing.
        findViewById(R.id.topbar_root).setOnClickListener(this);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Every return to this screen reloads the adapter from the shared list after 2 seconds.
        DelayToRefresh(2000);
    }

    /**
     * A Handler made with no arguments posts to the calling thread's looper, here the main thread,
     * so the adapter and the refresh layout are touched on the UI thread.
     */
    private void DelayToRefresh(long delay) {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mDevicesAdapter.refreshDatas(DeviceManager.shareInstance().getCurrGroupDeviceList());
                pullRefreshLayout.setRefreshing(false);
                pullRefreshLayout.setCanScroll(true);
            }
        }, delay);
    }

    // Remaining part of the requested delay since the last power toggle, never negative.
    private long getDelayMillis(long delayRequest) {
        long nowTime = System.currentTimeMillis();
        // Example: with a 1200 ms request and a toggle 500 ms ago, the result is 700; with a
        // toggle 2000 ms ago, it is negative and 0 is returned.
        long delayCurr = delayRequest - (nowTime - LastCheckTime);
        if (delayCurr <= 0) {
            return 0;
        } else {
            return delayCurr;
        }
    }

    @Override
    public void onBackPressed() {
        // Finishing waits out the rest of 1200 ms after the last power toggle; for example, a
        // toggle 300 ms earlier delays the finish by 900 ms.
        long delayMillis = getDelayMillis(1200);
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, delayMillis);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.topbar_left) {
            // The back icon uses the same delayed finish as the system back key.
            long delayMillis = getDelayMillis(1200);
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, delayMillis);

        } else if (v.getId() == R.id.topbar_right) {
            // The add icon opens the full-screen management page, not the three-entry popup menu.
            ShowGroupManagePage(this);
        }
    }
    /**
     * Resets the pending edit lists, fills the reused page with all devices (members ticked),
     * attaches a listener that records edits, and shows the page so that an outside touch cannot
     * close it.
     */
    public void ShowGroupManagePage(Context context) {
                if (mAddList == null) {
                    mAddList = new ArrayList<>();
                }
                if (mRemoveList == null) {
                    mRemoveList = new ArrayList<>();
                }

                // Clearing here keeps edits from an earlier opening of the page out of this
                // session's batches.
                mAddList.clear();
                mRemoveList.clear();

                {
                    if (mGroupDetailPage == null) {
                        mGroupDetailPage = new MyFullScreenListView(context);
                        mGroupDetailPage.setListItemLayout(R.layout.item_device_popup);
                        mGroupDetailPage.setItemDecoration(null, false);
                        mGroupDetailPage.setTitle(getString(R.string.group_device_management));
                    }
                    // LoadDevicesForGroup returns null when no devices are known, and that null is
                    // handed to the page as it is.
                    mGroupDetailPage.setDatas(LoadDevicesForGroup(), true);
                    mGroupDetailPage.setListener(new MyFullScreenListView.Listener() {
                        @Override
                        public void onItemClick(Object obj, boolean select) {
                            // The item object is the device id string, because LoadDevicesForGroup
                            // sets each item's id to the device id.
                            String devId = (String) obj;
                            BaseDevice dev = DeviceManager.shareInstance().getDeviceById(devId);
                            ArrayList<BaseDevice> currGroupDeviceList = DeviceManager.shareInstance().getCurrGroupDeviceList();
                            // Four cases: ticking a member cancels its pending removal, ticking a
                            // non-member queues an add, unticking a member queues a removal, and
                            // unticking a non-member cancels its add. Ticking a non-member twice
                            // therefore adds it to mAddList and then takes it out again.
                            if (select == true) { //select
                                if (currGroupDeviceList.contains(dev)) {
                                    mRemoveList.remove(dev);
                                } else {
                                    mAddList.add(dev);
                                }
                            } else { //not select
                                if (currGroupDeviceList.contains(dev)) {
                                    mRemoveList.add(dev);
                                } else {
                                    mAddList.remove(dev);
                                }
                            }
                        }

                        @Override
                        public void onViewClick(View view) {

                        }
                        @Override
                        public void onConfirm(View view, boolean action) {
                            // Both batches start on confirm; each one sets its own done flag, and
                            // the page closes once both are set.
                            if (action) {
                                onAddDeviceToGroup0(mAddList);
                                onRemoveDeviceFromGroup0(mRemoveList);
                            }
                        }
                    });

                    new XPopup.Builder(context)
                            .dismissOnTouchOutside(false)
                            .asCustom(mGroupDetailPage)
                            .show();

                }

    }
    /**
     * Builds one selectable row for every known device except those of category 8244. A row is
     * ticked when its device id appears among the current group's ids, and the method returns null
     * when the device list is null or empty.
     */
    public ArrayList<BaseItemBean> LoadDevicesForGroup(){
        ArrayList<BaseDevice> devices = null;
        devices = DeviceManager.shareInstance().getDeviceList();
        if((devices == null)||(devices.size()==0))
        {
            return null;
        }

        ArrayList<BaseDevice> currGroupDeviceList = DeviceManager.shareInstance().getCurrGroupDeviceList();
        ArrayList<String> currDeviceIdList = new ArrayList<>();
        // Membership is compared by device id string rather than by object, so a device still
        // counts as a member if the shared list holds a different object with the same id.
        if ((currGroupDeviceList != null) && (currGroupDeviceList.size() != 0)) {
            for (BaseDevice dev : currGroupDeviceList) {
                currDeviceIdList.add(dev.getDevice_id());
            }
        }

        ArrayList<BaseItemBean> mData = new ArrayList<>();
        int deviceCount = devices.size();
        for (int i = 0; i < deviceCount; i++) {
            BaseDevice device = devices.get(i);
            boolean selected = currDeviceIdList.contains(device.getDevice_id());
            // Devices of category 8244 never appear on the management page, so they cannot be
            // added or removed there.
            if (device.getCategory() != 8244) {
                BaseItemBean.Builder builder = BaseItemBean.builder(this)
                        .setId(device.getDevice_id())
                        .setType(device.getCategory())
                        .setText(device.getDevice_name())
                        .setKey(device.getState(this))
                        .setValue(device.getLocal() ? R.string.local_device : R.string.remote_device)
                        .setLogo(device.getDevIconId())
                        .setShowState(true)
                        .setSelected(selected);

                mData.add(builder.build());
            }
        }
        return mData;
    }

    /**
     * Builds a menu with ids 0, 1 and 2, which match the cases in doMenuAction, shows it next to
     * the anchor, and returns whether showPopup succeeded.
     */
    private boolean showPopupMenuNew(final Activity context, View anchor) {

        ArrayList<BaseItemBean> data = new ArrayList<>();

        BaseItemBean.Builder builder = BaseItemBean.builder(context)
                .setId(0)
                .setKey(R.string.add_device)
                .setLogo(R.drawable.dev_add);
        data.add(builder.build());

        builder = BaseItemBean.builder(context)
                .setId(1)
                .setKey(R.string.remove_device)
                .setLogo(R.drawable.dev_delete);
        data.add(builder.build());

        builder = BaseItemBean.builder(context)
                .setId(2)
                .setKey(R.string.remove_group)
                .setLogo(R.drawable.scene_remove);
        data.add(builder.build());

        MyPopupListAdapter adapter = new MyPopupListAdapter(context, data, this);

        RecyclerView listView = new RecyclerView(context);

        int pd = ColorUtil.dp2px(5);
        listView.setPadding(pd, pd, pd, pd);

        MyBaseDecoration decoration = new MyBaseDecoration();
        // Draws a 1-unit gray divider between menu rows.
        MySimpleDividerLookup lookup = new MySimpleDividerLookup(1,context.getResources().getColor(R.color.myGrayDark), 0, 0);
        decoration.setDividerLookup(lookup);

        mPopupListView = PopupListView.create(context, listView, adapter, decoration);

        boolean result = mPopupListView.showPopup(anchor);
        if (result == true) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void doMenuAction(int id) {

        // The menu is dismissed before any action runs, so the dialogs that follow open on their
        // own; an id outside 0 to 2 only dismisses it.
        if (mPopupListView != null) {
            mPopupListView.dismissPopup();
            mPopupListView = null;
        }

        switch (id) {
            case 0:
                onAddDeviceToGroup();
                break;

            case 1:
                onRemoveDeviceFromGroup();
                break;

            case 2:
                onRemoveThisGroup();
                break;
        }
    }

    /**
     * Sends one add request per device in the list. Every reply, success or failure, advances
     * groupCount, and the reply that brings the count to the list size triggers reloadGroup.
     */
    private void onAddDeviceToGroup0(ArrayList<BaseDevice> devList) {
        groupCount = 0;
        // An empty batch counts as finished at once, so the page can close as soon as the remove
        // side is done.
        if (devList.size() == 0) {
            IsNewDevsAddOver = true;
            return;
        }
        if (groupId == null) {
            return;
        }

        String NotBindNames = "";
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectionPool(new ConnectionPool(5, 10, TimeUnit.MINUTES))
                .build();

        // A device without a user is skipped, because the request needs that user's open id and
        // token; its name is gathered for one combined toast.
        for (final BaseDevice dev:devList) {
            if (dev.getUsr() == null) {
                NotBindNames += (dev.getDeviceInfo().getDeviceName() + " ");
                continue;
            }

            Request request = new Request.Builder()
                    .get()
                    .url("https://api.lightcloud.example/mobile_app/device_group_add.php?open_id="+ dev.getUsr().getOpenId() +"&token="+ dev.getUsr().getToken() +"&group_id=" + groupId + "&device_id=" + dev.getDeviceInfo().getDeviceId())
                    .build();
            // enqueue sends the request in the background, so these callbacks run on the client's
            // worker threads and not on the UI thread.
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A failed request also counts toward the total, so reloadGroup still runs
                    // after the last reply, and the server's list then shows what actually took
                    // effect.
                    if (++groupCount == devList.size()) {
                        reloadGroup();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Any HTTP response, whatever its status, adds the device to the shared list
                    // right away; the reload that follows replaces that list.
                    DeviceManager.shareInstance().getCurrGroupDeviceList().add(dev);
                    // Example: with three devices, the third callback to finish raises the count
                    // to 3, which equals the size, so reloadGroup runs once.
                    if (++groupCount == devList.size()) {
                        reloadGroup();
                    }
                }
            });
        }

        if (!TextUtils.equals(NotBindNames,"")) {
            Toast.makeText(GroupItemActivity.this, NotBindNames+getString(R.string.not_bind_dev_cannot_group), Toast.LENGTH_LONG).show();
        }

        // After a fixed 3 seconds, whether or not the replies have arrived, the add side is marked
        // done, the page may close, and the adapter is refreshed.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                IsNewDevsAddOver = true;
                tryToFinishGroupDetailPage();
                mDevicesAdapter.notifyDataSetChanged();
            }
        }, 3000);
    }

    /**
     * Offers every device outside the group in an unticked multi-choice dialog, and on confirm
     * passes the ticked ones to onAddDeviceToGroup0.
     */
    private void onAddDeviceToGroup() {
        final ArrayList<BaseDevice> devList = DeviceManager.shareInstance().getDevicesOutOfCurrGroup();
        if (devList.size() == 0) {
            Toast.makeText(this, getString(R.string.all_dev_is_added), Toast.LENGTH_SHORT).show();
            return;
        }

        String[] items = new String[devList.size()];
        // The same array sets the dialog's starting ticks and records the user's choices, which
        // the confirm handler then reads.
        final boolean[] defVal = new boolean[devList.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = devList.get(i).getDeviceInfo().getDeviceName();
            defVal[i] = false;
        }

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.add_device))
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ArrayList<BaseDevice> toAdd = new ArrayList<BaseDevice>();
                        if (defVal == null) {
                            return;
                        } else if (defVal.length == 0) {
                            return;
                        }

                        // Index j matches devList because the item names were built from that list
                        // in the same order.
                        for (int j = 0; j < defVal.length; j ++) {
                             if (defVal[j]) {
                                 toAdd.add(devList.get(j));
                             }
                        }

                        onAddDeviceToGroup0(toAdd);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .setMultiChoiceItems(items, defVal, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int index, boolean b) {
                        defVal[index] = b;

                        if (b) {
                            String addDevId = devList.get(index).getDevice_id();
                            // A device whose id contains one of these markers is refused: a toast
                            // appears and its entry is reset to false, so it is left out of the
                            // batch.
                            if ((addDevId.contains("_DT-OTP-WY"))
                                    || (addDevId.contains("_DT-OTP-WYRGB"))
                                    || (addDevId.contains("_DT-OTP-STRIP"))) {
                                ToastUtil.showToast(GroupItemActivity.this,R.string.tips_add_otp_to_group);
                                defVal[index] = false;
                            }
                        }
                    }
                })
                .create();
        dialog.show();

    }

    /**
     * Mirrors the add path using the delete request, except that skipped devices get no toast and
     * each response removes the device from the shared list.
     */
    private void onRemoveDeviceFromGroup0(ArrayList<BaseDevice> devList) {
        groupCount = 0;
        if (devList.size() == 0) {
            IsNewDevsRemoveOver = true;
            return;
        }
        if (groupId == null) {
            return;
        }

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectionPool(new ConnectionPool(5, 10, TimeUnit.MINUTES))
                .build();
        for (final BaseDevice dev:devList) {
            // As in the add path, a device without a user is skipped because the request needs
            // that user's open id and token.
            if (dev.getUsr() == null) {
                continue;
            }
            Request request = new Request.Builder()
                    .get()
                    .url("https://api.lightcloud.example/mobile_app/device_group_delete.php?open_id="+ dev.getUsr().getOpenId() +"&token="+ dev.getUsr().getToken() +"&group_id=" + groupId + "&device_id=" + dev.getDeviceInfo().getDeviceId())
                    .build();
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (++groupCount == devList.size()) {
                        reloadGroup();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Any HTTP response removes the device from the shared list by object
                    // equality, before the reload replaces the list.
                    DeviceManager.shareInstance().getCurrGroupDeviceList().remove(dev);
                    if (++groupCount == devList.size()) {
                        reloadGroup();
                    }
                }
            });
        }

        // As in the add path, after 3 seconds the remove side is marked done, the page close is
        // tried, and the adapter is refreshed.
        final Handler handler1 = new Handler();
        handler1.postDelayed(new Runnable() {
            @Override
            public void run() {
                IsNewDevsRemoveOver = true;
                tryToFinishGroupDetailPage();
                mDevicesAdapter.notifyDataSetChanged();
            }
        }, 3000);
    }

    /**
     * Closes the management page only when it exists and both batches are marked done; the method
     * is synchronized on the activity.
     */
    synchronized public void tryToFinishGroupDetailPage() {
        if (mGroupDetailPage != null) {
            if ((IsNewDevsAddOver) && (IsNewDevsRemoveOver)) {
                mGroupDetailPage.finishPopupView();
            }
        }
    }

    /**
     * Offers the current members, taken from the live shared list, in an unticked multi-choice
     * dialog, and passes the ticked ones to onRemoveDeviceFromGroup0.
     */
    private void onRemoveDeviceFromGroup() {
        final ArrayList<BaseDevice> devList = DeviceManager.shareInstance().getCurrGroupDeviceList();
        if (devList.size() == 0) {
            Toast.makeText(this, getString(R.string.no_dev_to_remove), Toast.LENGTH_SHORT).show();
            return;
        }

        String[] items = new String[devList.size()];
        final boolean[] defVal = new boolean[devList.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = devList.get(i).getDeviceInfo().getDeviceName();
            defVal[i] = false;
        }

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.remove_device))
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ArrayList<BaseDevice> toAdd = new ArrayList<BaseDevice>();
                        if (defVal == null) {
                            return;
                        } else if (defVal.length == 0) {
                            return;
                        }

                        // Indices are read from devList when confirm is pressed, so they match
                        // only while that list is unchanged.
                        for (int j = 0; j < defVal.length; j ++) {
                            if (defVal[j]) {
                                toAdd.add(devList.get(j));
                            }
                        }

                        onRemoveDeviceFromGroup0(toAdd);

                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .setMultiChoiceItems(items, defVal, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int index, boolean b) {
                        defVal[index] = b;
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Sends no request itself: after confirmation it returns result code 10 with the group id
     * under "groupId" and finishes.
     */
    public void onRemoveThisGroup() {
         new XPopup.Builder(this)
                 .dismissOnTouchOutside(false)
                 .asConfirm(getString(R.string.remove_group), getString(R.string.remove_confirm),
                         new OnConfirmListener() {
                             @Override
                             public void onConfirm() {
                                 Intent intent = new Intent();
                                 intent.putExtra("groupId", group.getGroupId());
                                 setResult(10, intent);
                                 finish();
                             }
                         })
                 .bindLayout(R.layout.my_xpopup_confirm)
                 .show();

    }

    /**
     * Fetches this group's devices from the server. On success, on the UI thread, it replaces the
     * shared list and refreshes the adapter; on failure it shows a toast.
     */
    public void reloadGroup() {
        Networking.loadGroupItems(this, group, new Networking.LoadGroupItemsCallback() {
            @Override
            public void onLoadGroupItemsSuccess(final BaseDeviceBean[] itemBeans, final GroupBean groupBean){
                if (GroupItemActivity.this == null) {
                    return;
                }

                // The callback may arrive off the UI thread, so the list swap and adapter refresh
                // are posted to it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DeviceManager.shareInstance().setCurrGroupDeviceList(itemBeans);
                        mDevicesAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onLoadGroupItemsFailed() {
                if (GroupItemActivity.this == null) {
                    return;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(GroupItemActivity.this, getString(R.string.load_failed), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Loads every group, then each group's devices into a map, and after all per-group callbacks
     * have finished sets the shared list to this group's entry.
     */
    public void reloadGroups() {
        groupCount = 0;

        if (!Utils.isLoginWithDialog(this)) {
            return;
        }

        final ArrayList<GroupBean> groups = new ArrayList<>();
        final HashMap<String, BaseDeviceBean[]> groupMap = new HashMap<>();

        Networking.loadGroups(this, new Networking.LoadGroupsCallback() {
            @Override
            public void onLoadGroupsSuccess(GroupBean[] groupBeans) {
                // With no groups returned, only the adapter is refreshed and the shared list is
                // left unchanged.
                if ((groupBeans == null) || (groupBeans.length == 0)) {
                    if (GroupItemActivity.this == null) {
                        return;
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDevicesAdapter.notifyDataSetChanged();
                        }
                    });
                    return;
                }

                final int grounNum = groupBeans.length;
                for (int i = 0; i < groupBeans.length; i++) {
                    final GroupBean groupBean = groupBeans[i];
                    groups.add(groupBean);
                    Networking.loadGroupItems(GroupItemActivity.this, groupBean, new Networking.LoadGroupItemsCallback() {
                        @Override
                        public void onLoadGroupItemsSuccess(BaseDeviceBean[] itemBeans, GroupBean groupBean) {
                            // Per-group callbacks can run at the same time on different threads,
                            // so the map update and the counter step share one lock.
                            synchronized (groupMap) {
                                groupMap.put(groupBean.getGroupId(), itemBeans);
                                // Example: with four groups, whichever callback, success or
                                // failure, is fourth to finish swaps in the list.
                                if (++groupCount == grounNum) {
                                    if (GroupItemActivity.this == null) {
                                        return;
                                    }

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            DeviceManager.shareInstance().setCurrGroupDeviceList(groupMap.get(groupId));
                                            mDevicesAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void onLoadGroupItemsFailed() {
                            synchronized (groupMap) {
                                if (++groupCount == grounNum) {
                                    if (GroupItemActivity.this == null) {
                                        return;
                                    }

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // If this group's own fetch failed, the map has no
                                            // entry for it, and null is passed to
                                            // setCurrGroupDeviceList.
                                            DeviceManager.shareInstance().setCurrGroupDeviceList(groupMap.get(groupId));
                                            mDevicesAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onLoadGroupsFailed() {
                if (GroupItemActivity.this == null) {
                    return;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(GroupItemActivity.this, getString(R.string.load_error), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onTokenFailed() {
                // An expired token deletes the stored user data under the given keys and closes
                // the screen.
                ToastUtil.showToastInThread(GroupItemActivity.this, R.string.tips_login_again_for_token);
                Storage.removeDataByKey(GroupItemActivity.this, "keyUser", "keyUserData");
                GroupItemActivity.this.finish();
            }
        });
    }

    @Override
    public void onDeviceRename(final BaseDevice dev, int position) {
        MyInputCenterPopupView centerPopupView = new MyInputCenterPopupView(this, getString(R.string.rename),
                dev.getDevice_name(),
                getString(R.string.rename_content));
        centerPopupView.setInputConfirmListener(new OnInputConfirmListener() {

            @Override
            public void onConfirm(String text) {
                onDeviceRename0(dev, text);
            }
        });
        new XPopup.Builder(this)
                .dismissOnTouchOutside(false)
                .asCustom(centerPopupView)
                .show();
    }
    private void onDeviceRename0(final BaseDevice dev, final String newName) {
        // Falls back to the stored login user when the device has none; with neither, nothing is
        // sent and no message is shown.
        UserBean user = dev.getUsr();
        if (user == null) {
            user = Storage.getUser(this);
        }

        if (user == null) {
            return;
        }

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.MINUTES)
                .connectionPool(new ConnectionPool(5, 8, TimeUnit.MINUTES))
                .build();

        Request request = new Request.Builder()
                .get()
                .url("https://api.lightcloud.example/mobile_app/device_modify.php?open_id=" + user.getOpenId() +"&token=" + user.getToken() +"&device_id=" + dev.getDeviceInfo().getDeviceId() + "&device_name=" + Uri.encode(newName))
                .build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtil.showToastInThread(GroupItemActivity.this, R.string.action_failed);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The local name is updated on any HTTP response. The adapter is notified on the UI
                // thread, as the network callback may arrive on another thread.
                dev.getDeviceInfo().setDeviceName(newName);
                if (mDevicesAdapter != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDevicesAdapter.notifyDataSetChanged();
                        }
                    });
                }
                ToastUtil.showToastInThread(GroupItemActivity.this,R.string.action_ok);
            }
        });
    }

    @Override
    public void onDeviceDelete(BaseDevice device, int position) {
        // Removes one device through the same batch path, so it resets groupCount and triggers the
        // reload and the 3-second timer.
        ArrayList<BaseDevice> devToDel = new ArrayList<>();
        devToDel.add(device);
        onRemoveDeviceFromGroup0(devToDel);
    }


    @Override
    public void onDeviceItemClicked(BaseDevice dev) {
        // Opens the device's own control screen.
        dev.goToControlActivity(this);
    }

    @Override
    public void onDeviceItemLongClicked(BaseDevice device) {
        ShowLongClickMenu(device);
    }


    /**
     * Shows a centered two-entry menu (rename with id 1, remove with id 2); the listener sends
     * positions 1 and 2 to rename and remove and ignores other positions.
     */
    public void ShowLongClickMenu(final BaseDevice device) {

        ArrayList<BaseItemBean> data = new ArrayList<>();
        BaseItemBean.Builder builderTem = BaseItemBean.builder(this)
                .setId(1)  //Index: 1
                .setKey(R.string.item_rename)
                .setLogo(R.drawable.ui4_edit).setSelected(true);
        data.add(builderTem.build());

        builderTem = BaseItemBean.builder(this)
                .setId(2)  //Index: 2
                .setKey(R.string.item_remove)
                .setLogo(R.drawable.ui4_delete)
                .setSelected(false);
        data.add(builderTem.build());


        MyListCenterPopupView centerPopupView = new MyListCenterPopupView(this, "", data, false);
        centerPopupView.setPopupLayout(R.layout.my_xpopup_center_list_menu);
        centerPopupView.setListItemLayout(R.layout.my_xpopup_center_list_item_meun);
        centerPopupView.setControlPanel(null,"");

        new XPopup.Builder(this)
                .dismissOnTouchOutside(false)
                .asCustom(centerPopupView)
                .show();
        centerPopupView.setListener(new MyListCenterPopupView.SimpleListener() {
            @Override
            public void onItemClick(int position) {
                switch (position) {
                    case 1:  //Index: 1
                        onDeviceRename(device, 0);

                        break;

                    case 2:  //Index: 2
                        onDeviceDelete(device, 0);
                        break;
                }
            }
        });
    }

    public void showDeleteConfirmPopup(Context context, String title, String content) {
        // Shows a confirm dialog in the shared layout that cannot be closed by an outside touch;
        // its confirm action does nothing.
        new XPopup.Builder(context)
                .dismissOnTouchOutside(false)
                .asConfirm(title, content,
                        new OnConfirmListener() {
                            @Override
                            public void onConfirm() {

                            }
                        })
                .bindLayout(R.layout.my_xpopup_confirm)
                .show();
    }

    @Override
    public void onDevicePowerClicked(BaseDevice dev, boolean on) {
        // A null device is ignored, and an offline one only gets a toast, so LastCheckTime changes
        // only when a command is actually sent.
        if (dev == null) {
            return;
        }

        if (!dev.isOnline()) {
            Toast.makeText(GroupItemActivity.this, getString(R.string.offline), Toast.LENGTH_SHORT).show();
            return;
        }

        if (on) {
            dev.turnOn();
        } else {
            dev.turnOff();
        }

        // Recording the time here makes leaving the screen wait out the rest of 1200 ms after this
        // toggle.
        LastCheckTime = System.currentTimeMillis();
    }

}
