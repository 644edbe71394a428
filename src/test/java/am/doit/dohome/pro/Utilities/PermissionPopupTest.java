/*
 * Shows the popup over a bare FragmentActivity through
 * RxPermissionsUtil.ShowSetPermissionPopupView and clicks one of its buttons by id. It then reads
 * the next started intent and the activity's finishing flag through Robolectric's shadow.
 */
package am.doit.dohome.pro.Utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.doit.dohome.pro.R;

import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The "permission missing" confirm popup (XPopup asConfirm on my_xpopup_confirm): confirm leads to
// the app's settings page; cancel runs only the cancel branch and closes the screen.
@RunWith(RobolectricTestRunner.class)
public class PermissionPopupTest {

    private FragmentActivity show() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RxPermissionsUtil.ShowSetPermissionPopupView(activity, "Camera", true);
        return activity;
    }

    @Test
    public void confirmOpensTheSettingsPage() {
        FragmentActivity activity = show();
        activity.findViewById(R.id.tv_confirm).performClick();

        // Only the intent's action is checked; the screen stays open and the popup is gone, so
        // tv_confirm is no longer found among the activity's views.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(activity.isFinishing());
        assertNull(activity.findViewById(R.id.tv_confirm));
    }

    @Test
    public void cancelClosesTheScreenWithoutSettings() {
        FragmentActivity activity = show();
        activity.findViewById(R.id.tv_cancel).performClick();

        // No intent was started at all, so cancel never reaches the settings page, and the host
        // screen has been asked to finish.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
