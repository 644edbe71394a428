/*
 * Drives the music mode of a light: it plays local audio tracks through a bound background music
 * service and turns each loudness sample from that service into a colour command for the current
 * device. After attach and view setup, onActivityCreated loads the track list on a worker thread
 * once storage permission is granted and binds the service; a shared dispatcher routes the
 * service's prepared, completion, play-state and visualizer callbacks back here. The track list,
 * current index, play flag and animation state are shared by the click handlers, the visibility
 * handlers and those callbacks. The current track path is kept in the "Music" preferences under
 * "key_music_path", so a later load or visibility change resumes the same track.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.BaseFragmentActivity;
import am.doit.dohome.pro.Activity.Ui4_DeviceControlActivity;
import am.doit.dohome.pro.Activity.Ui4_OTPControlActivity;
import am.doit.dohome.pro.Component.BulbMediaPlayer;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.OTPLight;
import am.doit.dohome.pro.Global.GlobalApplication;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.MyView.TextView.FocusTextView;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Service.Music.BulbMusicService;
import am.doit.dohome.pro.Service.Music.MusicCallBackDispatcher;
import am.doit.dohome.pro.Utilities.Conversion;
import am.doit.dohome.pro.Utilities.LocalMusic;
import am.doit.dohome.pro.Utilities.LocalTrack;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.RxPermissionsUtil;
import am.doit.dohome.pro.Utilities.ToastUtil;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;

import com.tbruyelle.rxpermissions2.Permission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Music 模式页面，用于 Activity中调用
 */
public class ModeMusicFragment extends Fragment implements View.OnClickListener, BulbMusicService.OnMusicVisualizerCallBack, SeekBar.OnSeekBarChangeListener{
    /**
     * Posts updateUI every 50 ms while playing; null means no refresh timer is running, and every
     * caller checks for null before starting one so timers never stack.
     */
    private Timer timer;
    /**
     * The play queue, filled by the loader thread and read on the UI thread; it is refilled in
     * place rather than replaced, so the reference handed to the binder and any snapshot stay
     * consistent with later clears.
     */
    private List<LocalTrack> queue = new ArrayList<>();
    private Context context;
    /**
     * Position in queue of the current track; next and previous wrap it around at both ends, and
     * it is re-read from preferences whenever visibility changes.
     */
    private int queueIndex = 0;
    /**
     * Animation state of the rotating cover, separate from isPlay: STOP means the animator has
     * never been started, so it needs start(), while PAUSE needs resume() to continue from the
     * same angle.
     */
    public static final int STATE_PLAYING = 1;
    public static final int STATE_PAUSE = 2;
    public static final int STATE_STOP = 3;
    public int state = STATE_PAUSE;
    /**
     * Mirrors the service's play state, set only by onMusicPlayState and onDestroy;
     * handleMusicCommand sends colours only while it is true.
     */
    private boolean isPlay = false;//控制是否播放状态
    /**
     * Set when hiding the page or switching mode paused playback, so that showing the page again
     * or returning to mode 1 resumes it, and only in that case.
     */
    private boolean flagPause = false;//因页面隐藏而暂停
    /**
     * Result of bindService; StopMusicServer unbinds only when this is true, which keeps
     * unbindService from being called for a connection that was never made.
     */
    private boolean bindServiceOk = false;
    private BulbMusicService.BulbMusicBinder bulbMusicBinder = null;
    /**
     * On connection this fragment is registered with the shared dispatcher and the dispatcher, not
     * the fragment, is handed to the binder, so every registered listener receives the service
     * callbacks.
     */
    private ServiceConnection bulbMusicConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bulbMusicBinder = (BulbMusicService.BulbMusicBinder) service;
            MusicCallBackDispatcher.getInstance().AddCallBack(ModeMusicFragment.this);
            bulbMusicBinder.setOnMusicVisualizerCallBack(MusicCallBackDispatcher.getInstance());//设置音乐播放回调
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    /**
     * Replaced by the service's player in onMusicPrepared; seeking and the position readout both
     * go through whichever player was last stored here.
     */
    private BulbMediaPlayer bulbMediaPlayer;
    private Group group_music_related;
    private TextView musicLong;
    private TextView timeCur;
    private SeekBar mSeekBar;
    private int mModeIndex;
    private Drawable mModeDrawable;
    private FocusTextView musicname;
    private ImageView musicImage;
    private ImageView playpause;
    private ImageView next;
    private ImageView previous;
    /**
     * Lets the host activity ask whether the service last reported playing.
     */
    public boolean IsPlaying() {  return isPlay;  }
    private BaseFragmentActivity activity;
    private BaseDevice device;
    /**
     * Keeps the application context for preferences and the track loader, which outlive the
     * activity, and the host cast to BaseFragmentActivity for device access, actions and binding.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context.getApplicationContext();
        activity = (BaseFragmentActivity) context;
    }

    /**
     * Inflated without a parent; views are looked up later in onActivityCreated, after the host
     * activity and its device are available.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_mode_music, null);
        return rootView;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The device that receives the colour commands in handleMusicCommand; it must be known
        // before any visualizer callback arrives.
        device = activity.getDevice();

        group_music_related = rootView.findViewById(R.id.group_music_related_view);
        musicname = rootView.findViewById(R.id.mode_music_name);
        playpause = rootView.findViewById(R.id.mode_music_playpause);
        musicImage = rootView.findViewById(R.id.mode_music_bg);
        musicImage.setOnClickListener(this);
        next = rootView.findViewById(R.id.mode_music_next);
        previous = rootView.findViewById(R.id.mode_music_previous);
        musicLong = rootView.findViewById(R.id.mode_music_long_text);
        timeCur = rootView.findViewById(R.id.mode_music_cur_text);
        mSeekBar = rootView.findViewById(R.id.mode_music_seekBar);
        // The animator has not run yet, so the first play must call start() rather than resume().
        state = STATE_STOP;

        // One full turn of the cover image takes 10 s, repeats forever and turns at a constant
        // speed.
        mAnimation = ObjectAnimator.ofFloat(musicImage, "rotation", 0, 360);
        mAnimation.setDuration(10000L);
        mAnimation.setRepeatCount(-1);
        mAnimation.setInterpolator(new LinearInterpolator());

        mAnimation.setRepeatCount(-1);
        mAnimation.setRepeatMode(ValueAnimator.RESTART);
        bulbMediaPlayer = new BulbMediaPlayer();

        timeCur.setOnClickListener(this);
        musicname.setOnClickListener(this);
        playpause.setOnClickListener(this);
        next.setOnClickListener(this);
        previous.setOnClickListener(this);
        mSeekBar.setOnSeekBarChangeListener(this);


        // Loading starts before binding, but the loader hands the queue to the service only if the
        // binder is already connected when it finishes.
        loadLocalMusic();    //加载本地音乐

        // Passing true drops any earlier binder so a fresh binding is always requested when the
        // view is created.
        bindStartMusicService(true);
        // Re-applies the mode index and icon that may have been stored before the views existed,
        // now that the views can show them.
        setModeIcon(activity, mModeIndex, mModeDrawable);
    }

    /**
     * With resetBinder false this does nothing while a binder is held; BIND_AUTO_CREATE creates
     * the service if it is not already running.
     */
    public void bindStartMusicService(boolean resetBinder){
        if( resetBinder )
            bulbMusicBinder = null;
        if( bulbMusicBinder != null) return;

        Intent intent = new Intent(activity, BulbMusicService.class);
        bindServiceOk = activity.bindService(intent, bulbMusicConnection, Context.BIND_AUTO_CREATE);
        if( Globals.DEBUG)
            ToastUtil.showToast(activity, "绑定-->" + (bindServiceOk ? "成功" : "失败"));
    }

    /**
     * Requests storage and recording access; only the grant of READ_EXTERNAL_STORAGE starts
     * loading, while a refusal makes the host leave the page.
     */
    public void loadLocalMusic() {
        RxPermissionsUtil.requestPermissions(this,
                new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
                new RxPermissionsUtil.OnRequestPermissionListener() {
                    @Override
                    public void onPermissionsAgree(Permission perm) {
                        // The listener is called per permission, so this check makes the
                        // record-audio grant alone load nothing.
                        if (perm.name.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            // Reading the local song list runs off the UI thread; every view or
                            // animator change from here is posted back with runOnUiThread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LocalMusic mLocalMusic = new LocalMusic(context);
                                    //进入时更新数据,并进行加载
                                    queue.clear();
                                    // The list is refilled in place, so the queue reference
                                    // already handed to the binder points at the new contents.
                                    queue.addAll(mLocalMusic.getLocalSongs());
                                    // Marks the queue as usable; visibility handling and the path
                                    // saving in setModeIcon do nothing until this is set, even
                                    // when the list is empty.
                                    isMusicLoadComplete = true;

                                    // With no songs found, any playback in the service is stopped
                                    // and the cover animation ended, and nothing is written to
                                    // preferences.
                                    if (queue.size() == 0) {
                                        if (bulbMusicBinder != null) {
                                            bulbMusicBinder.stop();
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mAnimation.end();
                                                }
                                            });
                                        }
                                        return;
                                    }

                                    // Newest first: tracks are ordered by the time stored for each
                                    // path, as SortByCreateTime shows.
                                    if( queue.size() > 1)
                                        Collections.sort(queue, new SortByCreateTime());

                                    // Restores the last played track by its saved path after
                                    // sorting, so the index matches the sorted order.
                                    queueIndex = getQueueIndexFromLocalPath();
                                    if (queueIndex >= queue.size()) queueIndex = queue.size() - 1;

                                    // The queue goes to the service and playback resumes only if
                                    // the binder has connected by now; the labels are refreshed
                                    // either way.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // isPlay may already be true from an earlier
                                            // play-state callback, in which case the restored
                                            // track starts playing and the cover starts turning.
                                            if (bulbMusicBinder != null) {
                                                bulbMusicBinder.initMusics(queue);
                                                if (timer == null) setTimer();

                                                playpause.setSelected(isPlay);
                                                if (isPlay) {
                                                    bulbMusicBinder.play(ModeMusicFragment.this, queueIndex);
                                                    mAnimation.start();
                                                }
                                            }

                                            setMusicPlayPauseState(queueIndex);
                                        }
                                    });
                                }
                            }).start();
                        }
                    }

                    // The user declined without choosing never-ask-again; the page is closed
                    // through whichever control activity hosts it.
                    @Override
                    public void onShouldShowRequestPermissionRationale() {
                        if( activity instanceof Ui4_DeviceControlActivity)
                            ((Ui4_DeviceControlActivity)activity).goBack();
                        else if( activity instanceof Ui4_OTPControlActivity)
                            ((Ui4_OTPControlActivity)activity).goBack();
                    }

                    // The user chose never-ask-again, so a popup points to the settings screen and
                    // the page is closed.
                    @Override
                    public void onPermissionsFailCloseAsk() {
                        RxPermissionsUtil.ShowSetPermissionPopupView(activity,
                                "APP需要 读写存储和录音权限，如果不授权，将无法正常播放音乐", false);
                        if( activity instanceof Ui4_DeviceControlActivity)
                            ((Ui4_DeviceControlActivity)activity).goBack();
                        else if( activity instanceof Ui4_OTPControlActivity)
                            ((Ui4_OTPControlActivity)activity).goBack();
                    }
                });
    }

    /**
     * Looks up the saved path in queue and returns its index, or 0 when there is no saved path or
     * no match. It then writes the path at that index back, so the preference always names a track
     * in the current queue; with an empty queue it returns 0 and writes nothing.
     */
    private int getQueueIndexFromLocalPath(){
        int index = 0;
        String localPath_Music = MySpUtil.getString(context, "Music", "key_music_path", "");
        if (localPath_Music != null && !"".equals(localPath_Music) ) {
            int size = queue.size();
            for (int i = 0; i < size; i++) {
                LocalTrack track = queue.get(i);
                if (track != null && localPath_Music.equals(track.getPath())) {
                    index = i;
                    break;
                }
            }
        }
        // Example: a saved path that was deleted from the device gives index 0, and the first
        // track's path replaces the stale value.
        if (!queue.isEmpty())
            MySpUtil.putString(context, "Music", "key_music_path", queue.get(index).getPath());
        return index;
    }

    /**
     * Lets another page push its queue, current path and play state into this one; an empty or
     * null list leaves everything unchanged.
     */
    public void setModeMusicData(List<LocalTrack> newQueue, String localPath_Music, boolean isPlaying) {
        if (newQueue == null || newQueue.size() == 0) return;

        queue.clear();
        queue.addAll(newQueue);
        // Falls back to the first track when the given path is empty or not in the new list.
        queueIndex = 0;

        if (localPath_Music != null && !"".equals(localPath_Music)) {
            int size = queue.size();
            for (int i = 0; i < size; i++) {
                if (localPath_Music.equals(queue.get(i).getPath())){
                    queueIndex = i;
                    break;
                }
            }
        }

        // Without a connected binder only the labels are updated, and the play state passed in is
        // not applied.
        if (bulbMusicBinder != null) {
            bulbMusicBinder.initMusics(queue);
            playpause.setSelected(isPlaying);
            if (isPlaying) {
                if (timer == null) setTimer();
                bulbMusicBinder.play(this, queueIndex);
                mAnimation.start();
                LogUtil.e(LogUtil.MusicState, "=== ModeMusicPage: SetModeMusicData() --- 同步 播放状态");
            }
            else {
                // When the caller reports stopped, the service is told to pause only if this page
                // still thinks it is playing.
                if( isPlay)
                    bulbMusicBinder.pauseOrPlayer(activity, queue, queueIndex);
                LogUtil.e(LogUtil.MusicState, "=== ModeMusicPage: SetModeMusicData() --- 同步 停止状态");
            }
        }
        setMusicPlayPauseState(queueIndex);
    }


    /**
     * Persists the current track path and returns it, or returns null when the queue is empty;
     * queueIndex must be inside the queue.
     */
    public String saveCurMusicPath(){
        if (queue == null || queue.size() == 0) return null;
        String localPath_Music = queue.get(queueIndex).getPath();
        LogUtil.e(LogUtil.MusicState, "=== ModeMusicFrag: path= " + localPath_Music);
        MySpUtil.putString(GlobalApplication.getContext(), "Music", "key_music_path", localPath_Music);
        return localPath_Music;
    }

    /**
     * 设置图标
     *
     * @param context 上下文
     * @param index   下标
     * @param drawable  图标
     */
    public void setModeIcon(Context context, int index, Drawable drawable) {
        // Stored first so that onActivityCreated can re-apply them when this is called before the
        // views exist.
        mModeIndex = index;
        mModeDrawable = drawable;
        // Changing mode while playing pauses the service, marks the pause with flagPause and stops
        // the cover turning.
        if( isPlay){
            if (bulbMusicBinder != null) {
                bulbMusicBinder.pauseOrPlayer(activity, queue, queueIndex);
            }

            if( queue!= null && queue.size() > 0){
                musicname.setText(queue.get(queueIndex).getTitle());
                // Duration is in milliseconds; l2 is the minutes within the hour and l3 the
                // seconds, so 245000 ms gives 4 and 5, shown as 04:05.
                int l2 =(int)(queue.get(queueIndex).getDuration() % (1000 * 60 * 60)/(1000 * 60));
                int l3 = (int)(queue.get(queueIndex).getDuration() % (1000 * 60)/1000);
                String string =  unitFormat(l2) + ":" + unitFormat(l3);
                musicLong.setText(string);
            }
            // Marks this pause as caused by the mode change, so returning to mode 1 resumes
            // playback.
            flagPause = true;
            playpause.setSelected(false);
            if(state == STATE_PLAYING){
                mAnimation.pause();
                state = STATE_PAUSE;
            }
        }
        else if( mModeIndex == 1){
            // Only a pause made by this page is resumed, so music paused by the user stays paused.
            if( flagPause) {
                if (bulbMusicBinder != null) {
                    bulbMusicBinder.pauseOrPlayer(activity, queue, queueIndex);
                }

                if( queue!= null && queue.size() > 0){
                    musicname.setText(queue.get(queueIndex).getTitle());
                    int l2 =(int)(queue.get(queueIndex).getDuration() % (1000 * 60 * 60)/(1000 * 60));
                    int l3 = (int)(queue.get(queueIndex).getDuration() % (1000 * 60)/1000);
                    String string =  unitFormat(l2) + ":" + unitFormat(l3);
                    musicLong.setText(string);
                }
                flagPause = false;
                playpause.setSelected(true);
                if(state == STATE_PAUSE){
                    mAnimation.start();
                    state = STATE_PLAYING;
                }
            }
        }


        // After loading, the current track path is stored on every mode change; the clamp keeps
        // the index inside the queue if it has shrunk.
        if(isMusicLoadComplete){
            if (queue != null && queue.size() > 0) {
                if (queueIndex >= queue.size()) queueIndex = queue.size() - 1;
                MySpUtil.putString(context, "Music", "key_music_path", queue.get(queueIndex).getPath());
            }
        }

        // Indices 0 to 3 show the music controls and disc image; any higher index hides them and
        // shows the given drawable instead.
        isMusicView = mModeIndex < 4;
        if( group_music_related != null){
            group_music_related.setVisibility(isMusicView ? View.VISIBLE : View.GONE);
        }
        if( musicname != null){
            musicname.setVisibility(isMusicView ? View.VISIBLE : View.GONE);
        }

        if( musicImage != null){
            // getDrawable on Resources without a theme is used here for the disc image.
            musicImage.setImageDrawable(isMusicView ? context.getResources().getDrawable(R.drawable.ui4_music_bg) : drawable);
        }
        // For a non-music index the given icon itself is set turning.
        if( !isMusicView && mAnimation != null){
            mAnimation.start();
        }
    }
    /**
     * Receives the loudness level, fft and waveform values from the service; the level alone sets
     * the colour, while the title readout, switched by a triple tap on the track name, shows all
     * three.
     */
    @Override
    public void onMusicVisualizerCallBack(int gear, int fft, int waveform) {
        if( ShowDecibels){
            if( activity instanceof Ui4_DeviceControlActivity){
                ((Ui4_DeviceControlActivity)activity).setTitleStrInthread(String.format("振幅: %1$d | 频率: %2$d | %3$d", gear, fft, waveform));
            }
            if( activity instanceof Ui4_OTPControlActivity){
                ((Ui4_OTPControlActivity)activity).setTitleStrInthread(String.format("振幅: %1$d | 频率: %2$d | %3$d", gear, fft, waveform));
            }
        }
        // Colours are sent only while isPlay is true; that check is inside handleMusicCommand.
        handleMusicCommand(gear);
    }
    /**
     * Index of the colour step, 0 to 6, used by the seven-colour cycle; it advances only on
     * samples above 20.
     */
    private int loopIndex=0;
    /**
     * SingleColor sends only the red channel without fading, and ShowDecibels writes the sampled
     * values into the title; each is toggled by a triple tap.
     */
    private boolean SingleColor=false, ShowDecibels=false;
    private View rootView;
    /**
     * Maps one loudness value to a colour and sends it to the device. Brightness is value times 30
     * and is capped at 5000. Values up to 20 send black, and each louder sample steps through red,
     * green, blue, red+blue, red+green, green+blue and white.
     */
    private void handleMusicCommand(int value) {
        int r = 0, g = 0, b = 0, t=0;
        int color = value;


        // The fade time t falls as the sound gets louder: 55 gives 10 - 5 = 5, 95 gives 1, and 100
        // or more gives 0, which sends a hard cut without smoothing.
        t = 10 - color / 10;
        if( color >= 100)
            t = 0;


        // Example: value 55 gives 1650; with loopIndex 0 that is red 1650, green and blue 0, and
        // loopIndex moves to 1.
        color = color*30;
        // Quiet samples send black and leave loopIndex where it is, so the cycle continues from
        // the same colour on the next loud sample.
        if( value <= 20)
            r = g = b = 0;
        else{
            // Steps 0 to 2 set a single channel; steps 3 to 6 then add a second or third channel
            // on top of what steps 0 to 2 set.
            if (loopIndex == 0) r = color;
            else r = 0;
            if (loopIndex == 1) g = color;
            else g = 0;
            if (loopIndex == 2) b = color;
            else b = 0;
            if (loopIndex == 3) r = b = color;
            if (loopIndex == 4) g = r = color;
            if (loopIndex == 5) b = g = color;
            if (loopIndex == 6) b = g = r = color;

            // Wraps back to red after white.
            if (++loopIndex >= 7) loopIndex = 0;
        }

        // Values from 167 upward exceed 5000 (167 * 30 = 5010) and are held at 5000, the top of
        // the device's channel scale.
        if( color >= 5000) color = 5000;
        if( r >= 5000) r = 5000;
        if( g >= 5000) g = 5000;
        if( b >= 5000) b = 5000;
        if( r <= 0) r=0;
        if( g <= 0) g=0;
        if( b <= 0) b=0;

        // Nothing is sent while paused or stopped, although loopIndex still advances on loud
        // samples.
        if (isPlay) {
            // OTP lights take a hex frame with 0 to 255 channels and the group ID instead of the
            // JSON command, and get no fade time.
            if( device instanceof OTPLight) {

                OTPLight light = (OTPLight) device;
                if( light == null) return;

                // Rescales 0 to 5000 to 0 to 255, for example 1650 * 255 / 5000 = 84.
                r = r * 255 / 5000;
                g = g * 255 / 5000;
                b = b * 255 / 5000;

                String id = Conversion.intToHexStr(light.getGroupID(), 2);
                String sr = Conversion.intToHexStr(r, 2);
                String sg = Conversion.intToHexStr(g, 2);
                String sb = Conversion.intToHexStr(b, 2);

                // The frame is "80", the three colour bytes, "00", the group ID byte and "0000",
                // each byte written as two hex digits.
                light.doAction( activity, "80"+sr+sg+sb+"00"+id+"0000", true);
                LogUtil.e( LogUtil.OTP, "操作: 音乐播放---> RGB= " + r + ", " + g + ", " + b);

                return;
            }

            // Single-colour mode keeps the red level, drops green and blue and cuts without
            // fading; otherwise the red channel value replaces the brightness in the command.
            if( SingleColor){
                t = 0;
                g = b = 0;
            }
            else
                color = r;

            // A zero fade time sends smooth 0; otherwise smooth 1 with t, so value 55 sends red
            // 1650 with t 5.
            if (t == 0) {
                device.sendCommand("{\"cmd\":6,\"r\":" + color + ",\"g\":" + g + ",\"b\":" + b + ",\"w\":0,\"m\":0,\"smooth\":0}\r\n", 3);
            } else {
                device.sendCommand("{\"cmd\":6,\"r\":" + color + ",\"g\":" + g + ",\"b\":" + b + ",\"w\":0,\"m\":0,\"smooth\":1,\"t\":" + t + "}\r\n", 3);
            }
            LogUtil.e(LogUtil.Mic, "=== Mic 声音采集:  Value = "+value+" ---> RGB(5)= "+color+","+g+","+b+", 0,0\n       ==============================================================================================");
        }
    }

    /**
     * Called when the service has a track ready: it shows the controls, fills in the labels and
     * stores the service's player for seeking and the position readout.
     */
    @Override
    public void onMusicPrepared(BulbMediaPlayer mp) {
        if(playpause.getVisibility() == View.GONE){
            playpause.setVisibility(View.VISIBLE);
            mSeekBar.setVisibility(View.VISIBLE);
        }
        if( queue!= null && queue.size() > 0){
            int l2 = (int)(queue.get(queueIndex).getDuration() % (1000 * 60 * 60)/(1000 * 60));
            int l3 = (int)(queue.get(queueIndex).getDuration() % (1000 * 60)/1000);
            String string = unitFormat(l2) + ":" + unitFormat(l3);
            musicLong.setText(string);
            musicname.setText(queue.get(queueIndex).getTitle());
            // The seek bar range is the duration in milliseconds, so it matches getCurrentPosition
            // in updateUI directly.
            mSeekBar.setMax((int) queue.get(queueIndex).getDuration());
        }
        bulbMediaPlayer = mp;
    }

    /**
     * The service reports the index it moved to after a track ends; the labels are drawn for that
     * index before queueIndex takes it.
     */
    @Override
    public void onMusicCompletion(int pos) {
        setMusicPlayPauseState(pos);
        queueIndex = pos;
    }

    @Override
    public void onMusicPlayState(int playState) {
        // State 1000 closes the page through whichever control activity is the host.
        // Any other value is treated as paused unless it is 1.
        if( playState == 1000 ) {
            if( activity instanceof Ui4_DeviceControlActivity)
                ((Ui4_DeviceControlActivity)activity).goBack();
            else if( activity instanceof Ui4_OTPControlActivity)
                ((Ui4_OTPControlActivity)activity).goBack();
            return;
        }

        // Only value 1 counts as playing; this flag gates the colour output and the pause and
        // resume paths.
        isPlay = playState == 1;
        playpause.setSelected(isPlay);

        LogUtil.e(LogUtil.MusicState, "=== ModeMusicPage: 播放状态已改变，播放状态回调 onMusicPlayState() --- isPlay = "+isPlay);
    }

    /**
     * Visibility reported by a pager; ignored until the fragment is attached to an activity.
     */
    @Override
    public void setUserVisibleHint( boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getActivity() == null)   return;
        HandleFragmentVisible(isVisibleToUser);
    }

    /**
     * Visibility reported by show or hide transactions, turned into the same handler as the pager
     * case.
     */
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (getActivity() == null)  return;
        HandleFragmentVisible(!hidden);
    }

    //是否是界面是否可见
    protected void HandleFragmentVisible(boolean visible) {
        // Calls the parent method directly, which avoids re-entering the setUserVisibleHint
        // override above.
        super.setUserVisibleHint(visible);
        // Nothing is paused or resumed before the first load has finished.
        if( !isMusicLoadComplete) return;

        // Re-reads the saved path, since another page may have changed the current track while
        // this one was hidden.
        queueIndex = getQueueIndexFromLocalPath();

        // Hiding during playback pauses the service and marks the pause with flagPause for the
        // later resume.
        if( !visible && isPlay) {
            if (bulbMusicBinder != null) {
                bulbMusicBinder.pauseOrPlayer(activity, queue, queueIndex);
            }

            if( queue!= null && queue.size() > 0){
                musicname.setText(queue.get(queueIndex).getTitle());
                int l2 =(int)(queue.get(queueIndex).getDuration() % (1000 * 60 * 60)/(1000 * 60));
                int l3 = (int)(queue.get(queueIndex).getDuration() % (1000 * 60)/1000);
                String string =  unitFormat(l2) + ":" + unitFormat(l3);
                musicLong.setText(string);
            }
            flagPause = true;
            playpause.setSelected(false);
            if(state == STATE_PLAYING){
                mAnimation.pause();
                state = STATE_PAUSE;
            }
        }
        else if( visible){
            // Becoming visible resumes only a pause made by hiding, then tells the host that the
            // light is on.
            if( flagPause) {
                if (bulbMusicBinder != null) {
                    bulbMusicBinder.pauseOrPlayer(activity, queue, queueIndex);
                }

                if( queue!= null && queue.size() > 0){
                    musicname.setText(queue.get(queueIndex).getTitle());
                    int l2 =(int)(queue.get(queueIndex).getDuration() % (1000 * 60 * 60)/(1000 * 60));
                    int l3 = (int)(queue.get(queueIndex).getDuration() % (1000 * 60)/1000);
                    String string =  unitFormat(l2) + ":" + unitFormat(l3);
                    musicLong.setText(string);
                }
                flagPause = false;
                playpause.setSelected(true);
                if(state == STATE_PAUSE){
                    mAnimation.start();
                    state = STATE_PLAYING;
                }

                SyncPowerOnToFrags(true);
            }
        }
    }
    /**
     * True while the mode index is below 4; taps on the disc image are ignored when it is false.
     */
    private boolean isMusicView = true;
    /**
     * Set by the loader thread once the queue has been filled, even when it is empty.
     */
    private boolean isMusicLoadComplete = false;


    /**
     * Uptimes of the last three taps, oldest first, used to detect a triple tap.
     */
    long[] mHits = new long[3];
    /**
     * Shifts the window left and appends now, then fires when the oldest of the three taps was no
     * more than 500 ms ago; for example taps at 1000, 1200 and 1400 ms fire.
     */
    private void doMultiClickTask(boolean isTextView) {
        System.arraycopy(mHits, 1, mHits,0, mHits.length-1);
        mHits[mHits.length-1] = SystemClock.uptimeMillis();

        // Once fired, the window is cleared so a fourth quick tap does not fire again at once.
        if(mHits[0] >= (SystemClock.uptimeMillis() - 500) ) {
            if( isTextView){
                ShowDecibels = !ShowDecibels;
                ToastUtil.showToast(activity, ShowDecibels ? "采集音乐振幅频率" : "关闭音乐振幅频率");
            }
            else{
                SingleColor = !SingleColor;
                ToastUtil.showToast(activity, SingleColor ? "单色模式" : "七彩模式");
            }
            mHits = null;
            mHits = new long[3];
        }
    }
    /**
     * Play/pause, next and previous control the service. Triple taps on the name or time text
     * toggle the debug options, and a tap on the disc hands the current path and play state to the
     * host.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mode_music_playpause:
                PlayOrPause(v);
                SyncPowerOnToFrags(true);
                break;
            case R.id.mode_music_next:
                PlayNextMusic();
                break;
            case R.id.mode_music_previous:
                PlayPreMusic();
                break;
            case R.id.mode_music_name:
                doMultiClickTask(true);
                // The text taps return rather than break; that has the same effect, since nothing
                // follows the switch.
                return;
            case R.id.mode_music_cur_text:
                doMultiClickTask(false);
                return;
            case R.id.mode_music_bg:
                if( !isMusicView)
                    return;

                // The path is saved before the host action so the page it opens can find the same
                // track.
                saveCurMusicPath();
                // Passes action 65 and the current play state to the host activity.
                activity.doAction(65, isPlay);
                break;
            default:
                break;
        }
    }
    /**
     * Forwards the power state to whichever control activity hosts this page; any other host is
     * ignored.
     */
    private void SyncPowerOnToFrags(boolean isPowerOn){
        if( activity instanceof Ui4_DeviceControlActivity){
            ((Ui4_DeviceControlActivity)activity).SyncPowerOnToFrags(isPowerOn);
        }
        if( activity instanceof Ui4_OTPControlActivity){
            ((Ui4_OTPControlActivity)activity).SyncPowerOnToFrags(isPowerOn);
        }
    }

    /**
     * Asks the service to play queueIndex from the start, then updates the play button, cover
     * animation and refresh timer from isPlay.
     */
    public void Play(View v) {
        if (bulbMusicBinder != null) {
            bulbMusicBinder.playMusicByPos(activity, queue, queueIndex);
        }

        if( queue!= null && queue.size() > 0){
            musicname.setText(queue.get(queueIndex).getTitle());
            v.setSelected(isPlay);
            if( isPlay){
                if(state == STATE_STOP){
                    mAnimation.start();
                    state = STATE_PLAYING;
                }
                else if(state == STATE_PAUSE){
                    mAnimation.resume();
                    state = STATE_PLAYING;
                }

                if( timer == null)  setTimer();
            }
            else {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                state = STATE_PAUSE;
                mAnimation.pause();
            }
        }
    }
    /**
     * Toggles playback through the service, then updates the UI from isPlay, which only
     * onMusicPlayState changes. When playing, the cover is started or resumed and the timer runs;
     * otherwise the timer is cancelled and the cover paused.
     */
    public void PlayOrPause(View v) {
        if (bulbMusicBinder != null) {
            bulbMusicBinder.pauseOrPlayer(activity, queue, queueIndex);
        }

        if( queue!= null && queue.size() > 0){
            musicname.setText(queue.get(queueIndex).getTitle());
            v.setSelected(isPlay);
            // A stopped animator needs start() and a paused one needs resume(); an animator that
            // is already playing is left alone.
            if( isPlay){
                if(state == STATE_STOP){
                    mAnimation.start();
                    state = STATE_PLAYING;
                }
                else if(state == STATE_PAUSE){
                    mAnimation.resume();
                    state = STATE_PLAYING;
                }

                // Position updates run only while playing, so a paused track leaves the seek bar
                // still.
                if( timer == null)  setTimer();
            }
            else {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                state = STATE_PAUSE;
                mAnimation.pause();
            }
        }
    }

    /**
     * Moves back one track, wrapping from the first to the last, and starts it; an empty queue
     * does nothing.
     */
    public void PlayPreMusic() {
        if( queue== null || queue.size() == 0) return;
        // Example: with 5 tracks at index 0 this gives -1, which wraps to 4.
        queueIndex = queueIndex - 1;
        if(queueIndex < 0){
            queueIndex = queue.size() - 1;
        }
        if (bulbMusicBinder != null) {
            bulbMusicBinder.playMusicByPos(activity, queue, queueIndex);
            if( timer == null)  setTimer();
        }

        if( state == STATE_STOP || state == STATE_PAUSE){
            mAnimation.start();
            state = STATE_PLAYING;
        }
        setMusicPlayPauseState(queueIndex);
    }

    /**
     * Moves forward one track, wrapping from the last to the first; with 5 tracks at index 4 the
     * next index is 0.
     */
    public void PlayNextMusic() {
        if( queue==null || queue.size() ==0)   return;
        queueIndex ++;
        if(queueIndex > queue.size()-1){
            queueIndex = 0;
        }
        if (bulbMusicBinder != null) {
            bulbMusicBinder.playMusicByPos(activity, queue, queueIndex);
            if( timer == null)  setTimer();
        }

        if( state == STATE_STOP || state == STATE_PAUSE){
            mAnimation.start();
            state = STATE_PLAYING;
        }
        setMusicPlayPauseState(queueIndex);
    }
    /**
     * Shows the title and duration of track p and reveals the play button and seek bar if they are
     * hidden; a negative p is treated as 0.
     */
    private void setMusicPlayPauseState(int p){
        p=p<0 ? 0 : p;
        if( queue!= null && queue.size() > 0){
            musicname.setText(queue.get(p).getTitle());

            int l2 = (int)(queue.get(p).getDuration() % (1000 * 60 * 60)/(1000 * 60));
            int l3 = (int)(queue.get(p).getDuration() % (1000 * 60)/1000);
            String string = unitFormat(l2) + ":" + unitFormat(l3);
            musicLong.setText(string);
        }

        if(playpause.getVisibility() == View.GONE){
            playpause.setVisibility(View.VISIBLE);
            mSeekBar.setVisibility(View.VISIBLE);
        }
    }
    private ObjectAnimator mAnimation;

    /**
     * Pads 0 to 9 to two digits, so 5 gives "05"; 10 and above and negative numbers are shown as
     * they are.
     */
    public static String unitFormat(int i) {
        String retStr = null;
        if (i >= 0 && i < 10)
            retStr = "0" + Integer.toString(i);
        else
            retStr = "" + i;
        return retStr;
    }
    /**
     * Only drags by the user seek, so the progress that updateUI sets every 50 ms does not feed
     * back into the player.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(fromUser) {
            bulbMediaPlayer.seekTo(progress);
        }
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Runs on the UI thread through setTimer and shows the player position in milliseconds as
     * mm:ss, for example 65000 ms as 01:05.
     */
    Runnable updateUI = new Runnable() {
        @SuppressLint("NewApi")
        @Override
        public void run() {
            int l2 = (int)(((bulbMediaPlayer.getCurrentPosition()) % (1000 * 60 * 60))/(1000 * 60));
            int l3 = (int)(((bulbMediaPlayer.getCurrentPosition()) % (1000 * 60))/1000);
            String string = unitFormat(l2) + ":" + unitFormat(l3);
            timeCur.setText(string);
            mSeekBar.setProgress(bulbMediaPlayer.getCurrentPosition());
        }
    };
    private void showTip() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle("DoHome");
        builder.setMessage(R.string.permission_tip);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }
    /**
     * The TimerTask runs on the timer's own thread, so it only posts updateUI to the UI thread; it
     * starts at once and repeats every 50 ms.
     */
    private void setTimer(){
        timer = new Timer();
        timer.schedule(new TimerTask() {

            public void run() {
                activity.runOnUiThread(updateUI);
            }
        }, 0, 50);
    }
    /**
     * Sorts newest first by the long stored under each track path in the "Music" preferences;
     * tracks with no stored value count as 0 and go last.
     */
    private static class SortByCreateTime implements Comparator<LocalTrack> {

        @Override
        public int compare(LocalTrack o1, LocalTrack o2) {
            long createTime1 = MySpUtil.getLong(GlobalApplication.getContext(), "Music", o1.getPath(), 0);
            long createTime2 = MySpUtil.getLong(GlobalApplication.getContext(), "Music", o2.getPath(), 0);
            if (createTime1 < createTime2) return 1;
            else if (createTime1 > createTime2) return -1;
            return 0;
        }
    }


    /**
     * Unbinds but leaves the service running, stops the refresh timer and cover animation, and
     * clears the play flags and binder.
     */
    public void onDestroy() {
        super.onDestroy();

        // The service is not stopped, so another page can bind to it again.
        StopMusicServer(false);

        if (state == STATE_PLAYING) {
            mAnimation.pause();
            state = STATE_STOP;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if( bulbMusicBinder!=null)
            bulbMusicBinder = null;

        isPlay = false;
        flagPause = false;
        playpause.setSelected(isPlay);

        LogUtil.e(LogUtil.MusicState, "=== ModeMusicPage:onDestroy()，音乐模式已退出");
    }

    /**
     * Cancels the refresh timer and unbinds if bound; stops the service only when isStopService is
     * true.
     */
    public void StopMusicServer(boolean isStopService){
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // The fragment is removed from the dispatcher before unbinding, so the service's later
        // callbacks no longer reach this page.
        if (bulbMusicConnection != null && bindServiceOk) {
            MusicCallBackDispatcher.getInstance().RemoveCallBack(this);
            getActivity().unbindService(bulbMusicConnection);
            bindServiceOk = false;

            if (Globals.DEBUG)
                ToastUtil.showToast(activity, "解绑-->成功");
        }

        if( isStopService)
            getActivity().stopService(new Intent(getActivity(), BulbMusicService.class));
    }


    /**
     * Click callbacks for a view and an indexed item, declared for hosts of this page.
     */
    public interface Listener {
        void onViewClick(View view);
        void onItemClick(int index);
    }
}
