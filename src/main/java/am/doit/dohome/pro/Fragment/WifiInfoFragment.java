/*
 * Collects the home router's SSID and password before the next setup step, checking that the phone
 * is connected to a usable 2.4 GHz network. On every start it requests location permission and,
 * once granted, runs the network checks. These checks fill in the SSID, pre-fill any saved
 * password for that SSID, or show a blocking dialog that leads to settings or closes the host. The
 * next button passes the credentials to the host and advances a page, after validating them again.
 * It also saves the password under the SSID for the next visit.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.BaseFragmentActivity;
import am.doit.dohome.pro.Activity.SpeakerActivity;
import am.doit.dohome.pro.Activity.WifiConfigActivity;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.RxPermissionsUtil;
import am.doit.dohome.pro.Utilities.Storage;
import am.doit.dohome.pro.Utilities.Utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.impl.ConfirmPopupView;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.tbruyelle.rxpermissions2.Permission;

/**
 * The host must be a BaseFragmentActivity to attach at all, and the next button also casts it to
 * WifiConfigActivity.
 */
public class WifiInfoFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    private BaseFragmentActivity activity;
    /**
     * True once wifiCheck has shown a blocking dialog, so a later permission grant does not stack
     * a second one; onStart clears it so each return to the screen checks again.
     */
    private boolean isChecking = false;

    private Button nextBtn, noAppConfigBtn;
    private EditText ssidEditor, pswdEditor;
    private ToggleButton pswdVisibleBtn;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (BaseFragmentActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent; the fragment framework attaches the returned view itself.
        rootView = inflater.inflate(R.layout.layout_wifi_config_view_new, null);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Runs after onCreateView, so rootView is already set; every click target is registered
        // with this fragment and told apart in onClick by view id.
        super.onActivityCreated(savedInstanceState);

        nextBtn = rootView.findViewById(R.id.wifi_config_next_btn);
        nextBtn.setOnClickListener(this);

        ssidEditor = (EditText) rootView.findViewById(R.id.ssid_input);
        pswdEditor = (EditText) rootView.findViewById(R.id.pswd_input);

        noAppConfigBtn = rootView.findViewById(R.id.conn_without_app_btn);
        noAppConfigBtn.setOnClickListener(this);
        rootView.findViewById(R.id.change_wifi_btn)
                .setOnClickListener(this);

        pswdVisibleBtn = rootView.findViewById(R.id.pswd_visible_btn);
        pswdVisibleBtn.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared before the permission request so that returning from the settings screens opened
        // by the dialogs re-checks the network.
        isChecking = false;
        locationAuth();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.wifi_config_next_btn) {
            // Checked again here because the SSID field stays editable after wifiCheck filled it.
            if (ssidEditor.getText().toString().contains("unknown ssid")) {
                // 无法获取SSID
                Toast.makeText(getContext(), "Error SSID", Toast.LENGTH_SHORT).show();
            } else if (ssidEditor.getText().toString().contains("DoHome_")) {
                // 连接到DoHome的产品热点
                Toast.makeText(getContext(), getString(R.string.hotspot_dohome_is_unsuitable), Toast.LENGTH_SHORT).show();

            } else if (TextUtils.isEmpty(pswdEditor.getText().toString())) {
                // An empty password only shows a confirm-only notice and does not advance.
                new XPopup.Builder(activity)
                        .dismissOnTouchOutside(false)
                        .asConfirm(getString(R.string.not_input_password), "", null)
                        .hideCancelBtn()
                        .bindLayout(R.layout.my_xpopup_confirm)
                        .show();
            } else {
                ((WifiConfigActivity) activity).setRouterInfo(ssidEditor.getText().toString(), pswdEditor.getText().toString());
                ((WifiConfigActivity) activity).goToNextPage(1);
                // The password is stored under the SSID as key, and wifiCheck reads it back by the
                // same SSID to pre-fill the field.
                Storage.putData(activity, "keyUser", ssidEditor.getText().toString(), pswdEditor.getText().toString());
            }
        } else if (view.getId() == R.id.conn_without_app_btn) {
            Intent intent = new Intent();
            intent.setClass(getContext(), SpeakerActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("speakerIndex", 9);
            intent.putExtra("bundle", bundle);
            startActivity(intent);
        } else if (view.getId() == R.id.change_wifi_btn) {
            Utils.goToWiFiSettingsView(activity);
        } else if(view.getId()==R.id.pswd_visible_btn){
            // Checked shows the text as a visible-password variation; unchecked restores
            // TYPE_CLASS_TEXT with the password variation, which masks it again.
            if(pswdVisibleBtn.isChecked()){
                pswdEditor.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }else{
                pswdEditor.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT );
            }
        }
    }

    private void locationAuth() {
        // Asks for both coarse and fine location, because the platform only reveals the connected
        // SSID with location access. The rationale callback does nothing, so in that case no check
        // runs until the next start.
        RxPermissionsUtil.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                new RxPermissionsUtil.OnRequestPermissionListener() {
                    @Override
                    public void onPermissionsAgree(Permission permission) {
                        // wifiCheck returns true only when it showed a dialog, so isChecking stays
                        // false after a clean pass.
                        if (!isChecking)
                            isChecking = wifiCheck();
                    }

                    @Override
                    public void onShouldShowRequestPermissionRationale() {

                    }

                    @Override
                    public void onPermissionsFailCloseAsk() {
                        // Shown when the request fails with no further asking; confirming opens
                        // the app's system settings so the permission can be granted by hand.
                        new XPopup.Builder(activity)
                                .dismissOnTouchOutside(false)
                                .asConfirm(getString(R.string.action_failed), getString(R.string.loc_auth_failed),
                                        new OnConfirmListener() {
                                            @Override
                                            public void onConfirm() {
                                                Utils.goToSettingsView(activity);
                                            }
                                        })
                                .setConfirmText(getString(R.string.goto_settings))
                                .bindLayout(R.layout.my_xpopup_confirm)
                                .show();
                    }
                });
    }

    /**
     * Builds the same styled confirm dialog used elsewhere in this fragment, with no confirm
     * action, and can optionally hide the cancel button and its divider.
     */
    public void showConfirmPopupView(String title, String content, boolean hideCancelBtn) {
        final ConfirmPopupView confirmPopupView = new XPopup.Builder(activity)
                .dismissOnTouchOutside(false)
                .asConfirm(title, content, null);

        confirmPopupView.bindLayout(R.layout.my_xpopup_confirm);
        if (hideCancelBtn) {
            // The lookup is posted so that it runs after show() has built the popup's content
            // view, where tv_cancel and view_divider live.
            confirmPopupView.post(new Runnable() {
                @Override
                public void run() {
                    confirmPopupView.getPopupContentView().findViewById(R.id.tv_cancel).setVisibility(View.GONE);
                    confirmPopupView.getPopupContentView().findViewById(R.id.view_divider).setVisibility(View.GONE);
                }
            });
        }
        confirmPopupView.show();
    }

    /**
     * Runs the checks in a fixed order: connected, SSID readable, not 5 GHz, not a device hotspot.
     * It stops at the first failure with a dialog and returns true. Cancelling any dialog finishes
     * the host. Confirming opens the relevant settings screen.
     */
    private boolean wifiCheck() {
        /**检测手机WiFi连接情况*/
        if (!Utils.isWifiConnect(activity)) {
            // WiFi未连接
            new XPopup.Builder(activity)
                    .dismissOnTouchOutside(false)
                    .asConfirm("", getString(R.string.wifi_not_conn_title),
                            new OnConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    Utils.goToWiFiSettingsView(activity);
                                }
                            }, new OnCancelListener() {
                                @Override
                                public void onCancel() {
                                    activity.finish();
                                }
                            })
                    .setConfirmText(getString(R.string.goto_settings))
                    .bindLayout(R.layout.my_xpopup_confirm)
                    .show();
            // Returns before the SSID is read, so the field keeps whatever it held.
            return true;
        }

        /**检测SSID是否合法*/
        String ssid = Utils.getWifiSSID(activity);
        // Strips any double quotes around the network name; the cleaned name is written to the
        // field even if a later check fails.
        ssid = ssid.replace("\"", "");
        ssidEditor.setText(ssid);
        // An empty name or the platform's "unknown ssid" text means location access or GPS is off,
        // so the dialog leads to location settings instead of Wi-Fi settings.
        if (TextUtils.equals(ssid, "") || ssid.contains("unknown ssid")) {
            // 当前连接热点ssid无法获取,请打开手机GPS和定位权限
            new XPopup.Builder(activity)
                    .dismissOnTouchOutside(false)
                    .asConfirm("", getString(R.string.loc_auth_failed),
                            new OnConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    Utils.goToLocationSettingsView(getContext());
                                }
                            }, new OnCancelListener() {
                                @Override
                                public void onCancel() {
                                    activity.finish();
                                }
                            })
                    .setConfirmText(getString(R.string.goto_settings))
                    .bindLayout(R.layout.my_xpopup_confirm)
                    .show();
            return true;
        }
        /**屏蔽不受支持的5G路由器*/
        if (ssid.contains("_5g") || ssid.contains("_5G")) {
            new XPopup.Builder(activity)
                    .dismissOnTouchOutside(false)
                    .asConfirm("", getString(R.string.wifi_24g_only),
                            new OnConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    Utils.goToWiFiSettingsView(activity);
                                }
                            }, new OnCancelListener() {
                                @Override
                                public void onCancel() {
                                    activity.finish();
                                }
                            })
                    .setConfirmText(getString(R.string.goto_settings))
                    .bindLayout(R.layout.my_xpopup_confirm)
                    .show();
            return true;
        }
        /**检测是否连接到DoHome的产品热点*/
        if (ssid.contains("DoHome_")) {
            new XPopup.Builder(activity)
                    .dismissOnTouchOutside(false)
                    .hasShadowBg(true)
                    .asConfirm("", getString(R.string.hotspot_dohome_is_unsuitable),
                            new OnConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    Utils.goToWiFiSettingsView(activity);
                                }
                            }, new OnCancelListener() {
                                @Override
                                public void onCancel() {
                                    activity.finish();
                                }
                            })
                    .setConfirmText(getString(R.string.goto_settings))
                    .bindLayout(R.layout.my_xpopup_confirm)
                    .show();
            return true;
        }
        /**预填路由器密码*/
        String thisSSID = Storage.getData(activity, "keyUser", ssidEditor.getText().toString());
        if (thisSSID!=null ){
            pswdEditor.setText(thisSSID);
        }
        // False means all checks passed, leaving isChecking false.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
