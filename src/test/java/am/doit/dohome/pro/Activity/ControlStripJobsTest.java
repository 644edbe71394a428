/*
 * Robolectric tests that drive the strip control screen against the DeviceHost that the TestDevice
 * rule provides. Each test opens StripControlActivity through TestDevice.openControl, after
 * registering binders for the two media services. It then taps tabs, sliders and buttons, and
 * waits until either the host's device fields or an op JSON the host received match. The
 * music-share tests also check the clipboard, preferences, a popup-menu dialog and the download
 * list. One of them posts an upload over HTTP and polls the list by moving the main looper on one
 * second at a time. The rule is the only state the tests share.
 */
package am.doit.dohome.pro.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static am.doit.dohome.pro.TestDevice.idle;

import am.doit.dohome.pro.Bean.DeviceBean;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.Global.GlobalApplication;
import am.doit.dohome.pro.MyView.Popup.ColorSetupFullSceenPopup;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Service.BulbMicrophoneService;
import am.doit.dohome.pro.Service.Music.BulbMusicService;
import am.doit.dohome.pro.TestDevice;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.Storage;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import standin.DeviceHost;

/**
 * The LED strip screen, opened by tapping a strip found on the LAN, and its music
 * share page, whose share the cloud stand-in keeps (the page polls its f.php every second).
 */
@RunWith(RobolectricTestRunner.class)
public class ControlStripJobsTest {
    /**
     * Supplies find, discover, receiveOp, account and host(); the assertions poll the host's
     * device objects, such as on, mode and index.
     */
    @Rule
    public final TestDevice device = new TestDevice();

    private StripControlActivity open(String id, String type) throws Exception {
        return open(device.discover(id, "&device_type=" + type + "&sta_ip=127.0.0.1"));
    }

    /**
     * Binders are registered before the activity is created, so any bindService the screen makes
     * for either service already finds a binder waiting.
     */
    private static StripControlActivity open(BaseDevice strip) {
        // the media pages bind these; Robolectric hands out their binders only when told to
        for (Class<? extends Service> s : Arrays.asList(BulbMusicService.class, BulbMicrophoneService.class)) {
            // The intent's component names the service class, so the binder is tied to exactly
            // that component.
            Intent bind = new Intent(RuntimeEnvironment.getApplication(), s);
            // The binder comes from a freshly built and created service instance's onBind.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    bind, bind.getComponent(), Robolectric.buildService(s, bind).create().get().onBind(bind));
        }
        return TestDevice.openControl(strip, StripControlActivity.class);
    }

    /** A tap in the middle of a slider. */
    private static void tap(View bar) {
        // Taps at half the bar's width; DOWN and UP are both needed to complete the gesture.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth() / 2f, 1, 0));
    }

    /**
     * Idling after the click runs the work the click posted to the main looper, before the next
     * step looks at the views.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** A plain strip, played by the stand-in beside its own WS2812 strip. */
    private DeviceHost.Device plainStrip() {
        // Returns the host's device object, whose fields the colour test waits on.
        return device.host().add("020000000019_DOIT_STRIPE-RGB", "Plain strip", true);
    }

    @Test
    public void colourAndEffectReachAPlainStrip() throws Exception {
        DeviceHost.Device strip = plainStrip();
        StripControlActivity activity = open(device.find(strip.id));

        // a tap on the brightness bar of the colour page
        tap(activity.findViewById(R.id.strip_color_brightness_seekbar));
        // A brightness tap alone is expected to switch the strip on and put it in mode 1.
        assertNotNull(TestDevice.await(() -> strip.on && strip.mode == 1));

        // mode page, a tap on the speed bar: plain strips take cmd 7, the default "rgb strobe" is 27
        click(activity, R.id.strip_tab_layout2);
        tap(activity.findViewById(R.id.strip_mode_speed));
        assertNotNull(TestDevice.await(() -> strip.mode == 2 && strip.index == 27));

        // The fourth tab starts TimerActivity instead of showing a page, so the started intent is
        // checked for firstTab 1.
        click(activity, R.id.strip_tab_layout4);
        Intent timer = shadowOf(activity).getNextStartedActivity();
        assertEquals(TimerActivity.class.getName(), timer.getComponent().getClassName());
        assertEquals(1, timer.getBundleExtra("bundle").getInt("firstTab"));
    }

    @Test
    public void colourValueButtonOpensTheNumericColourPopup() throws Exception {
        StripControlActivity activity = open(device.find(plainStrip().id));
        click(activity, R.id.strip_color_rgb_color_value);
        // The popup is expected as the content view's last child, because it is added after the
        // layout's own views.
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof ColorSetupFullSceenPopup);
    }

    @Test
    public void ws2812StripTakesItsOwnEffectsAndItsMic() throws Exception {
        // Found through discovery rather than added to the host, so the test reads the raw ops the
        // screen sends.
        StripControlActivity activity = open("aabbccdd4502_DOIT_STRIPE-WS2812", "_STRIPE-WS2812");

        click(activity, R.id.strip_tab_layout2);
        tap(activity.findViewById(R.id.strip_mode_brightness));
        // The expected op stops at "lux":, so the brightness value set by the tap is not compared.
        assertNotNull(device.receiveOp("{\"cmd\":42,\"index\":1,\"speed\":50,\"lux\":"));

        // media page: switching to the strip's own microphone
        click(activity, R.id.strip_tab_layout3);
        click(activity, R.id.media_mic_switcher);
        assertNotNull(device.receiveOp("{\"cmd\":43,\"index\":0,\"mic\":1,"));
        // The read defaults to true, so an unwritten key would also fail this check.
        assertEquals(false, MySpUtil.getBoolean(activity, "Strip", "key_strip_mic_type", true));
    }

    @Test
    public void musicShareShowsCopiesAndResetsTheUploadLink() throws Exception {
        StripControlActivity activity = open("aabbccdd5101_DOIT_STRIPE-WS2812", "_STRIPE-WS2812");
        click(activity, R.id.strip_tab_layout3);
        click(activity, R.id.media_player_list);
        click(activity, R.id.layout_music_wifi_upload);

        TextView url = activity.findViewById(R.id.tv_upload_url);
        // The link is the share base URL followed by the activity's current share id.
        assertEquals("http://music-share.example/" + activity.getShareId(), url.getText().toString());
        click(activity, R.id.tv_upload_share);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Sharing puts the link itself as the clip's first item.
        assertEquals(url.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // menu → "reset share id" → type a new one
        click(activity, R.id.topbar_right);
        // Row 0 of the menu is taken as "reset share id"; idling lets the input dialog appear
        // before et_input is looked up.
        menuRow(ShadowDialog.getLatestDialog(), 0).performClick();
        idle();
        ((EditText) activity.findViewById(R.id.et_input)).setText("room7");
        click(activity, R.id.tv_confirm);
        // The new id must be both stored in the preferences and shown in the link.
        assertEquals("room7", MySpUtil.getString(activity, "Music", "key_music_share_id", ""));
        assertEquals("http://music-share.example/room7", url.getText().toString());
    }

    // A PC uploads a file to the share link (a plain POST through the proxy); the page's
    // poll lists it, a tap downloads it into the music folder, and the upload is then deleted from
    // the share, so the list is empty again.
    @Test
    public void musicShareListsAPcsUploadDownloadsItAndDeletesIt() throws Exception {
        // a strip from the account's device list: no LAN discovery is pending while the page's
        // polls let the looper's time pass
        Storage.putUser(RuntimeEnvironment.getApplication(), device.account("user@example.com"));
        // A stored user and a device made from a DeviceBean avoid a pending LAN discovery while
        // the looper's clock moves forward.
        StripControlActivity activity = open(DeviceManager.shareInstance().createDevice(
                new DeviceBean("aabbccdd5102_DOIT_STRIPE-WS2812", "k", "Strip", 1, 1)));
        click(activity, R.id.strip_tab_layout3);
        click(activity, R.id.media_player_list);
        click(activity, R.id.layout_music_wifi_upload);
        byte[] song = "ID3 a song".getBytes(StandardCharsets.US_ASCII);
        // The name query parameter gives the file name, x.mp3, that the list and the download use;
        // the response is closed so the connection is released.
        new OkHttpClient().newCall(new Request.Builder().url("http://music-share.example/" + activity.getShareId() + "?name=x.mp3")
                .post(RequestBody.create(MediaType.get("audio/mpeg"), song)).build()).execute().close();

        RecyclerView list = activity.findViewById(R.id.rv_music_download);
        View row = TestDevice.await(() -> {
            // Each attempt moves the looper one second on, so the page's poll fires; the holder
            // stays null until row 0 is laid out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
            return holder == null ? null : holder.itemView;
        });
        assertEquals("x.mp3", ((TextView) row.findViewById(R.id.wifi_music_name)).getText().toString());

        // The write permission and the root folder must both exist before the download tap, or
        // there is nowhere to save the file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GlobalApplication.getRootDir().mkdirs();
        row.findViewById(R.id.wifi_music_download).performClick();
        String ok = activity.getString(R.string.action_ok);
        assertNotNull(TestDevice.await(() -> ok.equals(ShadowToast.getTextOfLatestToast())));
        // The saved file must equal the uploaded bytes exactly.
        assertArrayEquals(song, Files.readAllBytes(new File(GlobalApplication.getRootDir(), "x.mp3").toPath()));
        assertNotNull(TestDevice.await(() -> {
            // After the download the upload is deleted from the share, so later polls leave the
            // list empty.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return list.getAdapter().getItemCount() == 0;
        }));
    }

    /** Row i of the popup menu shown in the dialog. */
    private static View menuRow(Dialog dialog, int i) {
        RecyclerView list = findList(dialog.getWindow().getDecorView());
        RecyclerView.Adapter adapter = list.getAdapter();
        // Creates and binds a fresh holder for row i instead of reading a laid-out child, so the
        // dialog's list does not need to have been laid out.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
        adapter.bindViewHolder(holder, i);
        return holder.itemView.findViewById(R.id.popup_list_item);
    }

    private static RecyclerView findList(View v) {
        // A depth-first search that returns the first RecyclerView in child order, which may be
        // the view itself, or null when there is none.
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
