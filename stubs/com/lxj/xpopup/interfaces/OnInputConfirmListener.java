// Stand-in for the XPopup library (com.lxj.xpopup): a small working replacement written from this app's calls.
package com.lxj.xpopup.interfaces;

/**
 * Receives the text of an input popup when its confirm button is clicked.
 */
public interface OnInputConfirmListener {
    void onConfirm(String text);
}
