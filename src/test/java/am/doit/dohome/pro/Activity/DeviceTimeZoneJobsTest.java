/*
 * Exercises the time-zone tab of TimerActivity against a TestDevice plug. Both tests open the
 * activity at tab 2 with the nested "bundle" extra, pick a zone in the AlertDialog list, press the
 * positive button, and check that a cmd-29 line is sent. The first test answers success and checks
 * the plug's zone, the stored zone pair and the cmd-23 deletes sent after confirm. The second test
 * starts MainActivity, lets the device keep its old zone, and advances the main looper until the
 * timeout toast appears. The confirm, ctrl and echo helpers come from DeviceSettingsJobsTest.
 */
package am.doit.dohome.pro.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static am.doit.dohome.pro.Activity.DeviceSettingsJobsTest.confirm;
import static am.doit.dohome.pro.Activity.DeviceSettingsJobsTest.ctrl;
import static am.doit.dohome.pro.Activity.DeviceSettingsJobsTest.echo;
import static am.doit.dohome.pro.TestDevice.await;

import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Fragment.DeviceFragment;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.TestDevice;
import am.doit.dohome.pro.Utilities.MySpUtil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

// The time-zone tab of TimerActivity sets the device's zone (cmd 29) and then offers to
// delete the timers set under the old zone (cmd 23).
@RunWith(RobolectricTestRunner.class)
public class DeviceTimeZoneJobsTest {
    private static final String PLUG = "aabbccdd0801_DOIT_DT-PLUG";

    @Rule
    public final TestDevice device = new TestDevice();

    @Test
    public void newZoneIsSentAndOldTimersCanBeDeleted() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        BaseDevice plug = device.discover(PLUG, "&device_type=_DT-PLUG&sta_ip=127.0.0.1");
        // The cmd-21 timer list holds one timer of type 1 with ts 1234 and two countdowns of type
        // 4 with ts 11 and 12.
        device.reply(echo(PLUG, "{\"cmd\":21,\"res\":0,\"timers\":[{\"year\":2030,\"mon\":1,\"day\":1,\"hour\":8,"
                + "\"min\":0,\"sec\":0,\"index\":0,\"ts\":1234,\"type\":1,\"repeat\":0}"
                // two countdowns
                + ",{\"year\":2030,\"mon\":1,\"day\":1,\"hour\":9,\"min\":0,\"sec\":0,\"index\":1,\"ts\":11,\"type\":4,\"repeat\":0}"
                + ",{\"year\":2030,\"mon\":1,\"day\":1,\"hour\":9,\"min\":0,\"sec\":0,\"index\":2,\"ts\":12,\"type\":4,\"repeat\":0}]}"));
        // Waits until the plug holds timers, so the deletion offer has something to delete.
        assertNotNull(await(plug::haveTimeTasks));

        // DevInfoActivity.goTimerActivity(2) and the plug screen's zone prompt open it this way.
        Bundle bundle = new Bundle();
        bundle.putString("devId", PLUG);
        // Tab 2 is the time-zone tab.
        bundle.putInt("firstTab", 2);
        Intent intent = new Intent(ctx, TimerActivity.class).putExtra("bundle", bundle);
        TimerActivity activity = Robolectric.buildActivity(TimerActivity.class, intent).setup().get();

        activity.findViewById(R.id.timezone_change).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Picks a zone other than Globals.LocTimeZone[0]: 9 if that is 8, otherwise 8. The same
        // number serves as the list index and as the offset expected in cmd 29.
        int zone = Globals.LocTimeZone[0] == 8 ? 9 : 8;
        shadowOf(picker).clickOnItem(zone);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the positive button, so the command is sent before receiveOp
        // looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ctrl("0801", "{\"cmd\":29,\"offset\":" + zone + ",\"tzMinute\":0}"), device.receiveOp("\"cmd\":29"));

        device.reply(echo(PLUG, "{\"cmd\":29,\"res\":0}"));
        assertNotNull(await(() -> plug.getTimezone() == zone));
        // The stored pair is {offset, minutes}, here {zone, 0}.
        assertArrayEquals(new int[]{zone, 0}, MySpUtil.GetDevTimezone(ctx, PLUG));

        // The confirm popup offers to delete the old timers. Accepting it sends one cmd 23 per
        // timer by ts, observed here in the order 11, 12, 1234.
        confirm(activity);
        assertEquals(ctrl("0801", "{\"cmd\":23,\"ts\":11}"), device.receiveOp("\"cmd\":23"));
        assertEquals(ctrl("0801", "{\"cmd\":23,\"ts\":12}"), device.receiveOp("\"cmd\":23"));
        assertEquals(ctrl("0801", "{\"cmd\":23,\"ts\":1234}"), device.receiveOp("\"cmd\":23"));
    }
    // A device that stays in its old whole-hour zone is not taken as done: the wait ends in the timeout toast.
    @Test
    public void zoneTheDeviceDoesNotTakeEndsInTheTimeoutToast() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        DeviceFragment.stopUdpThread(); // the main screen's device tab starts its own
        Robolectric.buildActivity(MainActivity.class).setup();
        BaseDevice plug = device.discover(PLUG, "&device_type=_DT-PLUG&sta_ip=127.0.0.1");
        // The info reply puts the plug in zone 5 with 0 minutes.
        device.reply(echo(PLUG, "{\"cmd\":4,\"res\":0,\"ver\":\"1.0\",\"tz\":5,\"tzMinute\":0,\"repeater\":0,\"remember\":1}"));
        assertNotNull(await(() -> plug.getTimezone() == 5 && plug.getTimezoneMinute() == 0));

        Bundle bundle = new Bundle();
        bundle.putString("devId", PLUG);
        bundle.putInt("firstTab", 2);
        TimerActivity activity = Robolectric.buildActivity(TimerActivity.class,
                new Intent(ctx, TimerActivity.class).putExtra("bundle", bundle)).setup().get();
        activity.findViewById(R.id.timezone_change).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Item 6 differs from the plug's zone 5, so a plug still in zone 5 has not taken the
        // change.
        shadowOf(picker).clickOnItem(6);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(device.receiveOp("\"cmd\":29"));

        // Eleven seconds of main-looper time pass the wait; the toast then joins response_timeout
        // and local_device with ": ".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(ctx.getString(R.string.response_timeout) + ": " + ctx.getString(R.string.local_device),
                ShadowToast.getTextOfLatestToast());
    }
}
