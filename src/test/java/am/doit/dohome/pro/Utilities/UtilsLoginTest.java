package am.doit.dohome.pro.Utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.doit.dohome.pro.Activity.LoginActivity;
import am.doit.dohome.pro.Bean.UserBean;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.R;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The login gate in front of the cloud jobs (bind device, groups, scenes, add): a stored user
 * passes; without one the user is asked to log in and confirming opens LoginActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsLoginTest {

    private FragmentActivity activity;

    @Before
    public void setUp() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        // The theme is set before setup() so that it is in place when the activity is created.
        controller.get().setTheme(R.style.AppTheme);
        activity = controller.setup().get();
        // A static flag, so it is set again before every test.
        Globals.ShowLoginDialog = true;
    }

    @Test
    public void storedUserPasses() {
        // Stored through the same activity context that isLoginWithDialog reads from.
        Storage.putUser(activity, new UserBean("user@example.com", "secret", "open-id", "token"));

        assertTrue(Utils.isLoginWithDialog(activity));
        // A stored user passes at once: true, and no login screen is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void noUserIsAskedToLogInAndConfirmOpensLogin() {
        assertFalse(Utils.isLoginWithDialog(activity));
        // Run what has been posted to the main thread, such as showing the popup, before its
        // button is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        confirmButton().performClick();
        // The click's work may be posted too; idle again before checking the started activity.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
    }

    /** The confirm popup sits either in the activity window or in a dialog of its own. */
    private View confirmButton() {
        View button = activity.getWindow().getDecorView().findViewById(R.id.tv_confirm);
        // The decor view lookup misses when the popup is a separate dialog window.
        if (button == null) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            button = dialog.findViewById(R.id.tv_confirm);
        }
        return button;
    }
}
