package am.doit.dohome.pro.Service.Configure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.doit.dohome.pro.R;
import am.doit.dohome.pro.TestDevice;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

/**
 * The pairing state machine of a new Wi-Fi device (job 17), started as DeviceConnectActivity
 * starts it once the phone is on the device's access point. The device's access point side is a
 * TCP server on 127.0.0.1:5555; once it has the router, the test device answers the LAN scan.
 */
@RunWith(RobolectricTestRunner.class)
public class AddDevicePairingJobsTest {
    private static final String ID = "aabbccdd0171_DOIT_DT-PLUG";
    private TestDevice device;

    @After
    public void tearDown() {
        if (device != null) device.close();
    }

    /** The phone's address on Wi-Fi. */
    private static void phoneIp(String ip) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private static ConfigureActivity startPairing() {
        Bundle bundle = new Bundle();
        bundle.putString("bssid", "aa:bb:cc:dd:ee:01");
        bundle.putString("ssid", "HomeNet");
        bundle.putString("password", "secret");
        bundle.putString("bakDevId", "0171");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConfigureActivity.class).putExtra("bundle", bundle);
        return Robolectric.buildActivity(ConfigureActivity.class, intent).setup().get();
    }

    /** Runs the state machine for this many of its 2 s steps. */
    private static void steps(int n) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2L * n));
    }

    private static Fragment shown(ConfigureActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.configure_content);
    }

    /** The progress the pairing screen shows. */
    private static int percent(ConfigureActivity activity) {
        String text = texts(shown(activity).getView());
        return Integer.parseInt(text.substring(0, text.indexOf('%')));
    }

    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    // Step 1: on the device's access point (192.168.4.x) the router goes to the device as cmd 16
    // over TCP; step 3: the scan finds the device on the LAN, and pairing completes (no account
    // is logged in, so no bind is asked of the cloud).
    @Test
    public void routerReachesDeviceApThenScanFindsDevice() throws Exception {
        device = TestDevice.start();
        phoneIp("192.168.4.2");
        try (ServerSocket ap = new ServerSocket(5555, 1, InetAddress.getByName("127.0.0.1"))) {
            ap.setSoTimeout(3000);
            ConfigureActivity pairing = startPairing();
            steps(2);
            try (Socket s = ap.accept()) {
                s.setSoTimeout(3000);
                String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                assertTrue(line, line.startsWith("{\"cmd\":16,\"ssid\":\"HomeNet\",\"pass\":\"secret\",\"bssid\":\"aa:bb:cc:dd:ee:01\",\"tz\":"));
                s.getOutputStream().write("{\"cmd\":16,\"res\":0,\"ssid\":\"HomeNet\",\"pass\":\"secret\",\"dev_id\":\"aabbccdd0171\"}\r\n".getBytes());
                // The pairing side hangs up once it has the answer.
                assertEquals(-1, s.getInputStream().read());
            }

            // Step 3 starts at 12 % and scans once past 30 %.
            for (int i = 0; i < 20 && percent(pairing) <= 30; i++) steps(1);
            // Each further tick broadcasts the ping again.
            String ping = device.receive();
            for (int i = 0; i < 3 && ping == null; i++) {
                steps(1);
                ping = device.receive();
            }
            assertEquals("cmd=ping\r\n", ping);
            device.reply("cmd=pong&device_id=" + ID + "&device_key=k1&device_name=Desk&device_type=_DT-PLUG&sta_ip=127.0.0.1\r\n");
            for (int i = 0; i < 50 && !(shown(pairing) instanceof ConfigureCompleteFragment); i++) {
                Thread.sleep(20);
                steps(1);
            }
            assertTrue(shown(pairing) instanceof ConfigureCompleteFragment);
            assertTrue(texts(shown(pairing).getView()).contains("Desk\n" + ID));
        }
    }

    // Step 0: a phone that never gets a 192.168.4.x address fails after 24 steps (12 %), with
    // the reason shown.
    @Test
    public void pairingFailsWhenPhoneNeverJoinsDeviceAp() throws Exception {
        phoneIp("192.168.1.20");
        ConfigureActivity pairing = startPairing();
        steps(23);
        assertTrue(shown(pairing) instanceof ConfiguringFragment);
        steps(2);
        assertTrue(shown(pairing) instanceof ConfigureFailFragment);
        assertTrue(texts(shown(pairing).getView()).contains(pairing.getString(R.string.not_get_ip)));
    }
}
