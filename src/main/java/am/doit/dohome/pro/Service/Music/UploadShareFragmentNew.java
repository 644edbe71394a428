/*
 * Lists the music files held on a remote share for this device's share id, polls that list once a
 * second while visible, and lets the user download a track to local storage or delete it on the
 * server. Each query response is parsed into WifiMusic items whose download flags come from a
 * per-id map persisted through MySpUtil. The adapter is refreshed only when an MD5 of the ids and
 * flags changes. A download click registers a ProgressManager listener on the URL, then
 * StartToDownLoad streams the body on a background thread. onActivityCreated must run first, since
 * it builds the clients, query request and flag map.
 */
package am.doit.dohome.pro.Service.Music;

import am.doit.dohome.pro.Activity.StripControlActivity;
import am.doit.dohome.pro.Adapter.BaseViewHolder;
import am.doit.dohome.pro.Adapter.MyBaseAdapter;
import am.doit.dohome.pro.Fragment.BaseFragmentNew;
import am.doit.dohome.pro.Global.GlobalApplication;
import am.doit.dohome.pro.MyView.RecyclerView.MyBaseDecoration;
import am.doit.dohome.pro.MyView.RecyclerView.MySimpleDividerLookup;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.ColorUtil;
import am.doit.dohome.pro.Utilities.FileUtils;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.RxPermissionsUtil;
import am.doit.dohome.pro.Utilities.ToastUtil;
import am.doit.dohome.pro.Utilities.Utils;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tbruyelle.rxpermissions2.Permission;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import me.jessyan.progressmanager.ProgressListener;
import me.jessyan.progressmanager.ProgressManager;
import me.jessyan.progressmanager.body.ProgressInfo;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

public class UploadShareFragmentNew extends BaseFragmentNew implements View.OnClickListener {

    /**
     * Prefix of the share link; the share id is appended to it for the displayed text and the
     * copied link.
     */
    public static final String MUSIC_UPLOAD_PATH = "http://music-share.example/";

    /**
     * Prefix of the list query; the share id is appended when mQueryReq is built.
     */
    public static final String MUSIC_QUERY_PATH = "http://music-query.example/mobile_app/f.php?cmd=query&id=";
    public static final String MUSIC_DOWNLOAD_PATH_TEST = "http://192.168.9.132:8080/music/";

    @Override
    protected int setContentView() {
        return R.layout.fragment_music_upload_share;
    }

    /**
     * Set in onActivityCreated; supplies the share id, the UI thread and the context for
     * preferences and toasts.
     */
    private StripControlActivity parent;

    private MyBaseAdapter<WifiMusic> mWifiMusicAdapter;

    /**
     * Download flag per music id, loaded from preferences in onActivityCreated and saved when the
     * fragment is hidden or its view destroyed, so rebuilt list items keep their state across
     * polls.
     */
    private Map<String, Integer> mMusicFlagMap;
    /**
     * Rebuilt on every parsed poll, on the OkHttp callback thread, and handed whole to the
     * adapter.
     */
    private ArrayList<WifiMusic> mWifiMusics = new ArrayList<>();

    private OkHttpClient mOkHttpClient;
    /**
     * Used only for the file download in StartToDownLoad, separately from the polling and delete
     * client.
     */
    private OkHttpClient mOkHttpClientForProgress;

    private Request mQueryReq = null;
    /**
     * Runs on an OkHttp thread; failures are only logged, so the next timer tick simply queries
     * again.
     */
    private Callback mHttpCallback = new Callback() {

        @Override
        public void onFailure(Call call, IOException e) {
            LogUtil.e(LogUtil.Music, "=== Query: Error" + e.getLocalizedMessage());
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String result = response.body().string();
            LogUtil.e(LogUtil.Music, "=== Query: " + result);
            parseWifiMusic(result);
        }
    };

    /**
     * Guards against starting a second polling loop; clearing it ends the loop at its next tick.
     */
    private boolean TimerRunning = false;
    /**
     * Fingerprint of the last list pushed to the adapter; it is cleared after deletes, resets and
     * hiding so the next comparison reports a change.
     */
    private String mLastMd5 = "";
    private TextView mCopyToShare, mUploadUtl;

    private ClipboardManager mClipboardManager = null;

    /**
     * Expects a JSON object with a "music" array whose items carry id, name, type, size, url, durl
     * and size_desc. A missing key throws, the exception is caught, and the adapter is not
     * refreshed for that response.
     */
    private void parseWifiMusic(String musicList) {
        try {
            if (musicList == null || "".equals(musicList)) return;

            JSONObject object = new JSONObject(musicList);
            JSONArray musicArray = object.getJSONArray("music");

            if (musicArray == null) return;

            mWifiMusics.clear();
            int arrayLength = musicArray.length();
            for (int i = 0; i < arrayLength; i++) {
                JSONObject item = musicArray.getJSONObject(i);
                if (item != null) {
                    String id = item.getString("id");
                    // Keeps only the last path component, so "a/b/song.mp3" becomes "song.mp3",
                    // which later names the local file.
                    String name = new File(item.getString("name")).getName();
                    String type = item.getString("type");
                    long size = item.getLong("size");
                    String url = item.getString("url");
                    String durl = item.getString("durl");
                    String sz_desc = item.getString("size_desc");
                    // Ids never seen before get -1, which shows the download button.
                    int flag = mMusicFlagMap.containsKey(id) ? mMusicFlagMap.get(id) : -1;

                    // The url value becomes DownLoadUrl and durl becomes DeleteUrl, following the
                    // constructor's parameter order.
                    mWifiMusics.add(new WifiMusic(id, name, type, size, sz_desc, url, durl, flag));
                }
            }

            // Passes false because this runs on the OkHttp thread, so the adapter update must be
            // posted to the UI thread.
            refreshWifiMusic(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The Handler is bound to the calling thread's looper. The first query goes out after one
     * second and then every second. Once TimerRunning is false, the runnable returns without
     * reposting itself.
     */
    public void startTimerRefresh() {
        if (TimerRunning) return;
        TimerRunning = true;

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!TimerRunning) return;

                // Reads mQueryReq on every tick, so a later resetShareUrl takes effect on the next
                // poll.
                mOkHttpClient.newCall(mQueryReq).enqueue(mHttpCallback);
                handler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    /**
     * Hiding stops polling, clears the fingerprint so the list is redrawn on return, and persists
     * the flags.
     */
    @Override
    protected void HandleFragmentVisible(boolean visible) {
        if (visible) {
            startTimerRefresh();
        } else {
            mLastMd5 = "";
            TimerRunning = false;
            MySpUtil.SaveDownLoadFlag(parent, mMusicFlagMap);
        }
    }

    /**
     * The flag map and query request are created before any poll can start. resetShareUrl runs
     * after mUploadUtl is found so the link text is filled in.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        parent = (StripControlActivity) mActivity;
        mMusicFlagMap = MySpUtil.GetDownLoadFlag(parent);
        mOkHttpClient = GlobalApplication.getOkHttpClient();
        mOkHttpClientForProgress = GlobalApplication.getOkHttpClientForProgress();
        mQueryReq = new Request.Builder().get().url(MUSIC_QUERY_PATH + parent.getShareId()).build();

        mRootView.findViewById(R.id.tv_upload_share).setOnClickListener(this);

        mUploadUtl = (TextView) mRootView.findViewById(R.id.tv_upload_url);

        resetShareUrl();
        initRecyclerView();

        parent.setTabVisibility(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        startTimerRefresh();
        // Passes true because onResume runs on the main thread, so the adapter is updated
        // directly, but only if the fingerprint changed.
        refreshWifiMusic(true);
    }

    /**
     * Mirrors the hidden branch of HandleFragmentVisible: stops polling and saves the flags.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mLastMd5 = "";
        TimerRunning = false;
        MySpUtil.SaveDownLoadFlag(parent, mMusicFlagMap);
    }

    /**
     * Items already in mWifiMusics keep their flags until the next parsed poll rebuilds them with
     * -1 from the empty map.
     */
    public void resetDownloadFrag() {
        mMusicFlagMap.clear();

        mLastMd5 = "";
        ToastUtil.showToast(parent, "下载记录已清除，您可以重新下载服务器上音乐到 手机");
    }

    /**
     * Rebuilds the query for the current share id; mUploadUtl is null until onActivityCreated has
     * looked it up.
     */
    public void resetShareUrl() {
        mQueryReq = new Request.Builder().get().url(MUSIC_QUERY_PATH + parent.getShareId()).build();
        if (mUploadUtl != null)
            mUploadUtl.setText(MUSIC_UPLOAD_PATH + parent.getShareId());
    }
    private void initRecyclerView() {
        RecyclerView recyclerView = (RecyclerView) mRootView.findViewById(R.id.rv_music_download);
        recyclerView.setLayoutManager(new LinearLayoutManager(parent));
        // Row state follows DownLoadFlag: above 0 shows the delete button and hides the download
        // controls, 0 (downloading) hides the download button, and -1 shows it.
        mWifiMusicAdapter = new MyBaseAdapter<WifiMusic>(R.layout.item_wifi_music, mContext, null, false) {
            @Override
            public void bindViewHolder(BaseViewHolder holder, WifiMusic wifiMusic, int position) {
                holder.setTextView(R.id.wifi_music_name, wifiMusic.Name);
                holder.setTextView(R.id.wifi_music_size, wifiMusic.SizeDes);
                if (wifiMusic.DownLoadFlag > 0) {
                    holder.setVisibility(R.id.wifi_music_delete, View.VISIBLE);
                    holder.setVisibility(R.id.wifi_music_download_layout, View.GONE);
                    holder.setVisibility(R.id.wifi_music_download, View.INVISIBLE);
                } else {
                    holder.setVisibility(R.id.wifi_music_delete, View.INVISIBLE);
                    holder.setVisibility(R.id.wifi_music_download, wifiMusic.DownLoadFlag == 0 ? View.INVISIBLE : View.VISIBLE);
                }
                holder.setClickListener(R.id.wifi_music_delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (wifiMusic.DeleteUrl == null || "".equals(wifiMusic.DeleteUrl)) {
                            ToastUtil.showToast(parent, "远程删除失败: url 为空");
                            return;
                        }

                        RemoveUploadMusicOnServer(wifiMusic.DeleteUrl);
                        // Clearing the fingerprint makes the adapter update once a later poll
                        // returns the list without the deleted item.
                        mLastMd5 = "";
                    }
                });

                holder.setClickListener(R.id.wifi_music_download, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (wifiMusic.DownLoadUrl == null || "".equals(wifiMusic.DownLoadUrl)) {
                            ToastUtil.showToast(parent, getString(R.string.download_url_incorrect));
                            return;
                        }

                        File rootDir = GlobalApplication.getRootDir();
                        // When the folder is missing, checkMuiscFolder may only ask for permission
                        // and return false, so the user must tap again.
                        if (!checkMuiscFolder(rootDir)) return;

                        // Marks the row as downloading in the item and the map before the request,
                        // so polls and rebinds show it in progress.
                        wifiMusic.DownLoadFlag = 0;
                        mMusicFlagMap.put(wifiMusic.Id, wifiMusic.DownLoadFlag);

                        holder.setVisibility(R.id.wifi_music_download, View.INVISIBLE);
                        holder.setVisibility(R.id.wifi_music_download_layout, View.VISIBLE);

                        final TextView downloadSpeed = (TextView) holder.getView(R.id.wifi_music_download_speed);
                        final ProgressBar progressBar = (ProgressBar) holder.getView(R.id.wifi_music_download_progress);
                        final TextView progressRate = (TextView) holder.getView(R.id.wifi_music_download_progress_text);

                        downloadSpeed.setText("0 byte/s");
                        progressBar.setProgress(0);
                        progressRate.setText("0%");

                        final String downloadUrl = wifiMusic.DownLoadUrl;
                        // Stores the start time in the "Music" preferences under the local path;
                        // it is overwritten with the finish time on completion.
                        MySpUtil.putLong(parent, "Music", GlobalApplication.getAbsoluteRootPath() + wifiMusic.Name, System.currentTimeMillis());
                        // The listener is keyed by the download URL and registered before
                        // StartToDownLoad starts the request, so it is in place for the first
                        // progress event.
                        ProgressManager.getInstance().addResponseListener(downloadUrl, new ProgressListener() {
                            @Override
                            public void onProgress(ProgressInfo progressInfo) {
                                int percent = progressInfo.getPercent();
                                long speed = progressInfo.getSpeed();
                                // Integer division turns bytes per second into whole KB, e.g. 1536
                                // gives 1.
                                long speedKb = speed / 1024;

                                downloadSpeed.setText(speedKb + " kb/s");
                                progressBar.setProgress(percent);
                                progressRate.setText(percent + "%");

                                // On completion the flag becomes 1 and the progress layout is
                                // hidden. If the auto-delete preference is on (it defaults to
                                // true) and a delete URL exists, the server copy is removed.
                                if (progressInfo.isFinish()) {
                                    LogUtil.e(LogUtil.Music, "=== Download:  100% ---> 完成");
                                    wifiMusic.DownLoadFlag = 1;
                                    mMusicFlagMap.put(wifiMusic.Id, wifiMusic.DownLoadFlag);
                                    holder.setVisibility(R.id.wifi_music_download_layout, View.GONE);
                                    MySpUtil.putLong(parent, "Music", GlobalApplication.getAbsoluteRootPath() + wifiMusic.Name, System.currentTimeMillis());

                                    if (MySpUtil.getBoolean(parent, "Music", "key_music_auto_del", true)
                                            && !TextUtils.isEmpty(wifiMusic.DeleteUrl)) {
                                        RemoveUploadMusicOnServer(wifiMusic.DeleteUrl);
                                        mLastMd5 = "";
                                    }
                                }
                            }

                            // Also reached through notifyOnErorr when StartToDownLoad catches an
                            // IOException; the row updates are posted to the UI thread, and flag
                            // -1 makes the download button visible again.
                            @Override
                            public void onError(long id, Exception e) {
                                LogUtil.e(LogUtil.Music, "=== Download:  出错: " + e.getLocalizedMessage());

                                parent.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        wifiMusic.DownLoadFlag = -1;
                                        mMusicFlagMap.put(wifiMusic.Id, wifiMusic.DownLoadFlag);

                                        progressBar.setProgress(0);
                                        progressRate.setText("error");

                                        holder.setVisibility(R.id.wifi_music_download, View.VISIBLE);
                                    }
                                });
                            }
                        });

                        StartToDownLoad(wifiMusic);
                    }
                });
            }
        };
        recyclerView.setAdapter(mWifiMusicAdapter);

        // Both divider insets are 5 dp, converted to pixels.
        int space = ColorUtil.dp2px(5);
        MyBaseDecoration decoration = new MyBaseDecoration();
        MySimpleDividerLookup dividerLookup =
                new MySimpleDividerLookup(1,
                        getResources().getColor(R.color.myDecoration),
                        space, space);
        decoration.setDividerLookup(dividerLookup);
        recyclerView.addItemDecoration(decoration);
    }
    /**
     * Sends a GET to the item's delete URL. The toast shows success whenever any HTTP response
     * arrives and failure only when the call itself fails.
     */
    private void RemoveUploadMusicOnServer(String deleteUrl) {
        Request request = new Request.Builder().get().url(deleteUrl).build();

        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtil.showToastInThread(parent, R.string.action_failed);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ToastUtil.showToastInThread(parent, R.string.action_ok);
            }
        });
    }
    /**
     * After storage permission is granted, a new thread runs the request synchronously and copies
     * the body in 1 KB chunks into the file FileUtils.createLocalFile makes from the item name.
     * Any IOException, including a non-2xx status turned into one, is passed to ProgressManager
     * for the URL, which drives the row listener's onError.
     */
    private void StartToDownLoad(final WifiMusic wifiMusic) {
        RxPermissionsUtil.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new RxPermissionsUtil.OnRequestPermissionListener() {
            @Override
            public void onPermissionsAgree(Permission permission) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        InputStream inputStream = null;
                        FileOutputStream fileOutputStream = null;
                        BufferedInputStream bufferedInputStream = null;
                        try {
                            Request request = new Request.Builder().url(wifiMusic.DownLoadUrl).build();
                            Response response = mOkHttpClientForProgress.newCall(request).execute();
                            if (!response.isSuccessful()) {
                                // Closing the response before throwing releases its connection.
                                response.close();
                                throw new IOException("HTTP " + response.code());
                            }
                            inputStream = response.body().byteStream();
                            File targetFile = FileUtils.createLocalFile(wifiMusic.Name);
                            fileOutputStream = new FileOutputStream(targetFile);
                            bufferedInputStream = new BufferedInputStream(inputStream);
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = bufferedInputStream.read(buf)) != -1) {
                                fileOutputStream.write(buf, 0, len);
                            }
                            fileOutputStream.flush();
                            fileOutputStream.close();
                            bufferedInputStream.close();
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            ProgressManager.getInstance().notifyOnErorr(wifiMusic.DownLoadUrl, e);
                        }
                    }
                }).start();
            }

            @Override
            public void onShouldShowRequestPermissionRationale() {
            }

            @Override
            public void onPermissionsFailCloseAsk() {
                // Reached when the permission can no longer be asked for; the popup points the
                // user to the system settings.
                RxPermissionsUtil.ShowSetPermissionPopupView(parent, "下载音乐需要读写权限，请到手机设置页面打开授权", false);
            }
        });
    }
    /**
     * Does nothing before initRecyclerView has built the adapter. The force flag only selects the
     * thread path; an unchanged fingerprint skips the update either way.
     */
    @NotNull
    private void refreshWifiMusic(boolean force) {
        if (mWifiMusicAdapter == null) return;

        boolean shouldUpdate = shouldUpdateList();
        LogUtil.e(LogUtil.Music, "=== 比较_MD5:" + (shouldUpdate ? "需要刷新" : "无需刷新"));

        if (shouldUpdate) {
            RefreshWifiMusicList(force);
        }
    }

    /**
     * force means the caller is already on the main thread; otherwise the update is posted through
     * parent, and skipped when parent is not set yet.
     */
    private void RefreshWifiMusicList (boolean force) {
        if (force) {
            mWifiMusicAdapter.refreshDatas(mWifiMusics);
        } else {
            if (parent == null) return;

            parent.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWifiMusicAdapter.refreshDatas(mWifiMusics);
                }
            });
        }
    }

    /**
     * Stores the new fingerprint as a side effect, so each change is reported only once.
     */
    private boolean shouldUpdateList() {
        String newMd5 = getCurMD5();

        if (!TextUtils.equals(mLastMd5, newMd5)) {
            mLastMd5 = newMd5;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Appends each item's id and flag in list order after a fixed prefix and hashes the result.
     * For example, ids "7" and "9" with flags 1 and -1 give "WifiMusic: 719-1". A reorder or any
     * flag change therefore changes the hash.
     */
    public String getCurMD5() {
        String data = "WifiMusic: ";
        int size = mWifiMusics.size();
        for (int i = 0; i < size; i++) {
            WifiMusic curMusic = mWifiMusics.get(i);
            if (curMusic != null || curMusic.Id != null) {
                data += curMusic.Id + curMusic.DownLoadFlag;
            }
        }

        return Utils.encodeMD5(data);
    }

    /**
     * Looks up the clipboard service on first use; if the service is unavailable, nothing is
     * copied.
     */
    public void onClickCopy(String content) {
        if (mClipboardManager == null) {
            mClipboardManager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        }
        if (mClipboardManager == null)
            return;

        mClipboardManager.setText(content);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_upload_share:
                onClickCopy(MUSIC_UPLOAD_PATH + parent.getShareId());
                ToastUtil.showToast(parent, "分享链接已经复制");
                break;
        }
    }

    /**
     * Returns true only when the directory already exists or was created synchronously. A plain
     * file at that path is deleted first so a directory can take its place.
     */
    public boolean checkMuiscFolder(File rootDir) {
        if (!rootDir.exists()) {
            return RequestToCreateFolder(rootDir);
        } else {
            if (rootDir.isDirectory()) {
                return true;
            } else {
                rootDir.delete();
                return RequestToCreateFolder(rootDir);
            }
        }
    }

    /**
     * Below API 23, mkdirs runs immediately and its result is returned. From API 23 on, the
     * permission request is asynchronous, so this returns false at once. When permission is
     * granted, the folder is created and a toast asks the user to start the download again.
     */
    private boolean RequestToCreateFolder(final File rootDir) {
        if (Build.VERSION.SDK_INT < 23) {
            return rootDir.mkdirs();
        } else {
            RxPermissionsUtil.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new RxPermissionsUtil.OnRequestPermissionListener() {
                @Override
                public void onPermissionsAgree(Permission permission) {
                    if (permission.name.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if (rootDir.mkdirs()) {
                            ToastUtil.showToast(getActivity(), getString(R.string.music_folder_exist) + "\n" + getString(R.string.download_again));
                        } else {
                            ToastUtil.showToast(getActivity(), getString(R.string.music_folder_not_exist));
                        }
                    }
                }

                @Override
                public void onShouldShowRequestPermissionRationale() {
                    ToastUtil.showToast(getActivity(), getString(R.string.permission_storage));
                }

                @Override
                public void onPermissionsFailCloseAsk() {
                    RxPermissionsUtil.ShowSetPermissionPopupView(getActivity(), getString(R.string.permission_storage), false);
                }
            });
            return false;
        }
    }
}
