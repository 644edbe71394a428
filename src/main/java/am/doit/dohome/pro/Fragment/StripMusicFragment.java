/*
 * A music player panel for the strip control screen: it shows the current track's title, artist,
 * duration and position, and forwards play/pause, next and previous taps to the host
 * StripControlActivity. Dragging the seek bar seeks the shared MusicPlayerManager. A rotating
 * cover animation is built in initView and then started, paused, resumed or cancelled to follow
 * the activity's playing state. PauseMusicPlay and ResumeMusicPlay are a pair linked by flagPause,
 * so only a pause this fragment caused gets undone.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.StripControlActivity;
import am.doit.dohome.pro.MyView.TextView.FocusTextView;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Service.Music.MusicMediaManager;
import am.doit.dohome.pro.Service.Music.MusicPlayerManager;
import am.doit.dohome.pro.Utilities.LocalTrack;
import am.doit.dohome.pro.Utilities.LogUtil;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

public class StripMusicFragment extends BaseFragmentNew implements View.OnClickListener {

    /**
     * Set in initData by casting mActivity; every method that formats time or controls playback
     * goes through it, so it must be set before those are called.
     */
    private StripControlActivity parent;

    private ImageView musicImage, playpause, next, previous;
    private SeekBar mSeekBar;
    private FocusTextView musicname;
    private TextView musicLong, timeCur, musicArtist;
    /**
     * isChanging is true between the start and the stop of a user drag on the seek bar;
     * IsFristLoad makes tryToLoadMusicFrist return early when true.
     */
    private boolean isChanging, IsFristLoad;
    /**
     * Holds the current track's duration from LocalTrack.getDuration, in the same unit used for
     * the seek bar maximum.
     */
    private long mDuration;
    private ObjectAnimator mAnimation;
    /***
     * 定义的一个播放状态
     */
    private boolean flagPause = false; //是否在暂停播放中

    public View getPlayOrPauseBtn() {
        return playpause;
    }

    public void setPlayOrPauseSelected(boolean selected) {
        playpause.setSelected(selected);
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_media_music;
    }

    @Override
    protected void initData() {
        parent = (StripControlActivity) mActivity;

    }

    @Override
    protected void initView() {
        musicname = (FocusTextView) mRootView.findViewById(R.id.media_player_music_name);
        musicArtist = (TextView) mRootView.findViewById(R.id.media_player_music_artist);
        musicImage = (ImageView) mRootView.findViewById(R.id.media_player_music_image);
        playpause = (ImageView) mRootView.findViewById(R.id.media_player_play_or_pause);
        next = (ImageView) mRootView.findViewById(R.id.media_player_next);
        previous = (ImageView) mRootView.findViewById(R.id.media_player_previous);
        musicLong = (TextView) mRootView.findViewById(R.id.media_player_music_duration);
        timeCur = (TextView) mRootView.findViewById(R.id.media_player_music_flow);
        mSeekBar = (SeekBar) mRootView.findViewById(R.id.media_player_seekbar);

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress calls from setPlayProgress also land here with fromUser false, so
                // skipping them keeps position updates from turning back into seeks.
                if (fromUser) {
                    //拖动进度条改变播放进度
                    MusicPlayerManager.getInstance().SeekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isChanging = true;//表示正在进行拖动
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isChanging = false;
            }
        });

        playpause.setOnClickListener(this);
        next.setOnClickListener(this);
        previous.setOnClickListener(this);
        musicImage.setOnClickListener(this);

        // One full turn from 0 to 360 degrees every 10 seconds at constant speed, restarting
        // forever; it starts here whatever the play state is, and setPlayOrPauseState later brings
        // it in line.
        mAnimation = ObjectAnimator.ofFloat(musicImage, "rotation", 0f, 360f);
        mAnimation.setDuration(10 * 1000);              //设置动画运行的时长
        mAnimation.setRepeatCount(ObjectAnimator.INFINITE);     //设置动画重复次数
        mAnimation.setInterpolator(new LinearInterpolator());//匀速
        // -1 is the same value as ObjectAnimator.INFINITE, so the repeat count stays endless.
        mAnimation.setRepeatCount(-1);//-1表示设置动画无限循环
        mAnimation.setRepeatMode(ObjectAnimator.RESTART);
        mAnimation.start();
    }

    /**
     * currentPosition feeds both the seek bar and the elapsed-time label, so it must use the same
     * unit as the duration passed to setMax in ReloadMusicInfo.
     */
    public void setPlayProgress(int currentPosition) {
        mSeekBar.setProgress(currentPosition);
        timeCur.setText(parent.formatTimeStr(currentPosition));
    }

    @Override
    public void onClick(View v) {
        // The cases match the media_player ids the listeners are set on.
        switch (v.getId()) {
            // The cover image also has this listener, but its id matches no case, so taps on it do
            // nothing.
            case R.id.media_player_play_or_pause:
                parent.PlayOrPause(v);
                break;
            case R.id.media_player_next:
                parent.PlayNextMusic();
                break;
            case R.id.media_player_previous:
                parent.PlayPreMusic();
                break;
        }
    }

    /**
     * Runs when a new track is ready: labels are refreshed first, then the rotation starts over
     * from 0 degrees.
     */
    public void onMusicPrepared(LocalTrack song) {
        ReloadMusicInfo(song);
        mAnimation.start();
    }

    /**
     * 于界面切换时，UI重绘场合调用
     */
    public void ReloadMusicInfo(LocalTrack song) {
        musicname.setText(song.getTitle());
        musicArtist.setText(song.getArtist());
        mDuration = song.getDuration();
        // The long duration is cast to int for the seek bar maximum, so a value above
        // Integer.MAX_VALUE would wrap.
        mSeekBar.setMax((int) song.getDuration());
        musicLong.setText(parent.formatTimeStr(song.getDuration()));

        //播放状态改变
        playpause.setSelected(parent.IsPlaying());
    }

    @Override
    protected void HandleFragmentVisible(boolean bIsFragmentVisible) {

    }

    @Override
    public void onDestroyView() {
        // mAnimation is null if initView never ran, so the guard avoids calling cancel on nothing.
        if (mAnimation != null) {
            mAnimation.cancel();
        }
        super.onDestroyView();
    }

    /**
     * 无论是播放中，还是暂停后，重新播放回来都要调用此函数
     */
    public void setPlayOrPauseState(LocalTrack song) {
        ReloadMusicInfo(song); //主要用来重绘进度条最大值

        //解决：旋转动画和播放状态不一致问题
        if (parent.IsPlaying()) {
            // With state 2, resume continues the rotation from the angle where pause froze it;
            // with 3 or any other state, start restarts it from 0 degrees.
            int playState = MusicPlayerManager.getInstance().getPlayState();
            if (playState == 3){ //播放中
                mAnimation.start();
            }
            else if (playState == 2) { //已暂停
                mAnimation.resume();
            } else {
                mAnimation.start();
            }
        } else {
            // Pausing freezes the cover at its current angle, so a later resume carries on from
            // there.
            mAnimation.pause();
        }
    }

    /**
     * 上一首，下一首如果真正有播放，才会调用该函数
     */
    public void setPlayPreOrNextState(LocalTrack song, boolean isPlay) {
        // A null song leaves the shown track info unchanged.
        if (song != null ) ReloadMusicInfo(song);
    }

    public void setAnimation(boolean b) {
        if (mAnimation == null) {return;}

// true restarts the rotation from 0 degrees; false cancels it, leaving the cover at whatever angle
// it had reached.
if (b)
        mAnimation.start();
        else  mAnimation.cancel();
    }

    /**
     * 这里尝试加载音乐列表
     */
    private void tryToLoadMusicFrist() {
        if (IsFristLoad) {
            return;
        }

        // Reads the number of local tracks from MusicMediaManager; the count is held only in a
        // local variable.
        int count = MusicMediaManager.getLocalTracks().size();
    }

    /***
     * 恢复播放
     */
    public void ResumeMusicPlay() {
        // PlayOrPause toggles, so it is called only when PauseMusicPlay did the pause; otherwise
        // this would pause a playing track. Afterwards the flag is cleared and the device is
        // switched on through parent.setPowerOn(true).
        if (flagPause) {
            LogUtil.e(LogUtil.Music, "=== ResumeMusicPlay==>" + "  暂停播放时 显示 --- 重新播放");
            parent.PlayOrPause(playpause);
            flagPause = false;

            parent.setPowerOn(true);
        }
    }

    /***
     * 暂停播放 ---在当前Fragment 没有被显示时
     */
    public void PauseMusicPlay() {
        // The toggle runs only while playing, and flagPause records that this fragment did the
        // pause.
        if (parent.IsPlaying())  //正在播放时
        {
            LogUtil.e(LogUtil.Music, "=== PauseMusicPlay==>" + "  播放过程中 隐藏 --- 暂停");
            parent.PlayOrPause(playpause);
            flagPause = true;
        }
    }
}
