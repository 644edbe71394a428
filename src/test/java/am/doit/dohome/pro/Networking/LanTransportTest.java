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
import am.doit.dohome.pro.Fragment.DeviceFragment;
import am.doit.dohome.pro.TestDevice;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The test scripts a device's answers to the discovery ping and the commands on UDP 6091 (and a
 * stand-in plug answers on TCP 5555), and checks that the replies reach DeviceFragment's parsing
 * and the Plug's parseState.
 */
@RunWith(RobolectricTestRunner.class)
public class LanTransportTest {
    @Rule
    public final TestDevice device = new TestDevice();

    private BaseDevice discover(String id, String extra) throws Exception {
        // Every device here is a plug; extra adds further fields to the pong.
        return device.discover(id, "&device_type=_DT-PLUG" + extra);
    }

    private static boolean isOn(BaseDevice dev) {
        return ((PlugBean) dev.getDeviceInfo()).getOnOff();
    }

    @Test
    public void discoveryPongAddsLocalDevice() throws Exception {
        // The company field is spelt compandy_id here; discover reads company_id first and this
        // spelling otherwise.
        BaseDevice dev = discover("aabbccdd0001_DOIT_DT-PLUG", "&compandy_id=_HOMEKIT&sta_ip=127.0.0.1&host_ip=127.0.0.1");
        assertTrue(dev instanceof Plug);
        // Found by the LAN scan, so the device counts as local.
        assertTrue(dev.getDeviceInfo().getLocal());
        assertEquals("127.0.0.1", dev.getStaIp());
        assertEquals("_HOMEKIT", dev.getCompanyId());
    }

    @Test
    public void udpCtrlEchoReachesParseState() throws Exception {
        final BaseDevice dev = discover("aabbccdd0002_DOIT_DT-PLUG", "&sta_ip=127.0.0.1");
        assertFalse(isOn(dev));
        dev.sendCommandSingle("{\"cmd\":25}\r\n", 3);
        // The app names the device by the four characters before _DOIT, so aabbccdd0002 goes out
        // as [0002].
        assertEquals("cmd=ctrl&devices={[0002]}&op={\"cmd\":25}\r\n", device.receive());
        // soft_poweroff 0 in the echo has to end with the plug reading on.
        device.reply("cmd=echo&dev=aabbccdd0002_DOIT_DT-PLUG&op={\"cmd\":25,\"soft_poweroff\":0}\r\n");
        // await gives null on timeout, so this fails if the state never turns on.
        assertNotNull(await(() -> isOn(dev)));
    }

    @Test
    public void tcpLineReachesParseState() throws Exception {
        // The stand-in's own plug, found by a scan, answers on TCP from its state.
        String id = "020000000013_DOIT_DT-PLUG";
        device.host().get(id).on = true;
        DeviceFragment.udpThread.udpStartScanning();
        final BaseDevice dev = await(() -> DeviceManager.shareInstance().getDeviceById(id));
        assertFalse(isOn(dev));
        dev.sendCommandSingle("{\"cmd\":25}\r\n", 2);
        assertNotNull(await(() -> isOn(dev)));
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
        // Neither the spoilt echo nor the echo for 9999 turned the plug on.
        assertFalse(isOn(dev));
        // A ping is not a pong, so no device was added for it.
        assertNull(DeviceManager.shareInstance().getDeviceById("aabbccdd0005_DOIT_DT-PLUG"));
    }
}
