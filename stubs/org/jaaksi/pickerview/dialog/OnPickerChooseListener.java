// Stand-in for the jaaksi PickerView library (org.jaaksi.pickerview): a small working replacement written from this app's calls.
package org.jaaksi.pickerview.dialog;

public interface OnPickerChooseListener {
    /** @return true lets the dialog close and the picker deliver its value */
    boolean onConfirm();

    void onCancel();
}
