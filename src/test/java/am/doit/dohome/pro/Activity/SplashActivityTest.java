/*
 * A Robolectric test that writes the "language" preference before the launcher is built, so that
 * building it alone produces all three checked effects: the started intent, the finishing flag and
 * the application's locale.
 */
package am.doit.dohome.pro.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.doit.dohome.pro.Utilities.MySpUtil;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

// The launcher applies the stored language, then hands over to MainActivity and closes.
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void appliesStoredLanguageAndOpensMainActivity() {
        // The preference is written before the activity exists, because the language is applied
        // while the screen is being created. The assertion at the end ties index 2 to
        // Locale.TAIWAN.
        MySpUtil.putInt(RuntimeEnvironment.getApplication(), "language", 2);

        // Only create() runs, not resume, so the hand-off and finish() must already happen during
        // onCreate.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The locale is read from the application's resources rather than the activity's, so the
        // language has to be applied app-wide.
        assertEquals(Locale.TAIWAN, RuntimeEnvironment.getApplication().getResources().getConfiguration().locale);
    }
}
