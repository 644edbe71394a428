/*
 * Bound service that plays a list of local audio tracks through BulbMediaPlayer and analyses the
 * playing audio with a Visualizer, sending the loudest FFT bin's magnitude, frequency and index to
 * one client callback. Clients get a BulbMusicBinder from onBind, hand it the track list and call
 * a play variant. Each play variant first requests RECORD_AUDIO; once that is granted, playSafely
 * sets the data source, prepares asynchronously and attaches a fresh Visualizer to the player's
 * audio session. Player events return through MediaPlayerListener: completion advances currentPos
 * with wrap-around and plays the next track. State codes reach the client through
 * onMusicPlayState: 1 set up, 2 stopped, 3 empty list, 99 failure, 1000 settings declined, plus
 * whatever switchPlayState returns.
 */
package am.doit.dohome.pro.Service;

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

public class BulbMusicService_Old extends Service implements BulbMediaPlayer.MediaPlayerListener {
    private final static String TAG = BulbMusicService_Old.class.getSimpleName();
    private BulbMediaPlayer bulbMediaPlayer;
    /**
     * Null means no playlist is loaded; pauseOrPlayer and playMusicByPos take the caller's list
     * only in that case.
     */
    private List<LocalTrack> mMusicList;
    /**
     * Index in mMusicList of the track last set up; onCompletion advances it.
     */
    private int currentPos = 0;
    private Visualizer visualizer;
    /**
     * Created on each bind; onCompletion plays the next track through it.
     */
    private BulbMusicBinder bulbMusicBinder;
    private OnMusicVisualizerCallBack visualizerCallBack;/** 接口回调*/
    /**
     * Last waveform level in decibels, written by the waveform capture callback.
     */
    private int currentVolume;
    /**
     * Last dominant frequency in hertz, written by the FFT capture callback.
     */
    private int currentFrequency;
    private double brightness = 1.0;
    public BulbMusicService_Old() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The listener is set before any playback, so prepare, completion and error events reach
        // this service.
        bulbMediaPlayer = new BulbMediaPlayer();
        bulbMediaPlayer.setMediaPlayerListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        bulbMusicBinder = new BulbMusicBinder();
        return bulbMusicBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Fires when prepareAsync finishes and hands the prepared player to the client.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (visualizerCallBack != null) {
            visualizerCallBack.onMusicPrepared(bulbMediaPlayer);
        }
    }

    @Override
    public void onCompletion() {
        // Wraps to the first track: with 3 tracks, index 2 becomes 0. The client learns the new
        // index before the next track is set up.
        if (mMusicList != null && mMusicList.size() > 0) {
            currentPos++;
            if (currentPos > mMusicList.size() - 1) {
                currentPos = 0;
            }
            if (visualizerCallBack != null) {
                visualizerCallBack.onMusicCompletion(currentPos);
            }
            //自动播放下一首
            bulbMusicBinder.playSafely(currentPos);
        }
    }

    @Override
    public void onError() {
        if (visualizerCallBack != null) {
            // 99 is also the code playSafely returns on failure.
            visualizerCallBack.onMusicPlayState(99);
        }
    }

    /**
     * Returned to binding clients; its methods read and write the service's fields directly, so
     * the list and position are shared by every binder this service creates.
     */
    public class BulbMusicBinder extends Binder {
        /**
         * Keeps a reference to the caller's list rather than a copy.
         */
        public void initMusics(List<LocalTrack> musicList) {
            mMusicList = musicList;
        }

        /**
         * Dialog that tapping outside cannot dismiss; confirm opens this app's system details page
         * so the permission can be granted there, and cancel reports state 1000.
         */
        private void toAuthorizeManually(final FragmentActivity activity) {
            new XPopup.Builder(activity).dismissOnTouchOutside(false).asConfirm(getString(R.string.miss_permission), getString(R.string.record_auth_failed),
                    getString(R.string.cancel), getString(R.string.confirm), new OnConfirmListener() {
                        @Override
                        public void onConfirm() {
                            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                            intent.setData(Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivity(intent);
                        }
                    }, new OnCancelListener() {
                        @Override
                        public void onCancel() {
                            if (visualizerCallBack != null) {
                                visualizerCallBack.onMusicPlayState(1000);
                            }
                        }
                    }, false).show();
        }


        /**
         * 播放音乐
         *
         * @param fragment 传入当前Fragment,方便申请相关权限后用于设置页面跳转 本方法适用于Fragment播放
         * @param pos      指定音乐播放列表某首音乐
         */
        public void play(final Fragment fragment, final int pos) {
            // RECORD_AUDIO is requested because Visualizer capture requires it.
            RxPermissionsUtil.requestPermissions(fragment, new String[]{Manifest.permission.RECORD_AUDIO},
                    new RxPermissionsUtil.OnRequestPermissionListener() {
                        @Override
                        public void onPermissionsAgree(Permission permission) {
                            // A grant alone is not enough: PermissionHelper.isAudioEnable must
                            // also pass, or the user is sent to grant the permission by hand.
                            if (PermissionHelper.isAudioEnable()) {
                                int playState = playSafely(pos);
                                if (visualizerCallBack != null) {
                                    visualizerCallBack.onMusicPlayState(playState);
                                }
                            } else {
                                toAuthorizeManually(fragment.getActivity());
                            }
                        }

                        @Override
                        public void onShouldShowRequestPermissionRationale() {
                            // If nothing is loaded in the player, the list is dropped so that a
                            // later pauseOrPlayer takes a new list.
                            if (bulbMediaPlayer.getMediaPlayer() == null) {
                                mMusicList = null;
                            }
                        }

                        @Override
                        public void onPermissionsFailCloseAsk() {
                            toAuthorizeManually(fragment.getActivity());
                        }
                    });
        }

        /**
         * 播放音乐
         *
         * @param activity 传入当前Activity,方便申请相关权限后用于设置页面跳转 本方法适用于Activity播放
         * @param pos      指定音乐播放列表某首音乐
         */
        public void play(final FragmentActivity activity, final int pos) {
            // Same flow as the Fragment overload, with the activity also used for the settings
            // dialog.
            RxPermissionsUtil.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO},
                    new RxPermissionsUtil.OnRequestPermissionListener() {
                        @Override
                        public void onPermissionsAgree(Permission permission) {
                            if (PermissionHelper.isAudioEnable()) {
                                int playState = playSafely(pos);
                                if (visualizerCallBack != null) {
                                    visualizerCallBack.onMusicPlayState(playState);
                                }
                            } else {
                                toAuthorizeManually(activity);
                            }
                        }

                        @Override
                        public void onShouldShowRequestPermissionRationale() {
                            if (bulbMediaPlayer.getMediaPlayer() == null) {
                                mMusicList = null;
                            }
                        }

                        @Override
                        public void onPermissionsFailCloseAsk() {
                            toAuthorizeManually(activity);
                        }
                    });
        }

        /**
         * Returns 3 for a null or empty list, 1 once the track is handed to the player and capture
         * is enabled, and 99 if the file is missing or any step throws. An out-of-range pos throws
         * inside the try and so also yields 99.
         */
        private int playSafely(int pos) {
           try {

               if (mMusicList == null || mMusicList.size() == 0) {
                   Toast.makeText(getApplicationContext(), getString(R.string.file_not_found), Toast.LENGTH_SHORT).show();
                   return 3;
               }
               String mMusicPath = mMusicList.get(pos).getPath();
               // The path is checked on disk before setDataSource, so a deleted file gives a toast
               // and 99 rather than a player error.
               if (!TextUtils.isEmpty(mMusicPath) && new File(mMusicList.get(pos).getPath()).exists()) {
                   // Updated only for a playable track, so a failure keeps the previous position
                   // for onCompletion.
                   currentPos = pos;
                   bulbMediaPlayer.setDataSource(mMusicPath);
                   bulbMediaPlayer.prepareAsync();
                   // The previous Visualizer is released before a new one is attached, giving each
                   // track its own instance.
                   if (visualizer != null) {
                       visualizer.release();
                       visualizer = null;
                   }
                   MediaPlayer mediaPlayerTmp = bulbMediaPlayer.getMediaPlayer();
                   // Falls back to session 0 when the player holds no MediaPlayer.
                   visualizer = new Visualizer(mediaPlayerTmp == null ? 0 : mediaPlayerTmp.getAudioSessionId());/** 信号声音频率采集 */
                   visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);/** 最大采集大小 */
                   visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                       @Override
                       public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
                           // Sums the squared signed samples and takes 10·log10 of their mean:
                           // four samples of 10 give v = 400, mean 100, volume 20.
                           long v = 0;
                           // 波形能量累加,换算为分贝音量
                           for (int i = 0; i < waveform.length; i++) {
                               v += Math.pow(waveform[i], 2);
                           }
                           // An all-zero waveform gives log10(0), which is negative infinity, and
                           // the int cast turns that into Integer.MIN_VALUE.
                           double volume = 10 * Math.log10(v / (double) waveform.length);
                           currentVolume = (int) volume;
                           LogUtil.e(LogUtil.Mic, "=== 音乐采集_Wav: " + " 音量 = " + currentVolume + ", 采样率= " + samplingRate + ", Wave_Size= " + waveform.length);
                           LogUtil.e(LogUtil.Mic, "\n       ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
                       }

                       @Override
                       public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
                           // Analysis runs only while playing, so no results are sent while paused
                           // or still preparing.
                           if (bulbMediaPlayer.isPlaying()) {
                               // Bytes are read as pairs, so n bytes give n/2 magnitudes; a pair
                               // (3, 4) gives hypot 5. The strict comparison keeps the first index
                               // on ties.
                               float[] mFFTBytes = new float[fft.length / 2];
                               int volumeMax = 0;
                               for (int i = 0; i < mFFTBytes.length; i++) {
                                   mFFTBytes[i] = (float) (Math.hypot(fft[2 * i], fft[2 * i + 1]));
                                   if (mFFTBytes[volumeMax] < mFFTBytes[i]) {
                                       volumeMax = i;
                                   }
                               }
                               // This maps a bin index to hertz. samplingRate comes from the
                               // Visualizer in millihertz, so the result is divided by 1000. For
                               // example, bin 10 with 1024 bytes at 44100000 gives 430.
                               currentFrequency = (int) ((long) volumeMax * samplingRate / fft.length / 1000);
                               LogUtil.e(LogUtil.Mic, "=== 音乐采集_Ftt: " + "频率= " + currentFrequency + ", 振幅 = " + mFFTBytes[volumeMax] + ", 采样率= " + samplingRate + ", Ftt_Size= " + fft.length + ", MaxIndex= " + volumeMax);
                               LogUtil.e(LogUtil.Mic, "\n       ------------------------------------------------------------------");
                               if (visualizerCallBack != null) {
                                   // The magnitude is truncated to int and sent together with the
                                   // hertz value and the bin index.
                                   visualizerCallBack.onMusicVisualizerCallBack_New((int) mFFTBytes[volumeMax], currentFrequency, volumeMax);
                               }
                           }
                       }


                   }, Visualizer.getMaxCaptureRate() / 4, false, true);
                   // Capture starts only after the listener and rate are configured.
                   visualizer.setEnabled(true);
                   return 1;
               } else {
                   Toast.makeText(getApplicationContext(), getString(R.string.file_not_found), Toast.LENGTH_SHORT).show();
                   return 99;
               }
           }catch (Exception e){
               e.printStackTrace();
               return 99;
           }
        }

        /**
         * Toggles play and pause when a list is loaded; otherwise it loads the given list and
         * starts pos. A player without a MediaPlayer counts as nothing loaded, which forces a
         * fresh start.
         */
        public void pauseOrPlayer(final FragmentActivity activity, final List<LocalTrack> music, final int pos) {
            if (bulbMediaPlayer == null || bulbMediaPlayer.getMediaPlayer() == null) {
                mMusicList = null;
            }
            if (mMusicList == null) {
                initMusics(music);
                play(activity, pos);
            } else {
                // The state code from BulbMediaPlayer is passed through unchanged.
                int playState = bulbMediaPlayer.switchPlayState();
                if (visualizerCallBack != null) {
                    visualizerCallBack.onMusicPlayState(playState);
                }
            }
        }

        /**
         * An empty list is ignored. A list that is already loaded is kept, so pos indexes the
         * loaded list rather than music until stop clears it.
         */
        public void playMusicByPos(final FragmentActivity activity, final List<LocalTrack> music, final int pos) {
            if (music.size() == 0) return;
            if (mMusicList == null) {
                initMusics(music);
            }
            play(activity, pos);
        }

        /**
         * Drops the reference to the list, leaving the caller's list passed to initMusics intact, and
         * reports state 2.
         */
        public void stop() {
            if (mMusicList != null) {
                mMusicList = null;
            }
            // The next play or completion counts from the first track.
            currentPos = 0;
            bulbMediaPlayer.stop();
            if (visualizerCallBack != null) {
                visualizerCallBack.onMusicPlayState(2);
            }
        }

        /**
         * One callback at a time; each call replaces it and onDestroy clears it.
         */
        public void setOnMusicVisualizerCallBack(OnMusicVisualizerCallBack back) {
            visualizerCallBack = back;
        }


    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The Visualizer is released and the callback dropped before the player stops, so no
        // capture results reach a client after destruction.
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }
        visualizerCallBack = null;
        bulbMediaPlayer.stop();
    }

    /**
     * The _New variant gets magnitude, hertz and bin index; onMusicPlayState gets the state codes
     * set by the binder and by player events.
     */
    public interface OnMusicVisualizerCallBack {
        void onMusicVisualizerCallBack(int dbs, double frequency);

        void onMusicVisualizerCallBack_New(int dbs, int frequency, int fttIndex);

        void onMusicPlayState(int state);

        void onMusicCompletion(int currentPos);

        void onMusicPrepared(BulbMediaPlayer mediaPlayer);
    }
}
