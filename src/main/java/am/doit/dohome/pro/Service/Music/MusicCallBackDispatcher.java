/*
 * Fans the service's music callbacks out to any number of listeners. It implements the same
 * interface, so one instance can serve as the service's single callback and forward each event, in
 * registration order, to every non-null listener. It is a lazily created process-wide singleton.
 * Listeners are added and removed by identity under the instance lock, while the four forwarding
 * methods read the list without it.
 */
package am.doit.dohome.pro.Service.Music;

import am.doit.dohome.pro.Component.BulbMediaPlayer;

import java.util.ArrayList;

public class MusicCallBackDispatcher implements BulbMusicService.OnMusicVisualizerCallBack {
    private static MusicCallBackDispatcher mMusicCallBackDispatcher;

    public static MusicCallBackDispatcher getInstance(){
        // The lock is taken only while the instance is still null, and the inner check stops two
        // racing callers from creating two instances.
        if(mMusicCallBackDispatcher == null){
            synchronized (MusicCallBackDispatcher.class) {
                if(mMusicCallBackDispatcher == null){
                    mMusicCallBackDispatcher = new MusicCallBackDispatcher();
                }
            }
        }
        return mMusicCallBackDispatcher;
    }
    private MusicCallBackDispatcher(){

    }

    private ArrayList<BulbMusicService.OnMusicVisualizerCallBack> mCallBacks;

    {
        // An instance initializer runs before the constructor body, so the list exists before any
        // method can use it.
        mCallBacks = new ArrayList<>();
    }

    /**
     * A listener already present by identity is not added again; a null argument passes the check
     * and is stored, and forwarding then skips it.
     */
    public void AddCallBack(BulbMusicService.OnMusicVisualizerCallBack callBack){
        synchronized (this) {
            boolean isAdd = true;
            int size = mCallBacks.size();
            BulbMusicService.OnMusicVisualizerCallBack isCallBack = null;
            if (0 != size) {
                for (int index = 0; index < size; index++) {
                    isCallBack = mCallBacks.get(index);
                    if ((null != isCallBack) && (isCallBack == callBack)) {
                        isAdd = false;
                    }
                }
                if (isAdd) {
                    mCallBacks.add(callBack);
                }
            } else {
                mCallBacks.add(callBack);
            }
        }
    }
    /**
     * A null argument returns false; otherwise only the first identical entry is removed, and the
     * result says whether one was found.
     */
    public boolean RemoveCallBack(BulbMusicService.OnMusicVisualizerCallBack callBack){
        synchronized (this) {
            if (null == callBack) {
                return false;
            }
            boolean isRemove = false;
            int size = mCallBacks.size();
            BulbMusicService.OnMusicVisualizerCallBack isCallBack = null;
            for (int index = 0; index < size; index++) {
                isCallBack = mCallBacks.get(index);
                if ((null != isCallBack) && (isCallBack == callBack)) {
                    isRemove = true;
                    mCallBacks.remove(index);
                    break;
                }
            }
            return isRemove;
        }
    }
    /**
     * Empties the list without taking the instance lock.
     */
    public void CleanCallBacks(){
        mCallBacks.clear();
    }
    @Override
    public void onMusicVisualizerCallBack(int volume, int frequency, int brightness) {
        BulbMusicService.OnMusicVisualizerCallBack callBack = null;
        // The size is read once before the loop, and each forwarding method walks the list by
        // index in registration order.
        int size = mCallBacks.size();
        for (int index = 0; index < size; index++) {
            callBack = mCallBacks.get(index);
            if (null != callBack) {
                callBack.onMusicVisualizerCallBack(volume, frequency, brightness);
            }
        }
    }

    @Override
    public void onMusicPrepared(BulbMediaPlayer mediaPlayer) {
        BulbMusicService.OnMusicVisualizerCallBack callBack = null;
        int size = mCallBacks.size();
        for (int index = 0; index < size; index++) {
            callBack = mCallBacks.get(index);
            if (null != callBack) {
               callBack.onMusicPrepared(mediaPlayer);
            }
        }
    }

    @Override
    public void onMusicCompletion(int curPos) {
        BulbMusicService.OnMusicVisualizerCallBack callBack = null;
        int size = mCallBacks.size();
        for (int index = 0; index < size; index++) {
            callBack = mCallBacks.get(index);
            if (null != callBack) {
                callBack.onMusicCompletion(curPos);
            }
        }
    }

    @Override
    public void onMusicPlayState(int state) {
        BulbMusicService.OnMusicVisualizerCallBack callBack = null;
        int size = mCallBacks.size();
        for (int index = 0; index < size; index++) {
            callBack = mCallBacks.get(index);
            if (null != callBack) {
                callBack.onMusicPlayState(state);
            }
        }
    }
}
