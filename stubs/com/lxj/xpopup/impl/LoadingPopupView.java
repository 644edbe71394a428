// Stand-in for the XPopup library (com.lxj.xpopup): a small working replacement written from this app's calls.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lxj.xpopup.R;
import com.lxj.xpopup.core.CenterPopupView;

/**
 * A spinning wheel with a message (XPopup.Builder.asLoading); it stays until dismiss(). With
 * bindLayout the app's layout is used, and its tv_title shows the message.
 */
public class LoadingPopupView extends CenterPopupView {
    private final String title;
    private int bindLayoutId = 0;

    public LoadingPopupView(Context context, String title) {
        super(context);
        this.title = title;
    }

    /** Takes effect when set before the first show(). */
    public LoadingPopupView bindLayout(int layoutId) {
        bindLayoutId = layoutId;
        return this;
    }

    @Override
    protected int getImplLayoutId() {
        return bindLayoutId;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        if (bindLayoutId != 0) {
            ((TextView) findViewById(R.id.tv_title)).setText(title);
            return;
        }
        int padding = (int) (20 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setBackgroundColor(0xCC000000);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(getContext()));
        TextView tvTitle = new TextView(getContext());
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setPadding(padding, 0, 0, 0);
        tvTitle.setText(title);
        layout.addView(tvTitle);
        ((ViewGroup) getPopupContentView()).addView(layout);
    }
}
