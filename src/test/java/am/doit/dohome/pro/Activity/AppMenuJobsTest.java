/*
 * Robolectric tests that drive MainActivity the way a user would: from the launcher intent through
 * SplashActivity, across its three tabs by touches on the tab bar, and into the side menu through
 * the top bar's left button, whose rows are found by their titles. Each menu test checks the
 * intent that a row starts. For guide pages, it builds SpeakerActivity from that intent and reads
 * the URL its WebView loaded. The helpers all read the shared `main` field, so a test must set it,
 * through startMain or the launcher path, before calling them.
 */
package am.doit.dohome.pro.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static am.doit.dohome.pro.TestDevice.idle;

import am.doit.dohome.pro.Fragment.DeviceFragment;
import am.doit.dohome.pro.Fragment.GroupFragment;
import am.doit.dohome.pro.Fragment.SceneFragment;
import am.doit.dohome.pro.MyView.Popup.MyMenuPopup;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.TestDevice;

import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// The app's start from its launcher and the side menu's jobs: share, rate, app update, about,
// help and the voice-assistant guides.
@RunWith(RobolectricTestRunner.class)
public class AppMenuJobsTest {

    /**
     * JUnit builds a fresh test object, and so a fresh rule, for each test; the update test
     * changes this rule's cloud version, and that change goes no further than its own test.
     */
    @Rule
    public final TestDevice device = new TestDevice();
    /**
     * Set by startMain or by the launcher test; openMenu, selectTab, menuRow and onTop all read it
     * and would fail on null before that.
     */
    private MainActivity main;

    @After
    public void tearDown() {
        // Runs after every test whatever it opened, so the UDP work behind this static call does
        // not carry on into the next test.
        DeviceFragment.stopUdpThread();
    }

    @Test
    public void launcherOpensMainWithItsThreeTabsAndTheSideMenu() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest's launcher entry must be the splash screen, not MainActivity itself.
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // The splash screen's started intent is taken from its queue and used to build
        // MainActivity, so MainActivity is reached exactly as the splash sends it.
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        idle();

        ViewPager pager = main.findViewById(R.id.main_view_pager);
        Class<?>[] tabs = {DeviceFragment.class, GroupFragment.class, SceneFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            selectTab(i);
            // Asks the pager's adapter for the fragment at position i, which is then checked for
            // its class and for being resumed and visible.
            Fragment shown = (Fragment) pager.getAdapter().instantiateItem(pager, i);
            assertEquals(i, pager.getCurrentItem());
            assertSame(tabs[i], shown.getClass());
            assertTrue(shown.isResumed() && shown.getView().isShown());
        }

        openMenu();
        TextView account = main.findViewById(R.id.account_label);
        // With no user signed in, the account label shows the sign-in prompt text.
        assertEquals(main.getString(R.string.click_login), account.getText().toString());
        // The function list holds 5 rows; share, rate, about and help are four of them.
        assertEquals(5, ((RecyclerView) main.findViewById(R.id.menu_funcs)).getAdapter().getItemCount());
        assertEquals(6, ((RecyclerView) main.findViewById(R.id.menu_links)).getAdapter().getItemCount());
        main.findViewById(R.id.close_menu).performClick();
        // Closing removes the menu's views from the hierarchy, so the list id no longer resolves.
        assertNull(main.findViewById(R.id.menu_funcs));
    }

    // Share offers Facebook or WeChat; Facebook's service is not there, WeChat's text goes to
    // the share sheet with the download link.
    @Test
    public void shareTheAppThroughWeChat() {
        startMain();
        openMenu();
        menuRow(R.id.menu_funcs, R.string.share_dohome).performClick();
        idle();
        onTop(R.id.tv_confirm).performClick(); // Facebook
        // The first choice starts nothing at all.
        assertNull(shadowOf(main).getNextStartedActivity());

        menuRow(R.id.menu_funcs, R.string.share_dohome).performClick();
        idle();
        onTop(R.id.tv_cancel).performClick(); // WeChat

        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The tip text and the download URL are joined with no separator between them.
        assertEquals(main.getString(R.string.tip_weixin_friend) + "http://update.example/upgrade/dlhome.php",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateTheAppOpensItsStorePage() {
        startMain();
        openMenu();
        menuRow(R.id.menu_funcs, R.string.rate_me).performClick();

        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store page URL carries the app's own package name as its id.
        assertEquals("https://play.google.com/store/apps/details?id=am.doit.dohome.pro", store.getDataString());
    }

    // The menu has no row for it; its action id asks the update server (the cloud
    // stand-in's android.php). A newer version opens its download page; the same version as this
    // app's says it is current.
    @Test
    public void appUpdateCheckOpensTheNewVersionsPage() throws Exception {
        startMain();
        main.doMenuAction(MyMenuPopup.MENU_ITEM_UPGRADE);
        // The check answers asynchronously, so the started intent is polled through
        // TestDevice.await instead of being read at once.
        Intent download = TestDevice.await(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(device.cloud().appUrl, download.getDataString());

        // 5.0.7 is the version the About screen shows for this build, so the server now reports no
        // newer release.
        device.cloud().appVer = "5.0.7";
        main.doMenuAction(MyMenuPopup.MENU_ITEM_UPGRADE);
        String latest = main.getString(R.string.already_latest_app);
        // The lambda yields null until the latest toast has the expected text, so await keeps
        // waiting until that toast appears.
        assertEquals(latest, TestDevice.await(() -> latest.equals(ShadowToast.getTextOfLatestToast()) ? latest : null));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    // About shows the version and links to the privacy policy page.
    @Test
    public void aboutShowsTheVersionAndOpensThePrivacyPolicy() {
        startMain();
        openMenu();
        menuRow(R.id.menu_funcs, R.string.about).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The version line joins the version name and the build number in one string.
        assertEquals("Version 5.0.7 | Build 84", ((TextView) about.findViewById(R.id.about_app_version)).getText().toString());

        about.findViewById(R.id.to_privacy).performClick();

        assertEquals("https://cloud.example/echo/privacy/privacy.php", loadedPage(shadowOf(about).getNextStartedActivity()));
    }

    @Test
    public void helpOpensTheUserGuide() {
        startMain();
        openMenu();
        menuRow(R.id.menu_funcs, R.string.help).performClick();

        assertEquals("https://support.example/", loadedPage(shadowOf(main).getNextStartedActivity()));
    }

    // Each assistant row opens its own linking guide.
    @Test
    public void voiceAssistantRowsOpenTheirLinkingGuides() {
        startMain();
        int[] rows = {R.string.alexa, R.string.google_assistance, R.string.tmall, R.string.mi, R.string.baidu, R.string.jingdong};
        String[] pages = {"link_alexa.php", "link_google.php", "link_tmall_new.php", "link_mi.php", "link_baidu.php", "link_jingdong.php"};
        for (int i = 0; i < rows.length; i++) {
            openMenu();
            menuRow(R.id.menu_links, rows[i]).performClick();
            // The two arrays run in parallel by index: the alexa row must load link_alexa.php, and
            // so on.
            assertEquals("https://cloud.example/echo/doc/" + pages[i], loadedPage(shadowOf(main).getNextStartedActivity()));
            // Closing after each row means every pass starts with the menu shut, as the first pass
            // does.
            main.findViewById(R.id.close_menu).performClick();
        }
    }

    private void startMain() {
        // Built without an intent, which skips the splash screen.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private void openMenu() {
        main.findViewById(R.id.topbar_left).performClick();
        // Idling lets the menu lay out its lists, so menuRow can find laid-out child rows.
        idle();
    }

    private void selectTab(int index) {
        View bar = main.findViewById(R.id.tabbar);
        // Aims at the centre of the index-th of three equal slots: with a 300 px bar, index 1
        // gives x = 300 × 1.5 / 3 = 150. Only a release is sent, so the bar must act on ACTION_UP
        // alone.
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth() * (index + 0.5f) / 3, bar.getHeight() / 2f, 0);
        bar.dispatchTouchEvent(up);
        idle();
    }

    /** A view of the popup shown last (over the login prompt that a start without a user brings). */
    private View onTop(int id) {
        ViewGroup content = main.findViewById(android.R.id.content);
        // The last child of the content frame is the view added most recently, which is the one
        // drawn on top.
        return content.getChildAt(content.getChildCount() - 1).findViewById(id);
    }

    /** The clickable row of the side menu list whose title is the given text. */
    private View menuRow(int listId, int titleRes) {
        RecyclerView list = main.findViewById(listId);
        String title = main.getString(titleRes);
        // Only rows the RecyclerView has laid out are its children, so a row scrolled out of view
        // is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.menu_item_title)).getText().toString())) {
                // Returns the row's inner item layout, not the row itself, because the click is
                // handled there.
                return row.findViewById(R.id.layout_menu_item);
            }
        }
        // The failure message names the missing title.
        throw new AssertionError("no menu row " + title);
    }

    /** Opens the guide screen as started and returns the page its web view loads. */
    private static String loadedPage(Intent speakerIntent) {
        // The guide must open in SpeakerActivity, or building it below would test the wrong
        // screen.
        assertEquals(SpeakerActivity.class.getName(), speakerIntent.getComponent().getClassName());
        SpeakerActivity speaker = Robolectric.buildActivity(SpeakerActivity.class, speakerIntent).setup().get();
        WebView web = speaker.findViewById(R.id.speaker_webview);
        return shadowOf(web).getLastLoadedUrl();
    }
}
