/*
 * Shows the step in which the user joins the device's own Wi-Fi network. The settings button opens
 * the system Wi-Fi settings and starts a background thread that polls the connected SSID every 700
 * ms. When the SSID contains the "DoHome_" prefix, a dialog activity is launched. When the SSID is
 * empty, an error dialog finishes the host. Both cases clear watchingWifi on the UI thread to end
 * the loop. wifiCheck separately opens ConfigureActivity with the host's network name and password
 * when the phone is already on such a network.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.MyDialogActivity;
import am.doit.dohome.pro.Activity.SpeakerActivity;
import am.doit.dohome.pro.Activity.WifiConfigActivity;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Service.Configure.ConfigureActivity;
import am.doit.dohome.pro.Utilities.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class DeviceConnectFragment extends Fragment implements View.OnClickListener{

    private WifiConfigActivity mActivity;
    private View rootView;
    /**
     * This flag stops the polling loop. It is cleared on the UI thread, after a dialog has been
     * shown, and when the fragment is destroyed.
     */
    private boolean watchingWifi = true;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_connect_device, null);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a WifiConfigActivity; its network name and password are read in
        // wifiCheck.
        mActivity = (WifiConfigActivity)getActivity();
        rootView.findViewById(R.id.conn_dev_goto_settings_btn).setOnClickListener(this);
        rootView.findViewById(R.id.conn_dev_issue_btn).setOnClickListener(this);
    }

    /**
     * Left empty, so visibility hints passed by a pager have no effect here.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The polling thread sees this at its next loop check and exits.
        watchingWifi = false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.conn_dev_goto_settings_btn) {
            Utils.goToWiFiSettingsView(mActivity);
            // Nothing sets watchingWifi back to true, so once polling has ended, later clicks
            // start threads that exit at once.
            setWifiChangeListener();
        }

        else if (v.getId() == R.id.conn_dev_issue_btn) {
            Intent intent = new Intent();
            intent.setClass(mActivity, SpeakerActivity.class);
            Bundle bundle = new Bundle();
            // Opens the help screen with a fixed page index in the bundle.
            bundle.putInt("speakerIndex", 8);
            intent.putExtra("bundle", bundle);
            startActivity(intent);
        }
    }

    public void wifiCheck() {
        if (mActivity == null)  {
            // Without a host activity, only a toast is shown.
            Toast.makeText(getContext(), "Not connect to DoHome WiFi", Toast.LENGTH_LONG).show();
            return;
        }

        // Strips quotes because WifiInfo reports a decodable SSID wrapped in double quotes.
        String ssid = Utils.getWifiSSID(mActivity).replace("\"", "");
        if (ssid.contains("DoHome_")) {
            Intent intent = new Intent();
            intent.setClass(mActivity, ConfigureActivity.class);
            Bundle bundle = new Bundle();
            // Credentials come from the host and travel in a "bundle" extra.
            bundle.putString("ssid", mActivity.getSsid());
            bundle.putString("password", mActivity.getPassword());
            intent.putExtra("bundle", bundle);
            startActivity(intent);
        }
    }

    /**
     * Returns "" when the Wi-Fi service or connection info is unavailable, otherwise the raw SSID,
     * which may still be quoted.
     */
    public String getConnectWifiSsid() {
        WifiManager wifiManager = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
        if (null == wifiManager) {
            return "";
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (null == wifiInfo) {
            return "";
        }
        return wifiInfo.getSSID();
    }

    private void setWifiChangeListener() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (watchingWifi) {
                    // The prefix check uses contains, so the surrounding quotes do not matter.
                    if (getConnectWifiSsid().contains("DoHome_")) {
                        // A detached fragment ends the thread without showing anything.
                        if (getActivity() == null) return;
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showDialog();
                                watchingWifi = false;
                            }
                        });
                    }

                    else if (getConnectWifiSsid().equals("")) {
                        if (getActivity() == null) return;
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showError();
                                watchingWifi = false;
                            }
                        });
                    }

                    try {
                        // Sets the 700 ms polling interval. An interrupt is only logged and the
                        // loop continues.
                        Thread.sleep(700);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    private void showDialog() {
        Intent intent = new Intent(getActivity(), MyDialogActivity.class);
        // Launched in a new task, as the thread set up above may call it after navigation has
        // happened.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void showError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle("DoHome");
        builder.setMessage(mActivity.getResources().getString(R.string.unget_wifi_info));
        builder.setPositiveButton(R.string.know_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming the error closes the whole setup screen.
                mActivity.finish();
            }
        });
        // Cannot be dismissed by back or outside taps, so the button is the only way out.
        builder.setCancelable(false);
        builder.show();
    }
}
