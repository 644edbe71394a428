/*
 * Robolectric tests for the fan's control pad and the robot car's remote, each screen opened
 * through TestDevice.openControl on a device found or discovered on the LAN. Fan touches and
 * buttons are checked against the fields of the device played by the host. Robot commands are
 * checked as text lines read through device.receiveOp or device.receive. The robot tests check
 * that drive commands go out only in manual mode, and that a cancelled or released hold does not
 * keep sending them.
 */
package am.doit.dohome.pro.Activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.TestDevice;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.DeviceHost;

/**
 * The fan pad and the robot car remote, opened by tapping the device found on the
 * LAN: the stand-in's fan, and a scripted robot (the stand-in's keeps no drive direction).
 */
@RunWith(RobolectricTestRunner.class)
public class ControlFanRobotJobsTest {
    @Rule
    public final TestDevice device = new TestDevice();

    /**
     * Sends an event with time 0 at the height fixed at 1, so only x decides which part of the
     * view is hit.
     */
    private static void touch(View v, int action, float x) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 1, 0));
    }

    @Test
    public void fanPadSetsSpeedOffAndLightLevel() throws Exception {
        String id = "020000000017_DOIT_ASPED";
        BaseDevice fan = device.find(id);
        // The app's device object and the played device share the id; the test polls the played
        // one's fields.
        DeviceHost.Device played = device.host().get(id);
        FanControlActivity activity = TestDevice.openControl(fan, FanControlActivity.class);

        View pad = activity.findViewById(R.id.asped_pad);
        // The pad must already be laid out; at width 0 the edge and middle touches below would all
        // land in the same spot.
        assertTrue(pad.getWidth() > 0);
        // left third high, right third low
        touch(pad, MotionEvent.ACTION_DOWN, 1);
        // A touch at x = 1 falls in the left third, which gives status 3.
        assertNotNull(TestDevice.await(() -> played.fanStatus == 3));
        touch(pad, MotionEvent.ACTION_DOWN, pad.getWidth() - 1);
        assertNotNull(TestDevice.await(() -> played.fanStatus == 1));
        activity.findViewById(R.id.asped_off_btn).performClick();
        assertNotNull(TestDevice.await(() -> played.fanStatus == 0));

        activity.findViewById(R.id.asped_light_btn).performClick();
        // Idling lets the light level controls appear before the slider is set.
        shadowOf(Looper.getMainLooper()).idle();
        ((SeekBar) activity.findViewById(R.id.fan_light_level_slider)).setProgress(2);
        activity.findViewById(R.id.fan_light_confirm_button).performClick();
        assertNotNull(TestDevice.await(() -> played.lightLevel == 2));

        // the middle third; then the device list's heartbeat polls the fan (cmd 204) and the
        // state shows the speed from its answer
        touch(pad, MotionEvent.ACTION_DOWN, pad.getWidth() / 2f);
        assertNotNull(TestDevice.await(() -> played.fanStatus == 2));
        // keepAlive sends the poll that the fan answers, and getState reflects that answer.
        fan.keepAlive();
        String level = activity.getString(R.string.fan_level) + ": 2";
        assertNotNull(TestDevice.await(() -> level.equals(fan.getState(activity))));
    }

    @Test
    public void robotDrivesOnlyInManualMode() throws Exception {
        String id = "aabbccdd4901_DOIT_DT-ROBOT";
        // The discovery answer gives the robot type and the local address that device.receiveOp
        // listens on.
        BaseDevice robot = device.discover(id, "&device_type=_DT-ROBOT&sta_ip=127.0.0.1");
        RobotControlActivity activity = TestDevice.openControl(robot, RobotControlActivity.class);

        View forward = activity.findViewById(R.id.iv_robot_navi_forward);
        touch(forward, MotionEvent.ACTION_DOWN, 1);
        // The press's send is posted, so the looper must run before the line can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(device.receiveOp("{\"cmd\":100,\"ctrl\":50}"));
        touch(forward, MotionEvent.ACTION_UP, 1);
        activity.findViewById(R.id.iv_robot_ctrl_stop).performClick();
        assertNotNull(device.receiveOp("{\"cmd\":100,\"ctrl\":53}"));

        activity.findViewById(R.id.tb_robot_obstacle).performClick();
        assertNotNull(device.receiveOp("{\"cmd\":101,\"ctrl\":66}"));
        // in an automatic mode the drive buttons send nothing: the next line is the mode change
        activity.findViewById(R.id.iv_robot_ctrl_speed_up).performClick();
        touch(forward, MotionEvent.ACTION_DOWN, 1);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.tb_robot_mode).performClick();
        // The substring "cmd":10 would also match a cmd 100 drive line, so if speed-up or the
        // arrow had sent anything in automatic mode, that line would be read here and startsWith
        // would fail.
        assertTrue(device.receiveOp("\"cmd\":10").startsWith("cmd=ctrl&devices={[4901]}&op={\"cmd\":101,\"ctrl\":65}"));

        // the state poll's answer
        device.reply("cmd=echo&dev=" + id + "&op={\"cmd\":102,\"Ret\":0,\"State\":{\"PowerOff\":0,\"Mode\":65,\"Speed\":3}}\r\n");
        // PowerOff 0 in the state answer marks the robot as on.
        assertNotNull(TestDevice.await(robot::isTurnedOn));
    }

    @Test
    public void heldArrowStopsDrivingWhenTheGestureEnds() throws Exception {
        BaseDevice robot = device.discover("aabbccdd4901_DOIT_DT-ROBOT", "&device_type=_DT-ROBOT&sta_ip=127.0.0.1");
        RobotControlActivity activity = TestDevice.openControl(robot, RobotControlActivity.class);
        View forward = activity.findViewById(R.id.iv_robot_navi_forward);

        // a cancelled gesture, then a release after a switch to an automatic mode
        touch(forward, MotionEvent.ACTION_DOWN, 1);
        TestDevice.idle();
        assertNotNull(device.receiveOp("{\"cmd\":100,\"ctrl\":50}"));
        touch(forward, MotionEvent.ACTION_CANCEL, 1);
        // A second of looper time lets any delayed sends from the cancelled hold run before the
        // next press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(forward, MotionEvent.ACTION_DOWN, 1);
        TestDevice.idle();
        // A fresh press sends again, so the cancel ended the first hold.
        assertNotNull(device.receiveOp("{\"cmd\":100,\"ctrl\":50}"));
        activity.findViewById(R.id.tb_robot_obstacle).performClick();
        touch(forward, MotionEvent.ACTION_UP, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // nothing drives until the switch back to manual
        activity.findViewById(R.id.tb_robot_mode).performClick();
        // Reads lines until the mode change back to manual; none of the lines before it may carry
        // the forward command.
        for (String line = device.receive(); !line.contains("\"ctrl\":65"); line = device.receive()) {
            assertFalse(line, line.contains("\"ctrl\":50"));
        }
    }
}
