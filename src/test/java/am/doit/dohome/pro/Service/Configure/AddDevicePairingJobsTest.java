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

import java.net.InetAddress;
import java.time.Duration;

import standin.DeviceHost;

/**
 * The pairing state machine of a new Wi-Fi device (job 17), started as DeviceConnectActivity
 * starts it once the phone is on the device's access point. The device is the stand-in's one not
 * yet paired (its access point is TCP 127.0.0.1:5555); once it has the router, it answers the
 * LAN scan.
 */
@RunWith(RobolectricTestRunner.class)
public class AddDevicePairingJobsTest {
    /** The stand-in's device that waits on its access point. */
    private static final String ID = "020000000031_DOIT_DT-PLUG";
    private TestDevice device;

    @After
    public void tearDown() {
        if (device != null) device.close();
    }

    /** The phone's address on Wi-Fi. */
    private static void phoneIp(String ip) throws Exception {
        // Robolectric's WifiManager reports this address as the phone's; the state machine checks
        // it for 192.168.4.x.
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
        // The same four characters that come before _DOIT in ID.
        bundle.putString("bakDevId", "0031");
        // All extras travel inside one Bundle under the key "bundle".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConfigureActivity.class).putExtra("bundle", bundle);
        return Robolectric.buildActivity(ConfigureActivity.class, intent).setup().get();
    }

    /** Runs the state machine for this many of its 2 s steps. */
    private static void steps(int n) {
        // 2 n seconds of looper time fire each step's delayed message, with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2L * n));
    }

    private static Fragment shown(ConfigureActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.configure_content);
    }

    private static String texts(View v) {
        // Each text ends with a newline, so a name and an id in adjacent views read as name\nid.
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
        DeviceHost.Device ap = device.host().get(ID);
        phoneIp("192.168.4.2");
        ConfigureActivity pairing = startPairing();
        for (int i = 0; i < 60 && !(shown(pairing) instanceof ConfigureCompleteFragment); i++) {
            Thread.sleep(20);
            steps(1);
        }
        assertTrue(shown(pairing) instanceof ConfigureCompleteFragment);
        // The name and then the id, in adjacent text views.
        assertTrue(texts(shown(pairing).getView()).contains(ap.name + "\n" + ID));
        // The device holds the router it was sent by cmd 16.
        assertEquals("HomeNet", ap.ssid);
        assertEquals("secret", ap.pass);
    }

    // Step 0: a phone that never gets a 192.168.4.x address fails after 24 steps (12 %), with
    // the reason shown.
    @Test
    public void pairingFailsWhenPhoneNeverJoinsDeviceAp() throws Exception {
        phoneIp("192.168.1.20");
        ConfigureActivity pairing = startPairing();
        // 23 steps still show ConfiguringFragment; two more pass step 24, where pairing gives up.
        steps(23);
        assertTrue(shown(pairing) instanceof ConfiguringFragment);
        steps(2);
        assertTrue(shown(pairing) instanceof ConfigureFailFragment);
        // The reason shown is the not_get_ip string.
        assertTrue(texts(shown(pairing).getView()).contains(pairing.getString(R.string.not_get_ip)));
    }
}
