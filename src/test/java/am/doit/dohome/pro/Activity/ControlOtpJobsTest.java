package am.doit.dohome.pro.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.doit.dohome.pro.Bean.LightBean;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.Device.OTPHelper;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.TestDevice;
import am.doit.dohome.pro.Utilities.Conversion;
import am.doit.dohome.pro.Utilities.MySpUtil;

import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The RF/BLE remote light screen. The light is the one the device list makes once a group
 * is stored for it; every command leaves as a BLE advert, read back from Robolectric's advertiser.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlOtpJobsTest {
    private static final String ID = "_DT-OTP-WYRGB";
    private BaseDevice light;

    @After
    public void tearDown() {
        // DeviceManager is one shared instance, so the light is removed or the next test would
        // find it already listed.
        DeviceManager.shareInstance().removeDevice(light);
    }

    private Ui4_OTPControlActivity open() {
        // as DeviceFragment.loadColorOtpDev does
        light = DeviceManager.shareInstance().createDevice(new LightBean(ID, ID, "RF colour light", 0, 0));
        return TestDevice.openControl(light, Ui4_OTPControlActivity.class);
    }

    /** The manufacturer data (company 0x111A) of the latest advert, as hex. */
    private static String lastAdvert() {
        // The field is read by reflection and is null until the helper has first advertised;
        // lastAdvert then gives "" and the wait goes on.
        BluetoothLeAdvertiser advertiser = ReflectionHelpers.getField(OTPHelper.getInstance(), "mBluetoothLeAdvertiser");
        AdvertiseData data = advertiser == null ? null : shadowOf(advertiser).getLastAdvertisingData();
        // Adverts are keyed by company id, and only the 0x111A block is read.
        return data == null ? "" : Conversion.Bytes2HexString(data.getManufacturerSpecificData().get(0x111A));
    }

    /** Waits for the sender thread to advertise the 8-byte command. */
    private static String awaitAdvert(String command) throws Exception {
        // Returns null until the latest advert ends with the command, so await keeps polling.
        return TestDevice.await(() -> lastAdvert().endsWith(command) ? lastAdvert() : null);
    }

    @Test
    public void groupTabAndPairingGoOutAsAdverts() throws Exception {
        Ui4_OTPControlActivity activity = open();

        activity.findViewById(R.id.otp_group2).performClick();
        assertEquals(activity.getString(R.string.otp_group2), ((TextView) activity.findViewById(R.id.topbar_title)).getText().toString());
        // The chosen group is kept in the "Otp" preferences and goes into every later advert.
        assertEquals(2, MySpUtil.getInt(activity, "Otp", "color_otp_group_id", 0));

        activity.findViewById(R.id.ui4_otp_color_pairing).performClick();
        String advert = awaitAdvert("B100000000020000");
        assertNotNull(advert);
        // header, company bytes, device, group 2, relay; then the event id and the command
        assertTrue(advert, advert.startsWith("07005354111102" + "00"));
        // 34 hex digits are 17 bytes of manufacturer data.
        assertEquals(34, advert.length());
    }

    @Test
    public void delayedOffSendsMinutesLowByteFirstAndIsRemembered() throws Exception {
        Ui4_OTPControlActivity activity = open();

        activity.findViewById(R.id.ui4_otp_color_timer).performClick();
        // Idling lets the timer dialog show before its submit button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // the wheels start at 0 h 1 min, the switch at "off"
        activity.findViewById(R.id.add_otp_delayer_submit).performClick();
        // The default 1 minute shows as 01 ahead of 00, low byte first.
        assertNotNull(awaitAdvert("8C01000000FF0000"));

        // Reopening the dialog must show the pending off that was just sent.
        activity.findViewById(R.id.ui4_otp_color_timer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String pending = ((TextView) activity.findViewById(R.id.otp_delayer_current)).getText().toString();
        assertTrue(pending, pending.endsWith(activity.getString(R.string.off)));
    }
}
