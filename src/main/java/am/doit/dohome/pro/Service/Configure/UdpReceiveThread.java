package am.doit.dohome.pro.Service.Configure;

import am.doit.dohome.pro.Utilities.Constants;
import am.doit.dohome.pro.Utilities.LogUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * Pairing step 3: listens passively on DEV_BROADCAST_PORT for what the device sends once it has
 * joined the router, and hands each datagram to the listener on this thread.
 */
public class UdpReceiveThread extends Thread {
    private static final String TAG = "UdpReceiveThread";

    public interface Listener {
        void onReceiveUdpDatas(String data);
    }

    private Listener mListener;
    private DatagramSocket socket;
    private volatile boolean isRunning = true;

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setStop() {
        // Closing the socket unblocks receive, so the loop ends promptly.
        isRunning = false;
        if (socket != null) socket.close();
    }

    @Override
    public void run() {
        try {
            // Unbound first so reuse can be set before binding to the port UdpConnection also
            // uses.
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(Constants.DEV_BROADCAST_PORT));
        } catch (IOException e) {
            LogUtil.e(TAG, "bind failed: " + e);
            // On a bind failure the thread ends without telling the listener.
            return;
        }
        byte[] buf = new byte[4096];
        while (isRunning && !socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                continue;
            }
            // The listener runs on this thread. With no listener set, the datagram is dropped.
            if (mListener != null) mListener.onReceiveUdpDatas(new String(packet.getData(), 0, packet.getLength()));
        }
        socket.close();
    }
}
