/*
 * Covers MainActivity's side menu into SettingActivity, where the cache is cleared and the
 * language changed, and the device list's display style and background. The tests move between
 * screens as a user would. They open the menu with topbar_left, find rows by title with the local
 * row helper, and build each next activity from the intent the previous one started.
 * TestDevice.idle runs pending main-looper work after taps, and tearDown stops DeviceFragment's
 * UDP thread after each test.
 */
package am.doit.dohome.pro.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static am.doit.dohome.pro.TestDevice.idle;

import am.doit.dohome.pro.Bean.UserBean;
import am.doit.dohome.pro.Fragment.DeviceFragment;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.Constants;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.Storage;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

// Settings (clear the cache, change the language) and the device list's look.
@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Stops the UDP thread of DeviceFragment so it does not outlive the test.
        DeviceFragment.stopUdpThread();
    }

    // Settings row 0 clears scenes, colours and the device-side data, but keeps the login.
    @Test
    public void clearCacheKeepsTheLogin() {
        // Seeds a login, scene data and a mesh entry, so the test can tell what the clear removes
        // and what it keeps.
        Storage.putUser(app, new UserBean("user@example.com", "secret", "open-id", "token"));
        Storage.putData(app, "keyScene", "keySceneData", "[]");
        MySpUtil.putString(app, "Mesh", "MeshId:aabbccdd0101_DOIT_DT-WYRGB", "aabbccdd0102_DOIT_DT-WYRGB");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The left top-bar button opens the side menu, and idling lets its rows lay out before
        // they are searched.
        main.findViewById(R.id.topbar_left).performClick();
        idle();
        row(main.findViewById(R.id.menu_funcs), R.id.menu_item_title, main.getString(R.string.settings)).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, settings).setup().get();

        // The settings row is found by title among laid-out children and clicked directly.
        row(setting.findViewById(R.id.setting_functions), R.id.setting_title, setting.getString(R.string.cache_clean)).performClick();

        assertEquals(setting.getString(R.string.cache_cleaned), ShadowToast.getTextOfLatestToast());
        assertNull(Storage.getData(app, "keyScene", "keySceneData"));
        // The mesh entry reads back as the default "" once it is cleared.
        assertEquals("", MySpUtil.getString(app, "Mesh", "MeshId:aabbccdd0101_DOIT_DT-WYRGB", ""));
        // The stored user keeps its id, so the login survives.
        assertEquals("user@example.com", Storage.getUser(app).getUid());
    }

    // The chosen language is stored and the app restarts two seconds later, through
    // SplashActivity, in that language; choosing the language in use changes nothing.
    @Test
    public void changeLanguageStoresTheChoiceAndSchedulesTheRestart() {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        View languageRow = row(setting.findViewById(R.id.setting_functions), R.id.setting_title, setting.getString(R.string.set_language));

        languageRow.performClick();
        idle();
        languageChoice(setting, 0).performClick(); // English, the language in use
        assertNull(setting.findViewById(R.id.rv_popup_center)); // the tap closes the list
        // -1 means nothing was stored, so choosing the language already in use saves nothing and
        // shows no toast.
        assertEquals(-1, MySpUtil.getInt(app, "language", -1));
        assertNull(ShadowToast.getLatestToast());

        languageRow.performClick();
        idle();
        // Index 2 is traditional Chinese; it is stored as 2 and named in the reboot toast.
        languageChoice(setting, 2).performClick();

        assertEquals(2, MySpUtil.getInt(app, "language", -1));
        String name = setting.getString(R.string.language_traditional_chinese);
        assertEquals(String.format(setting.getString(R.string.format_app_reboot), name), ShadowToast.getTextOfLatestToast());
        // The restart kills the process, so it is only seen waiting here.
        idle();
        // The delay is the next scheduled task time minus the current uptime, expected to be 2000
        // ms.
        Duration restartIn = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().minusMillis(SystemClock.uptimeMillis());
        assertEquals(2000, restartIn.toMillis());

        // SplashActivity is only created; the intent it starts builds MainActivity under the
        // stored language.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        main.findViewById(R.id.topbar_left).performClick();
        idle();
        // The menu row must be found by this literal title; row throws if it is missing, so
        // finding it is the check.
        row(main.findViewById(R.id.menu_funcs), R.id.menu_item_title, "設定");
    }

    // The style icon switches the device list to a grid, and "set background" leads to the
    // background picker, whose choice the list shows when it comes back.
    @Test
    public void deviceListTurnsToAGridAndTakesTheChosenBackground() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        idle();
        RecyclerView devices = main.findViewById(R.id.rv_device_list);
        // In list style the first item spans 2 columns; after switching to grid it spans 1.
        assertEquals(2, ((GridLayoutManager) devices.getLayoutManager()).getSpanSizeLookup().getSpanSize(0));

        main.findViewById(R.id.dev_display_styles).performClick();
        idle();
        styleChoice(R.string.show_grid).performClick();
        idle();

        // The style is stored as 2, and the default read here is 1.
        assertEquals(2, MySpUtil.getInt(app, "Display_style", 1));
        assertEquals(1, ((GridLayoutManager) devices.getLayoutManager()).getSpanSizeLookup().getSpanSize(0));

        main.findViewById(R.id.dev_display_styles).performClick();
        idle();
        styleChoice(R.string.set_background).performClick();
        Intent theme = shadowOf(main).getNextStartedActivity();
        // Pausing the main screen while the picker runs lets the later resume pick up the new
        // background.
        controller.pause();
        SetAppThemeActivity picker = Robolectric.buildActivity(SetAppThemeActivity.class, theme).setup().get();
        RecyclerView backgrounds = picker.findViewById(R.id.list_app_bgs);
        // Tapping the third background stores bg_index 2.
        backgrounds.getChildAt(2).findViewById(R.id.bg_sel_state).performClick();
        assertEquals(2, MySpUtil.getInt(app, "bg_index", 0));

        controller.resume();
        idle();
        View list = main.findViewById(R.id.cdl_device);
        // On resume the device frame's background is created from Constants.ResId_BgIcon[2].
        assertEquals(Constants.ResId_BgIcon[2], shadowOf(list.getBackground()).getCreatedFromResId());
    }

    /** The clickable row of a list whose title view shows the given text. */
    private static View row(RecyclerView list, int titleId, String title) {
        // Only laid-out children are searched, so rows below the screen are not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(titleId)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static View languageChoice(SettingActivity setting, int index) {
        RecyclerView list = setting.findViewById(R.id.rv_popup_center);
        // Returns the clickable root of the language entry at this adapter position; the entry
        // must be laid out.
        return list.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.base_item_root);
    }

    private View styleChoice(int titleRes) {
        // The style menu is the latest Dialog and must be showing.
        Dialog bubble = ShadowDialog.getLatestDialog();
        assertTrue(bubble.isShowing());
        // The parent of the first popup_list_item is taken as the menu's RecyclerView, which row
        // then searches by title.
        RecyclerView list = (RecyclerView) bubble.findViewById(R.id.popup_list_item).getParent();
        return row(list, R.id.popup_list_item_title, app.getString(titleRes));
    }
}
