package am.doit.dohome.pro.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Fragment.DeviceFragment;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.TestDevice;
import am.doit.dohome.pro.Utilities.SharedUtil;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import standin.DeviceHost;

/**
 * The fish-tank screen, opened by tapping a tank found on the LAN; its colour, mode and
 * sequence tabs set the stand-in's tank.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlTankJobsTest {
    /**
     * This tank is played by DeviceHost; tests read its channel fields back.
     */
    private static final String ID = "020000000016_DOIT_TANK";
    /**
     * This tank is only discovered; its tests match the raw command lines it receives.
     */
    private static final String SCRIPTED = "aabbccdd4701_DOIT_TANK";
    @Rule
    public final TestDevice device = new TestDevice();

    private FishTankBulbActivity open() throws Exception {
        return TestDevice.openControl(device.find(ID), FishTankBulbActivity.class);
    }

    private FishTankBulbActivity openScripted() throws Exception {
        BaseDevice tank = device.discover(SCRIPTED, "&device_type=_TANK&sta_ip=127.0.0.1");
        return TestDevice.openControl(tank, FishTankBulbActivity.class);
    }

    /** Waits for the tank's channels r, g, b, w, m. */
    private void assertChannels(int... rgbwm) throws Exception {
        DeviceHost.Device tank = device.host().get(ID);
        // The expected channels are the failure message, so a timeout shows what was awaited.
        assertNotNull(Arrays.toString(rgbwm), TestDevice.await(() -> Arrays.equals(rgbwm,
                new int[]{tank.r, tank.g, tank.b, tank.w, tank.m})));
    }

    /** Taps tab i of the three in the bottom bar. */
    private static void selectTab(Activity activity, int i) {
        View bar = activity.findViewById(R.id.dev_ctrl_view_tabbar);
        // The centre of the i-th third: with a 300 px bar, tab 1 is tapped at x = 150.
        float x = bar.getWidth() * (i + 0.5f) / 3;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void favouriteColourIsSentAndCanBeReplaced() throws Exception {
        FishTankBulbActivity activity = open();
        View second = activity.findViewById(R.id.center_text_yellow);

        second.performClick();
        assertChannels(0, 5000, 0, 0, 0);

        // long press, pick white at the wheel's centre, confirm: nothing goes out until the
        // favourite is tapped again
        second.performLongClick();
        View wheel = activity.findViewById(R.id.picker_tank);
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, wheel.getWidth() / 2f, wheel.getHeight() / 2f, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, wheel.getWidth() / 2f, wheel.getHeight() / 2f, 0));
        activity.findViewById(R.id.choiceY).performClick();
        // The lambda returns null as long as red is 0, so a null result means nothing reached the
        // tank during the wait.
        assertNull(TestDevice.await(() -> device.host().get(ID).r > 0 ? "sent" : null));
        second.performClick();
        // White at the wheel's centre drives r, g and b alike.
        assertChannels(5000, 5000, 5000, 0, 0);

        activity.findViewById(R.id.topbar_right).performClick();
        Intent timer = shadowOf(activity).getNextStartedActivity();
        assertEquals(TimerActivity.class.getName(), timer.getComponent().getClassName());
        assertEquals(1, timer.getBundleExtra("bundle").getInt("firstTab"));
    }

    // On the first visit the timer screen waits for the version (cmd 4, which the tank answers
    // without an event), then lists the tank's timers; a removal is sent and acked.
    @Test
    public void timerScreenListsTheTanksTimersOnTheFirstVisit() throws Exception {
        DeviceHost.Device tank = device.host().get(ID);
        DeviceHost.Timer held = new DeviceHost.Timer();
        // A year far ahead keeps the timer in the future whatever the test clock says.
        held.year = 2099;
        held.mon = held.day = held.repeat = 1;
        held.ts = 4701;
        tank.timers.add(held);
        DeviceFragment.stopUdpThread(); // the main screen's device tab starts its own, and the heartbeat
        Robolectric.buildActivity(MainActivity.class).setup();
        FishTankBulbActivity activity = open();
        activity.findViewById(R.id.topbar_right).performClick();
        // The timer screen is built from the Intent the control screen started, so it gets the
        // same bundle.
        TimerActivity timers = Robolectric.buildActivity(TimerActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        RecyclerView list = timers.findViewById(R.id.timer_list);
        assertNotNull(TestDevice.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return list.getAdapter().getItemCount() == 1;
        }));
        // The version shown is the one the tank reported, not one the test supplied.
        assertEquals(tank.ver, timers.getDevVer());

        // Lets the list lay out so row 0 has a view holder to click.
        TestDevice.idle();
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_timer_remove).performClick();
        String done = timers.getString(R.string.action_ok);
        assertNotNull(TestDevice.await(() -> tank.timers.isEmpty() && done.equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void modeTabSendsEffectsAndStepsTheLoopSpeed() throws Exception {
        DeviceHost.Device tank = device.host().get(ID);
        tank.loop = 1; // the loop speed a step set before
        FishTankBulbActivity activity = open();
        selectTab(activity, 1);

        activity.findViewById(R.id.thunder_model).performClick();
        // Thunder is effect index 26 in mode 2, sent with frequency 0.
        assertNotNull(TestDevice.await(() -> tank.mode == 2 && tank.index == 26 && tank.freq == 0));
        View loop = activity.findViewById(R.id.rgb_loop_model);
        loop.performClick();
        // Each tap flips the loop speed between its two steps, starting from the 1 set above.
        assertNotNull(TestDevice.await(() -> tank.loop == 0));
        loop.performClick();
        assertNotNull(TestDevice.await(() -> tank.loop == 1));
    }

    // Scripted: the preview runs the looper's clock past the discovery's delayed list refresh, which
    // needs the device list's page, so this test reads the lines without idling the looper.
    @Test
    public void savedSequenceIsSentInTimeOrderWithoutBlankPoints() throws Exception {
        // the program as the sequence tab saved it on the last visit: red has two points
        JSONArray saved = new JSONArray().put("[{\"x\":8,\"y\":30.0,\"time\":\"08:05\"},{\"x\":7,\"y\":50.0,\"time\":\"07:30\"},"
                + "{\"x\":0,\"y\":0.0,\"time\":\"00:00\"}]").put("").put("").put("").put("");
        // Saved under the tank's id: five channel lists (r, g, b, w, m) as JSON strings, empty
        // when unset.
        SharedUtil.putString(RuntimeEnvironment.getApplication(), SCRIPTED, saved.toString());
        FishTankBulbActivity activity = openScripted();
        selectTab(activity, 2);
        // Red's points go out sorted by time (07:30 before 08:05), the 00:00 point at 0 is dropped
        // as blank, y 50.0 becomes p 50, and empty channels become [].
        String program = ",\"r\":[{\"h\":7,\"m\":30,\"p\":50},{\"h\":8,\"m\":5,\"p\":30}],\"g\":[],\"b\":[],\"w\":[],\"m\":[]}";

        activity.findViewById(R.id.send_sequence).performClick();
        assertNotNull(device.receiveOp("{\"cmd\":36,\"preview\":0" + program));

        TextView preview = activity.findViewById(R.id.preview_sequence);
        preview.performClick();
        assertNotNull(device.receiveOp("{\"cmd\":36,\"preview\":1" + program));
        // The preview also shows the sequence line.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.line_sequence).getVisibility());
    }
}
