package am.doit.dohome.pro.MyView.Popup;

import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.ToastUtil;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * Asks for a new router (SSID, starting with the current one, and password) and sends it to the
 * device with cmd 16; the listener then gets the new SSID. The device answers with
 * {"cmd":16,"res":0,"ssid":...} once it has moved.
 */
public class ChangeRouterPopupView extends MyInputCenterPopupView {

    private BaseDevice mDevice;
    private EditText mPassword;

    public ChangeRouterPopupView(@NonNull Context context, BaseDevice device, String title, String currentSsid) {
        super(context, title, currentSsid, "");
        mDevice = device;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.my_xpopup_change_router;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        mPassword = findViewById(R.id.et_password);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_confirm) {
            String ssid = mInput.getText().toString().trim();
            // An empty SSID sends nothing and does not reach super.onClick.
            if (TextUtils.isEmpty(ssid)) {
                ToastUtil.showToast(getContext(), R.string.not_input_name);
                return;
            }
            // Not trimmed, so spaces in the password are sent as typed.
            String pass = mPassword.getText().toString();
            // JSONObject.quote escapes quotes and backslashes, so any SSID or password keeps the
            // JSON valid. The line ends with \r\n.
            mDevice.sendCommandSingle("{\"cmd\":16,\"ssid\":" + JSONObject.quote(ssid) + ",\"pass\":" + JSONObject.quote(pass) + "}\r\n", 1);
        }
        // Every click, confirm included, then goes on to the base class.
        super.onClick(view);
    }
}
