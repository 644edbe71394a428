/*
 * Judges whether the microphone and camera can be used by briefly opening them, and whether any
 * location provider is switched on. Each check returns a boolean instead of reading permission
 * state.
 */
package am.doit.dohome.pro.Utilities;

import android.content.Context;
import android.hardware.Camera;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class PermissionHelper {

    /**
     * Records at 8000 Hz, mono, 16-bit, with the minimum buffer size. A failed start returns false
     * at once. A read that returns ERROR_INVALID_OPERATION also gives false, and any other read
     * result counts as enabled.
     */
    public static boolean isAudioEnable() {
        boolean isEnable = false;
        int buffSize = AudioRecord.getMinBufferSize(8000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        short[] buffer = new short[buffSize];
        AudioRecord mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                8000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, buffSize);
        //开始采集音频
        try {
            mAudioRecord.startRecording();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }
        int r = mAudioRecord.read(buffer, 0, buffer.length);
        if (AudioRecord.ERROR_INVALID_OPERATION != r) {
            isEnable = true;
        }
        //停止采集音频
        try {
            mAudioRecord.stop();
            mAudioRecord.release();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return isEnable;
    }

    /**
     * Any exception while opening the default camera or writing back its own parameters counts as
     * disabled; the finally block releases a camera that was opened.
     */
    public static boolean isCameraEnable() {
        boolean isEnable = true;
        Camera camera = null;
        try {
            camera = Camera.open();
            camera.setDisplayOrientation(90);
            Camera.Parameters parameters = camera.getParameters();
            camera.setParameters(parameters);
        } catch (Exception e) {
            isEnable = false;
        } finally {
            if (camera != null) {
                try {
                    camera.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return isEnable;
    }

    /**
     * Returns true when either the GPS provider or the network provider is enabled.
     */
    public static boolean isLocServiceEnable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (gps || network) {
            return true;
        }
        return false;
    }
}
