/*
 * Lazily created singleton that registers itself with NetworkStateWatcher and passes connection
 * changes on to its own list of Observer objects. getInstance builds it from the application
 * context, and the constructor starts watching at once. StopNetworkWatching unregisters it, stops
 * the watcher and clears the instance, so the next getInstance starts a fresh one. For each state
 * change, the current Wi-Fi SSID is read once and handed to the non-null observers according to
 * the type code.
 */
package am.doit.dohome.pro.Utilities;

import am.doit.dohome.pro.Global.GlobalApplication;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;

import pers.julio.notepad.Networkwatcher.Annotation.NetworkStateChanged;
import pers.julio.notepad.Networkwatcher.NetworkStateWatcher;

public class NetworkHelper {
    private final Context mContext;
    private ArrayList<Observer> mNetworkObservers = null;
    private static NetworkHelper mNetworkHelper = null;

    private NetworkHelper(Context context){
        this.mContext = context;
        mNetworkObservers = new ArrayList<Observer>();
        StartNetworkWatching();
    }
    public static NetworkHelper getInstance(){
        if(mNetworkHelper == null){
            synchronized (NetworkHelper.class){
                if(mNetworkHelper == null)
                    mNetworkHelper = new NetworkHelper();
            }
        }
        return mNetworkHelper;
    }
    private NetworkHelper(){
        this(GlobalApplication.getContext());
    }
    /**
     * This synchronizes on the class, so it cannot interleave with instance creation in
     * getInstance.
     */
    public void StopNetworkWatching(){
        synchronized (NetworkHelper.class){
            NetworkStateWatcher.getDefault().unRegisterObserver(this);
            NetworkStateWatcher.getDefault().stopWatch();
            mNetworkHelper = null;
        }
    }
    private void StartNetworkWatching(){
        NetworkStateWatcher.getDefault().init(mContext);
        NetworkStateWatcher.getDefault().registerObserver(this);
    }
    /**
     * Duplicates are checked by identity: adding the same object twice keeps one entry, while
     * distinct objects that are equal are both kept.
     */
    public void AddNetworkObserver(Observer observer){
        int imax = mNetworkObservers.size();
        for(int i=0; i<imax; i++){
            if(mNetworkObservers.get(i) == observer)
                return;
        }
        mNetworkObservers.add(observer);
    }
    /**
     * Removes only the first identity match; an observer that is not registered is ignored.
     */
    public void RemoveNetworkObserver(Observer observer){
        int imax = mNetworkObservers.size();
        for(int i=0; i<imax; i++){
            if(mNetworkObservers.get(i) == observer) {
                mNetworkObservers.remove(i);
                return;
            }
        }
    }
    /**
     * Drops only null entries; non-null observers remain registered.
     */
    public void RemoveAllNetworkObserver(){
        // 从后向前遍历，删除元素不影响未遍历的下标
        for(int i=mNetworkObservers.size() - 1; i>=0; i--){
            Observer obj = mNetworkObservers.get(i);
            if(obj == null)
                mNetworkObservers.remove(i);
        }
    }


    public interface Observer{
        void handleNetworkDisconnected();
        void handleWifiConnected(String wifi);
        void handleMobileConnected(int simType, String network);
    }
    /**
     * Iterates from the end, so an observer that removes itself during its callback does not shift
     * the entries still to be visited. Type codes outside -1 to 4 reach no callback.
     */
    @NetworkStateChanged(notifyOnAppStart = false)
    public void onNetworkStateChanged(int type){
        synchronized (this) {
            // The SSID is read for every type, including disconnection, and mobile observers
            // receive it too.
            String network = getConnectWifiSsid();
            for (int i = mNetworkObservers.size() - 1; i >= 0; i--) {
                Observer observer = mNetworkObservers.get(i);
                if (observer == null)
                    continue;
                // -1: 断开, 1: WiFi, 2~4: 移动网络
                switch(type){
                    case -1:
                        observer.handleNetworkDisconnected();
                        break;
                    case 2:
                    case 3:
                    case 4:
                        observer.handleMobileConnected(type, network);
                        break;
                    case 1:
                        observer.handleWifiConnected(network);
                        break;
                }
            }
        }
    }

    /**
     * Returns an empty string when the Wi-Fi service or its connection info is unavailable.
     */
    public String getConnectWifiSsid(){
        String ssid= "";
        WifiManager mWifiManager=(WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        if(mWifiManager == null)
            return ssid;
        WifiInfo info= mWifiManager.getConnectionInfo();
        if(info == null)
            return ssid;
        ssid=info.getSSID();          //获得ssid
        return ssid;

    }
}
