/*
 * Registers a NetworkConnectChangedReceiver for Wi-Fi network-state broadcasts on the given
 * context and exposes it through getNWRecever, so callers attach a listener after registering.
 */
package am.doit.dohome.pro.Receiver;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

public class NetworkReceiverManager {

    private Context context = null;
    private NetworkConnectChangedReceiver receiver = null;

    public NetworkReceiverManager(Context this_context) {
        context = this_context;
    }

    public void registerNetworkConnectChangeReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Each call creates a new receiver and replaces the reference that getNWRecever and
        // deregister use.
        receiver = new NetworkConnectChangedReceiver();
        context.registerReceiver(receiver, filter);
    }

    public void deregisterNetworkConnectChangeReceiver() {
        if(receiver!=null) {
            context.unregisterReceiver(receiver);
        }
    }

    public NetworkConnectChangedReceiver getNWRecever() {
        return receiver;
    }

}
