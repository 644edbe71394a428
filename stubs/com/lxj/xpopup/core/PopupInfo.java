// Stand-in for the XPopup library (com.lxj.xpopup): a small working replacement written from this app's calls.
package com.lxj.xpopup.core;

import android.view.View;

import com.lxj.xpopup.interfaces.SimpleCallback;

/**
 * The options XPopup.Builder sets on a popup.
 */
public class PopupInfo {
    public boolean dismissOnTouchOutside = true;
    public boolean dismissOnBackPressed = true;
    public boolean hasShadowBg = true;
    /** AttachPopupView: the view the popup is placed beside. */
    public View atView;
    /** PositionPopupView: centred horizontally, offsetY pixels from the top. */
    public boolean isCenterHorizontal = false;
    public int offsetY = 0;
    public SimpleCallback xPopupCallback;
}
