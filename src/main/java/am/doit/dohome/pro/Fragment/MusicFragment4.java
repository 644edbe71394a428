/*
 * Plays local music tracks through a bound background music service and turns that service's
 * audio-analysis callbacks into color commands for the device owned by the host activity. On
 * creation it wires up the player controls and a one-column playlist. It then asks for storage
 * permission, loads the local songs on a worker thread, and starts and binds the service, whose
 * binder later receives the queue. The queue, queueIndex, isPlay, state and the list items'
 * Selected flags are changed by both click handlers and service callbacks, and they drive the
 * labels, the play button and the rotating album-art animation. While playing, a 50 ms timer
 * refreshes the position text and the seek bar. Visualizer callbacks send either a JSON "cmd 6"
 * line through sendCommand or a hex frame through OTPLight.doAction, and both paths send only
 * while isPlay is true.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.BaseFragmentActivity;
import am.doit.dohome.pro.Activity.Ui4_DeviceControlActivity;
import am.doit.dohome.pro.Activity.Ui4_OTPControlActivity;
import am.doit.dohome.pro.Adapter.BaseViewHolder;
import am.doit.dohome.pro.Adapter.MyBaseAdapter;
import am.doit.dohome.pro.Bean.BaseItemBean;
import am.doit.dohome.pro.Bean.DividerBean;
import am.doit.dohome.pro.Component.BulbMediaPlayer;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.OTPLight;
import am.doit.dohome.pro.MyView.RecyclerView.MyBaseDecoration;
import am.doit.dohome.pro.MyView.RecyclerView.MySimpleDividerLookup;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Service.BulbMusicService_Old;
import am.doit.dohome.pro.Utilities.BulbColorUtil;
import am.doit.dohome.pro.Utilities.ColorUtil;
import am.doit.dohome.pro.Utilities.Conversion;
import am.doit.dohome.pro.Utilities.DBManager;
import am.doit.dohome.pro.Utilities.LocalMusic;
import am.doit.dohome.pro.Utilities.LocalTrack;
import am.doit.dohome.pro.Utilities.LogUtil;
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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tbruyelle.rxpermissions2.Permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 本类为过时的方式（已废弃）
 */

public class MusicFragment4 extends Fragment implements View.OnClickListener, BulbMusicService_Old.OnMusicVisualizerCallBack, SeekBar.OnSeekBarChangeListener {


    /**
     * Holds the application context from onAttach, which the loader thread passes to LocalMusic.
     */
    private Context context;
    private TextView musicname;
    private ImageView playpause;
    private TextView timeCur;
    private TextView musicLong;
    private TextView musicTitle;
    private View rootView;
    private ImageView musicImage;
    private ImageView next;
    private ImageView previous;
    private SeekBar mSeekBar;
    /**
     * Created empty in onActivityCreated, then replaced by the service's player in
     * onMusicPrepared; seeking and the position readout both go through whichever instance is
     * current.
     */
    private BulbMediaPlayer bulbMediaPlayer;
    /**
     * Full song list read when the playlist dialog opens; showMusicList indexes it in step with
     * its title and checkbox arrays.
     */
    private List<LocalTrack> localTracks;
    private DBManager dbManager;
    /**
     * Rotates the album art; the state field records whether it must be started, resumed or paused
     * next.
     */
    private ObjectAnimator mAnimation;

    //播放过程中的设备状态
    private BaseFragmentActivity activity;
    /**
     * Target of every color command, taken from the host activity in onActivityCreated.
     */
    private BaseDevice device;
    private RecyclerView mRecyclerView;
    /**
     * Rows are built from mDatas, which RefreshPlayList fills from queue; the next, previous and
     * prepared handlers index mDatas with queueIndex.
     */
    private MyBaseAdapter<BaseItemBean> mAdapter;
    private GridLayoutManager mLayoutManager;
    /**
     * Filled by getDividers.
     */
    private ArrayList<DividerBean> mDividers;
    private ArrayList<BaseItemBean> mDatas;

    /**
     * Values for the state field, which tracks the animation: STOP means it has never been
     * started, PAUSE means it can be resumed, and PLAYING means it is running.
     */
    public static final int STATE_PLAYING = 1;
    public static final int STATE_PAUSE = 2;
    public static final int STATE_STOP = 3;
    //数据处理播放音乐
    private BulbMusicService_Old.BulbMusicBinder bulbMusicBinder;
    //保存本地音乐列表
    private List<LocalTrack> queue = new ArrayList<LocalTrack>();
    //列表播放index
    private int queueIndex = 0;
    //默认为暂停状态
    public int state = STATE_PAUSE;
    /**
     * isPlay mirrors the service's play state as reported to onMusicPlayState (true only for state
     * 1); isPause marks that hiding the fragment paused playback, so showing it again resumes it.
     */
    private boolean isPlay = false;
    private boolean isPause = false;
    /**
     * Non-null while UI refresh is scheduled; every caller checks for null before setTimer so only
     * one timer runs.
     */
    private Timer timer;

    //绑定服务
    private ServiceConnection bulbMusicConnection = new ServiceConnection() {
        // Until this runs, bulbMusicBinder stays null and each control method skips its service
        // call.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //得到IBinder对象返回绑定到BulbMusicService_Old上的自定义Binder对象
            bulbMusicBinder = (BulbMusicService_Old.BulbMusicBinder) service;
            // Routes the visualizer, prepared, completion and play-state callbacks to this
            // fragment.
            bulbMusicBinder.setOnMusicVisualizerCallBack(MusicFragment4.this);

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /*音乐灯状态变量*/
    private double brightness = 1;
    /**
     * Channel values from 0 to 255 stepped by rgb(); the matching *_plus fields give each
     * channel's direction (1 up, -1 down, 0 idle).
     */
    private int r = 0;
    private int g = 0;
    private int b = 0;
    /*音乐灯状态变量*/


    private int r_plus = 1;
    private int g_plus = 1;
    private int b_plus = 1;
    /**
     * Last raw state received from the service.
     */
    private int mPlayerState = -1;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps the application context rather than the activity, because the loader thread uses
        // it after this callback returns.
        this.context = context.getApplicationContext();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is stored in rootView, because onActivityCreated looks up every
        // control through it.
        rootView = inflater.inflate(R.layout.ui4_tab_music_fragment, null);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        musicname = (TextView) rootView.findViewById(R.id.musicname);
        playpause = (ImageView) rootView.findViewById(R.id.playpause);
        musicImage = (ImageView) rootView.findViewById(R.id.music_bg);
        musicImage.setOnClickListener(this);
        next = (ImageView) rootView.findViewById(R.id.next);
        previous = (ImageView) rootView.findViewById(R.id.previous);
        musicLong = (TextView) rootView.findViewById(R.id.music_long_text);
        musicTitle = (TextView) rootView.findViewById(R.id.music_name);
        rootView.findViewById(R.id.refresh_music).setOnClickListener(this);
        timeCur = (TextView) rootView.findViewById(R.id.music_cur_text);
        mSeekBar = (SeekBar) rootView.findViewById(R.id.music_seekBar);

        // Starting in STOP makes the first play call start the animation instead of resuming it.
        state = STATE_STOP;
        //设置动画
        mAnimation = ObjectAnimator.ofFloat(musicImage, "rotation", 0F, 360F);
        //设置旋转时间
        mAnimation.setDuration(10000);
        //设置动画重复次数
        mAnimation.setRepeatCount(ValueAnimator.INFINITE);
        //设置匀速插值器
        mAnimation.setInterpolator(new LinearInterpolator());
        mAnimation.setRepeatCount(ValueAnimator.INFINITE);//设置动画重复模式
        mAnimation.setRepeatMode(ObjectAnimator.RESTART);//动画重复模式：从头开始

        // The seek bar listener needs a player before the service reports a prepared one.
        bulbMediaPlayer = new BulbMediaPlayer();
        musicname.setOnClickListener(this);
        playpause.setOnClickListener(this);
        next.setOnClickListener(this);
        previous.setOnClickListener(this);
        mSeekBar.setOnSeekBarChangeListener(this);
        // The host must be a BaseFragmentActivity, otherwise this cast throws ClassCastException.
        activity = (BaseFragmentActivity) getActivity();
        device = activity.getDevice();

        // Must run before loadLocalMusic, because the loader posts RefreshPlayList, which uses
        // mAdapter and mDatas.
        initRecyclerView();

        //获取扫描到的音乐
        dbManager = DBManager.getInstance(activity);
        // The loader runs before the service is bound; if the binder is still null when its UI
        // step runs, only the labels and the list are refreshed and the queue is not handed to the
        // service at that point.
        loadLocalMusic();
        //绑定服务
        bindStartMusicService();
    }

    /**
     * Builds a single-column list whose rows show a 1-based index, the title (Key) and the artist
     * (Value), with a light background when Selected is true.
     */
    private void initRecyclerView() {
        mRecyclerView = rootView.findViewById(R.id.rv_music_list);

        mLayoutManager = new GridLayoutManager(activity, 1);
        mDatas = new ArrayList<>();
        mAdapter = new MyBaseAdapter<BaseItemBean>(R.layout.item_music_playlist_old, activity, mDatas, true) {
            @Override
            public void bindViewHolder(final BaseViewHolder holder, final BaseItemBean itemBean, final int pos) {
                //设置文本
                holder.setTextView(R.id.playlist_index_old, pos + 1 + "");
                holder.setTextView(R.id.playlist_name_old, itemBean.Key);
                holder.setTextView(R.id.playlist_artist_old, itemBean.Value);

                holder.setViewBackgroundColor(R.id.playlist_root_old, activity.getResources().getColor(itemBean.Selected ? R.color.myDecoration_light : R.color.White));

                //设置点击时间,选中样式及点击控制
                holder.setClickListener(R.id.playlist_root_old, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the row that is already current toggles play/pause; tapping any
                        // other row moves the selection and plays that track.
                        if (queueIndex == pos)//重复点击
                            PlayOrPause(playpause);
                        else {
                            //选中样式
                            final int oldIndex = queueIndex;
                            itemBean.Selected = true;
                            holder.setViewBackgroundColor(R.id.playlist_root_old, activity.getResources().getColor(R.color.myDecoration_light));
                            queueIndex = pos;

                            ((BaseItemBean) mAdapter.getItemData(oldIndex)).Selected = false;
                            BaseViewHolder oldHolder = (BaseViewHolder) mRecyclerView.findViewHolderForAdapterPosition(oldIndex);
                            if (oldHolder != null)
                                oldHolder.setViewBackgroundColor(R.id.playlist_root_old, activity.getResources().getColor(R.color.White));
                            else
                                mAdapter.notifyDataSetChanged();

                            //选中后的操作
                            Play(playpause);
                            SyncPowerOnToFrags(true);
                        }
                        // Reports every tap, repeated ones included, to the optional listener.
                        if (mListener != null)
                            mListener.onItemClick((Integer) itemBean.Id);
                    }
                });
            }

        };


        // Every row uses the same divider lookup, built with the light gray color and 5 dp
        // (converted to pixels) for both size arguments.
        MyBaseDecoration decoration = new MyBaseDecoration();
        mDividers = new ArrayList<>();
        int dp = ColorUtil.dp2px(5);
        MySimpleDividerLookup lookup = new MySimpleDividerLookup(1, getResources().getColor(R.color.myGrayLight), dp, dp);
        decoration.setDividerLookup(lookup);
        mRecyclerView.addItemDecoration(decoration);

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
    }

    //获取Item分割线
    private void getDividers(ArrayList<BaseItemBean> datas) {
        // A null or empty list clears the dividers; otherwise one DividerBean is appended per
        // item, with index 1 given 20 dp as its first argument and every other index given 1 dp
        // plus a 20 dp third argument.
        if (datas == null || datas.size() == 0) {
            mDividers.clear();
            return;
        }
        int color = getResources().getColor(R.color.myDecoration);

        int size = datas.size();
        for (int i = 0; i < size; i++) {
            if (i == 1)//CheckBox两侧间距
                mDividers.add(new DividerBean(ColorUtil.dp2px(20), color, 0, 0));
            else
                mDividers.add(new DividerBean(ColorUtil.dp2px(1), color, ColorUtil.dp2px(20), 0));
        }
    }

    /**
     * Optional; when null, row taps notify no one.
     */
    private Listener mListener = null;

    public interface Listener {
        void onItemClick(int OrdId);

        void onViewClick(View view);
    }

    /**
     * Replaces any earlier listener; passing null turns notifications off.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }


    /**
     * Shows a toast and tells the host that scanning has started; the cast is chosen by host type
     * because each control activity declares its own RefreshMusicScanState.
     */
    public void RefreshMusicBegin() {
        ToastUtil.showToast(activity, "扫描开始");
        if (activity instanceof Ui4_DeviceControlActivity) {
            ((Ui4_DeviceControlActivity) activity).RefreshMusicScanState(true);
        } else if (activity instanceof Ui4_OTPControlActivity) {
            ((Ui4_OTPControlActivity) activity).RefreshMusicScanState(true);
        }
    }

    /**
     * May be called off the UI thread, so the work is posted to it; it does nothing if the
     * fragment has not yet reached onActivityCreated.
     */
    public void RefreshMusicComplish() {
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity instanceof Ui4_DeviceControlActivity) {
                    ((Ui4_DeviceControlActivity) activity).RefreshMusicScanState(false);
                } else if (activity instanceof Ui4_OTPControlActivity) {
                    ((Ui4_OTPControlActivity) activity).RefreshMusicScanState(false);
                }

                // Reloads the songs so the newly scanned tracks enter the queue.
                loadLocalMusic();
                ToastUtil.showToast(activity, "扫描结束");
            }
        });
    }

    //获取扫描到的音乐
    public void loadLocalMusic() {

        //权限适配
        RxPermissionsUtil.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new RxPermissionsUtil.OnRequestPermissionListener() {
            @Override
            public void onPermissionsAgree(Permission permission) {
                // Only a grant of the storage permission starts the load.
                if (permission.name.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    //用runnable开启线程加载本地音乐
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            //获取本地的数据
                            LocalMusic localMusic = new LocalMusic(context);
                            // Clears the old list and then replaces it outright with the freshly
                            // read one.
                            queue.clear();//移除所有元素
                            queue = localMusic.getLocalSongs();
                            // An empty library stops the service and ends the rotation on the UI
                            // thread; the next check returns before any index work.
                            if (queue.size() == 0) {
                                if (bulbMusicBinder != null) {
                                    bulbMusicBinder.stop();
                                    if (getActivity() == null)
                                        return;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mAnimation.end();
                                        }
                                    });
                                }
                            }
                            if (queue.size() == 0)
                                return;
                            // Clamps the index when the library shrank, for example index 7 with 5
                            // songs becomes 4.
                            if (queueIndex >= queue.size()) {
                                queueIndex = queue.size() - 1;
                            }
                            // The fragment may have been detached while the scan ran.
                            if (getActivity() == null)
                                return;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Hands the new queue to the service and, if it was already
                                    // playing, restarts play at queueIndex along with the
                                    // rotation.
                                    if (bulbMusicBinder != null) {
                                        bulbMusicBinder.initMusics(queue);
                                        if (timer == null) {
                                            setTimer();
                                        }
                                        playpause.setSelected(isPlay);
                                        if (isPlay) {
                                            bulbMusicBinder.play(MusicFragment4.this, queueIndex);
                                            mAnimation.start();//音乐播放，专辑图片旋转。
                                        }
                                    }
                                    // Labels and list are refreshed whether or not the binder
                                    // exists.
                                    setMusicPlayPauseState(queueIndex);
                                    RefreshPlayList();
                                }
                            });
                        }
                    }).start();
                }
            }

            // If a rationale is needed, the screen is closed through the host's goBack.
            @Override
            public void onShouldShowRequestPermissionRationale() {
                FragmentActivity activity = getActivity();
                if (activity instanceof Ui4_DeviceControlActivity) {
                    ((Ui4_DeviceControlActivity) activity).goBack();
                } else if (activity instanceof Ui4_OTPControlActivity) {
                    ((Ui4_OTPControlActivity) activity).goBack();
                }
            }

            // A permanently denied permission shows a dialog that finishes the host activity.
            @Override
            public void onPermissionsFailCloseAsk() {
                showTip();
            }
        });

    }

    /*刷新歌单*/
    private void RefreshPlayList() {
        // Rebuilds the rows from the queue; a row is selected when its position equals queueIndex,
        // and null tracks are skipped.
        mDatas.clear();
        if (queue != null && queue.size() > 0) {

            LocalTrack track;
            int size = queue.size();
            for (int i = 0; i < size; i++) {
                if ((track = queue.get(i)) != null)
                    mDatas.add(BaseItemBean.builder(activity).setKey(track.getTitle()).setValue(track.getArtist()).setSelected(i == queueIndex).build());
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Starts the service as well as binding it, so it keeps running until onDestroy stops it;
     * nothing happens once a binder is held.
     */
    private void bindStartMusicService() {
        if (bulbMusicBinder == null) {
            Intent intent = new Intent(getActivity(), BulbMusicService_Old.class);
            getActivity().startService(intent);
            //代表了一个Activity和Service的连接
            getActivity().bindService(intent, bulbMusicConnection, Context.BIND_AUTO_CREATE);//1代表自动创建  service的创建周期会和bindservice一致
        }
    }

    //音频可视化回调
    @Override
    public void onMusicVisualizerCallBack(final int fft, double brightness) {
        // The stored brightness comes with each visualizer sample; the color itself is derived
        // from the fft value.
        this.brightness = brightness;
        colorfulGradualChange(fft);
    }

    /*控制安卓端显示音量*/
    private boolean ShowDecibels = false;

    /**
     * When the decibel display is on, the amplitude and frequency are shown in the host title;
     * every sample then goes to handleMusicCommand, whether or not the display is on.
     */
    @Override
    public void onMusicVisualizerCallBack_New(int DB, int fft, int waveForm) {
        if (ShowDecibels) {
            if(activity instanceof Ui4_DeviceControlActivity)
                ((Ui4_DeviceControlActivity)activity)
                    .setTitleStrInthread(String.format("振幅: %1$d | 频率: %2$d | %3$d", DB, fft, waveForm));
            if(activity instanceof Ui4_OTPControlActivity)
                ((Ui4_OTPControlActivity)activity)
                    .setTitleStrInthread(String.format("振幅: %1$d | 频率: %2$d | %3$d", DB, fft, waveForm));
        }
        handleMusicCommand(DB);
    }

    /**
     * Selects one of seven channel combinations, cycling 0 to 6; it advances only on samples above
     * 20.
     */
    private int loopIndex = 0;

    //循环切换7种颜色组合
    private void handleMusicCommand(int value) {

        //t
        int t;
        // Transition time falls as the level rises, for example value 45 gives 10 - 4 = 6, and any
        // value of 100 or more gives 0, which means no smoothing.
        if (value < 100)
            t = 10 - value / 10;
        else
            t = 0;

        //rgb
        int r = 0, g = 0, b = 0;
        // Level is scaled by 30, for example 45 gives 1350 in the channels picked by loopIndex;
        // values of 20 or less leave every channel at 0 and do not advance the cycle.
        int rgb = value * 30;
        if (value <= 20)
            ;
        else {
            if (loopIndex == 0)
                r = rgb;
            if (loopIndex == 1)
                g = rgb;
            if (loopIndex == 2)
                b = rgb;
            if (loopIndex == 3)
                r = g = rgb;
            if (loopIndex == 4)
                g = b = rgb;
            if (loopIndex == 5)
                b = r = rgb;
            if (loopIndex == 6)
                r = g = b = rgb;
            loopIndex++;
            if (loopIndex >= 7)
                loopIndex = 0;
        }
        // Clamps each channel to 0 to 5000; any value of 167 or more saturates, since 167 × 30 =
        // 5010.
        r = (r < 5000) ? r : 5000;
        g = (g < 5000) ? g : 5000;
        b = (b < 5000) ? b : 5000;
        r = (r > 0) ? r : 0;
        g = (g > 0) ? g : 0;
        b = (b > 0) ? b : 0;

        // Commands are sent only while the service reports playing.
        if (isPlay) {


            if (device instanceof OTPLight)//恒星灯控制
            {
                OTPLight light = (OTPLight) device;
                if (light == null)
                    return;

                // Rescales 0 to 5000 down to 0 to 255, for example 1350 × 255 / 5000 = 68 after
                // integer division, before each channel is written as two hex digits into the
                // frame "80" + R + G + B + "00" + group + "0000".
                r = r * 255 / 5000;
                g = g * 255 / 5000;
                b = b * 255 / 5000;
                String sc = Conversion.intToHexStr(light.getGroupID(), 2);
                String sr = Conversion.intToHexStr(r, 2);
                String sg = Conversion.intToHexStr(g, 2);
                String sb = Conversion.intToHexStr(b, 2);
                light.doAction(activity, "80" + sr + sg + sb + "00" + sc + "0000", true);
                LogUtil.e(LogUtil.OTP, "操作: 音乐播放---> RGB= " + r + ", " + g + ", " + b);
            } else {
                // A JSON "cmd 6" line ending in CRLF; with t of 0 it sets smooth to 0, otherwise
                // smooth is 1 and t carries the transition time.
                String command = null;
                if (t == 0)
                    command = "{\"cmd\":6,\"r\":" + r + ",\"g\":" + g + ",\"b\":" + b + ",\"w\":0,\"m\":0,\"smooth\":0}\r\n";
                else
                    command = "{\"cmd\":6,\"r\":" + r + ",\"g\":" + g + ",\"b\":" + b + ",\"w\":0,\"m\":0,\"smooth\":" + 1 + ",\"t\":" + t + "}\r\n";
                device.sendCommand(command, 3);
                LogUtil.e(LogUtil.Mic, "=== Mic 声音采集:  Value = " + value + " ---> RGB(5)= " + r + "," + g + "," + b + ", 0,0\n" +
                        "       ------------------------------------------------------------------");
            }
        }

    }

    //音乐准备完成回调
    @Override
    public void onMusicPrepared(BulbMediaPlayer bulbMediaPlayer) {
        // Shows the controls, which may still be hidden the first time a track is ready.
        if (playpause.getVisibility() == View.GONE) {
            playpause.setVisibility(View.VISIBLE);
            mSeekBar.setVisibility(View.VISIBLE);
        }
        // Formats the duration in milliseconds as mm:ss, for example 245000 gives 04:05, and sets
        // the seek bar maximum to the same millisecond count so it matches the positions from
        // updateUI.
        if (queue != null && queue.size() > 0) {
            //设置歌曲时间
            int min = (int) (queue.get(queueIndex).getDuration() % (1000 * 60 * 60) / (1000 * 60));
            int sec = (int) (queue.get(queueIndex).getDuration() % (1000 * 60) / 1000);
            String time = unitFormat(min) + ":" + unitFormat(sec);
            musicLong.setText(time);
            musicTitle.setText(queue.get(queueIndex).getTitle());

            mSeekBar.setMax((int) queue.get(queueIndex).getDuration());

            // After any user play action, the highlight moves from the previous index to the
            // current one, wrapping so that index 0 with 5 rows clears row 4.
            if (AutoMove) {
                int oldIndex = queueIndex - 1;
                if (oldIndex < 0)
                    oldIndex += mDatas.size();
                LogUtil.e(LogUtil.P, "上次播放: " + (oldIndex + 1));

                mDatas.get(oldIndex).Selected = false;
                mDatas.get(queueIndex).Selected = true;

                MoveToPosition(queueIndex, false);

                mAdapter.notifyDataSetChanged();
            }
        }

        // Adopts the service's player for seeking and for the position readout.
        this.bulbMediaPlayer = bulbMediaPlayer;
    }

    //更新播放状态信息
    @Override
    public void onMusicCompletion(int queueIndex) {
        // Updates the labels for the finished-to index, then stores it as the current one.
        setMusicPlayPauseState(queueIndex);
        this.queueIndex = queueIndex;
    }

    @Override
    public void onMusicPlayState(int state) {
        // Records the raw state before it is interpreted.
        mPlayerState = state;
        // State 1000 from the service closes the screen through whichever control activity
        // hosts the fragment. Any other state sets `isPlay` only when it equals 1.
        if (state == 1000) {
            FragmentActivity host = getActivity();
            if (host instanceof Ui4_DeviceControlActivity)
                ((Ui4_DeviceControlActivity) host).goBack();
            else if (host instanceof Ui4_OTPControlActivity)
                ((Ui4_OTPControlActivity) host).goBack();
        } else
            isPlay = (state == 1);
    }

    /**
     * Both the pager hint and show/hide changes route through HandleFragmentVisible.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        HandleFragmentVisible(isVisibleToUser);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        HandleFragmentVisible(!hidden);
    }

    /**
     * Hiding while playing calls pauseOrPlayer, stops the rotation and sets isPause; showing again
     * while isPause is set calls pauseOrPlayer again and restarts the rotation.
     */
    protected void HandleFragmentVisible(boolean visible) {
        // Keeps the user-visible hint in step when the change comes from onHiddenChanged.
        super.setUserVisibleHint(visible);
        if (!visible && isPlay) {
            //隐藏掉视图时需要暂停掉动画
            if (bulbMusicBinder != null) {
                bulbMusicBinder.pauseOrPlayer(getActivity(), queue, queueIndex);
            }
            if (queue != null && queue.size() > 0) {
                musicname.setText(queue.get(queueIndex).getTitle());
                //设置歌曲时间
                int min = (int) (queue.get(queueIndex).getDuration() % (1000 * 60 * 60) / (1000 * 60));
                int sec = (int) (queue.get(queueIndex).getDuration() % (1000 * 60) / 1000);
                String time = unitFormat(min) + ":" + unitFormat(sec);
                musicLong.setText(time);
                musicTitle.setText(queue.get(queueIndex).getTitle());
            }
            // isPlay is cleared at once instead of waiting for the service callback, so visualizer
            // commands stop straight away.
            isPause = true;
            isPlay = false;
            if (state == STATE_PLAYING) {
                mAnimation.pause();
                state = STATE_PAUSE;
            }
        } else if (visible && isPause) {
            if (bulbMusicBinder != null) {
                bulbMusicBinder.pauseOrPlayer(getActivity(), queue, queueIndex);
            }
            if (queue != null && queue.size() > 0) {
                musicname.setText(queue.get(queueIndex).getTitle());
                //设置歌曲时间
                int min = (int) (queue.get(queueIndex).getDuration() % (1000 * 60 * 60) / (1000 * 60));
                int sec = (int) (queue.get(queueIndex).getDuration() % (1000 * 60) / 1000);
                String time = unitFormat(min) + ":" + unitFormat(sec);
                musicLong.setText(time);
                musicTitle.setText(queue.get(queueIndex).getTitle());
            }
            isPause = false;
            isPlay = true;
            playpause.setSelected(isPlay);
            if (state == STATE_PAUSE) {
                mAnimation.start();
                state = STATE_PLAYING;
            }

            SyncPowerOnToFrags(true);//这是2个tab的播放状态的处理，属于公共处理
        }

    }

    /**
     * The last two tap times, used to detect a double tap.
     */
    long[] mHits = new long[2];

    /**
     * Shifts the old time out and appends the new one; taps at 1000 and 1300 ms trigger, since
     * 1000 ≥ 1300 − 500. The parameter hides the field: true toggles the decibel display, false
     * opens the host's scan popup. Reset to zeros afterward so a third tap does not trigger again.
     */
    private void doMultiClickTask(boolean ShowDecibels) {
        System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
        mHits[mHits.length - 1] = SystemClock.uptimeMillis();
        if (mHits[0] >= (SystemClock.uptimeMillis() - 500)) {
            //显示频率与分贝值
            if (ShowDecibels) {
                this.ShowDecibels = !this.ShowDecibels;
                ToastUtil.showToast(activity, this.ShowDecibels ? "采集音乐振幅频率" : "关闭音乐振幅频率");
            } else {
                if (activity instanceof Ui4_DeviceControlActivity)
                    ((Ui4_DeviceControlActivity) activity).showMusicScanPopup();
                else if (activity instanceof Ui4_OTPControlActivity)
                    ((Ui4_OTPControlActivity) activity).showMusicScanPopup();
            }
            //重置连续点击记录
            mHits = null;
            mHits = new long[2];
        }
    }

    @Override
    public void onClick(View v) {
        // A double tap on the album art toggles the decibel display, and a double tap on the
        // refresh button opens the scan popup.
        switch (v.getId()) {
            case R.id.musicname:
                PlaylistManagement();//歌单管理
                break;
            case R.id.playpause:
                PlayOrPause(playpause);//播放暂停
                SyncPowerOnToFrags(true);
                break;
            case R.id.music_bg:
                doMultiClickTask(true);
                break;
            case R.id.refresh_music:
                doMultiClickTask(false);
                break;
            case R.id.next:
                PlayNextMusic();//下一首
                break;
            case R.id.previous:
                PlayPreMusic();//上一首
                break;
        }
    }

    //同步音乐播放状态到2个Fragment
    private void SyncPowerOnToFrags(boolean isChecked) {
        // Forwards the play state to the host so both tabs agree; the user-driven play paths call
        // it with true.
        if (activity instanceof Ui4_DeviceControlActivity)
            ((Ui4_DeviceControlActivity) activity).SyncPowerOnToFrags(isChecked);
        if (activity instanceof Ui4_OTPControlActivity)//这是2个tab的播放状态的处理，属于公共处理
            ((Ui4_OTPControlActivity) activity).SyncPowerOnToFrags(isChecked);
    }

    //歌单管理
    public void PlaylistManagement() {
        // Reads the songs on the UI thread once storage access is granted, then opens the
        // multi-choice dialog.
        RxPermissionsUtil.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new RxPermissionsUtil.OnRequestPermissionListener() {
            @Override
            public void onPermissionsAgree(Permission permission) {
                if (permission.name.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    LocalMusic localMusic = new LocalMusic(getActivity());
                    localTracks = localMusic.getLocalSongs();
                    showMusicList();
                }
            }

            @Override
            public void onShouldShowRequestPermissionRationale() {
                FragmentActivity activity = getActivity();
                if (activity instanceof Ui4_DeviceControlActivity) {
                    ((Ui4_DeviceControlActivity) activity).goBack();
                } else if (activity instanceof Ui4_OTPControlActivity) {
                    ((Ui4_OTPControlActivity) activity).goBack();
                }
            }

            @Override
            public void onPermissionsFailCloseAsk() {
                showTip();
            }
        });

    }

    //播放音乐
    public void Play(View view) {
        // Marks the next prepared callback to move the highlight.
        AutoMove = true;
        if (bulbMusicBinder != null) {
            // isPlay read below is whatever the latest onMusicPlayState set at this point.
            bulbMusicBinder.playMusicByPos(getActivity(), queue, queueIndex);
        }
        if (queue != null && queue.size() > 0) {
            musicname.setText(queue.get(queueIndex).getTitle());
            //说明view改变了状态
            view.setSelected(isPlay);
            if (isPlay) {
                // STOP starts the rotation from 0°, while PAUSE resumes it from the angle where it
                // stopped.
                if (state == STATE_STOP) {
                    mAnimation.start();//音乐播放，专辑图片旋转。
                    state = STATE_PLAYING;
                } else if (state == STATE_PAUSE) {
                    mAnimation.resume();
                    state = STATE_PLAYING;
                }
                if (timer == null) {
                    setTimer();
                }
            } else {
                // The refresh timer runs only while playing.
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                state = STATE_PAUSE;
                mAnimation.pause();
            }
        }
    }

    //播放暂停
    public void PlayOrPause(View view) {
        // Same flow as Play, except the service call is pauseOrPlayer on the current index instead
        // of playMusicByPos.
        AutoMove = true;
        if (bulbMusicBinder != null) {
            bulbMusicBinder.pauseOrPlayer(getActivity(), queue, queueIndex);
        }
        if (queue != null && queue.size() > 0) {
            musicname.setText(queue.get(queueIndex).getTitle());
            //说明view改变了状态
            view.setSelected(isPlay);
            if (isPlay) {
                if (state == STATE_STOP) {
                    mAnimation.start();//音乐播放，专辑图片旋转。
                    state = STATE_PLAYING;
                } else if (state == STATE_PAUSE) {
                    mAnimation.resume();
                    state = STATE_PLAYING;
                }
                if (timer == null) {
                    setTimer();
                }
            } else {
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
     * Set by every user play action and read by onMusicPrepared to decide whether to move the list
     * highlight.
     */
    private boolean AutoMove = false;

    //播放上一首
    public void PlayPreMusic() {
        // Clears the old row before moving; wraps from the first track to the last, so index 0
        // with 5 songs becomes 4. mDatas must line up with the queue for these index writes.
        AutoMove = true;
        if (queue != null && queue.size() > 0) {

            mDatas.get(queueIndex).Selected = false;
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
            // A stopped or paused rotation is started again from 0° here, not resumed.
            if (state == STATE_STOP || state == STATE_PAUSE) {
                mAnimation.start();//音乐播放，专辑图片旋转。
                state = STATE_PLAYING;
            }
            setMusicPlayPauseState(queueIndex);

            mDatas.get(queueIndex).Selected = true;

            MoveToPosition(queueIndex, false);
            mAdapter.notifyDataSetChanged();
        }
    }

    //播放下一首
    public void PlayNextMusic() {
        // Wraps past the last track to the first, so index 4 with 5 songs becomes 0.
        AutoMove = true;
        if (queue != null && queue.size() > 0) {

            mDatas.get(queueIndex).Selected = false;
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
            if (state == STATE_STOP || state == STATE_PAUSE) {
                mAnimation.start();//音乐播放，专辑图片旋转。
                state = STATE_PLAYING;
            }
            setMusicPlayPauseState(queueIndex);

            mDatas.get(queueIndex).Selected = true;

            MoveToPosition(queueIndex, false);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Scrolls only when the index lies outside the visible rows. The last visible row counts as
     * off screen, so with rows 0 to 6 visible, lastItem is 5 and index 6 scrolls. Inside that
     * range, a smooth scroll moves the row to the top, while a plain scroll does nothing.
     */
    public void MoveToPosition(int index, boolean smoothScroll) {
        int firstItem = mLayoutManager.findFirstVisibleItemPosition();
        int lastItem = mLayoutManager.findLastVisibleItemPosition() - 1;
        if (index < firstItem) {
            mRecyclerView.scrollToPosition(index);
        } else if (index > lastItem) {
            mRecyclerView.scrollToPosition(index);
        } else {
            if (smoothScroll) {
                int top = mRecyclerView.getChildAt(index - firstItem).getTop();
                mRecyclerView.scrollBy(0, top);
            }
        }
    }

    //根据索引更新歌曲信息显示
    private void setMusicPlayPauseState(int queueIndex) {
        // A negative index is treated as 0 for the title.
        if (queueIndex < 0)
            queueIndex = 0;
        if (queue != null && queue.size() > 0) {
            musicname.setText(queue.get(queueIndex).getTitle());
            //设置歌曲时间
            int min = (int) (queue.get(this.queueIndex).getDuration() % (1000 * 60 * 60) / (1000 * 60));
            int sec = (int) (queue.get(this.queueIndex).getDuration() % (1000 * 60) / 1000);
            String time = unitFormat(min) + ":" + unitFormat(sec);
            musicLong.setText(time);
            musicTitle.setText(queue.get(this.queueIndex).getTitle());
        }
        // Shows the controls if they are still hidden.
        if (playpause.getVisibility() == View.GONE) {
            playpause.setVisibility(View.VISIBLE);
            mSeekBar.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Pads 0 to 9 to two digits, for example 7 gives "07" and 12 gives "12"; negative numbers are
     * not padded.
     */
    public static String unitFormat(int i) {
        String retStr = null;
        if (i >= 0 && i < 10)
            retStr = "0" + Integer.toString(i);
        else
            retStr = "" + i;
        return retStr;
    }


    //音乐列表
    public void showMusicList() {
        // Each local track gets a checkbox, pre-checked when its music_id matches any track
        // already queued.
        final String[] items = new String[localTracks.size()];
        //初始化值
        final boolean initChoiceSets[] = new boolean[localTracks.size()];
        for (int i = 0; i < localTracks.size(); i++) {
            items[i] = localTracks.get(i).getTitle();
            initChoiceSets[i] = false;
            if (queue != null && queue.size() > 0) {
                for (LocalTrack img : queue) {
                    if (img.getMusic_id() == localTracks.get(i).getMusic_id()) {
                        initChoiceSets[i] = true;
                    }
                }
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.select_music));
        builder.setNegativeButton(getActivity().getString(R.string.cancel), null);
        // The dialog writes checkbox changes into initChoiceSets itself, which the OK handler then
        // reads.
        builder.setMultiChoiceItems(items, initChoiceSets,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i, boolean b) {

                    }
                });
        builder.setPositiveButton(getActivity().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // OK rebuilds the queue in library order, resets to the first track, saves
                        // the list through DBManager, and gives it to the service, which starts
                        // playing it.
                        queue.clear();
                        for (int i = 0; i < initChoiceSets.length; i++) {
                            if (initChoiceSets[i]) {
                                queue.add(localTracks.get(i));
                            }
                        }
                        queueIndex = 0;
                        dbManager.updateMusicList(queue);
                        if (bulbMusicBinder != null) {
                            bulbMusicBinder.initMusics(queue);
                            if (timer == null) {
                                setTimer();
                            }
                            bulbMusicBinder.play(getActivity(), queueIndex);
                            playpause.setSelected(isPlay);
                            mAnimation.start();//音乐播放，专辑图片旋转。
                        }
                        setMusicPlayPauseState(queueIndex);
                        RefreshPlayList();
                        // An empty selection stops the service and shows the select-music prompt
                        // in both labels.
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
        builder.show();
        builder.create();
    }

    /**
     * BulbColorUtil derives r, g and b from the fft value; the JSON path scales each from 0 to 255
     * up to 0 to 5000, for example 128 × 5000 / 255 = 2509.
     */
    public void colorfulGradualChange(final int fft) {
        BulbColorUtil.colorfulGradualChangeByVisualizer(fft);
        if (isPlay)//音乐播放的时候，才允许后面指令的发送
        {
            if (device instanceof OTPLight)//恒星灯控制
                handleOtpMusicCommand();
            else {
                String command = "{\"cmd\":6,\"r\":" + BulbColorUtil.r * 5000 / 255
                        + ",\"g\":" + BulbColorUtil.g * 5000 / 255
                        + ",\"b\":" + BulbColorUtil.b * 5000 / 255
                        + ",\"w\":0,\"m\":0,\"smooth\":0}\r\n";
                device.sendCommand(command, 3);
            }
        }
    }

    //音乐灯控制
    private void handleOtpMusicCommand() {
        // Sends the BulbColorUtil channels unscaled, as two hex digits each, in the same frame
        // layout as handleMusicCommand.
        OTPLight light = (OTPLight) device;
        if (light == null)
            return;

        String sc = Conversion.intToHexStr(light.getGroupID(), 2);
        String sr = Conversion.intToHexStr(BulbColorUtil.r, 2);
        String sg = Conversion.intToHexStr(BulbColorUtil.g, 2);
        String sb = Conversion.intToHexStr(BulbColorUtil.b, 2);
        light.doAction(activity, "80" + sr + sg + sb + "00" + sc + "0000", true);
        LogUtil.e(LogUtil.OTP, "操作: 音乐播放---> Red= " + BulbColorUtil.r + " Green= " + BulbColorUtil.g + " Blue= " + BulbColorUtil.b);

    }

    /**
     * Moves one channel at a time by the given speed, clamping at 0 or 255 and handing off. With
     * r_plus 1, r 250 and speed 10, r becomes 255, r_plus becomes 0 and g_plus becomes −1. The
     * phases run red up, green down, blue up, red down, green up, blue down; red's direction is
     * checked first.
     */
    private void rgb(int speed) {
        if (r_plus != 0)
            if (r_plus == 1) {
                int nr = r + speed;
                if (nr > 255) {
                    r = 255;
                    r_plus = 0;
                    g_plus = -1;
                } else
                    r = nr;
            } else {
                int nr = r - speed;
                if (nr < 0) {
                    r = 0;
                    r_plus = 0;
                    g_plus = 1;
                } else
                    r = nr;
            }
        else if (g_plus != 0)
            if (g_plus == 1) {
                int ng = g + speed;
                if (ng > 255) {
                    g = 255;
                    g_plus = 0;
                    b_plus = -1;
                } else
                    g = ng;
            } else {
                int ng = g - speed;
                if (ng < 0) {
                    g = 0;
                    g_plus = 0;
                    b_plus = 1;
                } else
                    g = ng;
            }
        else if (b_plus != 0)
            if (b_plus == 1) {
                int nb = b + speed;
                if (nb > 255) {
                    b = 255;
                    b_plus = 0;
                    r_plus = -1;
                } else
                    b = nb;
            } else {
                int nb = b - speed;
                if (nb < 0) {
                    b = 0;
                    b_plus = 0;
                    r_plus = 1;
                } else
                    b = nb;
            }
    }


    /*滑动seekBar时会执行此方法*/
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Ignores progress set by updateUI, so the timer does not seek the player back.
        if (fromUser) {//判断是否来自用户
            bulbMediaPlayer.seekTo(progress);//将播放进度设置为搜索条的当前进度
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }


    /**
     * The dialog cannot be cancelled; confirming finishes the host activity.
     */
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
     * 设置界面更新
     */
    private void setTimer() {
        //界面更新器
        timer = new Timer();
        //schedule(TimerTask task,long delay,long period)
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread, starting at once and repeating every 50 ms; it stops
                // posting once the fragment is detached.
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(updateUI);//界面跟新
            }
        }, 0, 50);//过0毫秒后执行定时器，并每50毫秒执行定时器任务。如果时间过长会卡顿
    }

    /**
     * 线程更新Ui
     */
    Runnable updateUI = new Runnable() {
        @Override
        @SuppressLint("NewApi")
        public void run() {
            // Converts the player position in milliseconds to mm:ss, for example 125000 gives
            // 02:05, and feeds the same millisecond count to the seek bar.
            int min = bulbMediaPlayer.getCurrentPosition() % (1000 * 60 * 60) / (1000 * 60);
            int sec = bulbMediaPlayer.getCurrentPosition() % (1000 * 60) / 1000;
            String time = unitFormat(min) + ":" + unitFormat(sec);
            timeCur.setText(time);
            mSeekBar.setProgress(bulbMediaPlayer.getCurrentPosition());
        }
    };

    @Override
    public void onDestroy() {
        // Unbinds and stops the service, stops the rotation and the timer, drops the binder, and
        // clears isPlay so no further color commands are sent.
        super.onDestroy();

        //解除绑定
        if (bulbMusicConnection != null) {
            // The connection field is set when the fragment is created, so unbinding is always
            // attempted.
            getActivity().unbindService(bulbMusicConnection);
        }
        //关闭音乐服务
        getActivity().stopService(new Intent(getActivity(), BulbMusicService_Old.class));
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
}
