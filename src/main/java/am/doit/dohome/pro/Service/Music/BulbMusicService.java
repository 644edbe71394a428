/*
 * Plays a list of local audio tracks in a bound Android service and analyses the playing audio
 * with a Visualizer, reporting the peak FFT magnitude and its frequency to one registered
 * callback. A client binds and gets a BulbMusicBinder. It hands the binder a track list through
 * initMusics or the play helpers, and starting playback first asks for RECORD_AUDIO and then calls
 * playSafely. playSafely loads the track into BulbMediaPlayer, prepares it asynchronously and
 * attaches a fresh Visualizer to the player's audio session. BulbMediaPlayer reports back through
 * onPrepared, onCompletion and onError, and on completion the next track starts, wrapping to the
 * first. The list, current index, Visualizer and callback are service fields shared by the binder
 * and these listener methods.
 */
package am.doit.dohome.pro.Service.Music;

import am.doit.dohome.pro.Component.BulbMediaPlayer;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.LocalTrack;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.PermissionHelper;
import am.doit.dohome.pro.Utilities.RxPermissionsUtil;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.tbruyelle.rxpermissions2.Permission;

import java.io.File;
import java.util.List;

public class BulbMusicService extends Service implements BulbMediaPlayer.MediaPlayerListener {
    private static final String TAG = "BulbMusicService_Old";

    /**
     * Created in onCreate with this service as its listener, so its prepared, completion and error
     * events arrive in the methods below.
     */
    private BulbMediaPlayer bulbMediaPlayer;
    private OnMusicVisualizerCallBack visualizerCallBack;
    /**
     * Replaced on every bind; onCompletion uses it to start the next track, so completion handling
     * relies on at least one prior bind.
     */
    private BulbMusicBinder bulbMusicBinder;
    /**
     * Holds the caller's list by reference, not a copy; null means no list is loaded, and several
     * paths reset it to null so the next pauseOrPlayer reloads.
     */
    private List<LocalTrack> mMusicList;
    /**
     * Index into mMusicList; playSafely sets it only after the path checks pass, and onCompletion
     * advances it.
     */
    private int currentPos = 0;
    private Visualizer visualizer;
    private double brightness = 1.0;
    private int currentVolume;                   // 音量
    private int currentFrequency;                // 频率

    @Override
    public void onCreate() {
        super.onCreate();
        bulbMediaPlayer = new BulbMediaPlayer();
        bulbMediaPlayer.setMediaPlayerListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind creates a new binder, but all binders act on the same service fields.
        bulbMusicBinder = new BulbMusicBinder();
        return bulbMusicBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        if (visualizerCallBack != null) visualizerCallBack.onMusicPrepared(bulbMediaPlayer);
    }

    @Override
    public void onCompletion() {
        // With a null or empty list a finished track is not followed by another.
        if (mMusicList != null && mMusicList.size() > 0) {
            currentPos++;
            // Wraps past the end, e.g. size 3 and currentPos 2 becomes 3, then resets to 0.
            if (currentPos > mMusicList.size() - 1) currentPos = 0;
            // Listeners learn the new index before the next track starts loading.
            if (visualizerCallBack != null) visualizerCallBack.onMusicCompletion(currentPos);
            bulbMusicBinder.playSafely(currentPos);
        }
    }

    @Override
    public void onError() {
        // 99 is the same value playSafely returns when a track cannot be played.
        if (visualizerCallBack != null)
            visualizerCallBack.onMusicPlayState(99);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The Visualizer holds native capture resources, so it is released before the reference is
        // dropped.
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }
        // Clearing the callback stops any late events from reaching a listener after the service
        // is gone.
        visualizerCallBack = null;
        bulbMediaPlayer.stop();
    }

    public interface OnMusicVisualizerCallBack {
        void onMusicVisualizerCallBack(int volume, int frequency, int brightness);

        void onMusicPrepared(BulbMediaPlayer mediaPlayer);

        void onMusicCompletion(int curPos);

        void onMusicPlayState(int state);
    }

    public class BulbMusicBinder extends Binder {
        /**
         * Stores the reference only; playMusicByPos may later clear and refill this same object.
         */
        public void initMusics(List<LocalTrack> musics) {
            mMusicList = musics;
        }

        public void play(Fragment fragment, int pos) {
            // Android's Visualizer needs RECORD_AUDIO to capture output audio, so playback is
            // gated on this permission.
            String[] permissions = {
                    Manifest.permission.RECORD_AUDIO
            };
            RxPermissionsUtil.requestPermissions(fragment, permissions, new RxPermissionsUtil.OnRequestPermissionListener() {
                @Override
                public void onPermissionsAgree(Permission permission) {
                    // A second check after the grant; if audio is still not usable the user is
                    // sent to the manual-grant dialog instead of playing.
                    if (PermissionHelper.isAudioEnable()) {
                        int state = playSafely(pos);
                        if (visualizerCallBack != null)
                            visualizerCallBack.onMusicPlayState(state);
                    } else {
                        toAuthorizeManually(fragment.getActivity());
                    }
                }

                @Override
                public void onShouldShowRequestPermissionRationale() {
                    // On a denial with rationale and no player yet, the list is dropped so a later
                    // pauseOrPlayer loads it again rather than toggling.
                    if (bulbMediaPlayer.getMediaPlayer() == null) mMusicList = null;
                }

                @Override
                public void onPermissionsFailCloseAsk() {
                    toAuthorizeManually(fragment.getActivity());
                }
            });
        }

        /**
         * Same permission flow as the Fragment overload, with the activity used for both the
         * request and the dialog.
         */
        public void play(FragmentActivity activity, int pos) {
            RxPermissionsUtil.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, new RxPermissionsUtil.OnRequestPermissionListener() {
                @Override
                public void onPermissionsAgree(Permission permission) {
                    if (PermissionHelper.isAudioEnable()) {
                        int state = playSafely(pos);
                        if (visualizerCallBack != null)
                            visualizerCallBack.onMusicPlayState(state);
                    } else {
                        toAuthorizeManually(activity);
                    }
                }

                @Override
                public void onShouldShowRequestPermissionRationale() {
                    if (bulbMediaPlayer.getMediaPlayer() == null) mMusicList = null;
                }

                @Override
                public void onPermissionsFailCloseAsk() {
                    toAuthorizeManually(activity);
                }
            });
        }

        /**
         * Shows a non-dismissable dialog; confirm opens this app's system details page, and cancel
         * reports state 1000 to the callback.
         */
        private void toAuthorizeManually(FragmentActivity activity) {
            new XPopup.Builder(activity)
                    .dismissOnTouchOutside(false)
                    .asConfirm(
                            getString(R.string.miss_permission),
                            getString(R.string.record_auth_failed),
                            getString(R.string.cancel),
                            getString(R.string.confirm),
                            new OnConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    // ACTION_APPLICATION_DETAILS_SETTINGS expects a "package:" URI
                                    // naming the app.
                                    Uri uri = Uri.parse("package:" + activity.getPackageName());
                                    intent.setData(uri);
                                    activity.startActivity(intent);
                                }
                            }, new OnCancelListener() {
                                @Override
                                public void onCancel() {
                                    if (visualizerCallBack != null)
                                        visualizerCallBack.onMusicPlayState(1000);
                                }
                            }, false).show();
        }

        /**
         * The position is forwarded unchanged to the player.
         */
        public void SeekTo(int pos) {
            bulbMediaPlayer.seekTo(pos);
        }

        /**
         * Returns 1 once playback and capture are set up, 3 for a null or empty list, and 99 for a
         * missing file, a bad index or any exception.
         */
        private int playSafely(int pos) {
            try {
                if (mMusicList == null || mMusicList.size() == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.file_not_found), Toast.LENGTH_SHORT).show();
                    return 3;
                }
                String path = mMusicList.get(pos).getPath();
                // An empty or missing path returns before the player, the index or the Visualizer
                // are touched.
                if (TextUtils.isEmpty(path) || !new File(mMusicList.get(pos).getPath()).exists()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.file_not_found), Toast.LENGTH_SHORT).show();
                    return 99;
                }
                currentPos = pos;
                bulbMediaPlayer.setDataSource(path);
                // prepareAsync returns at once; onPrepared fires later through the listener set in
                // onCreate.
                bulbMediaPlayer.prepareAsync();

                // Only one Visualizer is kept; the previous one is released before a new one is
                // bound to the current session.
                if (visualizer != null) {
                    visualizer.release();
                    visualizer = null;
                }
                MediaPlayer player = bulbMediaPlayer.getMediaPlayer();
                // If no player exists, session 0 is used, which the Visualizer API treats as the
                // global output mix.
                visualizer = new Visualizer(player == null ? 0 : player.getAudioSessionId());                          //  使用MediaPlayer创建实例       audioSession = 0;
                // Index 1 of the range is the largest capture size, which gives the most FFT bins
                // (half the capture size).
                visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);                                 //  CaptureSize最端对应大传输量
                // Rate is a quarter of getMaxCaptureRate, in millihertz per the Visualizer API;
                // the two flags request FFT data and not waveform data.
                visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                    @Override
                    public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
                        // Sums squared samples, e.g. 1024 samples all equal to 10 give energy
                        // 102400, average 100 and a volume of 20.
                        long energy = 0L;
                        for (int i = 0; i < waveform.length; i++) {
                            energy += (long) Math.pow(waveform[i], 2);
                        }
                        // A silent buffer gives average 0, log10 gives negative infinity and the
                        // int cast yields Integer.MIN_VALUE; an empty buffer gives NaN, which
                        // casts to 0.
                        double average = (double) energy / waveform.length;
                        //  dB = 10× log10(振幅值平均)
                        double log = Math.log10(average) * 10;
                        currentVolume = (int) log;
                        LogUtil.e(LogUtil.Mic, "=== 音乐采集_Wav:  音量 = " + currentVolume + ", 采样率= " + samplingRate + ", Wave_Size= " + waveform.length);
                        LogUtil.e(LogUtil.Mic, "\n       ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
                    }

                    /**
                     * 频率在人耳能识别的频段，人的耳朵能够识别的声音频率范围是20~20000hz,人对2~4Khz的声音最为敏感。人们日常交流的声音信号频率主要在300~3400hz间。
                     * 相关概念：
                     *        幅值：声波的震幅。
                     *        音调：单位时间内振动的次数，也就是频率。
                     *        音色：波的形状不同。
                     * 音量和波长的关系：振动幅度增大时，音量也随之增大
                     * 音调和波长的关系：真动频率增高时，音调也随之增高
                     */
                    @Override
                    public void onFftDataCapture(Visualizer visualizer, byte[] fftData, int samplingRate) {
                        if (bulbMediaPlayer.isPlaying()) {                                                            //  该函数FFT为快速傅立叶算法，必须在音操播放时使用  ----------------------------------- 分析频谱控制 ---------------------------------
                            // Bytes are read as pairs, so there is one magnitude per two bytes.
                            float[] magnitudes = new float[fftData.length / 2];                                        // fftData的长度fftData.length
                            int maxIndex = 0;
                            for (int i = 0; i < magnitudes.length; i++) {
                                int j = 2 * i;
                                // Each pair is treated as real and imaginary parts, e.g. 3 and 4
                                // give 5; the strict comparison keeps the first bin on ties.
                                magnitudes[i] = (float) Math.hypot(fftData[j], fftData[j + 1]);
                                if (magnitudes[maxIndex] < magnitudes[i]) maxIndex = i;
                            }
                            // Bin-to-frequency mapping using the raw samplingRate value and byte
                            // count, e.g. maxIndex 10, samplingRate 44100000, 1024 bytes gives
                            // 430664. The product is computed in long so large indexes do not overflow.
                            currentFrequency = (int) ((long) maxIndex * samplingRate / fftData.length);
                            LogUtil.e(LogUtil.Mic, "=== 音乐采集_Ftt: 频率= " + currentFrequency + ", 振幅 = " + magnitudes[maxIndex] + ", 采样率= " + samplingRate + ", Ftt_Size= " + fftData.length + ", MaxIndex= " + maxIndex);
                            LogUtil.e(LogUtil.Mic, "\n       ------------------------------------------------------------------");
                            // Passes the peak magnitude truncated to int, the derived frequency,
                            // and maxIndex in the third parameter.
                            if (visualizerCallBack != null)
                                visualizerCallBack.onMusicVisualizerCallBack((int) magnitudes[maxIndex], currentFrequency, maxIndex);
                        }
                    }
                }, Visualizer.getMaxCaptureRate() / 4, false, true);
                // Capture starts only after the listener and rate are set.
                visualizer.setEnabled(true);
                return 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached only when the try block threw.
            return 99;
        }

        /**
         * With no player yet, the list is dropped so this call loads the given list and starts
         * pos; otherwise it only toggles play or pause and reports the state switchPlayState
         * returns.
         */
        public void pauseOrPlayer(FragmentActivity ctx, List<LocalTrack> list, int pos) {
            if (bulbMediaPlayer == null || bulbMediaPlayer.getMediaPlayer() == null) mMusicList = null;
            if (mMusicList == null) {
                initMusics(list);
                play(ctx, pos);
            } else {
                int state = bulbMediaPlayer.switchPlayState();
                if (visualizerCallBack != null) visualizerCallBack.onMusicPlayState(state);
            }
        }

        public void playMusicByPos(FragmentActivity ctx, List<LocalTrack> list, int pos) {
            // A null or empty list is ignored and leaves the current list and playback untouched.
            if (list == null || list.size() == 0) return;
            if (mMusicList == null) {
                initMusics(list);
            } else if (mMusicList != list) {
                // Refills the list object already held, which is the one the first caller passed,
                // so that caller sees its contents replaced.
                mMusicList.clear();
                mMusicList.addAll(list);
            }
            play(ctx, pos);
        }

        public void stop() {
            // Dropping the list means a later completion will not advance and pauseOrPlayer will
            // reload the given list instead of toggling.
            mMusicList = null;
            currentPos = 0;
            bulbMediaPlayer.stop();
            if (visualizerCallBack != null) visualizerCallBack.onMusicPlayState(2);
        }

        /**
         * Only one callback is held, so setting a new one replaces the previous; several listeners
         * need a fan-out implementation such as MusicCallBackDispatcher.
         */
        public void setOnMusicVisualizerCallBack(OnMusicVisualizerCallBack callBack) {
            visualizerCallBack = callBack;
        }
    }
}
