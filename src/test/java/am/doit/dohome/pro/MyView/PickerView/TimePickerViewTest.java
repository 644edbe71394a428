/*
 * Builds a TimePickerView inside a themed FragmentActivity, turns its wheels by calling
 * onValueChange directly, and then calls returnData(), which hands the date to the listener; the
 * listener keeps it in picked for the assertions. One test shows only the hour and minute wheels
 * and checks that the day comes from the start date. The other starts on 31 January 2024, moves
 * the month to February, and checks that both the result and the day wheel are held to 29 days.
 */
package am.doit.dohome.pro.MyView.PickerView;

import static org.junit.Assert.assertEquals;

import am.doit.dohome.pro.Interface.OnTimeSelectListener;
import am.doit.dohome.pro.R;

import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.Date;

// The timer screens pick a time on wheels; the picked date goes back through returnData().
@RunWith(RobolectricTestRunner.class)
public class TimePickerViewTest {

    private FragmentActivity activity;
    /**
     * Holds the last date given to onTimeSelect; it stays null until returnData() runs.
     */
    private Date picked;
    private final OnTimeSelectListener listener = new OnTimeSelectListener() {
        @Override
        public void onTimeSelect(Date date, View v) {
            picked = date;
        }
    };

    @Before
    public void setUp() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        // The theme is set on the activity before setup(), so its views and the picker's dialog
        // are created under AppTheme.
        controller.get().setTheme(R.style.AppTheme);
        activity = controller.setup().get();
    }

    /**
     * The month is the 0-based Calendar constant, and the seconds are fixed at 30.
     */
    private static Calendar date(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(year, month, day, hour, minute, 30);
        return c;
    }

    /**
     * The index counts the children of the R.id.timepicker container in layout order; in the hour
     * and minute test, 0 is the hour wheel and 1 the minute wheel.
     */
    private static NumberPicker wheel(TimePickerView pv, int index) {
        return (NumberPicker) ((ViewGroup) pv.getDialogContainerLayout().findViewById(R.id.timepicker)).getChildAt(index);
    }

    @Test
    public void hourMinuteWheelsKeepTheStartDay() {
        TimePickerView pv = new TimePickerBuilder(activity, listener)
                .setLayoutRes(R.layout.dialog_timer_set, null)
                .setType(new boolean[]{false, false, false, true, true, false})
                .setDate(date(2024, Calendar.MARCH, 5, 8, 0))
                .isDialog(true)
                .build();

        // Hour goes from 8 to 21, then minute from 0 to 45; the day wheel is never touched, so day
        // 5 must survive from setDate.
        pv.onValueChange(wheel(pv, 0), 8, 21);
        pv.onValueChange(wheel(pv, 1), 0, 45);
        pv.returnData();

        Calendar c = Calendar.getInstance();
        c.setTime(picked);
        assertEquals(5, c.get(Calendar.DAY_OF_MONTH));
        assertEquals(21, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, c.get(Calendar.MINUTE));
    }

    @Test
    public void changingTheMonthHoldsTheDayToItsLength() {
        TimePickerView pv = new TimePickerBuilder(activity, listener)
                .setType(new boolean[]{true, true, true, true, true, false})
                .setDate(date(2024, Calendar.JANUARY, 31, 8, 0))
                .build();

        // The month wheel moves from 1 to 2, January to February, as the assertion below expects;
        // 2024 is a leap year, so day 31 must drop to 29, not 28.
        pv.onValueChange(wheel(pv, 1), 1, 2);
        pv.returnData();

        Calendar c = Calendar.getInstance();
        c.setTime(picked);
        assertEquals(Calendar.FEBRUARY, c.get(Calendar.MONTH));
        assertEquals(29, c.get(Calendar.DAY_OF_MONTH));
        assertEquals(29, wheel(pv, 2).getMaxValue());
    }
}
