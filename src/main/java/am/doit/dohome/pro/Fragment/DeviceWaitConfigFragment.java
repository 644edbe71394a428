/*
 * Shows the "waiting for device" step of device adding, with a layout picked from the host
 * activity's type and, for Wi-Fi setup, the device's main and sub type. The next button either
 * records an OTP device in the "Otp" preferences and returns to MainActivity, or copies the Wi-Fi
 * credentials into Globals and opens DeviceConnectActivity. The issue button opens the help screen
 * or ResetDeviceActivity. The reSetContent overloads swap the step images and texts, but only for
 * AddDeviceActivity_New, the only host for which those views are looked up.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.AddDeviceActivity;
import am.doit.dohome.pro.Activity.AddDeviceActivity_New;
import am.doit.dohome.pro.Activity.DeviceConnectActivity;
import am.doit.dohome.pro.Activity.MainActivity;
import am.doit.dohome.pro.Activity.ResetDeviceActivity;
import am.doit.dohome.pro.Activity.SelectDevActivity;
import am.doit.dohome.pro.Activity.SpeakerActivity;
import am.doit.dohome.pro.Activity.WifiConfigActivity;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.ToastUtil;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Map;
import java.util.Set;

import pl.droidsonroids.gif.GifImageView;

public class DeviceWaitConfigFragment extends Fragment implements View.OnClickListener{

    private View rootView;
    private ImageView mImageStep1;
    private TextView mDesStep1;
    private GifImageView mImageStep2;
    private TextView mDesStep2;

    private TextView issueBtn;
    private Button nextBtn;
    /**
     * Set only for a WifiConfigActivity host and 0 otherwise; read by the issue button to choose
     * between help and reset.
     */
    private int mainType;
    private int subType;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();

        // The only branch that looks up the step views, which is why reSetContent guards on this
        // host type.
        if (activity instanceof AddDeviceActivity_New) {
            rootView = inflater.inflate(R.layout.ui4_wait_dev_bt, null);
            mImageStep1 = rootView.findViewById(R.id.otp_image_step1);
            mDesStep1 = rootView.findViewById(R.id.otp_text_des_step1);
            mDesStep2 = rootView.findViewById(R.id.otp_text_des_step2);
            mImageStep2 = rootView.findViewById(R.id.otp_image_step2);
        }

        else if (activity instanceof AddDeviceActivity) {
            rootView = inflater.inflate(R.layout.ui4_wait_dev_bt, null);
        }

        else if (activity instanceof SelectDevActivity) {
            rootView = inflater.inflate(R.layout.ui4_wait_dev_bt, null);
        }

        else if (activity instanceof WifiConfigActivity) {
            WifiConfigActivity wifiActivity = (WifiConfigActivity) activity;
            mainType = wifiActivity.getDevMainType();
            subType = wifiActivity.getDevSubType();
            // mainType 1, 2 and 3 each get their own layout. subType is checked only when mainType
            // is none of these, with 2 selecting the strip layout.
            if (mainType == 1) rootView = inflater.inflate(R.layout.ui4_wait_plug, null);
            else if (mainType == 2)  rootView = inflater.inflate(R.layout.ui4_wait_fan, null);
            else if (mainType == 3) rootView = inflater.inflate(R.layout.ui4_wait_robot, null);
            else if (subType == 2) rootView = inflater.inflate(R.layout.ui4_wait_strip_wifi, null);
            else rootView = inflater.inflate(R.layout.ui4_wait_dev_wifi, null);
        }

        return rootView;
    }

    /**
     * Does nothing for other hosts, whose step views were never looked up.
     */
    public void reSetContent(@DrawableRes int step1Id, @DrawableRes int step2Id) {
        if (getActivity() instanceof  AddDeviceActivity_New) {
            mImageStep1.setImageResource(step1Id);
            mImageStep2.setImageResource(step2Id);
        }
    }

    public void reSetContent(@DrawableRes int step1Id, @StringRes int desStep1Id,
                             @DrawableRes int step2Id, @StringRes int desStep2Id) {
        if (getActivity() instanceof  AddDeviceActivity_New) {
            mImageStep1.setImageResource(step1Id);
            mImageStep2.setImageResource(step2Id);
            mDesStep1.setText(desStep1Id);
            mDesStep2.setText(desStep2Id);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Every layout inflated above has to contain both button IDs.
        nextBtn = rootView.findViewById(R.id.dev_wait_view_next_btn);
        nextBtn.setOnClickListener(this);
        issueBtn = rootView.findViewById(R.id.no_wait_config_state_btn);
        issueBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dev_wait_view_next_btn) {
            FragmentActivity activity = getActivity();

            if ((activity instanceof SelectDevActivity) ||
                    (activity instanceof AddDeviceActivity) ||
                    (activity instanceof AddDeviceActivity_New))
            {
                // Records the OTP device first, then goes back to MainActivity; the toast still
                // shows after navigation starts.
                AddOTPDevNew();
                Intent intent = new Intent(getContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // setFlags replaces the flag set on the previous line, so the intent carries only
                // FLAG_ACTIVITY_CLEAR_TOP.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

            else if (activity instanceof WifiConfigActivity) {
                WifiConfigActivity wifiActivity = (WifiConfigActivity) getActivity();
                String bssid = wifiActivity.getBssid();
                String ssid = wifiActivity.getSsid();
                String password = wifiActivity.getPassword();
                // Credentials reach DeviceConnectActivity through these Globals fields rather than
                // intent extras.
                Globals.gBssid = bssid;
                Globals.gSsid = ssid;
                Globals.gPassword = password;

                Intent intent = new Intent();
                intent.setClass(getActivity(), DeviceConnectActivity.class);
                startActivity(intent);
            }
        } else if (v.getId() == R.id.no_wait_config_state_btn) {
            Intent intent = new Intent();
            if (getActivity() instanceof SelectDevActivity) {
                intent.setClass(getActivity(), SpeakerActivity.class);
                Bundle bundle = new Bundle();
                // Uses the locale's country code in upper case; "CN" selects help page 10 and any
                // other country selects page 11.
                String language = getResources().getConfiguration().locale.getCountry().toUpperCase();
                if (language.equals("CN")) bundle.putInt("speakerIndex", 10);
                else bundle.putInt("speakerIndex", 11);
                intent.putExtra("bundle", bundle);
                startActivity(intent);
            } else {
                // Types above 1 open help page 7. Type 0 or 1, including the 0 default for
                // non-Wi-Fi hosts, opens the reset screen with both types as extras.
                if (mainType > 1) {
                    intent.setClass(getActivity(), SpeakerActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("speakerIndex", 7);
                    intent.putExtra("bundle", bundle);
                } else {
                    intent.putExtra("mainType", mainType);
                    intent.putExtra("subType", subType);
                    intent.setClass(getActivity(), ResetDeviceActivity.class);
                }
                startActivity(intent);
            }
        }
    }

    private void AddOTPDevNew() {
        // Reads the stored OTP type; an empty or unmatched value adds nothing, while the caller
        // still navigates.
        String otp_type = MySpUtil.getString(getContext(), "Otp", "Key_otp_type", "");
        if (otp_type.equals("_DT-OTP-WY")) AddWarmOtpDev();
        else if (otp_type.equals("_DT-OTP-WYRGB")) AddColorOtpDev();
        else if (otp_type.equals("_DT-OTP-STRIP")) AddStripOtpDev();
    }

    private void AddWarmOtpDev() {
        // A stored group ID of 0, the default when absent, means no warm OTP device exists yet.
        // Any other value shows the already-exists toast, and the first add stores 0xff.
        int id = MySpUtil.getInt(getContext(), "Otp", "warm_otp_group_id", 0);
        if (id != 0) ToastUtil.showToast(getContext(), R.string.otp_exist);
        else {
            MySpUtil.putInt(getContext(), "Otp", "warm_otp_group_id", 0xff);
            ToastUtil.showToast(getContext(), R.string.add_dev_ok);
        }
    }

    private void AddColorOtpDev() {
        // Same rule as the warm device, under its own preference key.
        int id = MySpUtil.getInt(getContext(), "Otp", "color_otp_group_id", 0);
        if (id != 0) ToastUtil.showToast(getContext(), R.string.otp_exist);
        else {
            MySpUtil.putInt(getContext(), "Otp", "color_otp_group_id", 0xff);
            ToastUtil.showToast(getContext(), R.string.add_dev_ok);
        }
    }

    private void AddStripOtpDev() {
        // Same rule again, under the strip device's key.
        int id = MySpUtil.getInt(getContext(), "Otp", "strip_otp_group_id", 0);
        if (id != 0) ToastUtil.showToast(getContext(), R.string.otp_exist);
        else {
            MySpUtil.putInt(getContext(), "Otp", "strip_otp_group_id", 0xff);
            ToastUtil.showToast(getContext(), R.string.add_dev_ok);
        }
    }

    private boolean IdExist(String id) {
        // Checks whether the given string is a key in the "Otp" preference map.
        Map<String, ?> map = MySpUtil.getMap(getContext(), "Otp");
        Set set = map.keySet();
        if (set == null) return false;
        return set.contains(id);
    }
}
