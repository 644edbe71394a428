// Stand-in for the Facebook share service (com.facebook SDK): no network call; it answers as an unavailable share service would. Written from this app's calls.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    /** Nothing to set up: there is no service to connect to. */
    public static void setApplicationId(String applicationId) {
    }

    /**
     * Empty here, where the SDK sets itself up.
     */
    public static void sdkInitialize(Context applicationContext) {
    }
}
