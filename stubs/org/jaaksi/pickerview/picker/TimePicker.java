// Stand-in for the jaaksi PickerView library (org.jaaksi.pickerview): a small working replacement written from this app's calls.
package org.jaaksi.pickerview.picker;

import android.content.Context;

import org.jaaksi.pickerview.adapter.NumericWheelAdapter;
import org.jaaksi.pickerview.widget.BasePickerView;
import org.jaaksi.pickerview.widget.PickerView;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Time picker with an hour wheel (type bit TYPE_HOUR) and a minute wheel (TYPE_MINUTE) stepping by
 * the minute offset; other type bits add nothing here. Confirm reports the selected date with the
 * chosen hour and minute, seconds zeroed.
 */
public class TimePicker extends BasePicker {
    public static final int TYPE_HOUR = 0x08;
    public static final int TYPE_MINUTE = 0x10;

    public interface OnTimeSelectListener {
        void onTimeSelect(TimePicker picker, Date date);
    }

    private final OnTimeSelectListener mListener;
    private final int mMinuteOffset;
    private PickerView<Integer> mHourView;
    private PickerView<Integer> mMinuteView;
    private long mSelectedDate = System.currentTimeMillis();

    private TimePicker(Context context, int type, int minuteOffset, OnTimeSelectListener listener) {
        super(context);
        mListener = listener;
        mMinuteOffset = minuteOffset;
        if ((type & TYPE_HOUR) != 0) {
            mHourView = wheel(23, 1);
        }
        if ((type & TYPE_MINUTE) != 0) {
            mMinuteView = wheel(60 / minuteOffset - 1, minuteOffset);
        }
        setSelectedDate(mSelectedDate);
    }

    private PickerView<Integer> wheel(int maxPosition, final int step) {
        PickerView<Integer> view = new PickerView<>(mContext);
        view.setAdapter(new NumericWheelAdapter(0, maxPosition));
        view.setIsCirculation(true);
        view.setFormatter(new BasePickerView.Formatter() {
            @Override
            public CharSequence format(BasePickerView pickerView, int position, CharSequence charSequence) {
                return String.format(Locale.getDefault(), "%02d", position * step);
            }
        });
        addPicker(view);
        return view;
    }

    public void setSelectedDate(long millis) {
        mSelectedDate = millis;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        if (mHourView != null) {
            mHourView.setSelectedPosition(calendar.get(Calendar.HOUR_OF_DAY));
        }
        if (mMinuteView != null) {
            mMinuteView.setSelectedPosition(calendar.get(Calendar.MINUTE) / mMinuteOffset);
        }
    }

    @Override
    public void onConfirm() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mSelectedDate);
        if (mHourView != null) {
            calendar.set(Calendar.HOUR_OF_DAY, mHourView.getSelectedPosition());
        }
        if (mMinuteView != null) {
            calendar.set(Calendar.MINUTE, mMinuteView.getSelectedPosition() * mMinuteOffset);
        }
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (mListener != null) {
            mListener.onTimeSelect(this, calendar.getTime());
        }
    }

    public static class Builder {
        private final Context mContext;
        private final int mType;
        private final OnTimeSelectListener mListener;
        private int mMinuteOffset = 1;

        public Builder(Context context, int type, OnTimeSelectListener listener) {
            mContext = context;
            mType = type;
            mListener = listener;
        }

        /** Minutes between two entries of the minute wheel. */
        public Builder setTimeMinuteOffset(int offset) {
            mMinuteOffset = offset;
            return this;
        }

        public TimePicker create() {
            return new TimePicker(mContext, mType, mMinuteOffset, mListener);
        }
    }
}
