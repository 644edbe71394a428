/*
 * Runs a firmware upgrade from DevInfoActivity against the device host and cloud that the
 * TestDevice rule provides. offer() finds the plug through the app's UDP scan, opens its info
 * screen, taps the upgrade row, and waits for the cloud's offer to appear as a ConfirmPopupView.
 * The success test confirms and checks the row's version, the upgrade_ok toast, and the version
 * and slot on the host's plug. The failure test closes the cloud before confirming and checks that
 * the plug stays at 1.4.0 in slot 1. A remote device instead gets only a toast.
 */
package am.doit.dohome.pro.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static am.doit.dohome.pro.Activity.DeviceSettingsJobsTest.clickRow;
import static am.doit.dohome.pro.Activity.DeviceSettingsJobsTest.confirm;
import static am.doit.dohome.pro.Activity.DeviceSettingsJobsTest.openInfo;
import static am.doit.dohome.pro.Activity.DeviceSettingsJobsTest.popup;
import static am.doit.dohome.pro.Activity.DeviceSettingsJobsTest.state;
import static am.doit.dohome.pro.TestDevice.await;

import am.doit.dohome.pro.Bean.DeviceBean;
import am.doit.dohome.pro.Bean.UserBean;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.Fragment.DeviceFragment;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.TestDevice;
import am.doit.dohome.pro.Utilities.Storage;

import com.lxj.xpopup.impl.ConfirmPopupView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.CloudHost;
import standin.DeviceHost;

// Firmware upgrade from DevInfoActivity, for the device stand-in's plug on the LAN: cmd 4,
// the cloud stand-in's upgrade/u.php, cmd 200, the two images downloaded from the cloud stand-in,
// then the OTA frames on TCP 6093 to the plug.
@RunWith(RobolectricTestRunner.class)
public class FirmwareJobsTest {
    /**
     * The plug is looked up by this id in device.host(), which holds the host-side version and
     * slot.
     */
    private static final String PLUG = "020000000013_DOIT_DT-PLUG";

    @Rule
    public final TestDevice device = new TestDevice();

    /** Finds the plug, taps its upgrade row and waits for the offer of the cloud's firmware. */
    private DevInfoActivity offer() throws Exception {
        // Uses the app's shared UDP thread instead of discover(), so the plug arrives through the
        // app's own scan.
        DeviceFragment.udpThread.udpStartScanning();
        assertNotNull(await(() -> DeviceManager.shareInstance().getDeviceById(PLUG)));
        DevInfoActivity a = openInfo(PLUG);
        clickRow(a, a.getString(R.string.firmware_upgrade));
        // Returns only once the offer popup is in the content frame; tests then confirm or cut the
        // cloud.
        assertNotNull(await(() -> popup(a, ConfirmPopupView.class)));
        return a;
    }

    @Test
    public void upgradeFlashesTheCloudsFirmwareOverTcp() throws Exception {
        DevInfoActivity a = offer();
        confirm(a);

        String upgrade = a.getString(R.string.firmware_upgrade);
        // The row shows the cloud's FIRMWARE_VER only after the whole flash has finished.
        assertNotNull(await(() -> CloudHost.FIRMWARE_VER.equals(state(a, upgrade))));
        assertEquals(a.getString(R.string.upgrade_ok), ShadowToast.getTextOfLatestToast());
        DeviceHost.Device plug = device.host().get(PLUG);
        assertEquals(CloudHost.FIRMWARE_VER, plug.ver);
        // The image lands in slot 2, while the failure test leaves the plug in slot 1.
        assertEquals(2, plug.slot);
    }

    @Test
    public void failedDownloadStopsBeforeTheDeviceIsTouched() throws Exception {
        DevInfoActivity a = offer();
        // Closing the cloud before confirming makes the first download fail, reported as "part1 "
        // followed by download_failed.
        device.cloud().close();
        confirm(a);

        String failed = "part1 " + a.getString(R.string.download_failed);
        assertNotNull(await(() -> failed.equals(ShadowToast.getTextOfLatestToast())));
        DeviceHost.Device plug = device.host().get(PLUG);
        assertEquals("1.4.0", plug.ver);
        assertEquals(1, plug.slot);
    }

    @Test
    public void remoteDeviceCannotBeUpgraded() {
        String remote = "aabbccdd0902_DOIT_DT-PLUG";
        // Remote devices come from the account's device list, so someone is logged in.
        Storage.putUser(RuntimeEnvironment.getApplication(), new UserBean("user@example.com", "secret", "open-id", "token"));
        // A device created from a DeviceBean is treated as remote, so the upgrade row only shows
        // remote_dev_cannot_upgrade.
        DeviceManager.shareInstance().createDevice(new DeviceBean(remote, "k", "Remote plug", 1, 1));
        DevInfoActivity a = openInfo(remote);

        clickRow(a, a.getString(R.string.firmware_upgrade));
        assertEquals(a.getString(R.string.remote_dev_cannot_upgrade), ShadowToast.getTextOfLatestToast());
    }
}
