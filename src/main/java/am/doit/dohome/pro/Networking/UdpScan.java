package am.doit.dohome.pro.Networking;

import am.doit.dohome.pro.Interface.UdpScanInterface;
import am.doit.dohome.pro.Utilities.LogUtil;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * One-off UDP scan: broadcasts msg to port when started (and again on each udpSend) from a port
 * of its own, so it can run beside UdpConnection and UdpReceiveThread. Every reply goes to
 * scanDone on this thread until setStop.
 */
public class UdpScan extends Thread {
    private static final String TAG = "UdpScan";
    private final String msg;
    private final int port;
    private final UdpScanInterface callback;
    private DatagramSocket socket;
    private volatile boolean isRunning = true;

    public UdpScan(Context context, String msg, int port, UdpScanInterface callback) {
        this.msg = msg;
        this.port = port;
        this.callback = callback;
        try {
            // A system-chosen port, so the replies reach this socket alone and it never competes
            // for DEV_BROADCAST_PORT.
            socket = new DatagramSocket();
            socket.setBroadcast(true);
        } catch (IOException e) {
            LogUtil.e(TAG, "socket failed: " + e);
        }
    }

    public void udpSend() {
        UdpConnection.broadcast(socket, msg, port);
    }

    public void setStop() {
        isRunning = false;
        if (socket != null) socket.close();
    }

    @Override
    public void run() {
        // The first broadcast goes out before listening; the socket is already bound, so early
        // replies are queued.
        udpSend();
        byte[] buf = new byte[4096];
        while (isRunning && socket != null && !socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                continue;
            }
            // Runs on this scan thread, not the main thread; the callback must post any UI work
            // itself.
            callback.scanDone(new String(packet.getData(), 0, packet.getLength()));
        }
    }
}
