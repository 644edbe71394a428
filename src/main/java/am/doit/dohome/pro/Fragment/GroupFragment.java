/*
 * Shows the user's cloud groups and acts on them. loadGroups asks Networking for the group list
 * and then for each group's devices, collecting the answers in fresh local collections. Once every
 * group has answered, it copies them into mGroups and mGroupMap on the UI thread. The adapter
 * holds these same two objects, so notifyDataSetChanged alone shows the changes. Rename and delete
 * go out as GET requests carrying the stored open_id and token. Opening a group hands its devices
 * to DeviceManager and records its id, which refreshList later uses to read the list back.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.MainActivity;
import am.doit.dohome.pro.Adapter.GroupAdapter;
import am.doit.dohome.pro.Bean.BaseDeviceBean;
import am.doit.dohome.pro.Bean.GroupBean;
import am.doit.dohome.pro.Bean.UserBean;
import am.doit.dohome.pro.Component.NoScrollPullRefresh;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.MyView.Popup.MyInputCenterPopupView;
import am.doit.dohome.pro.Networking.Networking;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.Constants;
import am.doit.dohome.pro.Utilities.Storage;
import am.doit.dohome.pro.Utilities.ToastUtil;
import am.doit.dohome.pro.Utilities.Utils;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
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
 * Groups tab of MainActivity: the user's cloud groups with a power switch for the whole group and
 * one per category (lights, plugs, fans). Swipe buttons rename or delete a group; a tap opens
 * GroupItemActivity.
 */
public class GroupFragment extends BaseFragment implements GroupAdapter.OnClickEventListener {

    private View rootView;
    private RecyclerView mRecyclerView;
    private NoScrollPullRefresh pullRefreshLayout;
    private GroupAdapter mGroupAdapter;
    /**
     * Passed to GroupAdapter in onActivityCreated and only ever cleared and refilled, never
     * reassigned, so the adapter keeps seeing the current contents.
     */
    private ArrayList<GroupBean> mGroups = new ArrayList<>();
    /**
     * Device info per group id. A group whose device request failed has no entry, so lookups
     * return null for it.
     */
    private HashMap<String, BaseDeviceBean[]> mGroupMap = new HashMap<>();
    /**
     * The group last opened in GroupItemActivity, whose device list may have changed there.
     */
    private String mOpenedGroupId;
    /**
     * Built on the first rename or delete and reused for later requests.
     */
    private OkHttpClient mHttpClient;

    public GroupFragment() {
    }

    @Override
    protected void HandleFragmentVisible(boolean isVisible) {
        // The groups are reloaded each time this tab becomes visible, not only on a pull.
        if (isVisible)
            loadGroups();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_group, null);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mRecyclerView = rootView.findViewById(R.id.rv_group_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mGroupAdapter = new GroupAdapter(mActivity, R.layout.item_group_list, mGroups, mGroupMap, this);
        mRecyclerView.setAdapter(mGroupAdapter);

        pullRefreshLayout = rootView.findViewById(R.id.swipe_layout_refresh_group);
        pullRefreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Touches are frozen while the reload runs. Each callback path of loadGroups ends
                // in stopRefreshing, which unfreezes the layout.
                pullRefreshLayout.setCanScroll(false);
                loadGroups();
            }
        });
        mIsFragOk = true;
    }

    /**
     * Reloads every group and the devices in each from the cloud; the list is redrawn once every
     * group has answered.
     */
    public void loadGroups() {
        if (!Utils.isLoginWithDialog(mActivity)) {
            stopRefreshing();
            return;
        }

        // Answers are gathered here rather than in mGroups. The list on screen stays as it is
        // until every group has answered, and a failed list request leaves it unchanged.
        final ArrayList<GroupBean> groups = new ArrayList<>();
        final HashMap<String, BaseDeviceBean[]> groupMap = new HashMap<>();

        Networking.loadGroups(mActivity, new Networking.LoadGroupsCallback() {
            @Override
            public void onLoadGroupsSuccess(GroupBean[] groupBeans) {
                if (groupBeans == null || groupBeans.length == 0) {
                    showGroups(groups, groupMap);
                    return;
                }

                final int groupNum = groupBeans.length;
                // A one-element array so the anonymous callbacks can increment it; it is touched
                // only inside synchronized (groupMap). Example: with 3 groups where 2 succeed and
                // 1 fails, the third answer, whichever it is, brings the count to 3, and
                // showGroups runs once.
                final int[] answered = {0};
                for (GroupBean groupBean : groupBeans) {
                    groups.add(groupBean);
                    Networking.loadGroupItems(mActivity, groupBean, new Networking.LoadGroupItemsCallback() {
                        @Override
                        public void onLoadGroupItemsSuccess(BaseDeviceBean[] itemBeans, GroupBean group) {
                            synchronized (groupMap) {
                                groupMap.put(group.getGroupId(), itemBeans);
                                if (++answered[0] == groupNum) {
                                    showGroups(groups, groupMap);
                                }
                            }
                        }

                        @Override
                        public void onLoadGroupItemsFailed() {
                            // A failed group still counts, so it cannot hold back the display. It
                            // stays in the list but gets no device entry.
                            synchronized (groupMap) {
                                if (++answered[0] == groupNum) {
                                    showGroups(groups, groupMap);
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onLoadGroupsFailed() {
                ToastUtil.showToastInThread(mActivity, R.string.load_error);
                stopRefreshingInThread();
            }

            @Override
            public void onTokenFailed() {
                ToastUtil.showToastInThread(mActivity, R.string.tips_login_again_for_token);
                Storage.removeDataByKey(mActivity, "keyUser", "keyUserData");
                stopRefreshingInThread();
            }
        });
    }

    private void showGroups(final ArrayList<GroupBean> groups, final HashMap<String, BaseDeviceBean[]> groupMap) {
        // The answers are handed to the UI thread here, so the lists the adapter reads change only
        // inside this runnable.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mGroups.clear();
                mGroups.addAll(groups);
                mGroupMap.clear();
                mGroupMap.putAll(groupMap);
                mGroupAdapter.notifyDataSetChanged();
                stopRefreshing();
            }
        });
    }

    private void stopRefreshing() {
        // Null until onActivityCreated has run, so an earlier call does nothing.
        if (pullRefreshLayout != null) {
            pullRefreshLayout.setRefreshing(false);
            pullRefreshLayout.setCanScroll(true);
        }
    }

    private void stopRefreshingInThread() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopRefreshing();
            }
        });
    }

    /**
     * Redraws the groups from what is held here, taking the device list of the group last opened
     * from GroupItemActivity, where devices may have been added or removed.
     */
    public void refreshList() {
        if (mGroupAdapter == null) return;
        // Skipped when the group has since been removed or dropped by a reload, so a stale id
        // cannot add an entry back.
        if (mOpenedGroupId != null && mGroupMap.containsKey(mOpenedGroupId)) {
            ArrayList<BaseDevice> devices = DeviceManager.shareInstance().getCurrGroupDeviceList();
            BaseDeviceBean[] beans = new BaseDeviceBean[devices.size()];
            for (int i = 0; i < beans.length; i++) {
                beans[i] = devices.get(i).getDeviceInfo();
            }
            mGroupMap.put(mOpenedGroupId, beans);
        }
        mGroupAdapter.notifyDataSetChanged();
    }

    /**
     * Deletes the group in the cloud; it leaves the list at once and comes back with a reload if
     * the request fails.
     */
    public void onGroupItemRemove(String groupId) {
        // Only the first group with this id is removed.
        for (int i = 0; i < mGroups.size(); i++) {
            if (TextUtils.equals(mGroups.get(i).getGroupId(), groupId)) {
                mGroups.remove(i);
                break;
            }
        }
        mGroupMap.remove(groupId);
        // Before onActivityCreated the adapter is null; the lists are still updated then.
        if (mGroupAdapter != null) mGroupAdapter.notifyDataSetChanged();

        // There is no group to rename, so a successful answer only shows the OK toast.
        sendGroupRequest(Constants.URL_REMOVE_GROUP + "?group_id=" + groupId, null, null);
    }

    private void onGroupRename(final GroupBean group, final String newName) {
        if (TextUtils.isEmpty(newName)) {
            ToastUtil.showToast(mActivity, R.string.not_input_name);
            return;
        }
        // Only the name is URL-encoded; the group id is appended as it stands.
        sendGroupRequest(Constants.URL_RENAME_GROUP + "?group_id=" + group.getGroupId() + "&group_name=" + Uri.encode(newName),
                group, newName);
    }

    /**
     * Any HTTP answer counts as done, as with group_add.php. A rename is applied to the group then;
     * a failed request reloads the groups from the cloud.
     */
    private void sendGroupRequest(String url, final GroupBean renamed, final String newName) {
        UserBean user = Storage.getUser(mActivity);
        // Without a stored user nothing is sent and no toast shows. A group removed from the list
        // stays hidden until the next reload.
        if (user == null) return;
        if (mHttpClient == null) {
            mHttpClient = new OkHttpClient.Builder()
                    .connectionPool(new ConnectionPool(5, 8, TimeUnit.MINUTES))
                    .build();
        }
        Request request = new Request.Builder()
                .get()
                .url(url + "&open_id=" + user.getOpenId() + "&token=" + user.getToken())
                .build();
        mHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtil.showToastInThread(mActivity, R.string.action_failed);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reloading replaces the local lists with the cloud's, which brings back a
                        // group that was removed only locally.
                        loadGroups();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (renamed != null) {
                            // Changes the same GroupBean object held in mGroups, so the row shows
                            // the new name without a reload.
                            renamed.setGroupName(newName);
                            mGroupAdapter.notifyDataSetChanged();
                        }
                        ToastUtil.showToast(mActivity, R.string.action_ok);
                    }
                });
            }
        });
    }

    @Override
    public void onGroupItemClicked(int position) {
        GroupBean group = mGroups.get(position);
        // GroupItemActivity lists the devices of the current group held by DeviceManager.
        DeviceManager.shareInstance().setCurrGroupDeviceList(mGroupMap.get(group.getGroupId()));
        // Remembered so refreshList can write the device list back under this group.
        mOpenedGroupId = group.getGroupId();
        Bundle bundle = new Bundle();
        bundle.putParcelable("group", group);
        ((MainActivity) mActivity).goToGroupItemActivity(bundle);
    }

    @Override
    public void onGroupItemLongClicked(int position) {
        // A long press goes through the same confirm dialog as the swipe delete button.
        onGroupItemRemove(position);
    }

    @Override
    public void onGroupItemRemove(final int position) {
        // The id is captured now, so the confirm removes this group even if positions shift while
        // the dialog is open.
        final String groupId = mGroups.get(position).getGroupId();
        new XPopup.Builder(mActivity)
                .dismissOnTouchOutside(false)
                .asConfirm(getString(R.string.remove_group), getString(R.string.remove_confirm),
                        new OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                // Calls the String overload, which does the local removal and the
                                // cloud request.
                                onGroupItemRemove(groupId);
                            }
                        })
                .bindLayout(R.layout.my_xpopup_confirm)
                .show();
    }

    @Override
    public void onGroupItemRename(int position) {
        final GroupBean group = mGroups.get(position);
        MyInputCenterPopupView inputPopupView = new MyInputCenterPopupView(mActivity, getString(R.string.rename),
                group.getGroupName(), getString(R.string.rename_content));
        inputPopupView.setInputConfirmListener(new OnInputConfirmListener() {
            @Override
            public void onConfirm(String text) {
                onGroupRename(group, text);
            }
        });
        new XPopup.Builder(mActivity).dismissOnTouchOutside(false).asCustom(inputPopupView).show();
    }

    /**
     * Switches the group's devices of the category ("all", "light", "plug" or "fan"); the rows show
     * the new states until the devices report theirs.
     */
    @Override
    public void onGroupPowerClicked(int position, String category, boolean isOn) {
        BaseDeviceBean[] beans = mGroupMap.get(mGroups.get(position).getGroupId());
        if (beans == null) return;
        HashMap<String, Boolean> presetMap = new HashMap<>();
        for (BaseDeviceBean bean : beans) {
            BaseDevice dev = DeviceManager.shareInstance().getDeviceById(bean.getDeviceId());
            // Devices that DeviceManager does not know are skipped and get no preset state.
            if (dev == null) continue;
            // The "all" category matches every device; any other value must equal the device's own
            // category.
            if (!TextUtils.equals(category, BaseDevice.DEV_CATEGORY_ALL)
                    && !TextUtils.equals(category, dev.getDeviceCategory())) continue;
            if (isOn) {
                dev.turnOn();
            } else {
                dev.turnOff();
            }
            presetMap.put(dev.getDevice_id(), isOn);
        }
        // The adapter gets the states keyed by device id. A category with no matching device hands
        // it an empty map.
        mGroupAdapter.setPersetDevices(presetMap);
    }

    @Override
    public void onGroupItemSwiped(int position, boolean swipeEnable) {
    }
}
