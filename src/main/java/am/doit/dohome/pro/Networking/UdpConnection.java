package am.doit.dohome.pro.Networking;

import am.doit.dohome.pro.Interface.UdpConnInterface;
import am.doit.dohome.pro.Utilities.Constants;
import am.doit.dohome.pro.Utilities.LogUtil;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * UDP channel of the device list. Pings and ctrl commands are broadcast to the devices' port;
 * replies are read on the local port DEV_BROADCAST_PORT (the one UdpReceiveThread also binds,
 * which is why ConfigureActivity stops this thread while it pairs) and handed to the callback on
 * the main thread: "cmd=pong" to scanDone, everything else to recvUdpEcho.
 */
public class UdpConnection extends Thread {
    private static final String TAG = "UdpConnection";
    private final int port;
    private final UdpConnInterface callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private DatagramSocket socket;
    private volatile boolean isRunning = true;

    public UdpConnection(int port, UdpConnInterface callback) {
        this.port = port;
        this.callback = callback;
        try {
            // Created unbound because setReuseAddress only takes effect before bind.
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.setBroadcast(true);
            // Replies are received on DEV_BROADCAST_PORT while sends go to port. A bind failure is
            // only logged.
            socket.bind(new InetSocketAddress(Constants.DEV_BROADCAST_PORT));
        } catch (IOException e) {
            LogUtil.e(TAG, "bind failed: " + e);
        }
    }

    /** 广播发现命令 cmd=ping */
    public void udpStartScanning() {
        udpSend(Constants.UDP_CMD_PING);
    }

    /** 广播发送数据 */
    public void udpSend(String msg) {
        broadcast(socket, msg, port);
    }

    /** Sends to the broadcast address (the LAN address setting) on the given port. */
    static void broadcast(DatagramSocket socket, String msg, int port) {
        try {
            byte[] data = msg.getBytes();
            // Resolved on every send, so a change of the LAN address setting applies from the next
            // packet.
            InetAddress address = InetAddress.getByName(Constants.lanIp(Constants.UDP_BROADCAST_IP));
            socket.send(new DatagramPacket(data, data.length, address, port));
        } catch (Exception e) {
            LogUtil.e(TAG, "send failed: " + e);
        }
    }

    public void setStop() {
        isRunning = false;
        // Closing unblocks receive(), which then throws; the while check sees isRunning false and
        // the loop ends.
        if (socket != null) socket.close();
    }

    @Override
    public void run() {
        // One buffer for every packet; resp copies the bytes out before the next receive
        // overwrites them.
        byte[] buf = new byte[4096];
        while (isRunning && socket != null && !socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                // After setStop the while check ends the loop; any other receive error just waits
                // for the next packet.
                continue;
            }
            final String resp = new String(packet.getData(), 0, packet.getLength());
            // Posted to the main thread so the callbacks may touch views.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Matched anywhere in the text, so any reply that contains cmd=pong counts as
                    // a scan answer.
                    if (resp.contains("cmd=pong")) {
                        callback.scanDone(resp);
                    } else {
                        callback.recvUdpEcho(resp);
                    }
                }
            });
        }
    }
}
