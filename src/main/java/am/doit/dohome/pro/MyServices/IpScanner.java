/*
 * Finds LAN hosts in three steps on one background thread. It sends a UDPThread datagram to each
 * other address of the phone's /24, sleeps so the hosts' replies can fill the kernel ARP table,
 * then parses /proc/net/arp. The listener is read only when the result is delivered on the main
 * thread, so it may be set after startScan.
 */
package am.doit.dohome.pro.MyServices;

import am.doit.dohome.pro.Interface.UDPThread;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * LAN host scan for wake-on-LAN: pokes every address of the phone's /24 with a UDPThread, waits for
 * the ARP answers, then reads /proc/net/arp and hands ip -> mac to the listener on the main thread.
 */
public class IpScanner {
    /**
     * Pause in milliseconds after the datagram threads are started; hosts that answer later than
     * this are missing from the result.
     */
    private static final int ARP_WAIT = 1500;

    public interface OnScanListener {
        void scan(Map<String, String> result);
    }

    private OnScanListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public void setOnScanListener(OnScanListener listener) {
        mListener = listener;
    }

    public void startScan(final String ip) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (ip != null && !ip.equals("")) {
                    String prefix = ip.substring(0, ip.lastIndexOf(".") + 1);
                    for (int i = 1; i < 255; i++) {
                        if (!ip.equals(prefix + i)) new UDPThread(prefix + i).start();
                    }
                    try {
                        Thread.sleep(ARP_WAIT);
                    } catch (InterruptedException e) {
                        // An interrupted wait ends the scan without calling the listener.
                        return;
                    }
                }
                final Map<String, String> result = readArp();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The null check runs on the main thread at delivery time, so a listener
                        // cleared in the meantime gets nothing.
                        if (mListener != null) mListener.scan(result);
                    }
                });
            }
        }).start();
    }

    /** /proc/net/arp: "IP address  HW type  Flags  HW address  Mask  Device" */
    private static Map<String, String> readArp() {
        Map<String, String> result = new LinkedHashMap<>();
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/net/arp"))) {
            // Reads and drops the header row.
            String line = br.readLine();
            while ((line = br.readLine()) != null) {
                String[] f = line.trim().split("\\s+");
                // Rows with fewer than four fields or an all-zero hardware address are left out. A
                // repeated IP keeps the last address read but its first-seen position in the
                // LinkedHashMap.
                if (f.length < 4 || f[3].equals("00:00:00:00:00:00")) continue;
                result.put(f[0], f[3]);
            }
        } catch (Exception ignored) {
        }
        // A read error returns whatever was collected up to that point, which may be an empty map.
        return result;
    }
}
