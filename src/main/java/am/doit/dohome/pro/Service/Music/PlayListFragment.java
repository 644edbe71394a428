/*
 * Shows the device's local music as a one-column playlist under a mini player bar, and keeps both
 * in step with playback run by the hosting MusicActivity. Track lists from MusicMediaManager, at
 * startup or after a scan finishes, are turned into BaseItemBean rows in mDatas, which the adapter
 * renders. The activity pushes playback changes back in through onMusicPrepared,
 * setPlayPreOrNextState, setPlayProgress and ReloadMusicInfo. Row and button clicks call back into
 * the activity to play, pause, skip or leave. The highlighted row is each bean's Selected flag and
 * has to match MusicMediaManager's queue index. onActivityCreated must run before the update
 * methods, because it assigns parent and the views they use.
 */
package am.doit.dohome.pro.Service.Music;

import am.doit.dohome.pro.Adapter.BaseViewHolder;
import am.doit.dohome.pro.Adapter.MyBaseAdapter;
import am.doit.dohome.pro.Bean.BaseItemBean;
import am.doit.dohome.pro.Bean.DividerBean;
import am.doit.dohome.pro.Fragment.BaseFragment;
import am.doit.dohome.pro.Global.GlobalApplication;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.MyView.RecyclerView.MyBaseDecoration;
import am.doit.dohome.pro.MyView.RecyclerView.MySimpleDividerLookup;
import am.doit.dohome.pro.MyView.TextView.FocusTextView;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.ColorUtil;
import am.doit.dohome.pro.Utilities.LocalTrack;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.TimeOutHandler;
import am.doit.dohome.pro.Utilities.ToastUtil;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.timqi.sectorprogressview.ColorfulRingProgressView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Also implements MusicLoadListener, whose completion callback rebuilds the playlist from the
 * freshly scanned tracks.
 */
public class PlayListFragment extends BaseFragment implements View.OnClickListener, MusicMediaManager.MusicLoadListener {

    private GridLayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    private MusicActivity parent;
    /**
     * Given to the adapter at construction and never reassigned here; reloads clear and refill
     * this same list, then notify the adapter.
     */
    private ArrayList<BaseItemBean> mDatas = new ArrayList<>();
    private MyBaseAdapter<BaseItemBean> mAdapter;
    private CircleImageView mMusicImage;
    private ColorfulRingProgressView mPlayProgress;
    private TextView mPlayduration;
    private FocusTextView mMusicName;
    private FocusTextView mArtistName;
    private ImageView mPlayOrPause;
    private ImageView mPlayNext;

    private ArrayList<DividerBean> mDividers;
    /**
     * Stays null until setListener is called; the row click handler checks for null before using
     * it.
     */
    private Listener mListener = null;

    public View getPlayOrPauseBtn() {
        return mPlayOrPause;
    }

    public void setPlayOrPauseSelected(boolean selected) {
        mPlayOrPause.setSelected(selected);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With a null root, the layout_* attributes on the layout's root element are not applied;
        // the view is kept in mRootView for the lookups in onActivityCreated.
        mRootView = inflater.inflate(R.layout.fragment_music_playlist, null);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host must be a MusicActivity or this cast throws; every playback action below goes
        // through this reference.
        parent = (MusicActivity) mActivity;

        mRootView.findViewById(R.id.layout_music_wifi_upload).setOnClickListener(this);
        // The recycler view is set up before the first reload so that mAdapter exists and the
        // reload can notify it and run the MD5 check.
        initRecyclerView();
        initMiniPlayer();

        ReLoadMusicPlayList(MusicMediaManager.getLocalTracks());
    }

    private void initMiniPlayer() {
        mMusicImage = mRootView.findViewById(R.id.civ_music_album_pic);
        mPlayProgress = mRootView.findViewById(R.id.rpv_music_play_progress);
        mPlayduration = mRootView.findViewById(R.id.tv_play_duration);
        mMusicName = mRootView.findViewById(R.id.tv_music_name);
        mArtistName = mRootView.findViewById(R.id.tv_artist_name);
        mPlayOrPause = mRootView.findViewById(R.id.iv_music_play_or_pause);
        mPlayNext = mRootView.findViewById(R.id.iv_music_play_next);

        mPlayNext.setOnClickListener(this);
        mPlayOrPause.setOnClickListener(this);
        mMusicImage.setOnClickListener(this);
    }

    private void initRecyclerView() {

        mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.rv_music_playlist);
        // A span count of 1 makes the grid a plain vertical list; the manager is kept for the
        // visible-position queries in MoveToPosition.
        mLayoutManager = new GridLayoutManager(parent, 1);

        mAdapter = new MyBaseAdapter<BaseItemBean>(R.layout.item_music_playlist, parent, mDatas, true) {
            @Override
            public void bindViewHolder(final BaseViewHolder holder, final BaseItemBean baseItemBean, final int pos) {
                // Text holds the file path, Key the title and Value the artist (see
                // ReLoadMusicPlayList); every text view takes the bean's Selected state so the
                // current track is styled.
                FocusTextView path = holder.getView(R.id.playlist_path);
                path.setText(baseItemBean.Text);
                path.setFocused(baseItemBean.Selected);
                path.setSelected(baseItemBean.Selected);
                holder.setViewSelected(R.id.playlist_index, baseItemBean.Selected);
                holder.setViewSelected(R.id.playlist_name, baseItemBean.Selected);
                holder.setViewSelected(R.id.playlist_artist, baseItemBean.Selected);
                // Numbering on screen starts at one, so adapter position 0 shows "1".
                holder.setTextView(R.id.playlist_index, (pos + 1) + "");
                holder.setTextView(R.id.playlist_name, baseItemBean.Key);
                holder.setTextView(R.id.playlist_artist, baseItemBean.Value);
                holder.setClickListener(R.id.playlist_root, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicking the row that is already current toggles play/pause; clicking
                        // another row moves the highlight and starts that track.
                        int index = MusicMediaManager.getQueueIndex();
                        if (index == pos) {
                            parent.PlayOrPause(mPlayOrPause);
                        } else {
                            // Change Bind Data Selected
                            baseItemBean.Selected = true;
                            // Change View Selected
                            holder.setViewSelected(R.id.playlist_root, true);
                            holder.setViewSelected(R.id.playlist_index, true);
                            holder.setViewSelected(R.id.playlist_name, true);
                            holder.setViewSelected(R.id.playlist_artist, true);
                            // ReSet QueueIndex
                            MusicMediaManager.setQueueIndex(pos);
                            // Recover Last Data Selected
                            BaseItemBean lastData = mAdapter.getItemData(index);
                            lastData.Selected = false;
                            // Find the holder of the previously selected item
                            BaseViewHolder cacheHolder = (BaseViewHolder) mRecyclerView.findViewHolderForAdapterPosition(index);
                            // Recover Last View Selected, or rebind all if it is not attached
                            if (cacheHolder != null) {
                                cacheHolder.setViewSelected(R.id.playlist_root, false);
                                cacheHolder.setViewSelected(R.id.playlist_index, false);
                                cacheHolder.setViewSelected(R.id.playlist_name, false);
                                cacheHolder.setViewSelected(R.id.playlist_artist, false);
                            } else {
                                notifyDataSetChanged();
                            }
                            parent.Play(mPlayOrPause);
                        }

                        if (mListener != null) {
                            mListener.onItemClick((Integer) baseItemBean.Id);
                        }
                    }
                });

                holder.setClickListener(R.id.playlist_remove, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The track that is currently queued cannot be deleted; the user is only
                        // shown a toast.
                        if (MusicMediaManager.getQueueIndex() == pos) {
                            ToastUtil.showToast(parent, R.string.delete_current_music_tips);
                        } else {
                            new XPopup.Builder(parent).dismissOnTouchOutside(false)
                                    .asConfirm(getString(R.string.delete_music),
                                            getString(R.string.delete_music_tips),
                                            new OnConfirmListener() {
                                                @Override
                                                public void onConfirm() {
                                                    // Params[0] holds the track id set during reload; a
                                                    // path under the app's root folder marks a
                                                    // downloaded file.
                                                    String path = baseItemBean.Text;
                                                    String key = (String) baseItemBean.Params[0];
                                                    boolean isDownLoad = path.contains(GlobalApplication.getAbsoluteRootPath());

                                                    // Even when the file is already gone, the download
                                                    // flag and the "Music" preference entry are removed
                                                    // and a rescan runs, so the stale row drops out of
                                                    // the list.
                                                    File file = new File(path);
                                                    if (file.exists()) {
                                                        file.delete();
                                                    } else {
                                                        ToastUtil.showToast(parent, R.string.file_does_not_exist);
                                                    }

                                                    MySpUtil.removeDownLoadFlagByKey(parent, key);
                                                    MySpUtil.removeItem(parent, "Music", path);
                                                    LogUtil.e(LogUtil.Music, "Path: " + path + ", isDownLoad: " + isDownLoad);

                                                    // Downloaded files use a progress value of 10 and
                                                    // other files use 30.
                                                    TimeOutHandler.ShowProgress(parent, isDownLoad ? 10 : 30, 5L,
                                                            getString(R.string.loading), null);

                                                    // A rescan of a downloaded file covers only the app
                                                    // root folder, while other files pass null for the
                                                    // folders; the activity receives the scan result.
                                                    MusicMediaManager.StartToScanLocalMusic(parent,
                                                            isDownLoad ? new String[]{GlobalApplication.getAbsoluteRootPath()} : null,
                                                            null, parent);
                                                }
                                            })
                                    .bindLayout(R.layout.my_xpopup_confirm)
                                    .show();
                        }
                    }
                });
            }
        };

        MyBaseDecoration decoration = new MyBaseDecoration();
        mDividers = new ArrayList<>();
        // The 5dp width, converted to pixels, is used for both size arguments of the divider
        // lookup.
        int width = ColorUtil.dp2px(5);
        decoration.setDividerLookup(new MySimpleDividerLookup(1, getResources().getColor(R.color.myDecoration), width, width));
        mRecyclerView.addItemDecoration(decoration);

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Empty or null input clears the list; otherwise one bean is appended per row without clearing
     * first: row 1 gets a 20dp divider, and every other row gets a 1dp divider with 20dp as its
     * third argument.
     */
    private void getDividers(ArrayList<BaseItemBean> datas) {
        if (datas == null || datas.size() == 0) {
            mDividers.clear();
            return;
        }

        int color = getResources().getColor(R.color.myDecoration);
        int count = datas.size();
        for (int i = 0; i < count; i++) {
            if (i == 1) {
                mDividers.add(new DividerBean(ColorUtil.dp2px(20), color, 0, 0));
            } else {
                mDividers.add(new DividerBean(ColorUtil.dp2px(1), color, ColorUtil.dp2px(20), 0));
            }
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void onLoadMusicComplish(List<LocalTrack> localTracks) {
        // The reload posts its UI work through runOnUiThread, so it does not rely on the thread
        // that calls back.
        ReLoadMusicPlayList(localTracks);
    }

    private void ReLoadMusicPlayList(List<LocalTrack> tracks) {
        // A null or empty track list leaves the current rows untouched.
        if (tracks != null && tracks.size() > 0) {
            mDatas.clear();

            LocalTrack track;
            int count = tracks.size();

            int index = MusicMediaManager.getQueueIndex();
            if (Globals.DEBUG) {
                ToastUtil.showToastInThread(mActivity, "发现本地音乐：" + count + "首, 当前选择第 " + (index + 1) + " 首");
            }
            // A stale queue index past the end falls back to the first row, so 5 tracks with index
            // 7 select row 0; a negative index selects no row.
            if (index > count - 1) {
                index = 0;
            }

            for (int i = 0; i < count; i++) {
                track = tracks.get(i);
                // Null tracks are skipped, which moves later rows up so they no longer line up
                // with the track list's positions.
                if (track != null) {
                    String key = track.getPath();
                    // The stored length is read under the "Music" preferences, keyed by root path
                    // plus title, and defaults to 0; it becomes the row's Id.
                    long fileLength = MySpUtil.getLong(mActivity, "Music", GlobalApplication.getAbsoluteRootPath() + track.getTitle(), 0L);
                    mDatas.add(BaseItemBean.builder(mActivity)
                            .setParams(new Object[]{track.getId()})
                            .setId(fileLength)
                            .setText(key)
                            .setKey(track.getTitle())
                            .setValue(track.getArtist())
                            .setSelected(i == index)
                            .build());
                }
            }

            // Before initRecyclerView has run, the rows are stored but nothing is notified.
            if (mAdapter != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                        // parent is set here as well in case this callback runs before
                        // onActivityCreated assigned it.
                        if (parent == null) {
                            parent = (MusicActivity) mActivity;
                        }
                        parent.DownLoadMD5Check();
                    }
                });
            }
        }
    }

    /**
     * Called when a new track is ready: it resets the mini player to zero progress, moves the
     * highlight from the previous queue index to the current one, scrolls the current row into
     * view and refreshes the list.
     */
    public void onMusicPrepared(LocalTrack track) {

        ReloadMusicInfo(track, 0);

        int nowQueueIndex = MusicMediaManager.getQueueIndex();
        int preQueueIndex = MusicMediaManager.getPreQueueIndex();
        LogUtil.e(LogUtil.P, "上次播放: " + (preQueueIndex + 1));

        if (mDatas == null) {
            parent.finish();
            return;
        }

        // Set Last Visible View Selected Normal
        preQueueIndex = preQueueIndex >= mDatas.size() ? mDatas.size() - 1 : preQueueIndex;
        // The previous index is clamped to the last row, so 9 with 5 rows clears row 4; the
        // current index is used without clamping.
        mDatas.get(preQueueIndex).Selected = false;
        mDatas.get(nowQueueIndex).Selected = true;

        MoveToPosition(nowQueueIndex, false);

        mAdapter.notifyDataSetChanged();

        parent.DownLoadMD5Check();
    }

    /**
     * progress is a fraction of the track, so 0.25 sets the ring to 25 percent; the play/pause
     * button takes the activity's play state.
     */
    public void ReloadMusicInfo(LocalTrack track, float progress) {
        mMusicName.setText(track.getTitle());
        mArtistName.setText(track.getArtist());
        mPlayProgress.setPercent(100f * progress);
        mPlayduration.setText(getProgressText(track, progress));
        mPlayOrPause.setSelected(parent.getPlayState());
    }

    @NotNull
    private String getProgressText(LocalTrack track, float progress) {
        // The elapsed part is duration times the fraction: with a 200000 duration and 0.5 it
        // formats 100000 as elapsed, followed by the full duration.
        long duration = track.getDuration();
        return parent.formatTimeStr((long) (duration * progress)) + "/" + parent.formatTimeStr(duration);
    }

    public void setPlayProgress(int ms) {
        List<LocalTrack> localTracks = MusicMediaManager.getLocalTracks();
        // Nothing is updated when no tracks are loaded or no track is queued.
        if (localTracks.size() == 0) {
            return;
        }

        LocalTrack track = MusicMediaManager.getLocalTrackInQueue();
        if (track == null) {
            return;
        }

        // ms and duration share a unit, so 30000 ms of a 180000 ms track gives 0.1667, shown as
        // about 16.7 percent.
        float percent = (float) ms / (float) track.getDuration();
        mPlayProgress.setPercent(100f * percent);
        mPlayduration.setText(getProgressText(track, percent));
    }

    /**
     * The last visible position is reduced by one, so a partly shown bottom row counts as outside
     * and gets scrolled to. A target inside the range is moved to the top only when added is true;
     * the child index is relative to the first visible row, so with first 3 and n 5 child 2 is
     * used.
     */
    public void MoveToPosition(int n, boolean added) {
        int firstItem = mLayoutManager.findFirstVisibleItemPosition();
        int lastItem = mLayoutManager.findLastVisibleItemPosition() - 1;
        if (n < firstItem) {
            // 跳转位置在第一个可见项之前，直接跳转
            mRecyclerView.scrollToPosition(n);
        } else if (n > lastItem) {
            // 跳转位置在最后可见项之后，直接跳转
            mRecyclerView.scrollToPosition(n);
        } else if (added) {
            // 跳转位置在可见范围内，将该项滚动到顶部
            int top = mRecyclerView.getChildAt(n - firstItem).getTop();
            mRecyclerView.scrollBy(0, top);
        }
    }

    public void setPlayOrPauseState(LocalTrack track) {
        if (track != null) {
            ReloadMusicInfo(track, 0);
        }
    }

    /**
     * Clears the highlight on the row reported by the queue's previous index when pre is true, or
     * its next index otherwise, then highlights the current queue index, scrolls to it and
     * refreshes.
     */
    public void setPlayPreOrNextState(LocalTrack track, boolean pre) {
        if (track != null) {
            ReloadMusicInfo(track, 0);
        }

        int preOrNextQueueIndex;

        if (pre) {
            preOrNextQueueIndex = MusicMediaManager.getPreQueueIndex();
        } else {
            preOrNextQueueIndex = MusicMediaManager.getNextQueueIndex();
        }

        if (mDatas == null) {
            parent.finish();
            return;
        }

        // Set Last Visible View Selected Normal
        preOrNextQueueIndex = preOrNextQueueIndex >= mDatas.size() ? mDatas.size() - 1 : preOrNextQueueIndex;
        mDatas.get(preOrNextQueueIndex).Selected = false;

        int nowQueueIndex = MusicMediaManager.getQueueIndex();
        mDatas.get(nowQueueIndex).Selected = true;
        MoveToPosition(nowQueueIndex, false);
        mAdapter.notifyDataSetChanged();

        parent.DownLoadMD5Check();
    }

    @Override
    public void onClick(View v) {
        // Each mini player control and the upload area forward to the matching activity action;
        // tapping the album picture leaves through goBack.
        switch (v.getId()) {
            case R.id.iv_music_play_or_pause:
                parent.PlayOrPause(mPlayOrPause);
                break;
            case R.id.iv_music_play_next:
                parent.PlayNextMusic();
                break;
            case R.id.civ_music_album_pic:
                parent.goBack();
                break;
            case R.id.layout_music_wifi_upload:
                parent.toUploadAndShare();
                break;
        }
    }

    /**
     * Visibility changes need no work in this fragment.
     */
    @Override
    protected void HandleFragmentVisible(boolean visible) {

    }

    /**
     * onItemClick receives the clicked row's Id after the row click has been handled; this
     * fragment never calls onViewClick.
     */
    public interface Listener {
        void onViewClick(View v);

        void onItemClick(int pos);
    }
}
