/*
 * Robolectric tests drive LoginActivity and MainActivity by tapping their views and reading back
 * what the pages show, and TestDevice's rule answers the cloud requests the pages send. Storage is
 * shared with the app: tests seed it with a user, a backup or nothing, then check it after each
 * step. Each tap is followed by idle() or by an await on TestDevice, so work posted to the main
 * looper or answered from the cloud has landed before the assertion. Popups stack over the page's
 * content view, so the helpers at the end read the newest popup as the last child of that view.
 */
package am.doit.dohome.pro.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static am.doit.dohome.pro.TestDevice.idle;

import am.doit.dohome.pro.Bean.UserBean;
import am.doit.dohome.pro.Fragment.DeviceFragment;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.TestDevice;
import am.doit.dohome.pro.Utilities.Storage;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

// The account jobs: log in, sign up, recover the password, log out and set the profile picture.
// The cloud's requests go to its stand-in (TestDevice's rule), which keeps the accounts.
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * The same application object the activities run in, so Storage reads here see what the pages
     * wrote.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Gives the accounts through account(), whose password is "secret" in these tests, and the
     * cloud that cloud() can close.
     */
    @Rule
    public final TestDevice device = new TestDevice();

    @Before
    public void setUp() {
        // Set before every test so each one starts from the same value, whatever an earlier test
        // left.
        Globals.ShowLoginDialog = true;
    }

    @After
    public void tearDown() {
        // Stops the UDP thread after each test, so it does not run on into the next one.
        DeviceFragment.stopUdpThread();
    }

    // The side menu's account label opens the login page; empty fields are refused, a wrong
    // password is refused by the cloud and stores no user, the right one stores the session.
    @Test
    public void logInFromTheSideMenu() throws Exception {
        UserBean account = device.account("user@example.com");
        MainActivity main = startMain();
        main.findViewById(R.id.topbar_left).performClick();
        // Runs the main looper's pending work so the side menu is open before its label is tapped.
        idle();
        main.findViewById(R.id.account_label).performClick();
        assertNull(main.findViewById(R.id.menu_funcs));
        // Builds the login page from the intent main actually started, so it gets the same extras.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        login.findViewById(R.id.login_signin_button).performClick();
        // An empty account field is refused on the form, shown as the account field's error.
        assertEquals(login.getString(R.string.tips_uid_not_empty), error(login, R.id.login_til_account));

        ((EditText) login.findViewById(R.id.login_input_account)).setText("user@example.com");
        ((EditText) login.findViewById(R.id.login_input_password)).setText("wrong1");
        login.findViewById(R.id.login_signin_button).performClick();
        String failed = login.getString(R.string.login_failed);
        // The cloud answers off the main thread, so the test polls until the newest popup carries
        // the failure title.
        assertEquals(failed, awaitPopupTitle(login, failed));
        assertEquals(login.getString(R.string.wrong_uid_pswd), ((TextView) onTop(login, R.id.tv_content)).getText().toString());
        // A refused login must leave no session behind.
        assertNull(Storage.getUser(app));

        ((EditText) login.findViewById(R.id.login_input_password)).setText("secret");
        login.findViewById(R.id.login_signin_button).performClick();
        // Polls until the answer has stored the user, then checks that the cloud's token was
        // stored.
        assertNotNull(TestDevice.await(() -> Storage.getUser(app)));
        assertEquals(account.getToken(), Storage.getUser(app).getToken());
        assertEquals(login.getString(R.string.login_ok), ShadowToast.getTextOfLatestToast());
        // A successful login closes the page.
        assertTrue(login.isFinishing());
    }

    // A login page closed before the cloud's answer arrives: the answer still stores the session.
    @Test
    public void logInAnsweredAfterTheLoginPageClosed() throws Exception {
        UserBean account = device.account("user@example.com");
        ActivityController<LoginActivity> page = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = page.get();
        ((EditText) login.findViewById(R.id.login_input_account)).setText("user@example.com");
        ((EditText) login.findViewById(R.id.login_input_password)).setText("secret");
        login.findViewById(R.id.login_signin_button).performClick();
        // Flushes the tap's posted work; the loop below then waits up to 100 x 30 ms = 3 s for the
        // answer.
        idle();
        // the main thread runs nothing more until the answer waits for it there
        for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(30);
        // Destroys the page while the answer is queued for the main thread; the idle after it
        // delivers that answer.
        page.pause().stop().destroy();
        idle();
        assertEquals(account.getToken(), Storage.getUser(app).getToken());
    }

    // The form wants an e-mail, a password of 6 or more and the same password twice; the
    // cloud makes the account, and refuses the same e-mail again with its reason.
    @Test
    public void signUpChecksTheFormAndTheCloudMakesTheAccountOnce() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.to_register_button).performClick();
        // Runs the switch to the sign-up form; the top bar title shows which form is up.
        idle();
        assertEquals(login.getString(R.string.signup), title(login));

        // All three checks fail at once: no "@", 5 characters against the minimum of 6, and
        // "12345" differs from "12346".
        fillSignup(login, "user.example.com", "12345", "12346");
        assertEquals(login.getString(R.string.incorrect_email_entered), error(login, R.id.sign_til_account));
        assertEquals(login.getString(R.string.password_length_too_short), error(login, R.id.sign_til_password));
        assertEquals(login.getString(R.string.two_passwords_did_not_match), error(login, R.id.sign_til_password_again));
        // One layer means only the page layout is there: no popup, so no request was made.
        assertEquals(1, contentLayers(login)); // nothing was sent
        fillSignup(login, "user@example.online", "12345", "12346");
        assertNull(error(login, R.id.sign_til_account)); // a top-level domain of any length

        fillSignup(login, "user@example.com", "secret1", "secret1");
        assertNull(error(login, R.id.sign_til_account));
        String made = login.getString(R.string.reg_ok);
        assertEquals(made, awaitPopupTitle(login, made));
        // After the account is made, the page goes back to the login form.
        assertEquals(login.getString(R.string.login), title(login));

        // Same e-mail a second time: the cloud refuses it and the popup shows the cloud's own
        // reason text.
        login.findViewById(R.id.to_register_button).performClick();
        fillSignup(login, "user@example.com", "secret1", "secret1");
        String failed = login.getString(R.string.reg_failed);
        assertEquals(failed, awaitPopupTitle(login, failed));
        assertEquals("The account already exists", ((TextView) onTop(login, R.id.tv_content)).getText().toString());
    }

    // The saved password of the last login can be shown; a reset needs the e-mail, the
    // cloud's answer is confirmed, and a request that gets no answer is reported.
    @Test
    public void forgotPasswordShowsTheSavedOneAndAsksTheCloudForAReset() throws Exception {
        // The backup of a past login fills the account field when the page opens.
        Storage.putUserBackup(app, new UserBean("user@example.com", "secret", "open-id", "token"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("user@example.com", ((EditText) login.findViewById(R.id.login_input_account)).getText().toString());
        login.findViewById(R.id.forgot_pswd_button).performClick();
        idle();
        EditText account = login.findViewById(R.id.forgot_input_account);
        assertEquals("user@example.com", account.getText().toString());

        login.findViewById(R.id.get_saved_pswd).performClick();
        // The saved password comes from that backup.
        assertEquals("secret", ((TextView) login.findViewById(R.id.forgot_pswd_content)).getText().toString());

        account.setText("");
        login.findViewById(R.id.reset_pswd_btn).performClick();
        // An empty e-mail stops the reset before any request.
        assertEquals(login.getString(R.string.not_input_uid), error(login, R.id.forgot_til_account));

        account.setText("user@example.com");
        login.findViewById(R.id.reset_pswd_btn).performClick();
        String ok = login.getString(R.string.action_ok);
        assertEquals(ok, awaitPopupTitle(login, ok));
        assertEquals(login.getString(R.string.password_reset), ((TextView) onTop(login, R.id.tv_content)).getText().toString());

        // With the cloud closed, the next reset gets no answer and the page reports a load error
        // as a toast, not a popup.
        device.cloud().close();
        login.findViewById(R.id.reset_pswd_btn).performClick();
        String failed = login.getString(R.string.load_error);
        // The supplier returns the text only once the latest toast matches it, so await waits for
        // it.
        assertEquals(failed, TestDevice.await(() -> failed.equals(ShadowToast.getTextOfLatestToast()) ? failed : null));
    }

    // The account label of a logged-in user asks to log out; that drops the session but
    // keeps the backup that fills the login page. The logout row then only says no one is logged in.
    @Test
    public void logOutFromTheSideMenu() throws Exception {
        UserBean user = device.account("user@example.com");
        // Both the session and its backup are stored, so logout can be seen to drop only the
        // first.
        Storage.putUser(app, user);
        Storage.putUserBackup(app, user);
        MainActivity main = startMain();
        main.findViewById(R.id.topbar_left).performClick();
        idle();
        TextView account = main.findViewById(R.id.account_label);
        assertEquals("user@example.com", account.getText().toString());

        account.performClick();
        idle();
        assertNull(main.findViewById(R.id.menu_funcs));
        // Confirms on the logout popup, the newest layer over the page.
        onTop(main, R.id.tv_confirm).performClick();

        assertNull(Storage.getUser(app));
        // The backup stays after logout, as the login page reads it to fill the account field.
        assertNotNull(Storage.getUserBackup(app));
        assertEquals(main.getString(R.string.logout_ok), ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.topbar_left).performClick();
        idle();
        // With no session, the logout row only shows a toast.
        main.findViewById(R.id.layout_menu_item_logout).performClick();
        assertEquals(main.getString(R.string.not_login), ShadowToast.getTextOfLatestToast());
    }

    // The avatar picks an image from the gallery, has it cropped to 300 x 300 and stores the
    // result as Base64 text.
    @Test
    public void setTheProfilePictureFromTheGallery() throws Exception {
        Storage.putUser(app, device.account("user@example.com"));
        // Granted beforehand, so in this test confirming the popup goes straight on to the
        // gallery.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "com.example.gallery.Pick";
        // Registers an activity for ACTION_PICK on images, so the pick intent has an app to
        // resolve to.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setType("image/*"), gallery);
        MainActivity main = startMain();
        main.findViewById(R.id.topbar_left).performClick();
        idle();

        main.findViewById(R.id.user_profile).performClick();
        idle();
        // Confirming the popup is what starts the gallery pick.
        onTop(main, R.id.tv_confirm).performClick();
        idle();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Answers the pick as a gallery would, with an image content URI.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));

        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        // The crop request carries the picked URI and asks for a 300-pixel width.
        assertEquals("content://media/external/images/media/7", crop.intent.getDataString());
        assertEquals(300, crop.intent.getIntExtra("outputX", 0));
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap cropped = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.RED);
        // Writes the JPEG the crop app would leave at the EXTRA_OUTPUT path; it must exist before
        // the crop result is delivered.
        try (FileOutputStream file = new FileOutputStream(output.getPath())) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, file);
        }
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());

        assertEquals(main.getString(R.string.profile_saved), ShadowToast.getTextOfLatestToast());
        String stored = Storage.getUserProfile(app);
        byte[] jpeg = Base64.decode(stored, Base64.DEFAULT);
        // The decoded bytes start 0xFF 0xD8, the JPEG start-of-image marker: (0xFF << 8) | 0xD8 =
        // 0xFFD8.
        assertEquals(0xFFD8, ((jpeg[0] & 0xFF) << 8) | (jpeg[1] & 0xFF));
        // The stored text is also the value Globals holds.
        assertEquals(stored, Globals.profileData);
    }

    private MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work the activity posted while starting, so its views are ready to tap.
        idle();
        return main;
    }

    private static void fillSignup(LoginActivity login, String email, String password, String again) {
        ((EditText) login.findViewById(R.id.sign_input_account)).setText(email);
        ((EditText) login.findViewById(R.id.sign_input_password)).setText(password);
        ((EditText) login.findViewById(R.id.sign_input_password_again)).setText(again);
        // The click runs the form checks; only a form that passes them sends a request.
        login.findViewById(R.id.register_button).performClick();
    }

    private static String title(Activity activity) {
        // The top bar title tells the login form from the sign-up form.
        return ((TextView) activity.findViewById(R.id.topbar_title)).getText().toString();
    }

    private static String error(Activity activity, int inputLayoutId) {
        CharSequence error = ((TextInputLayout) activity.findViewById(inputLayoutId)).getError();
        // Null when the field shows no error, which the assertNull checks rely on.
        return error == null ? null : error.toString();
    }

    /** The views over the activity's content: its layout, then one per popup shown. */
    private static int contentLayers(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount();
    }

    /** A view of the popup shown last. */
    private static View onTop(Activity activity, int id) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Children are kept in the order they were added, so the last one is the newest popup;
        // with no popup, the lookup searches the page's own layout.
        return content.getChildAt(content.getChildCount() - 1).findViewById(id);
    }

    /** Waits for the reply of the request: the title, once the popup shown last has it, else null. */
    private static String awaitPopupTitle(Activity activity, String title) throws Exception {
        // The supplier returns null until the newest popup has this title, and the title once it
        // does.
        return TestDevice.await(() -> {
            View shown = onTop(activity, R.id.tv_title);
            return shown != null && title.equals(((TextView) shown).getText().toString()) ? title : null;
        });
    }
}
