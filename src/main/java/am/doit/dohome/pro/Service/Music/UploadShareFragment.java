/*
 * Polls a music-sharing server once a second while the fragment is visible, parses the returned
 * JSON into WifiMusic entries and refreshes the RecyclerView only when a digest of the list's ids
 * and download flags changes. Per-id download flags live in mMusicFlagMap, which is loaded from
 * preferences in onActivityCreated, merged into every parsed entry and saved through MySpUtil when
 * the fragment is hidden. Tapping download checks the root folder and registers a ProgressManager
 * listener keyed on the download URL. StartToDownLoad then streams the file on a worker thread,
 * and progress, completion and errors come back through that listener. onActivityCreated must run
 * before polling starts, because it builds the clients and the query request.
 */
package am.doit.dohome.pro.Service.Music;

import am.doit.dohome.pro.Adapter.BaseViewHolder;
import am.doit.dohome.pro.Adapter.MyBaseAdapter;
import am.doit.dohome.pro.Fragment.BaseFragment;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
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

public class UploadShareFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The share id is appended to the query URL to fetch the list, and to the upload URL to form
     * the share link that is shown and copied.
     */
    public static final String MUSIC_QUERY_PATH = "http://music-query.example/mobile_app/f.php?cmd=query&id=";
    public static final String MUSIC_UPLOAD_PATH = "http://music-share.example/";
    public static final String MUSIC_DOWNLOAD_PATH_TEST = "http://192.168.9.132:8080/music/";

    private MusicActivity parent;

    private OkHttpClient mOkHttpClient;
    private OkHttpClient mOkHttpClientForProgress;
    /**
     * Stays null until onActivityCreated, and is rebuilt by resetShareUrl whenever the share id
     * may have changed.
     */
    private Request mQueryReq = null;

    /**
     * Rebuilt by parseWifiMusic on the OkHttp callback thread and handed to the adapter on the UI
     * thread.
     */
    private ArrayList<WifiMusic> mWifiMusics = new ArrayList<>();

    private TextView mUploadUtl;
    private MyBaseAdapter<WifiMusic> mWifiMusicAdapter;

    /**
     * Maps a music id to its download flag: greater than 0 means downloaded, 0 means downloading
     * and below 0 means not downloaded. Because parseWifiMusic reads it on every rebuild, flags
     * survive the one-second refreshes.
     */
    private Map<String, Integer> mMusicFlagMap;

    private TextView mCopyToShare ;

    /**
     * 音乐列表的 查询 回调
     * 将查询到的文件信息 上报到 当前界面的列表 展示
     */
    private Callback mHttpCallback = new Callback() {

        @Override
        public void onFailure(Call call, IOException e) {
            LogUtil.e(LogUtil.Music, "=== Query: Error" + e.getLocalizedMessage());
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Runs on an OkHttp background thread, which is why parseWifiMusic refreshes with
            // isMainThread false and posts the adapter update to the UI thread.
            String resp = response.body().string();
            LogUtil.e(LogUtil.Music, "=== Query: " + resp);
            parseWifiMusic(resp);
        }
    };

    /**
     * 是否正在循环刷新中
     */
    private boolean TimerRunning = false;

    /**
     * 开启定时 查询服务器上音乐文件列表
     */
    public void startTimerRefresh() {
        // A repeat call while the loop is running is ignored, so the poll chain is not started
        // twice from this path.
        if (TimerRunning)
            return;
        TimerRunning = true;
        // The Handler binds to the calling thread's looper, and the runnable re-posts itself every
        // 1000 ms to queue one asynchronous query per tick.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Clearing TimerRunning ends the chain at the next tick, because the runnable then
                // returns without re-posting itself.
                if (!TimerRunning) return;
                mOkHttpClient.newCall(mQueryReq).enqueue(mHttpCallback);
                handler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    @Override
    protected void HandleFragmentVisible(boolean visible) {
        if (visible)
            startTimerRefresh();
        else {
            // Resetting the digest makes the first response after the fragment becomes visible
            // again push the list, even if it is unchanged.
            mLastMd5 = "";
            TimerRunning = false;
            MySpUtil.SaveDownLoadFlag(parent, mMusicFlagMap);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_music_upload_share, null);
        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The fragment must be hosted by MusicActivity, which supplies getShareId.
        parent = (MusicActivity) mActivity;
        mMusicFlagMap = MySpUtil.GetDownLoadFlag(parent);
        mOkHttpClient = GlobalApplication.getOkHttpClient();
        mOkHttpClientForProgress = GlobalApplication.getOkHttpClientForProgress();
        mQueryReq = new Request.Builder().get().url(MUSIC_QUERY_PATH + parent.getShareId()).build();

        mRootView.findViewById(R.id.tv_upload_share).setOnClickListener(this);
        mUploadUtl = (TextView) mRootView.findViewById(R.id.tv_upload_url);
        // Fills the share link text now that mUploadUtl exists.
        resetShareUrl();
        initRecyclerView();
        // The list is still empty here, but its digest differs from the empty mLastMd5, so the
        // adapter receives the empty list on the main thread.
        refreshWifiMusic(true);
    }

    /**
     * After the flags are cleared, entries parsed from the next poll default to -1, so download
     * buttons reappear. Clearing mLastMd5 forces that poll to push the list.
     */
    public void resetDownloadFrag() {
        mMusicFlagMap.clear();
        mLastMd5 = "";
        ToastUtil.showToast(parent, "下载记录已清除，您可以重新下载服务器上音乐到 手机");
    }

    /**
     * The query request and the displayed link both derive from parent.getShareId(), so calling
     * this after the id changes keeps them consistent. Before onActivityCreated, mUploadUtl is
     * null and only the request is rebuilt.
     */
    public void resetShareUrl() {
        mQueryReq = new Request.Builder().get().url(MUSIC_QUERY_PATH + parent.getShareId()).build();
        if (mUploadUtl != null)
            mUploadUtl.setText(MUSIC_UPLOAD_PATH + parent.getShareId());
    }

    /**
     * 初始化 RecyclerView 展示出 下载界面
     */
    private void initRecyclerView() {
        RecyclerView recyclerView = (RecyclerView) mRootView.findViewById(R.id.rv_music_download);

        LinearLayoutManager llm = new LinearLayoutManager(parent);
        recyclerView.setLayoutManager(llm);

        // Created with no data; rows arrive later through refreshDatas.
        mWifiMusicAdapter = new MyBaseAdapter<WifiMusic>(R.layout.item_wifi_music, mContext, null, false) {
            @Override
            public void bindViewHolder(final BaseViewHolder holder, final WifiMusic wifiMusic, int position) {
                holder.setTextView(R.id.wifi_music_name, wifiMusic.Name);
                holder.setTextView(R.id.wifi_music_size, wifiMusic.SizeDes);

                // DownLoadFlag: >0 已下载, 0 下载中, <0 未下载
                if (wifiMusic.DownLoadFlag > 0) {
                    holder.setVisibility(R.id.wifi_music_delete, View.VISIBLE);
                    holder.setVisibility(R.id.wifi_music_download_layout, View.GONE);
                    holder.setVisibility(R.id.wifi_music_download, View.INVISIBLE);
                } else {
                    holder.setVisibility(R.id.wifi_music_delete, View.INVISIBLE);
                    // A flag of 0 hides the button so a download in progress cannot be started
                    // twice. A flag below 0 shows it.
                    holder.setVisibility(R.id.wifi_music_download, wifiMusic.DownLoadFlag == 0 ? View.INVISIBLE : View.VISIBLE);
                }

                holder.setClickListener(R.id.wifi_music_delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // DeleteUrl comes from the entry's "url" field. Clearing mLastMd5 forces
                        // the next poll to refresh, so the removal shows up.
                        if (wifiMusic.DeleteUrl != null && !"".equals(wifiMusic.DeleteUrl)) {
                            RemoveUploadMusicOnServer(wifiMusic.DeleteUrl);
                            mLastMd5 = "";
                        } else {
                            ToastUtil.showToast(parent, "远程删除失败: url 为空");
                        }
                    }
                });
                holder.setClickListener(R.id.wifi_music_download, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (wifiMusic.DownLoadUrl != null && !"".equals(wifiMusic.DownLoadUrl)) {
                            // Returns false when the folder was missing. On API 23 and above the
                            // folder is only created later, in a permission callback, so the user
                            // must tap again.
                            if (!checkMuiscFolder(GlobalApplication.getRootDir()))
                                return;
                            // The flag is set to 0 before the request starts, so a list refresh
                            // during the download keeps the button hidden.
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
                            // Records a timestamp in the "Music" preferences under the root path
                            // plus the file name; it is written again when the download finishes.
                            MySpUtil.putLong(parent, "Music", GlobalApplication.getAbsoluteRootPath() + wifiMusic.Name, System.currentTimeMillis());

                            //进度监听
                            ProgressManager.getInstance().addResponseListener(wifiMusic.DownLoadUrl, new ProgressListener() {
                                @Override
                                public void onProgress(ProgressInfo progressInfo) {
                                    int percent = progressInfo.getPercent();
                                    // The speed is integer-divided by 1024, so 204800 bytes/s
                                    // shows as 200 kb/s and 1000 bytes/s shows as 0 kb/s.
                                    long speed = progressInfo.getSpeed() / 1024;

                                    downloadSpeed.setText(speed + " kb/s");
                                    progressBar.setProgress(percent);
                                    progressRate.setText(percent + "%");

                                    // On finish the flag becomes 1 and the entry shows delete
                                    // instead. If the key_music_auto_del preference (default true)
                                    // is set, the file is also removed from the server.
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

                                @Override
                                public void onError(long id, Exception e) {
                                    LogUtil.e(LogUtil.Music, "=== Download:  出错: " + e.getLocalizedMessage());
                                    // Resets the flag to -1 on the UI thread so the download
                                    // button returns and the entry can be retried.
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
                        } else {
                            ToastUtil.showToast(parent, getString(R.string.download_url_incorrect));
                        }
                    }
                });
            }
        };
        recyclerView.setAdapter(mWifiMusicAdapter);

        int dividerSize = ColorUtil.dp2px(5);
        MyBaseDecoration decoration = new MyBaseDecoration();
        decoration.setDividerLookup(new MySimpleDividerLookup(1, getResources().getColor(R.color.myDecoration), dividerSize, dividerSize));
        recyclerView.addItemDecoration(decoration);
    }

    /**
     * 远程删除上传音乐
     *
     * @param delUrl 删除音乐的路径
     */
    private void RemoveUploadMusicOnServer(String delUrl) {
        // A plain GET to the delete URL. onResponse shows action_ok for every HTTP status; only
        // transport failures reach onFailure.
        Request request = new Request.Builder().get().url(delUrl).build();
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
     * 真正开始 下载操作
     *
     * @param wifiMusic : 音乐实体
     */
    private void StartToDownLoad(final WifiMusic wifiMusic) {
        // Permission is requested on every download. On grant, a new Thread performs the blocking
        // execute so the UI thread is not blocked.
        RxPermissionsUtil.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new RxPermissionsUtil.OnRequestPermissionListener() {
            @Override
            public void onPermissionsAgree(Permission permission) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Rejects names that are not a single path component. For example,
                            // "a/b.mp3" gives getName "b.mp3", which differs from the name, so an
                            // IOException reaches the catch and the listener's onError resets the
                            // row.
                            if (!isPlainFileName(wifiMusic.Name)) {
                                throw new IOException("Invalid file name: " + wifiMusic.Name);
                            }
                            Request request = new Request.Builder().url(wifiMusic.DownLoadUrl).build();
                            Response response = mOkHttpClientForProgress.newCall(request).execute();
                            // A non-2xx status closes the body and throws, so the listener's
                            // onError fires instead of writing an error page to disk.
                            if (!response.isSuccessful()) {
                                response.body().close();
                                throw new IOException("HTTP " + response.code());
                            }
                            InputStream in = response.body().byteStream();
                            File file = FileUtils.createLocalFile(wifiMusic.Name);
                            FileOutputStream fileOutputStream = new FileOutputStream(file);


                            BufferedInputStream bis = new BufferedInputStream(in);
                            byte[] buffer = new byte[1024];
                            int len;
                            // Copies in 1024-byte chunks until read returns -1 at end of stream.
                            while ((len = bis.read(buffer)) != -1) {
                                fileOutputStream.write(buffer, 0, len);
                            }

                            fileOutputStream.flush();
                            fileOutputStream.close();
                            bis.close();
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // This is the only path by which worker-thread failures reach the
                            // row's UI, through the listener keyed on the same URL.
                            ProgressManager.getInstance().notifyOnErorr(wifiMusic.DownLoadUrl, e);
                        }
                    }
                }).start();
            }

            @Override
            public void onPermissionsFailCloseAsk() {
                // Called when permission is denied and no longer asked for; the popup directs the
                // user to the system settings.
                RxPermissionsUtil.ShowSetPermissionPopupView(parent, "下载音乐需要读写权限，请到手机设置页面打开授权", false);
            }

            @Override
            public void onShouldShowRequestPermissionRationale() {

            }
        });
    }

    /**
     * Accepts only a non-empty name that equals its own last path element and is not "." or "..".
     */
    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty()
                && name.equals(new File(name).getName())
                && !".".equals(name) && !"..".equals(name);
    }

    // 以下是 处理 Wifi 音乐■■■■■■■■■■■■■■■■■■■■■■■■■■■■■

    /**
     * 从服务器返回的信息 集合中遍历出 list，并逐个解析 WifiMusic 初始化 给到Adapter
     *
     * @param resp: 服务器返回的json数据
     */
    private void parseWifiMusic(String resp) {
        // An empty or null body is ignored, and the current list stays as it is.
        if (resp == null || "".equals(resp)) return;
        try {
            JSONObject musicsBody = new JSONObject(resp);
            // A missing "music" key makes getJSONArray throw. The exception is caught below before
            // the list is cleared, so the list is left unchanged.
            JSONArray musics = musicsBody.getJSONArray("music");
            if (musics == null)
                return;
            mWifiMusics.clear();
            int size = musics.length();
            for (int i = 0; i < size; i++) {
                JSONObject music = musics.getJSONObject(i);
                if (music != null) {
                    String id = music.getString("id");
                    String name = music.getString("name");
                    String type = music.getString("type");
                    long _size = music.getLong("size");
                    String deleteUrl = music.getString("url");
                    String downloadUrl = music.getString("durl");
                    String sizeDesc = music.getString("size_desc");
                    // Defaults to -1 (not downloaded) unless the flag map holds a record for this
                    // id, which carries download state across each rebuild.
                    int flag = -1;
                    if (mMusicFlagMap.containsKey(id)) {
                        flag = mMusicFlagMap.get(id);
                    }
                    mWifiMusics.add(new WifiMusic(id, name, type, _size, sizeDesc, deleteUrl, downloadUrl, flag));
                }
            }
            // Called from the OkHttp thread, so the adapter update is posted to the UI thread.
            refreshWifiMusic(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新音乐列表 Adapter 并刷新列表数据
     */
    @NotNull
    private void refreshWifiMusic(boolean isMainThread) {
        // The adapter does not exist before initRecyclerView, so early calls do nothing.
        if (mWifiMusicAdapter == null)
            return;
        // When the ids and flags are unchanged, the digest matches and the adapter is not
        // refreshed, so rows are not rebound every second.
        boolean need2Update = shouldUpdateList();
        LogUtil.e(LogUtil.Music, "=== 比较_MD5:" + (need2Update ? "需要刷新" : "无需刷新"));
        if (need2Update)
            RefreshWifiMusicList(isMainThread);
    }

    private void RefreshWifiMusicList(boolean isMainThread) {
        if (isMainThread) {
            // The true path is taken only from onActivityCreated, which runs on the main thread.
            this.mWifiMusicAdapter.refreshDatas(this.mWifiMusics);
        } else {
            if (parent == null) {
                return;
            }
            parent.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mWifiMusicAdapter.refreshDatas(mWifiMusics);
                }
            });
        }
    }

    private String mLastMd5 = "";

    /**
     * Stores the new digest as a side effect, so a second call with the same data returns false.
     */
    private boolean shouldUpdateList() {
        String curMD5 = getCurMD5();
        if (!TextUtils.equals(mLastMd5, curMD5)) {
            mLastMd5 = curMD5;
            return true;
        }
        return false;
    }

    // 以列表中各音乐的 Id 和下载状态 生成摘要，用于判断列表是否变化
    public String getCurMD5(){
        // For example, id "a1" with flag -1 followed by id "b2" with flag 1 builds "WifiMusic:
        // a1-1b21", which is passed to Utils.encodeMD5. Any change to a flag or to the order
        // changes the digest.
        String mCurMD5 = "WifiMusic: ";
        for (int i = 0, size = mWifiMusics.size(); i < size; i++){
            WifiMusic wifiMusic = mWifiMusics.get(i);
            if (wifiMusic != null || wifiMusic.Id != null) {
                mCurMD5 += (wifiMusic.Id + wifiMusic.DownLoadFlag);
            }
        }
        return Utils.encodeMD5(mCurMD5);
    }

    private android.text.ClipboardManager mClipboardManager = null;

    public void onClickCopy(String content) {
        // The clipboard service is looked up lazily on first use and then reused.
        if (mClipboardManager == null) {
            mClipboardManager = (android.text.ClipboardManager) mContext
                    .getSystemService(Context.CLIPBOARD_SERVICE);
        }
        if (mClipboardManager == null) {
            return;
        }
        mClipboardManager.setText(content);
    }

    @Override
    public void onClick(View v) {
        // Only the share view is registered with this listener. It copies the same link that
        // resetShareUrl displays.
        switch (v.getId()) {
            case R.id.tv_upload_share:
                onClickCopy(MUSIC_UPLOAD_PATH + parent.getShareId() );
                ToastUtil.showToast(parent, "分享链接已经复制");
                break;

            default:

                break;
        }
    }

    /**
     * An existing directory returns true. An existing regular file is deleted and the folder is
     * requested again. A missing path goes straight to RequestToCreateFolder.
     */
    public boolean checkMuiscFolder(File rootDir) {
        if (rootDir.exists()) {
            if (!rootDir.isDirectory()) {
                rootDir.delete();
            } else {
                return true;
            }
        }
        return RequestToCreateFolder(rootDir);
    }

    private boolean RequestToCreateFolder(final File rootDir) {
        // Below API 23 storage permission is granted at install time, so mkdirs runs synchronously
        // and its result is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return rootDir.mkdirs();
        } else {
            // On API 23 and above the folder is created inside the callback after this method has
            // already returned false. The caller therefore aborts, and the toast asks the user to
            // download again.
            RxPermissionsUtil.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new RxPermissionsUtil.OnRequestPermissionListener() {
                @Override
                public void onPermissionsAgree(Permission permission) {
                    // Acts only when the granted permission is the storage one. A successful
                    // mkdirs shows the folder-exists and download-again messages; a failure shows
                    // the folder-missing message.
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
        }
        return false;
    }
}
