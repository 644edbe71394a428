/*
 * Downloads two firmware images into the app cache, then streams one of them to a device over a
 * TCP socket while a bottom popup shows a progress ring. onCreate starts the download chain. Once
 * both downloads succeed, checkFiles moves to the UI thread and startUpgrading picks the old or
 * new packet framing. A worker thread then runs a request/response loop: it asks the device for
 * its current slot, sends the other slot's image in chunks of at most 240 bytes built by getOnePkg
 * and getChksum, and finishes with an end packet. The worker shares terminate, the progress
 * counters and the sequence number with the UI, reports back only through updateHandler messages,
 * and the final result reaches the Listener.
 */
package am.doit.dohome.pro.MyView.Popup;

import am.doit.dohome.pro.Activity.BaseActivity;
import am.doit.dohome.pro.Bean.UpgradeBean;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.DownloadUtils;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.ToastUtil;
import am.doit.dohome.pro.Utilities.Utils;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BottomPopupView;
import com.timqi.sectorprogressview.ColorfulRingProgressView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class FirmwareUpgradePopup extends BottomPopupView {
    /**
     * Message codes handled by updateHandler; for progress, arg1 carries the percent, and for an
     * exception, arg1 carries an error code.
     */
    public static final int MSG_UPDATE_PROGRESS = 1;
    public static final int MSG_UPDATE_OK = 2;
    public static final int MSG_DISMISS_LOADING_DLG = 3;
    public static final int MSG_UPGRADE_EXCEPTION = 4;

    public static final int UPGRADE_STOP_COUNT = 5;

    private ColorfulRingProgressView progressView;
    private TextView percenLabel;
    private Button cancelBtn;

    //0xf1,0xf1,.TYPE,.LEN, .DATA...  .DCS, 0x7e
    private byte[] reqSlotPkg = {(byte)0xf1,(byte)0xf1,0x5,0x0,0x5,0x7e};           //请求一下读取当前的slot
    private byte[] startPkg = {(byte)0xf1,(byte)0xf1,0x1,0x0,0x1,0x7e};             //启动
    private byte[] endPkg = {(byte)0xf1,(byte)0xf1,0x3,0x0,0x3,0x7e};

    /**
     * New framing puts four sequence bytes after LEN, all zero in control packets, so getChksum
     * sums LEN + 6 bytes from index 2: 0x5 + 0 + 0 + 0 + 0 + 0 = 0x5.
     */
    private byte[] reqSlotPkg2 = {(byte)0xf1,(byte)0xf1,0x5,0x0,0x0,0x0,0x0,0x0,0x5,0x7e};           //请求一下读取当前的slot
    private byte[] startPkg2 = {(byte)0xf1,(byte)0xf1,0x1,0x0,0x0,0x0,0x0,0x0,0x1,0x7e};             //启动
    private byte[] endPkg2 = {(byte)0xf1,(byte)0xf1,0x3,0x0,0x0,0x0,0x0,0x0,0x3,0x7e};

    private UpgradeBean bean;
    private BaseDevice device;
    private BaseActivity mActivity;

    /**
     * Set from the length of the chosen file; it is the divisor for the progress percent and is
     * compared in getOnePkg to spot the last chunk.
     */
    private long targetFileSize = 0L;
    /**
     * Payload bytes sent so far, taken from the LEN byte of each data packet; it is reset to 0
     * only after a successful end.
     */
    private int currSendLen = 0;
    /**
     * Written big-endian into bytes 4 to 7 of new-framing data packets and incremented after each
     * send.
     */
    private int sequenceNum = 0;
    /**
     * Chosen in startUpgrading; it selects the packet layout in getOnePkg, getChksum and the
     * control packets.
     */
    private boolean useNewApproach = false;

    /**
     * Checked at the top of each worker loop pass; the cancel button and the exception message set
     * it, but a read already waiting keeps waiting until data or the 5 s timeout.
     */
    private boolean terminate = false;
    private boolean isUpgradeStart = false;  //升级是否开始

    private int selStripOrder = 0;

    private int upgradeStopCount = 0;

    private int prevProgress = 0;  //上一次的进度
    private int currProgress = 0;  //当前的进度

    @SuppressLint("HandlerLeak")
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_PROGRESS:
                    currProgress = msg.arg1;
                    setProgress(currProgress);
                    break;
                case MSG_UPDATE_OK:
                    //此时可以关闭进度对话框
                    dismiss();
                    Toast.makeText(mActivity, mActivity.getString(R.string.upgrade_ok), Toast.LENGTH_SHORT).show();
                    isUpgradeStart = false;
                    if (mListener != null)
                        mListener.onUpgradeComplete(true);
                    break;
                case MSG_DISMISS_LOADING_DLG:
                    break;
                // The worker sends 99 in arg1 for every exception, so the dialog shows "errno:99"
                // whatever the cause.
                case MSG_UPGRADE_EXCEPTION:
                    dismiss();
                    int errno = msg.arg1;
                    // Marks the upgrade as stopped so any loop still running exits at its next
                    // check.
                    setTerminate(true);
                    new XPopup.Builder(mActivity)
                            .asConfirm(mActivity.getString(R.string.upgrade_failed), mActivity.getString(R.string.conn_timeout) + " errno:" + errno + " " + mActivity.getString(R.string.reboot_manually), null)
                            .bindLayout(R.layout.my_xpopup_confirm)
                            .show();
                    isUpgradeStart = false;
                    if (mListener != null)
                        mListener.onUpgradeComplete(false);
                    break;
            }

        }
    };
    /**
     * Receives the final result; it is null-checked before each call, so a null listener is
     * allowed.
     */
    private Listener mListener = null;

    public FirmwareUpgradePopup(@NonNull BaseActivity activity,
                                UpgradeBean bean,
                                BaseDevice device,
                                Listener listener) {
        super(activity);
        this.mActivity = activity;
        this.bean = bean;
        this.device = device;
        this.mListener = listener;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.firmware_upgrade_popup;
    }
    /**
     * Views are bound before downloadFirmware starts, so setProgress has targets by the time
     * progress messages arrive.
     */
    @Override
    protected void onCreate() {
        super.onCreate();
        progressView = (ColorfulRingProgressView)findViewById(R.id.fw_upgrade_progress_ring);
        percenLabel = (TextView)findViewById(R.id.fw_upgrade_percent_label);
        cancelBtn = (Button)findViewById(R.id.fw_upgrade_cancel_btn);

        // Cancel dismisses the popup and sets flags without closing the socket, and the listener
        // is not called on this path.
        findViewById(R.id.fw_upgrade_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirmwareUpgradePopup.this.dismiss();
                Toast.makeText(mActivity, mActivity.getString(R.string.user_cancel_upgrade), Toast.LENGTH_LONG).show();
                FirmwareUpgradePopup.this.terminate = true;
                FirmwareUpgradePopup.this.isUpgradeStart = false;
            }
        });

        LogUtil.e(LogUtil.UPGRADE,"=== 进入界面，首先下载固件到本地 ===》");
        downloadFirmware();
    }

    @Override
    protected int getMaxWidth() {
        return super.getMaxWidth();
    }

    @Override
    protected int getMaxHeight() {
        return super.getMaxHeight();
    }

    //设置当前的百分比
    public void setProgress(int progress) {
        progressView.setPercent(progress);
        percenLabel.setText(progress + "%");
    }

    //===========================Part1. Download firmware to local cache==============================
    private void downloadFirmware() {
        DownloadUtils.get().download(bean.getUrl1(), mActivity.getCacheDir().getPath(), "u1.bin",
                new DownloadUtils.OnDownloadListener() {
                    @Override
                    public void onDownloadSuccess(File file) {
                        LogUtil.e(LogUtil.UPGRADE, "下载固件1 ====》成功");
                        DownloadUtils.get().download(bean.getUrl2(), mActivity.getCacheDir().getPath(), "u2.bin",
                                new DownloadUtils.OnDownloadListener() {
                                    @Override
                                    public void onDownloadSuccess(File file) {
                                        LogUtil.e(LogUtil.UPGRADE, "下载固件2 ====》成功");
                                        checkFiles();
                                    }

                                    @Override
                                    public void onDownloading(int progress) {
                                    }

                                    @Override
                                    public void onDownloadFailed(Exception e) {
                                        LogUtil.e(LogUtil.UPGRADE, "下载固件2 ====》失败");
                                        e.printStackTrace();
                                        if (mActivity == null)
                                            return;
                                        // The "part2" prefix tells the user which of the two
                                        // downloads failed.
                                        ToastUtil.showToastInThread(mActivity, "part2 " + mActivity.getString(R.string.download_failed));
                                    }
                                });
                    }

                    @Override
                    public void onDownloading(int progress) {
                    }

                    @Override
                    public void onDownloadFailed(Exception e) {
                        LogUtil.e(LogUtil.UPGRADE, "下载固件1 ====》失败");
                        e.printStackTrace();
                        if (mActivity == null)
                            return;
                        ToastUtil.showToastInThread(mActivity, "part1 " + mActivity.getString(R.string.download_failed));
                    }
                });
    }

    //===========================Part2. Check if the file is ready or not==============================
    private void checkFiles() {
        if (mActivity == null)
            return;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String path1 = mActivity.getCacheDir().getPath() + "/u1.bin";
                String path2 = mActivity.getCacheDir().getPath() + "/u2.bin";

                // The upgrade proceeds unless both files are missing; the slot reply decides later
                // which one is opened.
                if (!Utils.fileIsExists(path1) &&
                        !Utils.fileIsExists(path2))
                    Toast.makeText(mActivity, "Download file not found", Toast.LENGTH_SHORT).show();
                else {
                    LogUtil.e(LogUtil.UPGRADE, "固件1，2 ====》准备就绪");
                    startUpgrading();
                }
            }
        });
    }

    private void startUpgrading() {
        LogUtil.e(LogUtil.UPGRADE, "===== 开始升级流程 ====》");

        // The device version is split on dots, and the first two fields must parse as integers
        // when the chip checks do not already pick the new framing.
        String[] buf = device.getDevVersion().split("\\.");
        if(TextUtils.equals(device.getChip(), "rtl8710") || TextUtils.equals(device.getChip().toUpperCase(), "W600")) {
           useNewApproach = true;
        } else if(Integer.parseInt(buf[0]) > 4 || ((Integer.parseInt(buf[0]) == 4) && (Integer.parseInt(buf[1]) >= 1))) {
            useNewApproach = true;
        }

        if(TextUtils.equals(device.getDeviceType(),"_DT-PLUG")){
            useNewApproach = true;
        }

        if(TextUtils.equals(device.getCompanyId(), "_HOMEKIT") || device.getChip().toLowerCase().equals("homekit")) {      //homekit
            useNewApproach = true;
        }

        LogUtil.e(LogUtil.UPGRADE,"使用" + (useNewApproach ? "新协议" : "旧协议") + "升级");
        // Progress state is reset before the worker starts, so each upgrade begins at 0 percent.
        upgradeStopCount = 0;
        currProgress = 0;
        prevProgress = 0;
        isUpgradeStart = true;

        new Thread() {
            @Override
            public void run() {
                try {
                    System.out.println("~~~>  Device STA IP: " + device.getStaIp());
                    LogUtil.e(LogUtil.UPGRADE, "==== Socket连接：" + device.getStaIp() + ": 6093");
                    // Connects to the device's STA IP on port 6093; the 5 s read timeout turns a
                    // silent device into an exception reported as errno 99.
                    Socket socket = new Socket(device.getStaIp(), 6093);
                    socket.setSoTimeout(5000);
                    OutputStream out = socket.getOutputStream();
                    DataOutputStream dout = new DataOutputStream(out);

                    InputStream in = socket.getInputStream();
                    FileInputStream fs = null;
                    LogUtil.e(LogUtil.UPGRADE, "---- 发送标志位1： 开启升级");
                    if(useNewApproach) {
                        dout.write(reqSlotPkg2);
                        System.out.println("reading recv2");
                    } else {
                        dout.write(reqSlotPkg);
                        System.out.println("reading recv");
                    }

                    while (!terminate) {
                        // Each read takes whatever bytes have arrived, up to 128; a reply shorter
                        // than 3 bytes, including end of stream (-1), aborts the upgrade.
                        byte[] buf = new byte[128];
                        int len = in.read(buf);
                        if (len < 3) {
                            System.out.println("ERROR: receive package length < 3");
                            throw new IOException("receive package length < 3");      //receive error , exit the upgrade thread
                        }

                        LogUtil.e(LogUtil.UPGRADE, "---- 读取响应, len= " + len + ", buf[2]= " + buf[2]);

                        // A type 6 reply carries the current slot in byte 4: slot 1 sends u2.bin,
                        // slot 2 sends u1.bin, and any other value closes the socket and leaves
                        // the loop without sending a handler message.
                        if ((buf[0] == (byte) 0xf2) && (buf[1] == (byte) 0xf2) && (buf[2] == (byte) 6)) {
                            System.out.println("current slot is " + buf[4]);

                            File f;

                            if (buf[4] == (byte) 0x1) {
                                f = new File(mActivity.getCacheDir().getPath() + "/u2.bin");
                                fs = new FileInputStream(f);
                            } else if (buf[4] == (byte) 0x2) {
                                f = new File(mActivity.getCacheDir().getPath() + "/u1.bin");
                                fs = new FileInputStream(f);
                            } else {
                                System.out.println("error slot index");
                                socket.close();
                                break;
                            }

                            // Must be set before the first chunk, because the progress division
                            // and the last-chunk test both use it.
                            targetFileSize = f.length();          //get file length
                            LogUtil.e(LogUtil.UPGRADE, "---- 发送标志位2： 准备发送 固件：Size= " + targetFileSize);

                            System.out.printf("target file size: %d\r\n", targetFileSize);

                            if(useNewApproach) {
                                dout.write(startPkg2);
                            } else {
                                dout.write(startPkg);
                            }

                        } else if ((buf[0] == (byte)0xf2) && (buf[1] == (byte)0xf2) && ((buf[2] == 0x7) || (buf[2] == 0x8))) {        // 可以发送固件的回应
                            // Types 7 and 8 ask for the next chunk; fs was opened by the earlier
                            // type 6 reply.
                            byte[] sendPkg = getOnePkg(fs);   //读取一片固件数据

                            LogUtil.e(LogUtil.UPGRADE, "---- 开始发送 固件：Size= " + sendPkg.length);
                            dout.write(sendPkg);
                            sequenceNum++;
                            // The LEN byte is masked with 0xff, so a full chunk's 0xf0 adds 240
                            // rather than -16.
                            currSendLen = currSendLen + (sendPkg[3] & 0xff);
                            //将当前发送的进度发送给主线程去更新
                            int progress = (int)(currSendLen * 100 / targetFileSize);
                            LogUtil.e(LogUtil.UPGRADE, "更新进度条= " + progress + "%，" + " 接收到Len= " + currSendLen + "/ " + targetFileSize);
                            System.out.println("already sent: " + progress +  "% ~~ " + currSendLen + " ~~ " + targetFileSize);
                            Message message = updateHandler.obtainMessage(MSG_UPDATE_PROGRESS, progress, 0);
                            updateHandler.sendMessage(message);

                            try {
                                // Waits 80 ms after each chunk before reading the device's next
                                // reply.
                                Thread.sleep(80);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        } else if ((buf[0] == (byte)0xf2) && (buf[1] == (byte)0xf2) && (buf[2] == 0xa)) {          //send ota end
                            LogUtil.e(LogUtil.UPGRADE, "---- 发送标志位3： 固件 发送完毕 ====");
                            if(useNewApproach) {
                                out.write(endPkg2);
                            } else {
                                out.write(endPkg);
                            }
                            System.out.println("send file end");
                            socket.close();
                            LogUtil.e(LogUtil.UPGRADE, "---- 关闭Socket： 升级成功 ====");
                            Message message = updateHandler.obtainMessage(MSG_UPDATE_OK);
                            updateHandler.sendMessage(message);
                            // Counters are cleared here so a later upgrade on this popup starts
                            // from zero.
                            currSendLen = 0;
                            sequenceNum = 0;
                            break;

                        } else {
                            System.out.println("unknown response type");
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e(LogUtil.UPGRADE, "异常===》Socket通信, error：" + e.getLocalizedMessage());
                    Message message = updateHandler.obtainMessage(MSG_UPGRADE_EXCEPTION,99, 0);//99 表示Socket通信异常
                    updateHandler.sendMessage(message);
                }
            }
        }.start();
    }

    /**
     * Sums the unsigned bytes from TYPE at index 2 through the last payload byte and keeps the low
     * 8 bits. Old framing covers TYPE, LEN and the payload (LEN + 2 bytes); new framing adds the
     * four sequence bytes (LEN + 6). A full old chunk sums indices 2 to 243. LEN at index 3 must
     * be set before calling.
     */
    public byte getChksum(byte[] array) {
        int ret = 0;
        int len = array[3] & 0xff;
        if(useNewApproach) {
            for(int j = 0; j < len + 6; j++) {
                ret += array[(j + 2)] & 0xff;
            }
        } else {
            for(int j = 0; j < len + 2; j++) {
                ret += array[(j + 2)] & 0xff;
            }
        }
        return (byte)ret;
    }

    /**
     * Reads up to 240 bytes from the stream into a data packet of type 2, or type 9 when this
     * chunk brings currSendLen to targetFileSize. A short chunk is copied into an array of exact
     * length, while a full chunk returns the working array itself.
     */
    public byte[] getOnePkg(InputStream in) {
        int read_byte = 0; //if return -1 则读取结束 至多读取到240字节
        int tempCnt = 0;// 旧协议特征头占用了4个字节 flag1(0xf1) flag2(0xf1) TYPE LEN
        byte[] tempArray;
        if(useNewApproach) {
            tempArray = new byte[250];  //f1,f1,TYPE,LEN,SEQ,SEQ,SEQ,SEQ data...(最长240) DCS  0x7e
        } else {
            tempArray = new byte[246];  //f1,f1,TYPE,LEN  data...(最长240) DCS  0x7e
        }
        tempArray[0] = (byte)0xf1;
        tempArray[1] = (byte)0xf1;
        tempArray[2] = 2;
        int seq = sequenceNum;
        if(useNewApproach) {
            // Big-endian sequence number, e.g. seq 258 becomes 00 00 01 02.
            tempArray[4] = (byte)(seq>>24);
            tempArray[5] = (byte)((seq>>16) & 0xff);
            tempArray[6] = (byte)((seq>>8) & 0xff);
            tempArray[7] = (byte)((seq) & 0xff);
        }
        tempCnt = 0;
        try {
            // Stops at end of stream or after 240 bytes, leaving tempCnt as the payload count; a
            // read exception keeps the bytes read so far.
            do {
                read_byte = in.read();
                if (read_byte == -1) {
                    break;
                }
                if(useNewApproach) {
                    tempArray[8 + tempCnt] = (byte) read_byte;
                } else {
                    tempArray[4 + tempCnt] = (byte) read_byte;
                }
            } while (++tempCnt < 240);
        } catch (Exception e) {
            LogUtil.e(LogUtil.UPGRADE, "异常===》读取固件, error: " + e.getMessage());
            e.printStackTrace();
        }

        //判定当前包是否是最后一包
        if(currSendLen + tempCnt == targetFileSize) {   //最后一包
            tempArray[2] = (byte) 0x9;
            System.out.println("last package here2");
        }

        if(useNewApproach) {
            if(tempCnt < 240) {     //如果不足240byte,可能是最后一包,也可能不是最后一包
                // Packet size is 8 header bytes, the payload, the checksum and 0x7e, so tempCnt +
                // 10; LEN is set first because getChksum reads it.
                byte[] res =  new byte[tempCnt + 10];
                tempArray[3] = (byte) tempCnt;
                tempArray[9 + tempCnt] = (byte) 0x7e;
                tempArray[8 + tempCnt] = getChksum(tempArray);
                for (int i = 0; i < res.length; i++) {
                    res[i] = tempArray[i];
                }
                System.out.println("last package here");
                tempArray[2] = (byte) 0x9;
                return res;
            } else if(tempCnt == 240) {
                // A full chunk has LEN 0xf0 (240), the checksum at index 248 and 0x7e at index
                // 249, filling all 250 bytes.
                tempArray[3] = (byte) 0xf0;
                tempArray[249] = (byte) 0x7e;
                tempArray[248] = getChksum(tempArray);
                return tempArray;
            } else {                        //不可能出現這種情況
                System.out.println("panic2: read byte > PAYLOAD_SIZE");
                return null;
            }
        } else {
            if(tempCnt < 240) {     //如果不足240byte,可能是最后一包,也可能不是最后一包
                // Packet size is 4 header bytes, the payload, the checksum and 0x7e, so tempCnt +
                // 6.
                byte[] res =  new byte[tempCnt + 6];
                tempArray[3] = (byte) tempCnt;
                tempArray[5 + tempCnt] = (byte) 0x7e;
                tempArray[4 + tempCnt] = getChksum(tempArray);
                for (int i = 0; i < res.length; i++) {
                    res[i] = tempArray[i];
                }
                tempArray[2] = (byte) 0x9;
                return res;
            } else if(tempCnt == 240) {
                // A full chunk has the checksum at index 244 and 0x7e at index 245, filling all
                // 246 bytes.
                tempArray[3] = (byte) 0xf0;
                tempArray[245] = (byte) 0x7e;
                tempArray[244] = getChksum(tempArray);
                return tempArray;
            } else {                        //不可能出現這種情況
                System.out.println("panic: read byte > PAYLOAD_SIZE");
                return null;
            }
        }
    }

    /**
     * Stops the worker loop at its next check; the exception handler also calls it.
     */
    public void setTerminate(boolean value) {
        this.terminate = value;
    }

    /**
     * onUpgradeComplete gets true after the end packet is sent and false after a worker exception;
     * it is not called on cancel, a download failure or an unknown slot.
     */
    public interface Listener {
        void onUpgradeComplete(boolean success);
    }
}
