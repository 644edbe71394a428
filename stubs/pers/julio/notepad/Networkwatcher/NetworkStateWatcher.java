// Stand-in for the Networkwatcher library (pers.julio.notepad.Networkwatcher): a small working replacement written from this app's calls.
package pers.julio.notepad.Networkwatcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import pers.julio.notepad.Networkwatcher.Annotation.NetworkStateChanged;

/**
 * Watches connectivity broadcasts and, when the network type changes, calls the
 * {@link NetworkStateChanged} methods of the registered observers on the main thread with the new
 * type: -1 none, 1 Wi-Fi, 2/3/4 mobile 2G/3G/4G (0 for other networks).
 */
public class NetworkStateWatcher {
    private static NetworkStateWatcher sDefault;

    private final List<Object> mObservers = new ArrayList<>();
    private Context mContext;
    private int mType;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = getNetworkType();
            if (type != mType) {
                mType = type;
                notifyObservers(type, false);
            }
        }
    };

    public static synchronized NetworkStateWatcher getDefault() {
        if (sDefault == null) {
            sDefault = new NetworkStateWatcher();
        }
        return sDefault;
    }

    /** Starts watching; does nothing while already watching for this application. */
    public void init(Context context) {
        if (mContext == context.getApplicationContext()) {
            return;
        }
        mContext = context.getApplicationContext();
        mType = getNetworkType();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= 33) {
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, filter);
        }
    }

    public void stopWatch() {
        if (mContext != null) {
            mContext.unregisterReceiver(mReceiver);
            mContext = null;
        }
    }

    public void registerObserver(Object observer) {
        if (mObservers.contains(observer)) {
            return;
        }
        mObservers.add(observer);
        if (mContext != null) {
            notify(observer, mType, true);
        }
    }

    public void unRegisterObserver(Object observer) {
        mObservers.remove(observer);
    }

    private void notifyObservers(int type, boolean appStart) {
        for (Object observer : new ArrayList<>(mObservers)) {
            notify(observer, type, appStart);
        }
    }

    private void notify(Object observer, int type, boolean appStart) {
        for (Method method : observer.getClass().getMethods()) {
            NetworkStateChanged annotation = method.getAnnotation(NetworkStateChanged.class);
            if (annotation == null || (appStart && !annotation.notifyOnAppStart())) {
                continue;
            }
            try {
                method.invoke(observer, type);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot call " + method, e);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private int getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return -1;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return 0;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 2;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return 3;
            default:
                return 4;
        }
    }
}
