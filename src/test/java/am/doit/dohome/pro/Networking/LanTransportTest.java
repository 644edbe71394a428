package am.doit.dohome.pro.Networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static am.doit.dohome.pro.TestDevice.await;

import am.doit.dohome.pro.Bean.PlugBean;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.Device.Plug;
import am.doit.dohome.pro.TestDevice;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The test plays the device on 127.0.0.1: it answers the discovery ping on UDP 6091 and the
 * commands on UDP 6091 / TCP 5555, and checks that the replies reach DeviceFragment's parsing and
 * the Plug's parseState.
 */
@RunWith(RobolectricTestRunner.class)
public class LanTransportTest {
    @Rule
    public final TestDevice device = new TestDevice();

    private BaseDevice discover(String id, String extra) throws Exception {
        return device.discover(id, "&device_type=_DT-PLUG" + extra);
    }

    private static boolean isOn(BaseDevice dev) {
        return ((PlugBean) dev.getDeviceInfo()).getOnOff();
    }

    @Test
    public void discoveryPongAddsLocalDevice() throws Exception {
        BaseDevice dev = discover("aabbccdd0001_DOIT_DT-PLUG", "&compandy_id=_HOMEKIT&sta_ip=127.0.0.1&host_ip=127.0.0.1");
        assertTrue(dev instanceof Plug);
        assertTrue(dev.getDeviceInfo().getLocal());
        assertEquals("127.0.0.1", dev.getStaIp());
        assertEquals("_HOMEKIT", dev.getCompanyId());
    }

    @Test
    public void udpCtrlEchoReachesParseState() throws Exception {
        final BaseDevice dev = discover("aabbccdd0002_DOIT_DT-PLUG", "&sta_ip=127.0.0.1");
        assertFalse(isOn(dev));
        dev.sendCommandSingle("{\"cmd\":25}\r\n", 3);
        assertEquals("cmd=ctrl&devices={[0002]}&op={\"cmd\":25}\r\n", device.receive());
        device.reply("cmd=echo&dev=aabbccdd0002_DOIT_DT-PLUG&op={\"cmd\":25,\"soft_poweroff\":0}\r\n");
        assertNotNull(await(() -> isOn(dev)));
    }

    @Test
    public void tcpLineReachesParseState() throws Exception {
        final BaseDevice dev = discover("aabbccdd0003_DOIT_DT-PLUG", "&sta_ip=127.0.0.1");
        try (ServerSocket server = new ServerSocket(5555, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(3000);
            dev.sendCommandSingle("{\"cmd\":25}\r\n", 2);
            try (Socket s = server.accept()) {
                s.setSoTimeout(3000);
                assertEquals("{\"cmd\":25}", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
                s.getOutputStream().write("{\"cmd\":25,\"soft_poweroff\":0}\r\n".getBytes());
                assertNotNull(await(() -> isOn(dev)));
            }
        }
    }

    @Test
    public void repliesOutsideTheRulesAreDropped() throws Exception {
        final BaseDevice dev = discover("aabbccdd0004_DOIT_DT-PLUG", "&sta_ip=127.0.0.1");
        // A segment without "=" spoils the whole echo; an echo for another id, and a reply that
        // is not a pong, change nothing.
        device.reply("cmd=echo&dev=aabbccdd0004_DOIT_DT-PLUG&op={\"cmd\":25,\"soft_poweroff\":0}&junk");
        device.reply("cmd=echo&dev=aabbccdd9999_DOIT_DT-PLUG&op={\"cmd\":25,\"soft_poweroff\":0}");
        device.reply("cmd=ping&device_id=aabbccdd0005_DOIT_DT-PLUG");
        // Replies are handled in order, so once this pong is in, the ones above have been seen.
        // It names no company: the device gets the default _DOIT.
        device.reply("cmd=pong&device_id=aabbccdd0006_DOIT_DT-PLUG&device_key=k&device_name=Marker&sta_ip=127.0.0.1\r\n");
        BaseDevice marker = await(() -> DeviceManager.shareInstance().getDeviceById("aabbccdd0006_DOIT_DT-PLUG"));
        assertEquals("_DOIT", marker.getCompanyId());
        assertFalse(isOn(dev));
        assertNull(DeviceManager.shareInstance().getDeviceById("aabbccdd0005_DOIT_DT-PLUG"));
    }
}
