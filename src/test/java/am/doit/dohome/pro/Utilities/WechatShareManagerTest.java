package am.doit.dohome.pro.Utilities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Sharing the app to WeChat hands the text to the system share sheet.
@RunWith(RobolectricTestRunner.class)
public class WechatShareManagerTest {

    @Test
    public void shareSendsTheTextThroughTheShareSheet() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WechatShareManager manager = WechatShareManager.getInstance(app);

        manager.shareByWebchat(manager.getShareContentText("get the app"), 1);

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("get the app", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
