// Stand-in for the XPopup library (com.lxj.xpopup): a small working replacement written from this app's calls.
package com.lxj.xpopup.enums;

/**
 * The animations the app asks for. This replacement shows and removes popups without animation.
 */
public enum PopupAnimation {
    ScaleAlphaFromCenter,
    TranslateFromLeft,
    TranslateFromRight
}
