/*
 * A compound view that lets the user toggle the seven weekdays on and off and reports the choice
 * as a seven-bit mask. Each day has a slot index from 0 (Monday) to 6 (Sunday). Every index is
 * used three ways, and they must stay in step: the flag in mState, the matching image's selected
 * state, and bit i of the mask. setWeekSelStatus loads a mask into the view. Each click flips one
 * day and then passes the full new mask to the optional Listener.
 */
package am.doit.dohome.pro.MyView;

import am.doit.dohome.pro.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

public class WeekPicker extends LinearLayout implements View.OnClickListener {

    //常量定义
    public final static int MONDAY = 1;
    /**
     * Each constant equals 1 shifted left by that day's slot index, so a reported mask can be
     * tested with, for example, status & FRIDAY.
     */
    public final static int TUESDAY = 2;
    public final static int WEDNESDAY = 4;
    public final static int THURSDAY = 8;
    public final static int FRIDAY = 16;
    public final static int SATURDAY = 32;
    public final static int SUNDAY = 64;

    /**
     * Holds 1 for a selected day and 0 otherwise. It mirrors the selected state of the image at
     * the same index.
     */
    private int[] mState;
    private TextView title;
    /**
     * The slot order here fixes which bit of the mask belongs to each day.
     */
    private ImageView[] WeekDay;
    private Listener mListener = null;

    public WeekPicker(Context context) {
        this(context, null);
    }

    public WeekPicker(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeekPicker(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // All days start unselected until setWeekSelStatus is called.
        mState = new int[]{0, 0, 0, 0, 0, 0, 0};
        WeekDay = new ImageView[7];

        // The layout has to be inflated before the lookups below. Any id it lacks would leave a
        // null slot and make the listener loop fail.
        View.inflate(context, R.layout.week_picker_component, this);
        title = findViewById(R.id.week_picker_title);
        WeekDay[0] = findViewById(R.id.week_picker_mo);
        WeekDay[1] = findViewById(R.id.week_picker_tu);
        WeekDay[2] = findViewById(R.id.week_picker_we);
        WeekDay[3] = findViewById(R.id.week_picker_th);
        WeekDay[4] = findViewById(R.id.week_picker_fr);
        WeekDay[5] = findViewById(R.id.week_picker_sa);
        WeekDay[6] = findViewById(R.id.week_picker_su);
        for (int i = 0; i < WeekDay.length; i++) {
            WeekDay[i].setOnClickListener(this);
        }
    }

    //回复预设选择状态
    public void setWeekSelStatus(int status) {

        for (int i = 0; i < 7; i++) {
            // Bit i decides day i, and bits above 6 are ignored. For example, status 65 (1 + 64)
            // selects Monday and Sunday and clears the other five.
            if (((status >> i) & 1) == 0) {
                mState[i] = 0;
                WeekDay[i].setSelected(false);
            } else {
                mState[i] = 1;
                WeekDay[i].setSelected(true);
            }
        }
    }

    //取得实质目前的选择状态
    private int getWeekSelectStatus() {
        int status = 0;
        for (int i = 0; i < 7; i++) {
            // This is the inverse of setWeekSelStatus: Monday and Sunday selected gives 1 + 64 =
            // 65.
            if (mState[i] == 1) status |= (1) << i;
        }
        return status;
    }

    // 自订星期旗标数值
    private int getWeekSelectStatus_New() {
        // Each branch ORs in 1 << i, so the result equals the one from getWeekSelectStatus.
        int status = 0;
        for (int i = 0; i < 7; i++) {
            if (mState[i] == 1) {
                if (i == 0) status |= 1;
                else if (i == 1) status |= 2;
                else if (i == 2) status |= 4;
                else if (i == 3) status |= 8;
                else if (i == 4) status |= 16;
                else if (i == 5) status |= 32;
                else if (i == 6) status |= 64;
            }
        }
        return status;
    }

    @Override
    public void onClick(View view) {

        int vId = view.getId();

        switch (vId) {
            case R.id.week_picker_mo:
                // The new state is the inverse of the clicked image's current selection, so each
                // click flips exactly one day.
                boolean mIsSelected = !view.isSelected();
                mState[0] = mIsSelected ? 1 : 0;
                WeekDay[0].setSelected(mIsSelected);
                break;
            case R.id.week_picker_tu:
                mIsSelected = !view.isSelected();
                mState[1] = mIsSelected ? 1 : 0;
                WeekDay[1].setSelected(mIsSelected);
                break;
            case R.id.week_picker_we:
                mIsSelected = !view.isSelected();
                mState[2] = mIsSelected ? 1 : 0;
                WeekDay[2].setSelected(mIsSelected);
                break;
            case R.id.week_picker_th:
                mIsSelected = !view.isSelected();
                mState[3] = mIsSelected ? 1 : 0;
                WeekDay[3].setSelected(mIsSelected);
                break;
            case R.id.week_picker_fr:
                mIsSelected = !view.isSelected();
                mState[4] = mIsSelected ? 1 : 0;
                WeekDay[4].setSelected(mIsSelected);
                break;
            case R.id.week_picker_sa:
                mIsSelected = !view.isSelected();
                mState[5] = mIsSelected ? 1 : 0;
                WeekDay[5].setSelected(mIsSelected);
                break;
            case R.id.week_picker_su:
                mIsSelected = !view.isSelected();
                mState[6] = mIsSelected ? 1 : 0;
                WeekDay[6].setSelected(mIsSelected);
                break;
        }   // switch
        // The listener is called after the state is updated. It gets the whole mask, not just the
        // day that changed.
        if (mListener != null) mListener.onWeekStateChanged(this, view, getWeekSelectStatus());
    }   // onClick

    public void setListener(Listener aListener) {
        mListener = aListener;
    }

    /**
     * Receives the picker, the clicked day image, and the mask built the same way as in
     * getWeekSelectStatus.
     */
    public interface Listener {
        void onWeekStateChanged(WeekPicker aPicker, View aView, int aStatus);
    }
}
