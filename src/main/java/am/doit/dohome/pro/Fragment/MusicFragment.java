/*
 * Drives music playback for a smart bulb and turns the sound into light commands. It starts and
 * binds a background music service and restores the saved play queue from the database. Play,
 * pause, next and previous requests go to the service's binder. The service calls back into this
 * fragment to set isPlay, the current player, the queue position and the visualizer data. Each
 * visualizer sample becomes an RGB colour sent to the device, as a hex group command for OTP
 * lights or as a JSON command otherwise. A rotating cover animation, tracked by state, and a 50 ms
 * timer keep the screen in step with playback.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.BaseFragmentActivity;
import am.doit.dohome.pro.Activity.Ui4_DeviceControlActivity;
import am.doit.dohome.pro.Activity.Ui4_OTPControlActivity;
import am.doit.dohome.pro.Component.BulbMediaPlayer;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.OTPLight;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Service.BulbMusicService_Old;
import am.doit.dohome.pro.Utilities.BulbColorUtil;
import am.doit.dohome.pro.Utilities.Conversion;
import am.doit.dohome.pro.Utilities.DBManager;
import am.doit.dohome.pro.Utilities.LocalMusic;
import am.doit.dohome.pro.Utilities.LocalTrack;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.RxPermissionsUtil;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tbruyelle.rxpermissions2.Permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the service's callback interface so the binder can push play state, completion and
 * visualizer data to this fragment; it also listens to its own buttons and seek bar.
 */
public class MusicFragment extends Fragment implements View.OnClickListener, BulbMusicService_Old.OnMusicVisualizerCallBack, SeekBar.OnSeekBarChangeListener {

    /**
     * 保存所有本地音乐信息
     */
    private List<LocalTrack> localTracks;
    /**
     * 播放队列-List对象
     */
    private List<LocalTrack> queue = new ArrayList<LocalTrack>();
    /**
     * 根据播放队列，选择具体List中具体播放项
     */
    private int queueIndex = 0;

    /**
     * 播放状态，暂停or播放
     */
    public int state = 2;

    /**
     * 播放状态  暂停
     */
    public static final int STATE_PAUSE = 2;
    /**
     * 播放状态  播放
     */
    public static final int STATE_PLAYING = 1;
    /**
     * 播放状态 停止
     */
    public static final int STATE_STOP = 3;

    private TextView musicname;
    private ImageView playpause;
    private ImageView musicImage;
    private ImageView next;
    private ImageView previous;
    /**
     * Replaced by the player passed to onMusicPrepared; seeking and the progress timer read from
     * whichever instance is stored here.
     */
    private BulbMediaPlayer bulbMediaPlayer;

    /**
     * Non-null only while progress updates are scheduled; callers check it for null before calling
     * setTimer so only one timer runs, and pause and onDestroy cancel it.
     */
    private Timer timer;
    private TextView musicLong;
    private TextView musicTitle;
    private TextView timeCur;
    private SeekBar mSeekBar;
    /**
     * Last play state reported by the service through onMusicPlayState, true only for status 1;
     * the button handlers, the visibility handler and colorfulGradualChange all branch on it.
     */
    private boolean isPlay = false;

    private DBManager dbManager;

    /**
     * Set once the service connects; until then button presses update only the screen and no
     * playback request is sent.
     */
    private BulbMusicService_Old.BulbMusicBinder bulbMusicBinder;
    private ServiceConnection bulbMusicConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bulbMusicBinder = (BulbMusicService_Old.BulbMusicBinder) service;
            bulbMusicBinder.setOnMusicVisualizerCallBack(MusicFragment.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private View rootView;
    private BaseFragmentActivity parent;

    private BaseDevice device;

    /**
     * Inflates without a parent, so the container's layout parameters are not applied; the views
     * are looked up later in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.tab_music_fragment, null);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        musicname = (TextView) rootView.findViewById(R.id.musicname);
        playpause = (ImageView) rootView.findViewById(R.id.playpause);
        musicImage = (ImageView) rootView.findViewById(R.id.music_bg);
        next = (ImageView) rootView.findViewById(R.id.next);
        previous = (ImageView) rootView.findViewById(R.id.previous);
        musicLong = (TextView) rootView.findViewById(R.id.music_long_text);
        musicTitle = (TextView) rootView.findViewById(R.id.music_name);
        timeCur = (TextView) rootView.findViewById(R.id.music_cur_text);
        mSeekBar = (SeekBar) rootView.findViewById(R.id.music_seekBar);

        // Overrides the field's initial pause value so the first play starts the animation from
        // zero rather than resuming it.
        state = STATE_STOP;

        // One full turn of the cover image every 10 seconds at constant speed, repeated without
        // end; start, pause, resume and end are driven by the play controls together with state.
        mAnimation = ObjectAnimator.ofFloat(musicImage, "rotation", 0f, 360f);
        mAnimation.setDuration(10000);
        mAnimation.setRepeatCount(-1);
        mAnimation.setInterpolator(new LinearInterpolator());
        mAnimation.setRepeatCount(ObjectAnimator.INFINITE);
        mAnimation.setRepeatMode(ObjectAnimator.RESTART);
        bulbMediaPlayer = new BulbMediaPlayer();

        musicname.setOnClickListener(this);
        playpause.setOnClickListener(this);
        next.setOnClickListener(this);
        previous.setOnClickListener(this);
        mSeekBar.setOnSeekBarChangeListener(this);

        // The host must be a BaseFragmentActivity; its device receives the colour commands built
        // in colorfulGradualChange.
        parent = (BaseFragmentActivity) getActivity();
        device = parent.getDevice();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reloaded on every start, so the saved queue replaces the in-memory one each time the
        // fragment starts.
        dbManager = DBManager.getInstance(getActivity());
        // 从数据库中提取上次所保存的音乐队列
        queue = dbManager.queryMusicList();

        // A null result is replaced with an empty list so later size checks and the OK handler of
        // the song dialog can use queue directly.
        if (queue == null) {
            queue = new ArrayList<LocalTrack>();
        }
        if (queue.size() > 0) {
            musicname.setText(queue.get(0).getTitle());

            musicTitle.setText(queue.get(queueIndex).getTitle());
            timeCur.setText("00:00");
            // Splits the duration in milliseconds into minutes and seconds and discards hours:
            // 245000 ms gives 245000 % 3600000 / 60000 = 4 and 245000 % 60000 / 1000 = 5, shown as
            // 04:05.
            int nminute = (int) ((queue.get(queueIndex).getDuration() % (1000 * 60 * 60)) / (1000 * 60));
            int nsecond = (int) (queue.get(queueIndex).getDuration() % (1000 * 60) / 1000);
            String formattime = unitFormat(nminute) + ":" + unitFormat(nsecond);
            musicLong.setText(formattime);
            playpause.setVisibility(View.VISIBLE);
            mSeekBar.setVisibility(View.VISIBLE);
            queueIndex = 0;
        }
        // Runs after the queue is loaded; the binder check inside means a restart reuses the
        // existing connection.
        bindStartMusicService();
    }

    /**
     * 启动音乐服务
     */
    private void bindStartMusicService() {
        // Starting as well as binding keeps the service running apart from the binding until
        // onDestroy stops it. BIND_AUTO_CREATE lets onServiceConnected hand back the binder and
        // register this fragment for callbacks.
        if (bulbMusicBinder == null) {
            Intent service = new Intent(getActivity(), BulbMusicService_Old.class);
            getActivity().startService(service);
            getActivity().bindService(service, bulbMusicConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onMusicVisualizerCallBack(int bytes, double brightness) {
        // Stored only; the colour sent to the device is computed from bytes alone.
        this.brightness = brightness;
        colorfulGradualChange(bytes);
    }

    /**
     * The service calls this when a track is ready; it shows the controls and refreshes the labels
     * from queue at queueIndex.
     */
    @Override
    public void onMusicPrepared(BulbMediaPlayer mediaPlayer) {
        // 播放设置控制按钮
        if (playpause.getVisibility() == View.GONE) {
            playpause.setVisibility(View.VISIBLE);
            mSeekBar.setVisibility(View.VISIBLE);
        }

        // 刷新时间显示
        if (queue != null && queue.size() > 0) {
            int nminute = (int) ((queue.get(queueIndex).getDuration() % (1000 * 60 * 60)) / (1000 * 60));
            int nsecond = (int) (queue.get(queueIndex).getDuration() % (1000 * 60) / 1000);
            String formattime = unitFormat(nminute) + ":" + unitFormat(nsecond);
            musicLong.setText(formattime);
            musicTitle.setText(queue.get(queueIndex).getTitle());
            // The maximum is the duration in milliseconds, matching getCurrentPosition, which the
            // timer writes as progress.
            mSeekBar.setMax((int) queue.get(queueIndex).getDuration());
        }
        this.bulbMediaPlayer = mediaPlayer;
    }

    /**
     * Shows the title for the index the service reports after a track ends, then stores that index
     * as the current position.
     */
    @Override
    public void onMusicCompletion(int queueIndex) {
        setMusicPlayPauseState(queueIndex);
        this.queueIndex = queueIndex;
    }

    /**
     * Raw status from the last onMusicPlayState call; 1000 asks the host to go back, and any other
     * value only updates isPlay.
     */
    private int mPlayerState = -1;

    @Override
    public void onMusicPlayState(int status) {
        this.mPlayerState = status;
        // Status 1000 makes the host activity go back. Both device and OTP control hosts are
        // supported.
        if (status == 1000) {
            FragmentActivity activity = getActivity();
            if (activity instanceof Ui4_DeviceControlActivity) {
                ((Ui4_DeviceControlActivity) activity).goBack();
            } else if (activity instanceof Ui4_OTPControlActivity) {
                ((Ui4_OTPControlActivity) activity).goBack();
            }
        } else {
            isPlay = status == 1;
        }
    }

    /**
     * Used when the fragment sits in a pager; onHiddenChanged covers show and hide transactions,
     * and both end in HandleFragmentVisible.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        HandleFragmentVisible(isVisibleToUser);
    }

    /**
     * Note: hidden表示隐藏, false为显示，将隐藏回调到setUserVisibleHint保持一致
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        HandleFragmentVisible(!hidden);
    }

    /**
     * Acts only when hiding. If music is playing, the binder's pauseOrPlayer toggles playback off
     * and the labels are refreshed. A running animation is paused and state is set to STATE_STOP,
     * so the next play restarts it.
     */
    private void HandleFragmentVisible(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) { // 切换到隐藏才停止播放
            if (isPlay) {
                if (bulbMusicBinder != null) {
                    // Same toggle call as the play button; it pauses here only because isPlay was
                    // true.
                    bulbMusicBinder.pauseOrPlayer(getActivity(), queue, queueIndex);
                }
                if (queue != null && queue.size() > 0) {
                    musicname.setText(queue.get(queueIndex).getTitle());
                    int nminute = (int) ((queue.get(queueIndex).getDuration() % (1000 * 60 * 60)) / (1000 * 60));
                    int nsecond = (int) (queue.get(queueIndex).getDuration() % (1000 * 60) / 1000);
                    String formattime = unitFormat(nminute) + ":" + unitFormat(nsecond);
                    musicLong.setText(formattime);
                    musicTitle.setText(queue.get(queueIndex).getTitle());
                }
                isPlay = false;
                if (state == STATE_PLAYING) {
                    mAnimation.pause();
                    state = STATE_STOP;
                }
            }
        }
    }

    /**
     * Each playback request goes to the binder first; the button's selected look and the animation
     * then follow isPlay as last reported by the service.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.playpause: // 播放or暂停
                if (bulbMusicBinder != null) {
                    bulbMusicBinder.pauseOrPlayer(getActivity(), queue, queueIndex);
                }
                if (queue != null && queue.size() > 0) {
                    musicname.setText(queue.get(queueIndex).getTitle());
                    v.setSelected(isPlay);
                    // 设置动画
                    if (isPlay) {
                        // STOP starts the rotation from the beginning, PAUSE resumes it from where
                        // it stopped, and PLAYING leaves it running.
                        if (state == STATE_STOP) {
                            mAnimation.start();
                            state = STATE_PLAYING;
                        } else {
                            if (state == STATE_PAUSE) {
                                mAnimation.resume();
                                state = STATE_PLAYING;
                            }
                        }
                        // The null check keeps repeated presses from scheduling a second timer.
                        if (timer == null) {
                            setTimer();
                        }
                    } else {
                        // Cancelling drops the 50 ms refresh, so the position labels freeze while
                        // paused.
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }
                        state = STATE_PAUSE;
                        mAnimation.pause();
                    }
                }
                break;
            case R.id.next: {
                if (queue != null && queue.size() > 0) {
                    // Wraps past the end: with three tracks, index 2 becomes 3 and then 0.
                    queueIndex++;
                    if (queueIndex > queue.size() - 1) {
                        queueIndex = 0;
                    }
                    if (bulbMusicBinder != null) {
                        bulbMusicBinder.playMusicByPos(getActivity(), queue, queueIndex);
                        playpause.setSelected(isPlay);
                        if (timer == null) {
                            setTimer();
                        }
                    }
                    // 设置动画
                    if (state == STATE_STOP || state == STATE_PAUSE) {
                        mAnimation.start();
                        state = STATE_PLAYING;
                    }
                    // Refreshes the title and duration for the new index and shows the controls if
                    // they were hidden.
                    setMusicPlayPauseState(queueIndex);
                }
            }

            break;
            case R.id.previous:
                if (queue != null && queue.size() > 0) {
                    // Wraps past the start: with three tracks, index 0 becomes -1 and then 2.
                    queueIndex--;
                    if (queueIndex < 0) {
                        queueIndex = queue.size() - 1;
                    }
                    if (bulbMusicBinder != null) {
                        bulbMusicBinder.playMusicByPos(getActivity(), queue, queueIndex);
                        playpause.setSelected(isPlay);
                        if (timer == null) {
                            setTimer();
                        }
                    }
                    // 设置动画
                    if (state == STATE_STOP || state == STATE_PAUSE) {
                        mAnimation.start();
                        state = STATE_PLAYING;
                    }
                    setMusicPlayPauseState(queueIndex);
                }
                break;
            case R.id.musicname:
                // Reading the device's songs needs storage permission; the song dialog opens only
                // from the granted callback.
                String[] permissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
                RxPermissionsUtil.requestPermissions(MusicFragment.this, permissions, new RxPermissionsUtil.OnRequestPermissionListener() {
                    @Override
                    public void onPermissionsAgree(Permission permission) {
                        if (permission.name.equals("android.permission.READ_EXTERNAL_STORAGE")) {
                            // Loads the device's songs into localTracks, which showMusicList
                            // indexes in step with its dialog rows.
                            localTracks = new LocalMusic(getActivity()).getLocalSongs();
                            showMusicList();
                        }
                    }

                    // A request that should show a rationale is treated as a refusal and leaves
                    // the screen through the host's goBack.
                    @Override
                    public void onShouldShowRequestPermissionRationale() {
                        FragmentActivity activity = getActivity();
                        if (activity instanceof Ui4_DeviceControlActivity) {
                            Ui4_DeviceControlActivity parent = (Ui4_DeviceControlActivity) activity;
                            parent.goBack();
                        } else if (activity instanceof Ui4_OTPControlActivity) {
                            Ui4_OTPControlActivity parent = (Ui4_OTPControlActivity) activity;
                            parent.goBack();
                        }
                    }

                    // Once the user has refused and asked not to be asked again, showTip explains
                    // and closes the activity.
                    @Override
                    public void onPermissionsFailCloseAsk() {
                        showTip();
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * 设置音频播放状态组件是否可见
     *
     * @param queueIndex 用于显示歌名的队列位置
     */
    private void setMusicPlayPauseState(int queueIndex) {
        // An empty queue leaves the labels as they are, but the controls are still revealed below.
        if (queue != null && queue.size() > 0) {
            musicname.setText(queue.get(queueIndex).getTitle());
            int nminute = (int) ((queue.get(this.queueIndex).getDuration() % (1000 * 60 * 60)) / (1000 * 60));
            int nsecond = (int) (queue.get(this.queueIndex).getDuration() % (1000 * 60) / 1000);
            String formattime = unitFormat(nminute) + ":" + unitFormat(nsecond);
            musicLong.setText(formattime);
            musicTitle.setText(queue.get(this.queueIndex).getTitle());
        }
        // 播放设置控制按钮
        if (playpause.getVisibility() == View.GONE) {
            playpause.setVisibility(View.VISIBLE);
            mSeekBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 文字时间转换
     */
    public static String unitFormat(int i) {
        // Pads one-digit values with a leading zero: 7 gives "07" and 42 gives "42"; negatives and
        // values of 10 or more are printed unchanged.
        String retStr = null;
        if (i >= 0 && i < 10) {
            retStr = "0" + Integer.toString(i);
        } else {
            retStr = "" + i;
        }
        return retStr;
    }

    /**
     * 显示当前所有的音乐列表
     */
    public void showMusicList() {
        // songs and checkeds are indexed like localTracks; a row starts checked when any queued
        // track has the same music id, so reopening the dialog shows the current queue.
        String[] songs = new String[localTracks.size()];
        final boolean[] checkeds = new boolean[localTracks.size()];
        for (int i = 0; i < localTracks.size(); i++) {
            songs[i] = localTracks.get(i).getTitle();
            checkeds[i] = false;
            if (queue != null && queue.size() > 0) {
                for (LocalTrack localTrack : queue) {
                    if (localTrack.getMusic_id() == localTracks.get(i).getMusic_id()) {
                        checkeds[i] = true;
                    }
                }
            }

        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(getActivity().getString(R.string.select_music));
        dialog.setNegativeButton(getActivity().getString(R.string.cancel), null);
        // The dialog writes each toggle into checkeds, so the listener has nothing to do and the
        // OK handler reads the final choices from that array.
        dialog.setMultiChoiceItems(songs, checkeds, new DialogInterface.OnMultiChoiceClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            }
        });
        dialog.setPositiveButton(getActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Rebuilds the queue in the order of the device's song list, not the order of
                // checking, and starts from its first track.
                queue.clear();
                for (int i = 0; i < checkeds.length; i++) {
                    if (checkeds[i]) {
                        queue.add(localTracks.get(i));
                    }
                }
                queueIndex = 0;
                // Saved so onStart restores the same queue next time.
                dbManager.updateMusicList(queue);
                if (bulbMusicBinder != null) {
                    // The new list goes to the service before play so that queueIndex refers to
                    // the new queue.
                    bulbMusicBinder.initMusics(queue);
                    if (timer == null) {
                        setTimer();
                    }
                    bulbMusicBinder.play(getActivity(), queueIndex);
                    playpause.setSelected(isPlay);
                    // 设置动画
                    mAnimation.start();
                }
                setMusicPlayPauseState(queueIndex);
                // With nothing selected, playback stops, the animation ends, and both labels show
                // the select-music prompt instead of a title.
                if (queue.size() == 0) {
                    if (bulbMusicBinder != null) {
                        bulbMusicBinder.stop();
                        mAnimation.end();
                    }
                    musicname.setText(getString(R.string.select_music));
                    musicTitle.setText(getString(R.string.select_music));
                }

            }
        });
        dialog.show();
        dialog.create();
    }

    private double brightness = 1;

    /**
     * Updates BulbColorUtil's shared r, g and b from the visualizer sample, then, only while
     * playing, sends that colour to the device.
     */
    public void colorfulGradualChange(int bytes) {
        BulbColorUtil.colorfulGradualChangeByVisualizer(bytes);
        if (isPlay) {
            if (device instanceof OTPLight) {
                OTPLight light = (OTPLight) device;
                if (light == null) {
                    return;
                }
                // ID
                String groupID = Conversion.intToHexStr(light.getGroupID(), 2);
                String red = Conversion.intToHexStr(BulbColorUtil.r, 2);
                String green = Conversion.intToHexStr(BulbColorUtil.g, 2);
                String blue = Conversion.intToHexStr(BulbColorUtil.b, 2);

                // OTP command: 80, then red, green and blue each converted by intToHexStr with
                // width 2, then 00, the group id converted the same way, and 0000.
                String cba = "80" + red + green + blue + "00" + groupID + "0000";
                light.doAction(parent, cba, true);
                LogUtil.e(LogUtil.OTP, "操作: 音乐播放---> Red= " + BulbColorUtil.r + " Green= " + BulbColorUtil.g + " Blue= " + BulbColorUtil.b);
                // OTP lights get only the hex command; the JSON command below is for other
                // devices.
                return;
            }

            // Scales channels from 0–255 to 0–5000 with integer division: 255 gives 5000, and 128
            // gives 640000 / 255 = 2509. White and m are sent as 0.
            String cmd = "{\"cmd\":6,\"r\":" + BulbColorUtil.r * 5000 / 255 + ",\"g\":" + BulbColorUtil.g * 5000 / 255 + ",\"b\":" + BulbColorUtil.b * 5000 / 255 + ",\"w\":0,\"m\":0}\r\n";
            device.sendCommand(cmd, 0);
        }
    }

    /**
     * State for rgb: the current channel levels and each channel's direction, where 1 rises, -1
     * falls and 0 is idle.
     */
    private int r = 0, g = 0, b = 0;
    private int r_plus = 1, g_plus = 1, b_plus = 1;

    /**
     * Moves only the first channel in r, g, b order whose direction is not 0, by speed. Past 255
     * or 0 that channel is clamped and stopped, and the next channel is set to move the opposite
     * way. From the start values red climbs to 255, green, already 0, is clamped at once, blue
     * climbs to 255, red falls to 0, green climbs, and so on.
     */
    private void rgb(int speed) {
        if (r_plus != 0) {
            if (r_plus == 1) {
                r += speed;
                if (r > 255) {
                    r = 255;
                    r_plus = 0;
                    g_plus = -1;
                }
            } else {
                r -= speed;
                if (r < 0) {
                    r = 0;
                    r_plus = 0;
                    g_plus = 1;
                }
            }
        } else if (g_plus != 0) {
            if (g_plus == 1) {
                g += speed;
                if (g > 255) {
                    g = 255;
                    g_plus = 0;
                    b_plus = -1;
                }
            } else {
                g -= speed;
                if (g < 0) {
                    g = 0;
                    g_plus = 0;
                    b_plus = 1;
                }
            }
        } else if (b_plus != 0) {
            if (b_plus == 1) {
                b += speed;
                if (b > 255) {
                    b = 255;
                    b_plus = 0;
                    r_plus = -1;
                }
            } else {
                b -= speed;
                if (b < 0) {
                    b = 0;
                    b_plus = 0;
                    r_plus = 1;
                }
            }
        }
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek; the timer's own setProgress calls arrive with fromUser false and
        // are ignored.
        if (fromUser) {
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
     * Cannot be dismissed except by its button, which finishes the host activity.
     */
    private void showTip() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setIcon(R.mipmap.ic_launcher);
        dialog.setTitle("DoHome");
        dialog.setMessage(R.string.permission_tip);
        dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 关闭当前页面
                getActivity().finish();
                dialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * 定时器设置，每50ms刷新一次播放进度
     */
    private void setTimer() {
        // The TimerTask runs on the timer's own thread, so view updates are posted to the UI
        // thread; the null check skips ticks after the fragment is detached.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(updateUI);
            }

            private Runnable updateUI = new Runnable() {
                @SuppressLint("NewApi")
                @Override
                public void run() {
                    // Same minute and second split as the duration labels, applied to the player's
                    // position in milliseconds.
                    int nminute = bulbMediaPlayer.getCurrentPosition() % (1000 * 60 * 60) / (1000 * 60);
                    int nsecond = bulbMediaPlayer.getCurrentPosition() % (1000 * 60) / 1000;
                    String formattime = unitFormat(nminute) + ":" + unitFormat(nsecond);
                    timeCur.setText(formattime);
                    mSeekBar.setProgress(bulbMediaPlayer.getCurrentPosition());
                }
            };

        }, 0, 50);
    }

    /**
     * Rotation of the cover image, created in onActivityCreated.
     */
    private ObjectAnimator mAnimation;

    /**
     * Tears down in order: unbind, stop the service so it does not keep running, pause the
     * animation, cancel the timer, then clear the binder and the play flag.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bulbMusicConnection != null) {
            getActivity().unbindService(bulbMusicConnection);
        }
        Intent intent = new Intent(getActivity(), BulbMusicService_Old.class);
        // 停止音乐服务
        getActivity().stopService(intent);

        if (state == STATE_PLAYING) {
            mAnimation.pause();
            state = STATE_STOP;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (bulbMusicBinder != null) {
            bulbMusicBinder = null;
        }
        isPlay = false;
    }

    @Override
    public void onMusicVisualizerCallBack_New(int r, int g, int b) {

    }
}
