/*
 * Base for devices driven by brief, non-connectable BLE advertisements rather than a connection.
 * StartOTP sets up the advertiser, callback and settings lazily on first use. It builds
 * manufacturer data from the given bytes with a rising event counter, restarts advertising with
 * that data, and schedules a stop 150 ms later on a Handler. Each call cancels the stop left
 * pending by the call before it, so a burst of calls keeps one advertisement running until 150 ms
 * after the last. Nothing is sent below API 21 or when any Bluetooth object is unavailable.
 */
package am.doit.dohome.pro.Device;

import am.doit.dohome.pro.Bean.AdvData;
import am.doit.dohome.pro.Global.GlobalApplication;
import am.doit.dohome.pro.Utilities.LogUtil;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.RequiresApi;

public class BleBaseDevice {

    public static        String                  TAG                     = "【BLE】";
    protected            String                  deviceId;
    protected            boolean                 isTurnedOn;

    protected            BluetoothLeAdvertiser   mBluetoothLeAdvertiser;
    protected            AdvertiseCallback       mAdvertiseCallback;
    protected            AdvertiseSettings       settings;
    protected            AdvertiseData           advertiseData;
    private              Handler                 stopHandler;

    // 日灯和彩灯的主开关
    protected boolean isMainSwitchOpen = false;
    protected int ctrlId;
    /**
     * Passed to AdvData and then incremented for every advertisement built; it starts at 0 for
     * each instance.
     */
    protected int eventId = 0;


    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
     * has one, such as the main thread.
     */
    @TargetApi(21)
    protected void StartOTP(byte[] deviceId, int byteNum) {

        if (!initializeBle()) {	// 蓝牙初始化失败
            return;
        }

        advertiseData = buildAdvertiseData(deviceId, byteNum);

        if (mBluetoothLeAdvertiser == null) {
            return;
        }

        // One callback can back only one running advertisement, so the earlier one is stopped
        // first; starting again with a callback still in use fails.
        mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
        mBluetoothLeAdvertiser.startAdvertising(settings, advertiseData, mAdvertiseCallback);

        // Removes the stop queued by the previous call so it cannot cut the new advertisement
        // short.
        if (stopHandler != null) {
            stopHandler.removeCallbacks(stopTask);
        }
        stopHandler = new Handler();
        stopHandler.postDelayed(stopTask, 150);

    }

    /**
     * One shared instance, so removeCallbacks can find and cancel the pending stop.
     */
    private Runnable stopTask = new Runnable() {
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void run() {

            if (mBluetoothLeAdvertiser != null) {
                mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
            }
        }
    };

    /**
     * Returns true at once once an advertiser is cached. A failure leaves the callback and
     * settings unset, and setup is tried again on the next call.
     */
    private boolean initializeBle() {

        if (mBluetoothLeAdvertiser != null) {
            return true;
        }

        Context context = GlobalApplication.getContext();
        LogUtil.debug(TAG, "============= 蓝牙相关 初始化 =============");

        if (Build.VERSION.SDK_INT >= 21) {

            /* BluetoothManager */
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                LogUtil.debug(TAG, "---------------- 初始化 失败_1: BluetoothManager ----------------");
                return false;
            }

            /* BluetoothAdapter */
            BluetoothAdapter adapter = bluetoothManager.getAdapter();
            if (adapter == null) {
                LogUtil.debug(TAG, "---------------- 初始化 失败_2: BluetoothAdapter ----------------");
                return false;
            }

            /* BluetoothLeAdvertiser */
            mBluetoothLeAdvertiser = adapter.getBluetoothLeAdvertiser();
            if (mBluetoothLeAdvertiser == null) {
                LogUtil.debug(TAG, "---------------- 初始化 失败_3: BluetoothLeAdvertiser ----------------");
                return false;
            }

            mAdvertiseCallback = new MyAdvertiseCallback();
            settings = buildAdvertiseSettings();

            LogUtil.debug(TAG, "============= 蓝牙 初始化 成功 =============");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Low-latency mode and high transmit power make each short burst more likely to be received. A
     * timeout of 0 sets no built-in limit, so the 150 ms task is what ends each advertisement.
     */
    private AdvertiseSettings buildAdvertiseSettings() {
        if (Build.VERSION.SDK_INT >= 21) {
            AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();
            settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
            settingsBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
            settingsBuilder.setConnectable(false);
            settingsBuilder.setTimeout(0);
            return settingsBuilder.build();
        }
        return null;
    }

    @TargetApi(21)
    protected AdvertiseData buildAdvertiseData(byte[] deviceId, int byteNum) {
        AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();

        // Post-increment: the first packet carries event id 0, the next 1.
        AdvData advData = new AdvData(byteNum, eventId++);
        advData.userDefine = deviceId;

        /* 设置厂商数据 */
        dataBuilder.setIncludeTxPowerLevel(false);
        // The AdvData bytes are filed under manufacturer ID 0x111a. The TX power level is left
        // out, leaving more of the small legacy payload for that data.
        dataBuilder.addManufacturerData(0x111a, advData.generateArray());

        return dataBuilder.build();
    }


    @TargetApi(21)
    private class MyAdvertiseCallback extends AdvertiseCallback {
        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            LogUtil.debug(TAG,"============= 广播 失败 =============");
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            LogUtil.debug(TAG,"============= 广播 成功 =============");
        }
    }
}
