/*
 * Asks for one line of text in a centred popup, with the title, starting text and hint from the
 * constructor applied to the views in onCreate. A confirm click reports the trimmed input through
 * the OnInputConfirmListener, and either button then closes the popup.
 */
package am.doit.dohome.pro.MyView.Popup;

import am.doit.dohome.pro.R;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lxj.xpopup.core.CenterPopupView;
import com.lxj.xpopup.interfaces.OnInputConfirmListener;

/**
 * Center popup with a title and one text field; content is the text the field starts with, hint
 * shows while it is empty. Confirm hands the trimmed text to the listener and closes.
 */
public class MyInputCenterPopupView extends CenterPopupView implements View.OnClickListener {

    private String mTitle;
    private String mContent;
    private String mHint;
    protected EditText mInput;
    private OnInputConfirmListener mListener;

    public MyInputCenterPopupView(@NonNull Context context, String title, String content, String hint) {
        super(context);
        mTitle = title;
        mContent = content;
        mHint = hint;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.my_xpopup_center_input;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        TextView title = findViewById(R.id.tv_title);
        title.setText(mTitle);
        mInput = findViewById(R.id.et_input);
        mInput.setText(mContent);
        mInput.setHint(mHint);
        // Puts the cursor after the prefilled text so typing appends to it; with empty content the
        // cursor sits at 0.
        mInput.setSelection(mInput.getText().length());
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_confirm).setOnClickListener(this);
    }

    public void setInputConfirmListener(OnInputConfirmListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View view) {
        // Cancel skips the listener, and without a listener confirm only closes; e.g. the input "
        // Bedroom " is reported as "Bedroom".
        if (view.getId() == R.id.tv_confirm && mListener != null) {
            mListener.onConfirm(mInput.getText().toString().trim());
        }
        dismiss();
    }
}
