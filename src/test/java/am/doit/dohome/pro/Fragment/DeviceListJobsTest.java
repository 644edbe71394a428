package am.doit.dohome.pro.Fragment;

import static am.doit.dohome.pro.TestDevice.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.doit.dohome.pro.Activity.MainActivity;
import am.doit.dohome.pro.Bean.UserBean;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.TestDevice;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.Storage;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.DeviceHost;

/**
 * Tab 0 of MainActivity: the list the LAN scan and the cloud's device list fill, its heartbeat,
 * pull to refresh, and the row buttons (power, delete). The test device on 127.0.0.1 answers the
 * scan; the cloud stand-in lists an account's devices and passes their commands on.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceListJobsTest {
    private static final String PLUG = "aabbccdd0151_DOIT_DT-PLUG";
    private static final String LIGHT = "aabbccdd0152_DOIT_DT-WYRGB";
    @Rule
    public final TestDevice device = new TestDevice();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // DeviceManager is a singleton that outlives a test, so devices from earlier tests are
        // cleared.
        DeviceManager.shareInstance().clearDeviceList();
        // The heartbeat asks for the basic state (cmd 25), as when the app starts.
        DeviceFragment.setWhatInfoToGet(DeviceFragment.DEV_BASE_INFO);
        // MainActivity's device tab starts a UDP channel of its own; only that one is to run.
        DeviceFragment.stopUdpThread();
    }

    @After
    public void tearDown() {
        DeviceManager.shareInstance().clearDeviceList();
    }

    /** Opens the app's main screen and answers its scan with the given devices. */
    private void openListWith(String... ids) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // idle(0) runs what is already due, which sends the first scan ping.
        idle(0);
        assertEquals("cmd=ping\r\n", device.receive());
        for (String id : ids) {
            // The name is characters 8 to 11 of the id, e.g. "aabbccdd0151_..." gives "0151",
            // which row() looks for.
            device.reply("cmd=pong&device_id=" + id + "&device_key=k&device_name=" + id.substring(8, 12)
                    + "&sta_ip=127.0.0.1\r\n");
        }
        for (String id : ids) {
            // Pongs are handled asynchronously, so each device is awaited before the list is read.
            assertNotNull(await(() -> DeviceManager.shareInstance().getDeviceById(id)));
        }
        // Half a second of main-looper time lets the list take up the found devices.
        idle(500);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The list row showing this name, or null. */
    private View row(String name) {
        RecyclerView list = main.findViewById(R.id.rv_device_list);
        // A fixed 1080×4000 layout makes every row a child view before the search.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (name.equals(((TextView) item.findViewById(R.id.tv_DeviceName)).getText().toString())) return item;
        }
        // null instead of throwing lets tests assert that a row has gone.
        return null;
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    /** The next scan ping, skipping heartbeats. */
    private String nextPing() throws Exception {
        String msg;
        do {
            msg = device.receive();
        } while (msg != null && !msg.startsWith("cmd=ping"));
        return msg;
    }

    /** The popup shown last (popups are added on top of the activity's content). */
    private View topPopup() {
        ViewGroup content = main.findViewById(android.R.id.content);
        // Popups are added last, so the top one is the content view's last child.
        return content.getChildAt(content.getChildCount() - 1);
    }

    private void pullToRefresh() {
        View pull = main.findViewById(R.id.swipe_layout_refresh_device);
        long t = SystemClock.uptimeMillis();
        // A downward drag from y 10 to 400, all at one timestamp, is taken as a pull.
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 200, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 400, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    // The scan fills the list (the remote-control lights come from prefs), and the 3 s
    // heartbeat's cmd 25 answer shows in the row.
    @Test
    public void scanFillsListAndHeartbeatKeepsStateCurrent() throws Exception {
        // A warm_otp_group_id in the Otp prefs adds the remote-control light row without any scan.
        MySpUtil.putInt(RuntimeEnvironment.getApplication(), "Otp", "warm_otp_group_id", 0xff);
        openListWith(PLUG);

        View plug = row("0151");
        assertEquals(main.getString(R.string.local_device), text(plug, R.id.tv_NetState));
        assertEquals(main.getString(R.string.off), text(plug, R.id.tv_DeviceState));
        assertNotNull(row(main.getString(R.string.otp_ble_temp_light)));

        // 3000 ms is one heartbeat, which asks the plug for cmd 25.
        idle(3000);
        assertEquals("cmd=ctrl&devices={[0151]}&op={\"cmd\":25}\r\n", device.receiveOp("\"cmd\":25"));
        // soft_poweroff 0 in the answer marks the plug as on.
        device.reply("cmd=echo&dev=" + PLUG + "&op={\"cmd\":25,\"soft_poweroff\":0}\r\n");
        assertNotNull(await(() -> DeviceManager.shareInstance().getDeviceById(PLUG).isTurnedOn()));
        // The row shows the new state only after the next heartbeat tick.
        idle(3000);
        assertEquals(main.getString(R.string.on), text(row("0151"), R.id.tv_DeviceState));
    }

    // Pulling the list down scans again. Every scan counts a device down from 4 (a pong
    // starts it there again), so one that stops answering goes at the third silent refresh.
    @Test
    public void pullToRefreshScansAgainAndDropsSilentDevice() throws Exception {
        openListWith(PLUG);
        // The first scan was scan 1. No pong is sent inside this loop.
        for (int scan = 2; scan <= 4; scan++) {
            assertNotNull(row("0151"));
            pullToRefresh();
            idle(0);
            assertEquals("cmd=ping\r\n", nextPing());
            idle(500);
        }
        assertNull(DeviceManager.shareInstance().getDeviceById(PLUG));
        assertNull(row("0151"));
    }

    // For a device off the LAN: bound to the account, it comes from the cloud's
    // list, the heartbeat asks its state through wx.php, and its row's buttons switch it through
    // publish.php, rename it with device_modify.php (the name whole, '&' and all) and remove it
    // with device_delete.php, so the cloud no longer lists it.
    @Test
    public void remoteDeviceIsPolledSwitchedAndRemovedThroughTheCloud() throws Exception {
        UserBean user = device.account("user@example.com");
        Storage.putUser(RuntimeEnvironment.getApplication(), user);
        DeviceHost.Device garage = device.host().get("020000000022_DOIT_DT-PLUG");
        // The plug is turned on so the heartbeat's query through the cloud finds it on.
        garage.on = true;
        device.cloud().bind(user.getUid(), garage.id, garage.key, garage.name);
        // Nothing answers the LAN scan, so the row can only come from the cloud's list.
        openListWith();

        assertNotNull(await(() -> row(garage.name)));
        assertEquals(main.getString(R.string.remote_device), text(row(garage.name), R.id.tv_NetState));
        idle(3000);
        assertNotNull(await(() -> DeviceManager.shareInstance().getDeviceById(garage.id).isTurnedOn()));
        idle(3000);
        assertEquals(main.getString(R.string.on), text(row(garage.name), R.id.tv_DeviceState));

        row(garage.name).findViewById(R.id.iv_PowerOn).performClick();
        // The button's command reaches the plug through the cloud and turns it off.
        assertNotNull(await(() -> !garage.on));

        // The account's device list as the cloud reports it, read to see its stored name and
        // entries.
        String list = "https://cloud.example/mobile_app/device_list_led.php?open_id=" + user.getOpenId() + "&token=" + user.getToken();
        row(garage.name).findViewById(R.id.btn_device_rename).performClick();
        ((EditText) topPopup().findViewById(R.id.et_input)).setText("Porch & patio");
        topPopup().findViewById(R.id.tv_confirm).performClick();
        assertNotNull(await(() -> TestDevice.get(list).contains("\"Porch & patio\"")));
        pullToRefresh();
        assertNotNull(await(() -> row("Porch & patio")));

        // a delete the cloud refuses for an expired session keeps the row
        String token = user.getToken();
        // A token the cloud refuses.
        user.setToken("expired");
        Storage.putUser(RuntimeEnvironment.getApplication(), user);
        row("Porch & patio").findViewById(R.id.btn_device_delete).performClick();
        topPopup().findViewById(R.id.tv_confirm).performClick();
        assertNotNull(await(() -> main.getString(R.string.action_failed).equals(ShadowToast.getTextOfLatestToast())));
        assertNotNull(row("Porch & patio"));
        // The real token is restored so the second delete is accepted.
        user.setToken(token);
        Storage.putUser(RuntimeEnvironment.getApplication(), user);

        row("Porch & patio").findViewById(R.id.btn_device_delete).performClick();
        topPopup().findViewById(R.id.tv_confirm).performClick();
        assertNotNull(await(() -> row("Porch & patio") == null));
        assertFalse(TestDevice.get(list).contains(garage.id));
    }

    // The row's power button sends cmd 6 on:1 to a light and cmd 5 op:1 to a plug.
    @Test
    public void rowPowerButtonTurnsLightAndPlugOn() throws Exception {
        openListWith(LIGHT, PLUG);

        row("0152").findViewById(R.id.iv_PowerOn).performClick();
        // The light gets cmd 6 with r, g, b 0, w 2500 and m 0 alongside on:1.
        assertEquals("cmd=ctrl&devices={[0152]}&op={\"cmd\":6,\"r\":0,\"g\":0,\"b\":0,\"w\":2500,\"m\":0,\"on\":1}\r\n",
                device.receiveOp("\"cmd\":6"));

        row("0151").findViewById(R.id.iv_PowerOn).performClick();
        assertEquals("cmd=ctrl&devices={[0151]}&op={\"cmd\":5,\"op\":1}\r\n", device.receiveOp("\"cmd\":5"));
        // After the command, the plug's power button shows as selected.
        assertTrue(row("0151").findViewById(R.id.iv_PowerOn).isSelected());
    }

    // The swipe menu's delete refuses a device found on the LAN and removes a
    // remote-control light locally after the confirm.
    @Test
    public void swipeDeleteRefusesLanDeviceAndRemovesRemoteControlLight() throws Exception {
        MySpUtil.putInt(RuntimeEnvironment.getApplication(), "Otp", "warm_otp_group_id", 0xff);
        openListWith(PLUG);

        row("0151").findViewById(R.id.btn_device_delete).performClick();
        assertEquals(main.getString(R.string.cannot_remove_local_device), ShadowToast.getTextOfLatestToast());
        assertNotNull(DeviceManager.shareInstance().getDeviceById(PLUG));

        String otpName = main.getString(R.string.otp_ble_temp_light);
        row(otpName).findViewById(R.id.btn_device_delete).performClick();
        topPopup().findViewById(R.id.tv_confirm).performClick();
        // The remote-control light is listed under the id "_DT-OTP-WY".
        assertNull(DeviceManager.shareInstance().getDeviceById("_DT-OTP-WY"));
        // The delete also drops the group id from the Otp prefs, so the light isn't added back on
        // the next start.
        assertFalse(MySpUtil.getMap(main, "Otp").containsKey("warm_otp_group_id"));
        assertNull(row(otpName));
    }
}
