package am.doit.dohome.pro.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.doit.dohome.pro.Activity.MainActivity;
import am.doit.dohome.pro.Activity.SceneBulbCtrlActivity;
import am.doit.dohome.pro.Activity.SceneDTWYCtrlActivity;
import am.doit.dohome.pro.Activity.SceneItemActivity;
import am.doit.dohome.pro.Activity.ScenePlugCtrlActivity;
import am.doit.dohome.pro.Bean.DeviceBean;
import am.doit.dohome.pro.Bean.SceneBean;
import am.doit.dohome.pro.Bean.SceneDeviceBean;
import am.doit.dohome.pro.Bean.UserBean;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.Device.SceneDevice;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.TestDevice;
import am.doit.dohome.pro.Utilities.SceneManager;
import am.doit.dohome.pro.Utilities.Storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The scenes tab: scenes are kept per user on the phone (SceneManager, Storage) and
 * run against the devices, played here by TestDevice on 127.0.0.1. They need a login but no
 * cloud: the stored session is made up, so what the app asks the cloud on the side fails (the
 * port is closed until the stand-ins start, then the cloud stand-in doesn't know the session).
 */
@RunWith(RobolectricTestRunner.class)
public class SceneJobsTest {
    /**
     * The numbers in sent ops name a device by the digits before "_DOIT", as in "devices={[5601]}"
     * for this plug.
     */
    private static final String PLUG = "aabbccdd5601_DOIT_DT-PLUG";
    private static final String LIGHT = "aabbccdd5602_DOIT_DT-WYRGB";
    private static final String WHITE = "aabbccdd5603_DOIT_DT-WY_";

    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private TestDevice device;

    @Before
    public void setUp() {
        // Stored before each test builds MainActivity, so the tabs open logged in; the values give
        // no session the cloud accepts.
        Storage.putUser(context, new UserBean("user@example.com", "secret", "open-id", "token"));
    }

    @After
    public void tearDown() {
        DeviceFragment.stopUdpThread();
        // Null if startMain never reached TestDevice.start.
        if (device != null) device.close();
    }

    /** Starts the app and lets it find the given devices on the LAN. */
    private void startMain(String... ids) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the device tab's own UDP channel gives way to the test device's
        DeviceFragment.stopUdpThread();
        // Started after MainActivity, so the app's first cloud requests find the port closed.
        device = TestDevice.start();
        // only the test's devices are on the LAN: the stand-in's own are taken off it
        device.host().devices().forEach(d -> d.onLan = false);
        for (String id : ids) {
            device.discover(id, (id.equals(PLUG) ? "&device_type=_DT-PLUG" : "") + "&sta_ip=127.0.0.1");
        }
    }

    private void selectTab(int index) {
        View bar = main.findViewById(R.id.tabbar);
        // Centre of one of three equal tabs; tab 2 is the scenes tab.
        float x = bar.getWidth() * (index + 0.5f) / 3;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(Activity activity, int listId, int pos) throws Exception {
        RecyclerView list = activity.findViewById(listId);
        // The row is null until the list lays it out; await keeps asking until it is not.
        return TestDevice.await(() -> {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(pos);
            return holder == null ? null : holder.itemView;
        });
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A scene entry for the device with the action type; 0: no action set yet. */
    private static SceneDevice entry(String id, int type) {
        SceneDeviceBean bean = new SceneDeviceBean(id);
        bean.setType(type);
        // Type 0 is stored as not set, so the scene shows it as unset.
        bean.setIsSet(type != 0);
        SceneDevice entry = new SceneDevice();
        // Looked up when the entry is made, so the device must already have been found; an id not
        // in the list gives no device.
        entry.setDevice(DeviceManager.shareInstance().getDeviceById(id));
        entry.setDeviceBean(bean);
        return entry;
    }

    /** Puts the entries into the stored scene at the index, as the scene editor leaves them. */
    private void storeScene(int index, SceneDevice... entries) {
        // Index 0..3 on a fresh user: four scenes are there before any is added.
        SceneBean scene = SceneManager.shareInstance().getSceneListWithReload(context).get(index);
        ArrayList<SceneDevice> list = new ArrayList<>();
        for (SceneDevice e : entries) list.add(e);
        SceneManager.shareInstance().addDeviceToScene(context, list, scene.getSceneId());
    }

    private List<SceneDevice> storedDevices(int index) {
        return SceneManager.shareInstance().getSceneListWithReload(context).get(index).getDevices();
    }

    /** The user's scenes as stored, read without reloading the scene list the screens hold. */
    private String storedText() {
        return Storage.getSceneData(context, Storage.getUser(context));
    }

    /** Opens the scene at the index from its card, as a tap does. */
    private SceneItemActivity openScene(int index) throws Exception {
        selectTab(2);
        // The card is found on the scenes tab, so the tab is switched first.
        row(main, R.id.rv_secne_list, index).findViewById(R.id.layout_scene_item).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SceneItemActivity.class, intent).setup().get();
    }

    /** "+" on the scenes tab asks for a name and adds a scene kept for this user. */
    @Test
    public void plusOnScenesTabAddsANamedScene() throws Exception {
        startMain();
        selectTab(2);
        RecyclerView cards = main.findViewById(R.id.rv_secne_list);
        // Four scenes exist before the user adds any.
        assertEquals(4, cards.getAdapter().getItemCount());

        main.findViewById(R.id.topbar_right).performClick();
        main.findViewById(R.id.tv_confirm).performClick();
        assertEquals(main.getString(R.string.not_input_name), ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.topbar_right).performClick();
        ((EditText) main.findViewById(R.id.et_input)).setText("Reading");
        main.findViewById(R.id.tv_confirm).performClick();
        // Moves the main looper 1 s on so the card list shows the added scene.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(5, cards.getAdapter().getItemCount());
        // The new scene goes last, at index 4.
        assertEquals("Reading", SceneManager.shareInstance().getSceneListWithReload(context).get(4).getSceneName());
    }

    /**
     * In a scene, "+" lists the devices; a ticked plug joins the scene, and its action
     * screen switches the plug live and saves "on" as the plug's action.
     */
    @Test
    public void addPlugToSceneAndSetItsAction() throws Exception {
        startMain(PLUG);
        SceneItemActivity scene = openScene(3);

        scene.findViewById(R.id.topbar_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The plug is the only device found, so it is the first row of the device page.
        row(scene, R.id.rv_popup_center, 0).findViewById(R.id.base_item_root).performClick();
        scene.findViewById(R.id.tv_popup_confim).performClick();

        View plugRow = row(scene, R.id.scene_detial_list, 0);
        assertEquals("Dev", text(plugRow, R.id.scene_detail_item_name));
        assertEquals(scene.getString(R.string.not_set), text(plugRow, R.id.scene_detail_item_action));

        plugRow.findViewById(R.id.scene_detail_item_root).performClick();
        Intent intent = shadowOf(scene).getNextStartedActivity();
        ScenePlugCtrlActivity action = Robolectric.buildActivity(ScenePlugCtrlActivity.class, intent).setup().get();
        // taps within 300 ms of the screen opening are taken as bounce
        Thread.sleep(300);
        action.findViewById(R.id.scene_item_plug_view_power_btn).performClick();
        // The op is sent on the tap, before the action is saved.
        assertNotNull(device.receiveOp("{\"cmd\":5,\"op\":1}"));
        action.findViewById(R.id.topbar_right_text).performClick();

        // Robolectric does not deliver activity results, so the save's result code 1 is handed to
        // the scene screen here.
        shadowOf(scene).receiveResult(intent, 1, null);
        assertEquals(scene.getString(R.string.on), text(row(scene, R.id.scene_detial_list, 0), R.id.scene_detail_item_action));
        SceneDeviceBean saved = storedDevices(3).get(0).getDeviceBean();
        assertEquals(PLUG, saved.getDevId());
        assertEquals(SceneDeviceBean.ON, saved.getType());
    }

    /** A bulb's action screen switches it on with its colour live and saves that colour. */
    @Test
    public void bulbActionScreenSavesTheColourShown() throws Exception {
        startMain(LIGHT);
        // Unset, so the bulb's screen has no saved action to start from.
        storeScene(0, entry(LIGHT, 0));
        SceneItemActivity scene = openScene(0);

        row(scene, R.id.scene_detial_list, 0).findViewById(R.id.scene_detail_item_root).performClick();
        Intent intent = shadowOf(scene).getNextStartedActivity();
        SceneBulbCtrlActivity action = Robolectric.buildActivity(SceneBulbCtrlActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        action.findViewById(R.id.ui4_color_power_btn).performClick();
        // no colour kept for the bulb yet: red at full brightness
        assertNotNull(device.receiveOp("{\"cmd\":6,\"r\":5000,\"g\":0,\"b\":0"));
        action.findViewById(R.id.topbar_right_text).performClick();

        SceneDeviceBean saved = storedDevices(0).get(0).getDeviceBean();
        assertEquals(SceneDeviceBean.CONSTANT_COLOR, saved.getType());
        // 255 at brightness 100 went out as r 5000 above; stored values stay on the 0..255 scale.
        assertEquals(255, saved.getR());
        assertEquals(0, saved.getG());
        assertEquals(100, saved.getBrightness());
    }

    /**
     * A warm-white light's action screen switches it on live and saves a white (CCT) action,
     * which the scene's power button then sends.
     */
    @Test
    public void whiteLightActionIsSavedAndReplayedByTheScene() throws Exception {
        startMain(WHITE);
        storeScene(0, entry(WHITE, 0));
        SceneItemActivity scene = openScene(0);

        row(scene, R.id.scene_detial_list, 0).findViewById(R.id.scene_detail_item_root).performClick();
        Intent intent = shadowOf(scene).getNextStartedActivity();
        SceneDTWYCtrlActivity action = Robolectric.buildActivity(SceneDTWYCtrlActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        action.findViewById(R.id.warm_power_btn).performClick();
        // Only the end of the op is matched: the white values and the temp flag.
        assertNotNull(device.receiveOp("\"w\":2500,\"m\":2500,\"temp\":1}"));
        action.findViewById(R.id.topbar_right_text).performClick();
        assertEquals(SceneDeviceBean.TEMPERATURE, storedDevices(0).get(0).getDeviceBean().getType());

        // The scene is run from its card on MainActivity, which the scene and action screens were
        // started over.
        row(main, R.id.rv_secne_list, 0).findViewById(R.id.scene_item_power).performClick();
        // kept on a 0..255 scale and scaled back, so 2500 comes back as 2490
        String run = device.receiveOp("\"w\":2490,\"m\":2490,\"temp\":1}");
        assertNotNull(run);
        // The scene's run addresses the op to the light by the digits from its id.
        assertTrue(run.contains("devices={[5603]}&op={\"cmd\":6,"));
    }

    /** The white light's back arrow leaves the scene's action unset, as the other editors do. */
    @Test
    public void whiteLightBackArrowLeavesTheActionUnset() throws Exception {
        startMain(WHITE);
        storeScene(0, entry(WHITE, 0));
        SceneItemActivity scene = openScene(0);

        row(scene, R.id.scene_detial_list, 0).findViewById(R.id.scene_detail_item_root).performClick();
        SceneDTWYCtrlActivity action = Robolectric.buildActivity(SceneDTWYCtrlActivity.class,
                shadowOf(scene).getNextStartedActivity()).setup().get();
        action.findViewById(R.id.topbar_left).performClick();

        assertTrue(action.isFinishing());
        // Nothing is saved on the back arrow, so the entry stays unset.
        assertFalse(storedDevices(0).get(0).getDeviceBean().getIsSet());
    }

    /**
     * Ticks on the device page change the scene only on confirm: the cross leaves it as it was,
     * and a device unticked and confirmed leaves the scene.
     */
    @Test
    public void devicePageChangesTheSceneOnlyOnConfirm() throws Exception {
        startMain(PLUG);
        // Stored with the plug at ON, so the device page opens with its row ticked.
        storeScene(1, entry(PLUG, SceneDeviceBean.ON));
        SceneItemActivity scene = openScene(1);

        scene.findViewById(R.id.topbar_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View tick = row(scene, R.id.rv_popup_center, 0);
        assertTrue(tick.findViewById(R.id.base_item_state).isSelected());
        tick.findViewById(R.id.base_item_root).performClick();
        // Cancel throws the untick away.
        scene.findViewById(R.id.tv_popup_cancel).performClick();
        // Reads storage itself, so a change made only on screen would not show here.
        assertTrue(storedText().contains(PLUG));

        scene.findViewById(R.id.topbar_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        row(scene, R.id.rv_popup_center, 0).findViewById(R.id.base_item_root).performClick();
        // Confirm with the plug unticked takes it out of the scene.
        scene.findViewById(R.id.tv_popup_confim).performClick();
        assertFalse(storedText().contains(PLUG));
        assertEquals(0, ((RecyclerView) scene.findViewById(R.id.scene_detial_list)).getAdapter().getItemCount());
    }

    /** The card's power button sends each device its saved action. */
    @Test
    public void powerButtonRunsEachDevicesAction() throws Exception {
        startMain(LIGHT, PLUG);
        SceneDevice colour = entry(LIGHT, SceneDeviceBean.CONSTANT_COLOR);
        colour.getDeviceBean().setR(255);
        // At brightness 50, r 255 goes out as r 2500, half the 5000 sent at full brightness.
        colour.getDeviceBean().setBrightness(50);
        storeScene(0, colour, entry(PLUG, SceneDeviceBean.ON));
        selectTab(2);

        row(main, R.id.rv_secne_list, 0).findViewById(R.id.scene_item_power).performClick();

        // A colour action sends w and m as 0.
        String light = device.receiveOp("{\"cmd\":6,\"r\":2500,\"g\":0,\"b\":0,\"w\":0,\"m\":0}");
        String plug = device.receiveOp("{\"cmd\":5,\"op\":1}");
        assertNotNull(light);
        assertNotNull(plug);
        assertTrue(light.contains("devices={[5602]}") && plug.contains("devices={[5601]}"));
    }

    /** A device that is gone from the device list is passed over and the rest still run. */
    @Test
    public void sceneRunPassesOverADeviceThatIsGone() throws Exception {
        startMain(PLUG);
        String gone = "aabbccdd5699_DOIT_DT-PLUG";
        // Made only so the entry gets a device; removed after the scene is stored, so the scene
        // holds a device the list no longer has.
        DeviceManager.shareInstance().createDevice(new DeviceBean(gone, "key", "Gone", 1, 0));
        storeScene(0, entry(gone, SceneDeviceBean.OFF), entry(PLUG, SceneDeviceBean.ON));
        DeviceManager.shareInstance().removeDevice(DeviceManager.shareInstance().getDeviceById(gone));
        selectTab(2);

        row(main, R.id.rv_secne_list, 0).findViewById(R.id.scene_item_power).performClick();

        // The plug's op still arrives although the gone device comes first in the scene.
        assertNotNull(device.receiveOp("{\"cmd\":5,\"op\":1}"));
    }

    /** A long press on a scene card asks, then deletes the scene for good. */
    @Test
    public void longPressDeletesAScene() throws Exception {
        startMain();
        selectTab(2);
        // The name is read before the delete, from the list the tab shows.
        String name = SceneManager.shareInstance().getSceneList(context).get(1).getSceneName();

        row(main, R.id.rv_secne_list, 1).findViewById(R.id.layout_scene_item).performLongClick();
        main.findViewById(R.id.tv_confirm).performClick();

        // Four scenes less the deleted one.
        assertEquals(3, ((RecyclerView) main.findViewById(R.id.rv_secne_list)).getAdapter().getItemCount());
        // Reloaded from storage, so the delete must have been stored, not just taken off the
        // screen.
        for (SceneBean s : SceneManager.shareInstance().getSceneListWithReload(context)) {
            assertFalse(name.equals(s.getSceneName()));
        }
    }
}
