// Stand-in for the jaaksi PickerView library (org.jaaksi.pickerview): a small working replacement written from this app's calls.
package org.jaaksi.pickerview.dialog;

import org.jaaksi.pickerview.picker.BasePicker;

/** The dialog a picker shows itself in: built once from the picker, then shown on each show(). */
public interface IPickerDialog {
    void onCreate(BasePicker picker);

    void showDialog();

    void onCancel();
}
