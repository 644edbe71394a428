/*
 * Drives ManagerActivity's per-device popup and the RepeaterSettingActivity it leads to, against a
 * TestDevice on the loopback address. openItemPopup opens the manager without extras, finds the
 * device through the adapter's data, and clicks that row's container. The tests then tap numbered
 * popup items and compare each line the device receives with ctrl. The repeater screen is built
 * from the very intent the manager started.
 */
package am.doit.dohome.pro.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static am.doit.dohome.pro.Activity.DeviceSettingsJobsTest.bound;
import static am.doit.dohome.pro.Activity.DeviceSettingsJobsTest.ctrl;

import am.doit.dohome.pro.Adapter.MyBaseAdapter;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.TestDevice;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

// The debug device manager (ManagerActivity, opened from the side menu) and the
// repeater screen it leads to. The test plays the device on 127.0.0.1 (TestDevice).
@RunWith(RobolectricTestRunner.class)
public class ManagerJobsTest {
    @Rule
    public final TestDevice device = new TestDevice();

    /** Opens the manager as the side menu does and taps the device's row. */
    @SuppressWarnings("unchecked")
    private static ManagerActivity openItemPopup(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ManagerActivity.class);
        // setup() creates and resumes the manager so its list is filled before the search.
        ManagerActivity m = Robolectric.buildActivity(ManagerActivity.class, intent).setup().get();
        RecyclerView list = m.findViewById(R.id.rv_device_manager);
        MyBaseAdapter<BaseDevice> rows = (MyBaseAdapter<BaseDevice>) list.getAdapter();
        // Every row whose device id matches is bound and clicked. If the id is missing, nothing is
        // clicked and the later popup views are not found.
        for (int i = 0; i < rows.getItemCount(); i++) {
            if (rows.getItemData(i).getDevice_id().equals(id)) {
                bound(list, i).findViewById(R.id.container).performClick();
            }
        }
        return m;
    }

    @Test
    public void stripIoOrderChosenInTheManagerReachesTheStrip() throws Exception {
        String strip = "aabbccdd1001_DOIT_STRIPE";
        device.discover(strip, "&device_type=_STRIPE&sta_ip=127.0.0.1");
        ManagerActivity m = openItemPopup(strip);

        // Item 4 opens a list of IO orders. Choosing list item 3 and pressing the positive button
        // sends cmd 35 with type 3.
        m.findViewById(R.id.mgr_item_4).performClick();
        AlertDialog orders = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(orders).clickOnItem(3);
        orders.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog button before receiveOp looks for the line.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ctrl("1001", "{\"cmd\":35,\"type\":3}"), device.receiveOp("\"cmd\":35"));
    }

    @Test
    public void repeaterPasswordAndSwitchGoToTheDevice() throws Exception {
        String plug = "aabbccdd1101_DOIT_DT-PLUG";
        device.discover(plug, "&device_type=_DT-PLUG&sta_ip=127.0.0.1");
        ManagerActivity m = openItemPopup(plug);
        // Item 2 sends a bare cmd 4 and starts the repeater screen.
        m.findViewById(R.id.mgr_item_2).performClick();
        assertEquals(ctrl("1101", "{\"cmd\":4}"), device.receiveOp("{\"cmd\":4}"));

        Intent next = shadowOf(m).getNextStartedActivity();
        RepeaterSettingActivity r = Robolectric.buildActivity(RepeaterSettingActivity.class, next).setup().get();
        EditText password = r.findViewById(R.id.et_repeater_new_pwd_input);
        View set = r.findViewById(R.id.tv_repeater_reset_pwd);
        // Under 8 characters the field shows an error and nothing is sent.
        password.setText("1234567");
        set.performClick();
        assertNotNull(password.getError());
        // Exactly eight characters is accepted and sent as pass.
        password.setText("12345678");
        set.performClick();
        // The trailing comma in the fragment keeps this match from taking a cmd 20 to 29 or a cmd
        // 200 line.
        assertEquals(ctrl("1101", "{\"cmd\":2,\"pass\":\"12345678\"}"), device.receiveOp("\"cmd\":2,"));

        SwitchCompat repeater = r.findViewById(R.id.sc_repeater_switcher);
        repeater.setPressed(true);
        repeater.performClick();
        // Switching on sends cmd 30 with en 1, and the state label reads repeaterenabled.
        assertEquals(ctrl("1101", "{\"cmd\":30,\"en\":1}"), device.receiveOp("\"cmd\":30"));
        assertEquals(r.getString(R.string.repeaterenabled), ((TextView) r.findViewById(R.id.tv_repeater_state)).getText().toString());
    }
}
