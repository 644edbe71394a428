/*
 * Shows a web page in a WebView under a top bar. The launching intent carries a "bundle" extra
 * with an optional "url" and a "speakerIndex" (default 7). speakerIndex picks the title from
 * Constants.SPEAKER_URL_TITLE and, when no url is given, the page from Constants.SPEAKER_URL. The
 * page loads in onStart behind a loading popup that each onPageFinished dismisses, and onPause
 * sets isHide so later onStart calls skip reloading. Both the system back key and the top-bar
 * arrow step back through WebView history before closing the screen.
 */
package am.doit.dohome.pro.Activity;

import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.Constants;
import am.doit.dohome.pro.Utilities.MyStatusBarUtil;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;

/**
 * Speaker 网页界面
 **/
public class SpeakerActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Stays null when the bundle has no "url", and then the default page for speakerIndex is
     * loaded.
     */
    private String url;
    private int speakerIndex;
    private WebView webView;
    /**
     * Stays false until the first onPause, then stays true for this instance, so coming back to
     * the screen keeps the current page instead of reloading.
     */
    private boolean isHide = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_speaker_view);
        viewInit();
    }

    private void viewInit() {
        // The intent must carry this bundle, because the next lines read from it directly.
        Bundle bundle = getIntent().getBundleExtra("bundle");
        url = bundle.getString("url", null);
        // This value indexes both Constants.SPEAKER_URL_TITLE and Constants.SPEAKER_URL, so it
        // must be in range for both.
        speakerIndex = bundle.getInt("speakerIndex", 7);
        // This must run after speakerIndex is read, because the title is looked up from it.
        initTopbar(true);
        webView = findViewById(R.id.speaker_webview);

        WebSettings webSettings = webView.getSettings();
        // 设置支持js
        webSettings.setJavaScriptEnabled(true);
        // 设置支持单击窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 设置支持本地存储
        webSettings.setDomStorageEnabled(true);
    }

    private void initTopbar(boolean finish) {
        MyStatusBarUtil.setLightStatusBar(this, true);
        TextView title = findViewById(R.id.topbar_title);
        ImageView back = findViewById(R.id.topbar_left);
        title.setTextColor(getResources().getColor(R.color.myTextColorBlack));
        title.setText(getString(Constants.SPEAKER_URL_TITLE[speakerIndex]));
        back.setImageResource(R.drawable.topbar_back_black);
        back.setOnClickListener(this);
        findViewById(R.id.topbar_right).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (isHide)
            return;
        BasePopupView loadingPopup = new XPopup.Builder(this)
                .dismissOnTouchOutside(false)
                .asLoading(getString(R.string.loading))
                .bindLayout(R.layout.my_xpopup_loading_vertical_black);
        loadingPopup.show();
        // The cache is cleared (including disk files) before each load, so the page is fetched
        // again.
        webView.clearCache(true);
        webView.loadUrl(url == null ? Constants.SPEAKER_URL[speakerIndex] : url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                loadingPopup.dismiss();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    view.loadUrl(request.getUrl().toString());
                } else {
                    view.loadUrl(request.toString());
                }
                return true;
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        isHide = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.topbar_left:
                webviewBack();
                break;
        }
    }

    /**
     * Goes back one page while the WebView has history, and closes the activity only when there is
     * none.
     */
    private void webviewBack() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else
            finish();
    }

    //    按下手机的返回按钮，会和我们设置监听的时候不一样，所以这里要进行单独的监听。
    @Override
    public void onBackPressed() {
        // super is not called, so the system's default back handling never runs and webviewBack
        // decides.
        webviewBack();
    }
}
