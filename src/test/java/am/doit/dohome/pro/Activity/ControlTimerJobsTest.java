package am.doit.dohome.pro.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static am.doit.dohome.pro.TestDevice.idle;

import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Fragment.DeviceFragment;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.TestDevice;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Timers and countdowns of a light, from its control screen's timer tab. The light is
 * played by TestDevice on 127.0.0.1 and answers as the firmware does.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlTimerJobsTest {
    private static final String ID = "aabbccdd4301_DOIT_DT-WYRGB";
    /**
     * The device number is the part of the id before the first underscore, less its first eight
     * characters: "aabbccdd4301_..." gives 4301.
     */
    private static final String OP = "cmd=ctrl&devices={[4301]}&op=%s\r\n";
    @Rule
    public final TestDevice device = new TestDevice();
    private TimeZone zone;

    @Before
    public void setUp() throws Exception {
        zone = TimeZone.getDefault();
        // A fixed phone zone makes the hour sent predictable; the default zone is JVM-wide, hence
        // the restore after each test.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** Finds the light, opens its control screen as a tap does, then the screen's timer tab. */
    private TimerActivity openTimers() throws Exception {
        BaseDevice dev = device.discover(ID, "&sta_ip=127.0.0.1");
        Activity screen = TestDevice.openControl(dev, Ui4_DeviceControlActivity.class);
        screen.findViewById(R.id.ui4_tab_layout4).performClick();
        TimerActivity timers = Robolectric.buildActivity(TimerActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        idle();
        return timers;
    }

    private void answer(String op) throws Exception {
        // A device's answer comes back as an echo line carrying its id and the op.
        device.reply("cmd=echo&dev=" + ID + "&op=" + op + "\r\n");
    }

    /** Turns a wheel (0 hour, 1 minute) of the open time form. */
    private static void turn(Activity activity, int wheel, int value) {
        ViewGroup wheels = activity.findViewById(R.id.timer_set_root_view).findViewById(R.id.timepicker);
        NumberPicker picker = (NumberPicker) wheels.getChildAt(wheel);
        int old = picker.getValue();
        picker.setValue(value);
        // NumberPicker.setValue does not notify the listener, so the change is passed to it by
        // hand, as a user's turn would.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    // A time picked on the phone (GMT+2) goes to a device in GMT+8 (zone 19) as its own clock
    // time; the device's ack shows "done" and the timer joins the list.
    @Test
    public void newTimerIsSentInTheDevicesTimeZone() throws Exception {
        TimerActivity timers = openTimers();
        // tz 19 is GMT+8, the zone the new timer's hour is converted to.
        answer("{\"cmd\":4,\"res\":0,\"ver\":\"1.4.0\",\"tz\":19,\"tzMinute\":0}");
        assertNotNull(TestDevice.await(() -> "1.4.0".equals(timers.getDevVer())));

        click(timers, R.id.timer_add_new);
        turn(timers, 0, 7);
        turn(timers, 1, 30);
        click(timers, R.id.rl_layout_repeat);
        click(timers, R.id.tv_finish);
        String line = device.receiveOp("\"cmd\":13");
        // 07:30 in GMT+2 is 05:30 UTC, which is 13:30 in GMT+8.
        assertTrue(line, line.matches("cmd=ctrl&devices=\\{\\[4301]}&op=\\{\"cmd\":13,\"ts\":\\d+,\"year\":\\d+,\"month\":\\d+,\"day\":\\d+,"
                + "\"hour\":13,\"minute\":30,\"second\":\\d+,\"repeat\":1}\r\n"));

        answer("{\"cmd\":13,\"res\":0}");
        String done = timers.getString(R.string.action_ok);
        assertNotNull(TestDevice.await(() -> done.equals(ShadowToast.getTextOfLatestToast())));
        // The timer is listed only after the device acks cmd 13.
        assertEquals(1, ((RecyclerView) timers.findViewById(R.id.timer_list)).getAdapter().getItemCount());
    }

    // The countdown tab starts a 1-minute countdown (cmd 17) and cancels it (cmd 23 with its ts);
    // once the device confirms, the timers are read again.
    @Test
    public void countdownStartsAndIsCancelled() throws Exception {
        TimerActivity timers = openTimers();
        click(timers, R.id.timer_tab_delayer);
        click(timers, R.id.delayer_start);
        // The ts is captured so that the cancel can be checked to carry the same value.
        Matcher set = Pattern.compile("cmd=ctrl&devices=\\{\\[4301]}&op=\\{\"cmd\":17,\"time\":1,\"ts\":(\\d+)}\r\n")
                .matcher(device.receiveOp("\"cmd\":17"));
        assertTrue(set.matches());
        TextView current = timers.findViewById(R.id.delayer_cur_delayer);
        assertTrue(timers.findViewById(R.id.delayer_remove_delayer).getVisibility() == View.VISIBLE);

        click(timers, R.id.delayer_remove_delayer);
        assertEquals(String.format(OP, "{\"cmd\":23,\"ts\":" + set.group(1) + "}"), device.receiveOp("\"cmd\":23"));
        // The display is cleared right away, before the device acks.
        assertEquals(timers.getString(R.string.no_delayer_set), current.getText().toString());
        assertTrue(timers.isTimerRemoving());
        answer("{\"cmd\":23,\"res\":0}");
        // Removing stays set until the cmd 23 ack comes in.
        assertNotNull(TestDevice.await(() -> !timers.isTimerRemoving()));
        assertEquals(String.format(OP, "{\"cmd\":21}"), device.receiveOp("\"cmd\":21"));
    }

    // A timer the device reports (cmd 21) is listed; editing it shows its on/off type, which
    // stays, and sends cmd 26 with its index; removing it sends cmd 23 with its ts.
    @Test
    public void reportedTimerIsEditedAndRemoved() throws Exception {
        TimerActivity timers = openTimers();
        Calendar at = Calendar.getInstance();
        // Tomorrow, so the reported timer is in the future.
        at.add(Calendar.DAY_OF_MONTH, 1);
        answer("{\"cmd\":21,\"res\":0,\"timers\":[{\"year\":" + at.get(Calendar.YEAR) + ",\"mon\":" + (at.get(Calendar.MONTH) + 1)
                + ",\"day\":" + at.get(Calendar.DAY_OF_MONTH) + ",\"hour\":8,\"min\":0,\"sec\":0,\"index\":2,\"ts\":4301,\"type\":1,\"repeat\":1}]}");
        RecyclerView list = timers.findViewById(R.id.timer_list);
        assertNotNull(TestDevice.await(() -> list.getAdapter().getItemCount() == 1));
        idle();

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_timer_edit).performClick();
        CompoundButton type = timers.findViewById(R.id.timer_type_switcher);
        assertTrue(type.isChecked());
        type.performClick();
        // While editing, a tap does not change the timer's on/off type.
        assertTrue(type.isChecked());
        turn(timers, 0, 9);
        click(timers, R.id.tv_finish);
        String line = device.receiveOp("\"cmd\":26");
        // The index is the one the device reported; no version answer gave a time zone here, and
        // the hour goes out as turned.
        assertTrue(line, line.matches("cmd=ctrl&devices=\\{\\[4301]}&op=\\{\"cmd\":26,\"index\":2,\"year\":\\d+,\"month\":\\d+,\"day\":\\d+,"
                + "\"hour\":9,\"minute\":0,\"second\":\\d+,\"repeat\":1}\r\n"));

        idle();
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_timer_remove).performClick();
        assertEquals(String.format(OP, "{\"cmd\":23,\"ts\":4301}"), device.receiveOp("\"cmd\":23"));
        // The row goes at once, without waiting for an ack.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    // Firmware of unknown version takes two timers; from 1.3.9 on, six. The device list's
    // heartbeat asks the version (cmd 4) while it is unknown, then the timers (cmd 21).
    @Test
    public void timerCountIsLimitedByFirmwareVersion() throws Exception {
        DeviceFragment.stopUdpThread(); // the main screen's device tab starts its own
        Robolectric.buildActivity(MainActivity.class).setup();
        TimerActivity timers = openTimers();
        answer("{\"cmd\":21,\"res\":0,\"timers\":[{\"year\":2099,\"mon\":1,\"day\":1,\"hour\":8,\"min\":0,\"sec\":0,\"index\":0,\"ts\":1,\"type\":0,\"repeat\":1},"
                + "{\"year\":2099,\"mon\":1,\"day\":1,\"hour\":9,\"min\":0,\"sec\":0,\"index\":1,\"ts\":2,\"type\":0,\"repeat\":1}]}");
        RecyclerView list = timers.findViewById(R.id.timer_list);
        assertNotNull(TestDevice.await(() -> list.getAdapter().getItemCount() == 2));
        View form = timers.findViewById(R.id.timer_set_root_view);

        click(timers, R.id.timer_add_new);
        // Two timers already and an unknown version: the form stays hidden and the toast explains
        // why.
        assertEquals(View.GONE, form.getVisibility());
        assertEquals(timers.getString(R.string.get_dev_ver_fail) + timers.getString(R.string.too_many_timers_for_homekit),
                ShadowToast.getTextOfLatestToast());

        // Three seconds is enough for the heartbeat to ask the version.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(String.format(OP, "{\"cmd\":4}"), device.receiveOp("{\"cmd\":4}"));
        answer("{\"cmd\":4,\"res\":0,\"ver\":\"1.4.0\",\"tz\":19,\"tzMinute\":0}");
        assertNotNull(TestDevice.await(() -> "1.4.0".equals(timers.getDevVer())));
        click(timers, R.id.timer_add_new);
        assertEquals(View.VISIBLE, form.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Now the version is known, the next heartbeat asks the timers instead.
        assertEquals(String.format(OP, "{\"cmd\":21}"), device.receiveOp("{\"cmd\":"));
    }
}
