// Stand-in for the Facebook share service (com.facebook SDK): no network call; it answers as an unavailable share service would. Written from this app's calls.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

/** Share dialog of a service that is not available here: it cannot show, and a share ends in onError. */
public class ShareDialog {
    private FacebookCallback<Sharer.Result> mCallback;

    public ShareDialog(Activity activity) {
    }

    /**
     * The callbackManager is ignored, where the SDK registers the callback with it.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        mCallback = callback;
    }

    /** No Facebook app or web dialog is reachable, so no content type can be shown. */
    public static boolean canShow(Class<ShareLinkContent> contentType) {
        return false;
    }

    public void show(ShareLinkContent content) {
        if (mCallback != null) {
            mCallback.onError(new FacebookException("Facebook sharing is not available"));
        }
    }
}
