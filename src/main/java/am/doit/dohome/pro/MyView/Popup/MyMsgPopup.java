/*
 * Popup at a set position that shows a single message. The message is given either as a string
 * resource id, which the constructor resolves right away, or as a ready string.
 */
package am.doit.dohome.pro.MyView.Popup;

import am.doit.dohome.pro.R;

import android.content.Context;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lxj.xpopup.core.PositionPopupView;

public class MyMsgPopup extends PositionPopupView {
    private String mStrMsg = "";

    public MyMsgPopup(@NonNull Context context, int strResId) {
        super(context);

        mStrMsg = context.getResources().getString(strResId);
    }

    public MyMsgPopup(@NonNull Context context, String strMsg) {
        super(context);

        mStrMsg = strMsg;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.popup_msg;
    }

    @Override
    protected void onCreate() {
        // The text is set after super.onCreate, once msg_content exists.
        super.onCreate();
        ((TextView) findViewById(R.id.msg_content)).setText(mStrMsg);
    }
}
