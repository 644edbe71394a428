/*
 * Sends OTP light commands as short bursts of non-connectable BLE advertisements, reached through
 * the getInstance singleton. StartOTP gets an advertiser through initializeBle, builds the
 * advertise data with a rolling event counter, stores it in a shared field and releases a
 * semaphore. A worker thread started in the constructor waits on that semaphore, reads the latest
 * stored data and advertises it. It stops after about two seconds, or sooner if another request is
 * waiting. Whenever Bluetooth is found off or an advertising call throws, the shared advertiser is
 * set to null so the next StartOTP fetches a new one.
 */
package am.doit.dohome.pro.Device;

import am.doit.dohome.pro.Bean.AdvData;
import am.doit.dohome.pro.Global.GlobalApplication;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.Conversion;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.ToastUtil;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Build;
import android.util.SparseArray;

import androidx.annotation.RequiresApi;

import java.util.Arrays;
import java.util.concurrent.Semaphore;

/**
 * <b> OTPHelper 作为 {@link OTPLight} 类等价类，处理实际蓝牙操作，对数据包的处理都在此类进行；<b/>
 * <p> OTPLight 用于定义OTP 灯的“功能指令”</p>
 */
public class OTPHelper {

    public static String TAG = "【OTP】";
    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static OTPHelper mOTPHelper;
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;
    /**
     * Latest payload, written by StartOTP on the caller's thread and read by the worker thread on
     * each semaphore permit.
     */
    private AdvertiseData advertiseData;
    /**
     * Together with lastGroupId, this is read and written only by getEventId to detect a repeated
     * command for the same group.
     */
    private byte[] lastUserDef;
    private int lastGroupId;
    /**
     * Rolling event counter shared by buildAdvertiseData and getEventId; buildAdvertiseData wraps
     * it back to 0 once it reaches 255.
     */
    private int eventId = 0;
    private boolean showLog = true;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            if (showLog) LogUtil.debug(TAG, "============= 广播 失败 =============");
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);

        }
    };
    private int mReSendNum = 0;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Runnable stopTask = new Runnable() {
        @Override
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public void run() {
            // stopAdvertise 停止广播
            if (mBluetoothLeAdvertiser != null)
                mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
        }
    };
    /**
     * Starts at construction time, so the "Bluetooth off" toast in initializeBle is suppressed for
     * the first 5 seconds and then shown at most once per 5 seconds.
     */
    private long LastCheckTime = System.currentTimeMillis();
    private BluetoothAdapter bluetoothAdapter;
    private AdvertiseSettings settings;
    private Semaphore semaphore;
    private Context mContext;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private OTPHelper() {
        mContext = GlobalApplication.getContext();
        bluetoothAdapter = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Asks the system to turn Bluetooth on if it is off. The advertiser may still be
        // unavailable on the first calls, and initializeBle keeps returning false until it is.
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
        settings = buildAdvertiseSettings();
        // No initial permits, so the worker blocks until the first StartOTP that finds an
        // advertiser.
        semaphore = new Semaphore(0);

        new Thread(new Runnable() {

            @Override
            public void run() {
                while (true) {
                    try {
                        semaphore.acquire();
                        // Takes a local snapshot so a StartOTP running at the same time cannot
                        // swap the payload halfway through this iteration.
                        AdvertiseData advertiseData = OTPHelper.this.advertiseData;
                        SparseArray<byte[]> specificDatas = advertiseData.getManufacturerSpecificData();
                        // 4378 is 0x111A, the manufacturer id under which buildAdvertiseData
                        // stores the payload.
                        byte[] allBytes = specificDatas.get(4378);
                        String fullData = Conversion.Bytes2HexString(allBytes);
                        // Each byte is two hex characters, so characters 16 to 18 are byte 8 and
                        // characters 18 to 20 are byte 9; byte 8 is what the log labels as the
                        // event id.
                        String userDef = fullData.substring(16, 18);// 用户自定义1个字节
                        String cmd_1Byte = fullData.substring(18, 20);
                        String allCmd = fullData.substring(18, fullData.length());// 实际命令（7～15 字节）
                        if (showLog)
                            LogUtil.debug(TAG, "=== 待发数据包: EventId:" + userDef + ", Cmd:" + cmd_1Byte + " ==== " + allCmd);

                        if (!bluetoothAdapter.isEnabled()) {
                            //BT适配器已禁用时，丢弃当前的广播器
                            mBluetoothLeAdvertiser = null;
                        }
                        if (mBluetoothLeAdvertiser != null)
                            mBluetoothLeAdvertiser.startAdvertising(settings, advertiseData, mAdvertiseCallback);

                        if (showLog)
                            LogUtil.debug(TAG, "=== 指令已发出: EventId: " + Long.parseLong(userDef, 16) + "\n     -------------------------------------------------------");

                        // Keeps the payload on air for up to 20 × 100 ms = 2 s, but leaves early
                        // when a new permit shows that StartOTP has queued another request. Each
                        // queued release adds one permit, and every pass reads the newest payload,
                        // so rapid calls can advertise that newest payload once per permit.
                        for (int i = 0; i < 20; i++) {
                            Thread.sleep(100);
                            int cycleCount = semaphore.availablePermits();
                            if (cycleCount >= 1) {
                                break;
                            }
                        }
                        // Stops advertising before waiting again, so the same callback can start
                        // the next payload.
                        if (mBluetoothLeAdvertiser != null)
                            mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);

                    } catch (IllegalStateException e) {
                        // The framework's advertiser throws IllegalStateException when Bluetooth
                        // is off. Nulling the field makes the next StartOTP run initializeBle
                        // again; the loop itself keeps running.
                        LogUtil.debug(TAG, "Advertise_Exec: " + e.toString());
                        mBluetoothLeAdvertiser = null;
                    } catch (InterruptedException e) {
                        ToastUtil.showToast(mContext, mContext.getString(R.string.action_failed) + ": " + mContext.getString(R.string.BT_Adapter_is_not_turned_ON));
                        mBluetoothLeAdvertiser = null;
                    }
                }
            }
        }).start();
    }

    /**
     * The first call constructs the instance, which also enables Bluetooth and starts the worker
     * thread; later calls return that same object.
     */
    public static OTPHelper getInstance() {
        if (mOTPHelper == null) {
            synchronized (OTPHelper.class) {
                if (mOTPHelper == null) {
                    mOTPHelper = new OTPHelper();
                }
            }
        }
        return mOTPHelper;
    }

    /**
     * 当蓝牙适配器被重置后，调用此方法
     */
    public void reset() {
        // Dropping the cached advertiser makes the next StartOTP fetch a new one from the current
        // adapter.
        mBluetoothLeAdvertiser = null;
    }

    /**
     * 开启 OTP 功能
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void StartOTP(final byte[] userDefine, final int groupId, boolean increaseEvent) {
        // The payload is rebuilt and eventId may advance only when an advertiser is available. The
        // worker is woken only if the advertiser is still non-null after the build.
        if (initializeBle()) {
            try {
                advertiseData = buildAdvertiseData(userDefine, groupId, increaseEvent);
                if (mBluetoothLeAdvertiser != null) {
                    semaphore.release();
                    if (showLog) LogUtil.debug(TAG, "=== 触发广播。。。");
                }
            } catch (IllegalStateException e) {
                ToastUtil.showToast(mContext, mContext.getString(R.string.action_failed) + ": " + mContext.getString(R.string.BT_Adapter_is_not_turned_ON));
                mBluetoothLeAdvertiser = null;
            } catch (Exception e) {
                LogUtil.debug(TAG, "StartOTP_Exec: " + e.toString());
            }

        } else {
            mBluetoothLeAdvertiser = null;
        }
    }

    private boolean initializeBle() {
        // Reuses the cached advertiser, so the checks below run only after a reset or a failure.
        if (mBluetoothLeAdvertiser != null) return true;

        LogUtil.debug(TAG, "============= 蓝牙相关 初始化 =============");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                LogUtil.debug(TAG, "---------------- 初始化 失败_1: BluetoothManager ----------------");
                return false;
            }

            BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                LogUtil.debug(TAG, "---------------- 初始化 失败_2: BluetoothAdapter ----------------");
                return false;
            }

            // 只有蓝牙打开的情况下，才能获取到对象，否则为空
            mBluetoothLeAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
            if (mBluetoothLeAdvertiser == null) {
                LogUtil.debug(TAG, "---------------- 初始化 失败_3: BluetoothLeAdvertiser ----------------");
                // Throttles the toast; with LastCheckTime reset on each toast, repeated failures
                // within 5000 ms are only logged.
                if (System.currentTimeMillis() - LastCheckTime > 5000) {
                    ToastUtil.showToast(mContext, mContext.getString(R.string.BT_Adapter_is_not_turned_ON));
                    LastCheckTime = System.currentTimeMillis();
                }
                return false;
            }

            LogUtil.debug(TAG, "============= 蓝牙 初始化 成功 =============");
            return true;
        }

        return false;
    }

    /**
     * Settings are fixed for every send: low-latency mode, high transmit power, not connectable,
     * and timeout 0 (no framework time limit, since the worker stops it). Returns null below
     * Lollipop.
     */
    private AdvertiseSettings buildAdvertiseSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();
            settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
            settingsBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
            settingsBuilder.setConnectable(false);
            settingsBuilder.setTimeout(0);
            return settingsBuilder.build();
        }
        return null;
    }

    /**
     * 生成广播的数据
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected AdvertiseData buildAdvertiseData(byte[] userDefine, int groupId, boolean increaseEvent) {

        AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();

        //蓝牙广播报文长度限制在31字节之内
        if (eventId >= 255)
            eventId = 0;
        // Examples: eventId 254 with increaseEvent true becomes 255; on the next call 255 is first
        // reset to 0 and then incremented to 1. With increaseEvent false, the current value is
        // reused, so a repeat keeps the same event id.
        eventId = increaseEvent ? ++eventId : eventId;
        AdvData advData = new AdvData(groupId, eventId);
        advData.userDefine = userDefine;

        dataBuilder.setIncludeTxPowerLevel(false);//手机广播时不设置TxPowerLevel
        // The payload bytes come from AdvData, which is built from the group id, the event id and
        // the caller's user-defined bytes.
        dataBuilder.addManufacturerData(0x111A, advData.generateArray());
        return dataBuilder.build();
    }

    /**
     * Returns the event id for a command without wrapping at 255. Same group and equal bytes:
     * returns eventId - 1 without changing anything. Otherwise: stores the new group and array,
     * increments eventId and returns the old value. Example: eventId 5 and a new command gives 5
     * and leaves eventId at 6; repeating that command gives 5 again.
     */
    public int getEventId(byte[] userDef, int groupId) {
        //同组，且自定义数据相同（可能因为故障等原因连续操作多次），则eventId不变，表示指令相同
        //同组，且ＧＵＩ Command有变，eventId加１，表示指令变化
        //组变化，eventId加１，表示指令变化
        if (lastGroupId == groupId && lastUserDef != null && Arrays.equals(lastUserDef, userDef))
            return eventId - 1;

        lastGroupId = groupId;
        lastUserDef = userDef;
        return ++eventId - 1;
    }
}
