/*
 * Turns ACTION_CLOSE_SYSTEM_DIALOGS broadcasts into Home-key callbacks. The constructor only
 * prepares the filter and the receiver. startWatch registers the receiver on the given context and
 * stopWatch unregisters it, so the two must be called in pairs. setOnHomePressedListener has to
 * come before startWatch, because the receiver calls mListener without a null check.
 */
package am.doit.dohome.pro.Utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Watches the Home key: the system closes its dialogs with reason "homekey" on a press and
 * "recentapps" on a long press / recent-apps key.
 */
public class HomeListener {

    public interface OnHomePressedListener {
        void onHomePressed();

        void onHomeLongPressed();
    }

    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";

    private Context mContext;
    private IntentFilter mFilter;
    private OnHomePressedListener mListener;
    private InnerReceiver mReceiver;

    public HomeListener(Context context) {
        mContext = context;
        mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        mReceiver = new InnerReceiver();
    }

    public void setOnHomePressedListener(OnHomePressedListener listener) {
        mListener = listener;
    }

    public void startWatch() {
        mContext.registerReceiver(mReceiver, mFilter);
    }

    public void stopWatch() {
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered,
        // for example when startWatch was never called or stopWatch is called twice.
        mContext.unregisterReceiver(mReceiver);
    }

    private class InnerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
            // The constant is on the left of equals, so a broadcast with no reason extra (null)
            // matches neither branch. Any other reason is ignored.
            if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
                mListener.onHomePressed();
            } else if (SYSTEM_DIALOG_REASON_RECENT_APPS.equals(reason)) {
                mListener.onHomeLongPressed();
            }
        }
    }
}
