package am.doit.dohome.pro.Utilities;

import android.app.Activity;
import android.os.Build;
import android.view.View;

public class MyStatusBarUtil {

    /**
     * 状态栏文字与图标颜色：dark 为 true 时深色（用于浅色标题栏），false 时浅色
     */
    public static void setLightStatusBar(Activity activity, boolean dark) {
        // The light-status-bar flag exists only from API 23. On older versions the call does
        // nothing and the icons keep their default colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = activity.getWindow().getDecorView();
            // The current flags are read and changed in place, so other system UI flags stay set.
            int flags = decor.getSystemUiVisibility();
            if (dark) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(flags);
        }
    }
}
