// Stand-in for the XPopup library (com.lxj.xpopup): a small working replacement written from this app's calls.
package com.lxj.xpopup.interfaces;

/**
 * Receives the index and the text of the row picked in a list popup.
 */
public interface OnSelectListener {
    void onSelect(int position, String text);
}
