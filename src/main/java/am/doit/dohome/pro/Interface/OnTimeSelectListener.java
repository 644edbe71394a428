/*
 * Receives the date from returnData and the view given to show(View).
 */
package am.doit.dohome.pro.Interface;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {
    void onTimeSelect(Date date, View v);
}
