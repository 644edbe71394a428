package am.doit.dohome.pro.MyView.PickerView;

import am.doit.dohome.pro.Interface.CustomListener;
import am.doit.dohome.pro.Interface.OnTimeSelectChangeListener;
import am.doit.dohome.pro.Interface.OnTimeSelectListener;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;

/**
 * Collects the options of a TimePickerView; build() makes the picker.
 */
public class TimePickerBuilder {

    Context context;
    OnTimeSelectListener timeSelectListener;
    OnTimeSelectChangeListener timeSelectChangeListener;
    View.OnClickListener cancelListener;
    CustomListener customListener;
    int layoutRes = 0;
    /**
     * Which wheels are shown: year, month, day, hour, minute, second.
     */
    boolean[] type = new boolean[]{true, true, true, true, true, true};
    String[] labels;
    Calendar date;
    boolean isDialog = false;
    ViewGroup decorView;
    boolean outSideCancelable = true;

    /**
     * Without dialog mode or a decor view, the context must be an Activity, because its content
     * view then hosts the picker.
     */
    public TimePickerBuilder(Context context, OnTimeSelectListener listener) {
        this.context = context;
        this.timeSelectListener = listener;
    }

    /**
     * Needs six entries in wheel order. A false entry hides that wheel, and its field keeps the
     * start date's value.
     */
    public TimePickerBuilder setType(boolean[] type) {
        this.type = type;
        return this;
    }

    /**
     * Same order as the wheels. A null or empty label shows no text next to its wheel.
     */
    public TimePickerBuilder setLabel(String year, String month, String day, String hours, String mins, String seconds) {
        this.labels = new String[]{year, month, day, hours, mins, seconds};
        return this;
    }

    /**
     * The wheels start at this date; without it they start at now.
     */
    public TimePickerBuilder setDate(Calendar date) {
        // build() copies the calendar, so changes made to it after build() are not seen.
        this.date = date;
        return this;
    }

    /**
     * The layout replaces the default one; it must hold a LinearLayout with id timepicker, where
     * the wheels go. customLayout gets the inflated layout to wire its own buttons.
     */
    public TimePickerBuilder setLayoutRes(int res, CustomListener listener) {
        this.layoutRes = res;
        this.customListener = listener;
        return this;
    }

    public TimePickerBuilder addOnCancelClickListener(View.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
        return this;
    }

    public TimePickerBuilder setTimeSelectChangeListener(OnTimeSelectChangeListener listener) {
        this.timeSelectChangeListener = listener;
        return this;
    }

    /**
     * In dialog mode, setDecorView is not used.
     */
    public TimePickerBuilder isDialog(boolean isDialog) {
        this.isDialog = isDialog;
        return this;
    }

    /**
     * Outside dialog mode the picker is laid over this view group (default: the activity's content
     * view).
     */
    public TimePickerBuilder setDecorView(ViewGroup decorView) {
        this.decorView = decorView;
        return this;
    }

    /**
     * In dialog mode this means a tap outside the dialog; otherwise it means a tap on the dimmed
     * overlay.
     */
    public TimePickerBuilder setOutSideCancelable(boolean cancelable) {
        this.outSideCancelable = cancelable;
        return this;
    }

    public TimePickerView build() {
        return new TimePickerView(this);
    }
}
