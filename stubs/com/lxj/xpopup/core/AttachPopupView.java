// Stand-in for the XPopup library (com.lxj.xpopup): a small working replacement written from this app's calls.
package com.lxj.xpopup.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A popup beside the Builder's atView: below it, or above it when it does not fit below, with the
 * left edges lined up and kept inside the screen. Without an atView it sits in the middle.
 */
public class AttachPopupView extends BasePopupView {

    public AttachPopupView(Context context) {
        super(context);
    }

    /** The background of the popup's views; plain white by default. */
    protected Drawable getPopupBackground() {
        return new ColorDrawable(Color.WHITE);
    }

    @Override
    protected void initPopupContent() {
        addImplContainer(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)).setBackground(getPopupBackground());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View content = getPopupContentView();
        if (popupInfo.atView == null || content == null) {
            return;
        }
        int[] at = new int[2];
        int[] self = new int[2];
        popupInfo.atView.getLocationInWindow(at);
        getLocationInWindow(self);
        int width = content.getMeasuredWidth();
        int height = content.getMeasuredHeight();
        int x = Math.max(0, Math.min(at[0] - self[0], getWidth() - width));
        int y = at[1] - self[1] + popupInfo.atView.getHeight();
        if (y + height > getHeight()) {
            y = Math.max(0, at[1] - self[1] - height);
        }
        content.layout(x, y, x + width, y + height);
    }
}
