// Stand-in for the jaaksi PickerView library (org.jaaksi.pickerview): a small working replacement written from this app's calls.
package org.jaaksi.pickerview.adapter;

/** Items shown by a picker wheel. */
public interface WheelAdapter<T> {
    int getItemSize();

    T getItem(int index);
}
