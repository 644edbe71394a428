package am.doit.dohome.pro.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import am.doit.dohome.pro.Device.BaseDevice;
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

/**
 * Jobs 36–37: a bulb's control screen, opened the way a tap on the device opens it, sends the
 * white/colour settings to the device (played by TestDevice on 127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
public class ControlBulbJobsTest {
    private static final String OP = "cmd=ctrl&devices={[%s]}&op=%s\r\n";
    @Rule
    public final TestDevice device = new TestDevice();

    /** Finds the device on the LAN and opens its control screen through goToControlActivity. */
    private <T extends Activity> T open(String id, Class<T> screen) throws Exception {
        BaseDevice dev = device.discover(id, "&sta_ip=127.0.0.1");
        return TestDevice.openControl(dev, screen);
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    // Job 36: power on restores the stored white (50% temperature, 100%), the cold button gives
    // full white, power off switches every channel off.
    @Test
    public void warmTabTurnsTheBulbOnSetsWhiteAndTurnsItOff() throws Exception {
        Ui4_DeviceControlActivity activity = open("aabbccdd3601_DOIT_DT-WYRGB", Ui4_DeviceControlActivity.class);

        click(activity, R.id.warm_power_btn);
        assertEquals(String.format(OP, "3601", "{\"cmd\":6,\"r\":0,\"g\":0,\"b\":0,\"w\":2500,\"m\":2500,\"temp\":1}"),
                device.receiveOp("\"cmd\":6"));
        click(activity, R.id.warm_leng);
        assertEquals(String.format(OP, "3601", "{\"cmd\":6,\"r\":0,\"g\":0,\"b\":0,\"w\":5000,\"m\":0,\"temp\":1}"),
                device.receiveOp("\"cmd\":6"));
        click(activity, R.id.warm_power_btn);
        assertEquals(String.format(OP, "3601", "{\"cmd\":6,\"r\":0,\"g\":0,\"b\":0,\"w\":0,\"m\":0,\"on\":0}"),
                device.receiveOp("\"cmd\":6"));
    }

    // Job 36, DT-WY bulbs: their own screen hosts the same white page; the warm button sends
    // only the warm channel.
    @Test
    public void twoColourBulbScreenSendsWarmWhite() throws Exception {
        TwoColorBulbActivity activity = open("aabbccdd3602_DOIT_DT-WY_", TwoColorBulbActivity.class);

        click(activity, R.id.warm_nuan);
        assertEquals(String.format(OP, "3602", "{\"cmd\":6,\"r\":0,\"g\":0,\"b\":0,\"w\":0,\"m\":5000,\"temp\":1}"),
                device.receiveOp("\"cmd\":6"));
    }

    // Job 37: the colour tab turns the bulb on in the stored colour (red at first), and a touch
    // on the wheel's green (hue 120) sends green.
    @Test
    public void colourWheelSendsThePickedColour() throws Exception {
        Ui4_DeviceControlActivity activity = open("aabbccdd3701_DOIT_DT-RGB", Ui4_DeviceControlActivity.class);
        click(activity, R.id.ui4_tab_layout2);
        click(activity, R.id.ui4_color_power_btn);
        assertEquals(String.format(OP, "3701", "{\"cmd\":6,\"r\":5000,\"g\":0,\"b\":0,\"w\":0,\"m\":0}"),
                device.receiveOp("\"cmd\":6"));
        shadowOf(Looper.getMainLooper()).idle();

        View wheel = activity.findViewById(R.id.ui4_color_picker);
        float ring = Math.min(wheel.getWidth(), wheel.getHeight()) / 2f - 14 * wheel.getResources().getDisplayMetrics().density;
        float x = wheel.getWidth() / 2f + ring * (float) Math.cos(Math.toRadians(120));
        float y = wheel.getHeight() / 2f + ring * (float) Math.sin(Math.toRadians(120));
        touch(wheel, MotionEvent.ACTION_DOWN, x, y);
        touch(wheel, MotionEvent.ACTION_UP, x, y);
        assertEquals(String.format(OP, "3701", "{\"cmd\":6,\"r\":0,\"g\":5000,\"b\":0,\"w\":0,\"m\":0}"),
                device.receiveOp("\"cmd\":6"));
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
