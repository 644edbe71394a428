/*
 * Application subclass that sets up process-wide state once in onCreate and exposes it through
 * static getters. This state is the application context, a root folder for music files and two
 * shared OkHttp clients. The static getters return null until onCreate has run. changeAppLanguage
 * uses the stored context to rebuild the resource locale from a saved choice or the system
 * language.
 */
package am.doit.dohome.pro.Global;

import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MySpUtil;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;

import androidx.multidex.MultiDex;

import cn.edu.zafu.corepage.core.CoreConfig;

import com.facebook.FacebookSdk;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import me.jessyan.progressmanager.ProgressManager;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

public class GlobalApplication extends Application implements MyCrashHandler.OutEventExec {

    private static Context context;
    private static File mRootDir;
    private static OkHttpClient mOkHttpClientForProgress;
    private static OkHttpClient mOkHttpClient;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext because secondary dex files must be loaded before
        // onCreate touches classes that may live in them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        CoreConfig.init(this);
        initRootPath(this);

        FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
        FacebookSdk.sdkInitialize(this.getApplicationContext());
        // The builder is passed through ProgressManager before build, so transfers made with this
        // client can report upload and download progress.
        mOkHttpClientForProgress = ProgressManager.getInstance().with(new OkHttpClient.Builder()).build();
        // The pool keeps at most 5 idle connections, each for up to 1 minute.
        mOkHttpClient = new OkHttpClient.Builder()
                .connectionPool(new ConnectionPool(5, 1, TimeUnit.MINUTES))
                .build();
    }

    @Override
    public void outEventExec() {
        // Callback from MyCrashHandler.OutEventExec; it only writes a marker line to the crash
        // log.
        LogUtil.e(LogUtil.Crash, "=== 捕获到一次Crash 发生 ####################################");
    }

    public static void changeAppLanguage() {
        Resources resources = context.getResources();//获得res资源对象
        DisplayMetrics dm = resources.getDisplayMetrics();//获得屏幕参数：主要是分辨率，像素等。
        Configuration config = resources.getConfiguration();//获得设置对象
        //根据系统语言确定默认值
        int initLanguage;
        // Default choice from the system locale: zh with country CN gives 1, zh with any other
        // country, for example TW or HK, gives 2, and all other languages give 0.
        String lan = config.locale.getLanguage();
        if (lan.equals("zh")) {// 简体中文zh-rCN  繁体zh-rTW
            String country = config.locale.getCountry();
            if (country.equals("CN")) {
                initLanguage = 1;
            } else {
                initLanguage = 2;
            }
        } else {
            initLanguage = 0;
        }

        // A value saved under "language" overrides the default; a saved 5 or higher falls to the
        // default branch and shows simplified Chinese.
        int whichLanguage = MySpUtil.getInt(context, "language", initLanguage);
        switch (whichLanguage) {
            case 0:
                config.locale = Locale.ENGLISH;//英语
                break;
            case 1:
                config.locale = Locale.CHINA; //中文
                break;
            case 2:
                config.locale = Locale.TAIWAN;//繁体
                break;
            case 3:
                config.locale = Locale.JAPANESE; //日语
                break;
            case 4:
                config.locale = Locale.GERMANY;//German
                break;
            default:
                config.locale = Locale.CHINA; //中文
                break;
        }
        // Changes the application-context resources in place, so strings loaded afterwards use the
        // new locale.
        resources.updateConfiguration(config, dm);
    }

    /**
     * 获取全局的上下文
     */
    public static Context getContext() {
        return context;
    }

    public static File getRootDir() {
        return mRootDir;
    }

    public static String getAbsoluteRootPath() {
        return mRootDir.getAbsolutePath() + File.separator;
    }

    public static OkHttpClient getOkHttpClientForProgress() {
        return mOkHttpClientForProgress;
    }

    public static OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }

    private void initRootPath(Context context) {
        // Computed only once per process.
        if (mRootDir != null)
            return;
        // From Android 10 (above P) the folder is the app's own external Music directory; on older
        // versions it is the root of shared external storage.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            mRootDir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        } else {
            mRootDir = Environment.getExternalStorageDirectory();
        }
        // A WifiMusic subfolder under the chosen base directory.
        mRootDir = new File(mRootDir, "WifiMusic/");
    }
}
