/*
 * A lazily created singleton that starts or binds BulbMusicService and forwards playback commands
 * to its binder, using the track list and queue index kept by MusicMediaManager. The bind flag
 * prevents a second bind, and the context that bound is kept so unbinding uses the same one. On
 * connection the visualizer callback is added to MusicCallBackDispatcher, and the dispatcher is
 * installed as the service's callback so it can pass data to every registered callback. Playback
 * commands do nothing until the binder arrives. Progress and play state are read from a
 * BulbMediaPlayer that each start or bind call replaces, or that setMediaPlayer sets.
 */
package am.doit.dohome.pro.Service.Music;

import am.doit.dohome.pro.Component.BulbMediaPlayer;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.ToastUtil;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.fragment.app.FragmentActivity;

public class MusicPlayerManager {

    private static MusicPlayerManager mMusicPlayerManager;
    private Context mContext;
    private Context mBoundContext;

    private boolean IsServiceConnected = false;
    private boolean bindServiceOk = false;

    private BulbMusicService.OnMusicVisualizerCallBack mMusicVisualizerCallBack;
    private BulbMusicService.BulbMusicBinder bulbMusicBinder = null;
    private BulbMediaPlayer bulbMediaPlayer;


    /**
     * The second null check inside the lock stops two threads from both creating an instance.
     */
    public static MusicPlayerManager getInstance() {
        if (mMusicPlayerManager == null) {
            synchronized (MusicPlayerManager.class) {
                if (mMusicPlayerManager == null) {
                    mMusicPlayerManager = new MusicPlayerManager();
                }
            }
        }
        return mMusicPlayerManager;
    }

    private MusicPlayerManager() {
    }


    /*
     * 启动并绑定音乐服务
     * 需要 调用startService(), bindService()
     * */
    public void StartAndBindService(Context context, BulbMusicService.OnMusicVisualizerCallBack onMusicVisualizerCallBack) {
        mContext = context;
        mMusicVisualizerCallBack = onMusicVisualizerCallBack;

        bulbMediaPlayer = new BulbMediaPlayer();

        // The callback and player are still replaced when already bound, but unlike BindService
        // the new callback is not added to the dispatcher here.
        if (bindServiceOk == true) {
            return;
        }

        Intent intent = new Intent(context, BulbMusicService.class);
        // Starting before binding keeps the service running after unbind until StopService is
        // called.
        context.startService(intent);
        // unbindService must be called on the same context that bound, so that context is kept for
        // the unbind calls.
        mBoundContext = context;
        bindServiceOk = context.bindService(intent, bulbMusicConnection, Context.BIND_AUTO_CREATE);

    }


    /*
     * 只绑定音乐服务
     * 不调用 startService()
     * */
    public void BindService(Context context, BulbMusicService.OnMusicVisualizerCallBack onMusicVisualizerCallBack) {
        mContext = context;
        mMusicVisualizerCallBack = onMusicVisualizerCallBack;

        bulbMediaPlayer = new BulbMediaPlayer();

        // The bound flag stops a second bind; a later call adds its callback to the dispatcher
        // directly once connected.
        if (bindServiceOk == true) {
            if (IsServiceConnected) {
                MusicCallBackDispatcher.getInstance().AddCallBack(onMusicVisualizerCallBack);
            }
            return;
        }

        mBoundContext = context;
        bindServiceOk = context.bindService(new Intent(context, BulbMusicService.class), bulbMusicConnection, Context.BIND_AUTO_CREATE);
        LogUtil.e(LogUtil.MusicState, "=== MusicPlayerMg: BindService-- bindServiceOk= " + bindServiceOk);
        if (Globals.DEBUG) {
            ToastUtil.showToast(context, "音乐绑定-->" + (bindServiceOk ? "成功" : "失败"));
        }
    }

    /**
     * 解绑音乐服务，并移除可视化回调
     */
    public void unBindService() {

        if (bindServiceOk) {

            // Removes only the callback from the most recent start or bind call.
            MusicCallBackDispatcher.getInstance().RemoveCallBack(mMusicVisualizerCallBack);

            mBoundContext.unbindService(bulbMusicConnection);

            bindServiceOk = false;
            if (Globals.DEBUG) ToastUtil.showToast(mContext, "音乐解绑-->成功");
        }

    }

    /*
     * 解绑并停止音乐服务
     * */
    public void StopService() {
        if (bindServiceOk) {
            mBoundContext.unbindService(bulbMusicConnection);
            bindServiceOk = false;
        }
        // Runs even when not bound. It uses mContext, so an earlier start or bind call is needed.
        mContext.stopService(new Intent(mContext, BulbMusicService.class));
    }


    private ServiceConnection bulbMusicConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // Read by BindService to decide whether a later caller's callback can be added
            // directly.
            IsServiceConnected = true;

            //当创建Service的时候就可以获取IBinder对象，通过这个对象可以调用service里面的方法
            bulbMusicBinder = (BulbMusicService.BulbMusicBinder) service;

            // 通过分发器把可视化数据转给所有已注册的回调
            MusicCallBackDispatcher.getInstance().AddCallBack(mMusicVisualizerCallBack);
            // The dispatcher is the service's single callback and passes data to all registered
            // callbacks.
            bulbMusicBinder.setOnMusicVisualizerCallBack(MusicCallBackDispatcher.getInstance());

            LogUtil.e(LogUtil.MusicState, "=== MusicPlayerMg: BindService-- onServiceConnected= " + bindServiceOk);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            IsServiceConnected = false;
        }
    };

    public void setMediaPlayer(BulbMediaPlayer mediaPlayer) {
        bulbMediaPlayer = mediaPlayer;
    }

    /**
     * Needs a player from an earlier start or bind call or from setMediaPlayer.
     */
    public int getCurProgrss() {
        return bulbMediaPlayer.getCurrentPosition();
    }

    public int getPlayState() {
        return bulbMediaPlayer.getPlayState();
    }

    public void SeekTo(int progrss) {
        if (bulbMusicBinder != null) {
            bulbMusicBinder.SeekTo(progrss);
        }
    }

    public void Play( FragmentActivity activity) {
        if (bulbMusicBinder != null) {
            // Plays the current index, then re-aligns the index with the saved path.
            bulbMusicBinder.playMusicByPos(activity, MusicMediaManager.getLocalTracks(), MusicMediaManager.getQueueIndex());
            MusicMediaManager.syncQueueIndex();
        }
    }

    public void playMusicByPos( FragmentActivity activity, int pos) {
        if (bulbMusicBinder != null) {
            bulbMusicBinder.playMusicByPos(activity, MusicMediaManager.getLocalTracks(), pos);
            // setQueueIndex also saves the chosen track's path so later syncs find it.
            MusicMediaManager.setQueueIndex(pos);
        }
    }

    public void PlayOrPause( FragmentActivity activity) {
        if (bulbMusicBinder != null) {
            bulbMusicBinder.pauseOrPlayer(activity, MusicMediaManager.getLocalTracks(), MusicMediaManager.getQueueIndex());
            MusicMediaManager.syncQueueIndex();
        }
    }

    public void PlayNextMusic() {

    }

    public void PlayPreMusic() {

    }


}
