/*
 * Lists the hosts found on the current Wi-Fi network and lets the user rescan them by pulling the
 * list down. On startup the fragment reads the Wi-Fi connection to get the local IP, then passes
 * it to an IpScanner. The scanner's callback rebuilds the shared hostList, which the adapter
 * shows. A pull starts the same read-and-scan cycle with scrolling locked. It stays locked until
 * the callback or RefreshComplete clears the isRefreshComplete flag, and RefreshComplete also
 * reloads the list from the kernel ARP table.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.WakeOnActivity;
import am.doit.dohome.pro.Adapter.HostAdapter;
import am.doit.dohome.pro.Bean.WakeOnHostBean;
import am.doit.dohome.pro.Component.NoScrollPullRefresh;
import am.doit.dohome.pro.Interface.UDPThread;
import am.doit.dohome.pro.MyServices.IpScanner;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.SpanUtils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baoyz.widget.PullRefreshLayout;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HostScanFragment extends Fragment {

    private View rootView;
    private WakeOnActivity parent;
    private TextView tv_hostSize, tv_wifiInfo;
    private NoScrollPullRefresh pullRefreshLayout;
    private ArrayList<WakeOnHostBean> hostList;
    private HostAdapter mAdapter;
    /**
     * Stays true except while a pull-to-refresh is running, so the refresh spinner and the scroll
     * lock are undone only once per refresh.
     */
    private boolean isRefreshComplete = true;
    /**
     * Base address for scans: set by getCurWifiInfo, and left unchanged (possibly null) when Wi-Fi
     * is off or the service lookup fails.
     */
    private String mCurConnected_IP;
    private IpScanner ipScanner;
    private int tintColor;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_host_scan, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Assumes the host activity is a WakeOnActivity; any other activity makes this cast throw.
        parent = (WakeOnActivity)getActivity();
        tintColor = parent.getResources().getColor(R.color.myNaviColor);

        initView();

        ipScanner = new IpScanner();
        // Each scan result replaces the whole list: map keys go into the slot that getHostFromArp
        // fills with the IP, and values go into its MAC slot.
        ipScanner.setOnScanListener(new IpScanner.OnScanListener() {
            @Override
            public void scan(Map<String, String> ipHostList) {
                if(ipHostList == null) return;
                hostList.clear();
                for (Map.Entry<String, String> entry : ipHostList.entrySet()) {
                    WakeOnHostBean hostBean = new WakeOnHostBean("", entry.getKey(), entry.getValue(), "");
                    hostList.add(hostBean);
                }

                // 更新主机数量
                parent.SetSpanTextView(tv_hostSize,parent.getResources().getColor(R.color.myNaviColor),getString(R.string.host_size_title), " " +hostList.size());
                mAdapter.notifyDataSetChanged();
                // The first scan also reports here with the flag already true, so the spinner is
                // only touched for a scan started by a pull.
                if (!isRefreshComplete) {
                    isRefreshComplete = true;
                    pullRefreshLayout.setRefreshing(false);
                    pullRefreshLayout.setCanScroll(true);
                }
            }
        });
        // Must run before startScan so mCurConnected_IP holds the current address rather than a
        // stale or null one.
        getCurWifiInfo();
        ipScanner.startScan(mCurConnected_IP);
    }

    /**
     * Ends a pending refresh from outside the scan callback and fills the list from the ARP table
     * instead; it does nothing if no refresh is pending.
     */
    public void RefreshComplete() {
        if (isRefreshComplete) return;
        isRefreshComplete = true;
        pullRefreshLayout.setRefreshing(false);
        pullRefreshLayout.setCanScroll(true);
        getHostFromArp();
        mAdapter.notifyDataSetChanged();
    }

    /************************************************************************************************************************
     ****************************************************** Private Method ***************************************************
     ************************************************************************************************************************/

    /**
     * 初始化UI
     */
    private void initView() {
        tv_hostSize = rootView.findViewById(R.id.scan_host_num);
        tv_wifiInfo = rootView.findViewById(R.id.scan_host_wifi_info);
        RecyclerView rv_hostList = rootView.findViewById(R.id.scan_host_list);
        pullRefreshLayout = rootView.findViewById(R.id.scan_host_refresh);
        pullRefreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Locks scrolling and marks the refresh as pending until the scan callback or
                // RefreshComplete releases it.
                isRefreshComplete = false;
                pullRefreshLayout.setCanScroll(false);
                tv_wifiInfo.setText(getString(R.string.refreshing));
                getCurWifiInfo();
                ipScanner.startScan(mCurConnected_IP);
            }
        });
        rv_hostList.setLayoutManager(new LinearLayoutManager(parent));

        // Keeps the existing list across view rebuilds so the adapter and the scan callback share
        // one instance.
        if (hostList == null) hostList = new ArrayList<>();
        mAdapter = new HostAdapter(parent, R.layout.item_host_scan, hostList, parent);
        rv_hostList.setAdapter(mAdapter);
    }

    /**
     * 从系统ARP缓存表(/proc/net/arp)中读取主机列表
     */
    private void getHostFromArp() {
        try {
            // The list is cleared only after the file opens, so a failed open leaves the old hosts
            // in place.
            BufferedReader br = new BufferedReader(new FileReader("/proc/net/arp"));
            String line = "";
            hostList.clear();
            while ((line = br.readLine()) != null) {
                try {
                    line = line.trim();
                    // Rows are parsed by fixed character columns, so any row shorter than the last
                    // MAC column end (63) is skipped rather than risk an out-of-range substring.
                    if (line.length() < 63) continue;
                    // Drops the header row, which is the only line expected to contain "IP"; any
                    // other row containing those letters is dropped as well.
                    if (line.toUpperCase(Locale.US).contains("IP")) continue;
                    String ip = line.substring(0, 17).trim();
                    String mac_local = line.substring(29, 32).trim();
                    String mac = line.substring(41, 63).trim();
                    // Rows whose MAC column is six zero pairs are skipped and not shown.
                    if (mac.contains("00:00:00:00:00:00")) continue;
                    hostList.add(new WakeOnHostBean( "", ip, mac, mac_local));
                } catch (Exception e) {
                }
            }
            br.close();
            // 更新主机数量
            parent.SetSpanTextView(tv_hostSize,parent.getResources().getColor(R.color.myNaviColor),getString(R.string.host_size_title), " " +hostList.size());
            mAdapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    /**
     * 获取当前连接的WIFI信息
     */
    private void getCurWifiInfo() {
        WifiManager wm = null;
        try {
            wm = (WifiManager) parent.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
        } catch (Exception e) {
        }
        try {
            if (wm != null && wm.isWifiEnabled()) {
                WifiInfo info = wm.getConnectionInfo();
                // Fallback address used when the signal value is -200; otherwise it is replaced by
                // the real address, which is empty when the reported IP is 0.
                mCurConnected_IP = "192.168.9.255";
                if (info.getRssi() != -200)
                    mCurConnected_IP = getWifiIPAddress(info.getIpAddress());
                String connectedWifiName = info.getSSID();
                String bssid = info.getBSSID();
                // Shows the SSID and IP, separated by a 30-space gap, with both labels tinted.
                SpanUtils
                        .with(tv_wifiInfo)
                        .append("Wifi_Name:").setForegroundColor(tintColor).append(connectedWifiName)
                        .appendSpace(30)
                        .append("Wifi_Ip:")          .setForegroundColor(tintColor).append(mCurConnected_IP )
                        .create();
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Runs a shell command and returns its standard output as text, decoded with the charset named
     * by the sun.jnu.encoding property.
     */
    public static String command(String command) throws Exception{
        Process process = Runtime.getRuntime().exec(command);
        // Waits for the process to exit before reading any output.
        process.waitFor();
        InputStream inputStream = process.getInputStream();
        StringBuilder sb = new StringBuilder();
        byte[] buffer = new byte[256];
        int len;
        while ((len = inputStream.read(buffer)) != -1){
            String encode = System.getProperty("sun.jnu.encoding");
            String s = new String(buffer, 0, len, encode);
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Pings the host twice, and runs arp only if the ping reply mentions TTL; otherwise the MAC
     * pattern is searched in the ping output itself.
     */
    public static String getMacAddress(String ip) throws Exception{
        // 先ping，确保后面arp有正确的信息.
        String temp = command("ping -c 2 " + ip);
        if(temp.toUpperCase(Locale.US).contains("TTL")){
            temp = command("arp -a " + ip);
        }
        String mac = "([0-9A-Fa-f]{2})([-:][0-9A-Fa-f]{2}){5}";
        Pattern macPattern = Pattern.compile(mac);
        Matcher matcher = macPattern.matcher(temp);
        StringBuilder mac_ = new StringBuilder();
        // Every MAC-shaped match is appended with no separator, so several matches come back as
        // one joined string.
        while (matcher.find()){
            mac_.append(matcher.group());
        }
        return mac_.toString();
    }

    /**
     * 发现主机：同网段发送UDP广播，来得到在线设备
     */
    private void discoverHost() {
        if (mCurConnected_IP == null || mCurConnected_IP.equals("")) return;
        String prefix = mCurConnected_IP.substring(0,mCurConnected_IP.lastIndexOf(".")+1);
        for(int i=2;i<255;i++){
            String ip=prefix+String.valueOf(i);
            if (!ip.equals(mCurConnected_IP)) {
                UDPThread thread = new UDPThread(ip);
                thread.start();
            }
        }
    }

    /**
     * 将WifiInfo中的整型IP(小端序)转换为点分十进制字符串，0或失败时返回空串
     */
    private String getWifiIPAddress(int ip) {
        // An address of 0 returns an empty string, which getCurWifiInfo then stores as the scan
        // base.
        if (ip == 0) return "";
        byte[] myIPBytes = new byte[4];
        // The int holds the low byte first: 0x0109A8C0 gives bytes C0, A8, 09, 01, which is
        // 192.168.9.1.
        myIPBytes[0] = (byte) (ip & 0xff);
        myIPBytes[1] = (byte) ((ip >> 8) & 0xff);
        myIPBytes[2] = (byte) ((ip >> 16) & 0xff);
        myIPBytes[3] = (byte) ((ip >> 24) & 0xff);
        InetAddress myIP = null;
        String ipAddress = "";
        try {
            myIP = InetAddress.getByAddress(myIPBytes);
            ipAddress = myIP.toString();
            ipAddress = ipAddress.length() > 1 ? ipAddress.substring(1, ipAddress.length()) : "";
        } catch (UnknownHostException e) {
        } catch (Exception e) {

        }
        return ipAddress;
    }
}
