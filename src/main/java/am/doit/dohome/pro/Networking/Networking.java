/*
 * Wraps a remote HTTP API: refreshing the stored user's open id and token, loading the group list,
 * and loading the devices of one group. Each call reads the user saved by Storage, builds a GET
 * request with credentials in the query and enqueues it on OkHttp. Results therefore reach the
 * caller through the callback interfaces on OkHttp's worker thread, not the UI thread. loadGroups
 * and updateToken work together: a ret 9 reply to loadGroups triggers updateToken, which stores
 * new credentials, and loadGroups then runs again with them.
 */
package am.doit.dohome.pro.Networking;

import am.doit.dohome.pro.Bean.BaseDeviceBean;
import am.doit.dohome.pro.Bean.GroupBean;
import am.doit.dohome.pro.Bean.UserBean;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.Storage;
import am.doit.dohome.pro.Utilities.ToastUtil;
import am.doit.dohome.pro.Utilities.Utils;

import android.app.Activity;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class Networking {
    // 刷新Token
    public static void updateToken(final Activity activity, final UpdateTokenCallback callback) {

        // Without a saved user there is nothing to refresh, so the caller is told through
        // onFailToUpdateToken and no request is sent.
        final UserBean usr = Storage.getUser(activity);
        if (usr == null) {
            if (callback != null) {
                callback.onFailToUpdateToken();
            }
            return;
        }

        // A new client is built for each refresh; its pool keeps up to 5 idle connections alive
        // for 10 minutes.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectionPool(new ConnectionPool(5, 10, TimeUnit.MINUTES)) //最大空闲连接数为5
                .build();

        // Uid and password pass through Utils.toURLEncoded before being joined into the query,
        // while the other requests here append their values as they are.
        Request request = new Request.Builder()
                .get()
                .url("https://cloud.example/mobile_app/get_open_id.php?uid="
                        + Utils.toURLEncoded(usr.getUid()) + "&password=" + Utils.toURLEncoded(usr.getPassword()))
                .build();

        // enqueue returns at once, and both methods below run on an OkHttp worker thread, which is
        // why toasts go through showToastInThread.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                System.out.println("~~~>  load data failed");
                if (callback != null) {
                    callback.onUpdateTokenFailed(e.getLocalizedMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result;
                String openId = null;
                String token = null;
                // string() reads the whole body into memory and may be called only once per
                // response.
                result = response.body().string();

                // The reply is classified by substring match on the ret field, not by parsing, so
                // spacing must match exactly: "ret":"1" matches, but "ret": "1" does not.
                if (result.contains("\"ret\":\"1\"")) {
                    try {
                        JSONObject root = new JSONObject(result);
                        openId = root.getString("open_id");
                        token = root.getString("token");
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onUpdateTokenFailed(e.getLocalizedMessage());
                        }
                    }

                    // Success needs both fields. The updated user is written to main and backup
                    // storage before the callback, so a retry started from the callback already
                    // sees the new token.
                    if (openId != null && token != null) {
                        usr.setOpenId(openId);
                        usr.setToken(token);
                        Storage.putUser(activity, usr);
                        Storage.putUserBackup(activity, usr);   // 备份
                        if (callback != null) {
                            callback.onUpdateTokenSuccess(openId, token);
                        }
                    } else {
                        if (callback != null) {
                            callback.onUpdateTokenFailed("openId Or token is null~");
                        }
                    }
                } else if (result.contains("\"ret\":\"0\"")) {
                    // ret 0 and ret 9 are handled identically: a toast from
                    // R.string.tips_login_again_for_token, then removal of the stored user data
                    // under keyUser and keyUserData.
                    ToastUtil.showToastInThread(activity, R.string.tips_login_again_for_token);
                    Storage.removeDataByKey(activity, "keyUser", "keyUserData");
                } else if (result.contains("\"ret\":\"9\"")) {
                    ToastUtil.showToastInThread(activity, R.string.tips_login_again_for_token);
                    Storage.removeDataByKey(activity, "keyUser", "keyUserData");
                } else {
                    if (callback != null) {
                        callback.onUpdateTokenFailed(result);
                    }
                }

            }
        });
    }

    /**
     * onFailToUpdateToken means no saved user was found; onUpdateTokenFailed covers network
     * errors, JSON errors, missing fields and unrecognized replies.
     */
    public interface UpdateTokenCallback {

        void onFailToUpdateToken();

        void onUpdateTokenSuccess(String openId, String token);

        void onUpdateTokenFailed(String error);
    }

    // ------------------------  加载大组列表 ----------------
    private static OkHttpClient loadGroupHttp;

    public static void loadGroups(final Activity activity, final LoadGroupsCallback callback) {

        final UserBean bean = Storage.getUser(activity);

        if (loadGroupHttp == null) {
            loadGroupHttp = new OkHttpClient.Builder()
                    .connectionPool(new ConnectionPool(5, 8, TimeUnit.MINUTES))
                    .build();
        }

        // Needs a saved user. open_id and token are read from it on every call, so a retry after a
        // refresh uses the new values.
        Request request = new Request.Builder()
                .get()
                .url("https://cloud.example/mobile_app/group_list_type.php?open_id=" + bean.getOpenId() + "&token=" + bean.getToken())
                .build();

        loadGroupHttp.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onLoadGroupsFailed();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();

                // ret 9 is checked first. The token is refreshed, and on success loadGroups starts
                // over with the same callback, so the caller's final result comes from that retry
                // rather than from this call.
                if (result.contains("\"ret\":\"9\"")) {
                    Networking.updateToken(activity, new UpdateTokenCallback() {

                        @Override
                        public void onFailToUpdateToken() {
                            if (callback != null) {
                                callback.onTokenFailed();
                            }
                        }

                        @Override
                        public void onUpdateTokenSuccess(String openId, String token) {
                            if (Globals.DEBUG) {
                                ToastUtil.showToastInThread(activity, "更新Token 成功");
                            }
                            Networking.loadGroups(activity, callback);
                        }

                        @Override
                        public void onUpdateTokenFailed(String error) {
                            if (Globals.DEBUG) {
                                ToastUtil.showToastInThread(activity, "更新Token 失败\n" + error);
                            }
                            if (callback != null) {
                                callback.onTokenFailed();
                            }
                        }
                    });

                    return;
                } else if (TextUtils.equals(result, "null")) {
                    if (callback != null) {
                        callback.onLoadGroupsSuccess(new GroupBean[0]);
                    }

                } else {
                    try {
                        // Any other body must be a JSON array of groups; a Gson error, including a
                        // JSON object where an array is expected, ends in onLoadGroupsFailed.
                        GroupBean[] param = new Gson().fromJson(result, GroupBean[].class);
                        if (callback != null) {
                            callback.onLoadGroupsSuccess(param);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onLoadGroupsFailed();
                        }
                    }
                }
            }
        });
    }

    /**
     * onTokenFailed reports that the token could not be refreshed; onLoadGroupsFailed covers
     * network and parse errors.
     */
    public interface LoadGroupsCallback {

        void onLoadGroupsSuccess(GroupBean[] groups);

        void onLoadGroupsFailed();

        void onTokenFailed();
    }


    // --------------------- 加载大组内的设备列表 -------------

    private static OkHttpClient loadGroupItemHttp;

    public static void loadGroupItems(final Activity activity, final GroupBean bean, final LoadGroupItemsCallback callback) {
        final UserBean user = Storage.getUser(activity);

        if (loadGroupItemHttp == null) {
            loadGroupItemHttp = new OkHttpClient.Builder()
                    .connectionPool(new ConnectionPool(5, 8, TimeUnit.MINUTES))
                    .build();
        }

        // Without a saved user the method returns without sending a request or invoking any
        // callback.
        if (user == null) return;

        Request request = new Request.Builder()
                .get()
                .url("https://cloud.example/mobile_app/device_group_list.php?open_id=" + user.getOpenId()
                        + "&token=" + user.getToken() + "&group_id=" + bean.getGroupId())
                .build();


        // Unlike the other two requests, callback is used here without a null check, so a non-null
        // callback is required.
        loadGroupItemHttp.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onLoadGroupItemsFailed();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                String result = response.body().string();

                // A body of exactly null is reported as success with a null array, unlike
                // loadGroups, which passes an empty array, so implementers must handle null beans.
                if (TextUtils.equals(result, "null")) {
                    callback.onLoadGroupItemsSuccess(null, bean);
                    return;
                }

                BaseDeviceBean[] param;
                try {
                    param = new Gson().fromJson(result, BaseDeviceBean[].class);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onLoadGroupItemsFailed();
                    return;
                }
                // The group bean is passed back with the result so that a shared callback can tell
                // which group's devices arrived.
                callback.onLoadGroupItemsSuccess(param, bean);

            }
        });
    }

    public interface LoadGroupItemsCallback {
        void onLoadGroupItemsFailed();

        void onLoadGroupItemsSuccess(BaseDeviceBean[] beans, GroupBean group);
    }
}
