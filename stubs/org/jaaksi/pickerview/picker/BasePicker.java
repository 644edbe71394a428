// Stand-in for the jaaksi PickerView library (org.jaaksi.pickerview): a small working replacement written from this app's calls.
package org.jaaksi.pickerview.picker;

import android.content.Context;
import android.widget.LinearLayout;

import org.jaaksi.pickerview.dialog.DefaultPickerDialog;
import org.jaaksi.pickerview.dialog.IPickerDialog;
import org.jaaksi.pickerview.widget.BasePickerView;

import java.util.ArrayList;
import java.util.List;

/** A row of wheels shown in a dialog; confirming hands the chosen value to the picker's listener. */
public abstract class BasePicker {
    protected final Context mContext;
    private final LinearLayout mPickerContainer;
    private final List<BasePickerView> mPickerViews = new ArrayList<>();
    private IPickerDialog mPickerDialog;

    protected BasePicker(Context context) {
        mContext = context;
        mPickerContainer = new LinearLayout(context);
        mPickerContainer.setOrientation(LinearLayout.HORIZONTAL);
    }

    protected void addPicker(BasePickerView pickerView) {
        mPickerViews.add(pickerView);
        mPickerContainer.addView(pickerView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }

    /** The layout holding the wheels. */
    public LinearLayout view() {
        return mPickerContainer;
    }

    /** False while any wheel is still moving. */
    public boolean canSelected() {
        for (BasePickerView pickerView : mPickerViews) {
            if (pickerView.isScrolling()) {
                return false;
            }
        }
        return true;
    }

    /** Delivers the current selection to the listener. */
    public abstract void onConfirm();

    public void show() {
        if (mPickerDialog == null) {
            mPickerDialog = new DefaultPickerDialog();
            mPickerDialog.onCreate(this);
        }
        mPickerDialog.showDialog();
    }
}
