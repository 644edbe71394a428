package am.doit.dohome.pro.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static am.doit.dohome.pro.TestDevice.await;

import am.doit.dohome.pro.Activity.GroupItemActivity;
import am.doit.dohome.pro.Activity.MainActivity;
import am.doit.dohome.pro.Activity.PlugControlActivity;
import am.doit.dohome.pro.Bean.UserBean;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.TestDevice;
import am.doit.dohome.pro.Utilities.Storage;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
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
 * The groups tab. The groups and their members live in the cloud stand-in, for an
 * account logged in here; the members are the device stand-in's colour bulb and plug, the only
 * devices it keeps on the LAN for these tests, both bound to the account.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {
    /**
     * One of the only two hosted devices put on the LAN and bound to the account in setUp; every
     * other hosted device is taken off the LAN.
     */
    private static final String LIGHT = "020000000011_DOIT_DT-WYRGB";
    private static final String PLUG = "020000000013_DOIT_DT-PLUG";

    @Rule
    public final TestDevice device = new TestDevice();
    private UserBean user;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        user = device.account("user@example.com");
        // Stored before any MainActivity is built, so the app opens with this account logged in.
        Storage.putUser(RuntimeEnvironment.getApplication(), user);
        for (DeviceHost.Device d : device.host().devices()) {
            // Set for every hosted device, not only these two, so the scan finds the bulb and the
            // plug and nothing else.
            d.onLan = d.id.equals(LIGHT) || d.id.equals(PLUG);
            // Only the LAN devices are bound, so the account's cloud devices are exactly the bulb
            // and the plug.
            if (d.onLan) device.cloud().bind(user.getUid(), d.id, d.key, d.name);
        }
        // MainActivity's device tab starts a UDP channel of its own; only that one is to run.
        DeviceFragment.stopUdpThread();
    }

    @After
    public void tearDown() {
        // Stops the channel the device tab started during the test, so it does not run on into the
        // next test.
        DeviceFragment.stopUdpThread();
    }

    /** A request to the cloud stand-in as the logged-in account. */
    private String ask(String request) throws Exception {
        // The request must already hold its "?" because the session is added with "&"; that is why
        // callers pass "group_list_type.php?" with nothing after it.
        return TestDevice.get("https://cloud.example/mobile_app/" + request + "&open_id=" + user.getOpenId()
                + "&token=" + user.getToken());
    }

    /** A group made at the cloud, with these members; its id. */
    private String group(String name, String... members) throws Exception {
        // getString throws if the reply has no group_id, so a refused group_add fails the test
        // here.
        String id = new JSONObject(ask("group_add.php?group_name=" + name)).getString("group_id");
        // One request per member; with no members the group is made empty.
        for (String member : members) ask("device_group_add.php?group_id=" + id + "&device_id=" + member);
        return id;
    }

    /** Starts the app, waits for its scan to find the bulb and the plug, and shows the groups tab. */
    private void startMain() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for both devices, not either, since the groups tests switch and list both.
        assertNotNull(await(() -> DeviceManager.shareInstance().getDeviceById(LIGHT) != null
                && DeviceManager.shareInstance().getDeviceById(PLUG) != null));
        showTab(1);
    }

    /** A tap on the tab bar's tab at this position (0 devices, 1 groups). */
    private void showTab(int tab) {
        View bar = main.findViewById(R.id.tabbar);
        // Only an ACTION_UP is sent, at the centre of a tab in a bar of three equal tabs: on a 300
        // px bar, tab 1 is tapped at x = 150.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth() * (tab + 0.5f) / 3, bar.getHeight() / 2f, 0));
        // Runs the work the tab switch posted to the main thread before the test looks at the tab.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row of the group list, or null before the cloud's groups are shown. */
    private View row(int pos) {
        RecyclerView.ViewHolder holder = ((RecyclerView) main.findViewById(R.id.rv_group_list)).findViewHolderForAdapterPosition(pos);
        return holder == null ? null : holder.itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the first group and opens its screen as MainActivity starts it. */
    private GroupItemActivity openGroup() throws Exception {
        startMain();
        await(() -> row(0)).findViewById(R.id.rl_group_content).performClick();
        // Robolectric only records the Intent MainActivity started, so the group screen is built
        // from it here; taking it also clears it.
        return Robolectric.buildActivity(GroupItemActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** "+" on the groups tab asks for a name; an empty one is refused, a name makes the group in the cloud. */
    @Test
    public void plusOnGroupsTabMakesAGroupInTheCloud() throws Exception {
        startMain();

        main.findViewById(R.id.topbar_right).performClick();
        // Confirm with nothing typed must be refused with the toast, not make a group.
        main.findViewById(R.id.tv_confirm).performClick();
        assertEquals(main.getString(R.string.not_input_name), ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.topbar_right).performClick();
        ((EditText) main.findViewById(R.id.et_input)).setText("Kitchen");
        main.findViewById(R.id.tv_confirm).performClick();
        // row(0) stays null until the cloud's groups are shown, so both parts of the condition are
        // needed.
        assertNotNull(await(() -> row(0) != null && "Kitchen".equals(text(row(0), R.id.group_item_name))));
    }

    /** The cloud's groups are listed; the group switch reaches every member, a category switch only its own. */
    @Test
    public void groupSwitchReachesTheMembersAndACategorySwitchOnlyItsOwn() throws Exception {
        group("Living room", LIGHT, PLUG);
        startMain();
        View row = await(() -> row(0));
        assertEquals("Living room", text(row, R.id.group_item_name));
        // The member count is shown as a ":(2)" suffix for two members.
        assertTrue(text(row, R.id.group_item_num_dev).endsWith(":(2)"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.group_list_item_plug_power).getVisibility());
        // The plug switch shows because the plug is a member; with no fan in the group the fan
        // switch stays gone.
        assertEquals(View.GONE, row.findViewById(R.id.group_list_item_fan_power).getVisibility());

        DeviceHost.Device light = device.host().get(LIGHT), plug = device.host().get(PLUG);
        row.findViewById(R.id.group_item_power).performClick();
        assertNotNull(await(() -> light.on && plug.on));
        Thread.sleep(500); // the row's switches take one tap in 500 ms
        row(0).findViewById(R.id.group_list_item_plug_power).performClick();
        assertNotNull(await(() -> !plug.on));
        // Checked only after the plug is seen off, so the bulb had time to change with it.
        assertTrue(light.on);
    }

    /** With an expired session the app renews its token and the groups load all the same. */
    @Test
    public void groupsLoadAfterTheTokenIsRenewed() throws Exception {
        startMain();
        group("Living room", LIGHT);
        // Stored like a real session so the next load sends a token the cloud refuses.
        user.setToken("expired");
        Storage.putUser(RuntimeEnvironment.getApplication(), user);
        // Leaving the groups tab and coming back makes it load the groups again with the expired
        // token.
        showTab(0);
        showTab(1);
        assertEquals("Living room", text(await(() -> row(0)), R.id.group_item_name));
    }

    /** The swipe buttons rename a group (not to an empty name) and delete it, in the cloud too. */
    @Test
    public void swipeButtonsRenameAndDeleteAGroupInTheCloud() throws Exception {
        // A group with no members; only its name and the swipe buttons are used.
        group("Living room");
        startMain();

        await(() -> row(0)).findViewById(R.id.btn_group_rename).performClick();
        EditText name = main.findViewById(R.id.et_input);
        assertEquals("Living room", name.getText().toString());
        name.setText("");
        main.findViewById(R.id.tv_confirm).performClick();
        assertEquals(main.getString(R.string.not_input_name), ShadowToast.getTextOfLatestToast());

        row(0).findViewById(R.id.btn_group_rename).performClick();
        ((EditText) main.findViewById(R.id.et_input)).setText("Lounge");
        main.findViewById(R.id.tv_confirm).performClick();
        assertNotNull(await(() -> "Lounge".equals(text(row(0), R.id.group_item_name))));
        // Checks the cloud as well, not just the row.
        assertTrue(ask("group_list_type.php?").contains("\"group_name\":\"Lounge\""));

        row(0).findViewById(R.id.btn_group_delete).performClick();
        main.findViewById(R.id.tv_confirm).performClick();
        // Lets the delete reach the list before its items are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.rv_group_list)).getAdapter().getItemCount());
        // The cloud answers the bare text "null" once the account has no groups left.
        assertNotNull(await(() -> "null".equals(ask("group_list_type.php?"))));
    }

    /** A tapped group opens with its members, which are opened and switched from there. */
    @Test
    public void groupScreenListsTheMembersAndControlsThem() throws Exception {
        group("Living room", PLUG);
        GroupItemActivity screen = openGroup();

        assertEquals("Living room", ((TextView) screen.findViewById(R.id.topbar_title)).getText().toString());
        RecyclerView members = screen.findViewById(R.id.group_item_list);
        assertEquals(1, members.getAdapter().getItemCount());
        View row = await(() -> members.findViewHolderForAdapterPosition(0)).itemView;
        assertEquals(device.host().get(PLUG).name, text(row, R.id.tv_DeviceName));

        row.findViewById(R.id.cv_content_device).performClick();
        Intent control = shadowOf(screen).getNextStartedActivity();
        assertEquals(PlugControlActivity.class.getName(), control.getComponent().getClassName());
        // The control screen gets the device id as "devId" inside the "bundle" extra.
        assertEquals(PLUG, control.getBundleExtra("bundle").getString("devId"));

        row.findViewById(R.id.iv_PowerOn).performClick();
        assertNotNull(await(() -> device.host().get(PLUG).on));
    }

    /** Ticks the rows of the member page whose tick is not as wanted: the bulb in or out, the plug in or out. */
    private static void tick(GroupItemActivity screen, boolean light, boolean plug) {
        RecyclerView ticks = screen.findViewById(R.id.rv_popup_center);
        // The page lists both LAN devices; the loop expects exactly two rows, both laid out as
        // children.
        assertEquals(2, ticks.getAdapter().getItemCount());
        for (int i = 0; i < 2; i++) {
            View r = ticks.getChildAt(i);
            // A row whose key text holds "plug" counts as the plug, any other as the bulb.
            boolean isPlug = text(r, R.id.base_item_key).contains("plug");
            // A row is tapped only when its tick differs, so a row already as wanted keeps it.
            if (r.findViewById(R.id.base_item_state).isSelected() != (isPlug ? plug : light)) {
                r.findViewById(R.id.base_item_root).performClick();
            }
        }
        screen.findViewById(R.id.tv_popup_confim).performClick();
    }

    /**
     * "+" on the group screen lists every device with the members ticked. On confirm the changes
     * go to the cloud, the members are read from it again, and the page closes after its 3 s wait.
     */
    @Test
    public void memberPageChangesTheMembersInTheCloud() throws Exception {
        String id = group("Living room", PLUG);
        GroupItemActivity screen = openGroup();
        screen.findViewById(R.id.topbar_right).performClick();
        // Shows the member page before its rows are ticked.
        shadowOf(Looper.getMainLooper()).idle();

        tick(screen, true, false);
        assertNotNull(await(() -> {
            String members = ask("device_group_list.php?group_id=" + id);
            return members.contains(LIGHT) && !members.contains(PLUG);
        }));
        assertNotNull(screen.findViewById(R.id.rv_popup_center));
        // Moves the main looper's clock 3 s, the page's wait before closing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(screen.findViewById(R.id.rv_popup_center));
        // The members read back from the cloud after confirm: only the bulb.
        assertEquals(1, DeviceManager.shareInstance().getCurrGroupDeviceList().size());
        assertEquals(LIGHT, DeviceManager.shareInstance().getCurrGroupDeviceList().get(0).getDevice_id());
    }

    /** A confirm that only adds closes the page after its wait too. */
    @Test
    public void memberPageClosesAfterAConfirmThatOnlyAdds() throws Exception {
        group("Living room", PLUG);
        GroupItemActivity screen = openGroup();
        screen.findViewById(R.id.topbar_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Bulb ticked, plug kept: only an addition, nothing removed.
        tick(screen, true, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(screen.findViewById(R.id.rv_popup_center));
    }

    /** A member renamed from its long-press menu keeps its row and takes the name, in the cloud too. */
    @Test
    public void memberRenamedFromItsMenuKeepsItsRow() throws Exception {
        group("Living room", PLUG);
        GroupItemActivity screen = openGroup();
        RecyclerView members = screen.findViewById(R.id.group_item_list);
        await(() -> members.findViewHolderForAdapterPosition(0)).itemView.findViewById(R.id.cv_content_device).performLongClick();
        // The menu's first entry is tapped to rename the member.
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) screen.findViewById(R.id.rv_popup_center)).getChildAt(0).findViewById(R.id.base_item_root).performClick();
        ((EditText) screen.findViewById(R.id.et_input)).setText("Kettle");
        screen.findViewById(R.id.tv_confirm).performClick();

        // The toast is the sign that the cloud took the new name.
        assertNotNull(await(() -> screen.getString(R.string.action_ok).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("Kettle", text(await(() -> members.findViewHolderForAdapterPosition(0)).itemView, R.id.tv_DeviceName));
        assertTrue(ask("device_list_led.php?").contains("\"Kettle\""));
    }
}
