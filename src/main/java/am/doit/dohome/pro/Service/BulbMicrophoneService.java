package am.doit.dohome.pro.Service;

import am.doit.dohome.pro.Interface.AudioRecordListener;
import am.doit.dohome.pro.Utilities.AudioRecordUtil;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound service that samples the microphone and hands every level (dB) and buffer to the one
 * listener given to startNoiseDetection; the listener turns the levels into light commands.
 */
public class BulbMicrophoneService extends Service {

    private MicrophoneBinder microphoneBinder;

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder on each bind. It only forwards to AudioRecordUtil, so every binder controls
        // the same recording.
        microphoneBinder = new MicrophoneBinder();
        return microphoneBinder;
    }

    @Override
    public void onDestroy() {
        // Called after all clients unbind, as well as on any other teardown of the service.
        super.onDestroy();
        // The recording thread must not outlive the service.
        AudioRecordUtil.stop();
    }

    public class MicrophoneBinder extends Binder {
        /**
         * AudioRecordUtil runs one recording loop at a time, so a second start while one runs keeps
         * the first listener; callers stop first when they switch.
         */
        public void startNoiseDetection(AudioRecordListener listener) {
            AudioRecordUtil.getNoiseLevel(listener);
        }

        public void stopNoiseDetection() {
            AudioRecordUtil.stop();
        }
    }
}
