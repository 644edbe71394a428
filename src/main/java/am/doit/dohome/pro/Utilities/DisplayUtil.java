/*
 * Reads the screen width in pixels from the {width, height} pair that Utils returns.
 */
package am.doit.dohome.pro.Utilities;

import android.app.Activity;

public class DisplayUtil {

    /**
     * 屏幕宽度(px)
     */
    public int getScreenWidth(Activity activity) {
        return Utils.getAndroiodScreenProperty(activity)[0];
    }
}
