package am.doit.dohome.pro.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.doit.dohome.pro.Activity.GroupItemActivity;
import am.doit.dohome.pro.Activity.MainActivity;
import am.doit.dohome.pro.Activity.PlugControlActivity;
import am.doit.dohome.pro.Bean.UserBean;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.Networking.Networking;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.TestDevice;
import am.doit.dohome.pro.Utilities.Storage;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Jobs 52-55, the groups tab. The groups live in the cloud, which can't be reached here: the
 * group list and each group's devices are handed to Networking as the cloud's replies (at the
 * HTTP client, no network), and every other cloud request goes to a proxy on 127.0.0.1 that
 * refuses it, so the app takes its failure path. The members are played by TestDevice.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {
    private static final String PLUG = "aabbccdd5201_DOIT_DT-PLUG";
    private static final String LIGHT = "aabbccdd5202_DOIT_DT-WYRGB";

    private final Map<String, String> cloud = new HashMap<>();
    private MainActivity main;
    private TestDevice device;

    @Before
    public void setUp() {
        Storage.putUser(RuntimeEnvironment.getApplication(), new UserBean("user@example.com", "secret", "open-id", "token"));
        cloud.put("/mobile_app/group_list_type.php",
                "[{\"group_id\":\"g1\",\"group_name\":\"Living room\",\"group_attr\":\"bedroom\"}]");
        cloud.put("/mobile_app/device_group_list.php", "[{\"device_id\":\"" + PLUG + "\"}]");
    }

    @After
    public void tearDown() throws Exception {
        setField(Networking.class, null, "loadGroupHttp", null);
        setField(Networking.class, null, "loadGroupItemHttp", null);
        DeviceFragment.stopUdpThread();
        if (device != null) device.close();
    }

    private static void setField(Class<?> c, Object target, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** A client that answers from the cloud map by path instead of going to the network. */
    private OkHttpClient cloudClient() {
        return new OkHttpClient.Builder().addInterceptor(chain -> new Response.Builder()
                .request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(MediaType.get("text/html"),
                        String.valueOf(cloud.get(chain.request().url().encodedPath()))))
                .build()).build();
    }

    /** Starts the app with the LAN devices found, and hands Networking the cloud's replies. */
    private void startMain(boolean withDevices) throws Exception {
        setField(Networking.class, null, "loadGroupHttp", cloudClient());
        setField(Networking.class, null, "loadGroupItemHttp", cloudClient());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (withDevices) {
            // the device tab's own UDP channel gives way to the test device's
            DeviceFragment.stopUdpThread();
            device = TestDevice.start();
            // only the test's devices are on the LAN: the stand-in's own are taken off it
            device.host().devices().forEach(d -> d.onLan = false);
            device.discover(PLUG, "&device_type=_DT-PLUG&sta_ip=127.0.0.1");
            device.discover(LIGHT, "&sta_ip=127.0.0.1");
        }
    }

    private void selectTab(int index) {
        View bar = main.findViewById(R.id.tabbar);
        float x = bar.getWidth() * (index + 0.5f) / 3;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView groupList() {
        return main.findViewById(R.id.rv_group_list);
    }

    /** The row of the group list once the cloud's groups are shown. */
    private View groupRow(int pos) throws Exception {
        return TestDevice.await(() -> {
            RecyclerView.ViewHolder holder = groupList().findViewHolderForAdapterPosition(pos);
            return holder == null ? null : holder.itemView;
        });
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private GroupFragment groupFragment() {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof GroupFragment) return (GroupFragment) f;
        }
        return null;
    }

    private static String awaitToast(String text) throws Exception {
        return TestDevice.await(() -> text.equals(ShadowToast.getTextOfLatestToast()) ? text : null);
    }

    /** Job 52: "+" on the groups tab asks for a name and sends it; an empty name is refused. */
    @Test
    public void plusOnGroupsTabAsksForANameAndSendsTheRequest() throws Exception {
        startMain(false);
        selectTab(1);

        main.findViewById(R.id.topbar_right).performClick();
        main.findViewById(R.id.tv_confirm).performClick();
        assertEquals(main.getString(R.string.not_input_name), ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.topbar_right).performClick();
        ((EditText) main.findViewById(R.id.et_input)).setText("Kitchen");
        main.findViewById(R.id.tv_confirm).performClick();
        // the request was made; the cloud can't be reached here, so it ends in the failure toast
        assertNotNull(awaitToast(main.getString(R.string.action_failed)));
    }

    /** Job 53: the groups the cloud hands over are listed; the group switch reaches its members. */
    @Test
    public void groupsFromTheCloudAreListedAndTheGroupSwitchReachesTheMembers() throws Exception {
        cloud.put("/mobile_app/device_group_list.php",
                "[{\"device_id\":\"" + PLUG + "\"},{\"device_id\":\"" + LIGHT + "\"}]");
        startMain(true);
        selectTab(1);

        View row = groupRow(0);
        assertEquals("Living room", text(row, R.id.group_item_name));
        assertTrue(text(row, R.id.group_item_num_dev).endsWith(":(2)"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.group_list_item_plug_power).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.group_list_item_fan_power).getVisibility());

        row.findViewById(R.id.group_item_power).performClick();
        String plugOn = device.receiveOp("{\"cmd\":5,\"op\":1}");
        String lightOn = device.receiveOp("\"on\":1");
        assertTrue(plugOn, plugOn.contains("devices={[5201]}"));
        assertTrue(lightOn, lightOn.contains("devices={[5202]}"));
    }

    /** Job 54: the swipe buttons rename a group and delete it. */
    @Test
    public void swipeButtonsRenameAndDeleteAGroup() throws Exception {
        startMain(false);
        selectTab(1);
        setField(GroupFragment.class, groupFragment(), "mHttpClient", cloudClient());

        groupRow(0).findViewById(R.id.btn_group_rename).performClick();
        EditText name = main.findViewById(R.id.et_input);
        assertEquals("Living room", name.getText().toString());
        name.setText("Lounge");
        main.findViewById(R.id.tv_confirm).performClick();
        assertNotNull(TestDevice.await(() -> "Lounge".equals(text(groupRow(0), R.id.group_item_name))));

        groupRow(0).findViewById(R.id.btn_group_delete).performClick();
        main.findViewById(R.id.tv_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, groupList().getAdapter().getItemCount());
    }

    /**
     * A rename or delete the cloud doesn't take shows the failure and reloads the groups, so the
     * list shows the cloud's state again; an empty new name is refused before any request.
     */
    @Test
    public void failedRenameOrDeleteReloadsTheGroupsFromTheCloud() throws Exception {
        startMain(false);
        selectTab(1);

        groupRow(0).findViewById(R.id.btn_group_rename).performClick();
        ((EditText) main.findViewById(R.id.et_input)).setText("");
        main.findViewById(R.id.tv_confirm).performClick();
        assertEquals(main.getString(R.string.not_input_name), ShadowToast.getTextOfLatestToast());

        groupRow(0).findViewById(R.id.btn_group_delete).performClick();
        main.findViewById(R.id.tv_confirm).performClick();
        assertNotNull(awaitToast(main.getString(R.string.action_failed)));
        assertEquals("Living room", text(groupRow(0), R.id.group_item_name));
    }

    /** Job 55: a tapped group opens with its members, which are switched and opened from there. */
    @Test
    public void groupScreenListsTheMembersAndControlsThem() throws Exception {
        startMain(true);
        selectTab(1);
        groupRow(0).findViewById(R.id.rl_group_content).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        GroupItemActivity screen = Robolectric.buildActivity(GroupItemActivity.class, intent).setup().get();

        assertEquals("Living room", ((TextView) screen.findViewById(R.id.topbar_title)).getText().toString());
        RecyclerView members = screen.findViewById(R.id.group_item_list);
        assertEquals(1, members.getAdapter().getItemCount());
        View row = TestDevice.await(() -> members.findViewHolderForAdapterPosition(0)).itemView;
        assertEquals("Dev", text(row, R.id.tv_DeviceName));

        row.findViewById(R.id.cv_content_device).performClick();
        Intent control = shadowOf(screen).getNextStartedActivity();
        assertEquals(PlugControlActivity.class.getName(), control.getComponent().getClassName());
        assertEquals(PLUG, control.getBundleExtra("bundle").getString("devId"));

        row.findViewById(R.id.iv_PowerOn).performClick();
        assertNotNull(device.receiveOp("{\"cmd\":5,\"op\":1}"));
    }

    /** A confirm that only adds closes the page after its wait too. */
    @Test
    public void memberPageClosesAfterAConfirmThatOnlyAdds() throws Exception {
        startMain(true);
        selectTab(1);
        groupRow(0).findViewById(R.id.rl_group_content).performClick();
        GroupItemActivity screen = Robolectric.buildActivity(GroupItemActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        screen.findViewById(R.id.topbar_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView ticks = screen.findViewById(R.id.rv_popup_center);
        for (int i = 0; i < 2; i++) {
            View r = ticks.findViewHolderForAdapterPosition(i).itemView;
            if (!r.findViewById(R.id.base_item_state).isSelected()) r.findViewById(R.id.base_item_root).performClick();
        }
        screen.findViewById(R.id.tv_popup_confim).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(screen.findViewById(R.id.rv_popup_center));
    }

    /**
     * "+" on the group screen lists every device with the members ticked. On confirm the changes
     * go to the cloud; as it can't be reached, the members are reloaded from it and the page
     * closes after its 3 s wait.
     */
    @Test
    public void memberPageTicksTheMembersAndReloadsAfterTheRequests() throws Exception {
        startMain(true);
        selectTab(1);
        groupRow(0).findViewById(R.id.rl_group_content).performClick();
        GroupItemActivity screen = Robolectric.buildActivity(GroupItemActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        screen.findViewById(R.id.topbar_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView ticks = screen.findViewById(R.id.rv_popup_center);
        assertEquals(2, ticks.getAdapter().getItemCount());
        View plugRow = null, lightRow = null;
        for (int i = 0; i < 2; i++) {
            View r = ticks.findViewHolderForAdapterPosition(i).itemView;
            if (r.findViewById(R.id.base_item_state).isSelected()) plugRow = r; else lightRow = r;
        }
        assertNotNull(plugRow);
        assertNotNull(lightRow);

        // add the light, drop the plug; meanwhile the cloud lists both
        lightRow.findViewById(R.id.base_item_root).performClick();
        plugRow.findViewById(R.id.base_item_root).performClick();
        cloud.put("/mobile_app/device_group_list.php",
                "[{\"device_id\":\"" + PLUG + "\"},{\"device_id\":\"" + LIGHT + "\"}]");
        screen.findViewById(R.id.tv_popup_confim).performClick();

        assertNotNull(TestDevice.await(() -> DeviceManager.shareInstance().getCurrGroupDeviceList().size() == 2));
        assertNotNull(screen.findViewById(R.id.rv_popup_center));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(screen.findViewById(R.id.rv_popup_center));
    }
}
