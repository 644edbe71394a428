/*
 * Lists nearby access points whose SSID contains a fixed prefix and, after the user picks one and
 * confirms, joins the phone to it with a fixed WPA password. onStart and the rescan button fill
 * the list through scanWifiInfo; a list tap opens a confirm dialog that calls connectWifi, shows a
 * loading popup and schedules reconnRunnable. That runnable re-checks every 10 s, rejoins when
 * needed and, after its third run, shows a failure dialog offering manual connection. connectWifi
 * also starts one background thread that polls every 700 ms and opens DeviceConnectActivity once
 * the phone is on a matching SSID with a 192.168.4 address. isConnectFlowActive is the flag shared
 * by the runnable, the thread and onDestroy that ends both loops.
 */
package am.doit.dohome.pro.Activity;

import am.doit.dohome.pro.Adapter.ScannedWifiAdapter;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.MyStatusBarUtil;
import am.doit.dohome.pro.Utilities.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;

import java.util.ArrayList;
import java.util.List;

public class SelectWifiActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{

    private Button manualConnBtn, refreshBtn, issueBtn;
    private ListView list;
    private ArrayList<String> mSsid = new ArrayList<>();
    private ScannedWifiAdapter mAdapter;
    /**
     * isConnectFlowActive starts true and becomes false on failure, on success or in onDestroy.
     * It is set back to true, with the retry count reset, each time the user confirms a connection.
     */
    private boolean isScanning = false, isConnectFlowActive = true;
    private String connSsid;
    /**
     * connectCount is compared after its increment, so with 3 the runnable runs three times, at
     * 10, 20 and 30 s after confirming, before giving up.
     */
    private final int CONNECT_MAX_COUNT = 3;
    private int connectCount = 0;
    /**
     * Delay in milliseconds between reconnect checks.
     */
    private final int reconnTimeout = 10000;
    /**
     * Keeps at most one polling thread alive; the thread clears it when its loop ends.
     */
    private boolean isListening = false;
    /**
     * Built with the no-argument constructor during field initialisation, so it posts to the UI
     * thread; onDestroy clears all of its pending callbacks.
     */
    private Handler connectHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_select_wifi);

        initTopbar(true);

        list = (ListView)findViewById(R.id.device_ssid_list);
        mAdapter = new ScannedWifiAdapter(this, mSsid);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
        manualConnBtn = (Button)findViewById(R.id.connect_manually_btn);
        manualConnBtn.setOnClickListener(this);
        issueBtn = (Button)findViewById(R.id.select_dev_issue_btn);
        issueBtn.setOnClickListener(this);
        refreshBtn = (Button)findViewById(R.id.rescan_btn);
        refreshBtn.setOnClickListener(this);
    }

    private void initTopbar(boolean blackText){
        MyStatusBarUtil.setLightStatusBar(this, true);
        TextView title = findViewById(R.id.topbar_title);
        title.setTextColor(getResources().getColor(R.color.myTextColorBlack));
        title.setText(getString(R.string.auto_connect));
        ImageView left = findViewById(R.id.topbar_left);
        left.setImageResource(R.drawable.topbar_back_black);
        left.setOnClickListener(this);
        findViewById(R.id.topbar_right).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.topbar_left) {
            finish();
        }else if (view.getId() == R.id.connect_manually_btn){
            Intent intent = new Intent();
            intent.setClass(this, DeviceConnectActivity.class);
            startActivity(intent);
        }else if (view.getId() == R.id.select_dev_issue_btn){
            Intent intent = new Intent();
            intent.setClass(this, SpeakerActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("speakerIndex", 8);
            intent.putExtra("bundle", bundle);
            startActivity(intent);
        }else if (view.getId() == R.id.rescan_btn){
            scanWifiInfo();
        }
    }

    @Override
    public void onStart(){

        super.onStart();
        // Rescans every time the screen becomes visible again, for example on return from
        // DeviceConnectActivity.
        scanWifiInfo();
    }

    private Runnable reconnRunnable = new Runnable() {
        @Override
        public void run() {

            // Ends the retry chain without re-posting once the flow has stopped through success,
            // failure or onDestroy.
            if (!isConnectFlowActive) {
                System.out.println("~~~>  as=false");
                return;
            }
            System.out.println("@@@@@@@@@@@@@@@@@@@ reconnect");
            // 判断设备是否连接
            if (!getConnectWifiSsid().contains("DoHome_")) {
                System.out.println("~~~>  再连接设备");
                // Without a chosen SSID there is nothing to rejoin, so the flow fails at once.
                if (connSsid == null){
                    connectSsidFailed();
                    System.out.println("~~~>  connSsid为空");
                    return;
                }
                connectWifi(connSsid, "12345678", "WPA");
            }
            // The count advances even when the phone is already on a matching network, so the
            // chain keeps running until the polling thread clears the flag.
            connectCount++;
            if (connectCount < CONNECT_MAX_COUNT) {
                connectHandler.postDelayed(reconnRunnable, reconnTimeout);
                // The toast shows attempt number 1 or 2; the third run goes to the failure branch
                // instead.
                Toast.makeText(SelectWifiActivity.this, getString(R.string.try_reconnect) + connectCount, Toast.LENGTH_SHORT).show();
            }else {
                connectSsidFailed();
            }
        }
    };

    /**
     * Clearing the flag stops both the retry chain and the polling thread; confirming the dialog
     * opens the manual connection screen, while cancelling only dismisses the loading popup,
     * already dismissed just above.
     */
    private void connectSsidFailed(){
        isConnectFlowActive = false;
        if (loadingPopup != null){
            loadingPopup.dismiss();
        }
        new XPopup.Builder(SelectWifiActivity.this)
                .dismissOnTouchOutside(false)
                .asConfirm(getString(R.string.load_error), getString(R.string.auto_connect_failed),
                        new OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                Intent intent = new Intent();
                                intent.setClass(SelectWifiActivity.this, DeviceConnectActivity.class);
                                startActivity(intent);
                            }
                        }, new OnCancelListener() {
                            @Override
                            public void onCancel() {
                                if (loadingPopup != null){
                                    loadingPopup.dismiss();
                                }
                            }
                        }
                )
                .setConfirmText(getString(R.string.connect_manually))
                .bindLayout(R.layout.my_xpopup_confirm)
                .show();
    }

    private BasePopupView loadingPopup = null;
    /**
     * One popup instance is reused: the first call builds and shows it, later calls show it again.
     */
    public void showLoadingDialog(){

        if (loadingPopup == null){
            loadingPopup = new XPopup.Builder(this).dismissOnTouchOutside(false)
                    .asLoading(getString(R.string.setting))
                    .bindLayout(R.layout.my_xpopup_loading_vertical_black)
                    .show();
        }else {
            loadingPopup.show();
        }
    }

    private void scanWifiInfo() {

        // A call made while the 2 s scan window is open is ignored; the delayed runnable clears
        // the flag and hides the popup after 2 s whatever the scan found.
        if (isScanning){
            return;
        }
        isScanning = true;
        showLoadingDialog();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isScanning = false;
                if (loadingPopup != null){
                    loadingPopup.dismiss();
                }
            }
        }, 2000);
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        // Results are read straight after startScan, so the list holds whatever scan results the
        // system already has, with the quotes stripped from each SSID.
        wifiManager.startScan();
        // mSsid is the same list the adapter was built with, so clearing and refilling it in place
        // and then notifying the adapter updates the view.
        mSsid.clear();
        for (int i = 0; i < wifiManager.getScanResults().size(); i++) {
            String ssid = wifiManager.getScanResults().get(i).SSID.replace("\"", "");
            if (ssid.contains("DoHome_")) {
                mSsid.add(ssid);
            }
        }
        if (mSsid.size() > 0){
            // The adapter is refreshed after every scan; an empty scan also shows the toast.
            mAdapter.notifyDataSetInvalidated();
        }else {
            mAdapter.notifyDataSetInvalidated();
            Toast.makeText(this,getString(R.string.no_device_scanned) , Toast.LENGTH_LONG).show();
        }
    }

    public void connectWifi(String set_ssid, String set_password, String type) {

        // WifiConfiguration expects the SSID and a text pre-shared key wrapped in double quotes;
        // the quoted set_ssid is also what is matched against configured networks below.
        set_ssid = "\"" + set_ssid + "\"";
        set_password = "\"" + set_password + "\"";
        String SSID = set_ssid;
        String Password = set_password;
        WifiConfiguration conf = new WifiConfiguration();

        conf.SSID = SSID;

        // Any type other than the three listed leaves only the SSID set on the configuration.
        switch (type) {
            case "WEP":
                conf.wepKeys[0] = Password;
                conf.wepTxKeyIndex = 0;
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                break;
            case "WPA":
                conf.preSharedKey = Password;
                break;
            case "OPEN":
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
        }
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.addNetwork(conf);
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        // Only the first configured network with the same quoted SSID is enabled, with other
        // networks disabled, between a disconnect and a reconnect.
        for (WifiConfiguration i : list) {
            if (i.SSID != null && i.SSID.equals(set_ssid)) {
                wifiManager.disconnect();
                wifiManager.enableNetwork(i.networkId, true);
                wifiManager.reconnect();
                break;
            }
        }

        // Called after every join attempt; isListening keeps it to a single polling thread.
        setWifiChangeListener();

    }

    @Override
    public void onDestroy(){

        super.onDestroy();
        if (loadingPopup != null) {
            loadingPopup.dismiss();
            loadingPopup = null;
        }
        // Clearing the flag lets the polling thread leave its loop, and removing callbacks with a
        // null token drops any pending reconnRunnable.
        isConnectFlowActive = false;
        isListening = false;
        connectHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        // Position i indexes mSsid directly because the adapter was built on that list.
        mAdapter.setItemChecked(i);
        connSsid = mSsid.get(i);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(getString(R.string.note));
        builder.setMessage(getString(R.string.auto_conn_tips));
        builder.setPositiveButton(R.string.continue_process, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The flag and count are reset so that a new attempt after a failure gets three
                // full rounds; the first join runs now and the first check 10 s later.
                isConnectFlowActive = true;
                connectCount = 0;
                connectWifi(connSsid, "12345678", "WPA");
                showLoadingDialog();
                connectHandler.postDelayed(reconnRunnable, reconnTimeout);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private void setWifiChangeListener() {
        if (isListening){
            return;
        }
        isListening = true;
        new Thread(new Runnable() {
            @Override
            public void run() {


                while (isConnectFlowActive) {
                    System.out.println("@@@@@ thread");
                    String phoneWifiSsid = getConnectWifiSsid();
                    // Success needs both a matching SSID and a phone address containing
                    // "192.168.4"; until then the thread sleeps 700 ms and polls again.
                    if (phoneWifiSsid.contains("DoHome_") && Utils.getIPAddress(SelectWifiActivity.this).contains("192.168.4")) {
                        SelectWifiActivity activity = SelectWifiActivity.this;
                        if (activity == null) {
                            return;
                        }
                        // The activity start and the flag change run on the UI thread, and the
                        // loop ends on its next check of the cleared flag.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                toNextActivity();
                                isConnectFlowActive = false;
                            }
                        });
                    }
                    try {
                        Thread.sleep(700);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Released so that a later connectWifi can start a fresh polling thread.
                isListening = false;
            }
        }).start();

    }

    /**
     * Returns an empty string when Wi-Fi info is unavailable, so callers can run contains checks
     * without null handling; the returned SSID may still carry quotes, which contains tolerates.
     */
    private String getConnectWifiSsid() {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return "";
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return "";
        }
        return wifiInfo.getSSID();
    }

    /**
     * Opens the manual connection screen and hides the loading popup; this activity is not
     * finished and stays on the back stack.
     */
    private void toNextActivity(){
        Intent intency = new Intent(this, DeviceConnectActivity.class);
        startActivity(intency);
        if (loadingPopup != null){
            loadingPopup.dismiss();
        }
    }
}
