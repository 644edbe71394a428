package am.doit.dohome.pro.Activity;

import static am.doit.dohome.pro.TestDevice.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.doit.dohome.pro.Bean.UserBean;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Fragment.DeviceFragment;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.TestDevice;
import am.doit.dohome.pro.Utilities.Storage;
import am.doit.dohome.pro.Utilities.TimeOutHandler;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * DevInfoActivity for a plug found on the LAN (the test device on 127.0.0.1): info, bind, rename,
 * router change and reboot. The account, the device's users and its name in the cloud are the
 * cloud stand-in's.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoJobsTest {
    /**
     * The last four characters, "0231", are the short id that ctrl frames address. The first
     * twelve, "aabbccdd0231", are what the info list shows as the MAC.
     */
    private static final String ID = "aabbccdd0231_DOIT_DT-PLUG";
    @Rule
    public final TestDevice device = new TestDevice();
    private BaseDevice plug;
    private ActivityController<DevInfoActivity> screen;
    private DevInfoActivity info;

    @Before
    public void setUp() throws Exception {
        // The phone reports SSID "HomeNet". The router popup starts out filled with it, as
        // routerChangeSendsNewNetworkAndShowsDeviceAnswer checks.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("HomeNet");
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        plug = device.discover(ID, "&device_type=_DT-PLUG&sta_ip=127.0.0.1");
        // No device list runs here: its pending refresh for the discovery goes, as its onDestroy
        // drops it.
        Field flags = DeviceFragment.class.getDeclaredField("locFlagHander");
        // The field is private, so reflection needs access. get(null) works only because the field
        // is static.
        flags.setAccessible(true);
        ((Handler) flags.get(null)).removeCallbacksAndMessages(null);
    }

    @After
    public void tearDown() {
        // Destroying the screen lets its teardown run before the next test. screen is null when a
        // test fails before open().
        if (screen != null) screen.destroy();
    }

    /** Opens the screen as the device list's long-press does. */
    private void open() {
        Bundle bundle = new Bundle();
        bundle.putString("devId", ID);
        // The screen reads "devId" from a Bundle under the "bundle" extra, not from a top-level
        // extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DevInfoActivity.class).putExtra("bundle", bundle);
        screen = Robolectric.buildActivity(DevInfoActivity.class, intent).setup();
        info = screen.get();
    }

    private static List<View> rows(RecyclerView list) {
        // A RecyclerView makes child views only once measured and laid out. The 4000 px height
        // lets the lower rows become children too.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /** The settings row with this title. */
    private View row(int titleId) {
        // This returns null when no row has the title, so tapRow then fails with a
        // NullPointerException.
        for (View row : rows(info.findViewById(R.id.dev_info_settings))) {
            if (text(row, R.id.setting_title).equals(info.getString(titleId))) return row;
        }
        return null;
    }

    private void tapRow(int titleId) {
        row(titleId).findViewById(R.id.setting_item).performClick();
        // Idling runs the work the click posted, such as a popup or a started activity, before the
        // test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private View topPopup() {
        ViewGroup content = info.findViewById(android.R.id.content);
        // This treats the popup added last as the one on top.
        return content.getChildAt(content.getChildCount() - 1);
    }

    // Opening asks the device (cmd 41) and shows the router it reports; "device info"
    // lists type, network, id and MAC, and a long press copies the type.
    @Test
    public void infoAsksDeviceAndShowsItsFacts() throws Exception {
        open();
        assertEquals("cmd=ctrl&devices={[0231]}&op={\"cmd\":41}\r\n", device.receiveOp("\"cmd\":41"));
        device.reply("cmd=echo&dev=" + ID + "&op={\"cmd\":41,\"res\":0,\"ssid\":\"Office\"}\r\n");
        // The row shows the ssid from the cmd 41 answer ("Office"), not the phone's own network
        // ("HomeNet").
        assertNotNull(await(() -> text(row(R.string.title_cur_router), R.id.setting_state).equals("Office")));

        tapRow(R.string.device_info);
        List<View> facts = rows(topPopup().findViewById(R.id.dev_info_list));
        // The rows come in this order: type, network (local device), full id, MAC.
        assertEquals(info.getString(R.string.dev_type_name_plug), text(facts.get(0), R.id.item_value));
        assertEquals(info.getString(R.string.local_device), text(facts.get(1), R.id.item_value));
        assertEquals(ID, text(facts.get(2), R.id.item_value));
        assertEquals("aabbccdd0231", text(facts.get(3), R.id.item_value));
        facts.get(0).findViewById(R.id.item_key_value).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) info.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(info.getString(R.string.dev_type_name_plug), clipboard.getText().toString());
    }

    /** An account at the cloud, logged in here, with the plug bound to it. */
    private UserBean logIn() throws Exception {
        UserBean user = device.account("user@example.com");
        // Storing the user makes the app act as logged in.
        Storage.putUser(RuntimeEnvironment.getApplication(), user);
        // "Dev" is the cloud name, which the rename popup starts out with.
        device.cloud().bind(user.getUid(), ID, "k", "Dev");
        return user;
    }

    // With an account, the "bind device" row opens the accounts the cloud has for this
    // device; a tap unbinds one after the confirm, and the list is read again.
    @Test
    public void bindRowListsTheAccountsOfThisDeviceAndUnbindsOne() throws Exception {
        logIn();
        // A second account is bound, so the list has two rows and this one is at index 1.
        device.cloud().bind("friend@example.com", ID, "k", "Dev");
        open();
        tapRow(R.string.device_bind);
        Intent intent = shadowOf(info).getNextStartedActivity();
        assertEquals(BindActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric records the started intent but does not launch it, so the test builds
        // BindActivity from it.
        BindActivity bind = Robolectric.buildActivity(BindActivity.class, intent).setup().get();
        RecyclerView users = bind.findViewById(R.id.rv_bind_users);
        assertNotNull(await(() -> rows(users).size() == 2));
        assertEquals("friend@example.com", text(rows(users).get(1), R.id.base_item_key));

        rows(users).get(1).findViewById(R.id.base_item_root).performClick();
        ViewGroup content = bind.findViewById(android.R.id.content);
        // The confirm popup is the last child of BindActivity's content frame.
        content.getChildAt(content.getChildCount() - 1).findViewById(R.id.tv_confirm).performClick();
        assertNotNull(await(() -> rows(users).size() == 1));
        assertEquals("user@example.com", text(rows(users).get(0), R.id.base_item_key));
    }

    // The new name shows at once; without an account it is not sent, so the device keeps
    // its name. With one, the cloud takes it and the device then has it.
    @Test
    public void renameShowsNewNameAtOnceAndGoesToTheCloud() throws Exception {
        open();
        tapRow(R.string.dev_name);
        EditText input = topPopup().findViewById(R.id.et_input);
        assertEquals("Dev", input.getText().toString());
        input.setText("Lamp");
        topPopup().findViewById(R.id.tv_confirm).performClick();

        assertEquals("Lamp", ((TextView) info.findViewById(R.id.topbar_title)).getText().toString());
        assertEquals("Lamp", text(row(R.string.dev_name), R.id.setting_state));
        // Without an account, the device object keeps its old name.
        assertEquals("Dev", plug.getDevice_name());

        UserBean user = logIn();
        // This is the same open screen, now logged in through Storage.
        tapRow(R.string.dev_name);
        ((EditText) topPopup().findViewById(R.id.et_input)).setText("Lamp");
        topPopup().findViewById(R.id.tv_confirm).performClick();
        assertNotNull(await(() -> "Lamp".equals(plug.getDevice_name())));
        // The account's device list at the cloud must carry the new name.
        assertTrue(TestDevice.get("https://cloud.example/mobile_app/device_list_led.php?open_id=" + user.getOpenId()
                + "&token=" + user.getToken()).contains("\"device_name\":\"Lamp\""));
    }

    // The new router goes to the device as cmd 16; its answer closes the wait and shows
    // the new network.
    @Test
    public void routerChangeSendsNewNetworkAndShowsDeviceAnswer() throws Exception {
        open();
        tapRow(R.string.title_cur_router);
        EditText ssid = topPopup().findViewById(R.id.et_input);
        assertEquals("HomeNet", ssid.getText().toString());
        ssid.setText("NewNet");
        ((EditText) topPopup().findViewById(R.id.et_password)).setText("pw2");
        topPopup().findViewById(R.id.tv_confirm).performClick();

        assertEquals("cmd=ctrl&devices={[0231]}&op={\"cmd\":16,\"ssid\":\"NewNet\",\"pass\":\"pw2\"}\r\n",
                device.receiveOp("\"cmd\":16"));
        // The wait dialog is up once cmd 16 has been sent.
        assertTrue(TimeOutHandler.isShow());
        device.reply("cmd=echo&dev=" + ID + "&op={\"cmd\":16,\"res\":0,\"ssid\":\"NewNet\"}\r\n");
        assertNotNull(await(() -> text(row(R.string.title_cur_router), R.id.setting_state).equals("NewNet")));
        // One more second lets the dialog close after the answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(TimeOutHandler.isShow());
    }

    // An empty network name is refused; a device that never answers ends the 20 s wait
    // with a time-out message.
    @Test
    public void routerChangeRefusesEmptyNameAndTimesOut() {
        open();
        tapRow(R.string.title_cur_router);
        ((EditText) topPopup().findViewById(R.id.et_input)).setText(" ");
        topPopup().findViewById(R.id.tv_confirm).performClick();
        assertEquals(info.getString(R.string.not_input_name), ShadowToast.getTextOfLatestToast());
        assertFalse(TimeOutHandler.isShow());

        ((EditText) topPopup().findViewById(R.id.et_input)).setText("NewNet");
        topPopup().findViewById(R.id.tv_confirm).performClick();
        // At 19 s the wait is still showing and at 20 s it is gone. This pins the 20 s limit from
        // both sides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertTrue(TimeOutHandler.isShow());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(TimeOutHandler.isShow());
        // The test uses startsWith because the timeout text can have more appended, such as ": "
        // and the device kind.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(info.getString(R.string.timeout)));
    }

    // Reboot asks first, then sends {"cmd":3} over UDP.
    @Test
    public void rebootAsksThenSendsCmd3() throws Exception {
        open();
        tapRow(R.string.reboot_device);
        assertEquals(info.getString(R.string.fw_reboot_confirm_title),
                ((TextView) topPopup().findViewById(R.id.tv_content)).getText().toString());
        topPopup().findViewById(R.id.tv_confirm).performClick();
        // The closing brace keeps the match to cmd 3 alone, not to a longer command number
        // starting with 3.
        assertEquals("cmd=ctrl&devices={[0231]}&op={\"cmd\":3}\r\n", device.receiveOp("\"cmd\":3}"));
        assertEquals(info.getString(R.string.device_is_restarting), ShadowToast.getTextOfLatestToast());
    }
}
