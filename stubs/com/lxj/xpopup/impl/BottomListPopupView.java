// Stand-in for the XPopup library (com.lxj.xpopup): a small working replacement written from this app's calls.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lxj.xpopup.core.BottomPopupView;
import com.lxj.xpopup.interfaces.OnSelectListener;

/**
 * A title (hidden when empty) and a list of rows at the bottom of the screen
 * (XPopup.Builder.asBottomList). A click on a row passes its index and text to the listener and
 * closes the popup.
 */
public class BottomListPopupView extends BottomPopupView {
    private final String title;
    private final String[] data;
    private final OnSelectListener selectListener;

    public BottomListPopupView(Context context, String title, String[] data, OnSelectListener selectListener) {
        super(context);
        this.title = title;
        this.data = data;
        this.selectListener = selectListener;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        if (!TextUtils.isEmpty(title)) {
            int padding = (int) (14 * getResources().getDisplayMetrics().density);
            TextView tvTitle = new TextView(getContext());
            tvTitle.setTextSize(16);
            tvTitle.setTextColor(Color.DKGRAY);
            tvTitle.setGravity(Gravity.CENTER);
            tvTitle.setPadding(padding, padding, padding, padding);
            tvTitle.setText(title);
            layout.addView(tvTitle);
        }
        layout.addView(AttachListPopupView.buildList(this, data, null, selectListener));
        ((ViewGroup) getPopupContentView()).addView(layout);
    }
}
