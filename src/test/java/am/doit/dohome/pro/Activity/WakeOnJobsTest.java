/*
 * Drives the wake-on-LAN host screen with the same taps a user makes, then checks the hosts saved
 * in prefs under the plug's id and the command sent to the plug. open() walks from plug control
 * through device info to the matching settings row. addHost() fills in and confirms the add form.
 * Each test then reads MySpUtil's host list or the ops that the TestDevice rule received.
 */
package am.doit.dohome.pro.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import am.doit.dohome.pro.Bean.WakeOnHostBean;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.TestDevice;
import am.doit.dohome.pro.Utilities.MySpUtil;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Waking a PC through a HomeKit-WOL plug. Plug screen → device info → "remote wake-up"
 * row → WakeOnActivity; hosts are kept in prefs and the wake command goes to the plug on
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class WakeOnJobsTest {
    /**
     * A plug looked up with device.find rather than discovered by a scan; it is used in the tests
     * that check only the saved host list.
     */
    private static final String ID = "020000000014_HOMEKIT_DT-PLUG_HOMEKIT_WOL";
    // Scripted where the wake command itself is checked: the stand-in's plug keeps no trace of it.
    private static final String SCRIPTED = "aabbccdd5001_DT-PLUG_HOMEKIT_WOL";
    @Rule
    public final TestDevice device = new TestDevice();

    /**
     * Asserting the intent's target first makes a tap that opened some other screen fail here.
     * Idling the main looper afterwards lets posted work run before the caller inspects any views.
     */
    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The path a user takes: tap the plug, its settings icon, then the wake-up row. */
    private WakeOnActivity open(BaseDevice plug) throws Exception {
        PlugControlActivity plugScreen = TestDevice.openControl(plug, PlugControlActivity.class);
        // The top-right icon only records an intent to start DevInfoActivity, so start() has to
        // build that activity from it.
        plugScreen.findViewById(R.id.topbar_right).performClick();
        DevInfoActivity info = start(DevInfoActivity.class, shadowOf(plugScreen).getNextStartedActivity());

        RecyclerView rows = info.findViewById(R.id.dev_info_settings);
        RecyclerView.Adapter adapter = rows.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each row is created and bound straight from the adapter, without a layout pass, so
            // every row is reachable whatever the list's height.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(rows, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView title = holder.itemView.findViewById(R.id.setting_title);
            // Rows are matched by their visible title, so the wake-up row may sit at any position
            // in the list.
            if (info.getString(R.string.remote_wake_up).equals(title.getText().toString())) {
                holder.itemView.findViewById(R.id.setting_item).performClick();
                return start(WakeOnActivity.class, shadowOf(info).getNextStartedActivity());
            }
        }
        throw new AssertionError("no wake-up row");
    }

    /**
     * Opens the add form, fills all four fields as text and confirms. The port may be given empty
     * or unparseable, which is how the tests check the default.
     */
    private static void addHost(WakeOnActivity activity, String name, String mac, String ip, String port) {
        activity.findViewById(R.id.topbar_right).performClick();
        // Idling lets any work posted by the click run before the form's fields are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.et_host_name)).setText(name);
        ((EditText) activity.findViewById(R.id.et_host_mac)).setText(mac);
        ((EditText) activity.findViewById(R.id.et_host_ip)).setText(ip);
        ((EditText) activity.findViewById(R.id.et_host_port)).setText(port);
        activity.findViewById(R.id.tv_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addedHostIsKeptAndTappingItWakesItThroughThePlug() throws Exception {
        WakeOnActivity activity = open(device.discover(SCRIPTED, "&device_type=_DT-PLUG&compandy_id=_HOMEKIT&sta_ip=127.0.0.1"));

        // no port given: the wake-on-LAN port 9
        addHost(activity, "PC", "AA:BB:CC:DD:EE:01", "192.168.001.020", "");
        // Hosts are stored per device id, so the list is read back with the same id the plug was
        // discovered under.
        List<WakeOnHostBean> saved = MySpUtil.GetWakeOnHostList(activity, SCRIPTED);
        assertEquals(1, saved.size());
        assertEquals(9, saved.get(0).Port);

        RecyclerView hosts = activity.findViewById(R.id.my_hosts_list);
        // RecyclerView creates its row views only during layout, so the list is measured and laid
        // out before row 0 is fetched.
        hosts.measure(0, 0);
        hosts.layout(0, 0, 480, 800);
        View row = hosts.findViewHolderForAdapterPosition(0).itemView;
        row.findViewById(R.id.host_item).performClick();
        assertNotNull(device.receiveOp("{\"cmd\":37,\"mac\":\"AA:BB:CC:DD:EE:01\",\"port\":9,\"ip\":\"192.168.1.255\"}"));
    }

    // A port that isn't an int: Cancel still closes the form, and Confirm takes port 9.
    @Test
    public void portThatIsNoIntIsLeftOrTakenAsTheDefault() throws Exception {
        WakeOnActivity activity = open(device.find(ID));
        activity.findViewById(R.id.topbar_right).performClick();
        ((EditText) activity.findViewById(R.id.et_host_port)).setText("99999999999");
        // Cancel must close the form even while it holds an out-of-range port; once closed, the
        // port field is gone from the view tree.
        activity.findViewById(R.id.tv_cancel).performClick();
        assertNull(activity.findViewById(R.id.et_host_port));

        // 99999999999 is beyond the int range, so the port does not parse and confirm saves the
        // host with 9.
        addHost(activity, "PC", "AA:BB:CC:DD:EE:01", "192.168.1.20", "99999999999");
        assertEquals(9, MySpUtil.GetWakeOnHostList(activity, ID).get(0).Port);
    }

    @Test
    public void sameHostAddedAgainReplacesItsEntry() throws Exception {
        WakeOnActivity activity = open(device.find(ID));

        addHost(activity, "PC", "AA:BB:CC:DD:EE:01", "192.168.1.20", "9");
        addHost(activity, "NAS", "AA:BB:CC:DD:EE:02", "192.168.1.30", "9");
        // This host has the same MAC and IP as the first one but a new name.
        addHost(activity, "Office PC", "AA:BB:CC:DD:EE:01", "192.168.1.20", "9");

        List<WakeOnHostBean> saved = MySpUtil.GetWakeOnHostList(activity, ID);
        // Two entries, not three: the third add replaced the first in place, so "Office PC" keeps
        // position 0, ahead of "NAS".
        assertEquals(2, saved.size());
        assertEquals("Office PC", saved.get(0).Name);
        assertEquals("NAS", saved.get(1).Name);
    }
}
