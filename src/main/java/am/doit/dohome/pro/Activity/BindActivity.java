/*
 * Shows and edits which accounts are bound to one device. onCreate reads the device id, sets up a
 * list whose rows each open a confirmation, and fetches the accounts with loadUsers. Both requests
 * go through one OkHttp client and come back on its worker threads, so list changes are posted to
 * the UI thread. A confirmed unbind calls unbindUser, which reloads the list once the server
 * answers.
 */
package am.doit.dohome.pro.Activity;

import am.doit.dohome.pro.Adapter.BaseViewHolder;
import am.doit.dohome.pro.Adapter.MyBaseAdapter;
import am.doit.dohome.pro.Bean.UserBean;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.Constants;
import am.doit.dohome.pro.Utilities.MyStatusBarUtil;
import am.doit.dohome.pro.Utilities.Storage;
import am.doit.dohome.pro.Utilities.ToastUtil;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnConfirmListener;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Accounts bound to one device ("bundle" extra with "devId"), from get_device_user.php, which
 * answers with [{"uid":...}, ...] or null. Tapping an account unbinds it from the device
 * (unbind_device_user.php) after a confirmation.
 */
public class BindActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Device id from the launching intent; the title lookup and every request use it.
     */
    private String mDeviceId;
    /**
     * Starts as the adapter's empty list; after the first load the adapter holds the list built
     * from the response instead.
     */
    private ArrayList<String> mUsers = new ArrayList<>();
    private MyBaseAdapter<String> mAdapter;
    private OkHttpClient mHttpClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind);
        mDeviceId = getIntent().getBundleExtra("bundle").getString("devId");
        initTopbar();

        RecyclerView rvUsers = findViewById(R.id.rv_bind_users);
        rvUsers.setLayoutManager(new LinearLayoutManager(this));
        // itemRefresh is false, so every update rebinds rows in full through bindViewHolder.
        mAdapter = new MyBaseAdapter<String>(R.layout.base_item, this, mUsers, false) {
            @Override
            public void bindViewHolder(BaseViewHolder holder, final String uid, int pos) {
                // Rows show only the account id; the logo and state slots of the shared item
                // layout are hidden.
                holder.setVisibility(R.id.base_item_logo, View.GONE);
                holder.setVisibility(R.id.base_item_state, View.GONE);
                holder.setTextView(R.id.base_item_key, uid);
                holder.setClickListener(R.id.base_item_root, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmUnbind(uid);
                    }
                });
            }
        };
        rvUsers.setAdapter(mAdapter);

        // One client serves both requests and keeps up to 5 idle connections alive for 8 minutes.
        mHttpClient = new OkHttpClient.Builder()
                .connectionPool(new ConnectionPool(5, 8, TimeUnit.MINUTES))
                .build();
        loadUsers();
    }

    private void initTopbar() {
        MyStatusBarUtil.setLightStatusBar(this, true);
        TextView title = findViewById(R.id.topbar_title);
        // Falls back to the generic bind title when the device is not in the manager's list.
        BaseDevice device = DeviceManager.shareInstance().getDeviceById(mDeviceId);
        title.setText(device == null ? getString(R.string.device_bind) : device.getDevice_name());
        findViewById(R.id.topbar_left).setOnClickListener(this);
        findViewById(R.id.topbar_right).setVisibility(View.INVISIBLE);
    }

    /**
     * Only the back arrow has this activity as its listener, so any click here closes the screen.
     */
    @Override
    public void onClick(View v) {
        finish();
    }

    private void loadUsers() {
        UserBean user = Storage.getUser(this);
        // Without a stored user nothing is requested and the list stays as it is.
        if (user == null) return;
        Request request = new Request.Builder()
                .get()
                .url(Constants.URL_GET_DEVICE_USERS + "?open_id=" + user.getOpenId() + "&token=" + user.getToken()
                        + "&device_id=" + mDeviceId)
                .build();
        // Callbacks arrive on an OkHttp worker thread, not the UI thread.
        mHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed request leaves the current list untouched and only shows a toast.
                ToastUtil.showToastInThread(BindActivity.this, R.string.load_failed);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final ArrayList<String> users = new ArrayList<>();
                try {
                    JSONArray array = new JSONArray(response.body().string());
                    for (int i = 0; i < array.length(); i++) {
                        // A row without uid stops parsing there; the ids read before it are still
                        // shown.
                        users.add(array.getJSONObject(i).getString("uid"));
                    }
                } catch (JSONException e) {
                    // "null" or anything else that is not a list means nobody is bound.
                    e.printStackTrace();
                }
                // The adapter must be touched on the UI thread, so the new list is posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.refreshDatas(users);
                    }
                });
            }
        });
    }

    /**
     * The popup cannot be dismissed by tapping outside; only its buttons close it, and only
     * confirm unbinds.
     */
    private void confirmUnbind(final String uid) {
        new XPopup.Builder(this)
                .dismissOnTouchOutside(false)
                .asConfirm(uid, getString(R.string.remove_confirm), new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        unbindUser(uid);
                    }
                })
                .bindLayout(R.layout.my_xpopup_confirm)
                .show();
    }

    /**
     * Any HTTP answer counts as done; the list is then reloaded from the cloud.
     */
    private void unbindUser(String uid) {
        UserBean user = Storage.getUser(this);
        if (user == null) return;
        Request request = new Request.Builder()
                .get()
                .url(Constants.URL_UNBIND_ACCOUNT + "?open_id=" + user.getOpenId() + "&token=" + user.getToken()
                        + "&device_id=" + mDeviceId + "&uid=" + Uri.encode(uid))
                .build();
        mHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtil.showToastInThread(BindActivity.this, R.string.action_failed);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // enqueue can be called from any thread, so reloading from this worker thread
                // works; the new list still reaches the adapter through runOnUiThread.
                ToastUtil.showToastInThread(BindActivity.this, R.string.action_ok);
                loadUsers();
            }
        });
    }
}
