// Stand-in for the JPTabBar library (com.jpeng.jptabbar): a small working replacement written from this app's calls.
package com.jpeng.jptabbar;

public interface OnTabSelectListener {
    /** Called after a tapped tab became the selected one. */
    void onTabSelect(int index);

    /** Called first on a tap; true keeps the current selection. */
    boolean onInterruptSelect(int index);
}
