package am.doit.dohome.pro.Utilities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens the system settings page of this app, where its permissions are granted.
 */
public class PermissionPageUtil {

    private Context mContext;

    private PermissionPageUtil(Context context) {
        mContext = context;
    }

    /**
     * Each call builds a new instance; nothing is cached between calls.
     */
    public static PermissionPageUtil getInstance(Context context) {
        return new PermissionPageUtil(context);
    }

    public void JumpPermissionPage() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" URI with this app's package name chooses which app's details page the
        // settings screen opens.
        intent.setData(Uri.fromParts("package", mContext.getPackageName(), null));
        // NEW_TASK lets the page open even when mContext is not an Activity, such as the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
