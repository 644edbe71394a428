/*
 * Receives the date on the wheels each time one of them moves.
 */
package am.doit.dohome.pro.Interface;

import java.util.Date;

public interface OnTimeSelectChangeListener {
    void onTimeSelectChanged(Date date);
}
