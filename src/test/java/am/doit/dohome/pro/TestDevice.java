package am.doit.dohome.pro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import am.doit.dohome.pro.Bean.UserBean;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.Fragment.DeviceFragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import standin.CloudHost;
import standin.DeviceHost;

/**
 * The tests' rule around the hosts' stand-ins: DeviceHost, which plays its own devices on this
 * machine, and CloudHost, the vendor cloud behind the proxy setting. discover() adds a device whose replies the test scripts: what the app sends it comes
 * out of receive(), and reply() answers the app. A test class holds it as
 * {@code @Rule public final TestDevice device = new TestDevice();}, or calls {@link #start()}
 * and {@link #close()} itself when the devices are to come up partway through a test.
 */
public class TestDevice extends ExternalResource {
    private DeviceHost host;
    private CloudHost cloud;

    /** Devices that are up at once; close them in @After. */
    public static TestDevice start() throws Exception {
        TestDevice device = new TestDevice();
        // The same start as the rule's, but without its after(), so the caller has to call
        // close().
        device.before();
        return device;
    }

    @Override
    protected void before() throws Exception {
        // Set before the hosts and the UDP thread come up, so loopback serves as the LAN address
        // in this run.
        System.setProperty("dohome.lan.ip", "127.0.0.1");
        host = DeviceHost.start();
        // The cloud is given the device host, so it has to start after it.
        cloud = CloudHost.start(host);
        // The app's UDP channel starts last, once there are devices to answer it.
        DeviceFragment.startUdpThread();
    }

    /** The stand-in, for a test that uses its own devices. */
    public DeviceHost host() {
        return host;
    }

    /** The cloud's stand-in. */
    public CloudHost cloud() {
        return cloud;
    }

    /**
     * An account at the cloud stand-in, made with its reg.php (password "secret") and logged in
     * with its get_open_id.php: the session as the login page would store it.
     */
    public UserBean account(String uid) throws Exception {
        String query = "?uid=" + uid + "&password=secret";
        get("https://cloud.example/mobile_app/reg.php" + query);
        JSONObject session = new JSONObject(get("https://cloud.example/mobile_app/get_open_id.php" + query));
        return new UserBean(uid, "secret", session.getString("open_id"), session.getString("token"));
    }

    /** A GET through the proxy setting, as the app's requests go; the answer's body. */
    public static String get(String url) throws Exception {
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return r.body().string();
        }
    }

    /**
     * The next datagram the app sends that no stand-in device answers itself (to a scripted or
     * unknown device, or a scan ping), or null when none comes within 3 s.
     */
    public String receive() throws Exception {
        String msg;
        do {
            // Anything not starting with cmd= is skipped; a null after a 3 s wait ends the loop at
            // once.
            msg = host.next(3000);
        } while (msg != null && !msg.startsWith("cmd="));
        return msg;
    }

    /** The next control line whose op contains the text, skipping others (heartbeats, pings). */
    public String receiveOp(String text) throws Exception {
        // At most 40 cmd= messages are looked at before giving up.
        for (int i = 0; i < 40; i++) {
            String msg = receive();
            if (msg == null) return null;
            if (msg.startsWith("cmd=ctrl") && msg.contains(text)) return msg;
        }
        return null;
    }

    /** Sends to the app at the address of the datagram received last. */
    public void reply(String msg) throws Exception {
        // The reply goes to the sender of the last datagram, so receive() has to have run first.
        host.toApp(msg);
    }

    /**
     * Discovery: ping out, pong back; returns the device the app made from the pong. The fields
     * are what the pong says besides id, key and name, e.g. "&device_type=_DT-PLUG&sta_ip=127.0.0.1"
     * (give sta_ip, or the app would talk to the access-point default).
     */
    public BaseDevice discover(final String id, String fields) throws Exception {
        DeviceHost.Device dev = host.add(id, "Dev", true);
        dev.scripted = true;
        dev.type = field(fields, "device_type");
        // company_id if given, else the spelling compandy_id; null if neither is given.
        dev.company = field(fields, "company_id") != null ? field(fields, "company_id") : field(fields, "compandy_id");
        dev.staIp = field(fields, "sta_ip");
        dev.hostIp = field(fields, "host_ip");
        DeviceFragment.udpThread.udpStartScanning();
        // The scan's ping must be the first cmd= message the app sends.
        assertEquals("cmd=ping\r\n", receive());
        return await(() -> DeviceManager.shareInstance().getDeviceById(id));
    }

    /** One of the stand-in's own devices, as the app's LAN scan finds it. */
    public BaseDevice find(String id) throws Exception {
        DeviceFragment.udpThread.udpStartScanning();
        return await(() -> DeviceManager.shareInstance().getDeviceById(id));
    }

    private static String field(String fields, String name) {
        for (String f : fields.split("&")) {
            // The name must be followed by "=", so a longer name that begins with it does not
            // match; the first match wins.
            if (f.startsWith(name + "=")) return f.substring(name.length() + 1);
        }
        return null;
    }

    /** Idles the main looper until the condition gives a value that is not null or false. */
    public static <T> T await(Callable<T> c) throws Exception {
        // Up to 100 rounds of idle and a 30 ms sleep; null if the condition never holds.
        for (int i = 0; i < 100; i++) {
            idle();
            T v = c.call();
            // false counts as not yet; any other non-null value ends the wait and is returned,
            // such as the device found.
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            Thread.sleep(30);
        }
        return null;
    }

    public static void idle() {
        // Runs only what is due now; delayed messages wait for later rounds.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the device's control screen as a tap on it does; the screen started must be the one given. */
    public static <T extends Activity> T openControl(BaseDevice dev, Class<T> screen) {
        T activity = controlScreen(dev, screen).get();
        idle();
        return activity;
    }

    /** The same, for a test that destroys the screen itself: its controller, just set up. */
    public static <T extends Activity> ActivityController<T> controlScreen(BaseDevice dev, Class<T> screen) {
        // A placeholder screen to start from; the intent it starts is taken and never launched
        // from it.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        dev.goToControlActivity(home);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // Fails if the device opens some other screen.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    @Override
    protected void after() {
        close();
    }

    /**
     * Stops the app's UDP channel and the stand-in, and takes the stand-in's devices and the
     * tests' own (aabbccdd...) off the app's list.
     */
    public void close() {
        DeviceFragment.stopUdpThread();
        // A screen left open may have switched the (static) heartbeat away from the base state.
        DeviceFragment.setWhatInfoToGet(DeviceFragment.DEV_BASE_INFO);
        // The ids are collected while the host is still open, before close().
        List<String> played = new ArrayList<>();
        for (DeviceHost.Device d : host.devices()) played.add(d.id);
        host.close();
        cloud.close();
        // Walks a copy, since removeDevice changes the list.
        for (BaseDevice dev : new ArrayList<>(DeviceManager.shareInstance().getDeviceList())) {
            // Ids starting with aabbccdd are the tests' own, added with discover().
            if (played.contains(dev.getDevice_id()) || dev.getDevice_id().startsWith("aabbccdd")) {
                DeviceManager.shareInstance().removeDevice(dev);
            }
        }
    }
}
