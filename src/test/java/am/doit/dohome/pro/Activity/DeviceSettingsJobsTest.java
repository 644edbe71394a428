/*
 * Drives DevInfoActivity under Robolectric against the TestDevice rule, which plays the device on
 * the loopback address. Most tests discover a device, open its info screen through openInfo, and
 * tap rows or popups. They then check the exact control line the device receives, the row text
 * after a scripted echo reply, stored preferences, or the next started activity. The remote-light
 * tests instead create a virtual device in the shared DeviceManager and remove it again in
 * finally. The static helpers openInfo, echo, ctrl, bound, row, state, clickRow, popup and confirm
 * are reused by the other job tests in this package through static imports.
 */
package am.doit.dohome.pro.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static am.doit.dohome.pro.TestDevice.await;

import am.doit.dohome.pro.Adapter.MyBaseAdapter;
import am.doit.dohome.pro.Bean.LightBean;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.Fragment.DeviceFragment;
import am.doit.dohome.pro.MyView.Popup.FAEPopupView;
import am.doit.dohome.pro.MyView.Popup.MeshDevicePopupView;
import am.doit.dohome.pro.MyView.Popup.MyInputCenterPopupView;
import am.doit.dohome.pro.MyView.Popup.StripPinSetPopupView;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.TestDevice;
import am.doit.dohome.pro.Utilities.MySpUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// Device settings screen (DevInfoActivity) jobs: reset, power-on state, inching, strip LEDs,
// mesh followers, manual/FAQ. The test plays the device on 127.0.0.1 (TestDevice).
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsJobsTest {
    /**
     * The last four characters before "_DOIT_" are the short id that control lines carry, so this
     * plug is addressed as ctrl("0101", ...) and the strip as ctrl("0301", ...).
     */
    private static final String PLUG = "aabbccdd0101_DOIT_DT-PLUG";
    private static final String STRIP = "aabbccdd0301_DOIT_STRIPE-WS2812";

    /**
     * The Robolectric application, used to read the preferences that the screens under test write.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * A fresh TestDevice for each test; its discover, reply and receiveOp calls script the device
     * side.
     */
    @Rule
    public final TestDevice device = new TestDevice();

    /**
     * The id goes into a Bundle under "devId", and that Bundle goes into the extra "bundle"; the
     * timer, plug and repeater screens in these tests are opened the same way. setup() creates,
     * starts and resumes the activity, so the rows exist before the test reads them.
     */
    static DevInfoActivity openInfo(String id) {
        Bundle bundle = new Bundle();
        bundle.putString("devId", id);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DevInfoActivity.class).putExtra("bundle", bundle);
        return Robolectric.buildActivity(DevInfoActivity.class, intent).setup().get();
    }

    /**
     * Builds a reply as the device sends it, with the full id and a CRLF ending. For example,
     * echo(PLUG, "{...}") gives "cmd=echo&dev=aabbccdd0101_DOIT_DT-PLUG&op={...}\r\n".
     */
    static String echo(String id, String op) {
        return "cmd=echo&dev=" + id + "&op=" + op + "\r\n";
    }

    /**
     * Builds the whole line the app is expected to send. For example, ctrl("0101",
     * "{\"cmd\":201,\"en\":1}") is "cmd=ctrl&devices={[0101]}&op={\"cmd\":201,\"en\":1}\r\n",
     * which tests compare with the full line that receiveOp returns.
     */
    static String ctrl(String shortId, String op) {
        return "cmd=ctrl&devices={[" + shortId + "]}&op=" + op + "\r\n";
    }

    /** Row pos of the list, bound afresh from its adapter (rows below the screen are not laid out). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static View bound(RecyclerView list, int pos) {
        // The raw adapter type lets any list be driven without knowing its holder class, hence the
        // unchecked and rawtypes suppression.
        RecyclerView.Adapter adapter = list.getAdapter();
        // The holder is created with the list as parent but is never attached. Clicks on its views
        // still run whatever the adapter bound for position pos, even for rows that were never
        // laid out.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(pos));
        adapter.bindViewHolder(holder, pos);
        return holder.itemView;
    }

    /** The settings row with this title. */
    static View row(Activity a, String title) {
        // Every position is rebound on each call, so the text found reflects the adapter's current
        // data rather than a stale child.
        RecyclerView list = a.findViewById(R.id.dev_info_settings);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View v = bound(list, i);
            // The title must match exactly, and the first matching row wins.
            if (title.equals(((TextView) v.findViewById(R.id.setting_title)).getText().toString())) return v;
        }
        // An AssertionError makes a missing row fail the test like any assert, with the title in
        // the message.
        throw new AssertionError("no row " + title);
    }

    static String state(Activity a, String title) {
        // Reads the setting_state text of a freshly bound row. Tests poll it inside await until a
        // reply has been applied.
        return ((TextView) row(a, title).findViewById(R.id.setting_state)).getText().toString();
    }

    static void clickRow(Activity a, String title) {
        // The click goes to the setting_item child of the bound row.
        row(a, title).findViewById(R.id.setting_item).performClick();
    }

    /** The top popup of this type in the activity's content frame. */
    static <T extends View> T popup(Activity a, Class<T> type) {
        // Scanning the content frame from its last child down returns the most recently added
        // matching popup. It returns null when there is none, which the remote-light test asserts.
        ViewGroup content = a.findViewById(android.R.id.content);
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            if (type.isInstance(content.getChildAt(i))) return type.cast(content.getChildAt(i));
        }
        return null;
    }

    /** Taps "confirm" on the top popup that has one. */
    static void confirm(Activity a) {
        // Runs pending main-thread work first, so a popup that has been posted but not yet added
        // is found.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = a.findViewById(android.R.id.content);
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            // The first child from the top that contains a tv_confirm view gets the click; popups
            // without one are skipped.
            View button = content.getChildAt(i).findViewById(R.id.tv_confirm);
            if (button != null) {
                button.performClick();
                return;
            }
        }
        fail("no confirm popup");
    }

    private static String lastToast() {
        // Flushes the main looper so a toast posted from a callback is shown before the latest
        // toast's text is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void factoryResetAppearsForNewFirmwareAndSendsCmd201() throws Exception {
        device.discover(PLUG, "&device_type=_DT-PLUG&sta_ip=127.0.0.1");
        DevInfoActivity a = openInfo(PLUG);
        View reset = a.findViewById(R.id.dev_info_reset);
        // Before any version reply the reset button must not be VISIBLE; this holds for both GONE
        // and INVISIBLE.
        assertNotEquals(View.VISIBLE, reset.getVisibility());

        // A cmd-4 reply reporting 1.4.0 reveals the button, while 1.3.9 in the next test keeps it
        // hidden.
        device.reply(echo(PLUG, "{\"cmd\":4,\"res\":0,\"ver\":\"1.4.0\"}"));
        assertNotNull(await(() -> reset.getVisibility() == View.VISIBLE));
        reset.performClick();
        // cmd 201 is expected only after the confirmation popup is accepted, and the screen then
        // starts MainActivity.
        confirm(a);

        // receiveOp is given a fragment of the op, and its result is compared with the whole
        // expected line.
        assertEquals(ctrl("0101", "{\"cmd\":201,\"en\":1}"), device.receiveOp("\"cmd\":201"));
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void factoryResetStaysHiddenUpToFirmware139() throws Exception {
        device.discover(PLUG, "&device_type=_DT-PLUG&sta_ip=127.0.0.1");
        DevInfoActivity a = openInfo(PLUG);
        String upgrade = a.getString(R.string.firmware_upgrade);

        device.reply(echo(PLUG, "{\"cmd\":4,\"res\":0,\"ver\":\"1.3.9\"}"));
        // Waiting until the firmware row shows 1.3.9 proves the reply was handled. Without it, the
        // hidden-button check could pass only because nothing had arrived yet.
        assertNotNull(await(() -> "1.3.9".equals(state(a, upgrade))));
        assertNotEquals(View.VISIBLE, a.findViewById(R.id.dev_info_reset).getVisibility());
    }

    private void pickListItem(Activity a, int pos) {
        // The popup list must be laid out first, because findViewHolderForAdapterPosition only
        // returns laid-out rows, unlike bound().
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = a.findViewById(R.id.rv_popup_center);
        list.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.base_item_root).performClick();
    }

    @Test
    public void plugPowerOnStateIsSentAndShownOnReply() throws Exception {
        device.discover(PLUG, "&device_type=_DT-PLUG&sta_ip=127.0.0.1");
        DevInfoActivity a = openInfo(PLUG);
        String title = a.getString(R.string.turn_on_state);
        // With nothing stored, the power-on row reads keep_up.
        assertEquals(a.getString(R.string.keep_up), state(a, title));

        clickRow(a, title);
        // List item 1 sends op 1 and ends up shown as turn_on; item 0 sends op 0 in the next test.
        pickListItem(a, 1);
        assertEquals(ctrl("0101", "{\"cmd\":12,\"op\":1}"), device.receiveOp("\"cmd\":12"));
        // kept only once the plug confirms
        assertEquals(-1, MySpUtil.getInt(ctx, "StateOn", PLUG + "__StateOn", -1));

        device.reply(echo(PLUG, "{\"cmd\":12,\"res\":0}"));
        // Once the plug answers res 0, the row shows turn_on and the choice is stored under file
        // "StateOn", key id + "__StateOn", where -1 means unset.
        assertNotNull(await(() -> a.getString(R.string.turn_on).equals(state(a, title))));
        assertEquals(1, MySpUtil.getInt(ctx, "StateOn", PLUG + "__StateOn", -1));
    }

    @Test
    public void plugPowerOnStateRefusedByDeviceKeepsTheRow() throws Exception {
        device.discover(PLUG, "&device_type=_DT-PLUG&sta_ip=127.0.0.1");
        DevInfoActivity a = openInfo(PLUG);
        String title = a.getString(R.string.turn_on_state);

        clickRow(a, title);
        pickListItem(a, 0);
        assertNotNull(device.receiveOp("\"cmd\":12,\"op\":0"));
        // res 1 is a refusal, so the test expects the action_failed toast while the row stays
        // keep_up.
        device.reply(echo(PLUG, "{\"cmd\":12,\"res\":1}"));

        String failed = a.getString(R.string.action_failed);
        assertNotNull(await(() -> failed.equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(a.getString(R.string.keep_up), state(a, title));
    }

    // The plug screen's press/release in inching mode is tested in ControlPlugJobsTest.
    @Test
    public void inchingSwitchPutsThePlugScreenInInchingMode() throws Exception {
        device.discover(PLUG, "&device_type=_DT-PLUG&sta_ip=127.0.0.1");
        DevInfoActivity a = openInfo(PLUG);
        String inching = a.getString(R.string.plug_mode_inching);
        // The bound row is kept so its inching switch can be checked on the same view after
        // confirming.
        View row = row(a, inching);
        row.findViewById(R.id.setting_item).performClick();
        confirm(a);
        // The inching flag is stored as a boolean under the key id + "__Key_Inching".
        assertTrue(MySpUtil.getBoolean(ctx, PLUG + "__Key_Inching", false));
        assertTrue(row.findViewById(R.id.setting_inching_enable).isSelected());

        Bundle bundle = new Bundle();
        bundle.putString("devId", PLUG);
        Intent intent = new Intent(ctx, PlugControlActivity.class).putExtra("bundle", bundle);
        // PlugControlActivity is opened with the same bundle shape; its state label showing the
        // inching title shows that the plug screen picked up the stored flag.
        PlugControlActivity plug = Robolectric.buildActivity(PlugControlActivity.class, intent).setup().get();
        assertEquals(inching, ((TextView) plug.findViewById(R.id.plug_state_label)).getText().toString());
    }

    private void enterLedCount(DevInfoActivity a, String count) {
        clickRow(a, a.getString(R.string.strip_led_size));
        // The top MyInputCenterPopupView takes the text, and its own tv_confirm is clicked
        // directly, where the count is checked.
        MyInputCenterPopupView input = popup(a, MyInputCenterPopupView.class);
        ((EditText) input.findViewById(R.id.et_input)).setText(count);
        input.findViewById(R.id.tv_confirm).performClick();
    }

    @Test
    public void stripLedCountAndPinOrderGoToTheDevice() throws Exception {
        device.discover(STRIP, "&device_type=_STRIPE&sta_ip=127.0.0.1");
        DevInfoActivity a = openInfo(STRIP);
        String size = a.getString(R.string.strip_led_size);

        // Counts outside 10..200 are refused on the phone.
        enterLedCount(a, "5");
        // The entry "5" is refused with a toast that starts with action_failed, so the next cmd-35
        // line received is the one carrying 60.
        assertTrue(lastToast().startsWith(a.getString(R.string.action_failed)));
        enterLedCount(a, "60");
        assertEquals(ctrl("0301", "{\"cmd\":35,\"num\":60}"), device.receiveOp("\"cmd\":35"));
        // The reply reports 60 LEDs and ws_type 2; the count row then shows "60" and the pin-order
        // row, titled by the literal used here, shows io_order_3.
        device.reply(echo(STRIP, "{\"cmd\":35,\"res\":0,\"ws_num\":60,\"ws_type\":2}"));
        assertNotNull(await(() -> "60".equals(state(a, size))));
        assertEquals(a.getString(R.string.io_order_3), state(a, "灯带设置"));

        clickRow(a, "灯带设置");
        StripPinSetPopupView pins = popup(a, StripPinSetPopupView.class);
        // Position 4 of the pin-order list is bound fresh because it may lie below the screen;
        // after confirm it is sent as type 4.
        bound((RecyclerView) pins.findViewById(R.id.strip_pin_order_list), 4).findViewById(R.id.item_key_value).performClick();
        confirm(a);
        assertEquals(ctrl("0301", "{\"cmd\":35,\"type\":4}"), device.receiveOp("\"cmd\":35"));
    }

    // A strip without the LED-count row: its info and pin-order replies leave the name row alone.
    @Test
    public void stripRepliesWriteOnlyTheRowsTheStripHas() throws Exception {
        // This id ends in plain STRIPE, unlike STRIP above, and its screen has no LED-count row.
        String strip = "aabbccdd0302_DOIT_STRIPE";
        device.discover(strip, "&device_type=_STRIPE&sta_ip=127.0.0.1");
        DevInfoActivity a = openInfo(strip);
        String name = a.getString(R.string.dev_name);

        // The info reply also carries ws_num and ws_type. Waiting for the firmware row shows the
        // reply was applied before the next reply is sent.
        device.reply(echo(strip, "{\"cmd\":4,\"res\":0,\"ver\":\"1.4.0\",\"ws_num\":30,\"ws_type\":1}"));
        assertNotNull(await(() -> "1.4.0".equals(state(a, a.getString(R.string.firmware_upgrade)))));
        device.reply(echo(strip, "{\"cmd\":35,\"res\":0,\"ws_num\":60,\"ws_type\":2}"));
        assertNotNull(await(() -> a.getString(R.string.io_order_3).equals(state(a, "灯带设置"))));
        // The name row still reads "Dev" after both replies.
        assertEquals("Dev", state(a, name));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void meshFollowersGetEveryCommandOfTheLight() throws Exception {
        String lead = "aabbccdd0501_DOIT_DT-WYRGB";
        String follower = "aabbccdd0502_DOIT_DT-WYRGB";
        String tank = "aabbccdd0503_DOIT_TANK";
        // The leader is kept so its turnOn can be called later; the follower and the tank only
        // need to be known to the app.
        BaseDevice leader = device.discover(lead, "&device_type=_DT-WYRGB&sta_ip=127.0.0.1");
        device.discover(follower, "&device_type=_DT-WYRGB&sta_ip=127.0.0.1");
        device.discover(tank, "&device_type=_TANK&sta_ip=127.0.0.1");
        DevInfoActivity a = openInfo(lead);

        RecyclerView grid = a.findViewById(R.id.dev_info_mesh_list);
        // The last cell of the mesh grid is the add cell, at index count minus one.
        int plus = grid.getAdapter().getItemCount() - 1;
        bound(grid, plus).findViewById(R.id.item_tab_large_root).performClick();
        MeshDevicePopupView picker = popup(a, MeshDevicePopupView.class);
        RecyclerView list = picker.findViewById(R.id.mesh_manager_list);
        MyBaseAdapter<BaseDevice> rows = (MyBaseAdapter<BaseDevice>) list.getAdapter();
        // A tank is a light too, but it cannot follow a colour light: its tap is refused.
        for (String id : new String[]{tank, follower}) {
            for (int i = 0; i < rows.getItemCount(); i++) {
                if (rows.getItemData(i).getDevice_id().equals(id)) {
                    bound(list, i).findViewById(R.id.item_add_mesh_root).performClick();
                }
            }
            if (id.equals(tank)) assertEquals(a.getString(R.string.can_not_add_to_this_group), lastToast());
        }
        // The top bar's right text closes the picker and stores the group.
        picker.findViewById(R.id.topbar_right_text).performClick();

        // The follower id is stored in file "Mesh" under the key "MeshId:" plus the leader id.
        assertEquals(follower, MySpUtil.getString(ctx, "Mesh", "MeshId:" + lead, null));
        // The grid grows by one: with plus = n - 1 before, it now holds n + 1 cells.
        assertEquals(plus + 2, grid.getAdapter().getItemCount());

        leader.turnOn();
        // Each of the two receiveOp calls returns the next cmd-6 line: first the leader's (0501),
        // then the follower's (0502).
        String first = device.receiveOp("\"cmd\":6");
        String second = device.receiveOp("\"cmd\":6");
        assertTrue(first, first.startsWith("cmd=ctrl&devices={[0501]}"));
        assertTrue(second, second.startsWith("cmd=ctrl&devices={[0502]}"));
        // Everything from "&op=" on must match, so the follower gets the same payload as the
        // leader.
        assertEquals(first.substring(first.indexOf("&op=")), second.substring(second.indexOf("&op=")));
    }

    @Test
    public void faqOpensTheDevicePageInTheWebView() throws Exception {
        String light = "aabbccdd0601_DOIT_DT-WYRGB";
        device.discover(light, "&device_type=_DT-WYRGB&sta_ip=127.0.0.1");
        DevInfoActivity a = openInfo(light);
        clickRow(a, a.getString(R.string.support));
        FAEPopupView fae = popup(a, FAEPopupView.class);
        // Position 1 of the FAQ list is bound fresh and tapped. It starts SpeakerActivity with a
        // url built from the language, the device type and the version, which reads Unknown
        // because no info reply was sent.
        bound((RecyclerView) fae.findViewById(R.id.fae_list), 1).findViewById(R.id.setting_item).performClick();

        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(SpeakerActivity.class.getName(), web.getComponent().getClassName());
        Bundle bundle = web.getBundleExtra("bundle");
        assertEquals("http://support.example/index.php?language=en&device_type=_DT-WYRGB&verion=Unknown&type=1", bundle.getString("url"));
        // speakerIndex 8 marks this page; the remote-light pages below use 7.
        assertEquals(8, bundle.getInt("speakerIndex"));
    }

    @Test
    public void remoteLightSupportOpensItsOwnPage() {
        // RF remote lights are virtual devices named by their type, as DeviceFragment makes them.
        BaseDevice otp = DeviceManager.shareInstance().createDevice(new LightBean("_DT-OTP-WY", "_DT-OTP-WY", "Remote light", 0, 0));
        try {
            DevInfoActivity a = openInfo("_DT-OTP-WY");
            clickRow(a, a.getString(R.string.support));

            // For this remote light there is no FAQ popup; the support tap starts the page
            // directly.
            assertNull(popup(a, FAEPopupView.class));
            Bundle bundle = shadowOf(a).getNextStartedActivity().getBundleExtra("bundle");
            assertEquals("https://support.vendor.example/cw.html", bundle.getString("url"));
            assertEquals(7, bundle.getInt("speakerIndex"));
        } finally {
            DeviceManager.shareInstance().removeDevice(otp);
        }
    }

    @Test
    public void remoteColourLightSupportKeepsTheColourPage() {
        BaseDevice otp = DeviceManager.shareInstance().createDevice(new LightBean("_DT-OTP-WYRGB", "_DT-OTP-WYRGB", "Remote light", 0, 0));
        try {
            DevInfoActivity a = openInfo("_DT-OTP-WYRGB");
            clickRow(a, a.getString(R.string.support));
            Bundle bundle = shadowOf(a).getNextStartedActivity().getBundleExtra("bundle");
            // The colour remote light gets a different page from the warm one above.
            assertEquals("https://support.vendor.example/rgbcw.html", bundle.getString("url"));
        } finally {
            DeviceManager.shareInstance().removeDevice(otp);
        }
    }

    // Removing a remote light (logged out) drops it on the phone only and goes back home.
    @Test
    public void removingARemoteLightGoesBackHome() {
        // A stored group id of 5 is expected to be reset to 0 by the removal.
        MySpUtil.putInt(ctx, "Otp", "warm_otp_group_id", 5);
        BaseDevice otp = DeviceManager.shareInstance().createDevice(new LightBean("_DT-OTP-WY", "_DT-OTP-WY", "Remote light", 0, 0));
        try {
            DevInfoActivity a = openInfo("_DT-OTP-WY");
            a.findViewById(R.id.dev_info_delete).performClick();
            confirm(a);

            // After confirming, the device is gone from DeviceManager and MainActivity is started.
            assertNull(DeviceManager.shareInstance().getDeviceById("_DT-OTP-WY"));
            assertEquals(0, MySpUtil.getInt(ctx, "Otp", "warm_otp_group_id", 0));
            assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        } finally {
            DeviceManager.shareInstance().removeDevice(otp);
        }
    }
}
