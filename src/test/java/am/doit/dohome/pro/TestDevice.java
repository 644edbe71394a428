package am.doit.dohome.pro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.Fragment.DeviceFragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Plays a Wi-Fi device on 127.0.0.1 for the tests: it receives the app's discovery ping and
 * control lines on UDP 6091 and answers them. The app reaches it through DeviceFragment's UDP
 * thread, with -Ddohome.lan.ip=127.0.0.1 pointing the broadcast here. A test class holds it as
 * {@code @Rule public final TestDevice device = new TestDevice();}, or calls {@link #start()}
 * and {@link #close()} itself when the device is to come up partway through a test.
 */
public class TestDevice extends ExternalResource {
    private DatagramSocket socket;
    private SocketAddress app;

    /** A device that is up at once; close it in @After. */
    public static TestDevice start() throws Exception {
        TestDevice device = new TestDevice();
        device.before();
        return device;
    }

    @Override
    protected void before() throws Exception {
        System.setProperty("dohome.lan.ip", "127.0.0.1");
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 6091));
        socket.setSoTimeout(3000);
        DeviceFragment.startUdpThread();
    }

    /** The next datagram the app sends, or null when none comes within the timeout. */
    public String receive() throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
        try {
            socket.receive(p);
        } catch (SocketTimeoutException e) {
            return null;
        }
        app = p.getSocketAddress();
        return new String(p.getData(), 0, p.getLength());
    }

    /** The next control line whose op contains the text, skipping others (heartbeats, pings). */
    public String receiveOp(String text) throws Exception {
        for (int i = 0; i < 40; i++) {
            String msg = receive();
            if (msg == null) return null;
            if (msg.startsWith("cmd=ctrl") && msg.contains(text)) return msg;
        }
        return null;
    }

    public void reply(String msg) throws Exception {
        byte[] b = msg.getBytes();
        socket.send(new DatagramPacket(b, b.length, app));
    }

    /**
     * Discovery: ping out, pong back; returns the device the app made from the pong. The fields
     * follow the device id in the pong, e.g. "&device_type=_DT-PLUG&sta_ip=127.0.0.1" (give
     * sta_ip, or the app would talk to the access-point default).
     */
    public BaseDevice discover(final String id, String fields) throws Exception {
        DeviceFragment.udpThread.udpStartScanning();
        assertEquals("cmd=ping\r\n", receive());
        reply("cmd=pong&device_id=" + id + "&device_key=k1&device_name=Dev" + fields + "\r\n");
        return await(() -> DeviceManager.shareInstance().getDeviceById(id));
    }

    /** Idles the main looper until the condition gives a value that is not null or false. */
    public static <T> T await(Callable<T> c) throws Exception {
        for (int i = 0; i < 100; i++) {
            idle();
            T v = c.call();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            Thread.sleep(30);
        }
        return null;
    }

    public static void idle() {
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
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        dev.goToControlActivity(home);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    @Override
    protected void after() {
        close();
    }

    public void close() {
        DeviceFragment.stopUdpThread();
        // A screen left open may have switched the (static) heartbeat away from the base state.
        DeviceFragment.setWhatInfoToGet(DeviceFragment.DEV_BASE_INFO);
        socket.close();
        for (BaseDevice dev : new ArrayList<>(DeviceManager.shareInstance().getDeviceList())) {
            if (dev.getDevice_id().startsWith("aabbccdd")) DeviceManager.shareInstance().removeDevice(dev);
        }
    }
}
