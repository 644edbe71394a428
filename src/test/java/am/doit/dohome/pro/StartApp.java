package am.doit.dohome.pro;

import static org.robolectric.Shadows.shadowOf;

import am.doit.dohome.pro.Activity.MainActivity;
import am.doit.dohome.pro.Activity.SplashActivity;
import am.doit.dohome.pro.Device.DeviceManager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import standin.CloudHost;
import standin.DeviceHost;

/**
 * The app started on this machine (README: mvn -B test -Dtest=StartApp), not a test of the suite:
 * the two stand-ins come up, SplashActivity opens MainActivity under Robolectric, the LAN scan
 * finds the stand-in's devices, each tab is saved as target/screens/tab<N>.png and the device
 * list's rows are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void start() throws Exception {
        // CloudHost is given the device host, so it must start second; try-with-resources closes
        // it first and the device host last.
        try (DeviceHost devices = DeviceHost.start(); CloudHost cloud = CloudHost.start(devices)) {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // MainActivity is built from the intent the splash started, so it gets what the splash
            // put in it; visible() attaches the window so views are laid out with real sizes for
            // the taps and the bitmap.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity())
                    .setup().visible().get();
            long lan = devices.devices().stream().filter(d -> d.onLan).count();
            // At most 100 rounds of 100 ms looper time plus 20 ms real sleep; the sleep gives the
            // UDP thread real time, because idling only moves the fake clock. The loop ends early
            // once enough devices are local, and it goes on without failing if they never are.
            for (int i = 0; i < 100 && DeviceManager.shareInstance().getDeviceList().stream()
                    .filter(d -> d.getDeviceInfo().getLocal()).count() < lan; i++) {
                idle(100);
                Thread.sleep(20);
            }
            idle(3500);

            File dir = new File("target/screens");
            dir.mkdirs();
            View tabs = main.findViewById(R.id.tabbar);
            for (int tab = 0; tab < 3; tab++) {
                // The tab bar is split into three equal columns, and the tap lands at the centre
                // of column tab: for a width of 1080, tabs 0, 1 and 2 get x = 180, 540 and 900.
                tap(tabs, tabs.getWidth() * (2 * tab + 1) / 6f, tabs.getHeight() / 2f);
                idle(500);
                // no account here: the "log in" prompt is put aside, as a user would
                View cancel = main.findViewById(R.id.tv_cancel);
                // The prompt is not always shown, so the button is clicked only when it is found.
                if (cancel != null) cancel.performClick();
                idle(100);
                View decor = main.getWindow().getDecorView();
                // The decor view's size comes from the visible() layout; a width or height of zero
                // would make createBitmap throw.
                Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(bitmap));
                File png = new File(dir, "tab" + tab + ".png");
                try (FileOutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("saved " + png.getPath());
            }

            // Back to the first tab (x = width / 6), which holds the device list.
            tap(tabs, tabs.getWidth() / 6f, tabs.getHeight() / 2f);
            idle(100);
            RecyclerView list = main.findViewById(R.id.rv_device_list);
            System.out.println("device list:");
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                // Scrolling and idling lets the RecyclerView bind the row; a row still not laid
                // out gives null and is skipped.
                list.scrollToPosition(i);
                idle(50);
                RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
                if (row != null) System.out.println("  " + texts(row.itemView).trim());
            }
        }
    }

    /**
     * A down and an up at the same point, with times of 0, so the child under (x, y) sees a tap;
     * the coordinates are relative to v.
     */
    private static void tap(View v, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Advances the main looper's fake clock and runs the tasks that fall due; no real time passes.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The texts a row shows, joined with " | ". */
    private static String texts(View v) {
        // Hidden or empty TextViews add nothing: visible "Plug" and "Online" give "Plug | Online |
        // ", which the caller's trim turns into "Plug | Online |".
        if (v instanceof TextView) {
            return v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0
                    ? ((TextView) v).getText() + " | " : "";
        }
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }
}
