/*
 * Callback that supplies a popup's background drawable and its list of dividers.
 */
package am.doit.dohome.pro.MyView.Popup;

import am.doit.dohome.pro.Bean.DividerBean;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public interface PopupSetListener
{
    Drawable setBgDrawable();

    ArrayList<DividerBean> setDividers();
}
