package am.doit.dohome.pro.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static am.doit.dohome.pro.TestDevice.idle;

import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.MyView.Popup.ColorSetupFullSceenPopup;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Service.BulbMicrophoneService;
import am.doit.dohome.pro.Service.Music.BulbMusicService;
import am.doit.dohome.pro.TestDevice;
import am.doit.dohome.pro.Utilities.MySpUtil;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * Jobs 45 and 51: the LED strip screen, opened by tapping a strip found on the LAN, and its music
 * share page. (The page router itself is StripControlActivityTest's.) The share page polls the
 * cloud only after a second of looper time, which these tests never let pass.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlStripJobsTest {
    @Rule
    public final TestDevice device = new TestDevice();

    private StripControlActivity open(String id, String type) throws Exception {
        // the media pages bind these; Robolectric hands out their binders only when told to
        for (Class<? extends Service> s : Arrays.asList(BulbMusicService.class, BulbMicrophoneService.class)) {
            Intent bind = new Intent(RuntimeEnvironment.getApplication(), s);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    bind, bind.getComponent(), Robolectric.buildService(s, bind).create().get().onBind(bind));
        }
        BaseDevice strip = device.discover(id, "&device_type=" + type + "&sta_ip=127.0.0.1");
        return TestDevice.openControl(strip, StripControlActivity.class);
    }

    /** A tap in the middle of a slider. */
    private static void tap(View bar) {
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth() / 2f, 1, 0));
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    @Test
    public void colourAndEffectReachAPlainStrip() throws Exception {
        StripControlActivity activity = open("aabbccdd4501_DOIT_STRIPE-RGB", "_STRIPE-RGB");

        // a tap on the brightness bar of the colour page
        tap(activity.findViewById(R.id.strip_color_brightness_seekbar));
        assertNotNull(device.receiveOp("{\"cmd\":6,\"r\":"));

        // mode page, a tap on the speed bar: plain strips take cmd 7, the default "rgb strobe" is 27
        click(activity, R.id.strip_tab_layout2);
        tap(activity.findViewById(R.id.strip_mode_speed));
        assertNotNull(device.receiveOp("{\"cmd\":7,\"index\":27,\"freq\":"));

        click(activity, R.id.strip_tab_layout4);
        Intent timer = shadowOf(activity).getNextStartedActivity();
        assertEquals(TimerActivity.class.getName(), timer.getComponent().getClassName());
        assertEquals(1, timer.getBundleExtra("bundle").getInt("firstTab"));
    }

    @Test
    public void colourValueButtonOpensTheNumericColourPopup() throws Exception {
        StripControlActivity activity = open("aabbccdd4503_DOIT_STRIPE-RGB", "_STRIPE-RGB");
        click(activity, R.id.strip_color_rgb_color_value);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof ColorSetupFullSceenPopup);
    }

    @Test
    public void ws2812StripTakesItsOwnEffectsAndItsMic() throws Exception {
        StripControlActivity activity = open("aabbccdd4502_DOIT_STRIPE-WS2812", "_STRIPE-WS2812");

        click(activity, R.id.strip_tab_layout2);
        tap(activity.findViewById(R.id.strip_mode_brightness));
        assertNotNull(device.receiveOp("{\"cmd\":42,\"index\":1,\"speed\":50,\"lux\":"));

        // media page: switching to the strip's own microphone
        click(activity, R.id.strip_tab_layout3);
        click(activity, R.id.media_mic_switcher);
        assertNotNull(device.receiveOp("{\"cmd\":43,\"index\":0,\"mic\":1,"));
        assertEquals(false, MySpUtil.getBoolean(activity, "Strip", "key_strip_mic_type", true));
    }

    @Test
    public void musicShareShowsCopiesAndResetsTheUploadLink() throws Exception {
        StripControlActivity activity = open("aabbccdd5101_DOIT_STRIPE-WS2812", "_STRIPE-WS2812");
        click(activity, R.id.strip_tab_layout3);
        click(activity, R.id.media_player_list);
        click(activity, R.id.layout_music_wifi_upload);

        TextView url = activity.findViewById(R.id.tv_upload_url);
        assertEquals("http://music-share.example/" + activity.getShareId(), url.getText().toString());
        click(activity, R.id.tv_upload_share);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // menu → "reset share id" → type a new one
        click(activity, R.id.topbar_right);
        menuRow(ShadowDialog.getLatestDialog(), 0).performClick();
        idle();
        ((EditText) activity.findViewById(R.id.et_input)).setText("room7");
        click(activity, R.id.tv_confirm);
        assertEquals("room7", MySpUtil.getString(activity, "Music", "key_music_share_id", ""));
        assertEquals("http://music-share.example/room7", url.getText().toString());
    }

    /** Row i of the popup menu shown in the dialog. */
    private static View menuRow(Dialog dialog, int i) {
        RecyclerView list = findList(dialog.getWindow().getDecorView());
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
        adapter.bindViewHolder(holder, i);
        return holder.itemView.findViewById(R.id.popup_list_item);
    }

    private static RecyclerView findList(View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView found = findList(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
