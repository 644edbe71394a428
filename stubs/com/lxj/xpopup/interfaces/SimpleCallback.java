// Stand-in for the XPopup library (com.lxj.xpopup): a small working replacement written from this app's calls.
package com.lxj.xpopup.interfaces;

/**
 * Events of a popup built by XPopup.Builder.setPopupCallback; override the ones needed.
 */
public class SimpleCallback {

    /** After the popup's views are built and its onCreate() has run (first show only). */
    public void onCreated() {
    }

    /** Before every show. */
    public void beforeShow() {
    }

    /**
     * On the back key while the popup shows. Returning true keeps the popup open; false lets it
     * close when dismissOnBackPressed is on.
     */
    public boolean onBackPressed() {
        return false;
    }
}
