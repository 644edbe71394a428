package am.doit.dohome.pro.Activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import am.doit.dohome.pro.R;
import am.doit.dohome.pro.TestDevice;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.DeviceHost;

/**
 * A bulb's control screen, opened the way a tap on the device opens it, sends the
 * white/colour settings to the stand-in's bulbs, whose channels (0..5000) the tests read.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlBulbJobsTest {
    private static final String BULB = "020000000011_DOIT_DT-WYRGB";
    @Rule
    public final TestDevice device = new TestDevice();

    /** Finds the device on the LAN and opens its control screen through goToControlActivity. */
    private <T extends Activity> T open(String id, Class<T> screen) throws Exception {
        return TestDevice.openControl(device.find(id), screen);
    }

    /** Waits for the bulb's channels r, g, b, w, m and its mode (1 colour, 4 white). */
    private void assertChannels(String id, int... rgbwmMode) throws Exception {
        DeviceHost.Device bulb = device.host().get(id);
        // The order is r, g, b, w, m, mode, matching the arguments passed to assertChannels.
        assertNotNull(Arrays.toString(rgbwmMode), TestDevice.await(() -> Arrays.equals(rgbwmMode,
                new int[]{bulb.r, bulb.g, bulb.b, bulb.w, bulb.m, bulb.mode})));
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    // Power on restores the stored white (50% temperature, 100%), the cold button gives
    // full white, power off switches every channel off.
    @Test
    public void warmTabTurnsTheBulbOnSetsWhiteAndTurnsItOff() throws Exception {
        Ui4_DeviceControlActivity activity = open(BULB, Ui4_DeviceControlActivity.class);

        click(activity, R.id.warm_power_btn);
        // The stored white at 50% temperature and 100% splits 5000 as w = 2500 and m = 2500.
        assertChannels(BULB, 0, 0, 0, 2500, 2500, 4);
        click(activity, R.id.warm_leng);
        // The cold button puts all 5000 on w and none on m.
        assertChannels(BULB, 0, 0, 0, 5000, 0, 4);
        click(activity, R.id.warm_power_btn);
        assertChannels(BULB, 0, 0, 0, 0, 0, 1);
        assertFalse(device.host().get(BULB).on);
    }

    // DT-WY bulbs: their own screen hosts the same white page; the warm button sends
    // only the warm channel.
    @Test
    public void twoColourBulbScreenSendsWarmWhite() throws Exception {
        String id = "020000000012_DOIT_DT-WY_";
        TwoColorBulbActivity activity = open(id, TwoColorBulbActivity.class);

        click(activity, R.id.warm_nuan);
        // The warm button puts all 5000 on m, so m is the warm channel.
        assertChannels(id, 0, 0, 0, 0, 5000, 4);
    }

    // The colour tab turns the bulb on in the stored colour (red at first), and a touch
    // on the wheel's green (hue 120) sends green.
    @Test
    public void colourWheelSendsThePickedColour() throws Exception {
        // a colour-only bulb, played by the stand-in beside its own
        String id = device.host().add("020000000019_DOIT_DT-RGB", "Colour bulb", true).id;
        Ui4_DeviceControlActivity activity = open(id, Ui4_DeviceControlActivity.class);
        click(activity, R.id.ui4_tab_layout2);
        click(activity, R.id.ui4_color_power_btn);
        assertChannels(id, 5000, 0, 0, 0, 0, 1);
        // Lets posted work run before the wheel's size is read.
        shadowOf(Looper.getMainLooper()).idle();

        View wheel = activity.findViewById(R.id.ui4_color_picker);
        // Radius is half the smaller side minus 14 dp: on a 400 px square at density 1, 200 - 14 =
        // 186, so hue 120 lands near (107, 361), with y pointing down.
        float ring = Math.min(wheel.getWidth(), wheel.getHeight()) / 2f - 14 * wheel.getResources().getDisplayMetrics().density;
        float x = wheel.getWidth() / 2f + ring * (float) Math.cos(Math.toRadians(120));
        float y = wheel.getHeight() / 2f + ring * (float) Math.sin(Math.toRadians(120));
        touch(wheel, MotionEvent.ACTION_DOWN, x, y);
        touch(wheel, MotionEvent.ACTION_UP, x, y);
        assertChannels(id, 0, 5000, 0, 0, 0, 1);
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // The event is recycled only after it has been dispatched.
        e.recycle();
    }
}
