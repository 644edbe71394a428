/*
 * Returns a File inside GlobalApplication's root directory and creates the directory if it is
 * missing. The file itself is not created.
 */
package am.doit.dohome.pro.Utilities;

import am.doit.dohome.pro.Global.GlobalApplication;

import java.io.File;

public class FileUtils {

    /**
     * 应用音乐目录下的文件，目录不存在时先创建
     */
    public static File createLocalFile(String name) {
        File dir = GlobalApplication.getRootDir();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, name);
    }
}
