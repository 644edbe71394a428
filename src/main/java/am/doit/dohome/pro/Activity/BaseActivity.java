/*
 * Base activity whose helper reports a load failure, then closes the screen.
 */
package am.doit.dohome.pro.Activity;

import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.ToastUtil;

import android.os.Handler;

import androidx.fragment.app.FragmentActivity;

/**
 * Common base of the single-page activities.
 */
public class BaseActivity extends FragmentActivity {

    /**
     * 数据加载失败：提示后2秒关闭界面
     */
    public void finishForLoadDataError() {
        ToastUtil.showToast(this, getString(R.string.load_error));
        // The Handler uses the calling thread's looper, so call this on the main thread; finish
        // runs 2000 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 2000);
    }
}
