/*
 * Keeps one Calendar as the only record of the picked date: setRange copies its fields onto the
 * wheels, onValueChange writes each wheel move back into it, and returnData reads it. The
 * constructor builds rootView around a bottom-aligned contentContainer and puts rootView into a
 * Dialog or prepares it as a dimmed overlay. It then inflates the custom or default layout and
 * adds the wheels. Submit and cancel are wired only in the default layout.
 */
package am.doit.dohome.pro.MyView.PickerView;

import am.doit.dohome.pro.R;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Date/time picker built from platform NumberPicker wheels, shown either in a dialog or laid
 * over a view group. The wheels are added to the layout's LinearLayout with id timepicker;
 * fields without a wheel keep the value of the start date.
 */
public class TimePickerView implements NumberPicker.OnValueChangeListener {

    private static final int START_YEAR = 1900;
    private static final int END_YEAR = 2100;
    /**
     * Calendar fields in wheel order: year, month, day, hour, minute, second.
     */
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};

    private final TimePickerBuilder mOptions;
    /**
     * A clone of the builder's date, so moving the wheels never changes the caller's Calendar.
     */
    private final Calendar mCalendar;
    /**
     * Uses the same index as FIELDS and the builder's type array; an entry stays null when its
     * wheel is hidden.
     */
    private final NumberPicker[] mWheels = new NumberPicker[6];
    private final FrameLayout contentContainer;
    private final FrameLayout rootView;
    private ViewGroup decorView;
    private Dialog mDialog;
    /**
     * Null unless show(View) was used; it stays set for later show() calls.
     */
    private View clickView;
    /**
     * Makes sure rootView is added to decorView only once and removed only after it was added.
     */
    private boolean isShowing = false;

    TimePickerView(TimePickerBuilder options) {
        mOptions = options;
        Context context = options.context;
        mCalendar = options.date != null ? (Calendar) options.date.clone() : Calendar.getInstance();

        contentContainer = new FrameLayout(context);
        rootView = new FrameLayout(context);
        // Bottom gravity with wrap content puts the picker at the bottom edge of the dialog or the
        // overlay.
        rootView.addView(contentContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        if (options.isDialog) {
            mDialog = new Dialog(context);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setContentView(rootView);
            mDialog.setCanceledOnTouchOutside(options.outSideCancelable);
            Window window = mDialog.getWindow();
            if (window != null) {
                // A transparent window background at full width leaves only the picker layout
                // visible, stretched across the screen.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        } else {
            // When no decorView is given, the context must be an Activity or the cast throws
            // ClassCastException.
            decorView = options.decorView != null ? options.decorView
                    : (ViewGroup) ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
            rootView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            rootView.setBackgroundColor(0x60000000);
            // The overlay swallows touches meant for the views below it.
            rootView.setClickable(true);
            if (options.outSideCancelable) {
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            }
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        View pickerLayout;
        if (options.layoutRes != 0) {
            // Inflating against contentContainer without attaching gives the layout FrameLayout
            // params; it is then added explicitly.
            pickerLayout = inflater.inflate(options.layoutRes, contentContainer, false);
            contentContainer.addView(pickerLayout);
            if (options.customListener != null) {
                // Runs before the wheels exist. A custom layout gets no submit or cancel wiring
                // here, so returning the date and closing are left to its own buttons, through
                // returnData and dismiss.
                options.customListener.customLayout(pickerLayout);
            }
        } else {
            pickerLayout = inflater.inflate(R.layout.pickerview_time, contentContainer, false);
            contentContainer.addView(pickerLayout);
            pickerLayout.findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnData();
                    dismiss();
                }
            });
            pickerLayout.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOptions.cancelListener != null) {
                        mOptions.cancelListener.onClick(v);
                    }
                    dismiss();
                }
            });
        }
        // Both layouts must supply the timepicker LinearLayout; wheels and labels are appended to
        // it in FIELDS order.
        initWheels(context, (LinearLayout) pickerLayout.findViewById(R.id.timepicker));
    }

    private void initWheels(Context context, LinearLayout timePicker) {
        for (int i = 0; i < FIELDS.length; i++) {
            // type needs at least six entries. A false entry leaves mWheels[i] null, and that
            // field keeps the start value.
            if (!mOptions.type[i]) continue;
            NumberPicker wheel = new NumberPicker(context);
            // Blocking descendant focus keeps the NumberPicker's inner text field from taking
            // focus, so values are picked by scrolling rather than typed.
            wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            mWheels[i] = wheel;
            setRange(i);
            wheel.setOnValueChangedListener(this);
            // Zero width with weight 1 shares the row equally among the wheels; labels take only
            // their own text width.
            timePicker.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            // A null labels array or an empty label adds no TextView.
            if (mOptions.labels != null && !TextUtils.isEmpty(mOptions.labels[i])) {
                TextView label = new TextView(context);
                label.setText(mOptions.labels[i]);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER_VERTICAL;
                timePicker.addView(label, params);
            }
        }
    }

    /**
     * Months are shown 1 to 12; the day wheel ends at the last day of the month on show.
     */
    private void setRange(int index) {
        NumberPicker wheel = mWheels[index];
        // A hidden wheel has nothing to set, which lets onValueChange call setRange(2) even when
        // there is no day wheel.
        if (wheel == null) return;
        int min = 0;
        int max;
        int value = mCalendar.get(FIELDS[index]);
        switch (index) {
            case 0:
                min = START_YEAR;
                max = END_YEAR;
                break;
            case 1:
                min = 1;
                max = 12;
                // Calendar.MONTH counts from 0: March is 2 there and 3 on the wheel.
                value += 1;
                break;
            case 2:
                min = 1;
                // e.g. February 2024 gives 29 and February 2023 gives 28.
                max = mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                break;
            case 3:
                max = 23;
                break;
            // Minute and second both use 0..59; min stays 0 for hour, minute and second.
            default:
                max = 59;
                break;
        }
        // The bounds are set before the value, so the value is placed within the range of the
        // month being shown.
        wheel.setMinValue(min);
        wheel.setMaxValue(max);
        wheel.setValue(value);
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        for (int i = 0; i < mWheels.length; i++) {
            // Finds the moved wheel by identity in mWheels; its index selects the Calendar field.
            if (mWheels[i] != picker) continue;
            if (i == 0 || i == 1) {
                // The day is parked on the 1st while year or month change, so 31 January does not
                // roll over into March; it is then held to the new month's length.
                int day = mCalendar.get(Calendar.DAY_OF_MONTH);
                mCalendar.set(Calendar.DAY_OF_MONTH, 1);
                // The month wheel shows 1..12, so 1 is subtracted to get Calendar's 0-based month.
                mCalendar.set(FIELDS[i], i == 1 ? newVal - 1 : newVal);
                // e.g. 29 February 2024 with the year moved to 2023 becomes 28 February.
                mCalendar.set(Calendar.DAY_OF_MONTH, Math.min(day, mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
                // Gives the day wheel the new month's length and the possibly lowered day.
                setRange(2);
            } else {
                mCalendar.set(FIELDS[i], newVal);
            }
            break;
        }
        if (mOptions.timeSelectChangeListener != null) {
            // Gets the full date after every wheel move, including the fields that have no wheel.
            mOptions.timeSelectChangeListener.onTimeSelectChanged(mCalendar.getTime());
        }
    }

    public void show() {
        // A dialog is shown on every call; the overlay is added only when it is not already
        // showing.
        if (mDialog != null) {
            mDialog.show();
        } else if (!isShowing) {
            decorView.addView(rootView);
        }
        isShowing = true;
    }

    /**
     * The view is handed back with the date to onTimeSelect.
     */
    public void show(View v) {
        clickView = v;
        show();
    }

    public void dismiss() {
        if (mDialog != null) {
            // isShowing is cleared in both modes, so a later show adds the overlay again.
            mDialog.dismiss();
        } else if (isShowing) {
            decorView.removeView(rootView);
        }
        isShowing = false;
    }

    /**
     * Hands the date on the wheels to the OnTimeSelectListener.
     */
    public void returnData() {
        if (mOptions.timeSelectListener != null) {
            // Each call hands out a new Date, so the listener may keep it.
            mOptions.timeSelectListener.onTimeSelect(mCalendar.getTime(), clickView);
        }
    }

    public Dialog getDialog() {
        return mDialog;
    }

    /**
     * The FrameLayout that holds the picker layout, inside the dialog or the overlay.
     */
    public ViewGroup getDialogContainerLayout() {
        return contentContainer;
    }

    /**
     * Only a dialog owns the back key; an overlay leaves it to the activity.
     */
    public void setKeyBackCancelable(boolean isCancelable) {
        if (mDialog != null) {
            mDialog.setCancelable(isCancelable);
        }
    }
}
