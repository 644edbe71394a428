// Stand-in for the jaaksi PickerView library (org.jaaksi.pickerview): a small working replacement written from this app's calls.
package org.jaaksi.pickerview.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.jaaksi.pickerview.picker.BasePicker;

/** Bottom dialog with a cancel / confirm row above the picker's wheels; used when no other dialog is set. */
public class DefaultPickerDialog implements IPickerDialog, View.OnClickListener {
    private Dialog mDialog;
    private BasePicker mPicker;
    private TextView mBtnCancel;
    private TextView mBtnConfirm;

    @Override
    public void onCreate(BasePicker picker) {
        mPicker = picker;
        Context context = picker.view().getContext();
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);

        LinearLayout bar = new LinearLayout(context);
        mBtnCancel = button(context, android.R.string.cancel, 0xFF757575, pad);
        mBtnConfirm = button(context, android.R.string.ok, 0xFF1E88E5, pad);
        bar.addView(mBtnCancel);
        bar.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1));
        bar.addView(mBtnConfirm);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.addView(bar);
        root.addView(picker.view());

        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(root);
        mDialog.setCanceledOnTouchOutside(true);
        Window window = mDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
        }
    }

    private TextView button(Context context, int text, int color, int pad) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(16);
        view.setPadding(pad, pad, pad, pad);
        view.setOnClickListener(this);
        return view;
    }

    @Override
    public void showDialog() {
        mDialog.show();
    }

    @Override
    public void onCancel() {
        mDialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        // A wheel still moving has no settled value yet.
        if (!mPicker.canSelected()) {
            return;
        }
        // This stub has no OnPickerChooseListener, so confirm always closes the dialog and
        // delivers the value; the library's default dialog first asks such a listener, and
        // returning false there keeps the dialog open and delivers nothing.
        if (v == mBtnConfirm) {
            mDialog.dismiss();
            mPicker.onConfirm();
        } else {
            onCancel();
        }
    }
}
