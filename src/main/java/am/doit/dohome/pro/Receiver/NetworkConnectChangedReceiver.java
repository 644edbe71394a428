/*
 * Listens for Wi-Fi network state broadcasts and, when the network becomes connected, reports the
 * SSID with its quotes stripped to one registered NetworkStateChanged listener. If a connected
 * broadcast carries no WifiInfo, it schedules a single lookup through Utils.getWifiSSID three
 * seconds later. The pending handler also works as a guard, so only one delayed lookup is queued
 * at a time. A later broadcast that does carry WifiInfo cancels the pending lookup. The context
 * from the latest broadcast is kept for the delayed lookup.
 */
package am.doit.dohome.pro.Receiver;

import am.doit.dohome.pro.Utilities.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;

public class NetworkConnectChangedReceiver extends BroadcastReceiver {
    private Context mContext;
    /**
     * Non-null only while a delayed lookup is pending, which stops a second lookup from being
     * queued.
     */
    private Handler delayGetSSIDHandler = null;

    /**
     * Queues getSSIDRunnable 3000 ms ahead unless one is already pending; calls made during the
     * wait do nothing.
     */
    private void delayGetSSID() {
        if (delayGetSSIDHandler == null) {
            delayGetSSIDHandler = new Handler();
            delayGetSSIDHandler.postDelayed(getSSIDRunnable, 3000);
        }
    }

    /**
     * Drops the pending lookup and clears the handler so that the next delayGetSSID can schedule
     * again.
     */
    private void cancelDelayGetSSID() {
        if (delayGetSSIDHandler != null) {
            delayGetSSIDHandler.removeCallbacks(getSSIDRunnable);
            delayGetSSIDHandler.removeCallbacksAndMessages(null);
            delayGetSSIDHandler = null;
        }
    }

    /**
     * Delayed fallback that reads the SSID through Utils with the context saved by the last
     * broadcast, reports it, then clears the handler so the guard resets.
     */
    private Runnable getSSIDRunnable = new Runnable() {
        @Override
        public void run() {
            String SSID=Utils.getWifiSSID(mContext);
            SSID=SSID.replace("\"", "");
            if((SSID!=null)&&(nwStateInterface!=null)) {
                nwStateInterface.OnNetworkStateChanged(SSID);
            }
            cancelDelayGetSSID();
        }
    };
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Bundle bundle=intent.getExtras();

        // Kept for getSSIDRunnable, which runs after this method has returned.
        mContext=context;
        if(WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)){
            Parcelable parcelableExtra = intent
                    .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            //get wifi SSID
            WifiInfo wiffo=(WifiInfo)intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
            //BSSID
            String bssidInfo=intent.getStringExtra(WifiManager.EXTRA_BSSID);

            if (null != parcelableExtra) {
                NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                NetworkInfo.State networkState = networkInfo.getState();
                if((networkState== NetworkInfo.State.DISCONNECTED)){
                }else if((networkState== NetworkInfo.State.CONNECTED)){
                    // A connected broadcast may arrive without WifiInfo; the SSID is then fetched
                    // later instead of being reported now.
                    if(wiffo==null){
                        System.out.println("^^^^> detect wifi SSID null");
                        delayGetSSID();
                        return;
                    }
                    String SSID=wiffo.getSSID();
                    System.out.println(SSID);
                    if(nwStateInterface!=null){
                        // A direct SSID supersedes any pending delayed lookup, so the listener is
                        // not told twice about the same connection.
                        cancelDelayGetSSID();
                        // WifiInfo.getSSID wraps names in double quotes, e.g. "\"Home\"" becomes
                        // Home.
                        nwStateInterface.OnNetworkStateChanged(SSID.replace("\"", ""));
                    }
                }
            }
        }
    }


    /**
     * Builds one "key:..., value:..." line per extra, reading wifi_state with getInt.
     */
    private String printBundle(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {

            if(key.equals("wifi_state")){
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            }else
            sb.append("\nkey:" + key + ", value:" + bundle.get(key));

        }
        return sb.toString();
    }


    /**
     * Holds a single listener; each call to the setter replaces the previous one.
     */
    private NetworkStateChanged nwStateInterface;

    public void setOnNetworkStateChanged(NetworkStateChanged _nwstate) {
        nwStateInterface = _nwstate;
    }

    public interface NetworkStateChanged {
        void OnNetworkStateChanged(String SSID);
    }
}
