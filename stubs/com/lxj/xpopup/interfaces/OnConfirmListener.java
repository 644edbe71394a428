// Stand-in for the XPopup library (com.lxj.xpopup): a small working replacement written from this app's calls.
package com.lxj.xpopup.interfaces;

/**
 * Called when the confirm button of a confirm popup is clicked, before the popup closes.
 */
public interface OnConfirmListener {
    void onConfirm();
}
