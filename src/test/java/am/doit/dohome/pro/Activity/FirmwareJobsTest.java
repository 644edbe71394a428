package am.doit.dohome.pro.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static am.doit.dohome.pro.Activity.DeviceSettingsJobsTest.clickRow;
import static am.doit.dohome.pro.Activity.DeviceSettingsJobsTest.confirm;
import static am.doit.dohome.pro.Activity.DeviceSettingsJobsTest.ctrl;
import static am.doit.dohome.pro.Activity.DeviceSettingsJobsTest.echo;
import static am.doit.dohome.pro.Activity.DeviceSettingsJobsTest.openInfo;
import static am.doit.dohome.pro.Activity.DeviceSettingsJobsTest.popup;
import static am.doit.dohome.pro.Activity.DeviceSettingsJobsTest.state;
import static am.doit.dohome.pro.TestDevice.await;

import am.doit.dohome.pro.Bean.DeviceBean;
import am.doit.dohome.pro.Bean.UpgradeBean;
import am.doit.dohome.pro.Bean.UserBean;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.MyView.Popup.FirmwareUpgradePopup;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.TestDevice;
import am.doit.dohome.pro.Utilities.Storage;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.impl.ConfirmPopupView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

// Job 27: firmware upgrade from DevInfoActivity. The test plays the device (UDP 6091 and the OTA
// channel on TCP 6093) and serves the two images over HTTP on 127.0.0.1. The upgrade server's
// version query (upgrade/u.php) is cloud and fails here; the flow is then taken up where the
// server's answer would take it.
@RunWith(RobolectricTestRunner.class)
public class FirmwareJobsTest {
    private static final String PLUG = "aabbccdd0901_DOIT_DT-PLUG";
    private static final byte F1 = (byte) 0xf1, F2 = (byte) 0xf2;

    @Rule
    public final TestDevice device = new TestDevice();
    private HttpServer http;
    private final byte[] u1 = image(300, 1);
    private final byte[] u2 = image(300, 2);

    @Before
    public void setUp() throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/u1.bin") ? u1 : path.equals("/u2.bin") ? u2 : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
    }

    @After
    public void tearDown() {
        http.stop(0);
    }

    private static byte[] image(int size, int seed) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) b[i] = (byte) (i * 7 + seed);
        return b;
    }

    private UpgradeBean bean(String file1) {
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        UpgradeBean bean = new UpgradeBean();
        bean.setVer("1.5.0");
        bean.setUrl1(base + file1);
        bean.setUrl2(base + "/u2.bin");
        return bean;
    }

    private static byte[] read(DataInputStream in, int n) throws Exception {
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    /** Plays the device's side of the OTA channel; gives back the image it was sent. */
    private static Future<byte[]> playOta(ServerSocket server) {
        FutureTask<byte[]> ota = new FutureTask<>(() -> {
            try (Socket s = server.accept()) {
                s.setSoTimeout(5000);
                DataInputStream in = new DataInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
                assertArrayEquals(new byte[]{F1, F1, 5, 0, 0, 0, 0, 0, 5, 0x7e}, read(in, 10));
                out.write(new byte[]{F2, F2, 6, 0, 1, 0x7e}); // running from slot 1: wants the other image
                assertArrayEquals(new byte[]{F1, F1, 1, 0, 0, 0, 0, 0, 1, 0x7e}, read(in, 10));
                ByteArrayOutputStream image = new ByteArrayOutputStream();
                byte[] head;
                do {
                    out.write(new byte[]{F2, F2, 7, 0, 0x7e}); // ready for the next part
                    head = read(in, 8);
                    image.write(read(in, head[3] & 0xff));
                    read(in, 2);
                } while (head[2] != 9);
                out.write(new byte[]{F2, F2, 0x0a, 0, 0x7e});
                assertArrayEquals(new byte[]{F1, F1, 3, 0, 0, 0, 0, 0, 3, 0x7e}, read(in, 10));
                return image.toByteArray();
            }
        });
        new Thread(ota).start();
        return ota;
    }

    @Test
    public void upgradeFlashesTheOtherSlotsImageOverTcp() throws Exception {
        BaseDevice plug = device.discover(PLUG, "&device_type=_DT-PLUG&sta_ip=127.0.0.1");
        DevInfoActivity a = openInfo(PLUG);
        String upgrade = a.getString(R.string.firmware_upgrade);

        clickRow(a, upgrade);
        assertEquals(ctrl("0901", "{\"cmd\":4}"), device.receiveOp("{\"cmd\":4}"));
        device.reply(echo(PLUG, "{\"cmd\":4,\"res\":0,\"dev_id\":\"" + PLUG + "\",\"ver\":\"1.4.0\",\"chip\":\"esp8266\"}"));
        String loadError = a.getString(R.string.load_error);
        assertNotNull(await(() -> loadError.equals(ShadowToast.getTextOfLatestToast())));

        // What the server's answer of a newer version leads to: the bean, then cmd 200 to the device.
        Field bean = DevInfoActivity.class.getDeclaredField("bean");
        bean.setAccessible(true);
        bean.set(a, bean("/u1.bin"));
        Method notify = DevInfoActivity.class.getDeclaredMethod("onNotifyDeviceStartOTATask", BaseDevice.class);
        notify.setAccessible(true);
        notify.invoke(a, plug);
        assertEquals(ctrl("0901", "{\"cmd\":200,\"otaen\":1}"), device.receiveOp("\"cmd\":200"));

        try (ServerSocket ota = new ServerSocket(6093, 1, InetAddress.getByName("127.0.0.1"))) {
            ota.setSoTimeout(5000);
            Future<byte[]> flashed = playOta(ota);
            device.reply(echo(PLUG, "{\"cmd\":200,\"res\":0}"));
            assertNotNull(await(() -> popup(a, ConfirmPopupView.class)));
            confirm(a);

            assertNotNull(await(() -> "1.5.0".equals(state(a, upgrade))));
            assertArrayEquals(u2, flashed.get(5, TimeUnit.SECONDS));
            assertEquals(a.getString(R.string.upgrade_ok), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void remoteDeviceCannotBeUpgraded() {
        String remote = "aabbccdd0902_DOIT_DT-PLUG";
        // Remote devices come from the account's device list, so someone is logged in.
        Storage.putUser(RuntimeEnvironment.getApplication(), new UserBean("user@example.com", "secret", "open-id", "token"));
        DeviceManager.shareInstance().createDevice(new DeviceBean(remote, "k", "Remote plug", 1, 1));
        DevInfoActivity a = openInfo(remote);

        clickRow(a, a.getString(R.string.firmware_upgrade));
        assertEquals(a.getString(R.string.remote_dev_cannot_upgrade), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingImageStopsBeforeTheDeviceIsTouched() throws Exception {
        BaseDevice plug = device.discover(PLUG, "&device_type=_DT-PLUG&sta_ip=127.0.0.1");
        DevInfoActivity a = openInfo(PLUG);
        String failed = "part1 " + a.getString(R.string.download_failed);

        new XPopup.Builder(a).asCustom(new FirmwareUpgradePopup(a, bean("/missing.bin"), plug, a)).show();
        assertNotNull(await(() -> failed.equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(new File(a.getCacheDir(), "u1.bin").exists());
    }
}
