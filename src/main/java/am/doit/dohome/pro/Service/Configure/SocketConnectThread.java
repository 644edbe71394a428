package am.doit.dohome.pro.Service.Configure;

import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.Constants;
import am.doit.dohome.pro.Utilities.LogUtil;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Pairing step 2: connects to the device on its own access point (DEV_SOCKET_IP:DEV_SOCKET_PORT),
 * sends the cmd 16 router command and waits for the device's cmd 16 reply, which goes to
 * getSocketResponse before the state moves to 2. Tries MAX_TRY times, then reports configFail.
 */
public class SocketConnectThread extends Thread {
    private static final String TAG = "SocketConnectThread";
    /**
     * With a 5 s connect and read timeout plus a 2 s pause, a silent device uses up all tries in
     * about 5 x 12 = 60 s.
     */
    private static final int MAX_TRY = 5;
    private static final int TIMEOUT = 5000;

    public interface Listener {
        void showTips(int strResId);

        void configFail(String title, String details);

        void setSubMessage(String str);

        void setMessage(String str);

        void setState(int state);

        void setSocketconnectThreadNull();

        void getSocketResponse(String str);
    }

    private Context mContext;
    private Listener mListener;
    private String routerCmd;
    private Socket socket;
    private volatile boolean isStop = false;

    public void setContext(Context context) {
        mContext = context;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setRouterCmd(String cmd) {
        routerCmd = cmd;
    }

    public void forceStop() {
        isStop = true;
        close();
    }

    @Override
    public void run() {
        String ip = Constants.lanIp(Constants.DEV_SOCKET_IP);
        // isStop is checked before each try, so forceStop between tries ends the loop without a
        // fail report.
        for (int i = 1; i <= MAX_TRY && !isStop; i++) {
            try {
                mListener.setSubMessage("connect " + ip + ":" + Constants.DEV_SOCKET_PORT + " (" + i + ")");
                socket = new Socket();
                socket.connect(new InetSocketAddress(ip, Constants.DEV_SOCKET_PORT), TIMEOUT);
                // Read timeout, so a device that accepts the connection but never answers fails
                // the try with an exception instead of blocking.
                socket.setSoTimeout(TIMEOUT);
                OutputStream out = socket.getOutputStream();
                out.write(routerCmd.getBytes());
                out.flush();
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                String line;
                while ((line = in.readLine()) != null) {
                    mListener.setSubMessage("recv: " + line);
                    // The device must write "cmd":16 with no space after the colon. Other lines
                    // are only shown.
                    if (line.contains("\"cmd\":16")) {
                        // The reply is handed over before setState(2), so the listener has it when
                        // the state moves on.
                        mListener.getSocketResponse(line);
                        close();
                        // A forceStop during the read suppresses the state change.
                        if (!isStop) mListener.setState(2);
                        return;
                    }
                }
            } catch (IOException e) {
                LogUtil.e(TAG, "try " + i + ": " + e);
            }
            // Reached after an error or when the device closes without a cmd 16 line; both count
            // as a failed try.
            close();
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                // An interrupt ends the thread without calling configFail.
                return;
            }
        }
        // Reported only when the tries ran out, not after forceStop.
        if (!isStop) {
            mListener.configFail(mContext.getString(R.string.timeout), mContext.getString(R.string.conn_timeout));
        }
    }

    private void close() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
    }
}
