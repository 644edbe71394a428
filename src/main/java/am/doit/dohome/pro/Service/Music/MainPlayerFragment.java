/*
 * Shows the current track's title, artist, duration and progress with a continuously rotating
 * image, and forwards next, previous and play/pause taps to the hosting MusicActivity. Views are
 * looked up in onActivityCreated, so the update methods need that step to have run first. User
 * seeks go straight to MusicPlayerManager, while playback progress is pushed in through
 * setPlayProgress. The rotation animator starts on creation and on each prepared track, pauses or
 * resumes with the play state, and is cancelled when the view is destroyed.
 */
package am.doit.dohome.pro.Service.Music;

import am.doit.dohome.pro.Fragment.BaseFragment;
import am.doit.dohome.pro.MyView.TextView.FocusTextView;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.LocalTrack;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class MainPlayerFragment extends BaseFragment implements View.OnClickListener {
    private FocusTextView musicname;
    private TextView musicArtist;
    private ImageView musicImage;
    private ImageView playpause;
    private ImageView next;
    private ImageView previous;
    private TextView timeCur;
    private TextView musicLong;
    private SeekBar mSeekBar;
    private ObjectAnimator mAnimation;
    /**
     * True only while the user is dragging the seek bar.
     */
    private boolean isChanging;
    private long mDuration;
    /**
     * Cast from the host activity, so this fragment must be hosted by MusicActivity or
     * onActivityCreated throws ClassCastException.
     */
    private MusicActivity parent;
    public View getPlayOrPauseBtn(){
        return playpause;
    }
    public void setPlayOrPauseSelected(boolean select){
        playpause.setSelected(select);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout root's own layout_ parameters are not
        // applied.
        mRootView = inflater.inflate(R.layout.fragment_music_main_player,null);
        return  mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        parent =(MusicActivity) mActivity;
        musicname = (FocusTextView) mRootView.findViewById(R.id.main_player_music_name);
        musicArtist = (TextView) mRootView.findViewById(R.id.main_player_music_artist);
        musicImage = (ImageView) mRootView.findViewById(R.id.main_player_music_image);
        playpause = (ImageView) mRootView.findViewById(R.id.main_player_play_or_pause);
        next = (ImageView) mRootView.findViewById(R.id.main_player_next);
        previous = (ImageView) mRootView.findViewById(R.id.main_player_previous);
        musicLong = (TextView) mRootView.findViewById(R.id.main_player_music_duration);
        timeCur = (TextView) mRootView.findViewById(R.id.main_player_music_flow);
        mSeekBar = (SeekBar) mRootView.findViewById(R.id.main_player_seekbar);

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, so progress set by setPlayProgress does not feed back into
                // a seek.
                if (fromUser) {
                    MusicPlayerManager.getInstance().SeekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isChanging = true;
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

        // One turn every 10 seconds, repeating forever at constant speed; RESTART jumps from 360
        // to 0 degrees, which looks seamless.
        mAnimation = ObjectAnimator.ofFloat(musicImage, "rotation", 0f, 360f);
        mAnimation.setDuration(10000);
        mAnimation.setRepeatCount(-1);
        mAnimation.setInterpolator(new LinearInterpolator());
        mAnimation.setRepeatCount(-1);
        mAnimation.setRepeatMode(ValueAnimator.RESTART);
        mAnimation.start();
    }
    /**
     * Progress uses the same unit as the maximum set from the track duration in ReloadMusicInfo.
     */
    public void setPlayProgress(int progress){
        mSeekBar.setProgress(progress);
        timeCur.setText(parent.formatTimeStr(progress));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.main_player_next:
                parent.PlayNextMusic();
                break;
            case R.id.main_player_play_or_pause:
                parent.PlayOrPause(v);
                break;
            case R.id.main_player_previous:
                parent.PlayPreMusic();
                break;
            default:break;
        }
    }

    /**
     * 准备播放完毕
     * @param track
     */
    public void onMusicPrepared(LocalTrack track) {
       ReloadMusicInfo(track);
       mAnimation.start();
    }

    /**
     * The duration is cast to int for the seek bar maximum, while the label is formatted from the
     * full value.
     */
    public void ReloadMusicInfo( LocalTrack track){
        musicname.setText(track.getTitle());
        musicArtist.setText(track.getArtist());
        mDuration = track.getDuration();
        mSeekBar.setMax((int) track.getDuration());
        musicLong.setText(parent.formatTimeStr(track.getDuration()));
        playpause.setSelected(parent.getPlayState());
    }
    /**
     * 播放 暂停 静音 关闭 取消静音 打开后
     */
    public void setPlayOrPauseState(LocalTrack track){
       ReloadMusicInfo(track);
       // resume continues the rotation from its paused angle, while start restarts it from 0
       // degrees.
       if(parent.getPlayState()){//播放状态
           int state = MusicPlayerManager.getInstance().getPlayState();
           if(state == 3){//重新播放
               mAnimation.start();
           }else if(state == 2){//从暂停状态切换到播放
               mAnimation.resume();
           }else {
               mAnimation.start();
           }
       }else {
           // Pausing keeps the current angle so a later resume carries on from there.
           mAnimation.pause();
       }
    }

    /**
     * 播放上一首 下一首
     * @param isNext
     */
    public void setPlayPreOrNextState(LocalTrack track,boolean isNext){
        // A null track leaves the displayed info unchanged.
        if(track != null){
           ReloadMusicInfo(track);
        }
    }
    public void setAnimation(boolean state) {
        if(mAnimation == null)return;
        // cancel stops at the current angle, and the next start begins again from 0 degrees.
        if (state) {
            mAnimation.start();
        }else {
            mAnimation.cancel();
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelled before the view is torn down so the infinite animator does not keep running on
        // a detached view.
        if (mAnimation != null) {
            mAnimation.cancel();
        }
        super.onDestroyView();
    }

    @Override
    protected void HandleFragmentVisible(boolean isVisible) {

    }

}
