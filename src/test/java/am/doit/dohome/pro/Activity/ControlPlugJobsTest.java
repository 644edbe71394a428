package am.doit.dohome.pro.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.Event.BaseEventModel;
import am.doit.dohome.pro.Event.BulbEvent;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.TestDevice;
import am.doit.dohome.pro.Utilities.MySpUtil;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Calendar;
import java.util.Map;

/**
 * The plug screen, opened by tapping a plug found on the LAN. The stand-in's plug takes
 * the power commands and answers the timer and zone queries the screen makes from its state.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlPlugJobsTest {
    private static final String ID = "020000000013_DOIT_DT-PLUG";
    // A scripted plug, for a timer list or a clock at a fixed time: in a JVM whose zone prints no "GMT",
    // the app and the stand-in take the zone as GMT+8, so the stand-in's clock runs ahead of the test's.
    private static final String SCRIPTED = "aabbccdd4401_DOIT_DT-PLUG";
    @Rule
    public final TestDevice device = new TestDevice();

    /** Finds the plug and opens its screen with the intent that tapping it starts. */
    private PlugControlActivity open() throws Exception {
        return TestDevice.openControl(device.find(ID), PlugControlActivity.class);
    }

    /** A switch closer than 300 ms (wall clock) to the last one is taken as bounce. */
    private static void touchLater(View v, int action) throws InterruptedException {
        // The bounce guard uses the wall clock, not the Robolectric clock, so a real 310 ms sleep
        // is needed to get past 300 ms.
        Thread.sleep(310);
        touch(v, action);
    }

    private static void touch(View v, int action) {
        // Lands at (1, 1), inside the button.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    @Test
    public void powerButtonSwitchesThePlugOnAndOff() throws Exception {
        PlugControlActivity activity = open();
        View power = activity.findViewById(R.id.plug_view_power_btn);

        touchLater(power, MotionEvent.ACTION_UP);
        assertNotNull(TestDevice.await(() -> device.host().get(ID).on));
        // The app also records the on state in the "StateOn" preferences.
        assertTrue(MySpUtil.getBoolean(activity, "StateOn", ID + "__PowerOnTemp", false));

        touchLater(power, MotionEvent.ACTION_UP);
        assertNotNull(TestDevice.await(() -> !device.host().get(ID).on));

        // switched on elsewhere: once the screen's poll has taken the state, a tap switches it off
        BaseDevice plug = DeviceManager.shareInstance().getDeviceById(ID);
        // The plug is switched on without the app, and keepAlive polls it so the app learns of it.
        device.host().get(ID).on = true;
        plug.keepAlive();
        assertNotNull(TestDevice.await(plug::isTurnedOn));
        // Four seconds let the screen's own poll run and take the on state; without it the tap
        // would send "on" again instead of "off".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        touchLater(power, MotionEvent.ACTION_UP);
        assertNotNull(TestDevice.await(() -> !device.host().get(ID).on));
    }

    @Test
    public void inchingPlugIsOnOnlyWhileHeld() throws Exception {
        // DevInfoActivity's inching switch
        MySpUtil.putBoolean(RuntimeEnvironment.getApplication(), ID + "__Key_Inching", true);
        View power = open().findViewById(R.id.plug_view_power_btn);

        touchLater(power, MotionEvent.ACTION_DOWN);
        assertNotNull(TestDevice.await(() -> device.host().get(ID).on));
        // a short press: the release still switches it off
        touch(power, MotionEvent.ACTION_UP);
        assertNotNull(TestDevice.await(() -> !device.host().get(ID).on));
    }

    @Test
    public void timerReadFromThePlugShowsTheCountdown() throws Exception {
        BaseDevice plug = device.discover(SCRIPTED, "&device_type=_DT-PLUG&sta_ip=127.0.0.1");
        PlugControlActivity activity = TestDevice.openControl(plug, PlugControlActivity.class);
        // On opening, the screen asks for the timer list (cmd 21); the reply must answer that
        // query.
        assertNotNull(device.receiveOp("{\"cmd\":21}"));
        Calendar at = Calendar.getInstance();
        // 90 minutes ahead, so the countdown begins with 1 hour.
        at.add(Calendar.MINUTE, 90);
        // Calendar counts months from 0 and the device from 1, hence the + 1.
        device.reply("cmd=echo&dev=" + SCRIPTED + "&op={\"cmd\":21,\"res\":0,\"timers\":[{\"year\":" + at.get(Calendar.YEAR)
                + ",\"mon\":" + (at.get(Calendar.MONTH) + 1) + ",\"day\":" + at.get(Calendar.DAY_OF_MONTH)
                + ",\"hour\":" + at.get(Calendar.HOUR_OF_DAY) + ",\"min\":" + at.get(Calendar.MINUTE)
                + ",\"sec\":0,\"index\":0,\"ts\":4401,\"type\":1,\"repeat\":0}]}\r\n");

        TextView tick = activity.findViewById(R.id.plug_timer_tick);
        assertNotNull(TestDevice.await(() -> tick.getVisibility() == View.VISIBLE));
        String text = tick.getText().toString();
        assertTrue(text, text.startsWith(activity.getString(R.string.count_down) + "  1"));
        assertTrue(text, text.endsWith(", " + activity.getString(R.string.on)));

        // the countdown shortcut opens the timer screen on its countdown tab
        activity.findViewById(R.id.plug_shortcut_delayer).performClick();
        Intent timer = shadowOf(activity).getNextStartedActivity();
        assertEquals(TimerActivity.class.getName(), timer.getComponent().getClassName());
        // Tab 0 is the countdown tab.
        assertEquals(0, timer.getBundleExtra("bundle").getInt("firstTab"));
    }

    /**
     * Written by the event handler and read by the waiting test thread.
     */
    private volatile String clock;

    @Subscribe
    public void onEvent(BaseEventModel<Map<String, String>> event) {
        if (event.getCode() == 1048592) clock = event.getData().get(SCRIPTED);
    }

    // The plug's clock reply (cmd 9) as the app hands it on: the device counts months from 1.
    @Test
    public void plugClockKeepsItsMonth() throws Exception {
        device.discover(SCRIPTED, "&device_type=_DT-PLUG&sta_ip=127.0.0.1");
        // Registered before the reply so the event is not missed, and unregistered in finally so
        // the test is not left on the bus.
        BulbEvent.register(this);
        try {
            device.reply("cmd=echo&dev=" + SCRIPTED + "&op={\"cmd\":9,\"res\":0,\"year\":2030,\"mon\":3,\"day\":15,"
                    + "\"hour\":12,\"min\":0,\"sec\":0}\r\n");
            assertNotNull(TestDevice.await(() -> clock));
            // The month must stay 03, not be shifted by one. Only the hour's first digit is
            // checked, as the printed hour may move with the zone.
            assertTrue(clock, clock.startsWith("2030-03-15 1"));
        } finally {
            BulbEvent.unregister(this);
        }
    }

    @Test
    public void plugInAnotherZoneAsksToSetTheZone() throws Exception {
        // One more than the phone's zone, so the screen offers to set it.
        device.host().get(ID).tz = Globals.LocTimeZone[0] + 1;
        PlugControlActivity activity = open();

        // The zone dialog shows only after the plug's answer, hence the wait for its button.
        View confirm = TestDevice.await(() -> activity.findViewById(R.id.tv_confirm));
        assertNotNull(confirm);
        confirm.performClick();
        Intent timer = shadowOf(activity).getNextStartedActivity();
        assertEquals(TimerActivity.class.getName(), timer.getComponent().getClassName());
        // Tab 2 is where the zone is set, and devId tells the timer screen which plug to use.
        assertEquals(2, timer.getBundleExtra("bundle").getInt("firstTab"));
        assertEquals(ID, timer.getBundleExtra("bundle").getString("devId"));
    }
}
