/*
 * Samples the microphone at 8000 Hz in 16-bit PCM on a background thread. Each buffer, plus a
 * loudness value in decibels, goes to an AudioRecordListener about every 180 ms until stop is
 * called. The running flag and the recorder are static and shared by all callers.
 */
package am.doit.dohome.pro.Utilities;

import am.doit.dohome.pro.Interface.AudioRecordListener;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class AudioRecordUtil {
	
	private static AudioRecord mAudioRecord;
	private final static String TAG = "AudioRecord";
	private static boolean isGetVoiceRun;
	 
	private static final int SAMPLE_RATE_IN_HZ = 8000;// 设置音频采样率，44100是目前的标准，但是某些设备仍然支持22050，16000，11025

	private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;	//record single channel(refer to left channel)
	private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;//指定采样的格式--PCM采样数据量大，而且音质好，无损

	private static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ, RECORDER_CHANNELS,
                                                                            RECORDER_AUDIO_ENCODING);

	/**
	 * Returns at once while a capture is already running. stop clears the flag, and the loop ends
	 * at its next check.
	 */
	public static void getNoiseLevel(final AudioRecordListener listener) {
		
		if (isGetVoiceRun) {
			return;
		}
		
		try {
			mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                                            SAMPLE_RATE_IN_HZ,
                                            AudioFormat.CHANNEL_IN_DEFAULT,
                                            AudioFormat.ENCODING_PCM_16BIT,
                                            BUFFER_SIZE);
			isGetVoiceRun = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						mAudioRecord.startRecording();
						// 建立一个数组，装你的录音数据
						short[] r = new short[BUFFER_SIZE];
                       
						while (isGetVoiceRun) {
							// 将录音的数据读到数组里去
							int readSize = mAudioRecord.read(r, 0, r.length);
							if(listener != null)listener.onMicData(r);
							// The loudness is 10 times log10 of the mean of the squared samples:
							// if a read fills the buffer and every sample is 100, the mean square
							// is 10,000 and the value is 40.
							long v = 0;
							// 将 buffer 内容取出，进行平方和运算
							for (int i = 0; i < r.length; i++) {
								v += r[i] * r[i];
							}
							double db = 10 * Math.log10(v / (double) readSize);
							
                            if(listener != null) listener.onMicVolume(db);
                                try {
                                Thread.sleep(180);
                                } catch (InterruptedException e) {
                                e.printStackTrace();
                                }
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void stop() {
		try {
			if (mAudioRecord != null) {
				isGetVoiceRun = false;
				mAudioRecord.stop();
				mAudioRecord.release();
				mAudioRecord = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Splits each sample into two bytes, high byte first, so 258 becomes 1 then 2, and the result
	 * is twice as long as the input.
	 */
	public static byte[] toByteArray(short[] shortarray) {
		int len = shortarray.length;
		byte[] bytes = new byte[len * 2]; 
		for (int i = 0; i < len; i++) {
			bytes[i * 2] = (byte) (shortarray[i] >> 8);  
		    bytes[i * 2 + 1] = (byte) (shortarray[i] >> 0);
		}
		return bytes;
	}
 
}
