package am.doit.dohome.pro.Networking;

import am.doit.dohome.pro.Utilities.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * TCP line channel to one device (sta_ip:5555). Commands are written in order on a worker thread,
 * which connects on the first send and again after the connection drops. Every line the device
 * sends back (CRLF stripped) goes to onTcpRead on the reader thread.
 */
public class TcpConnection {
    private static final String TAG = "TcpConnection";
    private static final int CONNECT_TIMEOUT = 2000;

    public interface DeviceTcpReadCallback {
        void onTcpRead(String data);
    }

    private final String ip;
    private final int port;
    private final DeviceTcpReadCallback callback;
    /**
     * One thread keeps commands in send order and keeps every connect and write one at a time.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private Socket socket;

    public TcpConnection(String ip, int port, DeviceTcpReadCallback callback) {
        this.ip = ip;
        this.port = port;
        this.callback = callback;
    }

    public void send(final String msg) {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Connects lazily: on the first send, and again once a failure or the reader
                    // ending has closed the socket.
                    if (socket == null || socket.isClosed()) connect();
                    OutputStream out = socket.getOutputStream();
                    // No line ending is added; msg must carry any terminator the device expects.
                    out.write(msg.getBytes());
                    out.flush();
                } catch (IOException e) {
                    LogUtil.e(TAG, ip + ":" + port + " send failed: " + e);
                    // Closing makes the next send reconnect; the message that failed is not sent
                    // again.
                    close(socket);
                }
            }
        });
    }

    private void connect() throws IOException {
        // Assigned before connecting, so a failed connect is closed by the catch in send and the
        // next send starts over.
        final Socket s = new Socket();
        socket = s;
        s.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
        // One reader per connection. It closes only its own s, so an old reader ending never
        // closes a newer socket.
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    String line;
                    while ((line = in.readLine()) != null) {
                        callback.onTcpRead(line);
                    }
                } catch (IOException e) {
                    LogUtil.e(TAG, ip + ":" + port + " read stopped: " + e);
                }
                close(s);
            }
        });
        // Daemon, so a read blocked on the device does not keep the process alive.
        reader.setDaemon(true);
        reader.start();
    }

    public void close() {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                close(socket);
            }
        });
        // Queued sends still run before the queued close; any send called after shutdown is
        // rejected by the executor.
        sender.shutdown();
    }

    private static void close(Socket s) {
        try {
            if (s != null) s.close();
        } catch (IOException ignored) {
        }
    }
}
