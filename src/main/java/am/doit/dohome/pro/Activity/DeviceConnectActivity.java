/*
 * Guides the user onto a device's own Wi-Fi network (an SSID containing "DoHome_") and then opens
 * the configuration screen. Each resume calls wifiCheck, which reads the current SSID and, on a
 * device network, starts ConfigureActivity. The settings button opens the system Wi-Fi settings
 * and starts a background thread that polls the SSID every 700 ms. That thread stops once it sees
 * a device network, or once it sees an empty SSID, in which case it shows an error dialog that
 * closes the screen. The watchingWifi flag, shared by the UI thread and the poller, ends the
 * polling.
 */
package am.doit.dohome.pro.Activity;

import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Service.Configure.ConfigureActivity;
import am.doit.dohome.pro.Utilities.MyStatusBarUtil;
import am.doit.dohome.pro.Utilities.OrderHelper;
import am.doit.dohome.pro.Utilities.Utils;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnConfirmListener;

public class DeviceConnectActivity extends BaseActivity implements View.OnClickListener {

    private DeviceConnectActivity mActivity;
    /**
     * This is volatile because the poller reads it while the UI thread writes it (onDestroy and
     * the error runnable); when false, the loop exits after its current sleep.
     */
    private volatile boolean watchingWifi = true;
    /**
     * This is set true just before configuration launches so that later resumes do not launch it
     * again.
     */
    private boolean configureOpened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_connect_device);

        //浅色模式
        MyStatusBarUtil.setLightStatusBar(this, true);

        TextView tvTitle = (TextView)findViewById(R.id.topbar_title);
        tvTitle.setTextColor(getResources().getColor(R.color.myTextColorBlack));
        tvTitle.setText(getString(R.string.connect_device));

        ImageView ivLeft = (ImageView)findViewById(R.id.topbar_left);
        ivLeft.setImageResource(R.drawable.topbar_back_black);
        ivLeft.setOnClickListener(this);

        View ivRight = findViewById(R.id.topbar_right);
        ivRight.setVisibility(View.INVISIBLE);

        findViewById(R.id.conn_dev_goto_settings_btn).setOnClickListener(this);
        findViewById(R.id.conn_dev_issue_btn).setOnClickListener(this);
        mActivity = this;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on resume until configuration has been opened, so returning from the Wi-Fi
        // settings screen while joined to a device network moves straight on to configuration.
        if (!configureOpened) {
            wifiCheck();
        }
    }

    @Override
    protected void onDestroy() {
        watchingWifi = false;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.conn_dev_goto_settings_btn) {
            // Clearing this lets the resume that follows the return from settings run wifiCheck
            // again.
            configureOpened = false;
            Utils.goToWiFiSettingsView(this);
            // Each press starts a new thread, but it loops only while watchingWifi is still true;
            // once an earlier outcome has cleared it, the new thread exits at once.
            setWifiChangeListener();
            return;
        }

        if (v.getId() == R.id.conn_dev_issue_btn) {
            Intent intent = new Intent();
            intent.setClass(this, SpeakerActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("speakerIndex", 8);
            intent.putExtra("bundle", bundle);
            startActivity(intent);
            return;
        }

        if (v.getId() == R.id.topbar_left) {
            finish();
            return;
        }
    }

    public void wifiCheck() {
        if (mActivity == null) {
            Toast.makeText(this, "Not connect to DoHome WiFi", Toast.LENGTH_LONG).show();
            return;
        }

        String ssid = Utils.getWifiSSID(mActivity);
        // WifiInfo reports SSIDs wrapped in quotes, for example "\"DoHome_A1B2\"", which becomes
        // DoHome_A1B2 here.
        ssid = ssid.replace("\"", "");

        if (ssid.contains("DoHome_")) {

            Intent intent = new Intent();
            intent.setClass(mActivity, ConfigureActivity.class);
            Bundle bundle = new Bundle();
            // The bssid, ssid and password held in Globals are forwarded unchanged alongside the
            // device id.
            bundle.putString("bssid", Globals.gBssid);
            bundle.putString("ssid", Globals.gSsid);
            bundle.putString("password", Globals.gPassword);
            // The prefix "DoHome_" is 7 characters long, so DoHome_A1B2 yields a bakDevId of A1B2.
            bundle.putString("bakDevId", ssid.substring("DoHome_".length(), ssid.length()));
            intent.putExtra("bundle", bundle);
            configureOpened = true;
            startActivity(intent);
        }
    }

    /**
     * This reads the SSID straight from WifiManager, still quoted; it returns "" when the manager
     * or the connection info is missing.
     */
    public String getConnectWifiSsid(){
        WifiManager wifiManager = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return "";
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return "";
        }
        return wifiInfo.getSSID();
    }

    private void setWifiChangeListener() {
        new Thread(new Runnable() {
            public void run() {
                while (watchingWifi) {
                    // contains works on the quoted SSID as well, so no stripping is needed here.
                    if (getConnectWifiSsid().contains("DoHome_")){
                        if (mActivity == null) return;

                        //连接上设备WIFI
                        OrderHelper.setTopApp(mActivity);
                        // Polling stops here on the poller thread itself, right after the activity
                        // is handed to OrderHelper.setTopApp.
                        watchingWifi = false;
                    }else if ( getConnectWifiSsid().equals("") ) {
                        if (mActivity == null) return;
                        //提示连接失败
                        mActivity.runOnUiThread(new Runnable(){
                            public void run(){
                                // This flag is cleared on the UI thread, together with showing the
                                // dialog.
                                watchingWifi = false;
                                showError();
                            }
                        });

                    }
                    try {
                        Thread.sleep(700);
                    }catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }


    private void showDialog() {
        OrderHelper.setTopApp(this);
    }

    private void showError() {
        // No dialog is built for a screen that is already closing.
        if (isFinishing()) return;

        // Back and outside touches cannot dismiss this dialog, and the cancel button is hidden, so
        // the confirm button, which finishes the activity, is the only way out.
        new XPopup.Builder(this)
                .dismissOnBackPressed(false)
                .dismissOnTouchOutside(false)
                .asConfirm("DoHome",  getString(R.string.unget_wifi_info),
                        new OnConfirmListener() {
                            @Override public void onConfirm() {
                                finish();
                            }
                        })
                .hideCancelBtn()
                .setConfirmText("I Know")
                .bindLayout(R.layout.my_xpopup_confirm)
                .show();
    }
}
