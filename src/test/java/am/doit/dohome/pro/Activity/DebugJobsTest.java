package am.doit.dohome.pro.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.doit.dohome.pro.Bean.DeviceBean;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.Fragment.DeviceFragment;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.TestDevice;
import am.doit.dohome.pro.Utilities.LogUtil;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The hidden switches: three quick taps on a title open the debug panel or flip a
 * debug display. The panel's time sync asks the cloud stand-in for its clock.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugJobsTest {
    /**
     * The id the debug panel gives its fake test plug.
     */
    private static final String TEST_PLUG = "abcd_DT-PLUG_HOMEKIT_WOL";

    @Rule
    public final TestDevice device = new TestDevice();
    private MainActivity main;

    @Before
    public void setUp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // a phone has been up for long, not 100 ms; the taps count only against that
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @After
    public void tearDown() {
        DeviceFragment.stopUdpThread();
        // These static switches outlive the test, so each is reset to keep other tests unaffected.
        LogUtil.DEBUG = false;
        LogUtil.TraceDevID = "";
        Globals.SHOW_DEV_STATE_RGB = false;
        Globals.SyncTimeComplete = false;
        Globals.TIME_OFFSET = 0;
        DeviceManager.shareInstance().clearDeviceList();
    }

    private static void tapThreeTimes(View v) {
        // No looper time passes between the clicks, so all three fall within the 500 ms window.
        for (int i = 0; i < 3; i++) v.performClick();
    }

    private void openPanel() {
        tapThreeTimes(main.findViewById(R.id.topbar_root));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the panel's drop-down menu and taps a row: menu 0 is local (1) or remote (2), menu 1
     * the test device type (0 clears it, 1 is the plug).
     */
    private void pick(int menu, int row) {
        ViewGroup dropDown = main.findViewById(R.id.dropDownMenu);
        ((ViewGroup) dropDown.getChildAt(0)).getChildAt(menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The drop-down holds its tab row first and its popup lists under the second child, one
        // list per menu.
        ViewGroup popups = (ViewGroup) ((ViewGroup) dropDown.getChildAt(1)).getChildAt(2);
        RecyclerView list = (RecyclerView) popups.getChildAt(menu);
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.test_name).performClick();
    }

    private void pressBack() {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Three taps on the title open the debug panel; a fake test device picked there is in
     * the device list when the panel is left, and its debug switch turns the debug log on.
     */
    @Test
    public void titleTripleTapOpensDebugPanelThatAddsATestDevice() {
        openPanel();
        assertNotNull(main.findViewById(R.id.dropDownMenu));

        main.findViewById(R.id.debug_main_switch).performClick();
        assertTrue(LogUtil.DEBUG);

        pick(1, 1);
        pressBack();

        assertNull(main.findViewById(R.id.dropDownMenu));
        BaseDevice plug = DeviceManager.shareInstance().getDeviceById(TEST_PLUG);
        assertNotNull(plug);
        // With no local/remote pick, the test device is local.
        assertTrue(plug.getLocal());
    }

    /** Picking "remote" makes the test device a remote one; "clear" takes it out again. */
    @Test
    public void testDeviceCanBeRemoteAndIsClearedAgain() {
        openPanel();
        pick(0, 2);
        pick(1, 1);
        pressBack();
        assertFalse(DeviceManager.shareInstance().getDeviceById(TEST_PLUG).getLocal());

        openPanel();
        pick(1, 0);
        pressBack();
        assertNull(DeviceManager.shareInstance().getDeviceById(TEST_PLUG));
    }

    /** The panel's time sync takes the cloud's clock (get_iot_time.php): this clock's error is near 0. */
    @Test
    public void timeSyncTakesTheCloudsClock() throws Exception {
        openPanel();
        main.findViewById(R.id.topbar_otp_aync).performClick();
        assertNotNull(TestDevice.await(() -> Globals.SyncTimeComplete));
        // An offset under two seconds means the app's clock agrees with the cloud's.
        assertTrue(String.valueOf(Globals.TIME_OFFSET), Math.abs(Globals.TIME_OFFSET) < 2000);
    }

    /** Taps spread over more than 500 ms, or only two, open nothing. */
    @Test
    public void slowOrTooFewTapsOpenNothing() {
        View title = main.findViewById(R.id.topbar_root);
        title.performClick();
        title.performClick();
        // 600 ms puts the third tap past the 500 ms window, so the count starts again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        title.performClick();
        assertNull(main.findViewById(R.id.dropDownMenu));
    }

    /** Three taps on the device tab's header switch the device state text to RGB and back. */
    @Test
    public void deviceHeaderTripleTapSwitchesStateDisplay() {
        View header = main.findViewById(R.id.layout_header_root);
        tapThreeTimes(header);
        assertTrue(Globals.SHOW_DEV_STATE_RGB);
        tapThreeTimes(header);
        assertFalse(Globals.SHOW_DEV_STATE_RGB);
    }

    /** Three taps on a light's title make it the one device whose log lines are traced. */
    @Test
    public void lightTitleTripleTapTracesThatDevice() {
        String id = "aabbccdd6101_DOIT_DT-WYRGB";
        DeviceManager.shareInstance().createDevice(new DeviceBean(id, "key", "Light", 1, 0));
        Bundle bundle = new Bundle();
        bundle.putString("devId", id);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Ui4_DeviceControlActivity.class)
                .putExtra("bundle", bundle);
        Ui4_DeviceControlActivity light = Robolectric.buildActivity(Ui4_DeviceControlActivity.class, intent).setup().get();

        tapThreeTimes(light.findViewById(R.id.topbar_root));
        // The traced id is the device number from "aabbccdd6101_...", i.e. 6101; a second triple
        // tap clears it.
        assertEquals("6101", LogUtil.TraceDevID);
        tapThreeTimes(light.findViewById(R.id.topbar_root));
        assertEquals("", LogUtil.TraceDevID);
    }
}
