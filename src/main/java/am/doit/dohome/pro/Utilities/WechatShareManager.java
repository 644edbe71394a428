package am.doit.dohome.pro.Utilities;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

/**
 * Shares text to WeChat. No WeChat SDK is available to this build, so the text goes through the
 * system share sheet (ACTION_SEND), where WeChat is one of the targets.
 */
public class WechatShareManager {

    /**
     * Static, so it holds only the application context, never an activity.
     */
    private static WechatShareManager mInstance;
    private Context mContext;

    private WechatShareManager(Context context) {
        // The application context outlives the activity that first asked for the manager.
        mContext = context.getApplicationContext();
    }

    public static WechatShareManager getInstance(Context context) {
        // One manager per application; a test host starts a new application for each test.
        if (mInstance == null || mInstance.mContext != context.getApplicationContext()) {
            mInstance = new WechatShareManager(context);
        }
        return mInstance;
    }

    public ShareContent getShareContentText(String content) {
        return new ShareContentText(content);
    }

    /**
     * shareType is WeChat's scene (0 chat, 1 moments); the system share sheet lets the user pick
     * the target instead, so it does not change the intent.
     */
    public void shareByWebchat(ShareContent shareContent, int shareType) throws IOException {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareContent.getContent());
        // A null title lets the system use its default chooser title.
        Intent chooser = Intent.createChooser(intent, null);
        // Started from the application context, so it needs a task of its own.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The chooser always shows, even when only one app takes text.
        mContext.startActivity(chooser);
    }

    public abstract static class ShareContent {
        /**
         * The text that goes into EXTRA_TEXT.
         */
        protected abstract String getContent();
    }

    public static class ShareContentText extends ShareContent {
        private String content;

        public ShareContentText(String content) {
            this.content = content;
        }

        @Override
        protected String getContent() {
            return content;
        }
    }
}
