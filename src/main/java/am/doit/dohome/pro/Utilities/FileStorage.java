package am.doit.dohome.pro.Utilities;

import am.doit.dohome.pro.Global.GlobalApplication;

import android.os.Environment;

import java.io.File;

/**
 * Files the app writes itself.
 */
public class FileStorage {

    /**
     * A new, not yet written PNG file named by the current time, in the app's pictures folder.
     */
    public File createPNGFile() {
        File dir = GlobalApplication.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Named by milliseconds since the epoch; two calls in the same millisecond return the same
        // path.
        return new File(dir, System.currentTimeMillis() + ".png");
    }
}
