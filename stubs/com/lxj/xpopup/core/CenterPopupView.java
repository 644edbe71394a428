// Stand-in for the XPopup library (com.lxj.xpopup): a small working replacement written from this app's calls.
package com.lxj.xpopup.core;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;

/**
 * A popup in the middle of the screen, as large as getImplLayoutId() needs and at most 80% of the
 * screen's width.
 */
public class CenterPopupView extends BasePopupView {

    public CenterPopupView(Context context) {
        super(context);
    }

    @Override
    protected void initPopupContent() {
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        params.leftMargin = params.rightMargin = getResources().getDisplayMetrics().widthPixels / 10;
        addImplContainer(params);
    }
}
