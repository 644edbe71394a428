// Stand-in for the jaaksi PickerView library (org.jaaksi.pickerview): a small working replacement written from this app's calls.
package org.jaaksi.pickerview.adapter;

/** The whole numbers from min to max, both included; position 0 is min. */
public class NumericWheelAdapter implements WheelAdapter<Integer> {
    private final int mMin;
    private final int mMax;

    public NumericWheelAdapter(int min, int max) {
        mMin = min;
        mMax = max;
    }

    @Override
    public int getItemSize() {
        return mMax - mMin + 1;
    }

    @Override
    public Integer getItem(int index) {
        return mMin + index;
    }
}
