package am.doit.dohome.pro;

import android.widget.ImageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * GifImageView first tries every drawable it is given as a GIF, through the gif library's native
 * code, which has no build for the test host; on a device a resource that is no GIF fails there
 * and the view shows it as a plain image. The tests' host answers that way at once (registered
 * in robolectric.properties).
 */
@Implements(className = "pl.droidsonroids.gif.GifViewUtils", isInAndroidSdk = false)
public class ShadowGifViewUtils {

    @Implementation
    protected static boolean setResource(ImageView view, boolean isSrc, int resId) {
        // false makes the view show the resource as a plain image, as on a device for a non-GIF;
        // the native code is never reached.
        return false;
    }
}
