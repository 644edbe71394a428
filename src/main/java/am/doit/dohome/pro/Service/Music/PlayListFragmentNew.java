/*
 * Shows the locally scanned music tracks as a one-column list and a mini player bar inside a
 * StripControlActivity, and passes taps on rows and buttons to that activity for playback.
 * RefreshPlayList turns the tracks from MusicMediaManager into BaseItemBean rows in mDatas, which
 * the adapter renders. The Selected flag of each row follows the manager's queue index. The
 * activity calls back into onMusicPrepared, setPlayPreOrNextState, ReloadMusicInfo and
 * setPlayProgress to move the selection and update the ring progress, the time text and the play
 * button. Deleting a row removes its file and preference entries and starts a rescan, which ends
 * in onLoadMusicComplish refilling the list.
 */
package am.doit.dohome.pro.Service.Music;

import am.doit.dohome.pro.Activity.StripControlActivity;
import am.doit.dohome.pro.Adapter.BaseViewHolder;
import am.doit.dohome.pro.Adapter.MyBaseAdapter;
import am.doit.dohome.pro.Bean.BaseItemBean;
import am.doit.dohome.pro.Bean.DividerBean;
import am.doit.dohome.pro.Fragment.BaseFragmentNew;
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
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.edu.zafu.corepage.core.CoreAnim;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.timqi.sectorprogressview.ColorfulRingProgressView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PlayListFragmentNew extends BaseFragmentNew implements View.OnClickListener, MusicMediaManager.MusicLoadListener {

    private RecyclerView mRecyclerView;
    /**
     * Row data that the adapter holds by reference, so RefreshPlayList clears and refills this
     * same list and then notifies rather than swapping in a new list; the row whose Selected is
     * true is the one drawn as current.
     */
    private ArrayList<BaseItemBean> mDatas = new ArrayList<>();
    private GridLayoutManager mLayoutManager;
    private MyBaseAdapter<BaseItemBean> mAdapter;
    /**
     * Written only by getDividers; initRecyclerView creates it empty, and the decoration it
     * installs takes its spacing from its own lookup instead.
     */
    private ArrayList<DividerBean> mDividers;
    private View mMiniPlayerLayout;
    private CircleImageView mMusicImage;
    private ColorfulRingProgressView mPlayProgress;
    private FocusTextView mMusicName, mArtistName;
    private ImageView mPlayOrPause, mPlayNext;
    private TextView mPlayduration;
    /**
     * Host activity cast from mActivity in onActivityCreated; play, pause, next, reload and the
     * MD5 check all go through it, so this fragment only works inside a StripControlActivity.
     */
    private StripControlActivity parent;
    /**
     * Optional row click callback; it stays null until setListener is called and is checked before
     * each use.
     */
    private Listener mListener = null;

    /**
     * 获取播放/停止按钮
     */
    public View getPlayOrPauseBtn() {
        return mPlayOrPause;
    }

    /**
     * 手动设置播放停止状态
     */
    public void setPlayOrPauseSelected(boolean isPlaying) {
        // The button exists only after initMiniPlayer has run, so calls made before
        // onActivityCreated are ignored instead of failing.
        if (mPlayOrPause != null)
            mPlayOrPause.setSelected(isPlaying);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // parent must be assigned first because initRecyclerView builds the layout manager and
        // adapter with it, and its first refresh calls parent.DownLoadMD5Check.
        parent = (StripControlActivity) mActivity;
        mRootView.findViewById(R.id.layout_music_wifi_upload).setOnClickListener(this);
        // The caller must pass arguments holding isPlaying; the value only sets the starting state
        // of the play button.
        final boolean isPlaying = getArguments().getBoolean("isPlaying");
        initRecyclerView();
        initMiniPlayer(isPlaying);
        parent.resetTopbarIcons(true);
        parent.setTabVisibility(false);
    }

    /**
     * 底部小的播放器信息界面
     */
    private void initMiniPlayer(boolean isPlaying) {
        mMiniPlayerLayout = mRootView.findViewById(R.id.layout_mini_player);
        mMusicImage = (CircleImageView) mRootView.findViewById(R.id.civ_music_album_pic);
        mPlayProgress = (ColorfulRingProgressView) mRootView.findViewById(R.id.rpv_music_play_progress);
        mPlayduration = (TextView) mRootView.findViewById(R.id.tv_play_duration);
        mMusicName = (FocusTextView) mRootView.findViewById(R.id.tv_music_name);
        mArtistName = (FocusTextView) mRootView.findViewById(R.id.tv_artist_name);
        mPlayOrPause = (ImageView) mRootView.findViewById(R.id.iv_music_play_or_pause);
        // On this button the selected state means playing; ReloadMusicInfo later sets it again
        // from parent.IsPlaying().
        mPlayOrPause.setSelected(isPlaying);
        mPlayNext = (ImageView) mRootView.findViewById(R.id.iv_music_play_next);
        mPlayNext.setOnClickListener(this);
        mPlayOrPause.setOnClickListener(this);
        mMusicImage.setOnClickListener(this);
    }

    /**
     * 初始化RecyclerView{@link this#mRecyclerView }
     */
    private void initRecyclerView() {
        mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.rv_music_playlist);
        mLayoutManager = new GridLayoutManager(parent, 1);
        // The adapter is built over mDatas itself, so rows change only when mDatas changes and a
        // notify follows.
        mAdapter = new MyBaseAdapter<BaseItemBean>(R.layout.item_music_playlist, parent, mDatas, true) {
            @Override
            public void bindViewHolder(final BaseViewHolder holder, final BaseItemBean itemBean, final int pos) {
                FocusTextView path = (FocusTextView) holder.getView(R.id.playlist_path);
                // The file path row shows only when Globals.DEBUG is set, but its text and focus
                // are still bound in every case.
                path.setVisibility(Globals.DEBUG ? View.VISIBLE : View.GONE);
                path.setText(itemBean.Text);
                path.setFocused(itemBean.Selected);
                path.setSelected(itemBean.Selected);
                holder.setViewSelected(R.id.playlist_index, itemBean.Selected);
                holder.setViewSelected(R.id.playlist_name, itemBean.Selected);
                holder.setViewSelected(R.id.playlist_artist, itemBean.Selected);
                // The number on screen is 1-based; row 0 shows "1".
                holder.setTextView(R.id.playlist_index, (pos + 1) + "");
                holder.setTextView(R.id.playlist_name, itemBean.Key);
                holder.setTextView(R.id.playlist_artist, itemBean.Value);
                holder.setClickListener(R.id.playlist_root, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int curQueueIndex = MusicMediaManager.getQueueIndex();
                        // Tapping the row that is already current toggles play and pause. Any
                        // other row becomes current: the queue index moves to pos, the old row is
                        // unmarked, and parent.Play starts the new track. For example, with the
                        // queue at 2 and a tap on row 5, row 5 turns selected, row 2 is cleared,
                        // and playback switches.
                        if (curQueueIndex == pos) {
                            parent.PlayOrPause(mPlayOrPause);
                        } else { //Set current menu selected.
                            itemBean.Selected = true;
                            holder.setViewSelected(R.id.playlist_root, true);
                            holder.setViewSelected(R.id.playlist_index, true);
                            holder.setViewSelected(R.id.playlist_name, true);
                            holder.setViewSelected(R.id.playlist_artist, true);
                            MusicMediaManager.setQueueIndex(pos);
                            // The old row's data flag is cleared as well as its view, so the
                            // selection stays right when that row is bound again later.
                            mAdapter.getItemData(curQueueIndex).Selected = false;
                            //Clear last menu status.
                            BaseViewHolder oldViewHolder = (BaseViewHolder) mRecyclerView.findViewHolderForAdapterPosition(curQueueIndex);
                            if (oldViewHolder != null) {
                                oldViewHolder.setViewSelected(R.id.playlist_root, false);
                                oldViewHolder.setViewSelected(R.id.playlist_index, false);
                                oldViewHolder.setViewSelected(R.id.playlist_name, false);
                                oldViewHolder.setViewSelected(R.id.playlist_artist, false);
                            } else {
                                // Sometimes, oldViewHolder missing. just notify data set change again.
                                mAdapter.notifyDataSetChanged();
                            }
                            //Play next menu
                            parent.Play(mPlayOrPause);
                        }
                        // The listener receives itemBean.Id, which is the download id read from
                        // preferences in RefreshPlayList (0 when none is stored), not the row
                        // position.
                        if (mListener != null)
                            mListener.onItemClick((int) itemBean.Id);
                    }
                });
                /**
                 * 删除音乐菜单
                 */
                holder.setClickListener(R.id.playlist_remove, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The track that is playing cannot be deleted; the user is told so and no
                        // dialog opens.
                        if (MusicMediaManager.getQueueIndex() == pos) {
                            ToastUtil.showToast(parent, R.string.delete_current_music_tips);
                            return;
                        }
                        // Touching outside does not close the dialog, so only the confirm button
                        // runs the delete.
                        new XPopup.Builder(parent).dismissOnTouchOutside(false).asConfirm(getString(R.string.delete_music), getString(R.string.delete_music_tips), new OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                String path = itemBean.Text;
                                // Params[0] holds the track id set in RefreshPlayList, and it is
                                // used here as the key of the download flag.
                                Object arg0 = itemBean.Params[0];
                                String globalRootPath = GlobalApplication.getAbsoluteRootPath();
                                String key = (String) arg0;
                                // A file whose path contains the app root path counts as
                                // downloaded; this choice sets both the progress values and the
                                // folders that are rescanned.
                                final boolean isDownLoad = path.contains(globalRootPath);
                                File file = new File(path);
                                // A missing file only shows a toast; the preference cleanup and
                                // the rescan still run, so the row is removed either way.
                                if (file.exists()) {
                                    file.delete();
                                } else {
                                    ToastUtil.showToast(parent, R.string.file_does_not_exist);
                                }
                                // Both the download flag and the "Music" entry stored under this
                                // path are removed, so the track does not come back as a
                                // downloaded one.
                                MySpUtil.removeDownLoadFlagByKey(parent, key);
                                MySpUtil.removeItem(parent, "Music", path);
                                LogUtil.e(LogUtil.Music, "Path: " + path + ", isDownLoad: " + isDownLoad);
                                TimeOutHandler.ShowProgress(parent, isDownLoad ? 10 : 30, 5, getString(R.string.loading), null);
                                // Downloaded files cause a rescan of only the app root path; other
                                // files pass null for the folder list.
                                MusicMediaManager.StartToScanLocalMusic(parent, isDownLoad ? new String[]{globalRootPath} : null, null, parent);
                            }
                        }).bindLayout(R.layout.my_xpopup_confirm).show();
                    }
                });
            }
        };
        //初始化分割线
        MyBaseDecoration decoration = new MyBaseDecoration();
        mDividers = new ArrayList<>();
        // Every row gap is 5 dp, turned into pixels for the simple divider lookup.
        int space = ColorUtil.dp2px(5);
        decoration.setDividerLookup(new MySimpleDividerLookup(1, getResources().getColor(R.color.myDecoration), space, space));
        mRecyclerView.addItemDecoration(decoration);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        // The first fill uses cacheData true because this code is already on the UI thread and the
        // adapter is set, so it notifies at once.
        RefreshPlayList(MusicMediaManager.getLocalTracks(), true);
    }

    /**
     * 获取分割线
     */
    private void getDividers(ArrayList<BaseItemBean> datas) {
        // Null or empty input empties the divider list; any other input is added to whatever
        // entries the list already holds.
        if (datas == null || datas.size() == 0) {
            mDividers.clear();
            return;
        }
        int color = getResources().getColor(R.color.myDecoration);
        int size = datas.size();
        // This makes one entry per row. The entry at index 1 gets a 20 dp first value and zeros,
        // and every other entry gets 1 dp and a 20 dp third value; for example, 3 rows give
        // entries of 1 dp, 20 dp and 1 dp.
        for (int i = 0; i < size; i++) {
            if (i == 1)
                mDividers.add(new DividerBean(ColorUtil.dp2px(20), color, 0, 0));
            else
                mDividers.add(new DividerBean(ColorUtil.dp2px(1), color, ColorUtil.dp2px(20), 0));
        }
    }

    /**
     * 设置监听
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void onLoadMusicComplish(final List<LocalTrack> tracks) {
        // The scan result can come in off the UI thread, so the refresh is posted to it before
        // mDatas is touched.
        parent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RefreshPlayList(tracks, false);
            }
        });
    }

    /**
     * Refresh Music PlayList.
     */
    private void RefreshPlayList(List<LocalTrack> tracks, boolean cacheData) {
        // A null or empty track list leaves the rows as they are, so a scan that finds nothing
        // does not clear the list.
        if (tracks != null && tracks.size() > 0) {
            mDatas.clear();
            int trackSize = tracks.size();
            int queueIndex = MusicMediaManager.getQueueIndex();
            if (Globals.DEBUG)
                ToastUtil.showToastInThread(parent, "发现本地音乐：" +
                        trackSize + "首" + ", 当前选择第 " + (queueIndex + 1) + " 首");
            // Only the highlight is reset here, not the manager's queue index; with 3 tracks and a
            // queue index of 5, row 0 is drawn as selected.
            if (queueIndex > trackSize - 1)
                queueIndex = 0;
            for (int i = 0; i < trackSize; i++) {
                LocalTrack track = tracks.get(i);
                // Null tracks are skipped, so later rows move up by one and their positions can
                // differ from the queue indices that their tracks have.
                if (track != null) {
                    // The download id is read from the "Music" preferences under the app root path
                    // plus the track title, and it is 0 when nothing is stored.
                    long downloadId = MySpUtil.getLong(parent, "Music", GlobalApplication.getAbsoluteRootPath() + track.getTitle(), 0);
                    mDatas.add(BaseItemBean.builder(parent)
                            .setParams(track.getId())
                            .setId(downloadId)
                            .setText(track.getPath())
                            .setKey(track.getTitle())
                            .setValue(track.getArtist())
                            .setSelected(i == queueIndex)
                            .build());
                }
            }
            // cacheData true means the caller is on the UI thread and notifies directly; otherwise
            // both the notify and the MD5 check are posted to the UI thread.
            if (mAdapter != null)
                if (cacheData) {
                    mAdapter.notifyDataSetChanged();
                    //Check MD5 with download flag.
                    parent.DownLoadMD5Check();
                } else {
                    parent.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                            //Check MD5 with download flag.
                            parent.DownLoadMD5Check();
                        }
                    });
                }
        }
    }


    /**
     * Select the prepared music in list.
     */
    public void onMusicPrepared(LocalTrack track) {
        //Reset progress of the prepared music.
        ReloadMusicInfo(track, 0);
        // These indices address mDatas directly, so the list is expected to still match the
        // manager's queue when a track is prepared.
        int queueIndex = MusicMediaManager.getQueueIndex();
        int preQueueIndex = MusicMediaManager.getPreQueueIndex();
        LogUtil.e(LogUtil.P, "上次播放: " + (preQueueIndex + 1));
        // The previous row is cleared before the current one is set, so when both indices are the
        // same that row ends up selected.
        mDatas.get(preQueueIndex).Selected = false;
        mDatas.get(queueIndex).Selected = true;
        MoveToPosition(queueIndex, false);
        mAdapter.notifyDataSetChanged();
        //Check MD5 with download flag.
        parent.DownLoadMD5Check();
    }

    /**
     * Set info of playing music.
     */
    public void ReloadMusicInfo(LocalTrack track, float percent) {
        // Each view is checked because the activity can call this before initMiniPlayer has found
        // the views.
        if (mMusicName != null)
            mMusicName.setText(track.getTitle());
        if (mArtistName != null)
            mArtistName.setText(track.getArtist());
        if (mPlayProgress != null)
            mPlayProgress.setPercent(percent * 100);
        if (mPlayduration != null)
            mPlayduration.setText(getProgressText(track, percent));
        if (mPlayOrPause != null)
            mPlayOrPause.setSelected(parent.IsPlaying());
    }

    @NotNull
    private String getProgressText(LocalTrack track, float percent) {
        long duration = track.getDuration();
        // The elapsed time is the duration scaled by percent; a duration of 200000 at 0.25 gives
        // 50000, and both values are formatted by parent.formatTimeStr.
        long nowDuration = (long) (duration * percent);
        return parent.formatTimeStr(nowDuration) + "/" + parent.formatTimeStr(duration);
    }

    /**
     * 更新进度条
     */
    public void setPlayProgress(int progress) {
        //无音乐文件禁止更新进度
        if (MusicMediaManager.getLocalTracks().size() == 0)
            return;
        LocalTrack track = MusicMediaManager.getLocalTrackInQueue();
        if (track == null)
            return;
        // progress must use the same unit as track.getDuration(); 30000 of 120000 gives 0.25, so
        // the ring shows 25.
        float percent = (float) progress / (float) track.getDuration();
        if (mPlayProgress != null)
            mPlayProgress.setPercent(percent * 100);
        if (mPlayduration != null)
            mPlayduration.setText(getProgressText(track, percent));
    }

    /**
     * 滚动至指定位置
     */
    public void MoveToPosition(int n, boolean isSmooth) {
        int firstItem = mLayoutManager.findFirstVisibleItemPosition();
        int lastItem = mLayoutManager.findLastVisibleItemPosition();
        // The last visible row is treated as outside the range, so a row that may be only partly
        // shown is scrolled to as well; with rows 3 to 9 visible, n equal to 9 still scrolls.
        lastItem--;
        if (n < firstItem) {
            mRecyclerView.scrollToPosition(n);
        } else if (n > lastItem) {
            mRecyclerView.scrollToPosition(n);
        } else {
            // A row that is already visible moves only on a smooth request, by scrolling its top
            // to the list top; the child index is n minus firstItem, so with firstItem 3 and n 5
            // the child is the third one.
            if (isSmooth) {
                //计算顶部偏移
                int top = mRecyclerView.getChildAt(n - firstItem).getTop();
                mRecyclerView.scrollBy(0, top);
            }
        }
    }

    /**
     * Set play or pause status.
     */
    public void setPlayOrPauseState(LocalTrack track) {
        if (track != null) {
            //Reset progress of the current music.
            ReloadMusicInfo(track, 0);
        }
    }

    /**
     * Set play pre or next status.
     */
    public void setPlayPreOrNextState(LocalTrack track, boolean isPre) {
        if (track != null) {
            //Reset progress of the current music.
            ReloadMusicInfo(track, 0);
        }
        // Clears the row at the manager's pre queue index when isPre is true, and otherwise the
        // row at its next queue index; then the current queue row is marked and scrolled into
        // view.
        int index = isPre ? MusicMediaManager.getPreQueueIndex() : MusicMediaManager.getNextQueueIndex();
        mDatas.get(index).Selected = false;
        int queueIndex = MusicMediaManager.getQueueIndex();
        mDatas.get(queueIndex).Selected = true;
        MoveToPosition(queueIndex, false);
        mAdapter.notifyDataSetChanged();
        //Check MD5 with download flag.
        parent.DownLoadMD5Check();
    }

    @Override
    protected void HandleFragmentVisible(boolean isVisible) {
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_music_playlist;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.civ_music_album_pic:
                // Tapping the album picture asks the activity to reload the music.
                parent.TryToReloadMusic();
                break;
            case R.id.iv_music_play_or_pause:
                parent.PlayOrPause(mPlayOrPause);
                break;
            case R.id.iv_music_play_next:
                parent.PlayNextMusic();
                break;
            case R.id.layout_music_wifi_upload:
                // Opens the Share page with no animation and hands the new fragment to the
                // activity, which keeps it for the upload.
                BaseFragmentNew frag = openPage("Share", null, CoreAnim.none, true);
                parent.setUploadShareFrag(frag);
                break;
        }

    }

    /**
     * Callback for row taps; onItemClick gets the row's Id value, as described at the click
     * handler above.
     */
    public interface Listener {
        /**
         * item被点击
         */
        void onItemClick(int position);

        /**
         * 控件被点击
         */
        void onViewClick(View view);
    }
}
