/*
 * Dialog host that the picker library calls with a picker. onCreate inflates a layout with a
 * title, cancel and confirm buttons, inserts the picker's view and builds a Dialog anchored at the
 * bottom. showDialog must come after onCreate, since the dialog is created there. Button clicks go
 * through onClick, which asks the optional OnPickerChooseListener before confirming.
 */
package am.doit.dohome.pro.MyView.Popup;

import am.doit.dohome.pro.R;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.jaaksi.pickerview.dialog.IPickerDialog;
import org.jaaksi.pickerview.dialog.OnPickerChooseListener;
import org.jaaksi.pickerview.picker.BasePicker;

public class PickerDialog implements IPickerDialog, View.OnClickListener
{
    /**
     * Read once in each onCreate, so a change affects only dialogs built afterwards.
     */
    public static boolean sDefaultCanceledOnTouchOutside = true;
    private TextView mBtnCancel;
    private TextView mBtnConfirm;
    private TextView mTvTitle;
    private Dialog dialog;
    private BasePicker picker;
    protected OnPickerChooseListener mOnPickerChooseListener;

    public void setOnPickerChooseListener(OnPickerChooseListener onPickerChooseListener) {
        mOnPickerChooseListener = onPickerChooseListener;
    }

    public Dialog getDialog()
    {
        return dialog;
    }

    public PickerDialog() {
    }

    @Override
    public void onCreate(BasePicker picker)
    {
        this.picker = picker;
        LinearLayout view = picker.view();
        Context context = view.getContext();
        LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_pickerview_custom, null);
        mBtnCancel = layout.findViewById(R.id.btn_cancel);
        mBtnConfirm = layout.findViewById(R.id.btn_confirm);
        mTvTitle = layout.findViewById(R.id.tv_title);
        mBtnCancel.setOnClickListener(this);
        mBtnConfirm.setOnClickListener(this);
        // The picker view goes in as child index 2 of the inflated layout, so where it sits
        // depends on the children that layout already holds.
        layout.addView(view, 2);
        dialog = new Dialog(context, R.style.dialog_pickerview)
        {
            protected void onCreate(Bundle savedInstanceState)
            {
                super.onCreate(savedInstanceState);
                // Refers to the outer field, which is already assigned by the time the dialog is
                // shown and this onCreate runs.
                Window window = dialog.getWindow();
                if (window != null)
                {
                    window.setWindowAnimations(R.style.picker_dialog_anim);
                    // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, and gravity 80 is
                    // Gravity.BOTTOM, so the dialog spans the screen width at the bottom.
                    window.setLayout(-1, -2);
                    window.setGravity(80);
                }

            }
        };
        dialog.setCanceledOnTouchOutside(sDefaultCanceledOnTouchOutside);
        dialog.setContentView(layout);
    }

    public void showDialog()
    {
        dialog.show();
    }

    public void onClick(View v)
    {
        // All clicks are ignored while the picker reports that it cannot select.
        if (picker.canSelected())
        {
            if (v == getBtnConfirm())
            {
                // A listener returning false vetoes the confirm and keeps the dialog open; with no
                // listener, confirm always proceeds. The dialog is dismissed before
                // picker.onConfirm runs.
                if (mOnPickerChooseListener == null || mOnPickerChooseListener.onConfirm())
                {
                    dialog.dismiss();
                    picker.onConfirm();
                }
            } else if (v == getBtnCancel())
            {
                // Cancel always dismisses; the listener is only told afterwards and cannot veto.
                onCancel();
                if (mOnPickerChooseListener != null)
                {
                    mOnPickerChooseListener.onCancel();
                }
            }

        }
    }

    public View getBtnCancel()
    {
        return mBtnCancel;
    }

    public View getBtnConfirm()
    {
        return mBtnConfirm;
    }

    public TextView getTitleView()
    {
        return mTvTitle;
    }

    public void onCancel()
    {
        dialog.dismiss();
    }
}
