package am.doit.dohome.pro.Interface;

/**
 * Microphone callbacks from AudioRecordUtil: raw samples and their volume in dB.
 */
public interface AudioRecordListener {
    void onMicData(short[] data);

    void onMicVolume(double volume);
}
