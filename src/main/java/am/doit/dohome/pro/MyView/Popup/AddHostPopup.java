package am.doit.dohome.pro.MyView.Popup;

import am.doit.dohome.pro.Bean.WakeOnHostBean;
import am.doit.dohome.pro.R;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.lxj.xpopup.core.CenterPopupView;

/**
 * Form for a wake-on-LAN host: name, MAC, IP and port. The owner closes it; every button only
 * reports to MyListener. The LAN scan button is offered only for a device on the local network.
 */
public class AddHostPopup extends CenterPopupView implements View.OnClickListener {

    /**
     * Port used when the field is left empty or holds no int (the usual wake-on-LAN port).
     */
    private static final int DEF_PORT = 9;

    private boolean mIsLocal;
    private EditText mName, mMac, mIp, mPort;
    private MyListener mListener;

    /**
     * isLocal only decides whether the LAN scan button is shown.
     */
    public AddHostPopup(@NonNull Context context, boolean isLocal) {
        super(context);
        mIsLocal = isLocal;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.popup_add_host;
    }

    @Override
    protected void onCreate() {
        // The fields exist only from here on; before this, mName and the others are null.
        super.onCreate();
        mName = findViewById(R.id.et_host_name);
        mMac = findViewById(R.id.et_host_mac);
        mIp = findViewById(R.id.et_host_ip);
        mPort = findViewById(R.id.et_host_port);
        View scan = findViewById(R.id.tv_host_scan);
        scan.setVisibility(mIsLocal ? View.VISIBLE : View.GONE);
        scan.setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_confirm).setOnClickListener(this);
        // The owner fills in a host to edit from here, now that the fields exist.
        if (mListener != null) mListener.onInitComplete();
    }

    /**
     * Must be set before the popup is shown, or onInitComplete is never delivered.
     */
    public void setMyListener(MyListener listener) {
        mListener = listener;
    }

    /**
     * Needs the fields found in onCreate, so it must not be called before onInitComplete.
     */
    public void setWakeOnHost(WakeOnHostBean host) {
        mName.setText(host.Name);
        mMac.setText(host.Mac);
        mIp.setText(host.Ip);
        mPort.setText(String.valueOf(host.Port));
    }

    private int getPort() {
        try {
            // For example, " 7 " gives 7, while "" or "abc" gives DEF_PORT.
            return Integer.parseInt(mPort.getText().toString().trim());
        } catch (NumberFormatException e) {
            return DEF_PORT;
        }
    }

    @Override
    public void onClick(View v) {
        // Without a listener no button does anything, not even cancel, since the owner does the
        // closing.
        if (mListener == null) return;
        String name = mName.getText().toString().trim();
        String mac = mMac.getText().toString().trim();
        String ip = mIp.getText().toString().trim();
        switch (v.getId()) {
            case R.id.tv_host_scan:
                // What is typed so far travels with the scan and comes back with the picked host.
                mListener.onScanHost(new WakeOnHostBean(null, name, mac, ip, getPort()));
                break;
            case R.id.tv_confirm:
                // The first argument is true for confirm.
                mListener.onAddHost(true, name, mac, ip, getPort());
                break;
            case R.id.tv_cancel:
                // Cancel sends false, no field values and the default port.
                mListener.onAddHost(false, null, null, null, DEF_PORT);
                break;
        }
    }

    public interface MyListener {
        void onInitComplete();

        void onScanHost(WakeOnHostBean host);

        void onAddHost(boolean isEdit, String name, String mac, String ip, int port);
    }
}
